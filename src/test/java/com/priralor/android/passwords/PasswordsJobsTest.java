/*
 * Runs the password manager's user flows end to end under Robolectric, from the master password
 * and locking through groups, encrypted entries, preview, attachments, list actions, search, bulk
 * deletion, restore, master password change and the generator. Most tests begin with unlocked(),
 * which creates the master password "master" on the lock screen, then add entries through the
 * editor with addEntry and read rows back from the database with stored. Dialogs are reached
 * through ShadowDialog's latest dialog, and the main looper is idled after clicks so posted work
 * and listeners have run before any assertion.
 */
package com.priralor.android.passwords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.viewpager.widget.ViewPager;

import com.priralor.android.essentialpim.AppSingletons;
import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.SQLiteBaseObjectRepository;
import com.priralor.android.essentialpim.database.DBEpimHelper;
import com.priralor.android.essentialpim.models.AttachmentRef;
import com.priralor.android.essentialpim.crypto.SimpleCrypto;
import com.priralor.android.notes.NotesJobsTest;
import com.priralor.android.passwords.activities.LockableActivity;
import com.priralor.android.passwords.activities.PassEditActivity;
import com.priralor.android.passwords.activities.PassMainActivity;
import com.priralor.android.passwords.activities.PassPreferenceActivity;
import com.priralor.android.passwords.activities.PreviewPassActivity;
import com.priralor.android.passwords.activities.SearchActivity;
import com.priralor.android.passwords.backup.ImportExportPasswords;
import com.priralor.android.passwords.database.DBPassHelper;
import com.priralor.android.passwords.database.repository.PasswordRepository;
import com.priralor.android.passwords.fragments.PassPreferenceFragment;
import com.priralor.android.passwords.fragments.PasswordsFragment;
import com.priralor.android.passwords.fragments.PasswordsListFragment;
import com.priralor.android.passwords.managers.MasterPasswordManager;
import com.priralor.android.passwords.models.Group;
import com.priralor.android.passwords.models.Password;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The passwords jobs, from PassMainActivity's Intent (what EpimMainActivity's passwords button
 * sends), on entries made through the editor.
 */
@RunWith(RobolectricTestRunner.class)
public class PasswordsJobsTest {
    /**
     * The Robolectric application, the same object the static helpers fetch, so preferences and
     * database singletons seen here match theirs.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** An earlier test class leaves the app's statics behind: an unlocked master password shows no lock screen. */
    @Before
    public void forgetSingletons() throws Exception {
        AppSingletons.forget();
        // The copy list is static, so it outlives each test's fragments and is emptied here by
        // hand.
        PasswordsListFragment.sCopyPasswordList.clear();
    }

    /**
     * Builds PassMainActivity from an explicit Intent and takes it through setup to resumed; the
     * controller is returned so a test can later pause and resume it.
     */
    private static ActivityController<PassMainActivity> openPasswords() {
        return Robolectric.buildActivity(PassMainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PassMainActivity.class)).setup();
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /**
     * With confirm null only the password field is typed, as when a master password already
     * exists; otherwise the second field and hint are filled too, as when creating one. Idling
     * after the click lets anything the click posts run before callers check the lock screen.
     */
    private static void login(Activity activity, String password, String confirm, String hint) {
        View root = activity.getWindow().getDecorView();
        type(root, R.id.password_input, password);
        if (confirm != null) {
            type(root, R.id.password_input_2, confirm);
            type(root, R.id.hint_input, hint);
        }
        root.findViewById(R.id.login_button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Returns the lock screen fragment, or null once the activity is unlocked; tests read null as
     * unlocked.
     */
    private static Fragment lockFragment(AppCompatActivity activity) {
        return activity.getSupportFragmentManager().findFragmentByTag(LockableActivity.FRAGMENT_LOCK_TAG);
    }

    /**
     * Depth-first search that returns the first EditText in child order, or null if the tree holds
     * none; used for dialogs whose field id is not known here.
     */
    private static EditText firstEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = firstEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Confirms whichever dialog was shown last, first typing text into its first field when text
     * is not null. The two branches exist because the dialog may be an AppCompat AlertDialog or a
     * platform one, and their getButton methods live on unrelated classes.
     */
    private static void confirmLatestDialog(String text) {
        ShadowLooper.idleMainLooper(); // runs the show listener that sets the OK button's check
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (text != null) {
            firstEditText(dialog.getWindow().getDecorView()).setText(text);
        }
        if (dialog instanceof androidx.appcompat.app.AlertDialog) {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // Idles again so work posted by the positive button has run before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    /** Unlocked main screen (master password "master") on which addEntry saves entries. */
    public static PassMainActivity unlocked() {
        PassMainActivity main = openPasswords().get();
        // The matching confirmation and hint take the create path used when no master password
        // exists yet.
        login(main, "master", "master", "pet");
        return main;
    }

    /** The editor that the main screen's add button opens. */
    private static PassEditActivity newEntryEditor(PassMainActivity main) {
        // The add button starts the editor as a separate activity; its Intent is taken from the
        // shadow and relaunched, so the editor gets exactly the extras the main screen sent.
        main.findViewById(R.id.fab_add_item).performClick();
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(PassEditActivity.class.getName(), edit.getComponent().getClassName());
        return Robolectric.buildActivity(PassEditActivity.class, edit).setup().get();
    }

    public static void addEntry(PassMainActivity main, String title, String user, String pass) {
        PassEditActivity editor = newEntryEditor(main);
        View root = editor.getWindow().getDecorView();
        type(root, R.id.pass_title_edit, title);
        type(root, R.id.pass_username_edit, user);
        type(root, R.id.pass_password_edit, pass);
        shadowOf(editor).clickMenuItem(R.id.pass_edit_menu_save);
        // The assertion fails the test here if saving did not close the editor.
        assertTrue(editor.isFinishing());
    }

    /**
     * Scans every stored password for an exact title match and returns the first, or null, which
     * tests use to prove a deletion; the cast of the repository's result is unchecked, hence the
     * suppression.
     */
    @SuppressWarnings("unchecked")
    public static Password stored(String title) {
        for (Password p : (List<Password>) DBPassHelper.getInstance(RuntimeEnvironment.getApplication()).getPasswordRepository().get()) {
            if (title.equals(p.getTitle())) {
                return p;
            }
        }
        return null;
    }

    /** The preview of the stored entry with this title. */
    private static PreviewPassActivity openPreview(String title) {
        // The preview finds its entry through the password_id extra; if no row has this title,
        // stored returns null and this line throws.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreviewPassActivity.class).putExtra("password_id", stored(title).getId());
        return Robolectric.buildActivity(PreviewPassActivity.class, intent).setup().get();
    }

    /**
     * Moves the pager to the given page, idles so the pager creates that page's fragment, then
     * takes it from the adapter's registered fragments; in these tests page 0 is the password list
     * and page 1 the groups list.
     */
    private static Fragment page(PassMainActivity main, int position) {
        PasswordsFragment passwords = (PasswordsFragment) main.getSupportFragmentManager().findFragmentByTag("content_fragment");
        ViewPager pager = passwords.getView().findViewById(R.id.main_view_pager);
        pager.setCurrentItem(position);
        ShadowLooper.idleMainLooper();
        return ((com.priralor.android.passwords.adapters.PasswordsFragmentPagerAdapter) pager.getAdapter()).getRegisteredFragment(position);
    }

    @Test
    public void theMasterPasswordIsCreatedTwiceWithAHintAndThenUnlocks() throws Exception {
        PassMainActivity main = openPasswords().get();
        // A fresh start shows the lock screen first.
        assertNotNull(lockFragment(main));

        // A confirmation that differs from the password creates no master password.
        login(main, "master", "other", "pet");
        assertFalse(MasterPasswordManager.getInstance(context).passwordCreated());

        login(main, "master", "master", "pet");
        assertTrue(PassPreferenceFragment.checkMasterPassword(context, "master"));
        assertEquals("pet", PassPreferenceFragment.getHint(context));
        assertNull(lockFragment(main));
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("content_fragment") instanceof PasswordsFragment);

        // Resetting the manager drops the unlocked state, so a new activity asks again for the
        // saved password.
        MasterPasswordManager.reset();
        main = openPasswords().get();
        // A wrong password keeps the lock screen up and shows the saved hint in its label.
        login(main, "wrong", null, null);
        assertNotNull(lockFragment(main));
        assertTrue(((TextView) main.findViewById(R.id.password_label_hint)).getText().toString().contains("pet"));
        login(main, "master", null, null);
        assertNull(lockFragment(main));
    }

    @Test
    public void screenOffLocksWithoutATimeoutAndTheTimeoutLocksOnceItRunsOut() {
        ActivityController<PassMainActivity> controller = openPasswords();
        login(controller.get(), "master", "master", "");
        // Screen off with no timeout set must lock at the next pause and resume; the looper is
        // idled so the broadcast reaches its receiver first.
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        controller.pause().resume();
        assertNotNull(lockFragment(controller.get()));

        login(controller.get(), "master", null, null);
        assertNull(lockFragment(controller.get()));
        // A 60000 ms timeout with the stop time 61000 ms back puts the stop 1 s past the timeout,
        // so the next resume locks; the preferences file named here is the one these settings are
        // read from.
        context.getSharedPreferences("RealPass", Context.MODE_PRIVATE).edit()
                .putString(context.getString(R.string.pref_key_lock_timeout), "60000")
                .putLong(PassPreferenceFragment.TIME_STOPPED_PREF, System.currentTimeMillis() - 61000).commit();
        controller.pause().resume();
        assertNotNull(lockFragment(controller.get()));
    }

    @Test
    public void groupsAreAddedAndRenamedWithoutShiftingTheOthers() {
        PassMainActivity main = unlocked();
        // With the groups page current, the add button opens a name dialog, confirmed below with
        // the group name.
        page(main, 1);
        main.findViewById(R.id.fab_add_item).performClick();
        confirmLatestDialog("Work");
        main.findViewById(R.id.fab_add_item).performClick();
        confirmLatestDialog("Home");

        // Groups come back ordered by position; which name is first is not asserted, so both are
        // found by name.
        List<Group> groups = DBPassHelper.getInstance(context).getGroupRepository().get("position");
        assertEquals(2, groups.size());
        Group work = groups.get(0).getName().equals("Work") ? groups.get(0) : groups.get(1);
        Group home = work == groups.get(0) ? groups.get(1) : groups.get(0);
        // Home's position is kept to check that renaming Work leaves it where it was.
        int homePosition = home.getPosition();

        // The row popup's rename, as GroupsListFragment runs it.
        ((com.priralor.android.passwords.fragments.GroupsListFragment) page(main, 1))
                .onMenuItemClick(new org.robolectric.fakes.RoboMenuItem(R.id.rename), work);
        confirmLatestDialog("Office");

        // After the rename, Home keeps its position and Work carries the new name under the same
        // id.
        assertEquals(homePosition, DBPassHelper.getInstance(context).getGroupRepository().get(home.getId()).getPosition());
        assertEquals("Office", DBPassHelper.getInstance(context).getGroupRepository().get(work.getId()).getName());
    }

    @Test
    public void theEditorStoresTheEntryEncryptedWithTheMasterPassword() throws Exception {
        // The raw column differs from the typed value yet decrypts with the master password as
        // key, so the editor stored ciphertext.
        addEntry(unlocked(), "Bank", "alice", "s3cret");
        Password row = stored("Bank");
        assertNotEquals("s3cret", row.getPassword());
        assertEquals("s3cret", SimpleCrypto.decrypt("master", row.getPassword()));
        assertEquals("alice", SimpleCrypto.decrypt("master", row.getUsername()));
    }

    /** "€" is three UTF-8 bytes at or above 0x80: an odd count once gave SimpleCrypto a negative seed index. */
    @Test
    public void aMasterPasswordWithAEuroSignStoresAnEntryThatThePreviewDecrypts() {
        PassMainActivity main = openPasswords().get();
        // The master password is created here directly rather than through unlocked, so it holds
        // the euro sign.
        login(main, "Pa55€", "Pa55€", "money");
        assertNull(lockFragment(main));
        addEntry(main, "Bank", "alice", "s3cret-1");

        PreviewPassActivity preview = openPreview("Bank");
        assertEquals("alice", ((TextView) preview.findViewById(R.id.username)).getText().toString());
        // Tapping the password panel copies the decrypted password, which proves decryption under
        // this key.
        preview.findViewById(R.id.pnl_password).performClick();
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("s3cret-1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void thePreviewCopiesThePasswordClearsTheClipboardLaterAndDeletes() {
        addEntry(unlocked(), "Mail", "bob", "pa55");
        PreviewPassActivity preview = openPreview("Mail");
        assertEquals("bob", ((TextView) preview.findViewById(R.id.username)).getText().toString());

        preview.findViewById(R.id.pnl_password).performClick();
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("pa55", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Advancing the main looper by the configured clear timeout runs the delayed clear, after
        // which the clip holds empty text.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(PassPreferenceFragment.getClearClipboardTimeout(context)));
        assertEquals("", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        shadowOf(preview).clickMenuItem(R.id.mnu_view_delete);
        // DeleteDialog: the negative button deletes, the positive one cancels
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The row is gone from the database and the preview closes itself.
        assertNull(stored("Mail"));
        assertTrue(preview.isFinishing());
    }

    @Test
    public void anAttachmentAddedInTheEditorOpensAndGoesFromThePreview() throws Exception {
        // AsyncTask work now runs at once on the calling thread, so the attachment's background
        // steps finish within each click.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        PassEditActivity editor = newEntryEditor(unlocked());
        type(editor.getWindow().getDecorView(), R.id.pass_title_edit, "Bank");
        editor.findViewById(R.id.pass_attach_button).performClick();
        // The helper completes the file pick; the preview's label below shows the attached file as
        // plan.txt.
        NotesJobsTest.choosePlan(editor);
        shadowOf(editor).clickMenuItem(R.id.pass_edit_menu_save);

        PreviewPassActivity preview = openPreview("Bank");
        TextView attachments = preview.findViewById(R.id.txt_attachments);
        assertEquals("plan.txt", attachments.getText().toString());
        ((Spanned) attachments.getText()).getSpans(0, attachments.length(), ClickableSpan.class)[0].onClick(attachments);
        ShadowLooper.idleMainLooper();
        Dialog sheet = ShadowDialog.getLatestDialog();
        NotesJobsTest.openShareAndSavePlan(preview, sheet.findViewById(R.id.open), sheet.findViewById(R.id.share), sheet.findViewById(R.id.save));

        // As with the entry delete dialog, the negative button confirms; removing the only
        // attachment hides the attachments panel.
        sheet.findViewById(R.id.attachment_delete).performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, preview.findViewById(R.id.pnl_attachments).getVisibility());
    }

    @Test
    public void listSelectionIsDeletedOnceTheUndoBarCloses() {
        PassMainActivity main = unlocked();
        addEntry(main, "One", "u1", "p1");
        addEntry(main, "Two", "u2", "p2");
        // The broadcast makes the main screen reload, so the list holds both new entries before a
        // row is long-pressed.
        main.sendBroadcast(new Intent(PassMainActivity.ACTION_CONTENT_CHANGED));
        ShadowLooper.idleMainLooper();

        PasswordsListFragment list = (PasswordsListFragment) page(main, 0);
        ListView listView = list.getListView();
        // Calling the long-click listener directly on row 0 starts the action mode with that row
        // selected.
        listView.getOnItemLongClickListener().onItemLongClick(listView, listView.getChildAt(0), 0, listView.getItemIdAtPosition(0));
        assertNotNull(list.mActionMode);
        // Delete does not remove the row at once: it is still stored until the undo bar closes,
        // which 6 s of looper time lets happen.
        list.mActionMode.getMenu().performIdentifierAction(R.id.menu_delete, 0);
        assertNotNull(stored("One"));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertNull(stored("One"));
        // Only the selected entry goes; the other stays.
        assertNotNull(stored("Two"));
    }

    @Test
    public void sharingListEntriesLeavesThemEncryptedForCopyingThePassword() {
        PassMainActivity main = unlocked();
        addEntry(main, "One", "u1", "p1");
        main.sendBroadcast(new Intent(PassMainActivity.ACTION_CONTENT_CHANGED));
        ShadowLooper.idleMainLooper();

        PasswordsListFragment list = (PasswordsListFragment) page(main, 0);
        ListView listView = list.getListView();
        listView.getOnItemLongClickListener().onItemLongClick(listView, listView.getChildAt(0), 0, listView.getItemIdAtPosition(0));
        // Sending ends the action mode, so the row is long-pressed again before copying; the copy
        // must still give the plain password, so sending has to leave the listed entries encrypted
        // as copy expects them.
        list.mActionMode.getMenu().performIdentifierAction(R.id.menu_send, 0);
        listView.getOnItemLongClickListener().onItemLongClick(listView, listView.getChildAt(0), 0, listView.getItemIdAtPosition(0));
        list.mActionMode.getMenu().performIdentifierAction(R.id.menu_copy_pass, 0);
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("p1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void searchListsTheEntriesWhoseTitleMatches() {
        PassMainActivity main = unlocked();
        addEntry(main, "Shop", "carol", "x");
        addEntry(main, "Work", "dave", "y");
        // SearchActivity takes its query from the QUERY extra of an ACTION_SEARCH Intent; "Sho"
        // matches Shop and not Work, so one row is listed.
        Intent search = new Intent(context, SearchActivity.class).setAction(Intent.ACTION_SEARCH)
                .putExtra(SearchManager.QUERY, "Sho");
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, search).setup().get();
        // Idling lets the search started during setup fill the list before it is counted.
        ShadowLooper.idleMainLooper();
        ListView list = activity.findViewById(android.R.id.list);
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void aSearchTypedJustBeforeLeavingTheSearchScreenDoesNotRunAfterIt() {
        unlocked();
        Intent search = new Intent(context, SearchActivity.class).setAction(Intent.ACTION_SEARCH)
                .putExtra(SearchManager.QUERY, "Sho");
        ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class, search).setup();
        ShadowLooper.idleMainLooper();
        // Typing schedules a search, then the activity is destroyed before it runs; the test has
        // no assertion and passes only if the following second of looper time throws nothing.
        firstEditText(controller.get().getWindow().getDecorView()).setText("Wor");
        controller.pause().stop().destroy();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void searchKeepsTheWordsBeforeAQuotedPhrase() {
        PassMainActivity main = unlocked();
        addEntry(main, "Shop online", "carol", "x");
        addEntry(main, "Bank online", "dave", "y");
        Intent search = new Intent(context, SearchActivity.class).setAction(Intent.ACTION_SEARCH)
                .putExtra(SearchManager.QUERY, "Shop \"online\"");
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, search).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(1, ((ListView) activity.findViewById(android.R.id.list)).getAdapter().getCount());
    }

    @Test
    public void deletingAllPasswordsDropsTheAttachmentLinksOfEntriesPastTheFirst500() {
        PasswordRepository passwords = DBPassHelper.getInstance(context).getPasswordRepository();
        List<Password> rows = new ArrayList<>();
        // Counting 0 through 500 stores 501 rows, one past 500, so deleteAll must also reach
        // entries beyond the first 500.
        for (int i = 0; i <= 500; i++) {
            rows.add(new Password(null, null, "P" + i, null, null, null, null, 0));
        }
        passwords.put(rows);
        List<AttachmentRef> links = new ArrayList<>();
        for (Password row : passwords.get()) {
            // Each row gets an attachment link keyed by its global id; none may remain after
            // deleteAll.
            links.add(new AttachmentRef(null, 1, 1, row.getGlobalId()));
        }
        SQLiteBaseObjectRepository<AttachmentRef> refs = DBEpimHelper.getInstance(context).getAttachmentRefRepository();
        refs.put(links);

        passwords.deleteAll();
        assertEquals(0, refs.get().size());
    }

    /** An entry the cipher cannot read (not hex) is not restored, and the restore says so. */
    @Test
    public void aRestoreReportsAnEntryItCannotReadAndStoresTheOthers() throws Exception {
        addEntry(unlocked(), "Bank", "alice", "s3cret");
        PasswordRepository passwords = DBPassHelper.getInstance(context).getPasswordRepository();
        // This row is stored raw with the password "plain", bypassing the editor's encryption, so
        // it is the entry the restore cannot read.
        passwords.put(new Password(null, null, "Old", "plain", null, null, null, 0));
        File backup = new File(context.getCacheDir(), "passwords.json");
        // The same second argument is given to export and to import; the table is emptied so the
        // import restores into nothing.
        new ImportExportPasswords(context).exportToJson(backup, "");
        passwords.deleteAll();

        // Import throws IOException, yet Bank is back and still decrypts with master.
        assertThrows(IOException.class, () -> new ImportExportPasswords(context).importFromJson(backup, "", context.getCacheDir()));
        assertEquals("s3cret", SimpleCrypto.decrypt("master", stored("Bank").getPassword()));
    }

    /** Changes the master password to "changed" through the settings screen. */
    private void changeMasterPassword() {
        PassPreferenceActivity settings = Robolectric.buildActivity(PassPreferenceActivity.class,
                new Intent(context, PassPreferenceActivity.class)).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentById(R.id.layout_lockable_container);
        // Clicking this preference shows a dialog with new password, confirmation and hint fields,
        // filled in below.
        fragment.findPreference(context.getString(R.string.pref_key_change_master_password)).performClick();

        Dialog dialog = ShadowDialog.getLatestDialog();
        type(dialog.getWindow().getDecorView(), R.id.password, "changed");
        type(dialog.getWindow().getDecorView(), R.id.confirm_password, "changed");
        type(dialog.getWindow().getDecorView(), R.id.password_hint, "new hint");
        // Null leaves the typed fields as they are; the helper only presses OK and idles.
        confirmLatestDialog(null);
    }

    @Test
    public void changingTheMasterPasswordReencryptsEveryPassword() throws Exception {
        addEntry(unlocked(), "Bank", "alice", "s3cret");
        changeMasterPassword();

        // The new password now checks, and the entry was re-encrypted so it decrypts under it.
        assertTrue(PassPreferenceFragment.checkMasterPassword(context, "changed"));
        assertEquals("s3cret", SimpleCrypto.decrypt("changed", stored("Bank").getPassword()));
    }

    /** An entry the cipher cannot read (not hex) makes the change fail partway through the entries. */
    @Test
    public void aMasterPasswordChangeThatFailsPartwayLeavesEveryEntryUnderTheOldPassword() throws Exception {
        addEntry(unlocked(), "Bank", "alice", "s3cret");
        // The raw, unencrypted row makes the change fail partway through the entries.
        DBPassHelper.getInstance(context).getPasswordRepository().put(new Password(null, null, "Old", "plain", null, null, null, 0));
        changeMasterPassword();

        // The test expects the whole change to roll back: the old password still checks and Bank
        // still decrypts with it.
        assertTrue(PassPreferenceFragment.checkMasterPassword(context, "master"));
        assertEquals("s3cret", SimpleCrypto.decrypt("master", stored("Bank").getPassword()));
    }

    @Test
    public void theGeneratorButtonHandsItsPasswordToTheEditor() throws Exception {
        PassEditActivity editor = newEntryEditor(unlocked());
        // The generator button shows a generator view within the editor whose password_edit field
        // already holds a generated value; the yes menu item hands that value back.
        editor.findViewById(R.id.pass_generator_button).performClick();
        ShadowLooper.idleMainLooper();
        String generated = ((EditText) editor.findViewById(R.id.password_edit)).getText().toString();
        shadowOf(editor).clickMenuItem(R.id.yes_btn);
        ShadowLooper.idleMainLooper();

        // The editor's own password field now holds the generated value, and saving stores it
        // encrypted under master.
        assertEquals(generated, ((EditText) editor.findViewById(R.id.pass_password_edit)).getText().toString());
        type(editor.getWindow().getDecorView(), R.id.pass_title_edit, "Shop");
        shadowOf(editor).clickMenuItem(R.id.pass_edit_menu_save);
        assertEquals(generated, SimpleCrypto.decrypt("master", stored("Shop").getPassword()));
    }
}
