/*
 * Negative button of the items-use-this-category dialog: it starts a deletion of the owner's
 * category with false as the task's flag argument, the same call DeleteClickListener makes when no
 * items use it.
 */
package com.priralor.android.calendar.activities;

import android.content.DialogInterface;
import android.os.AsyncTask;

class SoftDeleteListener implements DialogInterface.OnClickListener {

    final DeleteClickListener owner;

    SoftDeleteListener(final DeleteClickListener owner) {
        this.owner = owner;
    }

    public void onClick(DialogInterface dialog, int id) {
        // A new task starts only when the owner activity's current one is not running, so a
        // repeated tap during a deletion does nothing.
        if (!owner.activity.deletionTask.isRunning) {
            owner.activity.deletionTask = new CategoriesManagerActivity.DeletionAsyncTask(owner.deletionActivity, false,
                    owner.activity.getApplicationContext());
            owner.activity.deletionTask.executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR, owner.categoryId);
        }
    }
}
