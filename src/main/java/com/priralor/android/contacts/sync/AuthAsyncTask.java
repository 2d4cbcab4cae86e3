/*
 * Runs one background token request for a Google account credential and reports its progress
 * through a listener. Callers start it through tryUpdateData, which creates and executes a new
 * task only when none exists or the last one has finished. The listener and current task are
 * static, so every instance shares them and setProcessListener lets a newly created screen take
 * over the callbacks. A successful request reaches onStop(true), while a failure cancels the task
 * so that onCancelled receives the stored exception.
 */
package com.priralor.android.contacts.sync;

import android.content.Context;
import android.os.AsyncTask;

import androidx.annotation.NonNull;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

public final class AuthAsyncTask extends AsyncTask<Void, String, Boolean> {

    /**
     * Shared by all instances; each constructor call overwrites it, so the most recently created
     * task's listener receives every callback.
     */
    private static ProcessListener processListener;
    private static AuthAsyncTask currentTask;
    private GoogleAccountCredential credential;
    private Exception exception = null;

    public AuthAsyncTask(GoogleAccountCredential credential, ProcessListener listener) {
        this.credential = credential;
        processListener = listener;
    }

    public static AsyncTask.Status getAsyncStatus() {
        return currentTask != null ? currentTask.getStatus() : null;
    }

    public static void setProcessListener(ProcessListener listener) {
        processListener = listener;
    }

    public static void tryUpdateData(@NonNull Context context, GoogleAccountCredential credential, AuthAsyncTask.ProcessListener listener) {

        if (currentTask == null || currentTask.getStatus() == AsyncTask.Status.FINISHED) {
            currentTask = new AuthAsyncTask(credential, listener);
            currentTask.execute();
        }
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        try {
            credential.getToken();
            return true;
        } catch (Exception e) {
            exception = e;
            // Cancelling makes AsyncTask call onCancelled instead of onPostExecute, so on failure
            // the listener gets the exception and onStop is not called.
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
    protected void onPostExecute(Boolean created) {
        super.onPostExecute(created);

        if (processListener != null) {
            processListener.onStop(created);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (processListener != null) {
            processListener.onStart();
        }
    }

    public interface ProcessListener {
        void onStart();

        void onCancelled(Exception exception);

        void onStop(Boolean created);

    }
}
