/*
 * Holds the views of one note row so a binder can fill them without repeated lookups; the
 * constructor also makes the padding view visible and hides the drag handle, so rows built through
 * this holder never show a drag handle.
 */
package com.priralor.android.notes.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priralor.android.essentialpim.R;
import androidx.recyclerview.widget.RecyclerView;

public class NoteViewHolder extends RecyclerView.ViewHolder{
    public View view;
    public TextView descriptionView;
    public LinearLayout noteView;
    public ImageView attachment;
    public View itemPadding;
    public ImageView drag;

    /**
     * The padding and drag views are used right away, so the given view must contain every id
     * looked up here.
     */
    public NoteViewHolder(View itemView) {
        super(itemView);

        view = itemView.findViewById(R.id.content);
        descriptionView = itemView.findViewById(R.id.row_title_text);
        noteView = itemView.findViewById(R.id.note_row_sheets);

        attachment = itemView.findViewById(R.id.row_attachment_icon);
        itemPadding = itemView.findViewById(R.id.note_row_padding);
        itemPadding.setVisibility(View.VISIBLE);
        drag = itemView.findViewById(R.id.note_row_drag_handle);
        drag.setVisibility(View.GONE);
    }
}
