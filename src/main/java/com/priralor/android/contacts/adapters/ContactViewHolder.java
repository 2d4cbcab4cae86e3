/*
 * Holds references to the views of one contact row, looked up by id once when the holder is built,
 * so binding code can set the name, letter header, avatar, attachment icon and progress indicator
 * directly. Here view refers to the row's content view.
 */
package com.priralor.android.contacts.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.priralor.android.essentialpim.R;
import androidx.recyclerview.widget.RecyclerView;

public class ContactViewHolder extends RecyclerView.ViewHolder {

    public TextView letter;
    public ImageView avatar, attachment;
    public TextView name;
    public View view, progress;

    public ContactViewHolder(View itemView) {
        super(itemView);
        avatar = itemView.findViewById(R.id.contact_row_avatar);
        attachment = itemView.findViewById(R.id.row_attachment_icon);
        name = itemView.findViewById(R.id.row_name_text);
        view = itemView.findViewById(R.id.content);
        progress = itemView.findViewById(R.id.contact_row_progress);
        letter = itemView.findViewById(R.id.row_section_header);
    }
}
