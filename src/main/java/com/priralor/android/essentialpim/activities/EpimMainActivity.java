/*
 * Runs the app's home screen. It picks the language and theme, creates the notification channel
 * and sets up the navigation drawer. When the app lock is enabled it either shows a password and
 * fingerprint lock panel or lays out the buttons of the visible modules. Intent extras from
 * widgets or notifications are forwarded to module activities. A forwarded launch sets
 * EPIMApplication.sTerminateMainActivity, and onActivityResult reads it to finish this screen when
 * the module returns. onResume re-runs handleLaunchIntent through init() on every visit, and
 * onStop records the lock time that handleLaunchIntent later checks, so the lock and forwarding
 * logic depends on that order of lifecycle calls.
 */
package com.priralor.android.essentialpim.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.fingerprint.FingerprintManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.priralor.android.calendar.activities.CalendarMainActivity;
import com.priralor.android.calendar.activities.EventEditActivity;
import com.priralor.android.calendar.activities.PreviewEventActivity;
import com.priralor.android.calendar.fragments.CalendarPreferenceFragment;
import com.priralor.android.contacts.activities.ContactsMainActivity;
import com.priralor.android.contacts.fragments.ContactsPreferenceFragment;
import com.priralor.android.epimsync.activities.PCSyncActivity;
import com.priralor.android.epimsync.fragments.PCSyncPreferenceFragment;
import com.priralor.android.essentialpim.EPIMApplication;
import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.dialogs.LoginEPIMCloudDialog;
import com.priralor.android.essentialpim.dialogs.ProVersionDialog;
import com.priralor.android.essentialpim.dialogs.ReviewDialog;
import com.priralor.android.essentialpim.fragments.EpimPreferenceFragment;
import com.priralor.android.essentialpim.fragments.NavigationDrawerFragment;
import com.priralor.android.essentialpim.managers.EPIMPasswordManager;
import com.priralor.android.essentialpim.managers.LanguageManager;
import com.priralor.android.essentialpim.managers.ProManager;
import com.priralor.android.essentialpim.managers.ThemeManager;
import com.priralor.android.essentialpim.services.BackupService;
import com.priralor.android.essentialpim.services.GoogleBackupService;
import com.priralor.android.essentialpim.utils.FingerprintUiHelper;
import com.priralor.android.notes.activities.NoteEditActivity;
import com.priralor.android.notes.activities.NotesMainActivity;
import com.priralor.android.notes.fragments.NotesPreferenceFragment;
import com.priralor.android.passwords.activities.PassMainActivity;
import com.priralor.android.passwords.fragments.PassPreferenceFragment;
import com.priralor.android.todo.activities.PreviewTaskActivity;
import com.priralor.android.todo.activities.TaskEditActivity;
import com.priralor.android.todo.activities.ToDoMainActivity;
import com.priralor.android.todo.fragments.ToDoPreferenceFragment;
import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

/**
 * Acts as the callback target for the navigation drawer, the cloud login dialog and the
 * fingerprint helper, so those components call back into the methods below.
 */
public class EpimMainActivity extends AppCompatActivity
        implements NavigationDrawerFragment.NavigationDrawerCallbacks, LoginEPIMCloudDialog.LoginDialogListener,
        FingerprintUiHelper.Callback {

    public static final String TAG = "EpimMainActivity";

    /**
     * Names the extra handled by the unlocked branch of handleLaunchIntent. The lock screen leaves
     * this extra in place, so the pending launch still runs after the user unlocks.
     */
    public static final String LAUNCH_ACTIVITY = "launch_activity";
    /**
     * Names the extra that handleLaunchIntent checks before it checks the lock state. A module
     * named here is started whether or not the lock period has expired.
     */
    public static final String LAUNCH_MODULE = "launch_module";
    /**
     * Used as the request code for every forwarded launch. onActivityResult uses it to tell those
     * results apart from other requests.
     */
    public static final int LAUNCH_FROM_WIDGET = 50000;

    private static final String HOME_SCREEN_LABEL = "Home screen";

    /**
     * Looked up in onCreate. onResume and the data-updated receiver use it, so it must be set
     * before either of them runs.
     */
    public NavigationDrawerFragment mNavigationDrawerFragment;
    private DrawerLayout drawerLayout;
    private EditText passwordField;
    /**
     * Holds the theme that was applied in onCreate. onResume compares it with the current theme
     * and restarts the activity when they differ.
     */
    private ThemeManager.Theme theme;

    /**
     * Registered in onCreate and released in onDestroy. It stays null when onCreate returns early,
     * which is why onDestroy checks it before unregistering.
     */
    private BroadcastReceiver dataUpdateReceiver;
    /**
     * Set to null after it is unregistered, so a later registration guarded by the null check in
     * onCreate can succeed again.
     */
    private BroadcastReceiver screenReceiver;

    /**
     * Created only when the lock, fingerprint use and fingerprint hardware all apply. createKey
     * and initCipher therefore rely on that branch of onCreate having run first.
     */
    private KeyStore keyStore;
    private KeyGenerator keyGenerator;

    /**
     * Wraps the cipher that initCipher prepared with the DEFAULT_KEY_NAME key. It is handed to the
     * fingerprint helper each time listening starts.
     */
    private FingerprintManagerCompat.CryptoObject cryptoObject;
    /**
     * Stays null unless the fingerprint setup in onCreate succeeds. onPause, onResume and onError
     * each check it for null before using it.
     */
    private FingerprintUiHelper fingerprintHelper;
    /**
     * Keystore alias of the key that is created as invalidated by new biometric enrollment. Only
     * this key is used to initialise the fingerprint cipher.
     */
    public static final String DEFAULT_KEY_NAME = "default_key";
    /**
     * Keystore alias of a second key that is created without invalidation on enrollment.
     */
    public static final String KEY_NAME_NOT_INVALIDATED = "key_not_invalidated";

    private ProManager proManager;

    private EPIMPasswordManager passwordManager;

    private final static String UTM_SOURCE_KEY = "utm_source";

    /**
     * Of the request codes here, only PERMISSIONS_REQUEST_READ_WRITE_EXTERNAL_FOR_AUTO_BACKUP is
     * acted on in onRequestPermissionsResult.
     */
    public static final int PERMISSIONS_REQUEST_READ_WRITE_EXTERNAL_FOR_SYNC_CLOUD = 1004;
    public static final int PERMISSIONS_REQUEST_POST_NOTIFICATIONS = 1005;

    public final static int PERMISSIONS_REQUEST_READ_WRITE_EXTERNAL_FOR_AUTO_BACKUP = 84;

    /**
     * Channel id used by createNotificationChannel. The older id "epim_chanel" is deleted there in
     * its favour.
     */
    public final static String EPIM_CHANEL_ID = "epim_main_chanel";
    public final static String EPIM_CHANNEL_NAME = "EPIM main channel";

    @Override
    public int getNavigationDrawerPosition() {
        // Home is drawer position 0, the same index that onResume selects in the drawer.
        return 0;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context before the activity is set up, so every getString call in this
        // class resolves in the language chosen through LanguageManager.
        super.attachBaseContext(LanguageManager.updateLanguage(newBase, null));
    }

    /**
     * Checks for two backup triggers and starts at most one backup service per call. The periodic
     * trigger fires when the interval is positive and the time since the last auto backup exceeds
     * it. For example, an interval of 3600000 with the last backup 4000000 ms ago gives 4000000 >
     * 3600000, so BackupService starts. The Google trigger fires when the need-backup flag is set
     * and a backup account email is stored.
     */
    private void checkAutoBackup() {
        SharedPreferences preferences = getSharedPreferences("epim_preference", Context.MODE_PRIVATE);
        String autoBackupIntervalString = preferences.getString(getString(R.string.pref_auto_backup_key), "-1");
        // The stored interval must be a decimal string, because parseLong throws
        // NumberFormatException otherwise. The default "-1" turns the periodic trigger off.
        Objects.requireNonNull(autoBackupIntervalString);
        long autoBackupInterval = Long.parseLong(autoBackupIntervalString);
        boolean needBackup = preferences.getBoolean("epim_pref_key_need_backup", false);
        String backupAccountEmail = preferences.getString("epim_pref_key_backup_account", null);
        // Defaults to 0 when no backup is recorded, so any positive interval counts as elapsed on
        // the first check.
        long timeInMillis = preferences.getLong("epim_pref_key_last_auto_backup", 0);

        if ((autoBackupInterval > 0 && (System.currentTimeMillis() - timeInMillis) > autoBackupInterval) || (needBackup && !TextUtils.isEmpty(backupAccountEmail))) {
            // Below Android 10, a missing read or write storage permission blocks both backup
            // kinds. A grant under code 84 comes back through onRequestPermissionsResult, which
            // calls this method again.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q
                    && (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
                // When a rationale should be shown, a snackbar is displayed instead; its Grant
                // action makes the same request with the same code.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    showExternalStorageExplanation(PERMISSIONS_REQUEST_READ_WRITE_EXTERNAL_FOR_AUTO_BACKUP);
                } else {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            PERMISSIONS_REQUEST_READ_WRITE_EXTERNAL_FOR_AUTO_BACKUP);
                }
            } else if (autoBackupInterval > 0 && (System.currentTimeMillis() - timeInMillis) > autoBackupInterval) {
                Intent backupServiceIntent = new Intent(this, BackupService.class);
                // On Android 8.0 and later, startForegroundService expects the started service to
                // call startForeground promptly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(backupServiceIntent);
                } else {
                    startService(backupServiceIntent);
                }
            } else if (needBackup && !TextUtils.isEmpty(backupAccountEmail)) {
                Intent googleBackupService = new Intent(EpimMainActivity.this, GoogleBackupService.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(googleBackupService);
                } else {
                    startService(googleBackupService);
                }
            }
        }
    }

    private void init() {
        // Uses getIntent(), which onNewIntent updates. This makes init() handle the latest launch
        // intent, minus any extras already consumed.
        handleLaunchIntent(getIntent());
    }

    /**
     * Does nothing when a cloud login exists. With a Google login it first asks to remove that
     * account; removeGoogleAccount then calls this method again, which opens the cloud login
     * dialog if the Google login is gone.
     */
    private void showLoginPrompt() {
        if (EPIMApplication.isLoggedCloud(this)) {
            return;
        }

        if (EPIMApplication.isLoggedGoogle(this)) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.message_confirm_delete_google_account)
                    .setNegativeButton(R.string.no, null)
                    .setPositiveButton(R.string.yes, (dialog, which) -> removeGoogleAccount(dialog, which))
                    .show();

        } else {
            LoginEPIMCloudDialog loginEPIMCloudDialog = new LoginEPIMCloudDialog();
            loginEPIMCloudDialog.show(getSupportFragmentManager(), LoginEPIMCloudDialog.class.getSimpleName());
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createNotificationChannel() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // remove the old channel
        if (notificationManager.getNotificationChannel("epim_chanel") != null) {
            notificationManager.deleteNotificationChannel("epim_chanel");
        }

        // Creation is skipped when the channel already exists, so this method can run on every
        // onCreate.
        if (notificationManager.getNotificationChannel(EPIM_CHANEL_ID) == null) {
            NotificationChannel channel = new NotificationChannel(EPIM_CHANEL_ID, EPIM_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            channel.enableLights(true);
            channel.setLightColor(Color.BLUE);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            SharedPreferences preferences = getSharedPreferences("epim_preference", Context.MODE_PRIVATE);
            // Falls back to the system default notification sound URI when the user has not picked
            // a sound.
            String ringtoneString = preferences.getString(getString(R.string.pref_notification_sound_key), Settings.System.DEFAULT_NOTIFICATION_URI.toString());
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();

            channel.setSound(Uri.parse(ringtoneString), attributes);
            channel.setShowBadge(true);
            // Vibration is on unless the preference was explicitly turned off.
            channel.enableVibration(getSharedPreferences("epim_preference", Context.MODE_PRIVATE).getBoolean(getString(R.string.pref_vibrate_key), true));

            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Ends in one of four ways. It forwards to a module (LAUNCH_MODULE), shows the lock panel,
     * forwards to a specific screen (LAUNCH_ACTIVITY), or lays out the home module buttons. The
     * extra that triggered a forward is removed so the next init() from onResume does not repeat
     * it.
     */
    private void handleLaunchIntent(Intent intent) {
        // Runs before any forwarding, so an expired lock period resets the password manager even
        // when the intent only opens a module.
        if (EpimPreferenceFragment.isLockTime(this)) {
            EPIMPasswordManager.reset();
        }

        String moduleToLaunch = intent.getStringExtra(LAUNCH_MODULE);

        if (moduleToLaunch != null) {
            Intent launchIntent = null;

            if (moduleToLaunch.equals("calendar")) {
                launchIntent = new Intent(this, CalendarMainActivity.class);
            } else if (moduleToLaunch.equals("todo")) {
                launchIntent = new Intent(this, ToDoMainActivity.class);
            } else if (moduleToLaunch.equals("notes")) {
                launchIntent = new Intent(this, NotesMainActivity.class);
            } else if (moduleToLaunch.equals("contacts")) {
                launchIntent = new Intent(this, ContactsMainActivity.class);
            } else if (moduleToLaunch.equals("passwords")) {
                launchIntent = new Intent(this, PassMainActivity.class);
            } else if (moduleToLaunch.equals("pc_sync")) {
                launchIntent = new Intent(this, PCSyncActivity.class);
            }
            // Set even when the module name is unknown and no activity starts.
            EPIMApplication.sTerminateMainActivity = true;
            // An unknown module starts nothing; the extra is still removed below.
            if (launchIntent != null) {
                // Tells the started module that it was launched for a result from this screen.
                launchIntent.putExtra("LAUNCH_FOR_RESULT_FROM_MAIN", true);
                startActivityForResult(launchIntent, LAUNCH_FROM_WIDGET);
            }

            // Without this removal, every later onResume would call init() and launch the module
            // again.
            intent.removeExtra(LAUNCH_MODULE);
            return;
        }

        // In the lock state the toolbar is hidden, the drawer is locked closed and only the lock
        // panel stays visible.
        if (passwordManager.isLockTime()) {
            getSupportActionBar().hide();
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            findViewById(R.id.lock).setVisibility(View.VISIBLE);
            findViewById(R.id.home_title).setVisibility(View.GONE);
            findViewById(R.id.activity_detail).setVisibility(View.GONE);

            passwordField = findViewById(R.id.password);
            // The keyboard's Done action hides the keyboard and runs the same check as the login
            // button; returning true consumes the action.
            passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        InputMethodManager inputMethodManager = (InputMethodManager) textView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.hideSoftInputFromWindow(textView.getWindowToken(), 0);
                        loginClick(textView);
                        return true;
                    }
                    return false;
                }
            });

        } else {
            // Read only in the unlocked branch. After a successful unlock, init() re-reads the
            // still-present extra and performs the pending launch.
            String activityName = intent.getStringExtra(LAUNCH_ACTIVITY);
            if (activityName != null) {
                Intent launchIntent = null;

                if (activityName.equals("calendar")) {
                    launchIntent = new Intent(this, CalendarMainActivity.class);
                    launchIntent.putExtra("extra_open_up", intent.getStringExtra("extra_open_up"));
                    // The day to open defaults to the current time when the caller passed none.
                    launchIntent.putExtra("extra_current_day_millis", intent.getLongExtra("extra_current_day_millis", System.currentTimeMillis()));
                } else if (activityName.equals("ToDoTree")) {
                    launchIntent = new Intent(this, ToDoMainActivity.class);
                } else if (activityName.equals("PreviewTaskActivity")) {
                    launchIntent = new Intent(this, PreviewTaskActivity.class);
                    // A missing task id is passed on as 0.
                    launchIntent.putExtra("task_id", intent.getLongExtra("task_id", 0));
                } else if (activityName.equals("TaskEditActivity")) {
                    launchIntent = new Intent(this, TaskEditActivity.class);
                    launchIntent.putExtra("operation", intent.getIntExtra("operation", 0));
                    launchIntent.putExtra("tree_id", intent.getLongExtra("tree_id", 0));
                } else if (activityName.equals("PreviewEventActivity")) {
                    launchIntent = new Intent(this, PreviewEventActivity.class);
                    launchIntent.putExtra("task_id", intent.getLongExtra("task_id", 0));
                } else if (activityName.equals("EventEditActivity")) {
                    launchIntent = new Intent(this, EventEditActivity.class);
                    // The operation extra is read as a string here, while TaskEditActivity and
                    // NoteEditActivity read it as an int.
                    launchIntent.putExtra("operation", intent.getStringExtra("operation"));
                } else if (activityName.equals("calendar")) {
                    launchIntent = new Intent(this, CalendarMainActivity.class);
                    launchIntent.putExtra("appWidgetId", intent.getIntExtra("appWidgetId", AppWidgetManager.INVALID_APPWIDGET_ID));
                    launchIntent.putExtra("extra_open_up", "day_fragment");
                    launchIntent.putExtra("extra_current_day_millis", intent.getLongExtra("extra_current_day_millis", System.currentTimeMillis()));
                } else if (activityName.equals("NoteEditActivity")) {
                    launchIntent = new Intent(this, NoteEditActivity.class);
                    launchIntent.putExtra("operation", intent.getIntExtra("operation", 0));
                    launchIntent.putExtra("note_id", intent.getLongExtra("note_id", 0));
                    launchIntent.putExtra("tree_id", intent.getLongExtra("tree_id", 0));
                } else if (activityName.equals("NotesTreeActivity")) {
                    launchIntent = new Intent(this, NotesMainActivity.class);
                }
                // An unrecognised name starts nothing and leaves the terminate flag unchanged, but
                // the extra is still removed below.
                if(launchIntent != null) {
                    EPIMApplication.sTerminateMainActivity = true;
                    startActivityForResult(launchIntent, LAUNCH_FROM_WIDGET);
                }
                intent.removeExtra(LAUNCH_ACTIVITY);
                return;
            }

            // Restores the normal home layout that the lock branch hid.
            getSupportActionBar().show();
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            findViewById(R.id.lock).setVisibility(View.GONE);

            TextView textView = findViewById(R.id.home_title);
            textView.setVisibility(View.VISIBLE);
            findViewById(R.id.activity_detail).setVisibility(View.VISIBLE);

            // Both typefaces are loaded from the assets on every pass through this branch, which
            // includes each onResume.
            Typeface typefaceThin = Typeface.createFromAsset(getAssets(), "fonts/roboto_thin.ttf");
            textView.setTypeface(typefaceThin);

            Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/roboto_medium.ttf");

            ((TextView)findViewById(R.id.button_calendar)).setTypeface(typeface);
            ((TextView)findViewById(R.id.button_todo)).setTypeface(typeface);
            ((TextView)findViewById(R.id.button_notes)).setTypeface(typeface);
            ((TextView)findViewById(R.id.button_passwords)).setTypeface(typeface);
            ((TextView)findViewById(R.id.button_contacts)).setTypeface(typeface);
            ((TextView)findViewById(R.id.button_sync)).setTypeface(typeface);

            int row1 = 3;
            if (CalendarPreferenceFragment.showIcon(this)) {
                // calendar
                findViewById(R.id.button_calendar).setVisibility(View.VISIBLE);
            } else {
                // hidden item, but not show hidden icon
                row1--;
                findViewById(R.id.button_calendar).setVisibility(View.GONE);

            }
            int row2 = 3;
            if (ToDoPreferenceFragment.showIcon(this)) {
                // todo
                findViewById(R.id.button_todo).setVisibility(View.VISIBLE);
            } else {
                // hidden item, but not show hidden icon
                row1--;
                findViewById(R.id.button_todo).setVisibility(View.GONE);

            }
            if (NotesPreferenceFragment.showIcon(this)) {
                // notes
                findViewById(R.id.button_notes).setVisibility(View.VISIBLE);
            } else {
                // hidden item, but not show hidden icon
                row1--;
                findViewById(R.id.button_notes).setVisibility(View.GONE);

            }
            if (ContactsPreferenceFragment.showIcon(this)) {
                // contacts
                findViewById(R.id.button_contacts).setVisibility(View.VISIBLE);
                // The hidden-slot views exist only in some layouts, hence the null checks before
                // using them.
                if (findViewById(R.id.button_contacts_hidden) != null) {
                    findViewById(R.id.button_contacts_hidden).setVisibility(View.GONE);
                }
            } else {
                // hidden item, but not show hidden icon
                row2--;
                findViewById(R.id.button_contacts).setVisibility(View.GONE);

            }
            if (PassPreferenceFragment.showIcon(this)) {
                // passwords
                findViewById(R.id.button_passwords).setVisibility(View.VISIBLE);
                if (findViewById(R.id.button_passwords_hidden) != null) {
                    findViewById(R.id.button_passwords_hidden).setVisibility(View.GONE);
                }
            } else {
                // hidden item, but not show hidden icon
                row2--;
                findViewById(R.id.button_passwords).setVisibility(View.GONE);

            }
            if (PCSyncPreferenceFragment.showIcon(this)) {
                // PC sync
                findViewById(R.id.button_sync).setVisibility(View.VISIBLE);
                if (findViewById(R.id.button_sync_hidden) != null) {
                    findViewById(R.id.button_sync_hidden).setVisibility(View.GONE);
                }
            } else {
                // hidden item, but not show hidden icon
                row2--;
                findViewById(R.id.button_sync).setVisibility(View.GONE);
            }

            // The second row is made visible first and may be hidden again by the last rule below.
            if (findViewById(R.id.modules_row2) != null) {
                findViewById(R.id.modules_row2).setVisibility(View.VISIBLE);
            }

            // For example, with calendar and notes hidden, row1 is 3-2=1 while row2 stays 3.
            // Contacts then moves into its alternate slot and its normal button is removed.
            if (row1 == 1 && row2 == 3) {
                if (findViewById(R.id.button_contacts_hidden) != null) {
                    findViewById(R.id.button_contacts_hidden).setVisibility(View.VISIBLE);
                    findViewById(R.id.button_contacts).setVisibility(View.GONE);
                }
            } else if ((row1 == 1 && row2 <= 2) || (row2 == 1 && row1 <= 2)) {
                // Only button_contacts_hidden is null-checked. The layout is expected to hold the
                // passwords and sync alternate slots whenever it holds this one.
                if (findViewById(R.id.button_contacts_hidden) != null) {
                    if (ContactsPreferenceFragment.showIcon(this)) {
                        findViewById(R.id.button_contacts_hidden).setVisibility(View.VISIBLE);
                    }
                    if (PassPreferenceFragment.showIcon(this)) {
                        findViewById(R.id.button_passwords_hidden).setVisibility(View.VISIBLE);
                    }
                    if (PCSyncPreferenceFragment.showIcon(this)) {
                        findViewById(R.id.button_sync_hidden).setVisibility(View.VISIBLE);
                    }
                    findViewById(R.id.button_contacts).setVisibility(View.GONE);
                    findViewById(R.id.button_passwords).setVisibility(View.GONE);
                    findViewById(R.id.button_sync).setVisibility(View.GONE);
                }
            } else if (row1 == 0 && findViewById(R.id.modules_row2) != null) {
                findViewById(R.id.modules_row2).setVisibility(View.GONE);
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private boolean initCipher(Cipher cipher, String keyName) {
        try {
            // The AndroidKeyStore must be loaded, with a null parameter, before entries can be
            // read.
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey(keyName, null);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnrecoverableKeyException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }
        return false;
    }

    private void removeGoogleAccount(DialogInterface dialog, int which) {
        // Clears the Google account, then re-enters the prompt so that it can continue to the
        // cloud login.
        EPIMApplication.removeGoogleAccount(this);
        showLoginPrompt();
    }

    private void startFingerprintListening() {
        // Reuses the shared cryptoObject. The delayed restart in onError calls this method.
        fingerprintHelper.startListening(cryptoObject);
    }

    /**
     * Hides the promo card
     *
     * @param cardView the actual view
     * @param view     the button that triggered hiding the view
     */
    private static void hideView(final View cardView, final View view) {
        cardView.setVisibility(View.GONE);
    }

    /**
     * Hides the promo card and shows login dialog
     *
     * @param cardView the actual view
     * @param view     the button that triggered hiding the view
     */
    private void hideViewAndShowLogin(final View cardView, final View view) {
        hideView(cardView, view);
        showLoginPrompt();
    }

    /**
     * Hides the promo card and opens upgrade link
     *
     * @param cardView the actual view
     * @param view     the button that triggered hiding the view
     */
    private void hideViewAndOpenLink(final View cardView, final View view) {
        hideView(cardView, view);
        startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse(getString(R.string.upgrade_update_link))));
    }

    /**
     * Uses the label resource declared for this activity, if any. A labelRes of 0 means none is
     * declared, so the default title is kept.
     */
    private void setTitleFromActivityInfo() {
        try {
            ActivityInfo activityInfo = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
            if (activityInfo.labelRes != 0) {
                setTitle(activityInfo.labelRes);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on every onStart, rebinding the three promo buttons. Each button hides the card, and
     * two of them also open the login prompt or the upgrade link.
     */
    private void setupThemePromo() {
        final View cardView = findViewById(R.id.card_view);
        EPIMApplication.updateThemePromo(cardView);
        findViewById(R.id.button_close).setOnClickListener(view -> hideView(cardView, view));
        findViewById(R.id.button_login).setOnClickListener(view -> hideViewAndShowLogin(cardView, view));
        findViewById(R.id.button_upgrade).setOnClickListener(view -> hideViewAndOpenLink(cardView, view));
    }

    private void showProAndReviewDialogs() {
        // the review dialog is only offered when the pro dialog was not shown
        boolean canShowReview = true;
        // ProVersionDialog.checkToShow reports whether it showed a dialog. If it throws,
        // canShowReview stays true and the review dialog is still tried.
        if (!proManager.isPro()) {
            try {
                canShowReview = !ProVersionDialog.checkToShow(this);
            } catch (Exception e) {
            }
        }
        if (canShowReview) {
            try {
                ReviewDialog.checkToShow(this);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Shown when the auto-backup storage request is denied. The indefinite snackbar opens this
     * app's system details page, where the permission can be granted by hand.
     */
    private void showPermissionSettingsSnackbar() {
        Snackbar mySnackbar = Snackbar.make(getWindow().getDecorView().getRootView(),
                R.string.message_allow_access, Snackbar.LENGTH_INDEFINITE);

        mySnackbar.setAction(R.string.action_settings, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent permIntent = new Intent();
                permIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                permIntent.setData(Uri.fromParts("package", getPackageName(), null));
                startActivity(permIntent);
            }
        });

        mySnackbar.show();
    }

    private void readStoredPreference(Context context) {
        getSharedPreferences("epim_preference", Context.MODE_PRIVATE).getInt(getString(R.string.pref_hour_accuracy_key), 0);
    }

    public void calendarClick(View view) throws Exception {
        // Started without a request code, so onActivityResult's finish logic does not apply to the
        // user's own module choices.
        Intent intent = new Intent(this, CalendarMainActivity.class);
        startActivity(intent);
    }

    /**
     * Called on every onStart. The request under code 1005 is not acted on in
     * onRequestPermissionsResult.
     */
    public void checkNotificationPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, PERMISSIONS_REQUEST_POST_NOTIFICATIONS);
        }
    }

    public void contactsClick(View view) throws Exception {
        Intent intent = new Intent(this, ContactsMainActivity.class);
        startActivity(intent);
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    public void createKey(String keyName, boolean invalidatedByBiometricEnrollment) {
        try {
            // Loads the AndroidKeyStore before the key generator writes the new entry.
            keyStore.load(null);
            // Set the alias of the entry in Android KeyStore where the key will appear
            // and the constrains (purposes) in the constructor of the Builder
            KeyGenParameterSpec.Builder builder =  new KeyGenParameterSpec.Builder(keyName,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    // Require the user to authenticate with a fingerprint to authorize every use
                    // of the key
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);

            // KeyGenParameterSpec.Builder#setInvalidatedByBiometricEnrollment is only
            // available on API level 24+.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                builder.setInvalidatedByBiometricEnrollment(invalidatedByBiometricEnrollment);
            }
            // keyGenerator must already come from onCreate's fingerprint branch; otherwise this
            // call fails with a NullPointerException.
            keyGenerator.init(builder.build());
            keyGenerator.generateKey();
            return;
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException | CertificateException
                | IOException exc) {
            throw new RuntimeException(exc);
        }

    }

    @Override
    public void onNavigationDrawerHeaderClick() {

    }

    /**
     * An empty field and a wrong password each show a toast near the top of the screen, 100 px
     * down. On success it hides the keyboard, updates the password manager, refreshes the lock
     * time and clears the field. init() then takes the unlocked branch, including any pending
     * LAUNCH_ACTIVITY. passwordField is only set in the lock branch of handleLaunchIntent.
     */
    public void loginClick(View view) {
        String password = passwordField.getText().toString();
        if (password.length() > 0) {
            if (EpimPreferenceFragment.checkPassword(this, password)) {
                InputMethodManager inputMethodManager = (InputMethodManager) passwordField.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
                passwordManager.updatePassword();
                EpimPreferenceFragment.updateLockTime(this);

                passwordField.setText("");
                init();
            } else {
                Toast toast = Toast.makeText(this, R.string.message_error_password, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, 100);
                toast.show();
            }
        } else {
            Toast toast = Toast.makeText(this, R.string.message_empty_password, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, 100);
            toast.show();
        }
    }

    public void notesClick(View view) throws Exception {
        Intent intent = new Intent(this, NotesMainActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result with the homeClicked extra set to true means the user asked to return home, so
        // this screen stays open.
        boolean isHomeClicked = data != null && data.getBooleanExtra("homeClicked", false);
        // For example, a widget opens notes through LAUNCH_MODULE, notes returns without
        // homeClicked, and this activity finishes instead of reappearing. Other request codes go
        // to super.
        if (requestCode == EpimMainActivity.LAUNCH_FROM_WIDGET && !isHomeClicked) {
            if (EPIMApplication.sTerminateMainActivity) {
                this.finish();
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAuthenticated() {
        if (passwordField != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) passwordField.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
        }

        passwordManager.updatePassword();
        EpimPreferenceFragment.updateLockTime(this);

        init();
    }

    @Override
    public void onBackPressed() {
        // An open drawer is closed first; a back press only leaves the screen when the drawer is
        // closed.
        if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawers();
            return;
        }

        // The password manager is reset before the screen is left.
        EPIMPasswordManager.reset();

        super.onBackPressed();
    }

    @Override
    public void onCancel() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so that the window is created with it.
        setTheme(ThemeManager.getNoActionBarThemeRes());
        super.onCreate(savedInstanceState);

        // The channels are set up before the task-root check, so they exist even when this
        // instance finishes at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
            EPIMApplication.updateCategoryNotificationChannel(this);
        }

        // An instance that is not the root of its task finishes straight away, before any layout
        // or receiver setup.
        if (!isTaskRoot()) {
            finish();
            return;
        }

        setTitleFromActivityInfo();
        theme = ThemeManager.getTheme();

        // The "Exit" extra resets the password manager and closes the screen before any layout is
        // inflated.
        if (getIntent().getBooleanExtra("Exit", false)) {
            EPIMPasswordManager.reset();
            finish();
            return;
        }

        setContentView(R.layout.activity_epim_main);

        final Toolbar toolbar = (androidx.appcompat.widget.Toolbar) findViewById(R.id.epim_toolbar);
        setSupportActionBar(toolbar);

        mNavigationDrawerFragment = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);

        // Set up the drawer.
        drawerLayout = findViewById(R.id.drawer_layout);
        mNavigationDrawerFragment.setUp(
                R.id.navigation_drawer,
                drawerLayout,
                toolbar);

        proManager = ProManager.getInstanse(this.getApplicationContext());

        try {
            passwordManager = EPIMPasswordManager.getInstance(this.getApplicationContext());
        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            finish();
        }

        if (screenReceiver == null) {
            IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
            screenReceiver = new EpimActivity.ScreenReceiver();
            registerReceiver(screenReceiver, screenFilter);
        }

        // The keystore, key generator and cipher are set up only when the app lock uses
        // fingerprints on a device with fingerprint hardware. In every other case the fingerprint
        // views are hidden.
        if (EpimPreferenceFragment.lockEPIM(this)
                && EpimPreferenceFragment.useFingerprint(this)
                && FingerprintManagerCompat.from(this).isHardwareDetected()) {

            try {
                keyStore = KeyStore.getInstance("AndroidKeyStore");
            } catch (KeyStoreException e) {
                throw new RuntimeException("Failed to get an instance of KeyStore", e);
            }
            try {
                keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
                throw new RuntimeException("Failed to get an instance of KeyGenerator", e);
            }
            Cipher cipher;
            try {
                // Builds the transformation "AES/CBC/PKCS7Padding", which must match the block
                // mode and padding given to the key in createKey.
                String transformation = KeyProperties.KEY_ALGORITHM_AES + "/"
                        + KeyProperties.BLOCK_MODE_CBC + "/"
                        + KeyProperties.ENCRYPTION_PADDING_PKCS7;
                cipher = Cipher.getInstance(transformation);
            } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
                throw new RuntimeException("Failed to get an instance of Cipher", e);
            }


            KeyguardManager keyguardManager = getSystemService(KeyguardManager.class);
            FingerprintManager fingerprintManager = getSystemService(FingerprintManager.class);

            // Keys needing user authentication require a secure lock screen, and fingerprint use
            // needs at least one enrolled fingerprint.
            if (keyguardManager.isKeyguardSecure() && fingerprintManager.hasEnrolledFingerprints()) {
                try {
                    // Both keys are generated again on every create, but only DEFAULT_KEY_NAME
                    // initialises the cipher.
                    createKey(DEFAULT_KEY_NAME, true);
                    createKey(KEY_NAME_NOT_INVALIDATED, false);

                    if (initCipher(cipher, DEFAULT_KEY_NAME)) {
                        // Listening itself starts later, in onResume, with this crypto object.
                        cryptoObject = new FingerprintManagerCompat.CryptoObject(cipher);

                        fingerprintHelper =
                                new FingerprintUiHelper(
                                        FingerprintManagerCompat.from(this),
                                        this,
                                        this);

                        if (!fingerprintHelper.isFingerprintAuthAvailable()) {
                            findViewById(R.id.fingerprint_container).setVisibility(View.GONE);
                            findViewById(R.id.fingerprint_down).setVisibility(View.GONE);
                        }
                    }
                } catch (Exception e) {
                    findViewById(R.id.fingerprint_container).setVisibility(View.GONE);
                    findViewById(R.id.fingerprint_down).setVisibility(View.GONE);
                }
            } else {
                // no secure lock screen or no enrolled fingerprints
                findViewById(R.id.fingerprint_container).setVisibility(View.GONE);
                findViewById(R.id.fingerprint_down).setVisibility(View.GONE);
            }

        } else {
            findViewById(R.id.fingerprint_container).setVisibility(View.GONE);
            findViewById(R.id.fingerprint_down).setVisibility(View.GONE);
        }

        // Position 8 opens the settings screen. The extra is removed so that settings do not open
        // again later.
        boolean isFragmentOpen = getIntent().getBooleanExtra("ChangeLanguage", false);
        if (isFragmentOpen) {
            getIntent().removeExtra("ChangeLanguage");
            this.onNavigationDrawerItemSelected(8);
        }

        // refresh the pro state in the navigation drawer when data is updated
        dataUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mNavigationDrawerFragment.updatePro();
            }
        };
        // Listens for the "data_updated" action, which triggers the drawer refresh above.
        IntentFilter fltDataUpdated = new IntentFilter("data_updated");
        // From Android 14 a receiver of the app's own broadcasts must say it is not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(dataUpdateReceiver, fltDataUpdated, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(dataUpdateReceiver, fltDataUpdated);
        }
    }

    @Override
    protected void onDestroy() {
        // The null check covers an onCreate that returned early, before this receiver was
        // registered.
        if (dataUpdateReceiver != null) {
            unregisterReceiver(dataUpdateReceiver);
        }
        if (screenReceiver != null) {
            unregisterReceiver(screenReceiver);
            screenReceiver = null;
        }
        super.onDestroy();
    }

    /**
     * A cancel error stops listening and restarts it 400 ms later on the main thread. Any other
     * error is shown to the user as a short toast.
     */
    @Override
    public void onError(int errMsgId, CharSequence errString) {
        // 5: the fingerprint operation was canceled, restart listening
        if (errMsgId == FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
            if (fingerprintHelper != null) {
                fingerprintHelper.stopListening();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startFingerprintListening();
                    }
                }, 400);
            }
        } else {
            Toast.makeText(this, errString,
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onLoginSet(String email, String pass) {
        // Passes the credentials from the login dialog to EPIMApplication to be stored.
        EPIMApplication.setLoginCloud(this, email, pass);
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        Intent intent = null;
        if (position == 1) {
            intent = new Intent(this, CalendarMainActivity.class);
        } else if (position == 2) {
            intent = new Intent(this, ToDoMainActivity.class);
        } else if (position == 3) {
            intent = new Intent(this, NotesMainActivity.class);
        } else if (position == 4) {
            intent = new Intent(this, ContactsMainActivity.class);
        } else if (position == 5) {
            intent = new Intent(this, PassMainActivity.class);
        } else if (position == 6) {
            intent = new Intent(this, PCSyncActivity.class);
        } else if (position == 7) {
            startActivity(new Intent(this, UpgradeActivity.class));
            return;
        } else if (position == 8) {
            startActivity(new Intent(this, EpimPreferenceActivity.class));
            return;
        } else if (position == 9) {
            EPIMPasswordManager.reset();
            finish();
            return;
        }

        if (intent != null) {
            startActivity(intent);
        }
    }

    @Override
    public void onNavigationDrawerLoginSet() {
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes the later init() call from onResume see this intent. Because
        // handleLaunchIntent removes the extras it forwards, that second pass does not launch them
        // again.
        setIntent(intent);
        handleLaunchIntent(intent);
    }

    @Override
    public void onPause() {
        // Listening is stopped while the screen is not in the foreground and restarted in
        // onResume.
        super.onPause();
        if (fingerprintHelper != null) {
            fingerprintHelper.stopListening();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == PERMISSIONS_REQUEST_READ_WRITE_EXTERNAL_FOR_AUTO_BACKUP) {
            // An empty result array, as when the request is cancelled, is treated as a denial, so
            // the settings snackbar is shown. Only the first permission's result is checked.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkAutoBackup();
            } else {
                showPermissionSettingsSnackbar();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (fingerprintHelper != null) {
            fingerprintHelper.startListening(cryptoObject);
        }

        // setTheme is only applied in onCreate, so a changed theme is applied by finishing this
        // instance and starting a fresh one.
        if (theme != ThemeManager.getTheme()) {
            finish();
            startActivity(new Intent(this, EpimMainActivity.class));
        } else {
            // Keeps the drawer's selection on home and then repeats the backup check and the
            // launch handling on each resume.
            mNavigationDrawerFragment.selectItemExt(0);
            checkAutoBackup();
            init();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs the notification permission check, then rebinds the promo card, then decides
        // between the tutorial card and the delayed dialogs.
        checkNotificationPermission();
        setupThemePromo();
        SharedPreferences preferences = getSharedPreferences("epim_preference", Context.MODE_PRIVATE);

        // The flag defaults to true. The first start therefore shows the card and stores false,
        // and every later start hides the card and instead schedules the pro and review dialogs
        // after 500 ms.
        boolean isNavigationShowDrawerAndLoginTutorialShowed = preferences.getBoolean(getString(R.string.pref_is_navigation_drawer_and_login_tutorial_showed_key), true);

        if (isNavigationShowDrawerAndLoginTutorialShowed) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(getString(R.string.pref_is_navigation_drawer_and_login_tutorial_showed_key), false);
            editor.apply();
            findViewById(R.id.card_view).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.card_view).setVisibility(View.GONE);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showProAndReviewDialogs();
                }
            }, 500);
        }
    }

    @Override
    protected void onStop() {
        // Records the time the user left, before stopping. handleLaunchIntent and isLockTime
        // compare against this time on the next entry.
        EpimPreferenceFragment.updateLockTime(this);
        super.onStop();
    }

    public void passwordsClick(View view) {
        Intent intent = new Intent(this, PassMainActivity.class);
        startActivity(intent);
    }

    /**
     * Passes the caller's request code back into the permission request, so the result reaches the
     * same branch of onRequestPermissionsResult.
     */
    public void showExternalStorageExplanation(final int reqCode) {
        Snackbar mySnackbar = Snackbar.make(getWindow().getDecorView().getRootView(),
                R.string.message_allow_access, Snackbar.LENGTH_INDEFINITE);

        mySnackbar.setAction(R.string.action_grant, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityCompat.requestPermissions(EpimMainActivity.this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        reqCode);
            }
        });

        mySnackbar.show();
    }

    public void syncClick(View view) {
        // Like the other module buttons, this starts the activity without a request code.
        Intent intent = new Intent(this, PCSyncActivity.class);
        startActivity(intent);
    }

    public void todoClick(View view) {
        Intent intent = new Intent(this, ToDoMainActivity.class);
        startActivity(intent);
    }
}
