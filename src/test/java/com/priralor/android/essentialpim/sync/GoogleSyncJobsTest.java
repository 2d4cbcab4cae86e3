/*
 * Runs the app's Google sync and backup code end to end. `startServer` launches a `GoogleServer`
 * for one account, puts its loopback address in the `google.server` system property, adds that
 * account to `AccountManager` and grants `GET_ACCOUNTS`; `stopServer` undoes the property and
 * stops the server. Each test starts work through a screen, a service or a sync task's static
 * entry point, then blocks in `waitFor`. `waitFor` polls a condition (usually an `AsyncTask`
 * status or a preference) while idling the main looper. Results are checked on both sides: the
 * `other*` clients (real Tasks, Calendar and Drive clients rooted at the server address) read the
 * server, and `column` reads the app's SQLite files directly.
 */
package com.priralor.android.essentialpim.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;
import androidx.viewpager.widget.ViewPager;

import com.priralor.android.notes.NotesJobsTest;
import com.priralor.android.notes.activities.NotesMainActivity;
import com.priralor.android.notes.database.DBNotesHelper;
import com.priralor.android.notes.models.Note;
import com.priralor.android.notes.models.Sheet;
import com.priralor.android.notes.sync.NotesGoogleSyncTask;
import com.priralor.android.passwords.activities.PassEditActivity;
import com.priralor.android.passwords.activities.PassMainActivity;
import com.priralor.android.passwords.backup.ImportExportPasswords;
import com.priralor.android.passwords.database.DBPassHelper;
import com.priralor.android.passwords.managers.MasterPasswordManager;
import com.priralor.android.passwords.models.Password;
import com.priralor.android.passwords.sync.PassGoogleSyncTask;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.calendar.model.Event;
import com.google.api.services.calendar.model.EventDateTime;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.tasks.Tasks;
import com.google.api.services.tasks.model.Task;
import com.google.api.services.tasks.model.TaskList;
import com.priralor.android.calendar.activities.CalendarMainActivity;
import com.priralor.android.calendar.activities.CalendarPreferenceActivity;
import com.priralor.android.calendar.activities.EventEditActivity;
import com.priralor.android.calendar.activities.GoogleCalendarPreferenceActivity;
import com.priralor.android.calendar.sync.CalendarGoogleSyncTask;
import com.priralor.android.essentialpim.CustomSwitchPreference;
import com.priralor.android.essentialpim.activities.BackupPreferenceActivity;
import com.priralor.android.essentialpim.appwidget.providers.AgendaWidgetProvider;
import com.priralor.android.essentialpim.database.DBEpimHelper;
import com.priralor.android.essentialpim.fragments.BackupPreferenceFragment;
import com.priralor.android.essentialpim.models.Attachment;
import com.priralor.android.essentialpim.models.AttachmentRef;
import com.priralor.android.essentialpim.models.Category;
import com.priralor.android.essentialpim.services.WidgetJobService;
import com.priralor.android.essentialpim.specifications.CategoryByGoogleId;
import com.priralor.android.notes.activities.NotesPreferenceActivity;
import com.priralor.android.passwords.activities.PassPreferenceActivity;
import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.services.GoogleBackupService;
import com.priralor.android.todo.activities.ToDoMainActivity;
import com.priralor.android.todo.activities.ToDoPreferenceActivity;
import com.priralor.android.todo.fragments.ToDoPreferenceFragment;
import com.priralor.android.todo.sync.AuthAsyncTask;
import com.priralor.android.todo.sync.TodoGoogleSyncTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import googleserver.GoogleServer;

/**
 * The Google sync jobs against the stand-in Google server on loopback (the "google.server"
 * setting), signed in through GoogleSignInShadows: each makes items, syncs, changes them on the
 * server as another device would (with the real client libraries), syncs again and sees the
 * change. Also the settings screens that choose the account or the calendars to sync, and the
 * calendar sync started after an edit and by the widget job.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {GoogleSignInShadows.AuthUtil.class, GoogleSignInShadows.ApiAvailability.class},
        instrumentedPackages = {"com.google.android.gms.auth", "com.google.android.gms.common"})
public class GoogleSyncJobsTest {

    private static final String ACCOUNT = "user@example.com";

    private final Application app = RuntimeEnvironment.getApplication();
    private GoogleServer server;
    private String address;

    @Before
    public void startServer() throws Exception {
        // Called before each test, as in the services tests, so no test starts from the
        // `AppSingletons` state another test left behind.
        com.priralor.android.essentialpim.AppSingletons.forget();
        server = new GoogleServer(ACCOUNT);
        // `start` returns the server's base address. That address becomes both the system property
        // and the root URL of the `other*` clients.
        address = server.start();
        System.setProperty("google.server", address);
        // The account type `com.google` is what the account chooser answer and
        // `GoogleAccountCredential` both refer to.
        shadowOf(AccountManager.get(app)).addAccount(new Account(ACCOUNT, "com.google"));
        // Without `GET_ACCOUNTS`, code that lists the device's accounts could not see the account
        // added just above.
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
    }

    @After
    public void stopServer() {
        // The property is cleared before the server stops, so no later test in the same JVM
        // inherits an address that no longer answers.
        System.clearProperty("google.server");
        server.stop();
    }

    /** Runs the main looper until the background work has done what [done] checks. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Allows 20 seconds in total. If the deadline passes, the assertion fails with "timed out"
        // instead of the test hanging.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idling runs callbacks that background threads posted to the main looper, such as
            // `onPostExecute`; the 20 ms sleep gives those threads time to progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A final idle flushes callbacks posted between the last check and the condition becoming
        // true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean finished(AsyncTask.Status status) {
        // The sync and sign-in tasks expose their status statically, so `FINISHED` is the usual
        // condition tests pass to `waitFor`.
        return status == AsyncTask.Status.FINISHED;
    }

    private GoogleAccountCredential credential(String scope) {
        // The credential carries a single scope and the test account. Its token comes from
        // `GoogleSignInShadows.AuthUtil` rather than from Play services.
        return GoogleAccountCredential.usingOAuth2(app, Collections.singleton(scope)).setSelectedAccountName(ACCOUNT);
    }

    /** The same account on another device: the real client libraries, pointed at the server. */
    private final HttpRequestInitializer otherDevice = request -> request.getHeaders().setAuthorization("Bearer other");

    private Tasks otherTasks() {
        // The root URL is the server address plus a slash, so the library's service paths resolve
        // against the test server. Every request carries `Bearer other` instead of the app's
        // token.
        return new Tasks.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), otherDevice)
                .setRootUrl(address + "/").setApplicationName("other").build();
    }

    private com.google.api.services.calendar.Calendar otherCalendar() {
        return new com.google.api.services.calendar.Calendar.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), otherDevice)
                .setRootUrl(address + "/").setApplicationName("other").build();
    }

    private Drive otherDrive() {
        return new Drive.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), otherDevice)
                .setRootUrl(address + "/").setApplicationName("other").build();
    }

    private List<String> column(String database, String sql) {
        // Opens the database file by name, read-only and apart from the app's helpers. Each call
        // therefore sees whatever the app has committed so far.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath(database).getPath(), null, SQLiteDatabase.OPEN_READONLY);
        List<String> values = new ArrayList<>();
        try (Cursor cursor = db.rawQuery(sql, null)) {
            // Only the first column of each row is collected, as text. An empty result gives an
            // empty list, not null.
            while (cursor.moveToNext()) {
                values.add(cursor.getString(0));
            }
        } finally {
            // Closing in `finally` releases the separate connection even when the query throws.
            db.close();
        }
        return values;
    }

    /** Answers the account chooser that a settings screen opened with the test's account. */
    private static void pickAccount(Activity settings) {
        // The screen must have started, for a result, the Play services account chooser. Any other
        // next activity fails the test.
        ShadowActivity.IntentForResult chooser = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.common.account.CHOOSE_ACCOUNT", chooser.intent.getAction());
        // The result is delivered with `RESULT_OK` and the account name and type extras, the same
        // shape a real chooser answers with.
        shadowOf(settings).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent()
                .putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT)
                .putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google"));
    }

    private String savedAccount(String file, String key) {
        // Returns null when the key was never saved, so tests can wait for it to appear.
        return app.getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, null);
    }

    @Test
    public void choosingTheAccountInToDoSettingsSignsInAndSavesIt() throws Exception {
        Intent intent = new Intent(app, ToDoPreferenceActivity.class)
                .putExtra(ToDoPreferenceFragment.EXTRA_ACTION, ToDoPreferenceFragment.ACTION_SELECT_SYNC_ACCOUNT);
        pickAccount(Robolectric.buildActivity(ToDoPreferenceActivity.class, intent).setup().get());
        // The To-Do module's sign-in runs as its own `AuthAsyncTask`; the account is saved only
        // after that task finishes.
        waitFor(() -> finished(AuthAsyncTask.getAsyncStatus()));

        assertEquals(ACCOUNT, savedAccount(ToDoPreferenceFragment.PREF_FILE_NAME, ToDoPreferenceFragment.GOOGLE_ACCOUNT));
    }

    @Test
    public void aToDoSignInThatEndsWhileTheSettingsAreInTheBackgroundSavesTheAccount() throws Exception {
        Intent intent = new Intent(app, ToDoPreferenceActivity.class)
                .putExtra(ToDoPreferenceFragment.EXTRA_ACTION, ToDoPreferenceFragment.ACTION_SELECT_SYNC_ACCOUNT);
        org.robolectric.android.controller.ActivityController<ToDoPreferenceActivity> settings =
                Robolectric.buildActivity(ToDoPreferenceActivity.class, intent).setup();
        pickAccount(settings.get());
        // The user leaves the screen while the sign-in runs, and comes back after it ended.
        settings.pause().stop();
        waitFor(() -> finished(AuthAsyncTask.getAsyncStatus()));
        settings.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(ACCOUNT, savedAccount(ToDoPreferenceFragment.PREF_FILE_NAME, ToDoPreferenceFragment.GOOGLE_ACCOUNT));
        // After returning, the screen must not leave its most recent dialog showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void choosingTheAccountInCalendarNotesPasswordsAndBackupSettingsSignsInAndSavesIt() throws Exception {
        // The Work calendar is created through the other client before signing in, so the sign-in
        // itself must bring it in.
        String work = otherCalendar().calendars().insert(new com.google.api.services.calendar.model.Calendar().setSummary("Work")).execute().getId();

        // Calendar: signing in also brings the account's calendars in as categories.
        pickAccount(Robolectric.buildActivity(CalendarPreferenceActivity.class, new Intent(app, CalendarPreferenceActivity.class)
                .putExtra("action", "perform_select_sync_account")).setup().get());
        // Each module has its own `AuthAsyncTask` class in its own package, which is why these are
        // fully qualified.
        waitFor(() -> finished(com.priralor.android.calendar.sync.AuthAsyncTask.getAsyncStatus()));
        assertEquals(ACCOUNT, savedAccount("calendar_preference", "cl_pref_key_account"));
        // The primary calendar's id on the server is the account name, so the saved primary id
        // equals `ACCOUNT`.
        assertEquals(ACCOUNT, savedAccount("calendar_preference", "PrimaryCalendarId"));
        // The category is found by the Work calendar's Google id, and its text must be the
        // calendar's summary.
        assertEquals("Work", DBEpimHelper.getInstance(app).getCategoryRepository().getFirst(new CategoryByGoogleId(work)).getText());

        pickAccount(Robolectric.buildActivity(NotesPreferenceActivity.class, new Intent(app, NotesPreferenceActivity.class)
                .putExtra("action", "perform_select_sync_account")).setup().get());
        waitFor(() -> finished(com.priralor.android.notes.sync.AuthAsyncTask.getAsyncStatus()));
        assertEquals(ACCOUNT, savedAccount("note_preference", "nt_pref_key_account"));

        pickAccount(Robolectric.buildActivity(PassPreferenceActivity.class, new Intent(app, PassPreferenceActivity.class)
                .putExtra("action", "perform_select_sync_account")).setup().get());
        waitFor(() -> finished(com.priralor.android.passwords.sync.AuthAsyncTask.getAsyncStatus()));
        assertEquals(ACCOUNT, savedAccount("RealPass", "rp_pref_key_account"));

        // Backup: the user turns the account switch on; once signed in, the upload starts.
        BackupPreferenceActivity backup = Robolectric.buildActivity(BackupPreferenceActivity.class).setup().get();
        ((BackupPreferenceFragment) backup.getSupportFragmentManager().findFragmentByTag("BackupPreferenceFragment"))
                .findPreference(app.getString(R.string.epim_pref_key_backup_account)).performClick();
        pickAccount(backup);
        // The backup screen has no task status to poll, so the wait is on the saved account
        // preference instead.
        waitFor(() -> savedAccount("epim_preference", "epim_pref_key_backup_account") != null);
        assertEquals(ACCOUNT, savedAccount("epim_preference", "epim_pref_key_backup_account"));
        // The next service the app started must be `GoogleBackupService`, which shows the upload
        // began once the account was saved.
        assertEquals(GoogleBackupService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void toDoSyncsBothWaysWithGoogleTasks() throws Exception {
        // Saving the account directly skips the chooser; the sync runs as soon as the To-Do screen
        // opens.
        app.getSharedPreferences("todo_preference", Context.MODE_PRIVATE).edit()
                .putString("td_pref_key_account", ACCOUNT).commit();
        // The To-Do screen's model binds `DavService`, and Robolectric connects that bind only
        // after this mapping is set.
        bindDavService();
        Tasks other = otherTasks();
        TaskList shopping = other.tasklists().insert(new TaskList().setTitle("Shopping")).execute();
        Task milk = other.tasks().insert(shopping.getId(), new Task().setTitle("Milk")).execute();

        // Opening the to-do screen syncs: the list and its task come down.
        Robolectric.buildActivity(ToDoMainActivity.class).setup();
        waitFor(() -> finished(TodoGoogleSyncTask.getAsyncStatus()));
        assertTrue(column("tasksdb", "SELECT title FROM Tasks").contains("Milk"));
        // The server records each request. One of them must end with the shadow's token, which
        // shows the app authorised with its own credential.
        assertTrue(server.requests().stream().anyMatch(r -> r.endsWith("auth=Bearer " + GoogleSignInShadows.TOKEN_PREFIX + ACCOUNT)));

        // Another device renames it; the next sync brings the new title.
        Thread.sleep(1100);
        milk.setTitle("Oat milk");
        other.tasks().update(shopping.getId(), milk.getId(), milk).execute();
        Robolectric.buildActivity(ToDoMainActivity.class).setup();
        waitFor(() -> finished(TodoGoogleSyncTask.getAsyncStatus()));

        List<String> titles = column("tasksdb", "SELECT title FROM Tasks");
        assertTrue(titles.toString(), titles.contains("Oat milk"));
    }

    @Test
    public void aServerErrorWhileListingTasksKeepsTheLocalTasks() throws Exception {
        app.getSharedPreferences("todo_preference", Context.MODE_PRIVATE).edit()
                .putString("td_pref_key_account", ACCOUNT).commit();
        bindDavService();
        Tasks other = otherTasks();
        TaskList shopping = other.tasklists().insert(new TaskList().setTitle("Shopping")).execute();
        other.tasks().insert(shopping.getId(), new Task().setTitle("Milk")).execute();
        Robolectric.buildActivity(ToDoMainActivity.class).setup();
        waitFor(() -> finished(TodoGoogleSyncTask.getAsyncStatus()));
        assertTrue(column("tasksdb", "SELECT title FROM Tasks").contains("Milk"));

        // A task without a status makes the server answer 500 when the list's tasks are listed.
        other.tasks().insert(shopping.getId(), new Task().setTitle("Bread").setStatus(com.google.api.client.util.Data.NULL_STRING)).execute();
        Robolectric.buildActivity(ToDoMainActivity.class).setup();
        waitFor(() -> finished(TodoGoogleSyncTask.getAsyncStatus()));
        // After the failed sync, Milk is still stored and not marked deleted.
        assertEquals(List.of("Milk"), column("tasksdb", "SELECT title FROM Tasks WHERE deleted=0 AND title='Milk'"));
    }

    /** An hour-long event starting tomorrow, as another device makes it. */
    private static Event event(String summary) {
        // The event starts 86,400,000 ms (one day) from now and ends 3,600,000 ms (one hour) after
        // that.
        long start = System.currentTimeMillis() + 86400000L;
        return new Event().setSummary(summary)
                .setStart(new EventDateTime().setDateTime(new DateTime(start)))
                .setEnd(new EventDateTime().setDateTime(new DateTime(start + 3600000L)));
    }

    private void setCalendarAccount() {
        app.getSharedPreferences("calendar_preference", Context.MODE_PRIVATE).edit().putString("cl_pref_key_account", ACCOUNT).commit();
    }

    /** Robolectric binds no service by itself: the module screens' models get the real DavService. */
    private void bindDavService() {
        // Any bind to the `DavService` component receives the binder from a real
        // `DavService.onBind`.
        shadowOf(app).setComponentNameAndServiceForBindService(new android.content.ComponentName(app,
                com.priralor.android.davsync.DavService.class), Robolectric.setupService(com.priralor.android.davsync.DavService.class).onBind(null));
    }

    @Test
    public void calendarSyncsEventsBothWays() throws Exception {
        com.google.api.services.calendar.Calendar other = otherCalendar();
        Event dentist = other.events().insert("primary", event("Dentist")).execute();

        // The sync is started directly with a calendar-scope credential, without any screen; the
        // second argument is passed as null.
        CalendarGoogleSyncTask.tryUpdateData(app, null, credential("https://www.googleapis.com/auth/calendar"));
        waitFor(() -> finished(CalendarGoogleSyncTask.getAsyncStatus()));
        assertTrue(column("calendar_db", "SELECT subject FROM calendar_tasks").contains("Dentist"));

        Thread.sleep(1100);
        // `patch` sends only the new summary, so the event's other fields stay as they were on the
        // server.
        other.events().patch("primary", dentist.getId(), new Event().setSummary("Dentist at 10")).execute();
        CalendarGoogleSyncTask.tryUpdateData(app, null, credential("https://www.googleapis.com/auth/calendar"));
        waitFor(() -> finished(CalendarGoogleSyncTask.getAsyncStatus()));

        List<String> subjects = column("calendar_db", "SELECT subject FROM calendar_tasks");
        assertTrue(subjects.toString(), subjects.contains("Dentist at 10"));
    }

    @Test
    public void aCalendarSwitchedOffInTheGoogleCalendarsScreenIsNotSynced() throws Exception {
        setCalendarAccount();
        com.google.api.services.calendar.Calendar other = otherCalendar();
        String work = other.calendars().insert(new com.google.api.services.calendar.model.Calendar().setSummary("Work")).execute().getId();
        other.events().insert("primary", event("Dentist")).execute();
        other.events().insert(work, event("Standup")).execute();

        // The screen lists the account's calendars; the user switches "Work" off.
        GoogleCalendarPreferenceActivity screen = Robolectric.buildActivity(GoogleCalendarPreferenceActivity.class).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) screen.getSupportFragmentManager().findFragmentByTag("google_calendar_settings_fragment");
        // A one-element array lets the lambda below hand the switch it found back to the test.
        CustomSwitchPreference[] workSwitch = new CustomSwitchPreference[1];
        waitFor(() -> {
            Category category = DBEpimHelper.getInstance(app).getCategoryRepository().getFirst(new CategoryByGoogleId(work));
            // Waits until two things exist: a category made for the Work calendar, and the
            // fragment's switch for it, whose key ends in that category's global id.
            return category != null && (workSwitch[0] = fragment.findPreference("cl_pref_key_category_" + category.getGlobalId())) != null;
        });
        // Work starts out switched on, so the click below turns it off.
        assertTrue(workSwitch[0].isChecked());
        workSwitch[0].performClick();

        CalendarGoogleSyncTask.tryUpdateData(app, null, credential("https://www.googleapis.com/auth/calendar"));
        waitFor(() -> finished(CalendarGoogleSyncTask.getAsyncStatus()));
        List<String> subjects = column("calendar_db", "SELECT subject FROM calendar_tasks");
        // After the sync, the primary calendar's Dentist event is stored and the switched-off Work
        // calendar's Standup event is not.
        assertTrue(subjects.toString(), subjects.contains("Dentist") && !subjects.contains("Standup"));
    }

    @Test
    public void anEventSavedInTheCalendarGoesUpToGoogle() throws Exception {
        setCalendarAccount();
        bindDavService();
        // Opening the calendar syncs; saving an event in the editor syncs again.
        CalendarMainActivity calendar = Robolectric.buildActivity(CalendarMainActivity.class).setup().get();
        // The first sync, started by opening the calendar, must finish before the editor's save
        // starts a second one.
        waitFor(() -> finished(CalendarGoogleSyncTask.getAsyncStatus()));
        calendar.findViewById(R.id.fab_new_event).performClick();
        // The new-event button opens the editor for a result. That same intent is used to build
        // the editor and to return its result.
        Intent intent = shadowOf(calendar).getNextStartedActivityForResult().intent;
        EventEditActivity editor = Robolectric.buildActivity(EventEditActivity.class, intent).setup().get();
        ((EditText) editor.findViewById(R.id.event_edit_subject)).setText("Lunch");
        assertTrue(shadowOf(editor).clickMenuItem(R.id.menu_done));
        // Handing the editor's result code and intent back to the calendar is what triggers the
        // sync after the edit.
        shadowOf(calendar).receiveResult(intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        waitFor(() -> finished(CalendarGoogleSyncTask.getAsyncStatus()));

        List<String> summaries = new ArrayList<>();
        for (Event e : otherCalendar().events().list("primary").execute().getItems()) {
            summaries.add(e.getSummary());
        }
        assertTrue(summaries.toString(), summaries.contains("Lunch"));
    }

    @Test
    public void theWidgetJobSyncsTheCalendarOfAnAgendaWidget() throws Exception {
        setCalendarAccount();
        int widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(AgendaWidgetProvider.class, R.layout.widget_agenda);
        // Marking the Agenda widget as configured, with a calendar account saved, is what makes
        // the job sync the calendar.
        app.getSharedPreferences("epim_preference", Context.MODE_PRIVATE).edit().putBoolean("appwidget" + widget + "_configured", true).commit();
        otherCalendar().events().insert("primary", event("Dentist")).execute();

        WidgetJobService job = Robolectric.setupService(WidgetJobService.class);
        assertTrue(job.onStartJob(null));
        // `onStartJob` returns true and the job continues in the background until it calls
        // `jobFinished`.
        waitFor(() -> shadowOf(job).getIsJobFinished());
        assertTrue(column("calendar_db", "SELECT subject FROM calendar_tasks").contains("Dentist"));
    }

    @Test
    public void backupsGoUpToDriveWithPruning() throws Exception {
        java.io.File location = new java.io.File(app.getFilesDir(), "EPIMBackup");
        location.mkdirs();
        SharedPreferences prefs = app.getSharedPreferences("epim_preference", Context.MODE_PRIVATE);
        // The backup count is stored as the string "2". `epim_pref_key_need_backup` is the flag
        // the service clears once it has finished.
        prefs.edit()
                .putString("ep_backup_location", location.getPath())
                .putString(app.getString(R.string.epim_pref_key_backup_count), "2")
                .putString("epim_pref_key_backup_account", ACCOUNT)
                .putBoolean("epim_pref_key_need_backup", true)
                .commit();
        // A first run with nothing to send makes the app's Drive folders.
        Robolectric.buildService(GoogleBackupService.class, new Intent(app, GoogleBackupService.class)).create().startCommand(0, 1);
        waitFor(() -> !prefs.getBoolean("epim_pref_key_need_backup", false));
        // Three older backups, made on another device, wait in the Drive backup folder.
        Drive other = otherDrive();
        // The root folder id saved by the first run locates the app's Drive folder; the backup
        // folder is the folder inside it.
        File backups = driveFile(other, "'" + prefs.getString("nt_pref_key_root_folder_id", null)
                + "' in parents and mimeType = 'application/vnd.google-apps.folder'");
        for (int i = 1; i <= 3; i++) {
            // Three remote backups are created with modification times 1,000 ms apart (1e12 + 1000
            // up to 1e12 + 3000), so their age order is 1, 2, 3.
            other.files().create(new File().setName("EPIMBackup_" + i + ".zip")
                            .setParents(Collections.singletonList(backups.getId()))
                            .setModifiedTime(new DateTime(1000000000000L + i * 1000L)),
                    new ByteArrayContent("application/zip", ("backup " + i).getBytes(StandardCharsets.UTF_8))).execute();
        }
        // The only local backup, `EPIMBackup_4.zip`, is absent from the server and must be
        // uploaded.
        Files.write(new java.io.File(location, "EPIMBackup_4.zip").toPath(), "backup 4".getBytes(StandardCharsets.UTF_8));

        prefs.edit().putBoolean("epim_pref_key_need_backup", true).commit();
        Robolectric.buildService(GoogleBackupService.class, new Intent(app, GoogleBackupService.class)).create().startCommand(0, 1);
        waitFor(() -> !prefs.getBoolean("epim_pref_key_need_backup", false));

        // The new backup is uploaded; the newest remote-only ones go until two are left.
        List<String> names = new ArrayList<>();
        for (File f : other.files().list().setQ("'" + backups.getId() + "' in parents and trashed = false").execute().getFiles()) {
            names.add(f.getName());
        }
        Collections.sort(names);
        // Four files with a limit of two: 4 is uploaded, then the newest remote-only files, 3 and
        // 2, are deleted, leaving 1 and 4.
        assertEquals("[EPIMBackup_1.zip, EPIMBackup_4.zip]", names.toString());
    }

    @Test
    public void aBackupMadeAfterTheFirstUploadGoesUpToDriveToo() throws Exception {
        // The account was chosen long ago and its first upload is done: nothing waits for Drive.
        app.getSharedPreferences("epim_preference", Context.MODE_PRIVATE).edit().putString("epim_pref_key_backup_account", ACCOUNT).commit();
        BackupPreferenceActivity backup = Robolectric.buildActivity(BackupPreferenceActivity.class).setup().get();
        ((BackupPreferenceFragment) backup.getSupportFragmentManager().findFragmentByTag("BackupPreferenceFragment"))
                .findPreference(app.getString(R.string.epim_pref_key_backup_now)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent[] upload = new Intent[1];
        waitFor(() -> (upload[0] = shadowOf(app).getNextStartedService()) != null);
        assertEquals(GoogleBackupService.class.getName(), upload[0].getComponent().getClassName());
        // The started service intent is only recorded, so the test builds and runs the service
        // itself.
        Robolectric.buildService(GoogleBackupService.class, upload[0]).create().startCommand(0, 1);
        waitFor(() -> !app.getSharedPreferences("epim_preference", Context.MODE_PRIVATE).getBoolean("epim_pref_key_need_backup", false));
        assertTrue(driveFile(otherDrive(), "mimeType != 'application/vnd.google-apps.folder'").getName().startsWith("EPIMBackup_"));
    }

    /** The newest file of that name on the server, as another device lists it. */
    private File driveFile(Drive other, String q) throws Exception {
        // Results come back in ascending `modifiedTime`, so the last one is the newest. The query
        // text is the failure message when nothing matches.
        List<File> files = other.files().list().setQ(q + " and trashed = false").setOrderBy("modifiedTime").execute().getFiles();
        assertTrue(q, !files.isEmpty());
        return files.get(files.size() - 1);
    }

    @Test
    public void passwordsKeepTheirEncryptedFileOnDrive() throws Exception {
        app.getSharedPreferences("RealPass", Context.MODE_PRIVATE).edit().putString("rp_pref_key_account", ACCOUNT).commit();
        PassMainActivity main = Robolectric.buildActivity(PassMainActivity.class, new Intent(app, PassMainActivity.class)).setup().get();
        // The lock view is set up with the same password twice plus a hint before logging in.
        View lock = main.getWindow().getDecorView();
        ((EditText) lock.findViewById(R.id.password_input)).setText("master");
        ((EditText) lock.findViewById(R.id.password_input_2)).setText("master");
        ((EditText) lock.findViewById(R.id.hint_input)).setText("pet");
        lock.findViewById(R.id.login_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.fab_add_item).performClick();
        PassEditActivity editor = Robolectric.buildActivity(PassEditActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        View form = editor.getWindow().getDecorView();
        ((EditText) form.findViewById(R.id.pass_title_edit)).setText("Bank");
        ((EditText) form.findViewById(R.id.pass_username_edit)).setText("me");
        ((EditText) form.findViewById(R.id.pass_password_edit)).setText("1234");
        shadowOf(editor).clickMenuItem(R.id.pass_edit_menu_save);
        shadowOf(Looper.getMainLooper()).idle();

        shadowOf(main).clickMenuItem(R.id.google_drive_sync);
        waitFor(() -> finished(PassGoogleSyncTask.getAsyncStatus()));
        Drive other = otherDrive();
        File file = driveFile(other, "name = 'EPIM_Passwords.json.encr'");
        java.io.File copy = new java.io.File(app.getCacheDir(), "other.json.encr");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(copy)) {
            other.files().get(file.getId()).executeMediaAndDownloadTo(out);
        }
        // The downloaded file must not contain the entry's title as plain UTF-8 text.
        assertTrue(!new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8).contains("Bank"));

        // Another device with the same master password renames the entry in the file.
        String key = MasterPasswordManager.getInstance(app).getGooglePassword();
        ImportExportPasswords files = new ImportExportPasswords(app);
        ImportExportPasswords.PasswordData data = files.getFromJson(copy, key);
        data.passwords.get(0).password.setTitle("Bank online");
        // Setting `lastChanged` 2 seconds in the future makes the file's entry newer than the
        // local one.
        data.passwords.get(0).password.setLastChanged(System.currentTimeMillis() + 2000);
        files.exportToJson(copy, key, data.passwords, data.groups, data.additionalTypes);
        Thread.sleep(1100);
        // `update` with an empty metadata object replaces only the file's content with the
        // re-encrypted copy.
        other.files().update(file.getId(), new File(), new com.google.api.client.http.FileContent(null, copy)).execute();

        shadowOf(main).clickMenuItem(R.id.google_drive_sync);
        waitFor(() -> finished(PassGoogleSyncTask.getAsyncStatus()));
        List<String> titles = new ArrayList<>();
        for (Object p : DBPassHelper.getInstance(app).getPasswordRepository().get()) {
            titles.add(((Password) p).getTitle());
        }
        assertTrue(titles.toString(), titles.contains("Bank online"));
    }

    @Test
    public void notesSyncWithDriveBothWays() throws Exception {
        // Two notes are written, then synced from the notes screen's menu.
        NotesMainActivity notes = NotesJobsTest.openNotes();
        for (String title : new String[] {"Groceries", "Trip"}) {
            notes.findViewById(R.id.notes_fab).performClick();
            NotesJobsTest.writeNote(notes, title, "Things to pack");
        }
        app.getSharedPreferences("note_preference", Context.MODE_PRIVATE).edit().putString("nt_pref_key_account", ACCOUNT).commit();
        shadowOf(notes).clickMenuItem(R.id.google_drive_sync);
        waitFor(() -> finished(NotesGoogleSyncTask.getAsyncStatus()));
        ViewGroup page = (ViewGroup) ((ViewPager) notes.findViewById(R.id.main_view_pager)).getChildAt(0);
        // The second child of the first pager page shows the notes-sync-done text after the sync.
        assertEquals(app.getString(R.string.notes_sync_done), ((TextView) page.getChildAt(1)).getText().toString());
        Drive other = otherDrive();
        // The two notes become two Google Docs documents in Drive.
        List<File> sheets = other.files().list().setQ("mimeType = 'application/vnd.google-apps.document' and trashed = false").execute().getFiles();
        assertEquals(2, sheets.size());
        File sheet = sheets.get(0);
        ByteArrayOutputStream html = new ByteArrayOutputStream();
        // Exporting as HTML is how the sheet's text is read back for the check.
        other.files().export(sheet.getId(), "text/html").executeMediaAndDownloadTo(html);
        assertTrue(html.toString("UTF-8"), html.toString("UTF-8").contains("Things to pack"));

        // Another device rewrites the sheet; the next sync brings the text.
        Thread.sleep(1100);
        // The new content is uploaded as HTML and must reach the stored sheet's coded text after
        // the next sync.
        other.files().update(sheet.getId(), new File(), new ByteArrayContent("text/html",
                "<html><body><p>Things to buy</p></body></html>".getBytes(StandardCharsets.UTF_8))).execute();
        shadowOf(notes).clickMenuItem(R.id.google_drive_sync);
        waitFor(() -> finished(NotesGoogleSyncTask.getAsyncStatus()));

        StringBuilder texts = new StringBuilder();
        for (Sheet s : DBNotesHelper.getInstance(app).getSheetRepository().get()) {
            texts.append(s.getCodedText()).append('\n');
        }
        assertTrue(texts.toString(), texts.toString().contains("Things to buy"));
    }

    @Test
    public void anAttachmentMovedOutOfItsNoteOnDriveLeavesTheNotesSyncWorking() throws Exception {
        NotesMainActivity notes = NotesJobsTest.openNotes();
        notes.findViewById(R.id.notes_fab).performClick();
        NotesJobsTest.writeNote(notes, "Trip", "Things to pack");
        DBNotesHelper db = DBNotesHelper.getInstance(app);
        Note trip = db.getNoteRepository().get().get(0);
        java.io.File plan = new java.io.File(app.getFilesDir(), "plan.txt");
        Files.write(plan.toPath(), "agenda".getBytes(StandardCharsets.UTF_8));
        DBEpimHelper epim = DBEpimHelper.getInstance(app);
        long id = epim.getAttachmentRepository().put(new Attachment(null, 42L, "plan.txt", plan.getPath(), System.currentTimeMillis(), null));
        // The reference links the stored attachment to the Trip note's global id, so the first
        // sync uploads it.
        epim.getAttachmentRefRepository().put(new AttachmentRef(null, id, 42L, trip.getGlobalId()));
        app.getSharedPreferences("note_preference", Context.MODE_PRIVATE).edit().putString("nt_pref_key_account", ACCOUNT).commit();
        shadowOf(notes).clickMenuItem(R.id.google_drive_sync);
        waitFor(() -> finished(NotesGoogleSyncTask.getAsyncStatus()));

        // Another device moves the attachment from the note's folder into the notebook's folder.
        Attachment uploaded = epim.getAttachmentRepository().get(id);
        // The attachment file is moved from the note's Drive folder into the notebook's Drive
        // folder.
        otherDrive().files().update(uploaded.getDriveId(), new File())
                .setRemoveParents(db.getNoteRepository().get(trip.getId()).getDriveId())
                .setAddParents(db.getTreeRepository().get(trip.getTreeId()).getDriveId()).execute();
        shadowOf(notes).clickMenuItem(R.id.google_drive_sync);
        waitFor(() -> finished(NotesGoogleSyncTask.getAsyncStatus()));
        // The second sync must not record an error, and the attachment keeps its file name.
        assertTrue(!app.getSharedPreferences("note_preference", Context.MODE_PRIVATE).getBoolean(NotesGoogleSyncTask.LAST_SYNC_ERROR, false));
        assertEquals("plan.txt", epim.getAttachmentRepository().get(id).getFilename());
    }

    @Test
    public void notesMadeOnAnotherDeviceKeepTheirPlaces() throws Exception {
        NotesMainActivity notes = NotesJobsTest.openNotes();
        app.getSharedPreferences("note_preference", Context.MODE_PRIVATE).edit().putString("nt_pref_key_account", ACCOUNT).commit();
        shadowOf(notes).clickMenuItem(R.id.google_drive_sync);
        waitFor(() -> finished(NotesGoogleSyncTask.getAsyncStatus()));
        // The first stored tree's Drive id is the notebook folder that the first sync made.
        String notebook = DBNotesHelper.getInstance(app).getTreeRepository().get().get(0).getDriveId();
        for (int i = 0; i < 2; i++) {
            // Each note is a folder inside the notebook whose app properties give position i, so
            // the notes come in at positions 0 and 1.
            otherDrive().files().create(new File().setName("Note " + i).setMimeType("application/vnd.google-apps.folder")
                    .setParents(List.of(notebook)).setAppProperties(java.util.Map.of("notesNoteExpanded", "1", "notesNotePosition", "" + i))).execute();
        }
        shadowOf(notes).clickMenuItem(R.id.google_drive_sync);
        waitFor(() -> finished(NotesGoogleSyncTask.getAsyncStatus()));
        List<String> stored = new ArrayList<>();
        for (Note n : DBNotesHelper.getInstance(app).getNoteRepository().get("position ASC")) {
            stored.add(n.getTitle() + "|" + n.getPosition());
        }
        // Read back in ascending position order, each note keeps the position it was given on
        // Drive.
        assertEquals(List.of("Note 0|0", "Note 1|1"), stored);
    }

}
