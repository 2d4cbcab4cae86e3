/*
 * Spinner adapter over recurrence choices kept as an ordered map from an integer key to its label.
 * The labels are copied to the base ArrayAdapter for display, while item ids come from the map
 * keys in insertion order. It also tells a listener once when the closed spinner is redrawn after
 * its dropdown was shown.
 */
package com.priralor.android.calendar.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;

public class SelectRecurrenceAdapter extends ArrayAdapter<String> {

    protected onViewChangeListener mViewChangeListener = null;
    private LinkedHashMap<Integer, String> recurrenceValues;
    private boolean viewChangeNotified = true;

    public SelectRecurrenceAdapter(Context context, int textViewResourceId, LinkedHashMap<Integer, String> objects) {
        super(context, textViewResourceId, new ArrayList<>(objects.values()));
        recurrenceValues = objects;

    }

    @Override
    public int getCount() {
        return recurrenceValues.size();
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Opening the dropdown clears the flag, so the next getView call, when the closed spinner
        // redraws, reports its position to the listener once.
        viewChangeNotified = false;
        return super.getDropDownView(position, convertView, parent);
    }

    @Override
    public long getItemId(int position) {
        // Keys are read in map order; for keys 0, 7 and 30, position 1 gives id 7.
        return recurrenceValues.keySet().toArray(new Integer[0])[position];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (!viewChangeNotified && mViewChangeListener != null) {
            mViewChangeListener.onViewChange(position);
            viewChangeNotified = true;
        }
        return super.getView(position, convertView, parent);
    }

    public void setOnViewChangeListener(onViewChangeListener changeListener) {
        mViewChangeListener = changeListener;
    }

    public void setValues(LinkedHashMap<Integer, String> objects) {
        recurrenceValues = objects;
        Collection<String> values = objects.values();
        if (!isEmpty()) {
            clear();
        }
        for (String value : values) {
            add(value);
        }
        notifyDataSetChanged();
    }

    public interface onViewChangeListener {
        void onViewChange(int position);
    }
}
