// Pending: only passwordsGoUpEncryptedAndAServerChangeComesDown waits here. The passwords cloud sync encrypts
// PassEntries.csv/PassGroups.csv through SimpleCrypto, whose seed is blank in the source (a key-like constant that
// stays as it is). The other tests run from src/test/java/.../CloudSyncJobsTest.
package com.priralor.android.davsync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.onegravity.rteditor.RTEditText;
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
import org.junit.Ignore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.function.BooleanSupplier;

import davserver.DavServer;

/**
 * The cloud jobs against the stand-in WebDAV server on loopback (the "davsync.server" setting):
 * the login check, and for notes, passwords and task attachments a sync up, a change made on the
 * server as another device would, and a second sync that brings it into the app's database.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncPendingJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private DavServer server;

    @Before
    public void startServer() throws Exception {
        // The database helpers and their repositories are statics that outlive a test's application.
        for (Class<?> helper : new Class<?>[]{DBEpimHelper.class, DBNotesHelper.class, DBTasksHelper.class, DBPassHelper.class,
                com.priralor.android.calendar.database.DBCalendarHelper.class}) {
            for (java.lang.reflect.Field field : helper.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (java.lang.reflect.Modifier.isStatic(modifiers) && !java.lang.reflect.Modifier.isFinal(modifiers)
                        && !field.getType().isPrimitive() && !field.getType().isArray() && !field.getType().getSimpleName().equals("Cupboard")) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        server = new DavServer();
        server.addAccount("user1", "secret");
        System.setProperty(HttpClient.SERVER_PROPERTY, server.start());
    }

    @After
    public void stopServer() {
        System.clearProperty(HttpClient.SERVER_PROPERTY);
        server.stop();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the background sync has done what [done] checks. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            Thread.sleep(20);
        }
        idle();
    }

    private long pref(String file, String key) {
        return app.getSharedPreferences(file, Context.MODE_PRIVATE).getLong(key, 0);
    }

    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
        idle();
    }

    /** The server's HTTP dates have whole seconds: a later change must fall in a later second. */
    private static void nextSecond() throws InterruptedException {
        Thread.sleep(1100);
    }

    /** [csv] with the row of [id] given a new [column] value and a LastChanged of now. */
    private static String editRow(String csv, long id, String column, String value) throws Exception {
        String text = csv.startsWith("\uFEFF") ? csv.substring(1) : csv;
        try (CSVParser parser = new CSVParser(new StringReader(text),
                CSVFormat.DEFAULT.withFirstRecordAsHeader().withDelimiter(';'))) {
            for (CSVRecord record : parser) {
                if (record.get(0).equals(String.valueOf(id))) {
                    String now = EPIMFormat.toEPIMDateString(new Date(), "GMT");
                    return text.replace(record.get("LastChanged"), now).replace(record.get(column), value);
                }
            }
        }
        throw new AssertionError("no row " + id + " in " + csv);
    }

    private static void typeInto(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    private static Note note(String title) {
        for (Note note : DBNotesHelper.getInstance(RuntimeEnvironment.getApplication()).getNoteRepository().get()) {
            if (title.equals(note.getTitle())) {
                return note;
            }
        }
        return null;
    }

    private static Password password(String title) {
        for (Object p : DBPassHelper.getInstance(RuntimeEnvironment.getApplication()).getPasswordRepository().get()) {
            if (title.equals(((Password) p).getTitle())) {
                return (Password) p;
            }
        }
        return null;
    }

    private static String decrypt(byte[] data) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DAVSynCrypto.decryptStream(new ByteArrayInputStream(data), out, "secret");
        return out.toString("UTF-8");
    }

    @Test
    @Ignore("DAVSynCrypto's password-check digest name is blank in the source (a hidden string),"
            + " so PassEntries.csv and PassGroups.csv cannot be encrypted or read")
    public void passwordsGoUpEncryptedAndAServerChangeComesDown() throws Exception {
        PassMainActivity main = Robolectric.buildActivity(PassMainActivity.class,
                new Intent(app, PassMainActivity.class)).setup().get();
        View lock = main.getWindow().getDecorView();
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
        shadowOf(editor).clickMenuItem(R.id.pass_edit_menu_save);
        idle();

        EPIMApplication.setLoginCloud(app, "user1", "secret");
        broadcast(PassMainActivity.ACTION_START_SYNC);
        waitFor(() -> pref("RealPass", "rp_pref_key_last_sync_date_cloud_files") > 0);

        String entries = decrypt(server.getFile("user1/PassEntries.csv"));
        assertTrue(entries.contains("801=Bank"));
        assertTrue(entries.contains("803=s3cret"));
        assertNotNull(server.getFile("user1/PassGroups.csv"));
        assertNotNull(server.getText("user1/PassFields.csv"));

        nextSecond();
        long globalId = password("Bank").getGlobalId();
        String changed = editRow(entries, globalId, "FieldsHTML",
                csvField(entries, globalId).replace("801=Bank", "801=Savings"));
        ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
        DAVSynCrypto.encryptStream(new ByteArrayInputStream(changed.getBytes(StandardCharsets.UTF_8)), encrypted, "secret");
        server.putFile("user1/PassEntries.csv", encrypted.toByteArray());
        broadcast(PassMainActivity.ACTION_START_SYNC);
        waitFor(() -> password("Savings") != null);
        assertEquals(globalId, password("Savings").getGlobalId());
    }

    private static String csvField(String csv, long id) throws Exception {
        String text = csv.startsWith("\uFEFF") ? csv.substring(1) : csv;
        try (CSVParser parser = new CSVParser(new StringReader(text),
                CSVFormat.DEFAULT.withFirstRecordAsHeader().withDelimiter(';'))) {
            for (CSVRecord record : parser) {
                if (record.get(0).equals(String.valueOf(id))) {
                    return record.get("FieldsHTML");
                }
            }
        }
        throw new AssertionError("no row " + id);
    }

    /** Hands the screens' requests to the sync service, as the system would. */
    private static void runStartedServices(Application app, DavService service) {
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (DavService.class.getName().equals(started.getComponent().getClassName())) {
                service.onStartCommand(started, 0, 1);
            }
        }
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
}
