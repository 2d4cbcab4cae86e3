// Pending: saving a password entry encrypts it through SimpleCrypto, whose seed is blank in the source (a key-like constant that stays as it is), so encrypt throws ArrayIndexOutOfBoundsException; these five jobs fail until that is settled. The passing tests run from src/test/java/.../PasswordsJobsTest.
package com.priralor.android.passwords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.viewpager.widget.ViewPager;

import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.crypto.SimpleCrypto;
import com.priralor.android.essentialpim.database.DBEpimHelper;
import com.priralor.android.passwords.activities.LockableActivity;
import com.priralor.android.passwords.activities.PassEditActivity;
import com.priralor.android.passwords.activities.PassMainActivity;
import com.priralor.android.passwords.activities.PassPreferenceActivity;
import com.priralor.android.passwords.activities.PreviewPassActivity;
import com.priralor.android.passwords.activities.SearchActivity;
import com.priralor.android.passwords.database.DBPassHelper;
import com.priralor.android.passwords.fragments.PassPreferenceFragment;
import com.priralor.android.passwords.fragments.PasswordsFragment;
import com.priralor.android.passwords.fragments.PasswordsListFragment;
import com.priralor.android.passwords.managers.MasterPasswordManager;
import com.priralor.android.passwords.models.Group;
import com.priralor.android.passwords.models.Password;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

/**
 * The passwords jobs, from PassMainActivity's Intent (what EpimMainActivity's passwords button
 * sends), on entries made through the editor.
 */
@RunWith(RobolectricTestRunner.class)
public class PasswordsPendingJobsTest {
    // Only the test methods: they move into PasswordsJobsTest once green, and call its set-up and helpers.

    @Test
    public void theEditorStoresTheEntryEncryptedWithTheMasterPassword() throws Exception {
        addEntry(unlocked(), "Bank", "alice", "s3cret");
        Password row = stored("Bank");
        assertNotEquals("s3cret", row.getPassword());
        assertEquals("s3cret", SimpleCrypto.decrypt("master", row.getPassword()));
        assertEquals("alice", SimpleCrypto.decrypt("master", row.getUsername()));
    }

    @Test
    public void thePreviewCopiesThePasswordClearsTheClipboardLaterAndDeletes() {
        addEntry(unlocked(), "Mail", "bob", "pa55");
        Intent intent = new Intent(context, PreviewPassActivity.class).putExtra("password_id", stored("Mail").getId());
        PreviewPassActivity preview = Robolectric.buildActivity(PreviewPassActivity.class, intent).setup().get();
        assertEquals("bob", ((TextView) preview.findViewById(R.id.username)).getText().toString());

        preview.findViewById(R.id.pnl_password).performClick();
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("pa55", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(PassPreferenceFragment.getClearClipboardTimeout(context)));
        assertEquals("", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        shadowOf(preview).clickMenuItem(R.id.mnu_view_delete);
        // DeleteDialog: the negative button deletes, the positive one cancels
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(stored("Mail"));
        assertTrue(preview.isFinishing());
    }

    @Test
    public void listSelectionIsDeletedOnceTheUndoBarCloses() {
        PassMainActivity main = unlocked();
        addEntry(main, "One", "u1", "p1");
        addEntry(main, "Two", "u2", "p2");
        main.sendBroadcast(new Intent(PassMainActivity.ACTION_CONTENT_CHANGED));
        ShadowLooper.idleMainLooper();

        PasswordsListFragment list = (PasswordsListFragment) page(main, 0);
        ListView listView = list.getListView();
        listView.getOnItemLongClickListener().onItemLongClick(listView, listView.getChildAt(0), 0, listView.getItemIdAtPosition(0));
        assertNotNull(list.mActionMode);
        list.mActionMode.getMenu().performIdentifierAction(R.id.menu_delete, 0);
        assertNotNull(stored("One"));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertNull(stored("One"));
        assertNotNull(stored("Two"));
    }

    @Test
    public void searchListsTheEntriesWhoseTitleMatches() {
        PassMainActivity main = unlocked();
        addEntry(main, "Shop", "carol", "x");
        addEntry(main, "Work", "dave", "y");
        Intent search = new Intent(context, SearchActivity.class).setAction(Intent.ACTION_SEARCH)
                .putExtra(SearchManager.QUERY, "Sho");
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, search).setup().get();
        ShadowLooper.idleMainLooper();
        ListView list = activity.findViewById(android.R.id.list);
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void changingTheMasterPasswordReencryptsEveryPassword() throws Exception {
        addEntry(unlocked(), "Bank", "alice", "s3cret");
        PassPreferenceActivity settings = Robolectric.buildActivity(PassPreferenceActivity.class,
                new Intent(context, PassPreferenceActivity.class)).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentById(R.id.layout_lockable_container);
        fragment.findPreference(context.getString(R.string.pref_key_change_master_password)).performClick();

        Dialog dialog = ShadowDialog.getLatestDialog();
        type(dialog.getWindow().getDecorView(), R.id.password, "changed");
        type(dialog.getWindow().getDecorView(), R.id.confirm_password, "changed");
        type(dialog.getWindow().getDecorView(), R.id.password_hint, "new hint");
        confirmLatestDialog(null);

        assertTrue(PassPreferenceFragment.checkMasterPassword(context, "changed"));
        assertEquals("s3cret", SimpleCrypto.decrypt("changed", stored("Bank").getPassword()));
    }
}
