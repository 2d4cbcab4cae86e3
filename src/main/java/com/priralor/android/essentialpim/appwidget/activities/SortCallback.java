/*
 * Receives the code chosen in SortDialog, stores it in the configuration activity's sortBy and
 * redraws the sort label, reaching both through the SortClickListener that created it.
 */
package com.priralor.android.essentialpim.appwidget.activities;

import com.priralor.android.todo.dialogs.SortDialog;

class SortCallback implements SortDialog.OnSortedListener {

    final SortClickListener listener;

    SortCallback(final SortClickListener sortClickListener) {
        listener = sortClickListener;
    }

    @Override
    public void onSorted(int sortBy) {
        listener.activity.sortBy = sortBy;
        listener.activity.sortText.setText(listener.activity.getSortLabel(listener.context, listener.activity.sortBy));
    }
}
