/*
 * Holds the child views of one task_list_item row, looked up once when the holder is made, so
 * binding can set them without searching again; TaskViewUiManager writes to these fields on each
 * bind.
 */
package com.priralor.android.todo.adapters;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.priralor.android.essentialpim.R;

import org.sufficientlysecure.htmltextview.HtmlTextView;

public class TaskViewHolder extends RecyclerView.ViewHolder {
    public View view;
    public CheckBox checkBox;
    public ImageView priority;
    public TextView subject;
    public ImageView alarm;
    public ImageView repeat;
    public ImageView attachment;
    public View locationImg;
    public TextView dates;
    public HtmlTextView notes;
    public TextView location;
    public TextView contacts;
    public View contactsLayout;
    public ImageView category;

    /**
     * Fields are public and assigned only here; the binding code reads and changes them directly.
     */
    public TaskViewHolder(View itemView) {
        super(itemView);
        // When bound, this view gets the task as its tag.
        view = itemView.findViewById(com.priralor.android.essentialpim.R.id.content);
        // findViewById returns null for any id missing from the inflated layout, so each field
        // relies on task_list_item containing that view.
        checkBox = itemView.findViewById(R.id.checkbox);
        priority = itemView.findViewById(R.id.priority);
        subject = itemView.findViewById(R.id.tv_task_item_subject);
        alarm = itemView.findViewById(R.id.alarm);
        repeat = itemView.findViewById(R.id.repeat);
        attachment = itemView.findViewById(R.id.attachment);
        locationImg = itemView.findViewById(R.id.location_img);
        dates = itemView.findViewById(R.id.dates);
        notes = itemView.findViewById(R.id.notes);
        location = itemView.findViewById(R.id.location);
        contacts = itemView.findViewById(R.id.contacts);
        contactsLayout = itemView.findViewById(R.id.contacts_layout);
        category = itemView.findViewById(R.id.category_color);
    }
}
