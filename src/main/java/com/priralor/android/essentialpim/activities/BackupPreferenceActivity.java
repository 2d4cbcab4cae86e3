/*
 * Hosts the backup settings screen and runs each backup job it starts: a JSON export, a raw copy
 * of the local databases into a zip, a restore from a picked or stored file, sharing a backup
 * file, and restoring an encrypted backup first downloaded from Google Drive. The hosted
 * preference fragment calls the public click methods. On devices below Android Q these methods
 * first check storage permission, then start ExportToJson, ImportFromJson or DownloadFromGoogle
 * tasks. The tasks report back through the BackupListener and DownloadFromGoogleListener
 * callbacks, which share the single progressDialog field. onPause detaches every listener and
 * drops the dialog, and onResume reattaches them and shows the dialog again for any task still
 * running.
 */
package com.priralor.android.essentialpim.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.priralor.android.contacts.database.DBContactsHelper;
import com.priralor.android.essentialpim.BackupListener;
import com.priralor.android.essentialpim.EPIMApplication;
import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.database.DBEpimHelper;
import com.priralor.android.essentialpim.dialogs.InputPasswordDialog;
import com.priralor.android.essentialpim.dialogs.RestorePreference;
import com.priralor.android.essentialpim.fragments.BackupPreferenceFragment;
import com.priralor.android.essentialpim.managers.LanguageManager;
import com.priralor.android.essentialpim.managers.ThemeManager;
import com.priralor.android.essentialpim.services.GoogleBackupService;
import com.priralor.android.essentialpim.tasks.DownloadFromGoogle;
import com.priralor.android.essentialpim.tasks.ExportToJson;
import com.priralor.android.essentialpim.tasks.ImportFromJson;
import com.priralor.android.essentialpim.view.DownloadFromGoogleListener;
import com.priralor.android.notes.database.DBNotesHelper;
import com.priralor.android.passwords.fragments.PassPreferenceFragment;
import com.priralor.android.passwords.managers.MasterPasswordManager;
import com.priralor.android.todo.database.DBTasksHelper;
import com.google.android.material.snackbar.Snackbar;
import com.nononsenseapps.filepicker.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Backup settings activity.
 */
public class BackupPreferenceActivity extends EpimActivity implements BackupListener, DownloadFromGoogleListener {
    /**
     * Timestamp pattern for the database zip name when the device uses a 24-hour clock. The quoted
     * underscore is a literal separator between the date digits and the time digits.
     */
    public static final String EXPORT_FILE_FORMAT_24 = "yyyyMMdd'_'kkmmss";// hours in 24 format
    /**
     * Timestamp pattern for the 12-hour clock. The trailing am/pm marker keeps morning and
     * afternoon backups taken at the same clock time from getting the same name.
     */
    public static final String EXPORT_FILE_FORMAT_12 = "yyyyMMdd'_'hhmmssaa";// hours in 12 format
    /**
     * Preference key holding the chosen backup folder path. A missing or empty value makes
     * startExport and backupLocalDatabases fall back to a backup subfolder of external storage.
     */
    public static final String BACKUP_LOCATION = "ep_backup_location";
    /**
     * Stored answer to the "delete existing data before import" question. confirmAndRestore reads
     * it only after REMEMBER_DELETE_EXISTING_DATA has been set to true.
     */
    public static final String DELETE_EXISTING_DATA = "ep_delete_existing_data";
    /**
     * When true, confirmAndRestore skips the delete prompt and reuses DELETE_EXISTING_DATA. Both
     * keys are written together, and only when the user ticks the remember checkbox.
     */
    public static final String REMEMBER_DELETE_EXISTING_DATA = "ep_remember_delete_existing_data";
    /**
     * Request codes for startActivityForResult. onActivityResult uses them to send the first
     * picked URI to restore, to share, or to the saved backup location.
     */
    public static final int OPEN_BACKUP_CODE = 42;
    public static final int SHARE_BACKUP_CODE = 43;
    public static final int LOCATION_BACKUP_CODE = 44;

    /**
     * Permission request codes that onRequestPermissionsResult uses to resume the action that
     * asked. The two GET_ACCOUNTS codes have no branch there, so their results fall through to the
     * fragment.
     */
    public static final int PERMISSIONS_REQUEST_READ_WRITE_EXTERNAL_FOR_BACKUP = 81;
    public static final int PERMISSIONS_REQUEST_READ_WRITE_EXTERNAL_FOR_RESTORE = 82;
    public static final int PERMISSIONS_REQUEST_READ_WRITE_EXTERNAL_FOR_SHARE = 83;
    public static final int PERMISSIONS_REQUEST_READ_WRITE_EXTERNAL_FOR_AUTO_BACKUP = 84;
    public static final int PERMISSIONS_REQUEST_GET_ACCOUNTS = 85;
    public static final int PERMISSIONS_REQUEST_READ_WRITE_EXTERNAL_FOR_SAVE_DB = 87;
    public static final int PERMISSIONS_REQUEST_GET_ACCOUNTS2 = 86;
    /**
     * Created in onCreate and used to refresh the share, restore and location preference lists,
     * and to supply the credential for Drive restores.
     */
    private BackupPreferenceFragment preferenceFragment;
    /**
     * One dialog shared by the export, import and download callbacks. It is null when nothing is
     * shown, and every stop callback and onPause dismisses it and resets it to null.
     */
    private ProgressDialog progressDialog;
    /**
     * Kept across pauses so onResume can reattach the listener. It is built in startImport before
     * the password or download step, so that later step can execute the same instance.
     */
    private ImportFromJson importTask;
    private ExportToJson exportTask;
    /**
     * Kept so onResume can reattach the download listener after a pause. No progress dialog is
     * restored for it.
     */
    private DownloadFromGoogle downloadTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The locale is applied and the theme is set before super.onCreate, so the layout and the
        // fragment inflate with the chosen language and theme.
        LanguageManager.updateLanguage(getApplicationContext(), null);
        super.setTheme(ThemeManager.getThemeRes());
        super.onCreate(savedInstanceState);
        // Shows the up arrow. onOptionsItemSelected maps it to a back press.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_backup_preference);

        preferenceFragment = new BackupPreferenceFragment();

        // Added under the tag that onProClick, onGoogleDriveRestoreClick and the permission
        // fallback use to look the fragment up again.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment, preferenceFragment, "BackupPreferenceFragment")
                .commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // A cancelled picker or a null result falls through every branch and changes nothing. Only
        // the first selected URI is used.
        super.onActivityResult(requestCode, resultCode, resultData);
        if (requestCode == OPEN_BACKUP_CODE && resultCode == RESULT_OK) {
            if (resultData != null) {
                List<Uri> uris = Utils.getSelectedFilesFromResult(resultData);
                // A file picked by hand is treated as local, so the restore prompt uses the
                // non-Drive message.
                confirmRestoreFile(uris.get(0), false);
            }
        } else if (requestCode == SHARE_BACKUP_CODE && resultCode == RESULT_OK) {
            if (resultData != null) {
                List<Uri> uris = Utils.getSelectedFilesFromResult(resultData);
                onShareClick(uris.get(0));
            }
        } else if (requestCode == LOCATION_BACKUP_CODE && resultCode == RESULT_OK) {
            if (resultData != null) {
                List<Uri> uris = Utils.getSelectedFilesFromResult(resultData);
                // Stores the path part of the picked folder URI. Later exports and database copies
                // write there instead of the default folder.
                getSharedPreferences("epim_preference", Context.MODE_PRIVATE)
                        .edit()
                        .putString(BACKUP_LOCATION, uris.get(0).getPath())
                        .apply();
                // Refreshes the location preference so it shows the newly saved folder.
                preferenceFragment.locationPreference.notifyDataSetChanged();
            }
        }
    }

    public void onBackupClick() {
        // Below Android Q both storage permissions are needed, and a missing one triggers a
        // request whose result resumes in onRequestPermissionsResult under the backup code. From Q
        // on the default folder is app-specific storage, so no request is made.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission
                    .READ_EXTERNAL_STORAGE, Manifest.permission
                    .WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_READ_WRITE_EXTERNAL_FOR_BACKUP);
        } else {
            try {
                startExport();
            } catch (Exception e) {
                // Checked exceptions from startExport, such as a failure while reading the backup
                // password, surface only as a toast with their message.
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Restores the file whose path the fragment stored under the backup-file preference. An empty
     * stored path only shows a toast.
     */
    public void onRestoreClick(boolean fromGoogleDrive) {
        SharedPreferences sharedPreferences =
                getSharedPreferences("epim_preference", Context.MODE_PRIVATE);
        String fileName = sharedPreferences.getString(
                getString(R.string.epim_pref_key_backup_file_path), "");
        if (TextUtils.isEmpty(fileName)) {
            Toast.makeText(this,"File path is empty", Toast.LENGTH_LONG).show();
        } else {
            File file = new File(fileName);
            // Uri.fromFile produces a file: URI. confirmRestoreFile takes the file name from its
            // last path segment.
            confirmRestoreFile(Uri.fromFile(file), fromGoogleDrive);
        }
    }

    /**
     * Does nothing when no share path is stored.
     */
    public void onShareClick() {
        SharedPreferences sharedPreferences =
                getSharedPreferences("epim_preference", Context.MODE_PRIVATE);

        String fileName = sharedPreferences.getString(
                getString(R.string.epim_pref_key_share_file_path), "");
        if (!TextUtils.isEmpty(fileName)) {
            File file = new File(fileName);
            onShareClick(Uri.fromFile(file));
        }
    }

    public void onShareClick(Uri fileUri) {
        // The name is cut from the last segment with File.getName, because picker URIs can carry a
        // folder inside that segment; for example "primary:Backups/b.zip" yields "b.zip".
        String fileName = new File(fileUri.getLastPathSegment()).getName();

        // Android 7 and later reject file: URIs handed to other apps, so local files are wrapped
        // in a FileProvider content URI. The authority string must match a FileProvider registered
        // for the app.
        if (fileUri.getScheme().equals("file")) {
            fileUri = FileProvider
                    .getUriForFile(this, "com.priralor.android.essentialpim.provider", new File(fileUri.getPath()));
        }

        // Only names that RestorePreference.isSupportedFile accepts are offered to other apps. Any
        // other name gets a toast instead.
        if (RestorePreference.isSupportedFile(fileName)) {
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            // The type is declared as zip whatever the file's extension, and the backup title goes
            // in as the subject.
            sharingIntent.setType("application/zip");
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.title_activity_backup));
            sharingIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
            startActivity(Intent.createChooser(sharingIntent, null));
        } else {
            Toast.makeText(this, "Invalid backup file", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens the system document picker. The request code comes back unchanged, so the caller
     * chooses whether the pick means restore or share.
     */
    public void onSearchClick(int requestCode) {
        performFileSearch(requestCode);
    }

    /**
     * Uses the same storage permission gate as onBackupClick, but with its own code, so a later
     * grant resumes the database copy instead of the JSON export.
     */
    public void onSaveDBClick() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission
                    .READ_EXTERNAL_STORAGE, Manifest.permission
                    .WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_READ_WRITE_EXTERNAL_FOR_SAVE_DB);
        } else {
            try {
                backupLocalDatabases();
            } catch (Exception e) {
                // The failure text is shown with a prefix symbol in front of the exception
                // message.
                Toast.makeText(this,
                        "\u263a " + e.getMessage(),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Looks the fragment up by tag instead of using the field, then forwards the clicked view to
     * it.
     */
    public void onProClick(View view) {
        BackupPreferenceFragment preferenceFragment =
                (BackupPreferenceFragment) getSupportFragmentManager().findFragmentByTag("BackupPreferenceFragment");
        preferenceFragment.onProClick(view);
    }

    /**
     * Account selection and the Drive restore flow are handled by the fragment.
     */
    public void onGoogleDriveRestoreClick() {
        BackupPreferenceFragment preferenceFragment =
                (BackupPreferenceFragment) getSupportFragmentManager().findFragmentByTag("BackupPreferenceFragment");
        preferenceFragment.chooseAccountForRestore();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        // If the user comes back while the import is still running, the activity reattaches as
        // listener and shows a fresh dialog, because onPause dismissed the old one.
        super.onResume();
        // user returned to app and import task has not finished yet - show progress dialog
        if (importTask != null && importTask.getStatus() == AsyncTask.Status.RUNNING) {
            importTask.setBackupListener(this);
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.action_restore_running));
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        // user returned to app and export task has not finished yet - show progress dialog
        if (exportTask != null && exportTask.getStatus() == AsyncTask.Status.RUNNING && progressDialog == null) {
            exportTask.setBackupListener(this);
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.action_backup_running));
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        // The download gets its listener back so onStopDownload can continue into password
        // verification. No dialog is shown again for it.
        if (downloadTask != null && downloadTask.getStatus() == AsyncTask.Status.RUNNING) {
            downloadTask.setDownloadFromGoogleListener(this);
        }
    }

    @Override
    protected void onPause() {
        // The dialog is dismissed so the window does not outlive the paused activity. Listeners
        // are cleared so running tasks stop calling into it, while the tasks themselves keep
        // running.
        super.onPause();
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        if (importTask != null) {
            importTask.setBackupListener(null);
        }

        if (exportTask != null) {
            exportTask.setBackupListener(null);
        }

        if (downloadTask != null) {
            downloadTask.setDownloadFromGoogleListener(null);
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onStartExport() {
        // Called by ExportToJson when it starts. Replaces the shared dialog with a non-cancellable
        // backup message.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.action_backup_running));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    @Override
    public void onStopExport(File exportedFile) {
        // The shared dialog is closed first, whatever the outcome.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        // A null file means the export failed outright. A non-null file is either the backup
        // itself or an error log, and the two are told apart by the log name prefix.
        if (exportedFile != null) {
            if (exportedFile.getName().startsWith("EPIMBackupErrorLog_")) {
                showBackupErrorDialog(exportedFile.getPath());
            } else {
                showMessageDialog(String.format(getString(R.string.message_backup_success), exportedFile.getPath()));

                // Automatic upload is attempted only when the accounts permission is already
                // granted. uploadBackupToGoogleDrive then also checks the stored account and the
                // opt-in flag.
                if (ContextCompat.checkSelfPermission(this,android.Manifest.permission.GET_ACCOUNTS)
                        == PackageManager.PERMISSION_GRANTED) {
                    uploadBackupToGoogleDrive();
                }
            }
        } else {
            Toast.makeText(this, R.string.message_backup_failure, Toast.LENGTH_SHORT).show();
        }

        // Both lists are refreshed after success and after failure, so a new backup or error log
        // appears in the share and restore choosers.
        preferenceFragment.sharePreference.notifyDataSetChanged();
        preferenceFragment.restorePreference.notifyDataSetChanged();


    }

    @Override
    public void onStartDownLoad() {
        // Called by DownloadFromGoogle when it starts. It replaces the shared dialog with a
        // downloading message.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.message_downloading_backup));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    @Override
    public void onStopDownload(Uri encrytedBackupUri) {
        // Closes the shared dialog whatever the download outcome.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        // A non-null URI points to the downloaded encrypted backup. It goes to the password
        // prompt, and on a match the importTask prepared in startImport runs. A null URI ends with
        // a failure toast.
        if (encrytedBackupUri != null) {
            Toast.makeText(this, getString(R.string.message_success_downloaded), Toast.LENGTH_SHORT).show();
            verifyBackupPassword(encrytedBackupUri, true);
        } else {
            Toast.makeText(this, getString(R.string.message_failed_download), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Picks the saved folder or the platform default, creates it if absent, and reads the six
     * export flags, each defaulting to true. If every flag is false the method returns without
     * feedback.
     */
    private void startExport() throws GeneralSecurityException, UnsupportedEncodingException {

        SharedPreferences sharedPreferences =
                getSharedPreferences("epim_preference", Context.MODE_PRIVATE);
        String backupDir = sharedPreferences.getString(BackupPreferenceActivity.BACKUP_LOCATION, "");
        File destinationDir;
        if (TextUtils.isEmpty(backupDir)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                destinationDir = new File(getExternalFilesDir(null), "EPIMBackup");
            } else {
                destinationDir = new File(EPIMApplication.getExternalStorageDirectory(this), "EPIMBackup");
            }
        } else {
            destinationDir = new File(backupDir);
        }

        if (!destinationDir.exists()) {
            destinationDir.mkdir();
        }

        boolean isExportCalendarEvents = sharedPreferences
                .getBoolean(getString(R.string.epim_pref_key_export_calendar_events), true);
        boolean isExportCalendarToDos = sharedPreferences
                .getBoolean(getString(R.string.epim_pref_key_export_calendar_todos), true);
        boolean isExportCalendarNotes = sharedPreferences
                .getBoolean(getString(R.string.epim_pref_key_export_calendar_notes), true);
        boolean isExportContacts = sharedPreferences
                .getBoolean(getString(R.string.epim_pref_key_export_contacts), true);
        boolean isExportNotes = sharedPreferences
                .getBoolean(getString(R.string.epim_pref_key_export_notes), true);
        boolean isExportPasswords = sharedPreferences
                .getBoolean(getString(R.string.epim_pref_key_export_passwords), true);

        if (isExportCalendarEvents || isExportCalendarToDos || isExportContacts
                || isExportPasswords || isExportNotes || isExportCalendarNotes) {
            // The task receives the target folder, this activity as context, and the backup
            // password from MasterPasswordManager. That lookup can throw the checked exceptions
            // declared above.
            exportTask = new ExportToJson(destinationDir, this,
                    MasterPasswordManager.getInstance(this).getBackupPassword());
            // The listener is set before execute, so onStartExport is already wired when the task
            // begins reporting.
            exportTask.setBackupListener(this);
            exportTask.execute();
        }
    }

    /**
     * Copies the raw SQLite files chosen by the save-db flags into the backup folder and packs
     * them into a timestamped zip. It runs synchronously on the calling thread and shows no
     * progress dialog.
     */
    private void backupLocalDatabases() throws GeneralSecurityException, UnsupportedEncodingException {
        SharedPreferences sharedPreferences =
                getSharedPreferences("epim_preference", Context.MODE_PRIVATE);
        String backupDir = sharedPreferences.getString(BackupPreferenceActivity.BACKUP_LOCATION, "");

        File destinationDir;
        if (TextUtils.isEmpty(backupDir)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                destinationDir = new File(getExternalFilesDir(null), "EPIMBackup");
            } else {
                destinationDir = new File(EPIMApplication.getExternalStorageDirectory(this), "EPIMBackup");
            }
        } else {
            destinationDir = new File(backupDir);
        }

        if (!destinationDir.exists()) {
            destinationDir.mkdir();
        }

        boolean isExportCalendarEvents = sharedPreferences
                .getBoolean(getString(R.string.epim_pref_key_save_db_calendar_events), true);
        boolean isExportCalendarToDos = sharedPreferences
                .getBoolean(getString(R.string.epim_pref_key_save_db_calendar_todos), true);
        boolean isExportCalendarNotes = sharedPreferences
                .getBoolean(getString(R.string.epim_pref_key_save_db_calendar_notes), true);
        boolean isExportContacts = sharedPreferences
                .getBoolean(getString(R.string.epim_pref_key_save_db_contacts), true);
        boolean isExportNotes = sharedPreferences
                .getBoolean(getString(R.string.epim_pref_key_save_db_notes), true);
        boolean isExportPasswords = sharedPreferences
                .getBoolean(getString(R.string.epim_pref_key_save_db_passwords), true);

        // Collects every copy actually made. The same list drives the zip and the cleanup on
        // failure.
        List<File> filesToZip = new ArrayList<>();

        // With all six flags off, nothing is copied and no zip is created.
        if (!isExportCalendarEvents && !isExportCalendarToDos && !isExportContacts
                    && !isExportPasswords && !isExportNotes && !isExportCalendarNotes) {
            return;
        }

        // Each selected data set copies its database file and its "-journal" companion, giving
        // both a .sqlite suffix. A file that does not exist locally is skipped without error, so
        // the zip holds only what exists.
        try {
            if (isExportContacts) {
                File backupFile = new File(destinationDir, "contacts_db.sqlite");
                File localFile = getDatabasePath("contacts_db");

                if (localFile.exists()) {
                    EpimPreferenceActivity.copyFile(localFile, backupFile);
                    filesToZip.add(backupFile);
                }

                backupFile = new File(destinationDir, "contacts_db-journal" + ".sqlite");
                localFile = getDatabasePath("contacts_db-journal");
                if (localFile.exists()) {
                    EpimPreferenceActivity.copyFile(localFile, backupFile);
                    filesToZip.add(backupFile);
                }
            }

            if (isExportCalendarEvents) {
                File backupFile = new File(destinationDir, "calendar_db.sqlite");
                File localFile = getDatabasePath("calendar_db");

                if (localFile.exists()) {
                    EpimPreferenceActivity.copyFile(localFile, backupFile);
                    filesToZip.add(backupFile);
                }

                backupFile = new File(destinationDir, "calendar_db-journal" + ".sqlite");
                localFile = getDatabasePath("calendar_db-journal");
                if (localFile.exists()) {
                    EpimPreferenceActivity.copyFile(localFile, backupFile);
                    filesToZip.add(backupFile);
                }
            }

            // The calendar notes flag selects the "epimdb" database and its journal.
            if (isExportCalendarNotes) {
                File backupFile = new File(destinationDir, "epimdb.sqlite");
                File localFile = getDatabasePath("epimdb");

                if (localFile.exists()) {
                    EpimPreferenceActivity.copyFile(localFile, backupFile);
                    filesToZip.add(backupFile);
                }

                backupFile = new File(destinationDir, "epimdb-journal" + ".sqlite");
                localFile = getDatabasePath("epimdb-journal");
                if (localFile.exists()) {
                    EpimPreferenceActivity.copyFile(localFile, backupFile);
                    filesToZip.add(backupFile);
                }
            }

            if (isExportNotes) {
                File backupFile = new File(destinationDir, "notesdb.sqlite");
                File localFile = getDatabasePath("notesdb");

                if (localFile.exists()) {
                    EpimPreferenceActivity.copyFile(localFile, backupFile);
                    filesToZip.add(backupFile);
                }

                backupFile = new File(destinationDir, "notesdb-journal" + ".sqlite");
                localFile = getDatabasePath("notesdb-journal");
                if (localFile.exists()) {
                    EpimPreferenceActivity.copyFile(localFile, backupFile);
                    filesToZip.add(backupFile);
                }
            }

            // The passwords flag copies "passdb" and its journal as raw files.
            if (isExportPasswords) {
                File backupFile = new File(destinationDir, "passdb.sqlite");
                File localFile = getDatabasePath("passdb");

                if (localFile.exists()) {
                    EpimPreferenceActivity.copyFile(localFile, backupFile);
                    filesToZip.add(backupFile);
                }

                backupFile = new File(destinationDir, "passdb-journal" + ".sqlite");
                localFile = getDatabasePath("passdb-journal");
                if (localFile.exists()) {
                    EpimPreferenceActivity.copyFile(localFile, backupFile);
                    filesToZip.add(backupFile);
                }
            }

            // The to-do flag selects "tasksdb" and its journal.
            if (isExportCalendarToDos) {
                File backupFile = new File(destinationDir, "tasksdb.sqlite");
                File localFile = getDatabasePath("tasksdb");

                if (localFile.exists()) {
                    EpimPreferenceActivity.copyFile(localFile, backupFile);
                    filesToZip.add(backupFile);
                }

                backupFile = new File(destinationDir, "tasksdb-journal" + ".sqlite");
                localFile = getDatabasePath("tasksdb-journal");
                if (localFile.exists()) {
                    EpimPreferenceActivity.copyFile(localFile, backupFile);
                    filesToZip.add(backupFile);
                }
            }
        } catch (Exception e) {
            // Any copy error deletes the copies made so far and reports failure, so no partial zip
            // is built.
            e.printStackTrace();
            for (File file : filesToZip) {
                file.delete();
            }
            Toast.makeText(this, R.string.message_backup_failure, Toast.LENGTH_LONG).show();
            return;
        }

        // The 24-hour and 12-hour branches build names with different prefixes, each followed by
        // the matching timestamp pattern; ".zip" is then added.
        String zipFileName = DateFormat.is24HourFormat(this) ?
                "EPIM_DB_" + DateFormat.format(EXPORT_FILE_FORMAT_24, new Date()).toString()
                : "EPIMB_DB_" + DateFormat.format(EXPORT_FILE_FORMAT_12, new Date()).toString();
        File zipFile = new File(destinationDir, zipFileName + ".zip");


        // ZipFiles here
        EpimPreferenceActivity.zipFiles(filesToZip, new ArrayList<>(), null, zipFile);
    }

    /**
     * Shows where the error log was written. The Send button attaches the log through a
     * FileProvider URI to an email chooser with a preset recipient and subject.
     */
    private void showBackupErrorDialog(final String errorFilePath) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.title_failure);
        builder.setMessage(String.format(getString(R.string.message_backup_errors_occurred), errorFilePath));
        builder.setNegativeButton(R.string.action_close, null);
        builder.setPositiveButton(R.string.action_send, (dialog, which) -> {
            File errorFile = new File(errorFilePath);

            // The log path must lie under a folder the FileProvider authority exposes for
            // getUriForFile to succeed.
            Uri fileUri = FileProvider.getUriForFile(this, "com.priralor.android.essentialpim.provider", errorFile);

            String subject = "Android EPIM backup error log";

            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            // An email-style MIME type steers the chooser toward mail apps.
            emailIntent.setType("vnd.android.cursor.dir/email");
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"errors@support.example"});
            emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, fileUri);
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);

            startActivity(Intent.createChooser(emailIntent, "Send email..."));

        });

        AlertDialog dlg = builder.create();
        dlg.show();
    }

    /**
     * Plain message box with only a close button, used for the export success text.
     */
    private void showMessageDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message);
        builder.setNegativeButton(R.string.action_close, null);

        AlertDialog dlg = builder.create();
        dlg.show();
    }

    @Override
    public void onStartImport() {
        // Called by ImportFromJson when it starts. Replaces the shared dialog with a
        // waiting-to-import message.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.message_waiting_to_import));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    @Override
    public void onStopImport(File importErrorFile) {
        // Closes the shared dialog whatever the import outcome.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        // A null file means success. The broadcast tells listeners for the to-do tree action to
        // reload, and its extra is set to false.
        if (importErrorFile == null) {
            Toast.makeText(this, getString(R.string.message_success_import), Toast.LENGTH_SHORT).show();
            // refresh task tree
            Intent intent = new Intent("todotree_content_changed");
            intent.putExtra("contents_changed", false);
            sendBroadcast(intent);
        } else if (importErrorFile.getName().startsWith("EPIMBackupErrorLog_")) {
            showBackupErrorDialog(importErrorFile.getPath());
        } else {
            Toast.makeText(this, getString(R.string.message_failed_import), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fires an intent to spin up the folder chooser UI and select a folder.
     */
    public void performFolderSearch(int requestCode) {
        // Opens the app's folder picker for one folder, with folder creation allowed. The extras
        // use the picker library's keys, and mode value 1 is passed as is.
        Intent intent = new Intent(this, CustomFilePickerActivity.class);

        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        intent.putExtra("nononsense.intent.ALLOW_CREATE_DIR", true);
        intent.putExtra("nononsense.intent.MODE", 1);

        // The starting folder is the saved backup location, or else the default backup folder for
        // this Android version, given as an absolute path.
        SharedPreferences sharedPreferences =
                getSharedPreferences("epim_preference", Context.MODE_PRIVATE);

        String backupDir;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            backupDir = sharedPreferences.getString(BackupPreferenceActivity.BACKUP_LOCATION, new File(getExternalFilesDir(null), "EPIMBackup").getAbsolutePath());
        } else {
            backupDir = sharedPreferences
                    .getString(BackupPreferenceActivity.BACKUP_LOCATION, new File(EPIMApplication.getExternalStorageDirectory(this), "EPIMBackup").getAbsolutePath());
        }

        File destinationDir = new File(backupDir);
        // The folder is created before the picker opens, so the start path exists even before the
        // first backup.
        if (!destinationDir.exists()) {
            destinationDir.mkdirs();
        }

        // The else branch runs only when the stored location is an empty string. It then starts at
        // the storage root instead.
        if (!TextUtils.isEmpty(backupDir)) {
            intent.putExtra("nononsense.intent.START_PATH", backupDir);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            intent.putExtra("nononsense.intent.START_PATH", getExternalFilesDir(null).getPath());
            } else {
                intent.putExtra("nononsense.intent.START_PATH", EPIMApplication.getExternalStorageDirectory(this).getPath());
            }
        }

        // hide the secondary storage's path up to its "Android" folder
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && requestCode == LOCATION_BACKUP_CODE) {
            // Builds a regex from the path segments of the second external files directory that
            // come before "Android". For example "/storage/ABCD-1234/Android/data/x/files" gives
            // "/storage/ABCD-1234". It is passed with the invert flag, and nothing is added when
            // no "Android" segment appears.
            File []externalDirs = ContextCompat.getExternalFilesDirs(this, null);
            // The filter is added only when a secondary storage volume exists, meaning more than
            // one entry.
            if (externalDirs.length > 1) {
                String pattern = "";
                String []dirsNames = externalDirs[1].getAbsolutePath().split("/");
                for (String s : dirsNames) {
                    if (!TextUtils.isEmpty(s)) {
                        if (s.equals("Android")) {
                            intent.putExtra("android.intent.extra.FILTER", Pattern.compile(pattern));
                            intent.putExtra("android.intent.extra.FILTER_INVERT", true);
                            break;
                        }
                        pattern += "/" + s;
                    }
                }
            }


        }

        // The chosen folder comes back to onActivityResult under the same request code.
        startActivityForResult(intent, requestCode);
    }

    public void performFileSearch(int requestCode) {
        // ACTION_OPEN_DOCUMENT is the intent to choose a file via the system's file
        // browser.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);

        // Filter to only show results that can be "opened", such as a
        // file (as opposed to a list of contacts or timezones)
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        // Starts from the saved backup location, or the default folder for this Android version.
        // That folder is created first if missing.
        SharedPreferences sharedPreferences =
                getSharedPreferences("epim_preference", Context.MODE_PRIVATE);

        String backupDir;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            backupDir = sharedPreferences.getString(BackupPreferenceActivity.BACKUP_LOCATION, new File(getExternalFilesDir(null), "EPIMBackup").getPath());
        } else {
            backupDir = sharedPreferences.getString(BackupPreferenceActivity.BACKUP_LOCATION, new File(EPIMApplication.getExternalStorageDirectory(this), "EPIMBackup").getPath());
        }

        File backupFolder = new File(backupDir);
        if (!backupFolder.exists()) {
            backupFolder.mkdirs();
        }
        // The plain path parsed as a URI serves only as the starting location hint for the picker.
        Uri backupUri = Uri.parse(backupDir);

        intent.setData(backupUri);
        // A broad application type lets zip and encrypted backups both be picked. Extension checks
        // happen later in confirmRestoreFile or onShareClick.
        intent.setType("application/*");
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, backupUri);
        // Asks the system picker to show device storage roots as well.
        intent.putExtra("android.content.extra.SHOW_ADVANCED", true);

        // A file that has been selected will be passed to the onActivityResult
        // method, so that the file can be accessed.
        startActivityForResult(intent, requestCode);
    }

    /**
     * Checks the file name, then asks for confirmation with a Drive or local message. Confirming
     * moves on to confirmAndRestore, while declining or an unsupported name stops the restore.
     */
    private void confirmRestoreFile(final Uri backupFileUri, final boolean fromGoogleDrive) {
        File file = new File(backupFileUri.getLastPathSegment());
        String fileName = file.getName();

        if (RestorePreference.isSupportedFile(fileName)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            if (fromGoogleDrive) {
                builder.setMessage(String.format(getString(R.string.message_restore_file_from_google_drive), fileName));
            } else {
                builder.setMessage(String.format(getString(R.string.message_restore_file), fileName));
            }

            builder.setPositiveButton(getString(R.string.action_yes),
                    (dialog, which) -> confirmAndRestore(backupFileUri, fromGoogleDrive, dialog, which));
            builder.setNegativeButton(getString(R.string.action_no), null);

            AlertDialog dlg = builder.create();
            dlg.show();
        } else {
            Toast.makeText(this, "Invalid backup file", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Once storage access is available, decides whether existing data is deleted before import,
     * then calls checkPasswordAndRestore. From Android Q on the permission check is skipped.
     */
    private void confirmAndRestore(Uri backupFileUri, boolean fromGoogleDrive, DialogInterface dialog, int which) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED)) {

            SharedPreferences preferences =
                    getSharedPreferences("epim_preference", Context.MODE_PRIVATE);
            boolean deleteAllBeforeImport =
                    preferences.getBoolean(REMEMBER_DELETE_EXISTING_DATA, false);


            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.message_delete_before_import));

            LayoutInflater inflater = LayoutInflater.from(this);
            View view = inflater.inflate(R.layout.dialog_delete_all, null);
            CheckBox rememberChoice = view.findViewById(R.id.remember);

            // The delete prompt appears only until the user ticks the remember checkbox. Yes means
            // delete before import and No means merge.
            if (!deleteAllBeforeImport) {
                builder.setView(view);
                builder.setPositiveButton(getString(R.string.action_yes),
                        (dialog1, which1) -> {
                            // if checkbox is checked - save checkbox state and boolean to shared preferences
                            if (rememberChoice.isChecked()) {
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putBoolean(REMEMBER_DELETE_EXISTING_DATA, true);
                                // Remembering stores both the flag and the answer, so later
                                // restores take the else branch below.
                                editor.putBoolean(DELETE_EXISTING_DATA, true);
                                editor.apply();
                            }
                            try {
                                // Exceptions thrown while starting the restore appear only as a
                                // toast.
                                checkPasswordAndRestore(backupFileUri, true, fromGoogleDrive);
                            } catch (Exception e) {
                                Toast.makeText(BackupPreferenceActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        });
                builder.setNegativeButton(getString(R.string.action_no),
                        (dialog12, which12) -> {
                            // if checkbox is checked - save checkbox state and boolean to shared preferences
                            if (rememberChoice.isChecked()) {
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putBoolean(REMEMBER_DELETE_EXISTING_DATA, true);
                                editor.putBoolean(DELETE_EXISTING_DATA, false);
                                editor.apply();
                            }
                            try {
                                checkPasswordAndRestore(backupFileUri, false, fromGoogleDrive);
                            } catch (Exception e) {
                                Toast.makeText(BackupPreferenceActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        });

                AlertDialog dlg = builder.create();
                dlg.show();
            } else {
                try {
                    // Reuses the remembered answer, which defaults to keeping existing data.
                    deleteAllBeforeImport = preferences.getBoolean(DELETE_EXISTING_DATA, false);
                    checkPasswordAndRestore(backupFileUri, deleteAllBeforeImport, fromGoogleDrive);
                } catch (Exception e) {
                    Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        } else {
            // Denied permissions show a rationale snackbar when the system suggests one, and
            // otherwise request access directly. The grant branch reopens the restore chooser
            // rather than continuing this restore.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                    || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showExternalStorageExplanation(PERMISSIONS_REQUEST_READ_WRITE_EXTERNAL_FOR_RESTORE);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission
                        .READ_EXTERNAL_STORAGE, Manifest.permission
                        .WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_READ_WRITE_EXTERNAL_FOR_RESTORE);
            }
        }
    }

    /**
     * Writes import logs to the default backup folder for this Android version, not to the saved
     * backup location. Encrypted ".encr" files need the password step, and Drive files also need a
     * download first. Other files import at once.
     */
    private void startImport(Uri backupFileUri, boolean deleteAll, boolean isFromGoogleDrive)
            throws GeneralSecurityException, UnsupportedEncodingException {
        File logDir;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            logDir = new File(getExternalFilesDir(null), "EPIMBackup");
        } else {
            logDir = new File(EPIMApplication.getExternalStorageDirectory(this), "EPIMBackup");
        }

        if (!logDir.exists()) {
            logDir.mkdir();
        }

        // Built before branching so verifyBackupPassword can execute this same instance later. An
        // AsyncTask can be executed only once.
        importTask = new ImportFromJson(logDir, backupFileUri, this, deleteAll, preferenceFragment.mCredentialForRestore, isFromGoogleDrive);
        File file = new File(backupFileUri.getLastPathSegment());
        String fileName = file.getName();
        if (fileName.endsWith(".encr")) {
            if (isFromGoogleDrive) {
                // The download callback onStopDownload later passes the local copy to
                // verifyBackupPassword.
                downloadTask = new DownloadFromGoogle(logDir, backupFileUri, this, preferenceFragment.mCredentialForRestore);
                downloadTask.setDownloadFromGoogleListener(this);
                downloadTask.execute();
            } else {
                verifyBackupPassword(backupFileUri, false);
            }
        } else {
            // Unencrypted backups start straight away with this activity as listener.
            importTask.setBackupListener(this);
            importTask.execute();
        }
    }

    private void verifyBackupPassword(Uri backupFileUri, boolean isFromGoogle) {
        // Prompts for the backup password and checks it against the archive without decrypting
        // anything. A wrong password leaves the dialog open for another try.
        InputPasswordDialog inputFileNameDialog = new InputPasswordDialog(this, null);
        inputFileNameDialog.setOnSetPasswordListener(new InputPasswordDialog.OnSetPasswordListener() {

            @Override
            public void onSetPassword(String password) {

                // the archive holds an entry named after the hash of its password
                String passwordHash = EpimPreferenceActivity.md5(password) + ".hash";
                // The archive is read through the content resolver, so file: and content: URIs
                // work alike.
                List<String> entries;
                if (isFromGoogle) {
                    entries = BackupPreferenceActivity.this.listBackupEntries(backupFileUri);
                } else {
                    entries = listBackupEntries(backupFileUri);

                }
                boolean isOldPassword = false;
                // Linear scan for an exact name match. An unreadable archive yields an empty list,
                // so every password is rejected.
                for (String entryName : entries) {
                    if (passwordHash.equals(entryName)) {
                        isOldPassword = true;
                        break;
                    }
                }

                if (isOldPassword) {
                    inputFileNameDialog.dismiss();
                    // The password is handed to the import task before it runs, and the task
                    // decrypts the backup with it.
                    importTask.setPassword(password);
                    importTask.setBackupListener(BackupPreferenceActivity.this);
                    importTask.execute();
                } else {
                    Toast.makeText(BackupPreferenceActivity.this,
                            getString(R.string.exporter_invalid_password), Toast.LENGTH_SHORT).show();
                }
            }
        });
        inputFileNameDialog.show();
    }

    @Override
    public void showExternalStorageExplanation(final int requestCode) {
        Snackbar.make(getWindow().getDecorView().getRootView(),
                R.string.permissions_rationale_storage, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.action_close, v -> requestStoragePermissions(requestCode, v)).show();
    }

    private void requestStoragePermissions(int requestCode, View v) {
        ActivityCompat.requestPermissions(this, new String []{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
    }

    /**
     * Only the first result, the read permission, decides grant or deny. Each known code resumes
     * its action, and any other code, such as the account codes, goes to the fragment.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           @NonNull int[] grantResults) {

        if (requestCode == PERMISSIONS_REQUEST_READ_WRITE_EXTERNAL_FOR_BACKUP) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                try {
                    startExport();
                } catch (Exception e) {
                    Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();

                }
            } else {
                showPermissionDeniedSnackbar();
            }
        } else if (requestCode == PERMISSIONS_REQUEST_READ_WRITE_EXTERNAL_FOR_RESTORE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // After a grant for restore, the lists are refreshed and the restore chooser opens
                // so the user picks the file again.
                preferenceFragment.sharePreference.notifyDataSetChanged();
                preferenceFragment.restorePreference.notifyDataSetChanged();
                preferenceFragment.restorePreference.show();
            } else {
                showPermissionDeniedSnackbar();
            }
        } else if(requestCode == PERMISSIONS_REQUEST_READ_WRITE_EXTERNAL_FOR_SHARE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // After a grant for share, the lists are refreshed and the share chooser opens.
                preferenceFragment.sharePreference.notifyDataSetChanged();
                preferenceFragment.restorePreference.notifyDataSetChanged();
                preferenceFragment.sharePreference.show();
            } else {
                showPermissionDeniedSnackbar();
            }
        }  else if(requestCode == PERMISSIONS_REQUEST_READ_WRITE_EXTERNAL_FOR_AUTO_BACKUP) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The automatic-backup grant only refreshes the lists and starts nothing.
                preferenceFragment.sharePreference.notifyDataSetChanged();
                preferenceFragment.restorePreference.notifyDataSetChanged();
            } else {
                showPermissionDeniedSnackbar();
            }
        } else if(requestCode == PERMISSIONS_REQUEST_READ_WRITE_EXTERNAL_FOR_SAVE_DB) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                try {
                    backupLocalDatabases();
                } catch (Exception e) {
                    Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                }
            } else {
                showPermissionDeniedSnackbar();
            }
        } else {
            // The fragment handles the account permission results it requested itself.
            getSupportFragmentManager().findFragmentByTag("BackupPreferenceFragment").
                    onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void showPermissionDeniedSnackbar() {
        // The indefinite snackbar's action opens the app's system settings page, where the user
        // can grant storage access after a denial.
        Snackbar.make(getWindow().getDecorView().getRootView(),
                R.string.permissions_rationale_storage, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.action_settings, this::openAppSettings).show();
    }

    private void openAppSettings(View v) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A "package:" URI with this app's package name targets its details page.
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow acts as back instead of navigating to a parent activity.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks for the master password only when the restore deletes existing data and a master
     * password exists. A merge, or no master password, goes straight to startImport.
     */
    private void checkPasswordAndRestore(Uri backupFileUri, boolean deleteAll, boolean isFromGoogleDrive)
            throws GeneralSecurityException, UnsupportedEncodingException {
        if (deleteAll) {
            try {
                if (MasterPasswordManager.getInstance(this).passwordCreated()) {

                    InputPasswordDialog inputFileNameDialog = new InputPasswordDialog(this, null);
                    inputFileNameDialog.setTitle(getString(R.string.message_enter_master_password));
                    inputFileNameDialog.setOnSetPasswordListener(new InputPasswordDialog.OnSetPasswordListener() {

                        @Override
                        public void onSetPassword(String password) {
                            // A correct password refreshes the lock time, closes the dialog and
                            // starts the import. The listener cannot throw checked exceptions, so
                            // they are rethrown unchecked.
                            if (PassPreferenceFragment.checkMasterPassword(BackupPreferenceActivity.this, password)) {
                                PassPreferenceFragment.updateLockTime(BackupPreferenceActivity.this);
                                inputFileNameDialog.dismiss();
                                try {
                                    startImport(backupFileUri, deleteAll, isFromGoogleDrive);
                                } catch (GeneralSecurityException e) {
                                    throw new RuntimeException(e);
                                } catch (UnsupportedEncodingException e) {
                                    throw new RuntimeException(e);
                                }
                            } else {
                                // A wrong password shows the stored hint when it is not blank,
                                // shows a toast near the top and resets MasterPasswordManager. The
                                // dialog stays open.
                                String hint = PassPreferenceFragment.getHint(BackupPreferenceActivity.this);
                                if (hint.trim().length() > 0) {
                                    inputFileNameDialog.setPasswordHint(getResources().getString(R.string.message_password_hint) + hint);
                                    inputFileNameDialog.setPasswordHintVisibility(View.VISIBLE);
                                }

                                Toast toast = Toast.makeText(BackupPreferenceActivity.this, R.string.message_incorrect_password, Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 100);
                                toast.show();
                                MasterPasswordManager.reset();
                            }
                        }
                    });
                    inputFileNameDialog.show();
                } else {
                    startImport(backupFileUri, deleteAll, isFromGoogleDrive);
                }
            } catch (GeneralSecurityException e) {
                // Security or encoding failures while checking for the master password are only
                // printed, so the restore silently does not start.
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            startImport(backupFileUri, deleteAll, isFromGoogleDrive);
        }
    }

    /**
     * Lists every entry name in archive order without extracting data. An IOException is printed
     * and the names read so far are returned, which may be none.
     */
    private List<String> listBackupEntries(Uri backupFileUri) {
        List<String> entryNames = new ArrayList<>();

        try (InputStream inputStream = getContentResolver().openInputStream(backupFileUri);
             ZipInputStream zipInputStream = new ZipInputStream(inputStream)) {
            ZipEntry zipEntry;
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                entryNames.add(zipEntry.getName());
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        return entryNames;
    }

    @Override
    public void onChangeApply(String languageName, String themeName) {
        // Applies the new language, restarts the main activity in a cleared task, then updates
        // each database helper's default data using the localized context.
        Context context = LanguageManager.updateLanguage(this, languageName);
        Intent intent = new Intent(this, EpimMainActivity.class);
        intent.putExtra("ChangeLanguage", true);
        startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));

        DBContactsHelper.getInstance(this).updateLanguageDefaultData(context);
        DBEpimHelper.getInstance(this).updateLanguageDefaultCategories(this, context);
        DBNotesHelper.getInstance(this).updateLanguageDefaultData(this, context);
        DBTasksHelper.getInstance(this).updateLanguageDefaultData(this, context);

        // Theme value "1" selects light and any other non-null value selects dark. A null value
        // leaves the theme unchanged.
        if (themeName != null) {
            if (themeName.equals("1")) {
                ThemeManager.setTheme(ThemeManager.Theme.LIGHT);
            } else {
                ThemeManager.setTheme(ThemeManager.Theme.DARK);
            }
        }
    }

    public void uploadBackupToGoogleDrive() {
        SharedPreferences sharedPreferences =
                getSharedPreferences("epim_preference", Context.MODE_PRIVATE);
        String accountName = sharedPreferences.getString("epim_pref_key_backup_account", null);
        boolean isNeedBackup = sharedPreferences.getBoolean("epim_pref_key_need_backup", false);

        // Uploads only when an account name is stored and the backup opt-in flag is true.
        if (accountName != null && accountName.length() > 0 && isNeedBackup) {
            Intent intent = new Intent(this, GoogleBackupService.class);
            // From Android O on, a background app must start the service as a foreground service,
            // so startForegroundService is used there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
        }
    }
}
