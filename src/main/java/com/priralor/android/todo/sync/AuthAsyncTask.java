/*
 * Fetches an OAuth token for a Google account credential off the main thread and reports start,
 * success or failure to a listener. At most one task is tracked in the static runningTask. The
 * listener is static too, so every instance reports to whichever listener was set last.
 */
package com.priralor.android.todo.sync;

import android.os.AsyncTask;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

/**
 * Requests an auth token for the given Google account credential in the background.
 */
public final class AuthAsyncTask extends AsyncTask<Void, Void, Boolean> {
    private GoogleAccountCredential credential;

    private static ProcessListener listener;

    private Exception failure = null;

    private static AuthAsyncTask runningTask;

    public static AsyncTask.Status getAsyncStatus() {
        return runningTask != null ? runningTask.getStatus() : null;
    }

    public static void setProcessListener(ProcessListener listener) {
        AuthAsyncTask.listener = listener;
    }

    /**
     * Starts a task only when none exists or the last one has finished; otherwise the call does
     * nothing, and the given credential and listener are dropped.
     */
    public static void tryUpdateData(GoogleAccountCredential credential, ProcessListener listener) {
        if (runningTask == null || runningTask.getStatus() == AsyncTask.Status.FINISHED) {
            runningTask = new AuthAsyncTask(credential, listener);
            runningTask.execute();
        }
    }

    public AuthAsyncTask(GoogleAccountCredential credential, ProcessListener listener) {
        this.credential = credential;
        AuthAsyncTask.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // On failure the exception is kept and the task is cancelled, so AsyncTask calls
        // onCancelled with that exception instead of onPostExecute; onStop therefore only ever
        // reports true.
        try {
            credential.getToken();
            return true;
        } catch (Exception e) {
            failure = e;
            cancel(true);
            return false;
        }
    }

    @Override
    protected void onCancelled() {
        if (listener != null) {
            listener.onCancelled(failure);
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (listener != null) {
            listener.onStop(result);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (listener != null) {
            listener.onStart();
        }
    }

    public interface ProcessListener {
        void onCancelled(Exception cause);

        void onStart();

        void onStop(Boolean successful);
    }
}
