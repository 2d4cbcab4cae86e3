/*
 * Fetches an OAuth token for a Google account credential on a background thread and reports start,
 * success or failure to one listener. tryUpdateData starts a task only when none is running, and
 * keeps it in a static field so getAsyncStatus can report its state. The listener is static and
 * shared, so a recreated screen can reattach through setProcessListener and still get the outcome.
 */
package com.priralor.android.passwords.sync;

import android.os.AsyncTask;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

public final class AuthAsyncTask extends AsyncTask<Void, Void, Boolean> {
    private GoogleAccountCredential credential;
    /**
     * Shared by every instance; each constructor call overwrites it.
     */
    private static ProcessListener processListener = null;
    private static AuthAsyncTask currentTask = null;
    private Exception exception = null;

    public interface ProcessListener {
        void onStart();
        void onStop(Boolean result);
        void onCancelled(Exception e);
    }

    public AuthAsyncTask(GoogleAccountCredential credential, ProcessListener processListener) {
        this.credential = credential;
        AuthAsyncTask.processListener = processListener;
    }

    public static AsyncTask.Status getAsyncStatus() {
        // Returns null when no task has been started yet.
        if (currentTask != null) return currentTask.getStatus();
        else return null;
    }

    public static void setProcessListener(ProcessListener listener) {
        processListener = listener;
    }

    public static void tryUpdateData(GoogleAccountCredential credential, ProcessListener processListener) {
        // A request made while a task is pending or running is dropped, not queued.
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
        } catch (Exception ex) {
            exception = ex;
            // Cancelling makes AsyncTask call onCancelled instead of onPostExecute, so a failure
            // reaches the listener with its exception and onStop is not called.
            cancel(true);
        }
        return false;
    }

    @Override
    protected void onCancelled() {
        if (processListener != null) {
            processListener.onCancelled(exception);
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (processListener != null) {
            processListener.onStop(result);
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
