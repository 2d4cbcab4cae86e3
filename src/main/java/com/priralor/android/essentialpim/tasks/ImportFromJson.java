/*
 * Runs a restore as an AsyncTask, so onPreExecute and onPostExecute tell the optional
 * BackupListener on the main thread while doInBackground does the work in between. The password
 * and listener are plain fields read by those steps, so setPassword and setBackupListener take
 * effect only when called before execute. Each module importer runs in its own try block: a
 * failing module adds an entry to one shared error text, and the other modules still run.
 */
package com.priralor.android.essentialpim.tasks;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.format.DateFormat;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.priralor.android.calendar.backup.ImportExportCalendar;
import com.priralor.android.contacts.backup.ImportExportContacts;
import com.priralor.android.essentialpim.BackupListener;
import com.priralor.android.essentialpim.activities.BackupPreferenceActivity;
import com.priralor.android.essentialpim.activities.EpimPreferenceActivity;
import com.priralor.android.essentialpim.backup.ImportExportSettings;
import com.priralor.android.essentialpim.managers.FileManager;
import com.priralor.android.notes.backup.ImportExportNotes;
import com.priralor.android.passwords.backup.ImportExportPasswords;
import com.priralor.android.todo.backup.ImportExportTodo;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Restores a backup that ExportToJson wrote: unzips it (attachments into the attachment folder,
 * images into the contact photo folder), optionally purges the modules the backup holds, then
 * hands each module's JSON and the settings files to their importers. The result is null on
 * success, else the error log, or the work folder when the backup held no module. A backup chosen
 * from Google Drive is known by name only and is downloaded first.
 */
public class ImportFromJson extends AsyncTask<Void, Void, File> {
    private final File logDir;
    private final Uri backupFileUri;
    private final Context context;
    private final boolean deleteAll;
    private final GoogleAccountCredential credential;
    private final boolean isFromGoogleDrive;
    /**
     * Handed unchanged to every module importer and to the settings importer; stays null unless
     * setPassword is called.
     */
    private String password;
    private BackupListener backupListener;

    public ImportFromJson(File logDir, Uri backupFileUri, Context context, boolean deleteAll,
                          GoogleAccountCredential credential, boolean isFromGoogleDrive) {
        this.logDir = logDir;
        this.backupFileUri = backupFileUri;
        this.context = context;
        this.deleteAll = deleteAll;
        this.credential = credential;
        this.isFromGoogleDrive = isFromGoogleDrive;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setBackupListener(BackupListener backupListener) {
        this.backupListener = backupListener;
    }

    @Override
    protected void onPreExecute() {
        if (backupListener != null) {
            backupListener.onStartImport();
        }
    }

    @Override
    protected File doInBackground(Void... voids) {
        // The same timestamp names the work folder in the cache and is passed to every
        // writeErrorLog call of this run.
        String date = DateFormat.format(BackupPreferenceActivity.EXPORT_FILE_FORMAT_24, new Date()).toString();
        File workDir = new File(context.getCacheDir(), "EPIMRestore_" + date);
        workDir.mkdirs();
        File attachmentDir = FileManager.getAttachmentPath(context);
        File imageDir = context.getDir("photos", Context.MODE_PRIVATE);
        Uri source = backupFileUri;
        if (isFromGoogleDrive) {
            try {
                // The Drive file is found by the last segment of the Uri's path, cut down to a
                // file name. It is downloaded into workDir so the cleanup at the end can remove
                // it. A failure here returns an error log before anything is unzipped or purged.
                source = Uri.fromFile(DownloadFromGoogle.download(context, credential,
                        new File(backupFileUri.getLastPathSegment()).getName(), workDir));
            } catch (Exception e) {
                StringBuilder error = new StringBuilder();
                ExportToJson.appendError(error, "Google Drive", e);
                return ExportToJson.writeErrorLog(logDir, date, error);
            }
        }
        List<File> files = EpimPreferenceActivity.unzipFiles(source, workDir, imageDir, attachmentDir,
                context.getContentResolver());
        // The module files are checked by their fixed names inside workDir, not looked up in the
        // unzipped list.
        File calendar = new File(workDir, ExportToJson.CALENDAR_FILE);
        File todo = new File(workDir, ExportToJson.TODO_FILE);
        File notes = new File(workDir, ExportToJson.NOTES_FILE);
        File contacts = new File(workDir, ExportToJson.CONTACTS_FILE);
        File passwords = new File(workDir, ExportToJson.PASSWORDS_FILE);
        // When none of the five files exists, workDir is returned with its unzipped contents still
        // in place, since the cleanup below is skipped.
        if (!calendar.exists() && !todo.exists() && !notes.exists() && !contacts.exists() && !passwords.exists()) {
            return workDir;
        }

        // Only modules whose file exists are purged. A backup holding only notes, for example,
        // leaves calendar, tasks, contacts and passwords as they were.
        if (deleteAll) {
            EpimPreferenceActivity.purgeData(context, calendar.exists(), todo.exists(), notes.exists(),
                    contacts.exists(), passwords.exists(), false);
        }

        StringBuilder errors = new StringBuilder();
        try {
            if (calendar.exists()) {
                // Every importer gets attachmentDir; contacts also get imageDir and notes get the
                // note sheet image folder, matching where unzipFiles put those files.
                new ImportExportCalendar(context).importFromJson(calendar, password, attachmentDir);
            }
        } catch (Exception e) {
            ExportToJson.appendError(errors, ExportToJson.CALENDAR_FILE, e);
        }
        try {
            if (todo.exists()) {
                new ImportExportTodo(context).importFromJson(todo, password, attachmentDir);
            }
        } catch (Exception e) {
            ExportToJson.appendError(errors, ExportToJson.TODO_FILE, e);
        }
        try {
            if (notes.exists()) {
                new ImportExportNotes(context).importFromJson(notes, password,
                        new File(FileManager.getNoteSheetImagePath(context)), attachmentDir);
            }
        } catch (Exception e) {
            ExportToJson.appendError(errors, ExportToJson.NOTES_FILE, e);
        }
        try {
            if (contacts.exists()) {
                new ImportExportContacts(context).importFromJson(contacts, password, imageDir, attachmentDir);
            }
        } catch (Exception e) {
            ExportToJson.appendError(errors, ExportToJson.CONTACTS_FILE, e);
        }
        try {
            if (passwords.exists()) {
                new ImportExportPasswords(context, true).importFromJson(passwords, password, attachmentDir);
            }
        } catch (Exception e) {
            ExportToJson.appendError(errors, ExportToJson.PASSWORDS_FILE, e);
        }
        // Settings files are matched by name among all unzipped files. The try covers the whole
        // loop, so one failing settings file skips the ones after it.
        try {
            ImportExportSettings settings = new ImportExportSettings(context);
            for (File file : files) {
                if (Arrays.asList(ExportToJson.SETTINGS_FILES).contains(file.getName())) {
                    settings.importSettings(file, password);
                }
            }
        } catch (Exception e) {
            ExportToJson.appendError(errors, "settings", e);
        }

        // Only files unzipped directly into workDir are deleted. Attachments and images that went
        // to their own folders stay, because they are now the restored data.
        for (File file : files) {
            if (file.getParentFile().equals(workDir)) {
                file.delete();
            }
        }
        if (isFromGoogleDrive) {
            // The downloaded Drive copy is removed here because the loop above only covers
            // unzipped files.
            new File(source.getPath()).delete();
        }
        // Deleting a folder succeeds only when it is empty, so any file left inside keeps workDir
        // on disk.
        workDir.delete();
        // An empty error text gives null, which tells the listener that every module was restored.
        return errors.length() > 0 ? ExportToJson.writeErrorLog(logDir, date, errors) : null;
    }

    @Override
    protected void onPostExecute(File file) {
        if (backupListener != null) {
            backupListener.onStopImport(file);
        }
    }
}
