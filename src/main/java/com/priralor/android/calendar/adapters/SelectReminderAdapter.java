/*
 * Reminder spinner adapter built from a string-array resource, with room for one custom entry
 * placed just before the last item. addCustomItem replaces any earlier custom entry, and
 * removeCustomItem drops it.
 */
package com.priralor.android.calendar.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.priralor.android.essentialpim.R;

import java.util.ArrayList;
import java.util.Arrays;

public class SelectReminderAdapter extends ArrayAdapter<String> {

    private boolean hasCustomItem;
    private String customItem;

    public SelectReminderAdapter(Context context, int items, int textViewResourceId) {
        super(context, textViewResourceId, new ArrayList<>(Arrays.asList(context.getResources().getStringArray(items))));
        customItem = context.getResources().getString(R.string.cal_custom);
        hasCustomItem = false;
    }

    public void addCustomItem(String item) {
        if (!hasCustomItem) {
            // For items A, B, C, inserting X gives A, B, X, C.
            insert(item, getCount() - 1);
            hasCustomItem = true;
        } else {
            // Removes the previous custom text by value, so customItem must always hold the entry
            // last inserted.
            remove(customItem);
            insert(item, getCount() - 1);
        }
        customItem = item;
        notifyDataSetChanged();
    }

    public void removeCustomItem() {
        if (hasCustomItem) {
            remove(customItem);
            hasCustomItem = false;
            notifyDataSetChanged();
        }
    }
}
