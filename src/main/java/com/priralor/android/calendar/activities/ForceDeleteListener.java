/*
 * Positive button of the items-use-this-category dialog: it starts a deletion of the owner's
 * category with true as the task's flag argument, which sets it apart from SoftDeleteListener.
 */
package com.priralor.android.calendar.activities;

import android.content.DialogInterface;
import android.os.AsyncTask;

class ForceDeleteListener implements DialogInterface.OnClickListener {

    final DeleteClickListener owner;

    ForceDeleteListener(final DeleteClickListener owner) {
        this.owner = owner;
    }

    public void onClick(DialogInterface dialog, int id) {
        // A new task starts only when the owner activity's current one is not running, so a
        // repeated tap during a deletion does nothing.
        if (!owner.activity.deletionTask.isRunning) {
            owner.activity.deletionTask = new CategoriesManagerActivity.DeletionAsyncTask(owner.deletionActivity, true,
                    owner.activity.getApplicationContext());
            owner.activity.deletionTask.executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR, owner.categoryId);
        }
    }
}
