package com.priralor.android.contacts.sync;

import android.os.AsyncTask;

/**
 * Status of the Google contacts sync, which the contact list queries. No contacts sync task runs,
 * so the status is null, as NotesGoogleSyncTask reports when no task is running.
 */
public class ContactsGoogleSyncTask {

    public static AsyncTask.Status getAsyncStatus() {
        return null;
    }
}
