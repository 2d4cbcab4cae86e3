package com.priralor.android.essentialpim.adapters;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.priralor.android.essentialpim.R;

/**
 * Holder of a section header row (layout element_common_header): one title, id header.
 */
public class HeaderViewHolder extends RecyclerView.ViewHolder {
    public final TextView header;

    public HeaderViewHolder(View itemView) {
        super(itemView);
        header = itemView.findViewById(R.id.header);
    }
}
