/*
 * Runs the app's cloud sync against a DavServer started for each test with one account, user1,
 * whose address goes into the system property named by HttpClient.SERVER_PROPERTY. Each test
 * changes data in the app or replaces a file on the server, then blocks in waitFor, which keeps
 * idling the main looper, until the sync's visible effect appears: a file on the server, a sync
 * date in SharedPreferences, or a row in the app's database. Server-side edits come after
 * nextSecond, so their whole-second times are later than the previous upload. Helpers edit or drop
 * CSV rows by their first column, decrypt password files and hand service starts to DavService.
 */
package com.priralor.android.davsync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.onegravity.rteditor.RTEditText;
import com.priralor.android.calendar.activities.CalendarMainActivity;
import com.priralor.android.calendar.database.DBCalendarHelper;
import com.priralor.android.calendar.models.EEvent;
import com.priralor.android.essentialpim.EPIMApplication;
import com.priralor.android.essentialpim.EPIMFormat;
import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.activities.EpimMainActivity;
import com.priralor.android.essentialpim.crypto.DAVSynCrypto;
import com.priralor.android.essentialpim.database.DBEpimHelper;
import com.priralor.android.essentialpim.dialogs.LoginEPIMCloudDialog;
import com.priralor.android.essentialpim.models.Attachment;
import com.priralor.android.essentialpim.models.AttachmentRef;
import com.priralor.android.notes.activities.NoteEditActivity;
import com.priralor.android.notes.activities.NotesMainActivity;
import com.priralor.android.notes.database.DBNotesHelper;
import com.priralor.android.notes.models.Note;
import com.priralor.android.notes.models.Tree;
import com.priralor.android.notes.specifications.SheetByNoteId;
import com.priralor.android.passwords.activities.PassEditActivity;
import com.priralor.android.passwords.activities.PassMainActivity;
import com.priralor.android.passwords.database.DBPassHelper;
import com.priralor.android.passwords.models.Password;
import com.priralor.android.todo.activities.ToDoMainActivity;
import com.priralor.android.todo.database.DBTasksHelper;
import com.priralor.android.todo.models.ETask;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import davserver.DavServer;

/**
 * The cloud jobs against the stand-in WebDAV server on loopback (the "davsync.server" setting):
 * the login check, and for notes, task and event attachments a sync up, a change made on the
 * server as another device would, and a second sync that brings it into the app's database; notes,
 * notebooks, sheets and note attachments deleted on either side.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private DavServer server;

    @Before
    public void startServer() throws Exception {
        com.priralor.android.essentialpim.AppSingletons.forget();
        // A new server for each test with one account; start() returns the address, which is put
        // under HttpClient.SERVER_PROPERTY for the app's requests.
        server = new DavServer();
        server.addAccount("user1", "secret");
        System.setProperty(HttpClient.SERVER_PROPERTY, server.start());
    }

    @After
    public void stopServer() {
        // The property is cleared before the server stops, so no later code finds this server's
        // address.
        System.clearProperty(HttpClient.SERVER_PROPERTY);
        server.stop();
    }

    private static void idle() {
        // Runs what is already queued on the main looper, without moving its clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the background sync has done what [done] checks. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls for at most 20 seconds of wall time, idling the main looper every 20 ms so results
        // that sync threads post back to it get handled; the final idle runs what the last step
        // posted.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            Thread.sleep(20);
        }
        idle();
    }

    private long pref(String file, String key) {
        // Returns 0 when the key was never written, so a value above 0 means the sync stored its
        // date.
        return app.getSharedPreferences(file, Context.MODE_PRIVATE).getLong(key, 0);
    }

    private void broadcast(String action) {
        // setPackage keeps the broadcast inside the app, and the idle lets its receivers run
        // before the caller goes on.
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
        idle();
    }

    /** The server's HTTP dates have whole seconds: a later change must fall in a later second. */
    private static void nextSecond() throws InterruptedException {
        // 1100 ms is more than a second, so the next write lands in a later whole second.
        Thread.sleep(1100);
    }

    /**
     * The notes screen once the sync that opening it starts has ended (its last upload stores the
     * sync date), so that no sync of the empty list overlaps the ones a test starts.
     */
    private NotesMainActivity openNotesSynced() throws InterruptedException {
        // With the cloud login stored first, opening the notes screen starts a sync.
        EPIMApplication.setLoginCloud(app, "user1", "secret");
        NotesMainActivity notes = Robolectric.buildActivity(NotesMainActivity.class).setup().get();
        waitFor(() -> pref("note_preference", "nt_pref_key_last_sync_date_cloud_files") > 0);
        nextSecond();
        return notes;
    }

    /** [csv] with the row of [id] given a new [column] value and a LastChanged of now. */
    private static String editRow(String csv, long id, String column, String value) throws Exception {
        // A leading byte order mark is dropped so the header's first name parses; the returned
        // text has none.
        String text = csv.startsWith("\uFEFF") ? csv.substring(1) : csv;
        try (CSVParser parser = new CSVParser(new StringReader(text),
                CSVFormat.DEFAULT.withFirstRecordAsHeader().withDelimiter(';'))) {
            for (CSVRecord record : parser) {
                // The first column holds the row's id.
                if (record.get(0).equals(String.valueOf(id))) {
                    String now = EPIMFormat.toEPIMDateString(new Date(), "GMT");
                    // LastChanged becomes now in the app's GMT date format, and then the column's
                    // old value becomes the new one.
                    return text.replace(record.get("LastChanged"), now).replace(record.get(column), value);
                }
            }
        }
        // A missing row fails the test, with the whole CSV in the message.
        throw new AssertionError("no row " + id + " in " + csv);
    }

    private static void typeInto(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    @Test
    public void loginChecksTheAccountWithATestFileStoresItAndTheDrawerLogsOut() throws Exception {
        EpimMainActivity home = Robolectric.buildActivity(EpimMainActivity.class).setup().get();
        // The login button shows the cloud login dialog as a DialogFragment tagged with its
        // class's simple name.
        home.findViewById(R.id.button_login).performClick();
        idle();
        DialogFragment fragment = (DialogFragment) home.getSupportFragmentManager()
                .findFragmentByTag(LoginEPIMCloudDialog.class.getSimpleName());
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        View root = dialog.getWindow().getDecorView();

        typeInto(root, R.id.username_edit, "user1");
        typeInto(root, R.id.password, "wrong");
        // A wrong password must show the error text and leave the app logged out; the check runs
        // in the background, so the test waits for the text.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> root.findViewById(R.id.error_text).getVisibility() == View.VISIBLE);
        assertFalse(EPIMApplication.isLoggedCloud(app));

        typeInto(root, R.id.password, "secret");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> EPIMApplication.isLoggedCloud(app));

        // A successful login writes test.chk to the account and deletes it again, leaving no file
        // behind.
        assertTrue(server.getRequests().contains("PUT user1/test.chk"));
        assertTrue(server.getRequests().contains("DELETE user1/test.chk"));
        assertFalse(server.exists("user1/test.chk"));
        // The password is kept in note_preference.
        assertEquals("secret", app.getSharedPreferences("note_preference", Context.MODE_PRIVATE)
                .getString("nt_pref_key_epim_cloud_password", null));

        // logout: the drawer's cloud switch turned off
        SwitchCompat cloud = home.findViewById(R.id.cloud_state);
        // Turning the switch on first makes turning it off a real change, which logs the app out.
        cloud.setChecked(true);
        cloud.setChecked(false);
        assertFalse(EPIMApplication.isLoggedCloud(app));
    }

    @Test
    public void loginCheckAnsweringAfterARotationOrInTheBackgroundKeepsTheScreen() throws Exception {
        ActivityController<EpimMainActivity> controller = Robolectric.buildActivity(EpimMainActivity.class).setup();
        controller.get().findViewById(R.id.button_login).performClick();
        idle();
        // The dialog is looked up by this tag again after the rebuild, in the new activity's
        // fragment manager.
        String tag = LoginEPIMCloudDialog.class.getSimpleName();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) controller.get().getSupportFragmentManager()
                .findFragmentByTag(tag)).getDialog();
        typeInto(dialog.getWindow().getDecorView(), R.id.username_edit, "user1");
        typeInto(dialog.getWindow().getDecorView(), R.id.password, "wrong");
        // the server answers only once the screen has turned
        synchronized (server) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            controller.recreate();
        }
        // Once the PUT is logged the check has reached the server; the dialog must then still
        // exist in the rebuilt activity.
        waitFor(() -> server.getRequests().contains("PUT user1/test.chk"));

        dialog = (AlertDialog) ((DialogFragment) controller.get().getSupportFragmentManager()
                .findFragmentByTag(tag)).getDialog();
        typeInto(dialog.getWindow().getDecorView(), R.id.username_edit, "user1");
        typeInto(dialog.getWindow().getDecorView(), R.id.password, "secret");
        // and now only once the app is in the background
        synchronized (server) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Pausing and stopping while the server is held puts the app in the background before
            // the server can answer.
            controller.pause().stop();
        }
        waitFor(() -> EPIMApplication.isLoggedCloud(app));
        controller.restart().resume();
        idle();
        // After the login succeeds in the background and the screen comes back, the login dialog
        // is gone.
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag(tag));
    }

    private static Note note(String title) {
        // A linear search over all notes: the first note with the title, or null when there is
        // none.
        for (Note note : DBNotesHelper.getInstance(RuntimeEnvironment.getApplication()).getNoteRepository().get()) {
            if (title.equals(note.getTitle())) {
                return note;
            }
        }
        return null;
    }

    /** Runs the note editor that [open] starts from the notes screen, lets [act] work in it and hands its result back. */
    private static void inEditor(NotesMainActivity notes, Runnable open, Consumer<NoteEditActivity> act) {
        // open must start the editor for a result; its intent is taken from the notes screen's
        // shadow.
        open.run();
        Intent intent = shadowOf(notes).getNextStartedActivityForResult().intent;
        NoteEditActivity editor = Robolectric.buildActivity(NoteEditActivity.class, intent).setup().get();
        idle();
        act.accept(editor);
        idle();
        // Finishing the editor and passing its result code and intent to receiveResult runs the
        // notes screen's result handling, as a return from the editor would.
        editor.finish();
        shadowOf(notes).receiveResult(intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
    }

    private static void writeNote(NotesMainActivity notes, String title, String text) {
        inEditor(notes, () -> notes.findViewById(R.id.notes_fab).performClick(), editor -> {
            ((EditText) editor.findViewById(R.id.title)).setText(title);
            ViewPager pager = editor.findViewById(R.id.note_sheet_pager);
            ((RTEditText) pager.findViewWithTag(0)).getText().append(text);
            // clickMenuItem returns false when no handler took the item, so the assert makes sure
            // done was handled.
            assertTrue(shadowOf(editor).clickMenuItem(R.id.done));
        });
    }

    /** A tap on the note's row in the shown notebook, which opens it in the editor. */
    private static void tapNote(NotesMainActivity notes, String title) {
        ListView list = notes.findViewById(R.id.treeViewList);
        for (int i = 0; i < list.getCount(); i++) {
            // Every row with the title is clicked, not only the first.
            if (title.equals(((Note) list.getItemAtPosition(i)).getTitle())) {
                // performItemClick gets a newly made row view for the position and the adapter's
                // id for it.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
            }
        }
    }

    /** [csv] without the rows whose first column is [id]. */
    private static byte[] dropRow(String csv, long id) {
        // Lines are split on CRLF and kept unless they start with the id and a semicolon, so id 90
        // drops a line starting 90; but not one starting 901; and the rest are rejoined with CRLF,
        // ending in one. A byte order mark stays on the header line.
        return Arrays.stream(csv.split("\r\n")).filter(line -> !line.startsWith(id + ";"))
                .collect(Collectors.joining("\r\n", "", "\r\n")).getBytes(StandardCharsets.UTF_8);
    }

    /** The global id of the first sheet of the note titled [title]. */
    private static long sheetOf(String title) {
        return DBNotesHelper.getInstance(RuntimeEnvironment.getApplication()).getSheetRepository()
                .get("indexfield ASC", new SheetByNoteId(note(title).getId())).get(0).getGlobalId();
    }

    @Test
    public void notesGoUpAsCsvAndHtmlAndAServerRenameComesDown() throws Exception {
        NotesMainActivity notes = openNotesSynced();
        writeNote(notes, "Groceries", "Milk");
        // wait for the sync that carries the saved note
        waitFor(() -> pref("note_preference", "nt_pref_key_last_sync_date_cloud_files") > 0
                && server.exists("user1/Notes.csv") && server.getText("user1/Notes.csv").contains("Groceries")
                && server.exists("user1/NoteTabs.csv") && note("Groceries") != null
                && server.getText("user1/NoteTabs.csv").contains(String.valueOf(note("Groceries").getGlobalId())));

        // The global id is read once the note is stored and uploaded; the rename below must keep
        // it.
        long globalId = note("Groceries").getGlobalId();
        assertTrue(server.getText("user1/Notes.csv").contains("Groceries"));
        assertNotNull(server.getText("user1/NoteTrees.csv"));
        assertTrue(server.getText("user1/NoteTabs.csv").contains(String.valueOf(globalId)));
        // Each sheet also goes up as an HTML file under Notes/.
        assertTrue(server.getRequests().stream().anyMatch(r -> r.startsWith("PUT user1/Notes/") && r.endsWith(".html")));

        // The server edit must fall in a later second than the upload for its LastChanged to be
        // newer.
        nextSecond();
        // As another device would, the note's row gets the title Shopping and a LastChanged of
        // now.
        server.putFile("user1/Notes.csv", editRow(server.getText("user1/Notes.csv"), globalId, "Title", "Shopping")
                .getBytes(StandardCharsets.UTF_8));
        broadcast(NotesMainActivity.ACTION_START_SYNC);
        waitFor(() -> note("Shopping") != null);
        // The renamed note is the same note, with its global id unchanged.
        assertEquals(globalId, note("Shopping").getGlobalId());
    }

    @Test
    public void aNoteDeletedOnEitherSideGoesFromTheOther() throws Exception {
        NotesMainActivity notes = openNotesSynced();
        writeNote(notes, "Groceries", "Milk");
        writeNote(notes, "Errands", "Post");
        // Both notes and their sheets must be uploaded first; NoteTabs.csv lists sheets by their
        // global ids.
        waitFor(() -> pref("note_preference", "nt_pref_key_last_sync_date_cloud_files") > 0 && note("Errands") != null
                && server.exists("user1/NoteTabs.csv") && server.getText("user1/NoteTabs.csv").contains(String.valueOf(sheetOf("Errands"))));
        long sheet = sheetOf("Groceries");
        // Each sheet's HTML file is named after the sheet's global id.
        assertTrue(server.exists("user1/Notes/" + sheet + ".html"));

        // deleted in the editor: the note leaves Notes.csv and its sheet's HTML file goes
        inEditor(notes, () -> tapNote(notes, "Groceries"), editor -> {
            assertTrue(shadowOf(editor).clickMenuItem(R.id.action_delete));
            // The negative button is the one that confirms the deletion here.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        });
        waitFor(() -> !server.exists("user1/Notes/" + sheet + ".html") && !server.getText("user1/Notes.csv").contains("Groceries"));

        // deleted on the server: another device uploads Notes.csv without the note's row
        nextSecond();
        // The row of Errands is dropped by its global id and the file uploaded as another device's
        // copy.
        server.putFile("user1/Notes.csv", dropRow(server.getText("user1/Notes.csv"), note("Errands").getGlobalId()));
        broadcast(NotesMainActivity.ACTION_START_SYNC);
        waitFor(() -> note("Errands") == null);
    }

    private Tree notebook(String title) {
        for (Tree tree : DBNotesHelper.getInstance(app).getTreeRepository().get()) {
            if (title.equals(tree.getTitle())) {
                return tree;
            }
        }
        return null;
    }

    private void noteAttachment(long globalId, String name, Note note) throws Exception {
        // Each file holds its own name as text, e.g. plan.txt contains plan.txt.
        File file = new File(app.getFilesDir(), name);
        Files.write(file.toPath(), name.getBytes(StandardCharsets.UTF_8));
        DBEpimHelper epim = DBEpimHelper.getInstance(app);
        // The attachment gets the given global id and the current time, and the ref ties it to the
        // note's global id.
        long id = epim.getAttachmentRepository().put(new Attachment(null, globalId, name, file.getPath(), System.currentTimeMillis(), null));
        epim.getAttachmentRefRepository().put(new AttachmentRef(null, id, globalId, note.getGlobalId()));
    }

    @Test
    public void notebooksSheetsAndAttachmentsDeletedOnEitherSideGoFromTheOther() throws Exception {
        NotesMainActivity notes = openNotesSynced();
        writeNote(notes, "Trip", "Pack");
        noteAttachment(901, "plan.txt", note("Trip"));
        noteAttachment(902, "map.txt", note("Trip"));
        // Two notebooks go straight into storage; the content-changed broadcast and the sync that
        // follows carry them.
        DBNotesHelper.getInstance(app).getTreeRepository().put(new Tree(null, null, "Work", 1, null), false);
        DBNotesHelper.getInstance(app).getTreeRepository().put(new Tree(null, null, "Old", 2, null), false);
        notes.sendBroadcast(new Intent("notes_content_changed"));
        broadcast(NotesMainActivity.ACTION_START_SYNC);
        // Waits until both attachments are on the server, the notebook list holds Old, the
        // attachment list holds map.txt and the sheet sync date is stored.
        waitFor(() -> server.exists("user1/NoteAttachments/902") && server.exists("user1/NoteTrees.csv")
                && server.getText("user1/NoteTrees.csv").contains("Old") && server.getText("user1/NoteAttachments.csv").contains("map.txt")
                && pref("note_preference", "nt_pref_key_last_sync_date_sheet") > 0);

        // in the app: an attachment deleted in the editor, a notebook from the menu
        inEditor(notes, () -> tapNote(notes, "Trip"), editor -> {
            LinearLayout rows = editor.findViewById(R.id.attachment_layout);
            for (int i = 0; i < rows.getChildCount(); i++) {
                // Each attachment row carries its Attachment as the tag, and only the row of
                // plan.txt is deleted.
                if ("plan.txt".equals(((Attachment) rows.getChildAt(i).getTag()).getFilename())) {
                    rows.getChildAt(i).findViewById(R.id.delete_attachment).performClick();
                }
            }
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        });
        ((ViewPager) notes.findViewById(R.id.main_view_pager)).setCurrentItem(1);
        idle();
        assertTrue(shadowOf(notes).clickMenuItem(R.id.menu_delete_tree));
        // Six seconds of looper time let the delayed notebook deletion run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // The app's deletions must reach the server: the file of attachment 901 and the row of
        // Work both go.
        waitFor(() -> !server.exists("user1/NoteAttachments/901") && !server.getText("user1/NoteTrees.csv").contains("Work"));

        // on the server: the note's sheet, the other attachment and the other notebook
        long sheet = sheetOf("Trip");
        nextSecond();
        // Three rows are dropped within the same second: the sheet of Trip, attachment 902 and
        // notebook Old.
        server.putFile("user1/NoteTabs.csv", dropRow(server.getText("user1/NoteTabs.csv"), sheet));
        server.putFile("user1/NoteAttachments.csv", dropRow(server.getText("user1/NoteAttachments.csv"), 902));
        server.putFile("user1/NoteTrees.csv", dropRow(server.getText("user1/NoteTrees.csv"), notebook("Old").getGlobalId()));
        broadcast(NotesMainActivity.ACTION_START_SYNC);
        waitFor(() -> notebook("Old") == null && attachment("map.txt") == null);
        // The only sheet of Trip is gone, so the note has no sheets left.
        assertTrue(DBNotesHelper.getInstance(app).getSheetRepository().get(new SheetByNoteId(note("Trip").getId())).isEmpty());
    }

    private static Password password(String title) {
        // Passwords come back as Object and are cast; the result is null when none has the title.
        for (Object p : DBPassHelper.getInstance(RuntimeEnvironment.getApplication()).getPasswordRepository().get()) {
            if (title.equals(((Password) p).getTitle())) {
                return (Password) p;
            }
        }
        return null;
    }

    private static String decrypt(byte[] data) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Decrypted with the cloud account's password, the same one the app logged in with.
        DAVSynCrypto.decryptStream(new ByteArrayInputStream(data), out, "secret");
        return out.toString("UTF-8");
    }


    private static String csvField(String csv, long id) throws Exception {
        String text = csv.startsWith("\uFEFF") ? csv.substring(1) : csv;
        try (CSVParser parser = new CSVParser(new StringReader(text),
                CSVFormat.DEFAULT.withFirstRecordAsHeader().withDelimiter(';'))) {
            for (CSVRecord record : parser) {
                if (record.get(0).equals(String.valueOf(id))) {
                    // Returns the FieldsHTML of the row whose first column is the id.
                    return record.get("FieldsHTML");
                }
            }
        }
        throw new AssertionError("no row " + id);
    }

    @Test
    public void passwordsGoUpEncryptedAndAServerChangeComesDown() throws Exception {
        PassMainActivity main = Robolectric.buildActivity(PassMainActivity.class,
                new Intent(app, PassMainActivity.class)).setup().get();
        View lock = main.getWindow().getDecorView();
        // The lock screen sets a master password, entered twice, and a hint, then unlocks.
        typeInto(lock, R.id.password_input, "master");
        typeInto(lock, R.id.password_input_2, "master");
        typeInto(lock, R.id.hint_input, "pet");
        lock.findViewById(R.id.login_button).performClick();
        idle();
        main.findViewById(R.id.fab_add_item).performClick();
        PassEditActivity editor = Robolectric.buildActivity(PassEditActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        View root = editor.getWindow().getDecorView();
        typeInto(root, R.id.pass_title_edit, "Bank");
        typeInto(root, R.id.pass_username_edit, "alice");
        typeInto(root, R.id.pass_password_edit, "s3cret");
        // Saved before any cloud login, so the first sync finds it already stored.
        shadowOf(editor).clickMenuItem(R.id.pass_edit_menu_save);
        idle();

        EPIMApplication.setLoginCloud(app, "user1", "secret");
        broadcast(PassMainActivity.ACTION_START_SYNC);
        // The sync has ended once RealPass holds its sync date.
        waitFor(() -> pref("RealPass", "rp_pref_key_last_sync_date_cloud_files") > 0);

        // PassEntries.csv is stored encrypted and must decrypt to text holding the typed title and
        // password.
        String entries = decrypt(server.getFile("user1/PassEntries.csv"));
        assertTrue(entries.contains("801=Bank"));
        assertTrue(entries.contains("803=s3cret"));
        // PassGroups.csv is read as raw bytes and PassFields.csv as text; both only have to exist.
        assertNotNull(server.getFile("user1/PassGroups.csv"));
        assertNotNull(server.getText("user1/PassFields.csv"));

        nextSecond();
        long globalId = password("Bank").getGlobalId();
        // Inside the row's FieldsHTML, Bank becomes Savings, and editRow also sets LastChanged to
        // now.
        String changed = editRow(entries, globalId, "FieldsHTML",
                csvField(entries, globalId).replace("801=Bank", "801=Savings"));
        ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
        // Encrypted again with the same account password before the upload, in the form the app
        // reads.
        DAVSynCrypto.encryptStream(new ByteArrayInputStream(changed.getBytes(StandardCharsets.UTF_8)), encrypted, "secret");
        server.putFile("user1/PassEntries.csv", encrypted.toByteArray());
        broadcast(PassMainActivity.ACTION_START_SYNC);
        waitFor(() -> password("Savings") != null);
        // The renamed entry keeps its global id.
        assertEquals(globalId, password("Savings").getGlobalId());
    }

    /** Hands the screens' requests to the sync service, as the system would. */
    private static void runStartedServices(Application app, DavService service) {
        Intent started;
        // Drains every service start the screens asked for; starts for any other service are
        // dropped.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (DavService.class.getName().equals(started.getComponent().getClassName())) {
                // Each DavService intent goes to onStartCommand on this thread, with no flags and
                // start id 1.
                service.onStartCommand(started, 0, 1);
            }
        }
        // The idle afterwards runs what the service posted to the main looper.
        idle();
    }

    private Attachment attachment(String fileName) {
        for (Attachment a : DBEpimHelper.getInstance(app).getAttachmentRepository().get()) {
            if (fileName.equals(a.getFilename())) {
                return a;
            }
        }
        return null;
    }

    /** A To-Do task "Report" with the attachment outline.txt (id 777), last changed at changed. */
    private ETask taskWithOutline(long changed) throws Exception {
        ETask task = new ETask(null, null);
        task.setSubject("Report");
        // The task is stored first, so it has the global id the attachment ref points at.
        DBTasksHelper.getInstance(app).addTask(task, false);
        File file = new File(app.getFilesDir(), "outline.txt");
        Files.write(file.toPath(), "outline".getBytes(StandardCharsets.UTF_8));
        DBEpimHelper epim = DBEpimHelper.getInstance(app);
        // changed becomes the attachment's time; one test backdates it by a minute.
        long attachmentId = epim.getAttachmentRepository().put(
                new Attachment(null, 777L, "outline.txt", file.getPath(), changed, null));
        epim.getAttachmentRefRepository().put(new AttachmentRef(null, attachmentId, 777L, task.getGlobalId()));
        return task;
    }

    @Test
    public void taskAttachmentsGoUpAfterTheRefreshAndAServerAttachmentComesDown() throws Exception {
        EPIMApplication.setLoginCloud(app, "user1", "secret");
        ETask task = taskWithOutline(System.currentTimeMillis());

        // Robolectric creates the service, and its binder is returned for binds naming DavService,
        // so the screens connect to this instance.
        DavService service = Robolectric.setupService(DavService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DavService.class), service.onBind(null));
        Robolectric.buildActivity(ToDoMainActivity.class).setup().get();
        idle();
        // The sync broadcast makes the To-Do screen ask for service work, which runStartedServices
        // delivers.
        broadcast(ToDoMainActivity.ACTION_START_SYNC);
        runStartedServices(app, service);
        waitFor(() -> pref("todo_preference", "td_pref_key_last_sync_date_caldav_attach") > 0);

        assertArrayEquals("outline".getBytes(StandardCharsets.UTF_8), server.getFile("user1/ToDoAttachments/777"));
        String csv = server.getText("user1/ToDoAttachments.csv");
        assertTrue(csv.contains("outline.txt"));

        nextSecond();
        server.putFile("user1/ToDoAttachments/778", "agenda".getBytes(StandardCharsets.UTF_8));
        // Another device's attachment 778 is added: its file, and a row of id, the task's global
        // id, now and file name appended to the list the app uploaded.
        server.putFile("user1/ToDoAttachments.csv", (csv + "778;" + task.getGlobalId() + ";"
                + EPIMFormat.toEPIMDateString(new Date(), "GMT") + ";agenda.txt\r\n").getBytes(StandardCharsets.UTF_8));
        broadcast(ToDoMainActivity.ACTION_START_SYNC);
        runStartedServices(app, service);
        waitFor(() -> attachment("agenda.txt") != null);
        // The downloaded file holds the server's bytes, and the outline attachment is still there.
        assertEquals("agenda", new String(Files.readAllBytes(new File(attachment("agenda.txt").getFilePath()).toPath()),
                StandardCharsets.UTF_8));
        assertNotNull(attachment("outline.txt"));
    }

    @Test
    public void eventAttachmentsGoUpAfterTheRefreshAndAServerAttachmentComesDown() throws Exception {
        EPIMApplication.setLoginCloud(app, "user1", "secret");
        EEvent event = new EEvent(app);
        event.setSubject("Review");
        // The event is stored first, so it has the global id the ref below uses.
        DBCalendarHelper.getInstance(app).addTask(event, new ArrayList<>());
        File file = new File(app.getFilesDir(), "slides.txt");
        Files.write(file.toPath(), "slides".getBytes(StandardCharsets.UTF_8));
        DBEpimHelper epim = DBEpimHelper.getInstance(app);
        long attachmentId = epim.getAttachmentRepository().put(
                new Attachment(null, 555L, "slides.txt", file.getPath(), System.currentTimeMillis(), null));
        epim.getAttachmentRefRepository().put(new AttachmentRef(null, attachmentId, 555L, event.getGlobalId()));

        DavService service = Robolectric.setupService(DavService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DavService.class), service.onBind(null));
        CalendarMainActivity calendar = Robolectric.buildActivity(CalendarMainActivity.class).setup().get();
        // Opening the calendar is enough to start the sync; no broadcast is sent here.
        runStartedServices(app, service);
        waitFor(() -> pref("calendar_preference", "cl_pref_key_last_sync_date_caldav_attach") > 0);

        assertArrayEquals("slides".getBytes(StandardCharsets.UTF_8), server.getFile("user1/TaskAttachments/555"));
        String csv = server.getText("user1/TaskAttachments.csv");
        assertTrue(csv.contains("slides.txt"));

        nextSecond();
        server.putFile("user1/TaskAttachments/556", "minutes".getBytes(StandardCharsets.UTF_8));
        server.putFile("user1/TaskAttachments.csv", (csv + "556;" + event.getGlobalId() + ";"
                + EPIMFormat.toEPIMDateString(new Date(), "GMT") + ";minutes.txt\r\n").getBytes(StandardCharsets.UTF_8));
        // The refresh menu item starts the second sync.
        assertTrue(shadowOf(calendar).clickMenuItem(R.id.op_menu_refresh));
        runStartedServices(app, service);
        waitFor(() -> attachment("minutes.txt") != null);
        assertEquals("minutes", new String(Files.readAllBytes(new File(attachment("minutes.txt").getFilePath()).toPath()),
                StandardCharsets.UTF_8));
        assertNotNull(attachment("slides.txt"));
    }

    @Test
    public void anEventSyncAfterAServerChangeKeepsTheAttachmentsOfToDoTasks() throws Exception {
        EPIMApplication.setLoginCloud(app, "user1", "secret");
        // The To-Do attachment is dated a minute back, earlier than both syncs.
        taskWithOutline(System.currentTimeMillis() - 60000);
        File file = new File(app.getFilesDir(), "outline.txt");

        DavService service = Robolectric.setupService(DavService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DavService.class), service.onBind(null));
        CalendarMainActivity calendar = Robolectric.buildActivity(CalendarMainActivity.class).setup().get();
        runStartedServices(app, service);
        waitFor(() -> pref("calendar_preference", "cl_pref_key_last_sync_date_caldav_attach") > 0);
        // Kept so the wait below can tell the second sync from the first.
        long firstSync = pref("calendar_preference", "cl_pref_key_last_sync_date_caldav_attach");

        // another device uploads the event attachment list again
        nextSecond();
        // Writing the same bytes again gives the list a later server time, since nextSecond came
        // first.
        server.putFile("user1/TaskAttachments.csv", server.getFile("user1/TaskAttachments.csv"));
        assertTrue(shadowOf(calendar).clickMenuItem(R.id.op_menu_refresh));
        runStartedServices(app, service);
        // Waits until the second sync has stored a later date.
        waitFor(() -> pref("calendar_preference", "cl_pref_key_last_sync_date_caldav_attach") > firstSync);
        assertNotNull(attachment("outline.txt"));
        // The To-Do attachment and its file must both survive the event sync.
        assertTrue(file.exists());
    }
}
