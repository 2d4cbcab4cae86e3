/*
 * Opens the sort dialog when the configuration screen's sort label is tapped, preselecting the
 * activity's current sortBy. SortResultListener receives the chosen order and reaches the activity
 * and context through this listener's fields.
 */
package com.priralor.android.essentialpim.appwidget.activities;

import android.content.Context;
import android.view.View;

import com.priralor.android.notes.dialogs.SortDialog;

class SortLabelClickListener implements View.OnClickListener {
    final NotesWidgetConfigureActivity activity;
    final Context context;

    SortLabelClickListener(final NotesWidgetConfigureActivity activity, final Context context) {
        this.activity = activity;
        this.context = context;
    }

    @Override
    public void onClick(View view) {
        SortDialog sortDialog = new SortDialog(context,
                new SortResultListener(this), activity.sortBy, true);
        sortDialog.show();
    }
}
