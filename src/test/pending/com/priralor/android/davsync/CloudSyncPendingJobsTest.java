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
    // Only the test methods: they move into CloudSyncJobsTest once green, and call its set-up and helpers.

    @Test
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
}
