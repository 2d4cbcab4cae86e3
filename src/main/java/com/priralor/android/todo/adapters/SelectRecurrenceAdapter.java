/*
 * Spinner adapter over recurrence choices kept in a LinkedHashMap. The map's insertion order fixes
 * each label's position, and its key becomes the item id. It also reports the position rendered in
 * the closed spinner once after each time the dropdown opens.
 */
package com.priralor.android.todo.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;

public class SelectRecurrenceAdapter extends ArrayAdapter<String> {
    private LinkedHashMap<Integer, String> values;

    public interface onViewChangeListener{
        void onViewChange(int position);
    }

    protected onViewChangeListener mViewChangeListener = null;

    /**
     * Set false while dropdown rows are built; the next getView for the closed spinner fires
     * onViewChange once and sets it back to true.
     */
    private boolean dropDownShown = true;

    public SelectRecurrenceAdapter(Context context, int textViewResourceId, LinkedHashMap<Integer, String> values) {
        super(context, textViewResourceId, new ArrayList<>(values.values()));
        this.values = values;
    }

    @Override
    public int getCount() {
        return values.size();
    }

    @Override
    public long getItemId(int position) {
        // Rebuilds the key array on each call; with keys 3, 7 and 1 inserted in that order,
        // position 1 gives id 7.
        Integer[] keys = values.keySet().toArray(new Integer[] {});
        return keys[position];
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        dropDownShown = false;

        return super.getDropDownView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (!dropDownShown && mViewChangeListener != null) {
            mViewChangeListener.onViewChange(position);
            dropDownShown = true;
        }

        return super.getView(position, convertView, parent);
    }

    public void setOnViewChangeListener(onViewChangeListener listener){
        mViewChangeListener = listener;
    }

    public void setValues(LinkedHashMap<Integer, String> values) {
        this.values = values;

        Collection<String> newValues = values.values();

        // Clears the label list and refills it from the new map, keeping it in step with getCount,
        // which reads the map's size.
        if (!isEmpty()) {
            this.clear();
        }

        for (String obj : newValues) {
            this.add(obj);
        }

        notifyDataSetChanged();
    }
}
