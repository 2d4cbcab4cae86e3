/*
 * Drives backup, restore, share and database save through the real settings screens. Each helper
 * clicks a preference, idles the main looper so the dialog it posts appears, and then works the
 * newest dialog. setUp swaps AsyncTask's executor for an inline one, so background jobs run on the
 * calling thread and have finished once the following idle() returns. Test data goes straight into
 * the calendar, to-do, contacts and password stores. Results are read back from those stores or
 * from the EPIMBackup folder under the external files dir.
 */
package com.priralor.android.essentialpim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;

import com.priralor.android.calendar.database.DBCalendarHelper;
import com.priralor.android.calendar.models.EEvent;
import com.priralor.android.contacts.database.DBContactsHelper;
import com.priralor.android.contacts.models.Contact;
import com.priralor.android.essentialpim.activities.BackupPreferenceActivity;
import com.priralor.android.essentialpim.activities.EpimMainActivity;
import com.priralor.android.essentialpim.activities.EpimPreferenceActivity;
import com.priralor.android.essentialpim.dialogs.RestorePreference;
import com.priralor.android.essentialpim.crypto.SimpleCrypto;
import com.priralor.android.essentialpim.services.BackupService;
import com.priralor.android.essentialpim.tasks.ExportToJson;
import com.priralor.android.passwords.PasswordsJobsTest;
import com.priralor.android.passwords.fragments.PassPreferenceFragment;
import com.priralor.android.passwords.managers.MasterPasswordManager;
import com.priralor.android.todo.database.DBTasksHelper;
import com.priralor.android.todo.models.EList;
import com.priralor.android.todo.models.ETask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

/**
 * Backup, restore and share, reached from the settings screen the way a user goes.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {
    /**
     * Application context, set again in setUp for each test.
     */
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        AppSingletons.forget();
        // The inline executor runs each AsyncTask body on the thread that submits it, so backup,
        // restore and zip work is complete before the next idle() runs the posted results.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
    }

    private static void idle() {
        // Runs every task queued on the paused main looper, including dialog shows and
        // onPostExecute callbacks; each helper calls it after every click that posts work.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Settings, then the backup entry, as EpimPreferenceFragment starts it. */
    private BackupPreferenceActivity openBackupScreen() {
        // The settings preference click only records an Intent on the activity shadow; the backup
        // screen is then built from that same intent, so whatever the settings fragment put in it
        // arrives.
        EpimPreferenceActivity settings = Robolectric.buildActivity(EpimPreferenceActivity.class).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentByTag("EpimPreferenceFragment");
        fragment.findPreference(context.getString(R.string.epim_pref_key_backup_settings)).performClick();
        Intent next = shadowOf(settings).getNextStartedActivity();
        return Robolectric.buildActivity(BackupPreferenceActivity.class, next).setup().get();
    }

    private static PreferenceFragmentCompat backupFragment(BackupPreferenceActivity activity) {
        // Returns null if the activity added no fragment under that tag, and callers then fail
        // with a NullPointerException.
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentByTag("BackupPreferenceFragment");
    }

    /** Ticks the backup dialog's password box and gives [password] in the dialog that opens. */
    private static CheckBox setBackupPassword(Dialog backupDialog, String password) {
        // Ticking the box is what opens the password dialog; idle() lets it show before it is
        // fetched as the latest alert dialog.
        CheckBox usePassword = backupDialog.findViewById(R.id.sel_password_checkbox);
        usePassword.setChecked(true);
        idle();
        // This dialog is a platform AlertDialog, while the backup dialog is an AndroidX one, so
        // each is found through a different shadow.
        android.app.AlertDialog change = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) change.findViewById(R.id.password)).setText(password);
        ((EditText) change.findViewById(R.id.confirm_password)).setText(password);
        // Both fields hold the same text, so the confirmation matches, and the positive button
        // stores the password.
        change.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return usePassword;
    }

    /** Backup now: the backup dialog's positive button, with [password] set as the backup password unless null. */
    private File backupNow(BackupPreferenceActivity activity, String password) {
        backupFragment(activity).findPreference(context.getString(R.string.epim_pref_key_backup_now)).performClick();
        idle();
        // The newest dialog at this point is the backup options dialog opened by the preference
        // click.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (password != null) {
            setBackupPassword(dialog, password);
        }
        // The positive button starts the backup; with the inline executor the file is written by
        // the time idle() returns.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Filtering by RestorePreference.isSupportedFile counts exactly the files that restore
        // would offer in its list.
        File[] backups = new File(context.getExternalFilesDir(null), "EPIMBackup").listFiles(
                (dir, name) -> RestorePreference.isSupportedFile(name));
        assertNotNull(backups);
        // Exactly one backup is expected, so the folder must be empty when each test starts, and a
        // test that backs up twice would fail here.
        assertEquals(1, backups.length);
        return backups[0];
    }

    /** Restore: pick the listed backup, confirm it, and let it replace the current data. */
    private void restoreTheListedBackup(BackupPreferenceActivity activity) {
        // The preference is told to refresh before the click, because the backup file was written
        // after the screen was built.
        RestorePreference restore = backupFragment(activity).findPreference(context.getString(R.string.epim_pref_key_backup_restore));
        restore.notifyDataSetChanged();
        restore.performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        idle();
        // Two positive clicks follow, each on the newest alert dialog and each followed by idle(),
        // so the second dialog exists before it is fetched.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private List<String> eventSubjects() {
        List<String> subjects = new ArrayList<>();
        // getAllTasks may return null when nothing is stored; the null check treats that as an
        // empty list.
        List<EEvent> events = DBCalendarHelper.getInstance(context).getAllTasks(false, true, true, false);
        if (events != null) {
            for (EEvent event : events) {
                subjects.add(event.getSubject());
            }
        }
        return subjects;
    }

    private List<String> taskSubjects() {
        DBTasksHelper helper = DBTasksHelper.getInstance(context);
        List<String> subjects = new ArrayList<>();
        // try-with-resources closes the list cursor; tasks are gathered from every list, so a task
        // outside all lists would not be counted.
        try (Cursor lists = helper.fetchAllTaskLists()) {
            while (lists.moveToNext()) {
                // getColumnIndexOrThrow fails at once if the cursor has no _id column, instead of
                // reading column -1.
                for (ETask task : helper.getListTasks(lists.getLong(lists.getColumnIndexOrThrow("_id")), 0, false)) {
                    subjects.add(task.getSubject());
                }
            }
        }
        return subjects;
    }

    private List<String> contactNames() {
        List<String> names = new ArrayList<>();
        // Gathers the first name of every stored contact, in repository order.
        for (Contact contact : DBContactsHelper.getInstance(context).getContactRepository().get()) {
            names.add(contact.getFirstName());
        }
        return names;
    }

    @Test
    public void backupFromSettingsRestoresRowsIntoEmptiedDatabases() {
        EEvent event = new EEvent(context);
        event.setSubject("Dentist");
        DBCalendarHelper.getInstance(context).addTask(event, new ArrayList<>());
        DBTasksHelper tasks = DBTasksHelper.getInstance(context);
        // The task is linked to this list's id, because taskSubjects only finds tasks by walking
        // the lists.
        long listId = tasks.addList(new EList(null, null, "Home", 0), false);
        ETask task = new ETask(null, null);
        task.setSubject("Buy milk");
        task.setListID(listId);
        tasks.addTask(task, false);
        addContact("Ada");

        BackupPreferenceActivity activity = openBackupScreen();
        backupNow(activity, null);

        // The six flags choose which stores purgeData clears; the master-password test below
        // differs only in the fifth flag, and there the password entry is gone afterwards.
        EpimPreferenceActivity.purgeData(context, true, true, true, true, false, false);
        assertTrue(eventSubjects().isEmpty());
        assertTrue(taskSubjects().isEmpty());

        restoreTheListedBackup(activity);

        assertTrue(eventSubjects().contains("Dentist"));
        assertTrue(taskSubjects().contains("Buy milk"));
        assertTrue(contactNames().contains("Ada"));
    }

    @Test
    public void backupPasswordIsSetAndCheckedFromTheBackupDialog() throws Exception {
        BackupPreferenceActivity activity = openBackupScreen();
        backupFragment(activity).findPreference(context.getString(R.string.epim_pref_key_backup_now)).performClick();
        idle();
        // The backup dialog is fetched with ShadowDialog here because setBackupPassword only needs
        // a Dialog to find the checkbox.
        CheckBox usePassword = setBackupPassword(ShadowDialog.getLatestDialog(), "vault");
        // The password set through the dialog is kept by MasterPasswordManager as the backup
        // password.
        assertEquals("vault", MasterPasswordManager.getInstance(context).getBackupPassword());

        // Turning it off asks for the password; only the right one removes it.
        usePassword.setChecked(false);
        idle();
        android.app.AlertDialog check = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) check.findViewById(R.id.password)).setText("wrong");
        check.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A wrong password leaves the box ticked; the same dialog object then takes a second try.
        assertTrue(usePassword.isChecked());
        ((EditText) check.findViewById(R.id.password)).setText("vault");
        check.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(usePassword.isChecked());
        // The right password both unticks the box and clears the stored backup password to null.
        assertNull(MasterPasswordManager.getInstance(context).getBackupPassword());
    }

    @Test
    public void shareSendsTheBackupThroughTheFileProvider() {
        BackupPreferenceActivity activity = openBackupScreen();
        File backup = backupNow(activity, null);

        // onShareClick gets a file URI, but the stream it sends must be a content URI under the
        // app's provider authority.
        activity.onShareClick(Uri.fromFile(backup));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser wraps the real send intent in EXTRA_INTENT, and the file travels in that
        // intent's EXTRA_STREAM.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", shared.getScheme());
        assertEquals("com.priralor.android.essentialpim.provider", shared.getAuthority());

        // Save DB writes a zip with _DB_ in its name into the same folder as the backup.
        activity.onSaveDBClick();
        File[] zips = backup.getParentFile().listFiles((dir, name) -> name.contains("_DB_") && name.endsWith(".zip"));
        assertEquals(1, zips.length);
    }

    @Test
    public void aBackupMadeWithAMasterPasswordRestoresTheEntriesIntoAnEmptiedApp() throws Exception {
        // The entry is stored under the master password that the decrypt check below uses
        // ("master").
        PasswordsJobsTest.addEntry(PasswordsJobsTest.unlocked(), "Bank", "alice", "s3cret");
        BackupPreferenceActivity activity = openBackupScreen();
        backupNow(activity, null);

        EpimPreferenceActivity.purgeData(context, true, true, true, true, true, false);
        assertNull(PasswordsJobsTest.stored("Bank"));
        restoreTheListedBackup(activity);

        // After restore, "master" passes the master password check and the entry decrypts back to
        // its plain text, so both come back from the backup.
        assertTrue(PassPreferenceFragment.checkMasterPassword(context, "master"));
        assertEquals("s3cret", SimpleCrypto.decrypt("master", PasswordsJobsTest.stored("Bank").getPassword()));
    }

    private void addContact(String firstName) {
        Contact contact = new Contact(null, null);
        contact.setFirstName(firstName);
        DBContactsHelper.getInstance(context).getContactRepository().put(contact);
    }

    private SharedPreferences contactSettings() {
        return context.getSharedPreferences("contacts_preference", Context.MODE_PRIVATE);
    }

    @Test
    public void aBackupPasswordWritesAZipEncrWhoseNotesContactsAndSettingsAreEncrypted() throws Exception {
        addContact("Ada");
        // A stored contact setting is what puts contacts_preference.txt in the archive, and that
        // entry is checked below.
        contactSettings().edit().putInt("cn_pref_key_sort_by", 2).commit();
        File backup = backupNow(openBackupScreen(), "vault");

        assertTrue(backup.getName().endsWith(".zip.encr"));
        try (ZipFile zip = new ZipFile(backup)) {
            // The archive holds an entry whose name is the md5 of the backup password followed by
            // ".hash".
            assertNotNull(zip.getEntry(EpimPreferenceActivity.md5("vault") + ".hash"));
            for (String name : new String[]{ExportToJson.NOTES_FILE, ExportToJson.CONTACTS_FILE, "contacts_preference.txt"}) {
                String text = new String(zip.getInputStream(zip.getEntry(name)).readAllBytes(), StandardCharsets.UTF_8);
                // Every listed entry must consist only of uppercase hex digits and whitespace;
                // plain JSON such as "[]" fails the match, while "0A1F" passes.
                assertTrue(name + ": " + text, text.matches("[0-9A-F\\s]+"));
            }
        }
    }

    @Test
    public void aZipEncrRestoresWithItsBackupPasswordAndRefusesAWrongOne() throws Exception {
        addContact("Ada");
        contactSettings().edit().putInt("cn_pref_key_sort_by", 2).commit();
        BackupPreferenceActivity activity = openBackupScreen();
        backupNow(activity, "vault");
        // Only the fourth store flag is set; the contact checks below rely on it leaving the
        // contacts empty before restore.
        EpimPreferenceActivity.purgeData(context, false, false, false, true, false, false);

        // For an encrypted backup, restore stops at a password dialog instead of replacing data at
        // once.
        restoreTheListedBackup(activity);
        android.app.AlertDialog password = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) password.findViewById(R.id.password)).setText("wrong");
        password.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // A wrong password shows the invalid-password toast and restores nothing, and the dialog
        // stays usable for another try.
        assertEquals(context.getString(R.string.exporter_invalid_password), ShadowToast.getTextOfLatestToast());
        assertTrue(contactNames().isEmpty());

        ((EditText) password.findViewById(R.id.password)).setText("vault");
        password.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(contactNames().contains("Ada"));
        // The setting comes back as 2, not the getInt default of 0, so settings are restored along
        // with contacts.
        assertEquals(2, contactSettings().getInt("cn_pref_key_sort_by", 0));
    }

    @Test
    public void saveDatabasesZipsTheAppsDatabaseFiles() throws Exception {
        PasswordsJobsTest.addEntry(PasswordsJobsTest.unlocked(), "Bank", "alice", "s3cret");
        BackupPreferenceActivity activity = openBackupScreen();
        backupFragment(activity).findPreference(context.getString(R.string.epim_pref_key_save_db)).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        File[] zips = new File(context.getExternalFilesDir(null), "EPIMBackup").listFiles((dir, name) -> name.contains("_DB_"));
        assertEquals(1, zips.length);
        try (ZipFile zip = new ZipFile(zips[0])) {
            byte[] passdb = zip.getInputStream(zip.getEntry("passdb.sqlite")).readAllBytes();
            // ISO_8859_1 maps each byte to one char, so the raw SQLite bytes can be searched for
            // "Bank" without decoding errors.
            assertTrue(new String(passdb, StandardCharsets.ISO_8859_1).contains("Bank"));
        }
    }

    @Test
    public void dueAutomaticBackupStartsOnResume() {
        // A backup interval stored in the main preferences is all that is set before the home
        // screen starts.
        context.getSharedPreferences("epim_preference", Context.MODE_PRIVATE).edit()
                .putString(context.getString(R.string.epim_pref_key_backup_interval), "1000").commit();
        Robolectric.buildActivity(EpimMainActivity.class).setup();

        // The service is started through the application, so its intent is on the application's
        // shadow, not on the activity's.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(service);
        assertEquals(BackupService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void theBackupDialogIsShownAgainAfterTheScreenRotates() {
        ActivityController<BackupPreferenceActivity> screen = Robolectric.buildActivity(BackupPreferenceActivity.class).setup();
        backupFragment(screen.get()).findPreference(context.getString(R.string.epim_pref_key_backup_now)).performClick();
        idle();
        Dialog before = ShadowDialog.getLatestDialog();

        // recreate() destroys and rebuilds the activity as a rotation does; the idle() after it
        // lets any dialog shown during restore appear.
        screen.recreate();
        idle();
        Dialog after = ShadowDialog.getLatestDialog();
        // A different, showing dialog with the backup layout's contact checkbox shows the dialog
        // was rebuilt along with the screen.
        assertNotSame(before, after);
        assertTrue(after.isShowing());
        assertNotNull(after.findViewById(R.id.sel_contact_checkbox));
    }

    @Test
    public void aBackupArchiveThatCannotReadAFileIsNotLeftBehind() throws Exception {
        File notes = new File(context.getCacheDir(), ExportToJson.NOTES_FILE);
        java.nio.file.Files.write(notes.toPath(), "[]".getBytes(StandardCharsets.UTF_8));
        File zip = new File(context.getCacheDir(), "EPIMBackup_1.zip");
        List<File> files = new ArrayList<>(List.of(notes, new File(context.getCacheDir(), ExportToJson.TODO_FILE)));
        EpimPreferenceActivity.zipFiles(files, new ArrayList<>(), null, zip);
        // After that failure, the partly written archive must be deleted rather than left in the
        // cache dir.
        assertFalse(zip.exists());
    }
}
