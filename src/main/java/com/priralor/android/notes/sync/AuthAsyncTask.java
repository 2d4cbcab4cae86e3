/*
 * Fetches an account token from a GoogleAccountCredential on a background thread and reports
 * start, result or failure to a listener. tryUpdateData keeps the latest task in a static field
 * and starts a new one only when none exists or the last one has finished. The listener is static
 * too, so whichever listener was set last, through the constructor or setProcessListener, receives
 * the callbacks of the running task.
 */
package com.priralor.android.notes.sync;

import android.os.AsyncTask;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

/**
 * Task that requests the account token.
 * Only one instance is kept running at a time.
 */
public final class AuthAsyncTask extends AsyncTask<Void, Void, Boolean> {
    public interface ProcessListener {
        void onStart();
        void onStop(Boolean res);
        void onCancelled(Exception e);
    }

    private static AuthAsyncTask currentTask;
    private static ProcessListener processListener;
    private Exception exception = null;
    private GoogleAccountCredential credential;

    public AuthAsyncTask(GoogleAccountCredential credential, ProcessListener processListener) {

        this.credential = credential;

        AuthAsyncTask.processListener = processListener;
    }

    /**
     * Returns null if no task has been started yet, otherwise the status of the most recent task.
     */
    public static Status getAsyncStatus() {
        if (currentTask != null) {
            return currentTask.getStatus();
        }

        return null;
    }

    public static void setProcessListener(ProcessListener processListener) {
        AuthAsyncTask.processListener = processListener;
    }

    /**
     * Create and start a new task if none is running
     */
    public static void tryUpdateData(GoogleAccountCredential credential, ProcessListener processListener) {
        if (currentTask == null || currentTask.getStatus() == Status.FINISHED) {
            currentTask = new AuthAsyncTask(credential, processListener);
            currentTask.execute();
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            credential.getToken();
            return true;
        } catch (Exception e) {
            exception = e;

            // Cancelling makes AsyncTask call onCancelled instead of onPostExecute, so a failure
            // reaches the listener with the stored exception rather than as onStop(false).
            cancel(true);

            return false;
        }
    }

    @Override
    protected void onCancelled() {
        if (processListener != null) {
            processListener.onCancelled(exception);
        }
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);

        if (processListener != null) {
            processListener.onStop(aBoolean);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (processListener != null) {
            processListener.onStart();
        }
    }
}
