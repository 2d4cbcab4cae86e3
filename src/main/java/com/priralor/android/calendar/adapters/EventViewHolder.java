/*
 * Caches the child views of one row in a RecyclerView of events so binding code can reach them
 * without repeated lookups. The constructor looks up a different set of ids depending on the view
 * type the adapter passes in. Type 0 fills the full event row, type 1 fills only a time label and
 * a divider, and any other value fills nothing. Fields that a type does not look up stay null, so
 * binding code has to branch on type before touching them.
 */
package com.priralor.android.calendar.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.priralor.android.essentialpim.R;

import org.sufficientlysecure.htmltextview.HtmlTextView;

public class EventViewHolder extends RecyclerView.ViewHolder {
    /**
     * Holds the viewType given to the constructor, so binding code can tell which of the fields
     * below were filled.
     */
    public int type;

    public LinearLayout listItem;
    public ImageView category;
    public ImageView priority;
    public ImageView repeat;
    public ImageView alarm;
    public ImageView exclusive;
    public ImageView isTodo;
    public ImageView attachment;
    public TextView subject;
    public TextView time;
    public TextView location;
    public TextView contacts;
    public HtmlTextView notesView;
    public View divider;
    public View locationImage;
    public View contactsLayout;

    public EventViewHolder(View rowView, int viewType) {
        super(rowView);
        type = viewType;

        if (type == 0) {
            category = rowView.findViewById(R.id.event_row_text_category);
            isTodo = rowView.findViewById(R.id.event_row_todo);
            priority = rowView.findViewById(R.id.event_row_text_priority);
            repeat = rowView.findViewById(R.id.event_row_text_repeat);
            alarm = rowView.findViewById(R.id.event_row_text_alarm);
            exclusive = rowView.findViewById(R.id.event_row_text_exclusive);
            attachment = rowView.findViewById(R.id.event_row_text_attachment);
            subject = rowView.findViewById(R.id.event_row_text_subject);
            time = rowView.findViewById(R.id.event_row_text_time);
            location = rowView.findViewById(R.id.event_row_text_location);
            locationImage = rowView.findViewById(R.id.event_row_img_location);
            notesView = rowView.findViewById(R.id.event_row_text_notes);
            contacts = rowView.findViewById(R.id.tv_contacts);
            contactsLayout = rowView.findViewById(R.id.layout_contacts);
            listItem = rowView.findViewById(R.id.list_item);
        } else if (type == 1) {
            time = rowView.findViewById(R.id.event_row_day_text_time);
            divider = rowView.findViewById(R.id.event_row_day_divider);
        }
    }
}
