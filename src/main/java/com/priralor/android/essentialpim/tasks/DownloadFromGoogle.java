/*
 * Runs a Drive download as an AsyncTask. onPreExecute and onPostExecute notify the optional
 * listener on the UI thread, while doInBackground reduces the backup's Uri to a file name and
 * calls download. download maps that name to a Drive file id through the stored list, builds a
 * Drive client for the given credential, and streams the file's content into destinationDir. Any
 * IOException ends in a null Uri for the listener.
 */
package com.priralor.android.essentialpim.tasks;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.sync.GoogleApiHost;
import com.priralor.android.essentialpim.view.DownloadFromGoogleListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;

/**
 * Downloads a backup listed on Google Drive into a local folder. The Drive id comes from the
 * "name id" pairs that GoogleDriveSyncTask stores under epim_pref_key_backup_file_list_id.
 */
public class DownloadFromGoogle extends AsyncTask<Void, Void, Uri> {
    private final File destinationDir;
    private final Uri backupFileUri;
    private final Context context;
    private final GoogleAccountCredential credential;
    private DownloadFromGoogleListener listener;

    public DownloadFromGoogle(File destinationDir, Uri backupFileUri, Context context, GoogleAccountCredential credential) {
        this.destinationDir = destinationDir;
        this.backupFileUri = backupFileUri;
        this.context = context;
        this.credential = credential;
    }

    /**
     * Must be set before execute; otherwise the start notice is missed.
     */
    public void setDownloadFromGoogleListener(DownloadFromGoogleListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        if (listener != null) {
            listener.onStartDownLoad();
        }
    }

    @Override
    protected Uri doInBackground(Void... voids) {
        try {
            // getLastPathSegment followed by File.getName reduces the Uri to a bare file name; for
            // example, a segment "backups/EPIMBackup_x.zip" gives "EPIMBackup_x.zip".
            return Uri.fromFile(download(context, credential, new File(backupFileUri.getLastPathSegment()).getName(), destinationDir));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(Uri uri) {
        if (listener != null) {
            listener.onStopDownload(uri);
        }
    }

    static File download(Context context, GoogleAccountCredential credential, String name, File destinationDir) throws IOException {
        String id = null;
        for (String entry : context.getSharedPreferences("epim_preference", Context.MODE_PRIVATE)
                .getStringSet("epim_pref_key_backup_file_list_id", new HashSet<>())) {
            // The trailing space keeps "a.zip" from matching an entry for "a.zip.encr". With the
            // entry "a.zip abc123", the substring is " abc123", which trims to "abc123". If
            // several entries match, the last one iterated wins.
            if (entry.startsWith(name + " ")) {
                id = entry.substring(name.length()).trim();
            }
        }
        if (id == null) {
            // FileNotFoundException is an IOException, so doInBackground reports this case as a
            // null Uri.
            throw new FileNotFoundException(name);
        }
        // The root URL follows GoogleApiHost, so the same system property redirects this client as
        // well.
        Drive drive = new Drive.Builder(AndroidHttp.newCompatibleTransport(), JacksonFactory.getDefaultInstance(), credential)
                .setRootUrl(GoogleApiHost.rootUrl(Drive.DEFAULT_ROOT_URL)).setApplicationName(context.getString(R.string.app_name))
                .build();
        // A file of the same name already in destinationDir is overwritten.
        File file = new File(destinationDir, name);
        try (OutputStream out = new FileOutputStream(file)) {
            drive.files().get(id).executeMediaAndDownloadTo(out);
        }
        return file;
    }
}
