/*
 * Drives the screen that finds a desktop sync server on the local WiFi network and runs a sync
 * with it through an AndroidClient. layoutUpdate checks the WiFi state and, on the first layout
 * while connected, either reconnects to the last server that worked or starts scanForServers.
 * scanForServers uses a background thread to collect multicast announcements into foundServers,
 * then hands back to layoutUpdate and showFoundServers to list them. Tapping a listed server or
 * using the manual dialog leads to connectPressed, which shows a blocking progress dialog and
 * starts the client. The client reports back through clientListener, whose callbacks update that
 * dialog, record which data areas changed and, when done, notify the rest of the app; flags such
 * as scanning, scanPerformed, tryingLastGood and gotConnected carry state between these steps.
 */
package com.priralor.android.epimsync.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;

import com.priralor.android.calendar.activities.CalendarMainActivity;
import com.priralor.android.contacts.activities.ContactsMainActivity;
import com.priralor.android.epimsync.managers.CommandManager;
import com.priralor.android.epimsync.models.AndroidClient;
import com.priralor.android.epimsync.models.DeviceUuidFactory;
import com.priralor.android.essentialpim.EPIMApplication;
import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.activities.EpimActivity;
import com.priralor.android.essentialpim.activities.EpimMainActivity;
import com.priralor.android.essentialpim.activities.UpgradeActivity;
import com.priralor.android.essentialpim.fragments.NavigationDrawerFragment;
import com.priralor.android.essentialpim.managers.EPIMPasswordManager;
import com.priralor.android.essentialpim.managers.ProManager;
import com.priralor.android.essentialpim.managers.ThemeManager;
import com.priralor.android.essentialpim.managers.WidgetsManager;
import com.priralor.android.essentialpim.receivers.ReminderReceiver;
import com.priralor.android.essentialpim.services.WiFiSyncService;
import com.priralor.android.notes.activities.NotesMainActivity;
import com.priralor.android.passwords.activities.PassMainActivity;
import com.priralor.android.todo.activities.ToDoMainActivity;
import com.priralor.android.todo.database.DBTasksHelper;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.ArrayList;
import java.util.Date;

import org.openudid.OpenUDID_manager;

public class PCSyncActivity extends EpimActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks {
    public static final String TAG = "PCSyncActivity";
    /**
     * Default multicast group the scan joins; the scan thread lets a system property replace it.
     */
    public static final String AC_MULTICAST_GROUP = "224.15.1.80";
    /**
     * Default UDP port the scan listens on; the scan thread lets a system property replace it.
     */
    public static final int AC_MULTICAST_PORT = 10101;
    /**
     * Request code passed when layoutUpdate asks for fine location permission;
     * onRequestPermissionsResult matches it but takes no action.
     */
    public static final int REQUEST_CODE_PERMISSION_ACCESS_FINE_LOCATION = 45;
    public NavigationDrawerFragment mNavigationDrawerFragment;
    private DrawerLayout drawerLayout;
    private int accentColor;
    private ProManager proManager;
    /**
     * Created once in onCreate with the logging preference and reused for every connection
     * attempt.
     */
    protected AndroidClient androidClient = null;
    /**
     * Set once an automatic reconnect or a scan has started, so layoutUpdate redraws the cached
     * list instead of starting again; cleared on back press and whenever WiFi is not connected.
     */
    protected boolean scanPerformed = false;
    /**
     * True while the automatic reconnect to the saved last good server is in progress; OnConnected
     * and lostConnection use it to choose between listing that server and falling back to a scan.
     */
    protected boolean tryingLastGood = false;
    /**
     * True from OnConnected until the sync ends or fails; onResume uses it to re-show the progress
     * dialog that onPause dismissed.
     */
    protected boolean gotConnected = false;
    protected WifiManager wfm = null;
    /**
     * Blocking progress dialog for a connection; allDisable creates it when null and allEnable
     * dismisses and nulls it.
     */
    protected ProgressDialog statusDialog = null;
    /**
     * Each entry is text of the form ip:port, a space and a name, possibly followed by a $UUID$
     * suffix until showFoundServers strips it; the scan thread fills it and the UI thread reads
     * it.
     */
    protected ArrayList<CharSequence> foundServers = new ArrayList<>();
    /**
     * Non-null only while the scan dialog is up; the scan loop treats a null value as a cancel.
     */
    ProgressDialog scanDialog = null;
    /**
     * Set by OnCommandReceived when the server asks for that kind of data, reset in OnConnected,
     * and read in OnDone to decide which refresh broadcasts and widget updates to send.
     */
    private boolean calendarsChanged = false;
    private boolean tasksChanged = false;
    private boolean notesChanged = false;
    private boolean passwordsChanged = false;
    /**
     * Blocks overlapping scans and makes layoutUpdate return early until the scan thread's finally
     * block clears it.
     */
    private boolean scanning = false;
    /**
     * Result of the last connect call; onStop disconnects only while it is true.
     */
    private boolean connectionActive;
    private Thread scanThread = null;
    /**
     * Socket the scan thread listens on; the scan dialog's dismiss listener closes it so that a
     * blocked receive ends.
     */
    private MulticastSocket multicastSocket = null;
    /**
     * Callbacks from the client; most of them dismiss or update the progress dialog and reset the
     * connection flags so the screen becomes usable again.
     */
    protected final AndroidClient.ClientEventsListener clientListener = new AndroidClient.ClientEventsListener() {
        // Maps the command ordinal to a progress message; calendar, task, note and password
        // queries also mark their area changed, while contact and attachment queries only change
        // the message. Both the message and the change flags are set only while the status dialog
        // exists.
        @Override
        public void OnCommandReceived(int cType) {
            if (statusDialog != null) {
                switch (CommandManager.CommandType.values()[cType]) {
                    case SERVER_QUERIES_EPIM_CALENDARS:{
                        statusDialog.setMessage(getString(R.string.ac_msg_import_epim_calendars));
                        calendarsChanged = true;
                        break;}
                    case SERVER_QUERIES_TASKS:{
                        statusDialog.setMessage(getString(R.string.ac_msg_import_epim_tasks));
                        tasksChanged = true;
                        break;}
                    case SERVER_QUERIES_EPIM_CONTACTS:{
                        statusDialog.setMessage(getString(R.string.ac_msg_import_epim_contacts));
                        break;}
                    case SERVER_QUERIES_CONTACTS:{
                        statusDialog.setMessage(getString(R.string.ac_msg_import_epim_contacts));
                        break;}
                    case SERVER_QUERIES_NOTES:{
                        statusDialog.setMessage(getString(R.string.ac_msg_import_epim_notes));
                        notesChanged = true;
                        break;}
                    case SERVER_QUERIES_PASSWORDS:{
                        statusDialog.setMessage(getString(R.string.ac_msg_import_epim_passwords));
                        passwordsChanged = true;
                        break;}
                    case SERVER_QUERIES_ATTACHMENTS:{
                        statusDialog.setMessage(getString(R.string.ac_msg_import_epim_attachments));
                        break;}
                    default:{
                        break;}
                }
            }
        }

        // Clears the change flags so each sync reports only its own changes, then saves the
        // address as the last good server for the next automatic reconnect.
        @Override
        public void OnConnected() {
            gotConnected = true;
            calendarsChanged = false;
            tasksChanged = false;
            notesChanged = false;
            passwordsChanged = false;
            if (androidClient != null) {
                try {
                    String ip = androidClient.getAddress();
                    int port = androidClient.getPort();
                    if (tryingLastGood) {
                        tryingLastGood = false;
                        if (!hasFoundServer(ip, port)) {
                            foundServers.add(ip + ":" + port + " " + ip);
                        }
                        showFoundServers();
                    }
                    SharedPreferences prefs = getSharedPreferences("android_client_preference", Context.MODE_PRIVATE);
                    SharedPreferences.Editor prefsWriter = prefs.edit();
                    prefsWriter.putString("ac_pref_key_last_good_ip", ip);
                    // layoutUpdate reads this port back with the identical key string, so the two
                    // must stay in step.
                    prefsWriter.putInt("ac_pref__key_last_good_port", port);
                    prefsWriter.apply();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Cleared again outside the client check, so it never stays set after a successful
            // connection.
            tryingLastGood = false;
            // allDisable also creates the status dialog if onPause had dropped it, so the message
            // can be set next.
            allDisable();
            statusDialog.setMessage(getString(R.string.ac_msg_connected));
        }

        // Only restores the screen; the change flags and last sync time are left untouched.
        @Override
        public void OnDisconnected() {
            allEnable();
            gotConnected = false;
            connectionActive = false;
        }

        // Runs after a full sync: records the time, refreshes the status line, tells reminders and
        // the changed areas to reload, then starts the background sync service or asks first.
        @Override
        public void OnDone() {
            allEnable();

            final SharedPreferences prefs = getSharedPreferences("android_client_preference", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsWriter = prefs.edit();
            // Read before the new time is stored, so 0 here means this is the first completed
            // sync.
            long lastSyncDate = prefs.getLong("ac_pref_key_last_sync_time", 0);

            final long syncDate = new Date().getTime();
            prefsWriter.putLong("ac_pref_key_last_sync_time", syncDate);
            // commit, unlike apply, writes synchronously before returning.
            prefsWriter.commit();
            TextView tv = findViewById(R.id.ac_connection_status);
            if (tv != null) {
                if (syncDate != 0) {
                    // Fills the message_last_sync pattern with the long date followed by the
                    // localized time of the sync.
                    tv.setText(String.format(getString(R.string.message_last_sync),
                            DateFormat.getLongDateFormat(getApplicationContext()).format(new Date(syncDate)) +
                                    " " + DateFormat.getTimeFormat(getApplicationContext()).format(new Date(syncDate))));
                } else {
                    tv.setText(String.format(getString(R.string.message_last_sync),
                            getString(R.string.message_never)));
                }
            }
            TextView scanTextView = findViewById(R.id.scanTextView);

            // Sent to the reminder receiver with operation 0 after every sync, whatever changed.
            Intent intent = new Intent(getApplicationContext(), ReminderReceiver.class);
            intent.putExtra("operation", "0");
            sendBroadcast(intent);

            if (calendarsChanged) {
                Intent calendarIntent = new Intent("calendar_content_changed");
                sendBroadcast(calendarIntent);
                WidgetsManager.updateCalendarWidgets(getApplicationContext());
            }
            // Changed tasks also send the calendar refresh, after the helper has rebuilt the task
            // indexes and the task calendar events.
            if (tasksChanged) {
                DBTasksHelper dbTasksHelper = DBTasksHelper.getInstance(getApplicationContext());
                dbTasksHelper.rebuildIndexes();
                dbTasksHelper.updateAllCalendarEvents();

                Intent todoIntent = new Intent("todotree_content_changed");
                sendBroadcast(todoIntent);
                WidgetsManager.updateToDoWidgets(getApplicationContext());

                Intent calendarIntent = new Intent("calendar_content_changed");
                sendBroadcast(calendarIntent);
                WidgetsManager.updateCalendarWidgets(getApplicationContext());
            }
            if (passwordsChanged) {
                Intent passIntent = new Intent("pass_content_changed");
                sendBroadcast(passIntent);
            }
            if (notesChanged) {
                Intent notesIntent = new Intent("notes_content_changed");
                sendBroadcast(notesIntent);
                WidgetsManager.updateNoteWidgets(getApplicationContext());
            }
            // Cleared here so onResume no longer re-shows the progress dialog and onStop does not
            // disconnect.
            gotConnected = false;
            connectionActive = false;

            Toast.makeText(getApplicationContext(), R.string.message_sync_finished, Toast.LENGTH_SHORT).show();

            // Only the first completed sync with the automatic calendar preference off asks; any
            // later sync has a non-zero stored time and starts the service directly. Accepting
            // stores the preference before starting it.
            if (lastSyncDate != 0 || prefs.getBoolean(getString(R.string.pref_sync_with_google_auto_calendar), false)) {
                WiFiSyncService.start(getApplicationContext());
            } else {
                new AlertDialog.Builder(PCSyncActivity.this).
                        setMessage(R.string.message_sync_with_google_auto_calendar).
                        setNegativeButton(R.string.button_cancel, null).
                        setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                prefs.edit().putBoolean(getString(R.string.pref_sync_with_google_auto_calendar), true).commit();
                                WiFiSyncService.start(getApplicationContext());
                            }
                        }).show();
            }
            onSyncFinished(getApplicationContext());

        }

        // Before Android 10, a failure is put down to storage permissions when either one is
        // denied, and the dialog links to the app settings; otherwise it names the log file and
        // offers to send it.
        @Override
        public void OnError(final String logfile) {
            allEnable();
            gotConnected = false;
            connectionActive = false;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
                    (ContextCompat.checkSelfPermission(PCSyncActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                            ContextCompat.checkSelfPermission(PCSyncActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(PCSyncActivity.this);
                builder.setTitle(R.string.syncErrorTitle);
                builder.setMessage(getString(R.string.syncErrorPermissionsDeniedMessage));
                builder.setNegativeButton(R.string.button_cancel, null);
                builder.setPositiveButton(R.string.button_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", PCSyncActivity.this.getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(PCSyncActivity.this);
                builder.setTitle(R.string.syncErrorTitle);
                builder.setMessage(String.format(getString(R.string.syncErrorMessage), logfile));
                builder.setNegativeButton(R.string.button_ok, null);
                builder.setPositiveButton(R.string.button_share_log, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        File file = new File(logfile);
                        // The log is shared as a content URI; getUriForFile needs this authority
                        // string to match the FileProvider declared for the app.
                        Uri uri = FileProvider.getUriForFile(
                                PCSyncActivity.this,
                                "com.priralor.android.essentialpim.provider",
                                file);
                        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                        emailIntent.setType("vnd.android.cursor.dir/email");
                        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
                                new String[]{"errors@example.com"});
                        emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
                        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                                "Android EPIM sync error log");
                        startActivity(Intent.createChooser(emailIntent, "Send email..."));
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        }

        // lostConnection reads gotConnected and tryingLastGood to pick its message, so those flags
        // are reset only after it returns.
        @Override
        public void OnLostConnection() {
            lostConnection();
            tryingLastGood = false;
            gotConnected = false;
            connectionActive = false;
        }

        // Leaves connectionActive as it is and points the user to the app settings through a
        // snackbar.
        @Override
        public void OnSecurityException(String message) {
            allEnable();
            gotConnected = false;
            showPermissionSnackbar();
        }
    };

    /**
     * Read from the launching intent; when true, choosing the home drawer item returns a result
     * instead of starting the main screen.
     */
    private boolean launchForResult = false;

    /**
     * Any WiFi state or network change reruns layoutUpdate, which may start an automatic reconnect
     * or scan; registered in onCreate and unregistered in onDestroy.
     */
    protected BroadcastReceiver wifiStateChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            layoutUpdate();
        }
    };

   /**
    * A settings screen can report a theme or language change in its result; recreation is then
    * posted to a Handler, so it runs after this callback returns rather than inside it.
    */
   @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (data != null) {
            Bundle extra = data.getExtras();
             if (extra != null && (extra.getBoolean("theme_changed", false) ||
                    extra.getBoolean("language_changed", false))) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        PCSyncActivity.this.recreate();
                    }
                }, 1);
            }
        }
    }

    /**
     * An open drawer is closed first; otherwise scanPerformed is reset so the next layout of this
     * screen reconnects or scans again.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(Gravity.LEFT)){
            drawerLayout.closeDrawers();
        } else {
            scanPerformed = false;
            super.onBackPressed();
        }
    }

    /**
     * Sets the theme before super.onCreate so it applies to the inflated views, wires the toolbar
     * and drawer, reads the accent color for the server list, and builds the client with the
     * logging preference. The closing layoutUpdate may already start a reconnect or scan.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(ThemeManager.getNoActionBarThemeRes());
        super.onCreate(savedInstanceState);

        Intent i = getIntent();
        if (i != null) {
            launchForResult = i.getBooleanExtra("LAUNCH_FOR_RESULT_FROM_MAIN", false);
        }

        // Locks rotation to the orientation family the screen opened in, so turning the device
        // between portrait and landscape does not recreate the activity.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
        }

        setContentView(R.layout.ac_layout);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        connectionActive = false;

        mNavigationDrawerFragment = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        drawerLayout = findViewById(R.id.drawer_layout);
        mNavigationDrawerFragment.setUp(R.id.navigation_drawer, drawerLayout, toolbar);

        TypedArray ta = getTheme().obtainStyledAttributes(new int[]{R.attr.colorAccent, R.attr.headerBackground});
        // The accent color falls back to black when the theme does not define it.
        accentColor = ta.getColor(0, Color.BLACK);
        ta.recycle();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        registerReceiver(wifiStateChangedReceiver, intentFilter);
        wfm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if (androidClient == null) {
            SharedPreferences prefs = getSharedPreferences("android_client_preference", Context.MODE_PRIVATE);
            boolean create_logs = prefs.getBoolean(getString(R.string.pref_key_write_log_sync), false);

            androidClient = new AndroidClient(this, clientListener, create_logs);
        }

        layoutUpdate();
        OpenUDID_manager.sync(this);
        proManager = ProManager.getInstanse(getApplicationContext());
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.activity_pc_sync, menu);
        super.onCreateOptionsMenu(menu);
	    return true;
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(wifiStateChangedReceiver);
        super.onDestroy();
    }

    @Override
    public void onNavigationDrawerHeaderClick() {
        onBackPressed();
    }

    /**
     * Position 0 goes home, either by returning a homeClicked result when started for a result or
     * by clearing back to the main screen; 1 to 5 open the modules and finish this screen; 6 is
     * this screen; 7 and 8 open upgrade and sync settings on top; 9 restarts the main screen with
     * an Exit extra and resets the password manager before finishing.
     */
    @Override
    public void onNavigationDrawerItemSelected(int position) {
        if (position == 0) {
            if(launchForResult) {
                Intent result = new Intent();
                result.putExtra("homeClicked", true);
                setResult(RESULT_OK, result);
                finish();
            } else {
                Intent intent = new Intent(this, EpimMainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
            return;
        }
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
            // already on PCSyncActivity, do nothing.

        } else if (position == 7) {
            startActivity(new Intent(this, UpgradeActivity.class));
            return;
        } else if (position == 8) {
            startActivity(new Intent(this, PCSyncPreferenceActivity.class));
            return;
        } else if (position == 9) {
            Intent authIntent = new Intent(this, EpimMainActivity.class);
            authIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            authIntent.putExtra("Exit", true);
            startActivity(authIntent);
            EPIMPasswordManager.reset();
            onBackPressed();
            finish();
            return;
        }
        if (intent != null){
            EPIMApplication.sTerminateMainActivity = false;
            startActivity(intent);
            onBackPressed();
            finish();
        }
    }

    @Override
    public void onNavigationDrawerLoginSet() {

    }

    /**
     * Handles manual connect, the help page in a browser with a toast if none can open it, sync
     * settings, upgrade, and the toolbar home arrow, which brings the main screen forward and then
     * goes back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.connect_manually) {
            manualConnect();
            return true;
        } else if (item.getItemId() == R.id.help) {
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.support.example/help/troubleshooting2.htm"));
            try {
                startActivity(intent);
            } catch (Exception ex) {
                Toast.makeText(this, ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }
            return true;
        } else if (item.getItemId() == R.id.settings) {
            startActivity(new Intent(this, PCSyncPreferenceActivity.class));
            return true;
        } else if (item.getItemId() == R.id.upgrade) {
            startActivity(new Intent(this, UpgradeActivity.class));
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            Intent intent = new Intent(this, EpimMainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            onBackPressed();

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Dismisses the progress dialog so it does not outlive the paused window; onResume shows a
     * fresh one through allDisable while gotConnected is still true.
     */
    @Override
    protected void onPause() {
        if (statusDialog != null && statusDialog.isShowing()) {
            statusDialog.dismiss();
            statusDialog = null;
        }
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The upgrade item is hidden for users that ProManager reports as pro.
        menu.findItem(R.id.upgrade).setVisible(!proManager.isPro());
        return true;
    }

    /**
     * The answer is not acted on here; layoutUpdate checks the location permission again each time
     * it runs.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_PERMISSION_ACCESS_FINE_LOCATION: {
                break;
            }
        }
    }

    /**
     * Refreshes the WiFi state and the server list when the user returns to a stopped screen.
     */
    @Override
	protected void onRestart() {
        layoutUpdate();
		super.onRestart();
	}

    @Override
    protected void onResume() {
        super.onResume();

        // Keeps the drawer highlighting this screen's position, the same 6 that
        // getNavigationDrawerPosition returns.
        mNavigationDrawerFragment.selectItemExt(6);
        if (gotConnected) {
            allDisable();
        }
    }

    /**
     * Binds the scan button on each start; layoutUpdate binds it the same way when WiFi is
     * connected.
     */
    @Override
	protected void onStart() {
        super.onStart();
        findViewById(R.id.scanButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                scanForServers();
            }
        });
	}

    /**
     * Leaving the screen ends an active sync, and allEnable drops the progress dialog and the
     * keep-screen-on flag.
     */
    @Override
	protected void onStop()
	{
        if (connectionActive) {
            androidClient.disconnect();
		}
        allEnable();
		super.onStop();
	}

    /**
     * Keeps the screen on and shows a non-cancelable spinner for the whole connection, reusing the
     * existing dialog if there is one; failures to show it are ignored.
     */
    protected void allDisable() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setTitle(getString(R.string.ac_title));
        try {
            if (statusDialog == null) {
                statusDialog = new ProgressDialog(this);
            }
            statusDialog.setTitle(R.string.pcSyncStatus);
            statusDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            statusDialog.setMessage(getString(R.string.ac_msg_synchronizing));
            statusDialog.setCancelable(false);
            statusDialog.show();
        } catch (Exception e){
        }
    }

    /**
     * statusDialog is nulled in finally even when dismiss throws, so the next allDisable builds a
     * new dialog.
     */
    protected void allEnable() {
        try {
            if (statusDialog != null && statusDialog.isShowing()) {
                statusDialog.dismiss();
            }
        } catch (Exception e){
        } finally {
            statusDialog = null;
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * In phone contacts mode the connection is refused until both contact permissions are granted.
     * Otherwise the address is saved as host:port for the manual dialog, the logging preference is
     * reapplied and the client connects, with connectionActive holding the result.
     */
    protected void connectPressed(String host, int port) {
        SharedPreferences prefs = getSharedPreferences("android_client_preference", Context.MODE_PRIVATE);
        String contactType = prefs.getString("ac_pref_key_contacts_type", "epim");

        if (contactType.equals("phone")) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                showPermissionSnackbar();
                return;
            }
        }

        SharedPreferences.Editor prefWriter = prefs.edit();
        // Stored before the attempt, so it is kept even when the connection fails, unlike the last
        // good address saved in OnConnected.
        prefWriter.putString("last_ip", host + ":" + port);
        prefWriter.apply();

        allDisable();
        try {
            boolean create_logs = prefs.getBoolean(getString(R.string.pref_key_write_log_sync), false);
            androidClient.setWriteLog(create_logs);
            connectionActive = androidClient.connect(host, port);
            if (!connectionActive) {
                // A refused connect shows the same toast as a finished sync.
                Toast.makeText(getApplicationContext(), R.string.message_sync_finished, Toast.LENGTH_SHORT).show();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private boolean hasFoundServer(String ip, int port) {
        boolean result = false;
        for (CharSequence fsl : foundServers) {
            if (fsl.toString().startsWith(ip + ":" + port + " ")) {
                result = true;
            }
        }
        return result;
    }

    @Override
    public int getNavigationDrawerPosition() {
        return 6;
    }

    /**
     * Skipped while a scan runs, because the scan thread calls it again when done. Shows the last
     * sync time and the WiFi state, and while WiFi is connected either performs the one-off
     * automatic step or redraws the cached list.
     */
    protected void layoutUpdate() {
        if (scanning) {
            return;
        }
        setTitle(R.string.ac_title);
        SharedPreferences prefs = getSharedPreferences("android_client_preference", Context.MODE_PRIVATE);

        TextView tv = findViewById(R.id.ac_connection_status);
        if (tv != null) {
            long syncDate = prefs.getLong("ac_pref_key_last_sync_time", 0);
            if (syncDate != 0) {
                tv.setText(String.format(getString(R.string.message_last_sync),
                        DateFormat.getLongDateFormat(this).format(new Date(syncDate)) +
                                " " + DateFormat.getTimeFormat(this).format(new Date(syncDate))));
            } else {
                tv.setText(String.format(getString(R.string.message_last_sync),
                        getString(R.string.message_never)));
            }
        }

        Button scanButton = findViewById(R.id.scanButton);
        String html_text = getString(R.string.ac_title_not_connected);
        TextView wifiText = findViewById(R.id.wifiTextView);
        wifiText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        wifiText.setMovementMethod(LinkMovementMethod.getInstance());
        wifiText.setText(Html.fromHtml(html_text));

        TextView scanTextView = findViewById(R.id.scanTextView);
        if (wfm != null) {
            // Fine location is requested whenever it is missing, so the request repeats on every
            // refresh until granted.
            if (ContextCompat.checkSelfPermission(PCSyncActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(PCSyncActivity.this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        REQUEST_CODE_PERMISSION_ACCESS_FINE_LOCATION);
            }

            WifiInfo wi = wfm.getConnectionInfo();

            if (wi != null) {
                String ssid = wi.getSSID();
                // WiFi counts as connected only with an SSID, a completed supplicant handshake and
                // an assigned IP address; otherwise the list header is hidden.
                if (ssid != null && wi.getSupplicantState() == SupplicantState.COMPLETED
                        && wi.getIpAddress() != 0) {
                    // The SSID is placed into the HTML as it is and shown larger in a fixed blue.
                    html_text = "<font color=\"#3D85C6\"><b>" + ssid + "</b></font>";
                    wifiText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                    wifiText.setMovementMethod(LinkMovementMethod.getInstance());
                    wifiText.setText(Html.fromHtml(html_text));
                    scanButton.setVisibility(View.VISIBLE);
                    scanButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            scanForServers();
                        }
                    });
                    if (!scanPerformed) {
                        SharedPreferences prefs1 = getSharedPreferences("android_client_preference", Context.MODE_PRIVATE);
                        boolean useLastIP = prefs1.getBoolean("ac_pref_key_use_last_ip", true);
                        String lastGoodIP = prefs1.getString("ac_pref_key_last_good_ip", "");
                        int lastGoodPort = prefs1.getInt("ac_pref__key_last_good_port", 0);
                        if (useLastIP && lastGoodIP.length() > 0 && lastGoodPort > 0) {
                            tryingLastGood = true;
                            scanPerformed = true;
                            connectPressed(lastGoodIP, lastGoodPort);
                        } else {
                            scanForServers();
                        }
                    } else {
                        showFoundServers();
                    }
                } else {
                    // Losing WiFi resets scanPerformed, so joining a network runs the automatic
                    // step again.
                    scanPerformed = false;
                    scanTextView.setVisibility(View.GONE);
                }
            }
        }

        findViewById(R.id.ac_connection_status).setVisibility(View.VISIBLE);
    }

    /**
     * Picks a message by how far the attempt got: a failed automatic reconnect explains and scans
     * once dismissed, a failed scanned or manual connection shows the scan error, and a dropped
     * connection that had been made shows a plain notice. Dialog failures are ignored.
     */
    protected void lostConnection() {
        allEnable();
        if (!gotConnected) {
            try {
                if (tryingLastGood) {
                    AlertDialog ad = new AlertDialog.Builder(PCSyncActivity.this).setTitle(R.string.ac_msg_not_connected).setMessage(R.string.ac_msg_scan_dialog_message).setCancelable(true).setPositiveButton(R.string.button_ok,null).create();
                    ad.setOnDismissListener(new DialogInterface.OnDismissListener(){ public void onDismiss(DialogInterface dialog) {scanForServers();}});
                    ad.show();
                } else {
                    AlertDialog ad = (new AlertDialog.Builder(PCSyncActivity.this)).setTitle(R.string.ac_msg_not_connected).setMessage(R.string.ac_msg_scan_error_message).setCancelable(true).setPositiveButton(R.string.button_ok,null).create();
                    ad.show();
                }
            } catch (Exception e) {
            }
        } else {
    		try {
                AlertDialog ad = new AlertDialog.Builder(PCSyncActivity.this).setMessage(R.string.ac_msg_not_connected).setCancelable(true).setPositiveButton(R.string.button_ok,null).create();
                ad.show();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Shows an address and port form prefilled from the last host:port passed to connectPressed,
     * or an empty address and port 21114 when nothing is stored or the value does not split into
     * two parts.
     */
    public void manualConnect() {
        SharedPreferences prefs = getSharedPreferences("android_client_preference", Context.MODE_PRIVATE);
        final String last_ip = prefs.getString("last_ip", "");

        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(PCSyncActivity.this);
            builder.setTitle(R.string.ac_title_manual_connect);
            builder.setMessage(R.string.ac_msg_manual_connect);

            LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View ipPortPanel = inflater.inflate(R.layout.ip_port_panel, null);

            final EditText ip_text = ipPortPanel.findViewById(R.id.editText_ip);
            final EditText port_text = ipPortPanel.findViewById(R.id.editText_port);
            if (last_ip.trim().length() == 0 || last_ip.split("\\:").length != 2) {
                ip_text.setText("");
                port_text.setText("21114");
            } else {
                ip_text.setText(last_ip.split("\\:")[0]);
                port_text.setText(last_ip.split("\\:")[1]);
            }
            builder.setView(ipPortPanel);

            // the positive button cancels, the negative button connects
            builder.setPositiveButton(getString(R.string.button_cancel), null);
            builder.setNegativeButton(getString(R.string.ac_button_connect), null);
            final AlertDialog dialog = builder.create();

            // Validates and connects; on bad input it returns before dismissing, so the dialog
            // stays open for correction.
            final View.OnClickListener okClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (ip_text.getText().toString().length() == 0 ||
                            port_text.getText().toString().length() == 0) {
                        Toast.makeText(getApplicationContext(), getString(R.string.ac_msg_manual_fields_empty), Toast.LENGTH_LONG).show();
                    } else {
                        String addressString = ip_text.getText().toString() + ":" + port_text.getText().toString();
                        // Joining with a colon and splitting again rejects any address that itself
                        // contains a colon, e.g. fe80::1 with 21114 yields four parts and the
                        // invalid address toast.
                        String split[] = addressString.split("\\:");
                        if (split.length != 2) {
                            Toast.makeText(getApplicationContext(), getString(R.string.ac_msg_manual_IP_invalid), Toast.LENGTH_LONG).show();
                        } else {
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(ip_text.getWindowToken(), 0);
                            imm.hideSoftInputFromWindow(port_text.getWindowToken(), 0);
                            String ip = split[0];
                            try {
                                int port = Integer.valueOf(split[1]);
                                // Accepts 0 to 65535; a non-numeric port throws from valueOf and
                                // reaches the same catch.
                                if (port > 0xFFFF || port < 0) {
                                    throw new Exception();
                                }
                                connectPressed(ip, port);
                            } catch (Exception e) {
                                // allEnable clears any progress dialog connectPressed showed
                                // before an exception escaped it.
                                allEnable();
                                Toast.makeText(getApplicationContext(), getString(R.string.ac_msg_invalid_port), Toast.LENGTH_LONG).show();
                                return; // return not to dismiss the Dialog...
                            }
                            try {
                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            };

            // Replacing the connect button's listener once the dialog is shown stops the automatic
            // dismiss that AlertDialog applies to its buttons.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dlg) {
                    Button d = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                    d.setOnClickListener(okClickListener);
                }
            });
            dialog.show();

            // The dialog's buttons exist only after show, which is why this listener is attached
            // here.
            Button mCancelBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            mCancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(ip_text.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(port_text.getWindowToken(), 0);
                    try {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    } catch (Exception e) {
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Starts a background multicast listen only when no scan is running and WiFi reports an SSID
     * with a completed handshake; otherwise it returns with the list header hidden.
     */
    protected void scanForServers() {
        if (scanning) {
            return;
        }

        final TextView scanTextView = findViewById(R.id.scanTextView);
        scanTextView.setVisibility(View.GONE);

        if (wfm == null) {
            return;
        }
        WifiInfo wi = wfm.getConnectionInfo();

        if (wi == null) {
            return;
        }

        if (wi.getSSID() == null) {
            return;
        }

        if (!(wi.getSupplicantState() == SupplicantState.COMPLETED)) {
            return;
        }

        try {
            scanDialog = new ProgressDialog(this);
            scanDialog.setMessage(getString(R.string.ac_msg_scanning_for_servers));
            scanDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            scanDialog.setButton2(getText(R.string.button_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    try {
                        if (dialog != null && ((Dialog) dialog).isShowing()) {
                            dialog.dismiss();
                        }
                    } catch (Exception e) {
                    }
                }
            });
            scanDialog.setCancelable(true);
            // Dismissing the dialog, by cancel, back or the scan thread, nulls scanDialog and
            // closes the socket, which makes a blocked receive throw and ends the loop.
            scanDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    scanDialog = null;
                    if (multicastSocket != null) {
                        multicastSocket.close();
                    }
                }
            });
            scanDialog.show();
        } catch (Exception e) {
        }
        // Both are set on the UI thread before the thread starts, so a second call or a WiFi
        // broadcast during the scan is ignored.
        scanPerformed = true;
        scanning = true;

        // Runs the blocking socket work off the UI thread; foundServers, scanDialog, scanning and
        // multicastSocket are shared with the UI thread's listeners and layout code.
        scanThread = new Thread() {
            private WifiManager.MulticastLock multicastLock = null;

            @Override
            public void run() {
                // scanning is set before this thread starts. It blocks further scans and layout
                // refreshes until the finally block clears it.
                foundServers.clear();

                // WiFi may filter multicast packets unless a multicast lock is held; the finally
                // block releases it.
                multicastLock = wfm.createMulticastLock("MCL");
                multicastLock.acquire();

                try {
                    byte[] messageBuf;
                    DatagramPacket messagePacket;
                    // Connect to the multicast group
                    // System properties "epimsync.discovery.group" and "epimsync.discovery.port"
                    // point discovery elsewhere; a group that is not multicast is not joined.
                    multicastSocket = new MulticastSocket(Integer.getInteger("epimsync.discovery.port", AC_MULTICAST_PORT));
                    InetAddress addr = InetAddress.getByName(System.getProperty("epimsync.discovery.group", AC_MULTICAST_GROUP));
                    if (addr.isMulticastAddress()) multicastSocket.joinGroup(addr);

                    long startTime = new Date().getTime();

                    SharedPreferences prefs = getSharedPreferences("android_client_preference", Context.MODE_PRIVATE);
                    // The timeout preference holds seconds as text, e.g. 5 gives 5000 ms; that
                    // value bounds both the whole scan and each receive, so a quiet network ends
                    // the loop with a timeout exception. A non-numeric value throws and ends the
                    // scan with nothing found.
                    int timeoutMilli = Integer.parseInt(prefs.getString("ac_pref_key_scan_timeout", "5")) * 1000;
                    // The loop ends on time, on a cancel seen as a null scanDialog, or on any
                    // exception from receive.
                    while (multicastSocket != null && new Date().getTime() - startTime <= timeoutMilli) {
                        if (scanDialog == null) {
                            break; // cancelled
                        }
                        // Announcements longer than 100 bytes are cut to the buffer; each is
                        // trimmed and kept once by exact text.
                        messageBuf = new byte[100];
                        messagePacket = new DatagramPacket(messageBuf, messageBuf.length);
                        multicastSocket.setSoTimeout(timeoutMilli);

                        multicastSocket.receive(messagePacket); // receive the packet
                        String newLine = (new String(messagePacket.getData(), 0, messagePacket.getLength())).trim();
                        if (!foundServers.contains(newLine)) {
                            foundServers.add(newLine);
                        }
                    }
                } catch (Exception e) {
                } finally {
                    // Runs on every exit path: closes the dialog, releases the lock, clears
                    // scanning and then asks the UI thread to lay out again, which finds
                    // scanPerformed set and calls showFoundServers.
                    try {
                        if (scanDialog != null && scanDialog.isShowing()) {
                            scanDialog.dismiss();
                        }
                    } catch (Exception e) {
                    } finally {
                        scanDialog = null;
                    }
                    if (multicastLock != null && multicastLock.isHeld()) {
                        multicastLock.release();
                    }
                    scanning = false;
                    runOnUiThread(new Runnable() {  @Override public void run() { layoutUpdate(); } });
                }
            }
        };
		scanThread.start();
    }

    /**
     * Filters and renders the collected entries. An entry with a $UUID$ marker is kept only when
     * the text after it equals this device's UUID, ignoring case, and the marker is then stripped;
     * entries without a space get a placeholder name.
     */
    protected void showFoundServers() {
        String localUUID = DeviceUuidFactory.getDeviceUuid(this).toString();
        // Walks backwards so removing an entry does not shift the ones still to visit.
        for (int i = foundServers.size() - 1; i >= 0; i--) {
            String fsl = foundServers.get(i).toString();
            int uuidIndex = fsl.indexOf("$UUID$");
            if (uuidIndex >= 0) {
                String remoteUUID = fsl.substring(uuidIndex + "$UUID$".length());
                if (!localUUID.equalsIgnoreCase(remoteUUID)) {
                    foundServers.remove(i);
                    continue;
                } else {
                    fsl = fsl.subSequence(0, uuidIndex).toString();
                    foundServers.set(i, fsl);
                }
            }

            if (fsl.indexOf(' ') < 0) { // then we don't have a friendly name...
                foundServers.set(i, fsl + " (no name)");
            }
        }
        scanThread = null;
        TextView scanTextView = findViewById(R.id.scanTextView);
        scanTextView.setTextColor(accentColor);
        LinearLayout ll = findViewById(R.id.serversListLayout);
        ll.removeAllViews();
        scanTextView.setVisibility(View.VISIBLE);
        // An empty list shows the no servers message in grey with clickable links, after the old
        // rows have been removed.
        if (foundServers.size() == 0) {
            scanTextView.setTextColor(Color.parseColor("#CCCCCC"));
            scanTextView.setMovementMethod(LinkMovementMethod.getInstance());
            scanTextView.setText(Html.fromHtml(getString(R.string.ac_msg_no_servers_found)));
            return;
        }

        scanTextView.setText(R.string.ac_msg_servers_found);
        int index = 0;
        for (CharSequence server : foundServers) {
            View v = ((LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.server_panel, null);

            // Only the first row shows the arrow.
            if (index == 0) {
                ImageView arrow  = v.findViewById(R.id.arrow);
                arrow.setVisibility(View.VISIBLE);
            }

            TextView computerName = v.findViewById(R.id.server_computer_name);
            TextView ipAndPort = v.findViewById(R.id.server_ip_and_port);
            String entry = server.toString();

            try {
                String compName = entry.substring(entry.indexOf(' ') + 1);
                String ipPort = entry.substring(0, entry.indexOf(' '));
                computerName.setText(compName);
                ipAndPort.setText(ipPort);
                ll.addView(v);
                v.setClickable(true);
                final int i = index;
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Re-reads the list at click time; the size check covers a list that a
                        // later scan has cleared.
                        if (foundServers.size() > i) {
                            String serverEntry = foundServers.get(i).toString();
                            String ip;
                            int port;
                            try {
                                String[] ipAndPort = serverEntry.substring(0, serverEntry.indexOf(' ')).split("\\:");
                                ip = ipAndPort[0];
                                port = Integer.valueOf(ipAndPort[1]);
                            } catch (Exception e) {
                                return; // malformed entry: ignore the click
                            }
                            connectPressed(ip, port);
                        }
                    }
                });
                index++;
            } catch (Exception e) {
                // malformed entry: skip it
            }
        }
        ll.setVisibility(LinearLayout.VISIBLE);
    }

    /**
     * Shown when permissions block a sync; its action opens this app's system settings page.
     */
    void showPermissionSnackbar() {
        Snackbar.make(findViewById(R.id.syncLayout), R.string.ac_msg_permissions_denied, Snackbar.LENGTH_LONG)
                .setAction(R.string.button_settings, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", PCSyncActivity.this.getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                    }
                }).show();
    }

    private void onSyncFinished(Context context) {
    }
}
