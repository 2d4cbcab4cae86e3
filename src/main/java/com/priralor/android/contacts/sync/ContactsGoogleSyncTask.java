package com.priralor.android.contacts.sync;

import android.os.AsyncTask;

/**
 * Google contacts sync. So far only the status query that the contact list makes is here; the
 * sync itself belongs to the Google sync. Until it exists no sync task runs, so the status is
 * null, as NotesGoogleSyncTask reports when no task is running.
 */
public class ContactsGoogleSyncTask {

    public static AsyncTask.Status getAsyncStatus() {
        return null;
    }
}
