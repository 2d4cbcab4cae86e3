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
public class PasswordsJobsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void dropSingletons() throws Exception {
        MasterPasswordManager.reset();
        clearStatic(MasterPasswordManager.class, "instance");
        clearStatic(DBPassHelper.class, "instance");
        clearStatic(DBEpimHelper.class, "instance");
        PasswordsListFragment.sCopyPasswordList.clear();
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    private ActivityController<PassMainActivity> openPasswords() {
        return Robolectric.buildActivity(PassMainActivity.class, new Intent(context, PassMainActivity.class)).setup();
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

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

    private static Fragment lockFragment(AppCompatActivity activity) {
        return activity.getSupportFragmentManager().findFragmentByTag(LockableActivity.FRAGMENT_LOCK_TAG);
    }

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
        ShadowLooper.idleMainLooper();
    }

    /** Unlocked main screen (master password "master") on which addEntry saves entries. */
    private PassMainActivity unlocked() {
        PassMainActivity main = openPasswords().get();
        login(main, "master", "master", "pet");
        return main;
    }

    private void addEntry(PassMainActivity main, String title, String user, String pass) {
        main.findViewById(R.id.fab_add_item).performClick();
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(PassEditActivity.class.getName(), edit.getComponent().getClassName());
        PassEditActivity editor = Robolectric.buildActivity(PassEditActivity.class, edit).setup().get();
        View root = editor.getWindow().getDecorView();
        type(root, R.id.pass_title_edit, title);
        type(root, R.id.pass_username_edit, user);
        type(root, R.id.pass_password_edit, pass);
        shadowOf(editor).clickMenuItem(R.id.pass_edit_menu_save);
        assertTrue(editor.isFinishing());
    }

    @SuppressWarnings("unchecked")
    private Password stored(String title) {
        for (Password p : (List<Password>) DBPassHelper.getInstance(context).getPasswordRepository().get()) {
            if (title.equals(p.getTitle())) {
                return p;
            }
        }
        return null;
    }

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
        assertNotNull(lockFragment(main));

        login(main, "master", "other", "pet");
        assertFalse(MasterPasswordManager.getInstance(context).passwordCreated());

        login(main, "master", "master", "pet");
        assertTrue(PassPreferenceFragment.checkMasterPassword(context, "master"));
        assertEquals("pet", PassPreferenceFragment.getHint(context));
        assertNull(lockFragment(main));
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("content_fragment") instanceof PasswordsFragment);

        MasterPasswordManager.reset();
        main = openPasswords().get();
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
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        controller.pause().resume();
        assertNotNull(lockFragment(controller.get()));

        login(controller.get(), "master", null, null);
        assertNull(lockFragment(controller.get()));
        context.getSharedPreferences("RealPass", Context.MODE_PRIVATE).edit()
                .putString(context.getString(R.string.pref_key_lock_timeout), "60000")
                .putLong(PassPreferenceFragment.TIME_STOPPED_PREF, System.currentTimeMillis() - 61000).commit();
        controller.pause().resume();
        assertNotNull(lockFragment(controller.get()));
    }

    @Test
    public void groupsAreAddedAndRenamedWithoutShiftingTheOthers() {
        PassMainActivity main = unlocked();
        page(main, 1);
        main.findViewById(R.id.fab_add_item).performClick();
        confirmLatestDialog("Work");
        main.findViewById(R.id.fab_add_item).performClick();
        confirmLatestDialog("Home");

        List<Group> groups = DBPassHelper.getInstance(context).getGroupRepository().get("position");
        assertEquals(2, groups.size());
        Group work = groups.get(0).getName().equals("Work") ? groups.get(0) : groups.get(1);
        Group home = work == groups.get(0) ? groups.get(1) : groups.get(0);
        int homePosition = home.getPosition();

        // The row popup's rename, as GroupsListFragment runs it.
        ((com.priralor.android.passwords.fragments.GroupsListFragment) page(main, 1))
                .onMenuItemClick(new org.robolectric.fakes.RoboMenuItem(R.id.rename), work);
        confirmLatestDialog("Office");

        assertEquals(homePosition, DBPassHelper.getInstance(context).getGroupRepository().get(home.getId()).getPosition());
        assertEquals("Office", DBPassHelper.getInstance(context).getGroupRepository().get(work.getId()).getName());
    }
}
