/*
 * Receives the order chosen in the sort dialog and stores it in the activity's sortBy, which
 * savePrefs later persists, then refreshes the sort label text.
 */
package com.priralor.android.essentialpim.appwidget.activities;

import com.priralor.android.notes.dialogs.SortDialog;

class SortResultListener implements SortDialog.OnSortedListener {
    private final SortLabelClickListener clickListener;

    SortResultListener(SortLabelClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onSorted(int sortBy) {
        clickListener.activity.sortBy = sortBy;
        // The label is rebuilt from the new code; getSortLabel returns null for a code it does not
        // handle.
        clickListener.activity.sortLabel.setText(clickListener.activity.getSortLabel(clickListener.context, clickListener.activity.sortBy));
    }
}
