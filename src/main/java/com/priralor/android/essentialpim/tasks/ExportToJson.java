/*
 * Runs the backup as an AsyncTask: the listener hears of the start and receives the result file on
 * the UI thread, while doInBackground does all the file work. doInBackground stages each part in a
 * dated folder under the cache directory and collects every failure into one error text. It then
 * zips the staged files into destinationDir, or, if any part failed, discards the folder and
 * writes an error log there instead. The export switches and the attachment choice come from
 * epim_preference, and each defaults to on.
 */
package com.priralor.android.essentialpim.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.priralor.android.calendar.backup.ImportExportCalendar;
import com.priralor.android.contacts.backup.ImportExportContacts;
import com.priralor.android.essentialpim.BackupListener;
import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.activities.BackupPreferenceActivity;
import com.priralor.android.essentialpim.activities.EpimPreferenceActivity;
import com.priralor.android.essentialpim.backup.ImportExportSettings;
import com.priralor.android.essentialpim.managers.FileManager;
import com.priralor.android.notes.backup.ImportExportNotes;
import com.priralor.android.passwords.backup.ImportExportPasswords;
import com.priralor.android.todo.backup.ImportExportTodo;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Writes a backup: each chosen module's JSON (encrypted with the backup password when there is
 * one), the module settings, and the attachment files and images when chosen, zipped into
 * EPIMBackup_&lt;date&gt;.zip (.zip.encr when encrypted, with an "md5(password).hash" entry that
 * BackupPreferenceActivity.verifyBackupPassword looks for). ImportFromJson reads it back.
 */
public class ExportToJson extends AsyncTask<Void, Void, File> {
    /**
     * Entry names inside the zip, one per module.
     */
    public static final String CALENDAR_FILE = "calendar.json";
    public static final String TODO_FILE = "todo.json";
    public static final String NOTES_FILE = "notes.json";
    public static final String CONTACTS_FILE = "contacts.json";
    public static final String PASSWORDS_FILE = "passwords.json";
    /** Module settings, one ImportExportSettings file per preference file. */
    public static final String[] SETTINGS_FILES = {"calendar_preference.txt", "todo_preference.txt",
            "note_preference.txt", "notes_preference.txt", "contacts_preference.txt"};

    /**
     * Where the zip or the error log ends up.
     */
    private final File destinationDir;
    private final Context context;
    /**
     * A null or empty password gives a plain .zip with no hash entry.
     */
    private final String password;
    private BackupListener backupListener;

    public ExportToJson(File destinationDir, Context context, String password) {
        this.destinationDir = destinationDir;
        this.context = context;
        this.password = password;
    }

    public void setBackupListener(BackupListener backupListener) {
        this.backupListener = backupListener;
    }

    @Override
    protected void onPreExecute() {
        if (backupListener != null) {
            backupListener.onStartExport();
        }
    }

    @Override
    protected File doInBackground(Void... voids) {
        SharedPreferences prefs = context.getSharedPreferences("epim_preference", Context.MODE_PRIVATE);
        // This one switch covers attachments for the four module exporters and the copying of the
        // attachment and photo folders.
        boolean attachments = prefs.getBoolean(context.getString(R.string.opt_pref_selected_avatar), true);
        // The same date string names the work folder, the zip and the error log, so all outputs of
        // one run share it.
        String date = DateFormat.is24HourFormat(context)
                ? DateFormat.format(BackupPreferenceActivity.EXPORT_FILE_FORMAT_24, new Date()).toString()
                : DateFormat.format(BackupPreferenceActivity.EXPORT_FILE_FORMAT_12, new Date()).toString();
        File workDir = new File(context.getCacheDir(), "EPIMBackup_" + date);
        workDir.mkdirs();
        List<File> files = new ArrayList<>();
        List<File> attachFiles = new ArrayList<>();
        List<File> imgFiles = new ArrayList<>();
        StringBuilder errors = new StringBuilder();

        // Each module has its own try, so a failure is recorded and the remaining modules still
        // run. A file is listed only after its export returns.
        try {
            if (prefs.getBoolean(context.getString(R.string.epim_pref_key_export_calendar_events), true)) {
                File file = new File(workDir, CALENDAR_FILE);
                new ImportExportCalendar(context, attachments).exportToJson(file, password, context);
                files.add(file);
            }
        } catch (Exception e) {
            appendError(errors, CALENDAR_FILE, e);
        }
        try {
            if (prefs.getBoolean(context.getString(R.string.epim_pref_key_export_calendar_todos), true)) {
                File file = new File(workDir, TODO_FILE);
                new ImportExportTodo(context, attachments).exportToJson(file, password);
                files.add(file);
            }
        } catch (Exception e) {
            appendError(errors, TODO_FILE, e);
        }
        try {
            if (prefs.getBoolean(context.getString(R.string.epim_pref_key_export_notes), true)) {
                File file = new File(workDir, NOTES_FILE);
                new ImportExportNotes(context, attachments).exportToJson(file, password);
                files.add(file);
            }
        } catch (Exception e) {
            appendError(errors, NOTES_FILE, e);
        }
        try {
            if (prefs.getBoolean(context.getString(R.string.epim_pref_key_export_contacts), true)) {
                File file = new File(workDir, CONTACTS_FILE);
                new ImportExportContacts(context, attachments).exportToJson(file, password);
                files.add(file);
            }
        } catch (Exception e) {
            appendError(errors, CONTACTS_FILE, e);
        }
        try {
            if (prefs.getBoolean(context.getString(R.string.epim_pref_key_export_passwords), true)) {
                File file = new File(workDir, PASSWORDS_FILE);
                // The passwords exporter gets true rather than the attachments switch.
                new ImportExportPasswords(context, true).exportToJson(file, password);
                files.add(file);
            }
        } catch (Exception e) {
            appendError(errors, PASSWORDS_FILE, e);
        }
        // Settings, the copies and the hash share one try, so a failure here skips whatever
        // follows it in this block.
        try {
            ImportExportSettings settings = new ImportExportSettings(context);
            for (String name : SETTINGS_FILES) {
                File file = new File(workDir, name);
                settings.exportSettings(file, password);
                files.add(file);
            }
            // zipFiles consumes what it stores, so the attachments, contact photos and note images
            // go in as copies.
            if (attachments) {
                copyAll(FileManager.getAttachmentPath(context), new File(workDir, "EpimAttach"), attachFiles);
                copyAll(context.getDir("photos", Context.MODE_PRIVATE), new File(workDir, "EpimImg"), imgFiles);
            }
            if (!TextUtils.isEmpty(password)) {
                File hash = new File(workDir, EpimPreferenceActivity.md5(password) + ".hash");
                // The entry stays empty; only its name, the md5 of the password, carries
                // information.
                hash.createNewFile();
                files.add(hash);
            }
        } catch (Exception e) {
            appendError(errors, "settings", e);
        }

        // Any recorded error discards the whole backup. The listener then gets the log file, or
        // null if even the log could not be written.
        if (errors.length() > 0) {
            deleteAll(workDir);
            return writeErrorLog(destinationDir, date, errors);
        }

        File zipFile = new File(destinationDir, "EPIMBackup_" + date + (TextUtils.isEmpty(password) ? ".zip" : ".zip.encr"));
        EpimPreferenceActivity.zipFiles(files, imgFiles, attachFiles, zipFile);
        // File.delete removes a directory only when it is empty, so these three calls clear the
        // staging folders only once zipFiles has taken their contents.
        new File(workDir, "EpimAttach").delete();
        new File(workDir, "EpimImg").delete();
        workDir.delete();
        if (zipFile.exists()) {
            // The flag is set only when the zip is actually on disk.
            prefs.edit().putBoolean("epim_pref_key_need_backup", true).apply();
        }
        // A missing zip reaches the listener as null.
        return zipFile.exists() ? zipFile : null;
    }

    @Override
    protected void onPostExecute(File file) {
        if (backupListener != null) {
            backupListener.onStopExport(file);
        }
    }

    private static void copyAll(File sourceDir, File copyDir, List<File> copies) throws IOException {
        // listFiles returns null when the source folder is missing or is not a directory; then
        // nothing is copied and no copy folder is made. Subfolders are skipped, since only plain
        // files are copied.
        File[] sources = sourceDir.listFiles();
        if (sources != null) {
            copyDir.mkdirs();
            for (File source : sources) {
                if (source.isFile()) {
                    File copy = new File(copyDir, source.getName());
                    EpimPreferenceActivity.copyFile(source, copy);
                    copies.add(copy);
                }
            }
        }
    }

    private static void deleteAll(File file) {
        // Children go first, because File.delete cannot remove a non-empty directory. A plain file
        // has no children and is deleted directly.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteAll(child);
            }
        }
        file.delete();
    }

    static void appendError(StringBuilder errors, String part, Exception e) {
        StringWriter trace = new StringWriter();
        e.printStackTrace(new PrintWriter(trace));
        // Each entry reads "part: stack trace" followed by a newline, for example "notes.json:
        // java.io.IOException ...".
        errors.append(part).append(": ").append(trace).append('\n');
    }

    /**
     * Writes EPIMBackupErrorLog_&lt;date&gt;.txt, which the backup screen offers to send.
     */
    static File writeErrorLog(File dir, String date, StringBuilder errors) {
        File log = new File(dir, "EPIMBackupErrorLog_" + date + ".txt");
        // PrintWriter(File) truncates an existing log of the same name. If the file cannot be
        // opened, the method returns null.
        try (PrintWriter writer = new PrintWriter(log)) {
            writer.print(errors);
        } catch (Exception e) {
            return null;
        }
        return log;
    }
}
