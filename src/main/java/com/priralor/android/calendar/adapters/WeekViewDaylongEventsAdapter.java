/*
 * Fills one row per event with a category color block, a to-do marker and the subject label,
 * reusing recycled rows through a ViewHolder kept in the view tag. getCount and getItem read the
 * list given to the constructor, not ArrayAdapter's own storage, which the constructor leaves
 * empty. Each bind resets the label styling first. Completed to-dos then get gray strike-through
 * text, and unfinished to-dos past their due moment get red text.
 */
package com.priralor.android.calendar.adapters;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.priralor.android.calendar.models.EEvent;
import com.priralor.android.essentialpim.R;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class WeekViewDaylongEventsAdapter extends ArrayAdapter<EEvent> {
	private Context context;
	private List<EEvent> events;
	private TypedArray colors;
	private LayoutInflater inflater;
	
	
	/**
	 * Caches the row's three child views so a recycled row skips findViewById.
	 */
	private static class ViewHolder {
		ImageView colorBlock, todoMarker;
		TextView eventLabel;
	}

	public WeekViewDaylongEventsAdapter(Context context, List<EEvent> events) {
		super(context, R.layout.icon_option);

		this.context = context;
		this.events = events;
		colors = context.getResources().obtainTypedArray(R.array.category_colors);
		colors.recycle();
		inflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {
		return events.size();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.cw_view_daylong_event, parent, false);
			holder = new ViewHolder();
			holder.colorBlock = convertView.findViewById(R.id.colorBlock);
			holder.todoMarker = convertView.findViewById(R.id.todoMarker);
			holder.eventLabel = convertView.findViewById(R.id.eventLabel);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		EEvent event = events.get(position);
		
		holder.colorBlock.setBackgroundColor(event.getCategory().getColor());
		holder.todoMarker.setVisibility(event.isToDo() ? View.VISIBLE : View.GONE);
		holder.eventLabel.setText(event.getSubject());
		holder.eventLabel.setTextColor(Color.BLACK);
		
		// A recycled row may still have red or gray text and the strike-through flag from an
		// earlier to-do, so color and flag are reset before this event is styled.
		if ((holder.eventLabel.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG)> 0) {
			holder.eventLabel.setPaintFlags(holder.eventLabel.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
		}
		
		if (event.isToDo()) {
			if (event.isCompleted()) {
				holder.eventLabel.setPaintFlags(holder.eventLabel.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				holder.eventLabel.setTextColor(context.getResources().getColor(android.R.color.darker_gray));
			} else if (event.getDueTime() != null) {
				// Cloned so the additions below leave the event's own due time untouched. An
				// all-day to-do due at a midnight ends one minute past the next midnight, and a
				// timed to-do due at 14:30 ends at 14:31.
				GregorianCalendar endCalendar = (GregorianCalendar) event.getDueTime().clone();
				if (event.isAllDay()) {
					endCalendar.add(GregorianCalendar.DAY_OF_YEAR, 1);
				}
				endCalendar.add(GregorianCalendar.MINUTE, 1);
				Date today = new Date();
				
				// overdue tasks are shown in red
				if (!endCalendar.getTime().after(today)) {
					holder.eventLabel.setTextColor(Color.parseColor("#cc0000"));
				}
			}
		}
		
		return convertView;
	}
	
	@Override
	public EEvent getItem(int position) {
		return events.get(position);
	}
}
