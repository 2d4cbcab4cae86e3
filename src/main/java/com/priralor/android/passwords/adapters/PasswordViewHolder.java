/*
 * Holds the content area, title text and attachment icon of one password row; they are looked up
 * once when the holder is built, so binding can reuse them.
 */
package com.priralor.android.passwords.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.priralor.android.essentialpim.R;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Passwords view info holder.
 */
public class PasswordViewHolder extends RecyclerView.ViewHolder {
    public View view;
    public TextView title;
    public ImageView attachment;

    public PasswordViewHolder(View itemView) {
        super(itemView);
        view = itemView.findViewById(R.id.content);
        title = itemView.findViewById(com.priralor.android.essentialpim.R.id.title);
        attachment = itemView.findViewById(R.id.row_attachment_icon);
    }
}
