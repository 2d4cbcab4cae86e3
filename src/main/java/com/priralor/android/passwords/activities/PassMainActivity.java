/*
 * Runs the passwords screen: it sets up the toolbar, the navigation drawer and an add button, then
 * puts a PasswordsFragment into content_frame under the tag "content_fragment", which every later
 * lookup here uses. Drawer picks and menu items are turned into starts of other activities. There
 * are two sync paths. cloudSync reads credentials from the "RealPass" preferences and hands them
 * to PasswordSyncManager. googleSync builds an OAuth2 credential for the stored account and starts
 * PassGoogleSyncTask. Both report through listeners that show or hide the progress bar and refresh
 * the tabs. Broadcast receivers, active from onStart to onStop, let other components ask for a
 * content refresh or a sync.
 */
package com.priralor.android.passwords.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.priralor.android.calendar.activities.CalendarMainActivity;
import com.priralor.android.contacts.activities.ContactsMainActivity;
import com.priralor.android.davsync.Credentials;
import com.priralor.android.davsync.HttpClient;
import com.priralor.android.davsync.PasswordSyncManager;
import com.priralor.android.epimsync.activities.PCSyncActivity;
import com.priralor.android.essentialpim.EPIMApplication;
import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.activities.EpimMainActivity;
import com.priralor.android.essentialpim.activities.EpimPreferenceActivity;
import com.priralor.android.essentialpim.activities.TagActivity;
import com.priralor.android.essentialpim.activities.UpgradeActivity;
import com.priralor.android.essentialpim.dataBaseRoom.data.EpimDB;
import com.priralor.android.essentialpim.dataBaseRoom.data.PassDB;
import com.priralor.android.essentialpim.dialogs.InputPasswordDialog;
import com.priralor.android.essentialpim.dialogs.LoginEPIMCloudDialog;
import com.priralor.android.essentialpim.fragments.NavigationDrawerFragment;
import com.priralor.android.essentialpim.managers.EPIMPasswordManager;
import com.priralor.android.essentialpim.managers.ProManager;
import com.priralor.android.essentialpim.managers.ThemeManager;
import com.priralor.android.notes.activities.NotesMainActivity;
import com.priralor.android.passwords.fragments.GroupsListFragment;
import com.priralor.android.passwords.fragments.PassPreferenceFragment;
import com.priralor.android.passwords.fragments.PasswordsFragment;
import com.priralor.android.passwords.fragments.PasswordsListFragment;
import com.priralor.android.passwords.managers.MasterPasswordManager;
import com.priralor.android.passwords.sync.PassGoogleSyncTask;
import com.priralor.android.todo.activities.ManageFieldsActivity;
import com.priralor.android.todo.activities.ToDoMainActivity;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

import dagger.hilt.android.AndroidEntryPoint;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.io.File;
import java.util.Collections;

import javax.inject.Inject;

@AndroidEntryPoint
public class PassMainActivity extends PassBaseActivity implements PasswordsListFragment
        .OnPasswordsListContentChangedListener, GroupsListFragment.OnGroupsListContentChangedListener,
        LoginEPIMCloudDialog.LoginDialogListener, NavigationDrawerFragment.NavigationDrawerCallbacks {

    public static final String TAG = "PassMainActivity";
    /**
     * Broadcast action for contentChangedReceiver, which either shows the lock screen or refreshes
     * the tabs.
     */
    public static final String ACTION_CONTENT_CHANGED = "pass_content_changed";
    /**
     * Broadcast action for syncStartReceiver, which starts both sync paths.
     */
    public static final String ACTION_START_SYNC = "pass_start_sync";

    private ProManager proManager;
    private DrawerLayout mDrawerLayout;
    private FloatingActionButton fab;
    private SmoothProgressBar progressBar;
    /**
     * Read from the "LAUNCH_FOR_RESULT_FROM_MAIN" extra in onCreate. When it is true, drawer
     * position 0 returns a "homeClicked" result to the caller instead of starting
     * EpimMainActivity.
     */
    private boolean launchedForResult = false;

    /**
     * Filled by Hilt during super.onCreate. Both databases are passed to PasswordSyncManager in
     * cloudSync.
     */
    @Inject
    public EpimDB epimDB;
    @Inject
    public PassDB passDB;

    //Views and Fragments
    public NavigationDrawerFragment mNavigationDrawerFragment;
    public Toolbar toolbar;

    /**
     * If the lock time has been reached, the lock fragment replaces the content and the add button
     * is hidden. Otherwise the tabs are refreshed and the button is shown again.
     */
    private BroadcastReceiver contentChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mPasswordManager.isLockTime()) {
                replaceToLockFragment();
                if (fab != null) {
                    fab.setVisibility(View.GONE);
                }
            } else {
                updateTabs();
                if (fab != null) {
                    fab.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    /**
     * onStart and onStop rewrite the first child TextView of every ViewPager page, so the page
     * labels show the sync status while the task runs.
     */
    private PassGoogleSyncTask.ProcessListener googleSyncListener = new PassGoogleSyncTask.ProcessListener() {
        @Override
        public void onStart() {
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("content_fragment");
            if (fragment != null && fragment instanceof PasswordsFragment) {
                ViewPager tabHost = fragment.getView().findViewById(R.id.main_view_pager);
                if (tabHost != null) {
                    for (int i = 0; i < tabHost.getChildCount(); i++) {
                        // The cast assumes the first child of every page is a TextView. A page
                        // with another layout throws here and is left unchanged, without any
                        // message.
                        try {
                            TextView view = (TextView) ((ViewGroup) tabHost.getChildAt(i)).getChildAt(0);
                            if (view != null) {
                                view.setText(getString(R.string.info_sync_in_progress_compact));
                            }
                        } catch (Exception e) {

                        }
                    }
                }
            }
        }

        @Override
        public void onStop(Integer result) {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("content_fragment");
            if (fragment != null && fragment instanceof PasswordsFragment) {
                ViewPager tabHost = fragment.getView().findViewById(R.id.main_view_pager);
                if (tabHost != null) {
                    for (int i = 0; i < tabHost.getChildCount(); i++) {
                        try {
                            TextView view = (TextView) ((ViewGroup) tabHost.getChildAt(i)).getChildAt(0);
                            if (view != null) {
                                view.setText(getString(R.string.tab_sync_now));
                            }
                        } catch (Exception e) {

                        }
                    }
                }
            }
            // A wrong-password result asks for the backup password and calls googleSync again with
            // the typed value. Any other result just refreshes the tabs.
            if (result == PassGoogleSyncTask.RESULT_WRONG_PASSWORD) {
                final InputPasswordDialog passwordDialog = new InputPasswordDialog(PassMainActivity.this, null);
                passwordDialog.setOnSetPasswordListener(new InputPasswordDialog.OnSetPasswordListener() {
                    @Override
                    public void onSetPassword(String password) {
                        passwordDialog.dismiss();
                        // An exception from the retried sync is shown as a long toast, not
                        // rethrown.
                        try {
                            googleSync(password);
                        } catch (Exception e) {
                            Toast.makeText(PassMainActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                        }
                    }
                });
                passwordDialog.setPasswordHint(getString(R.string.error_dav_backup_password));
                passwordDialog.setPasswordHintVisibility(View.VISIBLE);
                passwordDialog.show();
            } else {
                updateTabs();
            }
        }
    };

    /**
     * A failure hides the progress bar and shows the message as a toast unless the message is
     * empty. Unlike onStop, it does not refresh the tabs.
     */
    private PasswordSyncManager.ProcessListener cloudSyncListener = new PasswordSyncManager.ProcessListener() {
        @Override
        public void onFailure(@NonNull String msg) {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }

            if (!msg.isEmpty()) {
                Toast.makeText(PassMainActivity.this,
                        msg,
                        Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onStart() {
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onStop() {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            updateTabs();
        }
    };

    /**
     * Both paths are started, but only one of them can get past its checks. cloudSync returns when
     * no cloud login exists or a Google login exists, and googleSync returns when a cloud login
     * exists.
     */
    private BroadcastReceiver syncStartReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            cloudSync();
            googleSync(mPasswordManager.getGooglePassword());
        }
    };

    /**
     * Below Android 10 (Q), when write access is missing, this asks for read and write storage
     * with the cloud-sync request code and returns false. The answer arrives in
     * onRequestPermissionsResult, which calls cloudSync again. On Q and later it returns true
     * without checking.
     */
    private boolean checkStoragePermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(PassMainActivity.this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE}, EpimMainActivity.PERMISSIONS_REQUEST_READ_WRITE_EXTERNAL_FOR_SYNC_CLOUD);
            return false;
        }
        return true;
    }

    /**
     * With a cloud login already present, nothing happens. With a Google login, the user is asked
     * to remove it first, because cloudSync is skipped while a Google account is logged in.
     * Otherwise the login dialog is shown, and its result comes back through onLoginSet.
     */
    private void checkCloudLogin() {
        if (EPIMApplication.isLoggedCloud(this)) {
            return;
        }

        if (EPIMApplication.isLoggedGoogle(this)) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.info_premium_google)
                    .setNegativeButton(R.string.no, null)
                    .setPositiveButton(R.string.ok, this::removeGoogleAccountAndRecheck)
                    .show();
            return;
        }

        new LoginEPIMCloudDialog()
                .show(getSupportFragmentManager(), LoginEPIMCloudDialog.class.getSimpleName());
    }

    /**
     * Has the DialogInterface.OnClickListener signature so it can be passed as a method reference.
     * After the Google account is removed, it runs the check again so the cloud login dialog can
     * follow.
     */
    private void removeGoogleAccountAndRecheck(DialogInterface dialog, int which) {
        EPIMApplication.removeGoogleAccount(this);
        checkCloudLogin();
    }

    private static void hideViewOnClick(View promoView, View clickedView) {
        promoView.setVisibility(View.GONE);
    }

    private void hideViewAndCheckLogin(View promoView, View clickedView) {
        promoView.setVisibility(View.GONE);
        checkCloudLogin();
    }

    private void hideViewAndOpenLink(View promoView, View clickedView) {
        promoView.setVisibility(View.GONE);
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.epim_cloud_link))));
    }

    /**
     * Called from onStart, so the three buttons are bound again each time the activity becomes
     * visible. Every button hides the promo banner first. Then "start trial" starts the cloud
     * login flow and "details" opens the link stored in resources.
     */
    private void setupPromoViews() {
        View promoView = findViewById(R.id.promo_epim_cloud);
        EPIMApplication.updateThemePromo(promoView);
        findViewById(R.id.btn_promo_dismiss)
                .setOnClickListener(view -> hideViewOnClick(promoView, view));
        findViewById(R.id.btn_promo_start_trial)
                .setOnClickListener(view -> hideViewAndCheckLogin(promoView, view));
        findViewById(R.id.btn_promo_details)
                .setOnClickListener(view -> hideViewAndOpenLink(promoView, view));
    }

    /**
     * With a request code, the snackbar action asks for the storage permissions again. With null,
     * the system prompt would not appear, so the action opens this app's details page in system
     * settings instead. The negative request code means no result is delivered back.
     */
    private void showStoragePermissionSnackbar(final Integer requestCode) {
        final Activity activity = this;

        CoordinatorLayout coordinatorLayout = findViewById(R.id.main_content);
        Snackbar.make(coordinatorLayout, R.string.storage_permissions_needed,
                Snackbar.LENGTH_LONG).setAction(R.string.change_settings,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (requestCode != null) {
                            ActivityCompat.requestPermissions(activity,
                                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                        } else {
                            Intent intent = new Intent(
                                    "android.settings.APPLICATION_DETAILS_SETTINGS",
                                    Uri.parse("package:" + getPackageName()));
                            startActivityForResult(intent, -1);
                        }
                    }
                })
                .show();
    }

    /**
     * The cast assumes the tagged fragment is a PasswordsFragment. When no fragment has been
     * placed yet, this does nothing.
     */
    private void updateTabs() {
        PasswordsFragment passwordsFragment = (PasswordsFragment) getSupportFragmentManager().findFragmentByTag("content_fragment");
        if (passwordsFragment != null) {
            passwordsFragment.updateTabs();
        }
    }

    /**
     * Runs only with a cloud login, no Google login, and storage access. The permission check may
     * itself start a permission request and abort this call. If Credentials rejects the stored
     * name or password (both default to "") with IllegalArgumentException, the sync is skipped
     * without a message. A new HttpClient and PasswordSyncManager are built on every call, and
     * progress is reported to cloudSyncListener.
     */
    public void cloudSync() {
        if (!EPIMApplication.isLoggedCloud(this)
                || EPIMApplication.isLoggedGoogle(this)
                || !checkStoragePermission()) {
            return;
        }

        SharedPreferences settings = getSharedPreferences("RealPass", MODE_PRIVATE);
        Credentials credentials;
        try {
            credentials = new Credentials(settings.getString("rp_pref_key_epim_cloud_name",""),
                    settings.getString("rp_pref_key_epim_cloud_password",""));
        } catch (IllegalArgumentException e) {
            return;
        }

        HttpClient client = new HttpClient.Builder(this, credentials)
                .build();

        PasswordSyncManager passwordSyncManager = new PasswordSyncManager(passDB, epimDB, client,
                credentials, PassMainActivity.this);
        passwordSyncManager.tryUpdateData(cloudSyncListener);
    }

    /**
     * Hides the add button while the lock screen is shown, so no item can be added before
     * unlocking.
     */
    @Override
    void onLockScreenShown() {
        if (fab != null) {
            fab.setVisibility(View.GONE);
        }
    }

    /**
     * Puts a new PasswordsFragment under "content_fragment". If commit throws
     * IllegalStateException, for example after the activity state has been saved, the swap is
     * dropped and the add button stays as it was.
     */
    @Override
    void showContent() {
        try {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            PasswordsFragment content = new PasswordsFragment();
            fragmentTransaction.replace(R.id.content_frame, content, "content_fragment");
            fragmentTransaction.commit();
            if (fab != null) {
                fab.setVisibility(View.VISIBLE);
            }
        } catch (IllegalStateException e) {

        }
    }

    /**
     * Makes sure the app's external files directory exists. onCreate calls this only for that
     * effect. The boolean result of mkdirs is ignored, which covers the case where the directory
     * already exists.
     */
    public File getAppFilesExtDir() {
        File extFilesDir = getExternalFilesDir(null);
        extFilesDir.mkdirs();
        return extFilesDir;
    }

    /**
     * Slot 5 is this screen's own drawer entry. onResume selects the same index, and
     * onNavigationDrawerItemSelected has no branch for 5, so picking it does nothing.
     */
    @Override
    public int getNavigationDrawerPosition() {
        return 5;
    }

    /**
     * Skipped when a cloud login exists. It also does nothing, without a message, when the stored
     * account name is null or empty or the password is null. Example: account "a@x" with password
     * "p" and GET_ACCOUNTS granted builds a Drive-scoped credential for "a@x", then starts the
     * task on the application context with googleSyncListener.
     */
    public void googleSync(String password) {
        if (EPIMApplication.isLoggedCloud(this)) {
            return;
        }

        SharedPreferences settings = getSharedPreferences("RealPass", MODE_PRIVATE);
        String accountName = settings.getString("rp_pref_key_account", null);

        if (accountName != null && accountName.length() > 0 && password != null) {
            // Without GET_ACCOUNTS, point the user to the app settings
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
                showAccountPermissionSnackbar();
            } else {
                GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(this,
                        Collections.singleton("https://www.googleapis.com/auth/drive"));
                credential.setSelectedAccountName(accountName);
                PassGoogleSyncTask.tryUpdateData(getApplicationContext(), googleSyncListener, credential, password);
            }
        }
    }

    /**
     * A theme or language change recreates the activity. The recreate is posted 1 ms later, so it
     * runs after this callback has returned rather than inside it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                if (extras.getBoolean("theme_changed", false) ||
                        extras.getBoolean("language_changed", false)) {
                    Handler h = new Handler();
                    h.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            recreate();
                        }
                    }, 1);
                }
            }
        }
        // Code 33 comes from the sync-account menu item. Results for 33 and 112 are passed on to
        // the PasswordsFragment. After that, if an account is set but no last-sync account has
        // been recorded (null or ""), the first Google sync is started.
        if (requestCode == 33 || requestCode == 112) {
            PasswordsFragment passwordsFragment = (PasswordsFragment) getSupportFragmentManager().findFragmentByTag("content_fragment");
            if (passwordsFragment != null) {
                passwordsFragment.onActivityResult(requestCode, resultCode, intent);
            }
            SharedPreferences prefs = getSharedPreferences("RealPass", MODE_PRIVATE);
            String lastSyncAcc = prefs.getString("rp_pref_key_last_sync_account", null);
            String account = prefs.getString("rp_pref_key_account", null);
            if (account != null && (lastSyncAcc == null || lastSyncAcc.equals(""))) {
                googleSync(mPasswordManager.getGooglePassword());
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * An open drawer is closed and nothing else happens. Otherwise, with a lock timeout of 0 the
     * master password state is reset before going back; onDestroy applies the same rule.
     */
    @Override
    public void onBackPressed() {
        if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
            this.mDrawerLayout.closeDrawers();
        } else {
            if (PassPreferenceFragment.getLockTimeout(this) == 0) {
                MasterPasswordManager.reset();
            }
            super.onBackPressed();
        }
    }

    /**
     * Nothing happens when the cloud login dialog is cancelled.
     */
    @Override
    public void onCancel() {

    }

    /**
     * The theme is set before super.onCreate and setContentView so the inflated views use it. The
     * add button calls add() on the content fragment, but only when that fragment is a
     * PasswordsFragment.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(ThemeManager.getNoActionBarThemeRes());
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            launchedForResult = intent.getBooleanExtra("LAUNCH_FOR_RESULT_FROM_MAIN", false);
        }

        setContentView(R.layout.activity_passwords);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().show();

        setTitle(R.string.module_passwords_short);

        mNavigationDrawerFragment = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        mDrawerLayout = findViewById(R.id.drawer_layout);
        mNavigationDrawerFragment.setUp(R.id.navigation_drawer, mDrawerLayout, toolbar);

        fab = findViewById(R.id.fab_add_item);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment fragment = getSupportFragmentManager().findFragmentByTag("content_fragment");
                if (fragment != null && fragment instanceof PasswordsFragment) {
                    PasswordsFragment passwordsFragment = (PasswordsFragment) fragment;
                    passwordsFragment.add();
                }
            }
        });
        fab.show();
        proManager = ProManager.getInstanse(this.getApplicationContext());
        progressBar = findViewById(R.id.sync_progress_bar);

        getAppFilesExtDir();
    }

    @Override
    protected void onDestroy() {
        if (PassPreferenceFragment.getLockTimeout(this) == 0) {
            MasterPasswordManager.reset();
        }
        super.onDestroy();
    }

    /**
     * If no Google password is cached yet, it is loaded first, and then both syncs are tried.
     * Unlike onPasswordListContentChanged, this does not refresh the tabs first.
     */
    @Override
    public void onGroupsListContentChanged() {
        if (mPasswordManager.getGooglePassword() == null) {
            mPasswordManager.updatePassword();
        }
        googleSync(mPasswordManager.getGooglePassword());
        cloudSync();
    }

    /**
     * Saves the login and password from the dialog, then starts a cloud sync with them.
     */
    @Override
    public void onLoginSet(String login, String password) {
        EPIMApplication.setLoginCloud(this, login, password);
        cloudSync();
    }

    @Override
    public void onNavigationDrawerHeaderClick() {
        onBackPressed();
    }

    /**
     * Position 0 goes home. 1 to 4 and 6 switch to another module activity and end this one. 7 and
     * 8 open upgrade and preferences on top of this screen. 9 restarts EpimMainActivity in a
     * cleared task with the "Exit" extra and resets EPIMPasswordManager. Position 5 and unknown
     * positions do nothing.
     */
    @Override
    public void onNavigationDrawerItemSelected(int position) {
        Intent intent = null;
        if (position == 0) {
            // When this activity was launched for a result, going home means returning RESULT_OK
            // with "homeClicked" to the caller instead of starting EpimMainActivity.
            if (launchedForResult) {
                Intent homeIntent = new Intent();
                homeIntent.putExtra("homeClicked", true);
                setResult(Activity.RESULT_OK, homeIntent);
                finish();
            } else {
                intent = new Intent(this, EpimMainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
            return;
        }
        else if(position == 1) {
            intent = new Intent(this, CalendarMainActivity.class);
        }
        else if(position == 2) {
            intent = new Intent(this, ToDoMainActivity.class);
        }
        else if(position == 3) {
            intent = new Intent(this, NotesMainActivity.class);
        }
        else if(position == 4) {
            intent = new Intent(this, ContactsMainActivity.class);
        }
        else if(position == 6) {
            intent = new Intent(this, PCSyncActivity.class);
        }
        else if(position == 7) {
            startActivity(new Intent(this, UpgradeActivity.class));
            return;
        }
        else if(position == 8) {
            startActivity(new Intent(this, PassPreferenceActivity.class));
            return;
        }
        else if(position == 9) {
            intent = new Intent(this, EpimMainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("Exit", true);
            startActivity(intent);
            EPIMPasswordManager.reset();
            onBackPressed();
            finish();
            return;
        }
        if(intent != null) {
            EPIMApplication.sTerminateMainActivity = false;
            startActivity(intent);
            // If the drawer is still open, onBackPressed only closes it, so finish() is what
            // actually ends this activity.
            onBackPressed();
            finish();
        }
    }

    @Override
    public void onNavigationDrawerLoginSet() {
        cloudSync();
    }

    /**
     * dav_sync sends the user to the general preferences when the cloud name or password is empty,
     * and syncs otherwise. pass_sync_account uses request code 33, which onActivityResult handles.
     * The two items that use code 1 get only the theme and language check on return.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.settings) {
            startActivity(new Intent(this, PassPreferenceActivity.class));
            return true;
        }
        if (item.getItemId() == R.id.upgrade) {
            startActivity(new Intent(this, UpgradeActivity.class));
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            // REORDER_TO_FRONT brings an existing EpimMainActivity forward instead of creating a
            // new one, and then this screen goes back.
            Intent intent = new Intent(this, EpimMainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            onBackPressed();
            return true;
        }
        if (item.getItemId() == R.id.google_drive_sync) {
            googleSync(mPasswordManager.getGooglePassword());
            return true;
        }
        if (item.getItemId() == R.id.dav_sync) {
            SharedPreferences settings = getSharedPreferences("RealPass", MODE_PRIVATE);
            if (settings.getString("rp_pref_key_epim_cloud_name", "").isEmpty()
                    || settings.getString("rp_pref_key_epim_cloud_password", "").isEmpty()) {
                startActivity(new Intent(getApplicationContext(), EpimPreferenceActivity.class));
            } else {
                cloudSync();
            }
            return true;
        }
        if (item.getItemId() == R.id.pass_sync_account) {
            Intent intent = new Intent(getApplicationContext(), PassPreferenceActivity.class);
            intent.putExtra("action", "perform_select_sync_account");
            startActivityForResult(intent, 33);
            return true;
        }
        if (item.getItemId() == R.id.clear_recent_list) {
            startActivityForResult(new Intent(this, TagActivity.class), 1);
            return true;
        }
        if (item.getItemId() == R.id.pass_manage_fields) {
            Intent intent = new Intent(this, ManageFieldsActivity.class);
            intent.putExtra("module", 4);
            startActivityForResult(intent, 1);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Same flow as onGroupsListContentChanged, but the tabs are refreshed before the syncs start.
     */
    @Override
    public void onPasswordListContentChanged() {
        if (mPasswordManager.getGooglePassword() == null) {
            mPasswordManager.updatePassword();
        }
        updateTabs();
        googleSync(mPasswordManager.getGooglePassword());
        cloudSync();
    }

    /**
     * Removes the Google sync listener; onResume attaches it again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        PassGoogleSyncTask.setListener(null);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The upgrade item's visibility is changed only while the screen is unlocked. It is shown
        // only to users without the pro version.
        if (!mPasswordManager.isLockTime() && menu.findItem(R.id.upgrade) != null) {
            menu.findItem(R.id.upgrade).setVisible(!proManager.isPro());
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For the storage request, if a rationale should be shown, the snackbar offers to ask again
     * with the same code. If not, a denied first result means the system will not prompt again, so
     * the snackbar opens app settings. A grant, or an empty result, calls cloudSync, which checks
     * the permission again. Any other request code is passed on to the content fragment.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == EpimMainActivity.PERMISSIONS_REQUEST_READ_WRITE_EXTERNAL_FOR_SYNC_CLOUD) {
            // If request is cancelled, the result arrays are empty.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showStoragePermissionSnackbar(requestCode);
            } else {
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_DENIED)) {
                    showStoragePermissionSnackbar(null);
                } else {
                    cloudSync();
                }
            }
        } else {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("content_fragment");
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Marks drawer slot 5, this screen's own entry, as selected.
        mNavigationDrawerFragment.selectItemExt(5);
        PassGoogleSyncTask.setListener(googleSyncListener);
    }

    /**
     * The receivers are registered here and removed in onStop, so broadcasts act only while the
     * activity is visible. The promo banner is set up and the tabs are refreshed on every start.
     */
    @Override
    protected void onStart() {
        super.onStart();

        setupPromoViews();
        getSupportActionBar().show();
        registerReceiver(contentChangedReceiver, new IntentFilter(ACTION_CONTENT_CHANGED));
        registerReceiver(syncStartReceiver, new IntentFilter(ACTION_START_SYNC));
        updateTabs();
    }

    @Override
    protected void onStop() {
        unregisterReceiver(contentChangedReceiver);
        unregisterReceiver(syncStartReceiver);
        super.onStop();
    }

    /**
     * Called from googleSync when GET_ACCOUNTS is missing. The snackbar action opens this
     * package's app details page in system settings, where the user can grant the permission.
     */
    void showAccountPermissionSnackbar() {
        CoordinatorLayout coordinatorLayout = findViewById(R.id.main_content);
        Snackbar.make(coordinatorLayout, R.string.error_get_account_in_settings,
                Snackbar.LENGTH_LONG).setAction(R.string.open_settings,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", PassMainActivity.this.getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                    }
                })
                .show();
    }
}
