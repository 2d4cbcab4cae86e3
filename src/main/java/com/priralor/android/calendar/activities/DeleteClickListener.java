/*
 * Handles the confirmation of the category delete dialog. If any task or calendar event uses the
 * category, it opens a second dialog whose buttons go to ForceDeleteListener, SoftDeleteListener
 * and DismissListener; otherwise it starts a deletion task directly. Each sub-listener receives
 * this object to reach its activity, deletionActivity and categoryId.
 */
package com.priralor.android.calendar.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.priralor.android.calendar.database.DBCalendarHelper;
import com.priralor.android.essentialpim.R;
import com.priralor.android.todo.database.DBTasksHelper;

class DeleteClickListener implements DialogInterface.OnClickListener {

    /**
     * The activity whose deletionTask is read and replaced; deletionActivity is the one each new
     * task is built with, and confirmDelete passes the same instance for both.
     */
    final CategoryEditActivity activity;
    final DBTasksHelper taskHelper;
    final long categoryId;
    final DBCalendarHelper calendarHelper;
    final CategoryEditActivity deletionActivity;

    DeleteClickListener(final CategoryEditActivity activity, final DBTasksHelper taskHelper,
                        final long categoryId, final DBCalendarHelper calendarHelper,
                        final CategoryEditActivity deletionActivity) {
        this.activity = activity;
        this.taskHelper = taskHelper;
        this.categoryId = categoryId;
        this.calendarHelper = calendarHelper;
        this.deletionActivity = deletionActivity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        if (taskHelper.taskWithCategoryExist(categoryId) || calendarHelper.eventWithCategoryExist(categoryId)) {
            // tasks or events use this category: ask how to delete it
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(R.string.exists_items_with_category)
                    .setPositiveButton(R.string.delete, new ForceDeleteListener(this))
                    .setNegativeButton(R.string.no, new SoftDeleteListener(this))
                    .setNeutralButton(R.string.confirmDialogCancel, new DismissListener(this));
            builder.show();
        } else {
            // A new task starts only when the current one is not running, so a repeated tap during
            // a deletion does nothing; its flag argument is false, as in SoftDeleteListener.
            if (!activity.deletionTask.isRunning) {
                activity.deletionTask = new CategoriesManagerActivity.DeletionAsyncTask(deletionActivity, false,
                        activity.getApplicationContext());
                activity.deletionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, categoryId);
            }
        }
    }
}
