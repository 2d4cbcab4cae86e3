package com.priralor.android.essentialpim.appwidget.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.priralor.android.todo.dialogs.SortDialog;

final class SortClickListener implements View.OnClickListener {

    final ToDoWidgetConfigActivity activity;
    final Context context;

    SortClickListener(final ToDoWidgetConfigActivity todoWidgetConfigActivity, final Context context) {
        activity = todoWidgetConfigActivity;
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        boolean hasAccount = false;

        SharedPreferences mySharedPreferences = activity.getSharedPreferences("todo_preference", Context.MODE_PRIVATE);
        String account = mySharedPreferences.getString("td_pref_key_account", null);

        // An account counts only when the stored name is non-null and non-empty; the result
        // becomes the dialog's second argument.
        if (account != null && account.length() > 0) {
            hasAccount = true;
        }

        SortDialog sortDialog = SortDialog.newInstance(activity.sortBy, hasAccount, true, true);
        sortDialog.setCallback(new SortCallback(this));
        sortDialog.show(activity.getSupportFragmentManager(), "sort_dialog");
    }
}
