/*
 * Backs a priority spinner whose rows pair a label from a string array with an icon from the
 * priority icon array, both indexed by list position. toPriorityIndex turns a position into an
 * index into Priority.values(), and the public recalcId maps a priority id back to a position,
 * which ReminderAdapter uses to pick matching icons.
 */
package com.priralor.android.essentialpim.adapters;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.models.Priority;

public class SelectPriorityAdapter extends ArrayAdapter<String>
{
	private String[] names;
	
	private Priority[] priorities;
	private TypedArray icons;
	
	class PriorityHolder
	{
		public ImageView icon;
		public TextView label;
	}
	
	/**
	 * Maps position 0 to index 4, positions 1 to 4 to indexes 0 to 3, and leaves 5 and above
	 * unchanged; e.g. position 2 gives index 1.
	 */
	private static int toPriorityIndex(int position)
	{
		if(position == 0)
		{
			return 4;
		}
		else
		{
			return (position < 5)? position - 1: position;
		}
	}
	
	/**
	 * Inverse of toPriorityIndex for 0 to 4: id 4 gives 0 and ids 0 to 3 give 1 to 4; any id of 5
	 * or more gives 2.
	 */
	public static int recalcId(int priorityId)
	{
		if(priorityId == 4)
		{
			return 0;
		}
		else if(priorityId < 5)
		{
			return priorityId + 1;
		}
		else if(priorityId >= 5)
		{
			return 2;
		}
		
		return priorityId;
	}
	
	/**
	 * resource names the label array; counts come from names, since ArrayAdapter's own list stays
	 * empty.
	 */
	public SelectPriorityAdapter(Context context, int resource)
	{
		super(context, resource);

		names = context.getResources().getStringArray(resource);
		
		priorities = Priority.values();
		icons = context.getResources().obtainTypedArray(R.array.priority_icons);
	}
	
	@Override
	public int getCount()
	{
		return names.length;
	}
	
	@Override
	public long getItemId(int position)
	{
		return priorities[toPriorityIndex(position)].getId();
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent)
	{
		PriorityHolder holder;
		
		if(convertView == null)
		{
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.priority_spinner_row, parent, false);
			holder = new PriorityHolder();
			holder.icon = convertView.findViewById(R.id.priority_row_icon);
			holder.label = convertView.findViewById(R.id.priority_row_label);
			
			convertView.setTag(holder);
		}
		else
		{
			holder = (PriorityHolder) convertView.getTag();
		}
		
		// Unlike getView, the dropdown row keeps the icon for every priority.
		holder.icon.setImageResource(icons.getResourceId(position, 0));
		holder.label.setText(names[position]);

		return convertView;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		PriorityHolder holder;

		if(convertView == null)
		{
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.priority_dropdown_row, parent, false);
			holder = new PriorityHolder();
			holder.icon = convertView.findViewById(R.id.priority_row_icon);
			holder.label = convertView.findViewById(R.id.priority_row_label);

			convertView.setTag(holder);
		}
		else
		{
			holder = (PriorityHolder) convertView.getTag();
		}

		// Guards positions past the label array; the icon's visibility is set both ways because
		// rows are recycled.
		if(position < getCount())
		{
			holder.icon.setImageResource(icons.getResourceId(position, 0));
			holder.label.setText(names[position]);

			// if priority is Medium then hide icon
			if(priorities[toPriorityIndex(position)] == Priority.MEDIUM)
			{
				holder.icon.setVisibility(View.GONE);
			}
			else
			{
				holder.icon.setVisibility(View.VISIBLE);
			}
		}


		return convertView;
	}
}
