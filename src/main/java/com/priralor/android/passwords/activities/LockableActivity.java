/*
 * Base activity that hides its content behind a LockFragment whenever MasterPasswordManager
 * reports lock time, checking on create, pause and resume. Subclasses supply showContent and
 * onLockScreenShown; onLogin, the AuthenticationListener callback, removes the lock fragment and
 * shows the content. A screen receiver registered in each onStart and a check in onStop call
 * MasterPasswordManager.reset when the lock timeout is zero.
 */
package com.priralor.android.passwords.activities;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.managers.LanguageManager;
import com.priralor.android.essentialpim.managers.ThemeManager;
import com.priralor.android.passwords.fragments.LockFragment;
import com.priralor.android.passwords.fragments.PassPreferenceFragment;
import com.priralor.android.passwords.managers.MasterPasswordManager;

import java.util.List;

public abstract class LockableActivity extends AppCompatActivity implements LockFragment.AuthenticationListener {
    protected static final String TAG = "LockableActivity";

    public static final String FRAGMENT_LOCK_TAG = "lock_fragment";
    public static final String FRAGMENT_CONTENT_TAG = "content_fragment";

    public Toolbar mActionBarToolbar;
    protected MasterPasswordManager mPasswordManager;
    /**
     * When true, onPause, onResume and onStop skip locking; it is reset to false in onCreate and
     * onStart, so a subclass must set it again after each start.
     */
    protected boolean doNotLock;

    /**
     * Looks only at the most recent running task; true if its top activity belongs to another
     * package, false when the list is empty.
     */
    private boolean isOtherAppOnTop() {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(1);
        final boolean result;
        if (!taskList.isEmpty()) {
            ComponentName topActivity = taskList.get(0).topActivity;
            result = !topActivity.getPackageName().equals(getPackageName());
        } else {
            result = false;
        }
        return result;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LanguageManager.updateLanguage(newBase, null));
    }

    abstract void onLockScreenShown();

    abstract void showContent();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so the no-action-bar theme applies to the
        // inflated layout and the toolbar can act as the action bar.
        setTheme(ThemeManager.getNoActionBarThemeRes());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lockable);

        mActionBarToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mActionBarToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        loadActivityLabel();

        doNotLock = false;

        // Without a password manager the activity cannot decide whether to lock, so it shows the
        // error and finishes; the return keeps the null manager from being used below.
        try {
            mPasswordManager = MasterPasswordManager.getInstance(getApplicationContext());
        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        if (mPasswordManager.isLockTime()) {
            getSupportActionBar().hide();
            replaceToLockFragment();
        } else {
            getSupportActionBar().show();
            showContent();
        }
    }

    @Override
    protected void onDestroy() {
        try {
            // The receiver unregisters itself after its first broadcast, so it may already be gone
            // here; the IllegalArgumentException from unregistering it again is ignored.
            unregisterReceiver(screenReceiver);
        } catch (IllegalArgumentException e) {}
        super.onDestroy();
    }

    /**
     * Sets the title from the label resource declared for this activity, leaving the title
     * unchanged when that resource id is 0.
     */
    private void loadActivityLabel() {
        try {
            ActivityInfo ai = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
            int headerId = ai.labelRes;
            if (headerId != 0)
                setTitle(headerId);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLogin() {
        getSupportActionBar().show();
        mPasswordManager.updatePassword();
        // The lock fragment goes before the content is shown.
        Fragment lockFragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_LOCK_TAG);
        if (lockFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(lockFragment).commit();
        }
        showContent();
    }

    @Override
    protected void onPause() {
        // Locking here as well as in onResume puts the lock fragment up before the activity leaves
        // the foreground.
        if (mPasswordManager.isLockTime() && !doNotLock) {
            getSupportActionBar().hide();
            replaceToLockFragment();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mPasswordManager.isLockTime() && !doNotLock) {
            getSupportActionBar().hide();
            replaceToLockFragment();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // Registered on every start and removed by ScreenReceiver after its first screen on or off
        // event, so each start listens for a single event.
        registerReceiver(screenReceiver, filter);

        doNotLock = false;
    }

    @Override
    protected void onStop() {
        // All three conditions must hold: another package's activity is on top, the lock timeout
        // is 0, and doNotLock is false.
        if (isOtherAppOnTop() && PassPreferenceFragment.getLockTimeout(this) == 0 && !doNotLock) {
            MasterPasswordManager.reset();
        }
        super.onStop();
    }

    private BroadcastReceiver screenReceiver = new ScreenReceiver();

    /**
     * Reuses the tagged lock fragment if present, otherwise adds one to the container, and hides
     * the content fragment in the same transaction so both change together.
     */
    public void replaceToLockFragment() {
        LockFragment lockFragment = (LockFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_LOCK_TAG);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        if(lockFragment == null) {
            lockFragment = new LockFragment();// Add new fragment
            ft.add(R.id.layout_lockable_container, lockFragment, FRAGMENT_LOCK_TAG);
        } else {
            // Show old fragment
            ft.show(lockFragment);
        }
        // Hide content before show lock screen.
        Fragment contentFragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_CONTENT_TAG);
        if(contentFragment != null) {
            ft.hide(contentFragment);
        }

        // commit throws IllegalStateException once the activity state has been saved; the
        // exception is swallowed and onLockScreenShown is still called.
        try {
            ft.commit();
        } catch (java.lang.IllegalStateException e) {

        }
        onLockScreenShown();
    }

    /**
     * Acts only on screen off with a zero lock timeout; for any received action it then
     * unregisters the activity's receiver.
     */
    public class ScreenReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                // Drop the unlocked state at once when no lock timeout is set
                if (PassPreferenceFragment.getLockTimeout(context) == 0) {
                    MasterPasswordManager.reset();
                }
            } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
            }

            try {
                unregisterReceiver(screenReceiver);
            } catch (IllegalArgumentException e) {}
        }
    }
}
