package com.priralor.android.notes.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priralor.android.essentialpim.R;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Holds the child views of one note row, looked up once so that rebinding a reused row does not
 * repeat the searches.
 */
public class NoteViewHolder extends RecyclerView.ViewHolder{
    public View view;
    public TextView descriptionView;
    public LinearLayout noteView;
    public ImageView attachment;
    public View itemPadding;
    public ImageView drag;

    public NoteViewHolder(View itemView) {
        super(itemView);

        view = itemView.findViewById(R.id.content);
        descriptionView = (TextView) itemView.findViewById(2131297783);
        noteView = (LinearLayout) itemView.findViewById(2131297786);

        attachment = (ImageView) itemView.findViewById(2131296391);
        itemPadding = itemView.findViewById(2131296804);
        // Padding starts visible and the drag handle hidden, and binding through NoteViewUiManager
        // never changes either.
        itemPadding.setVisibility(View.VISIBLE);
        drag = (ImageView) itemView.findViewById(2131296624);
        drag.setVisibility(View.GONE);
    }
}
