/*
 * Syncs local backup files with a Google Drive folder on a background thread. The run first probes
 * the API host with a socket, then finds or creates an EssentialPIM folder in My Drive and an
 * EssentialPIM Backup folder inside it, caching both in fields and the root id in preferences. It
 * uploads local backups missing remotely by name, deletes remote-only files while the total
 * exceeds the cap, and saves the resulting name lists to preferences. Callers start it through
 * tryUpdateData, and the listener hears of the start and the finish on the main thread.
 */
package com.priralor.android.essentialpim.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.priralor.android.essentialpim.EPIMApplication;
import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.dialogs.RestorePreference;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import javax.net.ssl.SSLException;

public class GoogleDriveSyncTask extends AsyncTask<Void, Void, Boolean> {

    private File rootFolder;
    /**
     * Set by getBackupFolder; uploadFile and listRemoteFiles read its id, so getBackupFolder must
     * run before them.
     */
    private File backupFolder;
    private Drive drive;
    private ProcessListener listener;
    private GoogleAccountCredential credential;
    private final WeakReference<Context> contextRef;
    /**
     * When false, a run only refreshes the stored remote lists, with no uploads or deletions.
     */
    private boolean uploadData;
    private String backupLocation;
    /**
     * Cap on remote backups; zero or a negative value turns pruning off.
     */
    private int maxBackupCount;


    public GoogleDriveSyncTask(Context context, ProcessListener listener, GoogleAccountCredential credential) {
        this(context, listener, credential, true);
    }

    public GoogleDriveSyncTask(Context context, ProcessListener listener, GoogleAccountCredential credential, boolean uploadData) {
        HttpTransport transport = AndroidHttp.newCompatibleTransport();
        JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();

        drive = new Drive.Builder(transport, jsonFactory, credential)
                .setRootUrl(GoogleApiHost.rootUrl(Drive.DEFAULT_ROOT_URL)).setApplicationName(context.getString(R.string.app_name))
                .build();
        this.listener = listener;
        this.credential = credential;
        contextRef = new WeakReference<>(context.getApplicationContext());
        this.uploadData = uploadData;

        SharedPreferences prefs = context.getSharedPreferences("epim_preference", Context.MODE_PRIVATE);
        // Without a saved location, Android 10 and later default to EPIMBackup in the app's
        // external files directory; older versions use the directory
        // EPIMApplication.getExternalStorageDirectory returns.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            backupLocation = prefs.getString("ep_backup_location", new java.io.File(context.getExternalFilesDir(null), "EPIMBackup").getAbsolutePath());
        } else {
            backupLocation = prefs.getString("ep_backup_location", new java.io.File(EPIMApplication.getExternalStorageDirectory(context), "EPIMBackup").getAbsolutePath());
        }
        // The cap is stored as a string preference and parsed here, defaulting to 5.
        maxBackupCount = Integer.parseInt(prefs.getString(context.getString(R.string.epim_pref_key_backup_count), "5"));
    }

    /**
     * On success it clears the need-backup key, then reports the result to the listener whether or
     * not the run succeeded.
     */
    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
        if (aBoolean && contextRef.get() != null) {
            SharedPreferences prefs = contextRef.get().getSharedPreferences("epim_preference", Context.MODE_PRIVATE);
            prefs.edit().remove("epim_pref_key_need_backup").apply();
        }
        if (listener != null) {
            listener.onStopBackupSync(aBoolean);
        }
    }

    /**
     * Skipped when tryUpdateData finds no network, so a listener can get onStopBackupSync without
     * a start.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (listener != null) {
            listener.onStartBackupSync();
        }
    }

    /**
     * Returns true only if the probe connects and every Drive call and the preference write finish
     * without an exception.
     */
    @Override
    protected Boolean doInBackground(Void... voids) {
        boolean result = false;
        if (isGoogleApiAvailable()) {
            try {
                // Called for its side effect of filling backupFolder, which listRemoteFiles needs.
                getBackupFolder();
                FileList fileList = listRemoteFiles();
                // Parallel lists: index i holds a name and the same name plus a space and its
                // Drive id; every add and remove below keeps them aligned.
                List<String> backupFiles = new ArrayList<>();
                List<String> backupFilesWithId = new ArrayList<>();
                for (File f : fileList.getFiles()) {
                    if (RestorePreference.isSupportedFile(f.getName())) {
                        backupFiles.add(f.getName());
                        backupFilesWithId.add(f.getName() + " " +f.getId());
                    }
                }

                List<java.io.File> localBackupFiles = listLocalBackupFiles();

                if (uploadData) {
                    boolean locallyExists;
                    String fileId;
                    // A local file is uploaded only when no remote entry has the same name, and it
                    // is appended to both lists; the names are compared exactly, so a changed file
                    // with an unchanged name is not uploaded again.
                    for (java.io.File f : localBackupFiles) {
                        locallyExists = false;
                        for (String backupFile : backupFiles) {
                            if (backupFile.equals(f.getName())) {
                                locallyExists = true;
                                break;
                            }
                        }
                        if (!locallyExists) {
                            backupFiles.add(f.getName());
                            fileId = uploadFile(f);
                            backupFilesWithId.add(f.getName() + " " + fileId);
                        }
                    }

                    // Walks from the end, deleting only entries with no local file of that name,
                    // and stops once the count fits. Example: cap 5, seven entries, local files
                    // matching entries 5 and 6; entries 4 and 3 are deleted and the loop stops.
                    // With too few remote-only entries the count stays above the cap.
                    if (maxBackupCount > 0 && backupFiles.size() > maxBackupCount) {
                        boolean exists;
                        for (int i = backupFiles.size() - 1; i >= 0; i--) {
                            exists = false;
                            for (java.io.File f : localBackupFiles) {
                                if (backupFiles.get(i).equals(f.getName())) {
                                    exists = true;
                                    break;
                                }
                            }
                            if (!exists) {
                                // The id is recovered by removing the name from the paired entry
                                // and trimming, so "backup1 abc" gives "abc".
                                deleteFile(backupFilesWithId.get(i).replace(backupFiles.get(i), "").trim());
                                backupFiles.remove(i);
                                backupFilesWithId.remove(i);
                            }
                            if (backupFiles.size() <= maxBackupCount) {
                                break;
                            }
                        }
                    }
                }

                // Runs whether or not uploadData is set; storing as sets keeps no order.
                contextRef.get().getSharedPreferences("epim_preference", Context.MODE_PRIVATE).edit()
                        .putStringSet("epim_pref_key_backup_file_list", new HashSet<>(backupFiles))
                        .putStringSet("epim_pref_key_backup_file_list_id", new HashSet<>(backupFilesWithId))
                        .apply();
                result = true;
            } catch (GoogleJsonResponseException e) {
                e.printStackTrace();
            } catch (SSLException e) {
                e.printStackTrace();
            } catch (SocketException e) {
                e.printStackTrace();
            } catch (SocketTimeoutException se) {
                se.printStackTrace();
            } catch (UserRecoverableAuthIOException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Uploads into the backup folder under the local name and returns the new Drive id; the MIME
     * type comes from the ContentResolver for the file URI.
     */
    private String uploadFile(java.io.File f) throws IOException {
        File file = new File();
        file.setName(f.getName());
        file.setParents(Collections.singletonList(backupFolder.getId()));
        Context context = contextRef.get();
        String mimeType = context.getContentResolver().getType(Uri.fromFile(f));
        FileContent fileContent = new FileContent(mimeType, f);
        file = drive.files().create(file, fileContent).setFields("id,modifiedTime").execute();
        return file.getId();
    }

    /**
     * Creates the backup folder inside the root folder, which getRootFolder may itself create
     * first.
     */
    private File createBackupFolder() throws IOException {
        File file = new File();
        file.setName("EssentialPIM Backup");
        file.setMimeType("application/vnd.google-apps.folder");
        file.setParents(Collections.singletonList(getRootFolder().getId()));
        return drive.files().create(file).setFields("id").execute();
    }

    /**
     * No parent is set, so Drive places the folder at the top of My Drive.
     */
    private File createRootFolder() throws IOException {
        File file = new File();
        file.setName("EssentialPIM");
        file.setMimeType("application/vnd.google-apps.folder");
        return drive.files().create(file).setFields("id").execute();
    }

    private void deleteFile(String id) throws IOException {
        drive.files().delete(id).execute();
    }

    /**
     * Returns the cached folder, else the first untrashed match under the root in modifiedTime
     * order, else a new one; its id is not saved, so each new task searches again.
     */
    private File getBackupFolder() throws IOException {
        if (backupFolder != null) {
            return backupFolder;
        }
        File rootFolder = getRootFolder();
        FileList fileList = drive.files().list().setSpaces("drive")
                .setOrderBy("modifiedTime")
                .setQ("name = 'EssentialPIM Backup' and '" + rootFolder.getId() + "' in parents and mimeType = 'application/vnd.google-apps.folder' and trashed = false")
                .execute();
        for (File file : fileList.getFiles()) {
            backupFolder = file;
            break;
        }
        if (backupFolder == null) {
            backupFolder = createBackupFolder();
        }
        return backupFolder;
    }

    /**
     * A missing or unreadable directory makes listFiles return null, which gives an empty list.
     */
    private List<java.io.File> listLocalBackupFiles() {
        java.io.File location = new java.io.File(backupLocation);
        java.io.File[] fileList = location.listFiles();
        List<java.io.File> result = new ArrayList<>();
        if (fileList != null) {
            java.io.File f;
            for (java.io.File fr : fileList) {
                f = new java.io.File(fr.toURI());
                if (!f.isDirectory() && RestorePreference.isSupportedFile(fr)) {
                    result.add(f);
                }
            }
        }
        return result;
    }

    /**
     * Resolves the root folder from the cached field, then the id saved in preferences, then a
     * name search under My Drive, and creates it as a last resort.
     */
    private File getRootFolder() throws IOException {
        if (rootFolder != null) {
            return rootFolder;
        }
        SharedPreferences prefs = contextRef.get().getSharedPreferences("epim_preference", Context.MODE_PRIVATE);
        String rootFolderId = prefs.getString("nt_pref_key_root_folder_id", "");
        if (!TextUtils.isEmpty(rootFolderId)) {
            // A failed fetch of the saved id is ignored, so the search below runs instead.
            try {
                rootFolder = drive.files().get(rootFolderId).execute();
            } catch (IOException ignore) {}
        }
        if (rootFolder == null) {
            File root = drive.files().get("root").execute();
            FileList fileList = drive.files().list().setSpaces("drive")
                    .setOrderBy("modifiedTime")
                    .setQ("name = 'EssentialPIM' and '" + root.getId() + "' in parents and mimeType = 'application/vnd.google-apps.folder' and trashed = false")
                    .execute();
            for (File file : fileList.getFiles()) {
                rootFolder = file;
                break;
            }
            if (rootFolder == null) {
                rootFolder = createRootFolder();
            }
            // commit writes synchronously on this background thread; the saved id lets later tasks
            // skip the search.
            prefs.edit().putString("nt_pref_key_root_folder_id", rootFolder.getId()).commit();
        }
        return rootFolder;
    }

    /**
     * Lists untrashed children of the backup folder that are neither folders nor Google Docs;
     * backupFolder must already be set.
     */
    private FileList listRemoteFiles() throws IOException {
        return drive.files().list()
                .setFields("files(appProperties,id,name,modifiedTime,mimeType,parents)")
                .setSpaces("drive")
                .setQ("'" + backupFolder.getId() + "' in parents and mimeType != 'application/vnd.google-apps.document' " +
                        "and mimeType != 'application/vnd.google-apps.folder' and trashed = false ")
                .execute();
    }

    private static boolean isNetworkAvailable(Context context) {
        NetworkInfo ni = ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return ((ni != null) && ni.isConnected());
    }

    /**
     * Opens and closes a TCP connection to the probe address with a 1.5 second timeout; any
     * IOException gives false. It blocks, so it must run off the main thread.
     */
    public static boolean isGoogleApiAvailable() {
        boolean result = false;
        try {
            SocketAddress sockaddr = GoogleApiHost.probeAddress();
            Socket socket = new Socket();
            int timeoutMs = 1500;
            socket.connect(sockaddr, timeoutMs);
            socket.close();
            result = true;
        } catch(IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    public void setListener(ProcessListener listener) {
        if (this.listener == null || this.listener != listener) {
            this.listener = listener;
        }
    }

    /**
     * An AsyncTask instance can be executed only once, so each run needs a new task.
     */
    public void tryUpdateData() {
        if (isNetworkAvailable(contextRef.get())) {
            this.execute((Void[]) null);
        } else  if (listener != null) {
            listener.onStopBackupSync(false);
        }
    }

    public interface ProcessListener {
        public void onStartBackupSync();

        public void onStopBackupSync(Boolean result);
    }
}
