package com.priralor.android.essentialpim.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.EditText;

import androidx.viewpager.widget.ViewPager;

import com.onegravity.rteditor.RTEditText;
import com.priralor.android.notes.activities.NoteEditActivity;
import com.priralor.android.notes.activities.NotesMainActivity;
import com.priralor.android.notes.database.DBNotesHelper;
import com.priralor.android.notes.models.Sheet;
import com.priralor.android.notes.sync.NotesGoogleSyncTask;
import com.priralor.android.passwords.database.DBPassHelper;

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
import com.priralor.android.calendar.sync.CalendarGoogleSyncTask;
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
 * change.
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
        com.priralor.android.essentialpim.AppSingletons.forget();
        server = new GoogleServer(ACCOUNT);
        address = server.start();
        System.setProperty("google.server", address);
        shadowOf(AccountManager.get(app)).addAccount(new Account(ACCOUNT, "com.google"));
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
    }

    @After
    public void stopServer() {
        System.clearProperty("google.server");
        server.stop();
    }

    /** Runs the main looper until the background work has done what [done] checks. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean finished(AsyncTask.Status status) {
        return status == AsyncTask.Status.FINISHED;
    }

    private GoogleAccountCredential credential(String scope) {
        return GoogleAccountCredential.usingOAuth2(app, Collections.singleton(scope)).setSelectedAccountName(ACCOUNT);
    }

    /** The same account on another device: the real client libraries, pointed at the server. */
    private final HttpRequestInitializer otherDevice = request -> request.getHeaders().setAuthorization("Bearer other");

    private Tasks otherTasks() {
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
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath(database).getPath(), null, SQLiteDatabase.OPEN_READONLY);
        List<String> values = new ArrayList<>();
        try (Cursor cursor = db.rawQuery(sql, null)) {
            while (cursor.moveToNext()) {
                values.add(cursor.getString(0));
            }
        } finally {
            db.close();
        }
        return values;
    }

    @Test
    public void choosingTheAccountInToDoSettingsSignsInAndSavesIt() throws Exception {
        Intent intent = new Intent(app, ToDoPreferenceActivity.class)
                .putExtra(ToDoPreferenceFragment.EXTRA_ACTION, ToDoPreferenceFragment.ACTION_SELECT_SYNC_ACCOUNT);
        ToDoPreferenceActivity settings = Robolectric.buildActivity(ToDoPreferenceActivity.class, intent).setup().get();

        ShadowActivity.IntentForResult chooser = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.common.account.CHOOSE_ACCOUNT", chooser.intent.getAction());
        Intent chosen = new Intent()
                .putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT)
                .putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google");
        shadowOf(settings).receiveResult(chooser.intent, Activity.RESULT_OK, chosen);
        waitFor(() -> finished(AuthAsyncTask.getAsyncStatus()));

        assertEquals(ACCOUNT, app.getSharedPreferences(ToDoPreferenceFragment.PREF_FILE_NAME, Context.MODE_PRIVATE)
                .getString(ToDoPreferenceFragment.GOOGLE_ACCOUNT, null));
    }

    @Test
    public void toDoSyncsBothWaysWithGoogleTasks() throws Exception {
        app.getSharedPreferences("todo_preference", Context.MODE_PRIVATE).edit()
                .putString("td_pref_key_account", ACCOUNT).commit();
        // Robolectric binds no service by itself: the to-do screen's model gets the real DavService.
        shadowOf(app).setComponentNameAndServiceForBindService(new android.content.ComponentName(app,
                com.priralor.android.davsync.DavService.class), Robolectric.setupService(com.priralor.android.davsync.DavService.class).onBind(null));
        Tasks other = otherTasks();
        TaskList shopping = other.tasklists().insert(new TaskList().setTitle("Shopping")).execute();
        Task milk = other.tasks().insert(shopping.getId(), new Task().setTitle("Milk")).execute();

        // Opening the to-do screen syncs: the list and its task come down.
        Robolectric.buildActivity(ToDoMainActivity.class).setup();
        waitFor(() -> finished(TodoGoogleSyncTask.getAsyncStatus()));
        assertTrue(column("tasksdb", "SELECT title FROM Tasks").contains("Milk"));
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
    public void calendarSyncsEventsBothWays() throws Exception {
        com.google.api.services.calendar.Calendar other = otherCalendar();
        long start = System.currentTimeMillis() + 86400000L;
        Event dentist = other.events().insert("primary", new Event().setSummary("Dentist")
                .setStart(new EventDateTime().setDateTime(new DateTime(start)))
                .setEnd(new EventDateTime().setDateTime(new DateTime(start + 3600000L)))).execute();

        CalendarGoogleSyncTask.tryUpdateData(app, null, credential("https://www.googleapis.com/auth/calendar"));
        waitFor(() -> finished(CalendarGoogleSyncTask.getAsyncStatus()));
        assertTrue(column("calendar_db", "SELECT subject FROM calendar_tasks").contains("Dentist"));

        Thread.sleep(1100);
        other.events().patch("primary", dentist.getId(), new Event().setSummary("Dentist at 10")).execute();
        CalendarGoogleSyncTask.tryUpdateData(app, null, credential("https://www.googleapis.com/auth/calendar"));
        waitFor(() -> finished(CalendarGoogleSyncTask.getAsyncStatus()));

        List<String> subjects = column("calendar_db", "SELECT subject FROM calendar_tasks");
        assertTrue(subjects.toString(), subjects.contains("Dentist at 10"));
    }

    @Test
    public void backupsGoUpToDriveWithPruning() throws Exception {
        java.io.File location = new java.io.File(app.getFilesDir(), "EPIMBackup");
        location.mkdirs();
        SharedPreferences prefs = app.getSharedPreferences("epim_preference", Context.MODE_PRIVATE);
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
        File backups = driveFile(other, "'" + prefs.getString("nt_pref_key_root_folder_id", null)
                + "' in parents and mimeType = 'application/vnd.google-apps.folder'");
        for (int i = 1; i <= 3; i++) {
            other.files().create(new File().setName("EPIMBackup_" + i + ".zip")
                            .setParents(Collections.singletonList(backups.getId()))
                            .setModifiedTime(new DateTime(1000000000000L + i * 1000L)),
                    new ByteArrayContent("application/zip", ("backup " + i).getBytes(StandardCharsets.UTF_8))).execute();
        }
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
        assertEquals("[EPIMBackup_1.zip, EPIMBackup_4.zip]", names.toString());
    }

    /** The newest file of that name on the server, as another device lists it. */
    private File driveFile(Drive other, String q) throws Exception {
        List<File> files = other.files().list().setQ(q + " and trashed = false").setOrderBy("modifiedTime").execute().getFiles();
        assertTrue(q, !files.isEmpty());
        return files.get(files.size() - 1);
    }

    @Test
    public void notesSyncWithDriveBothWays() throws Exception {
        NotesMainActivity notes = Robolectric.buildActivity(NotesMainActivity.class, new Intent(app, NotesMainActivity.class)).setup().get();
        notes.findViewById(R.id.notes_fab).performClick();
        Intent intent = shadowOf(notes).getNextStartedActivityForResult().intent;
        NoteEditActivity editor = Robolectric.buildActivity(NoteEditActivity.class, intent).setup().get();
        ((EditText) editor.findViewById(R.id.title)).setText("Groceries");
        ((RTEditText) ((ViewPager) editor.findViewById(R.id.note_sheet_pager)).findViewWithTag(0)).getText().append("Things to pack");
        assertTrue(shadowOf(editor).clickMenuItem(R.id.done));
        editor.finish();
        shadowOf(notes).receiveResult(intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();

        NotesGoogleSyncTask.tryUpdateData(app, null, credential("https://www.googleapis.com/auth/drive"));
        waitFor(() -> finished(NotesGoogleSyncTask.getAsyncStatus()));
        Drive other = otherDrive();
        File sheet = driveFile(other, "mimeType = 'application/vnd.google-apps.document'");
        ByteArrayOutputStream html = new ByteArrayOutputStream();
        other.files().export(sheet.getId(), "text/html").executeMediaAndDownloadTo(html);
        assertTrue(html.toString("UTF-8"), html.toString("UTF-8").contains("Things to pack"));

        // Another device rewrites the sheet; the next sync brings the text.
        Thread.sleep(1100);
        other.files().update(sheet.getId(), new File(), new ByteArrayContent("text/html",
                "<html><body><p>Things to buy</p></body></html>".getBytes(StandardCharsets.UTF_8))).execute();
        NotesGoogleSyncTask.tryUpdateData(app, null, credential("https://www.googleapis.com/auth/drive"));
        waitFor(() -> finished(NotesGoogleSyncTask.getAsyncStatus()));

        StringBuilder texts = new StringBuilder();
        for (Sheet s : DBNotesHelper.getInstance(app).getSheetRepository().get()) {
            texts.append(s.getCodedText()).append('\n');
        }
        assertTrue(texts.toString(), texts.toString().contains("Things to buy"));
    }

}
