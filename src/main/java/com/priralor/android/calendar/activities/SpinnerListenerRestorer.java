/*
 * When run, reattaches the activity's reminder listener to the callback's spinner; it is posted
 * after a cancelled dialog resets the selection.
 */
package com.priralor.android.calendar.activities;

class SpinnerListenerRestorer implements Runnable {

    final ReminderDialogCallback callback;

    SpinnerListenerRestorer(ReminderDialogCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.spinner.setOnItemSelectedListener(callback.listener.activity.reminderSelectedListener);
    }
}
