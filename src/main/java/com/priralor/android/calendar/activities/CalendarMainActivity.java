/*
 * Runs the calendar screen. Six tab views (day, week, week agenda, month, year and agenda) are
 * created on first selection as tagged fragments in one container, hidden and shown as tabs
 * change, and detached before state is saved. The fragments read and write shared state through
 * the ObserverActivity methods: the current day, scroll offset, title, subtitle and tab history. A
 * data change refreshes the visible tab at once and flags the others to refresh later. Google sync
 * and cloud sync exclude each other by login state, and their listeners drive the progress bar,
 * tab refreshes and widget updates.
 */
package com.priralor.android.calendar.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import com.priralor.android.essentialpim.R;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import com.priralor.android.calendar.AcceptTask;
import com.priralor.android.calendar.CalendarViewModel;
import com.priralor.android.calendar.dialogs.FilterDialog;
import com.priralor.android.calendar.fragments.AgendaViewFragment;
import com.priralor.android.calendar.fragments.CalendarPreferenceFragment;
import com.priralor.android.calendar.fragments.DayViewFragment;
import com.priralor.android.calendar.fragments.MonthViewFragment;
import com.priralor.android.calendar.fragments.WeekAgendaFragment;
import com.priralor.android.calendar.fragments.WeekViewFragment;
import com.priralor.android.calendar.fragments.YearViewFragment;
import com.priralor.android.calendar.models.EEvent;
import com.priralor.android.calendar.models.ObservableTab;
import com.priralor.android.calendar.models.ObserverActivity;
import com.priralor.android.calendar.models.PlaceReminder;
import com.priralor.android.calendar.sync.CalendarGoogleSyncTask;
import com.priralor.android.contacts.activities.ContactsMainActivity;
import com.priralor.android.davsync.CalendarAttachmentsSyncManager;
import com.priralor.android.davsync.Credentials;
import com.priralor.android.epimsync.activities.PCSyncActivity;
import com.priralor.android.essentialpim.EPIMApplication;
import com.priralor.android.essentialpim.activities.EpimMainActivity;
import com.priralor.android.essentialpim.activities.TagActivity;
import com.priralor.android.essentialpim.activities.UpgradeActivity;
import com.priralor.android.essentialpim.dataBaseRoom.data.EpimDB;
import com.priralor.android.essentialpim.dialogs.LoginEPIMCloudDialog;
import com.priralor.android.essentialpim.fragments.NavigationDrawerFragment;
import com.priralor.android.essentialpim.managers.EPIMPasswordManager;
import com.priralor.android.essentialpim.managers.ProManager;
import com.priralor.android.essentialpim.managers.ThemeManager;
import com.priralor.android.essentialpim.managers.WidgetsManager;
import com.priralor.android.essentialpim.services.GeofenceService;
import com.priralor.android.notes.activities.NotesMainActivity;
import com.priralor.android.passwords.activities.PassMainActivity;
import com.priralor.android.todo.activities.ManageFieldsActivity;
import com.priralor.android.todo.activities.TaskEditActivity;
import com.priralor.android.todo.activities.ToDoMainActivity;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;

import dagger.hilt.android.AndroidEntryPoint;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.inject.Inject;

/**
 * Main activity for calendar module
 * <p/>
 */
@AndroidEntryPoint
public class CalendarMainActivity extends HiltInjectableActivity
        implements TabLayout.OnTabSelectedListener, ObserverActivity,
        LoginEPIMCloudDialog.LoginDialogListener, NavigationDrawerFragment.NavigationDrawerCallbacks {
    /**
     * Public and static, so every instance shares it. It is recomputed from the first-day-of-week
     * preference in onCreate and again when settings return with request code 30 or 112.
     */
    public static boolean FIRST_DAY_OF_WEEK_IS_MONDAY = true;
    /**
     * Epoch millis taken from the launching intent. onCreate copies only the year, month and day
     * into currentDay and keeps currentDay's own hour.
     */
    public static final String EXTRA_CURRENT_DAY_MILLIS = "extra_current_day_millis";
    /**
     * Holds a fragment tag such as "month_fragment" that picks the starting tab. It is ignored
     * when the activity was opened for a result, and an unknown tag falls back to the day tab.
     */
    public static final String EXTRA_OPEN_UP = "extra_open_up";
    /**
     * Opens the preferences screen to pick a Google account. On return, a first sync starts if an
     * account is stored and no last-sync account is recorded yet.
     */
    public static final int REQUEST_PREFERENCE_GOOGLE_SYNC = 1003;
    /**
     * Used to launch the consent intent carried by a UserRecoverableAuthIOException from the
     * Google sync task.
     */
    public static final int REQUEST_AUTHORIZATION = 1001;
    /**
     * Passed to the Play Services error dialog, which resolves the availability problem reported
     * by the sync task.
     */
    public static final int REQUEST_GOOGLE_PLAY_SERVICES = 1002;
    /**
     * Opens the preferences screen to pick a cloud account. On return, a cloud sync starts if a
     * cloud account name is now stored.
     */
    public static final int REQUEST_PREFERENCE_CLOUD_SYNC = 1004;

    /**
     * Bundle keys for the millis of currentDay and today. They are written in onSaveInstanceState
     * and read back in onRestoreInstanceState.
     */
    static final private String CURRENT_DAY_KEY = "current_day_long";
    static final private String TODAY_KEY = "today_long";
    /**
     * Bundle key for the tab history list. It is saved only when the list is non-null, because
     * onCreate treats an absent key as a null history.
     */
    public static final String PREV_TAB_TAG = "prev_tab_tag";

    /**
     * Request code of the new-event editor. A RESULT_OK return refreshes the visible tab, flags
     * the others and triggers sync, the same as the task editor's code 17.
     */
    static final public int REQUEST_TASK_EDIT = 0;
    static final public int REQUEST_PREVIEW_TASK = 4;

    public static final String TAG = "calendar";
    /**
     * Broadcast action handled by contentChangedReceiver. The receiver flags every tab for refresh
     * and updates the home-screen widgets, without starting a sync.
     */
    public static final String ACTION_CONTENT_CHANGED = "calendar_content_changed";
    /**
     * Debounce delay in milliseconds for search typing. Only text left unchanged for this long
     * opens the search screen.
     */
    public static final long DELAY = 800;
    /**
     * 600000 ms, which is ten minutes. It is both the first delay and the repeat interval of
     * RefreshTimerTask.
     */
    public static final int UPDATE_PERIOD = 600000;
    /**
     * A new timer is created in each onStart and cancelled in onStop, so the periodic refresh only
     * runs while the activity is visible.
     */
    private Timer refreshTimer;

    @Inject
    public EpimDB epimDB;
    /**
     * Drives the cloud refresh. Its isRefreshing LiveData toggles the progress bar and, when a
     * refresh ends, starts the attachments sync.
     */
    private CalendarViewModel viewModel;
    public NavigationDrawerFragment mNavigationDrawerFragment;
    SmoothProgressBar progressBar;
    TabLayout tabLayout;
    /**
     * currentDay is the day shared with every tab fragment; onCreate zeroes its minutes, seconds
     * and millis and keeps the hour. today records the date seen last, so onResume can detect that
     * the calendar date has changed.
     */
    GregorianCalendar currentDay, today;
    FloatingActionMenu fabMenu;
    /**
     * Back-navigation stack of tab positions. setCurrentTabByTag pushes [from, to] and
     * onTabSelected pops a matching top entry. Example: the user jumps from month (3) to day (0),
     * giving [3, 0]; the selection pops 0, leaving [3]; Back selects tab 3 and pops it, leaving
     * []. Selecting any other tab clears the list.
     */
    ArrayList<Integer> tabHistory;
    private Toolbar toolbar;
    private View titleContainer;
    private TextView titleView;
    private TextView subtitleView;
    private ProManager proManager;
    /**
     * Reloaded from CalendarPreferenceFragment.showCompleted in onCreate and flipped by
     * toggleHideCompleted. onPrepareOptionsMenu uses it to pick the menu item's title.
     */
    private boolean hideCompleted;


    /**
     * Set from the LAUNCH_FOR_RESULT_FROM_MAIN extra, and only when the intent carries extras.
     * When true, the drawer's home entry returns a result instead of starting the main screen, and
     * the starting tab comes from preferences.
     */
    private boolean openedForResult = false;
    /**
     * Scroll offset stored by the tab fragments through setScrollY. It stays -1 until a fragment
     * sets one.
     */
    private int scrollY = -1; //current view
    /**
     * Main-thread handler used only to debounce search typing, so clearing all of its callbacks
     * cancels just the pending search.
     */
    private Handler handler;
    private DrawerLayout drawerLayout;

    /**
     * Builds the fragment for a tab position and adds it under the tag that tabTagForPosition
     * returns, so later lookups by tag find it. The commit is asynchronous, so findFragmentByTag
     * may not see the fragment until the transaction runs. Positions outside 0–5 add nothing and
     * return null.
     */
    private Fragment createTabFragment(int position) {
        FragmentManager fm = getSupportFragmentManager();
        switch (position) {
            case 0:
                DayViewFragment dayViewFragment = new DayViewFragment();
                fm.beginTransaction().add(R.id.content, dayViewFragment, "day_fragment").commit();
                return dayViewFragment;
            case 1:
                WeekViewFragment weekViewFragment = new WeekViewFragment();
                fm.beginTransaction().add(R.id.content, weekViewFragment, "week_fragment").commit();
                return weekViewFragment;
            case 2:
                WeekAgendaFragment weekAgendaFragment = WeekAgendaFragment.newInstance();
                fm.beginTransaction().add(R.id.content, weekAgendaFragment, "week_agenda_fragment").commit();
                return weekAgendaFragment;
            case 3:
                MonthViewFragment monthViewFragment = new MonthViewFragment();
                fm.beginTransaction().add(R.id.content, monthViewFragment, "month_fragment").commit();
                return monthViewFragment;
            case 4:
                YearViewFragment yearViewFragment = new YearViewFragment();
                fm.beginTransaction().add(R.id.content, yearViewFragment, "year_fragment").commit();
                return yearViewFragment;
            case 5:
                AgendaViewFragment agendaViewFragment = new AgendaViewFragment();
                fm.beginTransaction().add(R.id.content, agendaViewFragment, "agenda_fragment").commit();
                return agendaViewFragment;
        }
        return null;
    }

    /**
     * Flips the field and stores its negation under the hide-completed key, which onCreate reads
     * back through showCompleted. It then refreshes the visible tab directly. Passing the visible
     * tab's tag to updateTabContent flags only the other tabs.
     */
    private void toggleHideCompleted() {
        hideCompleted = !hideCompleted;
        SharedPreferences prefs = getSharedPreferences("calendar_preference", MODE_PRIVATE);
        prefs.edit().putBoolean("cl_pref_key_hide_completed", !hideCompleted).apply();
        ObservableTab fragment = (ObservableTab) getSupportFragmentManager().findFragmentByTag(tabTagForPosition(tabLayout.getSelectedTabPosition()));
        if (fragment != null) {
            fragment.refreshContent();
        }
        updateTabContent(tabTagForPosition(tabLayout.getSelectedTabPosition()));
    }

    /**
     * Does nothing if a cloud login already exists. If a Google account is linked, it warns first,
     * and confirming removes the Google account and calls this method again. Otherwise it shows
     * the cloud login dialog, whose result comes back through onLoginSet or onCancel.
     */
    private void promptCloudLogin() {
        if (EPIMApplication.isLoggedCloud(this)) return;
        if (EPIMApplication.isLoggedGoogle(this)) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.google_sync_enabled_cloud_sync_warning)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.ok, (di, i) -> onRemoveGoogleAccountConfirmed(di, i))
                    .show();
        } else {
            LoginEPIMCloudDialog dialog = new LoginEPIMCloudDialog();
            dialog.show(getSupportFragmentManager(), LoginEPIMCloudDialog.class.getSimpleName());
        }
    }

    /**
     * Inverse of tabTagForPosition. Any unknown tag, including the empty string, maps to 0, the
     * day tab. A null tag would throw in the switch, which is why the caller in onCreate checks
     * for null first.
     */
    private int tabPositionForTag(String tag) {
        switch (tag) {
            case "day_fragment":
                return 0;
            case "week_fragment":
                return 1;
            case "week_agenda_fragment":
                return 2;
            case "month_fragment":
                return 3;
            case "year_fragment":
                return 4;
            case "agenda_fragment":
                return 5;
        }
        return 0;
    }

    /**
     * Gives the fragment tag for a tab position. Positions outside 0–5, such as the -1 that
     * getSelectedTabPosition returns when no tab is selected, give "", and no fragment is ever
     * added under that tag.
     */
    private String tabTagForPosition(int position) {
        switch (position) {
            case 0:
                return "day_fragment";
            case 1:
                return "week_fragment";
            case 2:
                return "week_agenda_fragment";
            case 3:
                return "month_fragment";
            case 4:
                return "year_fragment";
            case 5:
                return "agenda_fragment";
        }
        return "";
    }

    /**
     * Google sync is skipped entirely while a cloud login exists, which keeps the two sync paths
     * apart. It needs a non-empty stored account name and the GET_ACCOUNTS permission; without the
     * permission a snackbar leads to the app's settings page. The credential is an OAuth2
     * credential for the Google Calendar scope, bound to the stored account name.
     */
    private void syncGoogleAccount(final boolean refresh) {
        if (EPIMApplication.isLoggedCloud(this)) return;

        SharedPreferences prefs = getSharedPreferences("calendar_preference", MODE_PRIVATE);
        String accountName = prefs.getString("cl_pref_key_account", null);
        if (accountName != null && accountName.length() > 0) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
                showPermissionSnackbar();
                return;
            }

            GoogleAccountCredential accountCredential = GoogleAccountCredential.usingOAuth2(
                    this, Collections.singleton("https://www.googleapis.com/auth/calendar"));

            accountCredential.setSelectedAccountName(accountName);
            CalendarGoogleSyncTask.tryUpdateData(this, new CalendarGoogleSyncTask.ProcessListener() {
                @Override
                public void onError(Exception error) {
                    progressBar.setVisibility(View.GONE);
                    if (error != null) {
                        if (error instanceof GooglePlayServicesAvailabilityIOException) {
                            showGooglePlayServicesAvailabilityErrorDialog(
                                    ((GooglePlayServicesAvailabilityIOException) error)
                                            .getConnectionStatusCode());
                        } else if (error instanceof UserRecoverableAuthIOException) {
                            startActivityForResult(
                                    ((UserRecoverableAuthIOException) error).getIntent(),
                                    CalendarMainActivity.REQUEST_AUTHORIZATION);
                        } else {
                            Toast.makeText(CalendarMainActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(CalendarMainActivity.this, "Request cancelled", Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onStart() {
                    progressBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onStop(Boolean success) {
                    progressBar.setVisibility(View.GONE);
                    if (refresh) {
                        FragmentManager fm = getSupportFragmentManager();
                        // Refresh active tab first
                        int currentTab = tabLayout.getSelectedTabPosition();
                        ObservableTab fragment =
                                (ObservableTab) fm.findFragmentByTag(tabTagForPosition(currentTab));
                        if (fragment != null) {
                            fragment.refreshContent();
                        }
                        // Set flag for other tabs
                        if (currentTab != 0) {
                            fragment = (ObservableTab) fm.findFragmentByTag("day_fragment");
                            if (fragment != null) {
                                fragment.setFlagToRefreshContent(true);
                            }
                        }
                        if (currentTab != 1) {
                            fragment = (ObservableTab) fm.findFragmentByTag("week_fragment");
                            if (fragment != null) {
                                fragment.setFlagToRefreshContent(true);
                            }
                        }
                        if (currentTab != 2) {
                            fragment = (ObservableTab) fm.findFragmentByTag("week_agenda_fragment");
                            if (fragment != null) {
                                fragment.setFlagToRefreshContent(true);
                            }
                        }
                        if (currentTab != 3) {
                            fragment = (ObservableTab) fm.findFragmentByTag("month_fragment");
                            if (fragment != null) {
                                fragment.setFlagToRefreshContent(true);
                            }
                        }
                        if (currentTab != 4) {
                            fragment = (ObservableTab) fm.findFragmentByTag("year_fragment");
                            if (fragment != null) {
                                fragment.setFlagToRefreshContent(true);
                            }
                        }
                        if (currentTab != 5) {
                            fragment = (ObservableTab) fm.findFragmentByTag("agenda_fragment");
                            if (fragment != null) {
                                fragment.setFlagToRefreshContent(true);
                            }
                        }
                        updateCalendarWidgets();
                    }
                }
            }, accountCredential);
        }
    }

    /**
     * Detaches the attached tab fragments before the instance state is saved.
     */
    private void detachTabFragments() {
        // Nothing is detached while finishing, because the fragments are about to be destroyed
        // anyway.
        if (isFinishing()) return;
        FragmentManager fm = getSupportFragmentManager();
        // The transaction is created lazily, so nothing is committed when no tab fragment is
        // attached. Detached fragments come back through the attach branch of onTabSelected once
        // their tab is selected.
        FragmentTransaction ft = null;
        for (int i = 0; i < 6; i++) {
            Fragment fragment = fm.findFragmentByTag(tabTagForPosition(i));
            if (fragment != null && !fragment.isDetached()) {
                if (ft == null) {
                    ft = fm.beginTransaction();
                }
                ft.detach(fragment);
            }
        }
        if (ft != null) {
            // Commits while allowing state loss, because this runs from onSaveInstanceState.
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * After the Google account is removed, promptCloudLogin runs again so the cloud login dialog
     * can follow.
     */
    private void onRemoveGoogleAccountConfirmed(DialogInterface dialog, int which) {
        EPIMApplication.removeGoogleAccount(this);
        promptCloudLogin();
    }

    /**
     * The start time keeps the current hour and minute of the real clock but takes the date from
     * currentDay, with seconds and millis cleared. Example: with currentDay on 5 March and the
     * clock at 14:37:52, the editor receives 5 March 14:37:00.000. The result arrives under
     * REQUEST_TASK_EDIT.
     */
    private void openNewEvent(Context v, View btn) {
        fabMenu.close(true);
        Intent intent = new Intent(v, EventEditActivity.class);
        intent.putExtra("operation", "add_task");
        GregorianCalendar c = new GregorianCalendar();
        c.set(GregorianCalendar.YEAR, currentDay.get(GregorianCalendar.YEAR));
        c.set(GregorianCalendar.MONTH, currentDay.get(GregorianCalendar.MONTH));
        c.set(GregorianCalendar.DAY_OF_MONTH, currentDay.get(GregorianCalendar.DAY_OF_MONTH));
        c.set(GregorianCalendar.SECOND, 0);
        c.set(GregorianCalendar.MILLISECOND, 0);
        intent.putExtra("hour_start_time", c.getTimeInMillis());
        startActivityForResult(intent, REQUEST_TASK_EDIT);
    }

    private static void hideViewOnClick(View promo, View btn) {
        promo.setVisibility(View.GONE);
    }

    private void hideAndPromptLogin(View promo, View btn) {
        promo.setVisibility(View.GONE);
        promptCloudLogin();
    }

    private void hideAndOpenPromo(View promo, View btn) {
        promo.setVisibility(View.GONE);
        startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse(getString(R.string.upgrade_free_trial_url))));
    }

    /**
     * Runs on every onStart and rewires the promo card's three buttons. Each button hides the card
     * before doing its own action: just closing, prompting the cloud login, or opening the
     * free-trial URL in a browser.
     */
    private void setupPromoButtons() {
        View promo = findViewById(R.id.promo_card_view);
        EPIMApplication.updateThemePromo(promo);

        findViewById(R.id.close_image_view)
                .setOnClickListener(v -> hideViewOnClick(promo, v));
        findViewById(R.id.sync_button)
                .setOnClickListener(v -> hideAndPromptLogin(promo, v));
        findViewById(R.id.promo_button)
                .setOnClickListener(v -> hideAndOpenPromo(promo, v));
    }

    /**
     * Reloads the fragment at the given position if it exists; other tabs are left untouched.
     */
    private void refreshTabAt(int position) {
        ObservableTab fragment =
                (ObservableTab) getSupportFragmentManager().findFragmentByTag(tabTagForPosition(position));
        if (fragment != null) {
            fragment.refreshContent();
        }
    }

    private void updateCalendarWidgets() {
        WidgetsManager.updateCalendarWidgets(getApplicationContext());
    }

    /**
     * Sends a removal request for the places to GeofenceService. The operation travels in the
     * "action" extra, and the intent action is only a random number string. Null or empty lists
     * send nothing.
     */
    public static void removeGeofences(ArrayList<PlaceReminder> places, Context context) {
        if (places!=null && places.size()>0) {
            Intent msgIntent = new Intent(context, GeofenceService.class);
            msgIntent.setAction(String.valueOf(Math.random()));
            msgIntent.putExtra("action", GeofenceService.Action.REMOVE);
            msgIntent.putExtra("geofence", places);
            context.startService(msgIntent);
        }
    }

    public static List<EEvent> sCopyTask = new ArrayList<>();

    /**
     * Runs when AcceptTask finishes. A successful result shows how many items were accepted.
     * Widgets and the visible tab are then refreshed, and both sync paths are called; given the
     * login state, at most one of them does any work.
     */
    private AcceptTask.ProcessListener acceptListener = new AcceptTask.ProcessListener() {
        @Override
        public void onStop(Boolean result, int countAccepted) {
            if (result) {
                Toast.makeText(getApplicationContext(),
                        String.format(getString(R.string.accepted_tasks_count), countAccepted),
                        Toast.LENGTH_LONG).show();
            }

            updateCalendarWidgets();
            updateActiveTab();
            syncGoogleAccount(true);
            cloudSync();
        }

        @Override
        public void onStart() {
        }
    };

    /**
     * Same as removeGeofences, but asks GeofenceService to add the places; nothing is sent for a
     * null or empty list.
     */
    public void addGeofences(ArrayList<PlaceReminder> places) {
        if (places!=null && places.size()>0) {
            Intent msgIntent = new Intent(this, GeofenceService.class);
            msgIntent.setAction(String.valueOf(Math.random()));
            msgIntent.putExtra("action", GeofenceService.Action.ADD);
            msgIntent.putExtra("geofence", places);
            startService(msgIntent);
        }
    }

    void showPermissionSnackbar() {
        // The root view must be a CoordinatorLayout for this cast. The Settings action opens this
        // app's system details page, built from a package: URI, where the accounts permission can
        // be granted.
        Snackbar.make((CoordinatorLayout)findViewById(R.id.relative_main),
                R.string.android_permission_accounts_denial,
                Snackbar.LENGTH_LONG).setAction(R.string.settings, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
            }
        }).show();
    }

    /**
     * Runs only with a cloud login and no Google login. The view model's refresh drives
     * isRefreshing, and the observer in onCreate then chains the attachments sync.
     */
    public void cloudSync() {
        if (!EPIMApplication.isLoggedCloud(this)) return;
        if (EPIMApplication.isLoggedGoogle(this)) {
            return;
        }
        viewModel.refresh();
    }

    /**
     * ProManager is fetched on first use because onPrepareOptionsMenu can call this before
     * onCreate reaches its own assignment at the end.
     */
    protected boolean isPro() {
        if (proManager == null) {
            proManager = ProManager.getInstanse(this);
        }
        return proManager.isPro();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data ) {
        // A theme, language or first-day-of-week change reported by a returning screen rebuilds
        // the activity. The recreate is posted rather than called inline, so the current result
        // dispatch finishes first.
        if (data != null) {
            Bundle extras = data.getExtras();
            if (extras != null &&
                    (extras.getBoolean("theme_changed", false) ||
                            extras.getBoolean("language_changed", false) ||
                            extras.getBoolean("first_day_of_week", false))) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        recreate();
                    }

                    ;
                }, 1);
            }
        }

        // The checks below are independent ifs, so one request code can match several. Code 30
        // comes from the settings entries in the drawer and the menu. If a Google account is
        // stored but no last-sync account is recorded, a full sync starts; the first-day flag is
        // then reread.
        if (requestCode == 30
                || requestCode == 112) {
            SharedPreferences prefs = getSharedPreferences("calendar_preference", MODE_PRIVATE);
            String lastSyncAccount = prefs.getString("cl_pref_key_last_sync_account", null);

            if (prefs.getString("cl_pref_key_account", null) != null &&
                    (lastSyncAccount == null || lastSyncAccount.equals(""))) {
                syncGoogleAccount(true);
            }
            FIRST_DAY_OF_WEEK_IS_MONDAY = (CalendarPreferenceFragment.getFirstDayOfWeek(getApplicationContext()) == GregorianCalendar.MONDAY);
        }
        // Code 112 matches both this block and the one above, so for it the same first-sync check
        // can start syncGoogleAccount twice.
        if (requestCode == REQUEST_PREFERENCE_GOOGLE_SYNC
                || requestCode == 112) {
            SharedPreferences prefs = getSharedPreferences("calendar_preference", MODE_PRIVATE);
            String lastSyncAccount = prefs.getString("cl_pref_key_last_sync_account", null);

            if (prefs.getString("cl_pref_key_account", null) != null &&
                    (lastSyncAccount == null || lastSyncAccount.equals(""))) {
                syncGoogleAccount(true);
            }
        }

        if (requestCode == REQUEST_PREFERENCE_CLOUD_SYNC) {
            SharedPreferences prefs = getSharedPreferences("calendar_preference", MODE_PRIVATE);
            String cloudAccountName = prefs.getString("cl_pref_key_epim_cloud_name", null);

            if (!TextUtils.isEmpty(cloudAccountName)) {
                cloudSync();
            }
        }

        // Code 17 is the task editor started from the new-task button. Only RESULT_OK triggers the
        // refresh, flagging of other tabs and sync; any other result falls to the final else.
        if ((requestCode == REQUEST_TASK_EDIT
                || requestCode == 17) && resultCode == RESULT_OK) {
            ObservableTab fragment = (ObservableTab) getSupportFragmentManager().findFragmentByTag(tabTagForPosition(tabLayout.getSelectedTabPosition()));
            if (fragment != null) {
                fragment.refreshContent();
            }
            onTabContentChanged(tabTagForPosition(tabLayout.getSelectedTabPosition()));
        } else if (requestCode == 1 && resultCode == RESULT_OK) {
            ObservableTab fragment = (ObservableTab) getSupportFragmentManager().findFragmentByTag(tabTagForPosition(tabLayout.getSelectedTabPosition()));
            if (fragment != null) {
                fragment.refreshContent();
            }
            onTabContentChanged(tabTagForPosition(tabLayout.getSelectedTabPosition()));
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    @Override
    public void onBackPressed() {
        // Back closes an open drawer first, then steps back through tabHistory, and only with an
        // empty or null history leaves the activity. Selecting the previous tab makes
        // onTabSelected pop it, so repeated presses walk back one jump at a time.
        if(drawerLayout.isDrawerOpen(Gravity.LEFT))
            drawerLayout.closeDrawers();
        else if (tabHistory != null && tabHistory.size() > 0) {
            int tab = tabHistory.get(tabHistory.size() - 1);
            tabLayout.getTabAt(tab).select();
        } else
            super.onBackPressed();
    }

    @Override
    public void onCancel() {
        // empty
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate inflates any window decor.
        setTheme(ThemeManager.getNoActionBarThemeRes());
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            // A fresh start gets an empty history, while a recreation restores the saved list.
            tabHistory = new ArrayList<>();
        } else {
            // getIntegerArrayList returns null when the key is absent. Every user of tabHistory
            // checks for null.
            tabHistory = savedInstanceState.getIntegerArrayList(PREV_TAB_TAG);
        }

        handler=new Handler();

        viewModel = new ViewModelProvider(this).get(CalendarViewModel.class);
        viewModel.initialize(1);

        // LiveData delivers only once the activity is started, by which time progressBar has been
        // assigned further down this method. When a refresh ends, the attachments sync starts with
        // the stored cloud name and password, falling back to empty strings.
        viewModel.isRefreshing().observe(this, isRefreshing -> {
            progressBar.setVisibility(isRefreshing ? View.VISIBLE : View.GONE);
            if (!isRefreshing) {
                SharedPreferences prefs;
                prefs = getSharedPreferences("calendar_preference", MODE_PRIVATE);
                Credentials credentials;
                try {
                    credentials = new Credentials(prefs.getString("cl_pref_key_epim_cloud_name", ""),
                            prefs.getString("cl_pref_key_epim_cloud_password", ""));
                } catch (IllegalArgumentException e) {
                    updateActiveTab();
                    updateCalendarWidgets();
                    return;
                }
                new CalendarAttachmentsSyncManager(CalendarMainActivity.this, credentials, epimDB)
                        .tryUpdateData(attachmentsListener);
            }
        });


        FIRST_DAY_OF_WEEK_IS_MONDAY = (CalendarPreferenceFragment.getFirstDayOfWeek(getApplicationContext()) == GregorianCalendar.MONDAY);
        hideCompleted = CalendarPreferenceFragment.showCompleted(this);


        // Both start at the present moment; currentDay keeps the current hour with lower fields
        // cleared. Example: at 09:42:17, currentDay becomes today at 09:00:00.000.
        today = new GregorianCalendar();
        currentDay = new GregorianCalendar();
        currentDay.set(GregorianCalendar.MINUTE, 0);
        currentDay.set(GregorianCalendar.SECOND, 0);
        currentDay.set(GregorianCalendar.MILLISECOND, 0);

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            GregorianCalendar c = new GregorianCalendar();
            // The default is currentDay's own millis, so extras without this key leave the date
            // unchanged.
            c.setTimeInMillis(bundle.getLong(EXTRA_CURRENT_DAY_MILLIS, currentDay.getTimeInMillis()));
            currentDay.set(GregorianCalendar.YEAR, c.get(GregorianCalendar.YEAR));
            currentDay.set(GregorianCalendar.MONTH, c.get(GregorianCalendar.MONTH));
            currentDay.set(GregorianCalendar.DAY_OF_MONTH, c.get(GregorianCalendar.DAY_OF_MONTH));
            openedForResult = intent.getBooleanExtra("LAUNCH_FOR_RESULT_FROM_MAIN", false);
        }

        // A single ETaskID takes precedence over the ETaskIDS array. Any ids found are handed to
        // AcceptTask, whose completion goes to acceptListener.
        final long[] taskIDs = intent.hasExtra("ETaskID") ? new long[]{intent.getLongExtra("ETaskID", 0)} : intent.getLongArrayExtra("ETaskIDS"); // добавление списка тасков и выставление их в данное время
        if (taskIDs != null) {
            AcceptTask.tryUpdateData(this, taskIDs, true, acceptListener);
        }

        // The overridden setContentView also looks up the toolbar, which the drawer setup below
        // needs.
        setContentView(R.layout.activity_calendar_main);

        mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        drawerLayout = findViewById(R.id.drawer_layout);
        mNavigationDrawerFragment.setUp(R.id.navigation_drawer, drawerLayout, toolbar);

        tabLayout = findViewById(R.id.tabs);

        // fixed tabs on wide screens
        if (getResources().getConfiguration().smallestScreenWidthDp >= 600) {
            tabLayout.setTabMode(TabLayout.MODE_FIXED);
        }
        progressBar = findViewById(R.id.progresswheel);

        // The starting tab comes from EXTRA_OPEN_UP when extras exist and the activity was not
        // opened for a result. Otherwise it is the tab saved in onStop. A missing extra yields "",
        // which maps to the day tab.
        int currentTab = 0;
        if (bundle != null && !openedForResult) {
            String tag = bundle.getString(EXTRA_OPEN_UP, "");
            if (tag != null) {
                currentTab = tabPositionForTag(tag);
            }
        } else {
            SharedPreferences prefs = getSharedPreferences("calendar_preference", MODE_PRIVATE);
            currentTab = prefs.getInt("cl_pref_key_current_tab", 0);
        }

        // Tabs are added with their selected state before the listener is registered, so no
        // onTabSelected fires here. onResumeFragments makes that call and creates the first
        // fragment.
        tabLayout.addTab(tabLayout.newTab().setText(R.string.cl_tab_day), currentTab == 0);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.cl_tab_week), currentTab == 1);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.cl_tab_week_agenda), currentTab == 2);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.cl_tab_month), currentTab == 3);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.cl_tab_year), currentTab == 4);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.cl_tab_agenda), currentTab == 5);
        tabLayout.addOnTabSelectedListener(this);

        final Context context = this;

        fabMenu = findViewById(R.id.calendar_fab_menu);
        fabMenu.setClosedOnTouchOutside(true);
        FloatingActionButton fabNewEvent = findViewById(R.id.fab_new_event);
        fabNewEvent.setOnClickListener(v -> openNewEvent(context, v));
        FloatingActionButton fabNewTask = findViewById(R.id.fab_new_task);
        // The new-task editor gets currentDay's millis, which include its kept hour, and reports
        // back under code 17.
        fabNewTask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fabMenu.close(true);
                Intent intent = new Intent(context, TaskEditActivity.class);
                intent.putExtra("operation", 0);
                intent.putExtra("hour_start_time", currentDay.getTimeInMillis());
                intent.putExtra("show_in_calendar", true);
                startActivityForResult(intent, 17);
            }
        });

        // Sync is started only on a fresh launch, not on recreation after a configuration change
        // or process restore.
        if (savedInstanceState == null) {
            syncGoogleAccount(true);
            cloudSync();
        }
        proManager = ProManager.getInstanse(getApplicationContext());
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_calendar_main, menu);

        // Associate searchable configuration with the SearchView
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        final MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(new ComponentName(this, SearchActivity.class)));
        searchView.setIconifiedByDefault(false);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(final String newText) {
                // Each keystroke cancels the pending launch and schedules a new one. Example:
                // typing "meet" quickly starts SearchActivity once, 800 ms after the final "t".
                // Blank text starts nothing, and returning false leaves the SearchView's own
                // handling in place.
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(newText.trim().length()==0) return;
                        Intent intent = new Intent(CalendarMainActivity.this, SearchActivity.class);
                        intent.putExtra(SearchManager.QUERY, newText);
                        searchItem.collapseActionView();
                        intent.setAction(Intent.ACTION_SEARCH);
                        startActivity(intent);
                    }
                }, DELAY);
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(final String query) {
                // Returning false lets the SearchView send its ACTION_SEARCH intent to the
                // searchable activity configured above, after the action view collapses.
                searchItem.collapseActionView();
                return false;
            }


        });
        final AutoCompleteTextView search_view = searchView.findViewById(R.id.search_src_text);
        try {
            // custom cursor drawable for the search field
            Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            mCursorDrawableRes.setAccessible(true);
            mCursorDrawableRes.set(search_view, R.drawable.edittext_cursor);
        } catch (Exception e) {

        }
        LinearLayout searchEditFrame = searchView.findViewById(R.id.search_edit_frame);
        ImageView filter = new ImageView(this);
        LinearLayout.LayoutParams filterParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        filterParams.gravity = Gravity.CENTER_VERTICAL;
        filter.setLayoutParams(filterParams);
        filter.setImageResource(R.drawable.ic_filter_list_black_24dp);
        // Index 1 places the filter icon right after the first child of the search edit frame.
        searchEditFrame.addView(filter, 1);
        filter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                PopupMenu popupMenu = new PopupMenu(CalendarMainActivity.this, v);
                popupMenu.inflate(R.menu.options_menu_search);

                SharedPreferences prefs = CalendarMainActivity.this.getSharedPreferences(
                        "calendar_preference", Context.MODE_PRIVATE);
                // Each toggle defaults to checked when its preference is absent, so by default all
                // five fields are searched.
                popupMenu.getMenu().findItem(R.id.op_menu_search_subject).setChecked(prefs.getBoolean("cl_pref_search_by_subject",true));
                popupMenu.getMenu().findItem(R.id.op_menu_search_notes).setChecked(prefs.getBoolean("cl_pref_search_by_notes",true));
                popupMenu.getMenu().findItem(R.id.op_menu_search_location).setChecked(prefs.getBoolean("cl_pref_search_by_location",true));
                popupMenu.getMenu().findItem(R.id.op_menu_search_contact).setChecked(prefs.getBoolean("cl_pref_search_by_contact",true));
                popupMenu.getMenu().findItem(R.id.op_menu_search_tag).setChecked(prefs.getBoolean("cl_pref_search_by_tag",true));

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
                        item.setActionView(new View(CalendarMainActivity.this));
                        SharedPreferences prefs = CalendarMainActivity.this.getSharedPreferences(
                                "calendar_preference", Context.MODE_PRIVATE);
                        // Each item flips its checkbox and stores the new state under its own key.
                        // The ifs are independent, but an item matches at most one id.
                        if (item.getItemId() == R.id.op_menu_search_subject) {
                            item.setChecked(!item.isChecked());
                            prefs.edit().putBoolean("cl_pref_search_by_subject", item.isChecked()).apply();
                        }
                        if (item.getItemId() == R.id.op_menu_search_notes) {
                            item.setChecked(!item.isChecked());
                            prefs.edit().putBoolean("cl_pref_search_by_notes", item.isChecked()).apply();
                        }
                        if (item.getItemId() == R.id.op_menu_search_location) {
                            item.setChecked(!item.isChecked());
                            prefs.edit().putBoolean("cl_pref_search_by_location", item.isChecked()).apply();
                        }
                        if (item.getItemId() == R.id.op_menu_search_contact) {
                            item.setChecked(!item.isChecked());
                            prefs.edit().putBoolean("cl_pref_search_by_contact", item.isChecked()).apply();
                        }

                        if (item.getItemId() == R.id.op_menu_search_tag) {
                            item.setChecked(!item.isChecked());
                            prefs.edit().putBoolean("cl_pref_search_by_tag", item.isChecked()).apply();
                        }
                        return false;
                    }
                });
                popupMenu.show();
            }
        });
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)searchEditFrame.getLayoutParams();
        params.leftMargin = 0;

        return super.onCreateOptionsMenu(menu);
    }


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
     * Callback method from {@link NavigationDrawerFragment.NavigationDrawerCallbacks} indicating
     * that the item with the given position was selected.
     */
    @Override
    public void onNavigationDrawerItemSelected(int position) {
        Intent intent = null;
        // Position 0 is home. Opened for a result, the activity returns homeClicked=true and
        // finishes; otherwise it starts the main screen, clearing activities above it.
        if(position==0) {
            if (openedForResult) {
                Intent data = new Intent();
                data.putExtra("homeClicked", true);
                setResult(RESULT_OK, data);
                finish();
            } else {
                intent = new Intent(this, EpimMainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
            return;
        }else if(position==1){
            // current calendar;
        }else if(position==2) {
            intent = new Intent(this, ToDoMainActivity.class);
        }else if(position==3) {
            intent = new Intent(this, NotesMainActivity.class);
        }else if(position==4) {
            intent = new Intent(this, ContactsMainActivity.class);
        }else if(position==5) {
            intent = new Intent(this, PassMainActivity.class);
        }else if(position==6) {
            intent = new Intent(this, PCSyncActivity.class);
        }else if(position==7) {
            intent = new Intent(this, UpgradeActivity.class);
            startActivity(intent);
            return;
        }else if(position==8) {  // settings
            intent = new Intent(this, CalendarPreferenceActivity.class);
            startActivityForResult(intent, 30);
            return;
        }else if(position==9) { // exit
            intent = new Intent(this, EpimMainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("Exit", true);
            startActivity(intent);
            EPIMPasswordManager.reset();
            onBackPressed();
            finish();
            return;
        }
        // Positions 2–6 switch module: the target screen starts with the main activity's terminate
        // flag cleared, and this activity closes.
        if (intent != null) {
            EPIMApplication.sTerminateMainActivity = false;
            startActivity(intent);
            onBackPressed();//закрываем колендарь
            finish();
        }
    }

    @Override
    public void onNavigationDrawerLoginSet() {
        cloudSync();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        SharedPreferences prefs;
        String accountName;

        // Refresh starts whichever sync has a stored account name. Each sync method also checks
        // the login state, so an account name alone does not decide which one runs.
        if (item.getItemId() == R.id.op_menu_refresh) {
            prefs = getSharedPreferences("calendar_preference", MODE_PRIVATE);
            accountName = prefs.getString("cl_pref_key_account", null);
            String cloudAccountName = prefs.getString("cl_pref_key_epim_cloud_name", null);
            if (!TextUtils.isEmpty(accountName)) {
                syncGoogleAccount(true);
            }
            if (!TextUtils.isEmpty(cloudAccountName)) {
                cloudSync();
            }
            return true;
        } else if (item.getItemId() == R.id.op_menu_sync_settings) {
            Intent intent = new Intent(getApplicationContext(), CalendarPreferenceActivity.class);
            intent.putExtra("action", "perform_select_sync_account");
            startActivityForResult(intent, REQUEST_PREFERENCE_GOOGLE_SYNC);
            return true;
        } else if (item.getItemId() == R.id.op_menu_categories) {
            startActivityForResult(new Intent(this, CategoriesManagerActivity.class), 1);
            return true;
        } else if (item.getItemId() == R.id.op_menu_tags) {
            startActivityForResult(new Intent(this, TagActivity.class), 1);
            return true;
        } else if (item.getItemId() == R.id.op_menu_edit_fields) {
            Intent intent = new Intent(this, ManageFieldsActivity.class);
            intent.putExtra("module", 0);
            startActivityForResult(intent, 1);
            return true;
        } else if(item.getItemId() == R.id.op_menu_settings){
            startActivityForResult(new Intent(this, CalendarPreferenceActivity.class), 30);
            return true;
        } else if (item.getItemId() == R.id.op_menu_upgrade) {
            startActivity(new Intent(this, UpgradeActivity.class));
            return true;
        } else if ( item.getItemId() == R.id.op_menu_hide_completed) {
            toggleHideCompleted();
            return true;
        } else if (item.getItemId() == R.id.op_menu_sort_and_filter) {
            // After a filter change, the visible tab reloads, the others are flagged and the
            // widgets update.
            FilterDialog sortDialog = FilterDialog.newInstance(0);
            sortDialog.setOnFilterChangeListener(new FilterDialog.OnFilterChangeListener() {
                @Override
                public void onChange() {
                    FragmentManager fm = getSupportFragmentManager();
                    ObservableTab fragment = (ObservableTab) fm.findFragmentByTag(tabTagForPosition(tabLayout.getSelectedTabPosition()));
                    if (fragment != null) {
                        fragment.refreshContent();
                    }
                    updateTabContent(tabTagForPosition(tabLayout.getSelectedTabPosition()));
                    updateCalendarWidgets();
                }
            });
            sortDialog.show(getSupportFragmentManager(), "sort_dialog");
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            startActivity(new Intent(this, EpimMainActivity.class));
            return true;
        } else if (item.getItemId() == R.id.op_menu_epim_cloud_sync_settings) {
            Intent intent = new Intent(getApplicationContext(), CalendarPreferenceActivity.class);
            intent.putExtra("action", "perform_select_cloud_account");
            startActivityForResult(intent, REQUEST_PREFERENCE_CLOUD_SYNC);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onPause() {
        // Closes the floating menu without animation, so it is not left open when the activity
        // returns.
        fabMenu.close(false);
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem upgradeItem = menu.findItem(R.id.op_menu_upgrade);
        if (upgradeItem != null) {
            upgradeItem.setVisible(!isPro());
        }
        menu.findItem(R.id.op_menu_hide_completed).setTitle(hideCompleted ? getString(R.string.hide_completed) : getString(R.string.show_completed));

        SharedPreferences prefs = getSharedPreferences("calendar_preference", MODE_PRIVATE);
        String accountName = prefs.getString("cl_pref_key_account", null);
        String cloudAccountName  = prefs.getString("cl_pref_key_epim_cloud_name", null);

        boolean gSyncAccountSelected = !TextUtils.isEmpty(accountName);
        boolean cloudAccountSelected = !TextUtils.isEmpty(cloudAccountName);

        menu.findItem(R.id.op_menu_refresh).setVisible(gSyncAccountSelected || cloudAccountSelected);
        menu.findItem(R.id.op_menu_sync_settings).setVisible(!gSyncAccountSelected);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // This runs after onCreate and overwrites the currentDay and today computed there,
        // including any date taken from the intent.
        currentDay.setTimeInMillis(savedInstanceState.getLong(CURRENT_DAY_KEY));
        today.setTimeInMillis(savedInstanceState.getLong(TODAY_KEY));
        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    protected void onResume() {
        SharedPreferences preferences = getSharedPreferences("calendar_preference", MODE_PRIVATE);
        boolean wasWarned = preferences.getBoolean("cl_pref_key_google_sync_flag", false);
        String accountName = preferences.getString("cl_pref_key_account", null);
        // Shown only if neither a Google account nor a cloud login exists. The flag is stored
        // right after showing, so the prompt appears at most once while that preference is kept.
        if (!wasWarned && TextUtils.isEmpty(accountName) && !EPIMApplication.isLoggedCloud(this)) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.sync_google_tasks_title)
                    .setMessage(R.string.sync_google_tasks_message)
                    .setCancelable(true)
                    .setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(getApplicationContext(),
                                            CalendarPreferenceActivity.class);
                                    intent.putExtra("action",
                                            "perform_select_sync_account");
                                    startActivityForResult(intent, REQUEST_PREFERENCE_GOOGLE_SYNC);
                                }
                            }
                    ).setNegativeButton(R.string.cancel, null)
                    .create().show();
            preferences.edit().putBoolean("cl_pref_key_google_sync_flag", true).apply();
        }

        // current date changed, regenerate data
        GregorianCalendar currentDateTime = new GregorianCalendar();
        if (currentDateTime.get(GregorianCalendar.DAY_OF_YEAR) != today.get(GregorianCalendar.DAY_OF_YEAR)
                && currentDateTime.get(GregorianCalendar.HOUR_OF_DAY) >= 1) {
            today = currentDateTime;
            setCurrentDay(currentDateTime);
        }

        // A Google sync started earlier, possibly by another instance, is still running. This
        // instance takes over its listener so the progress bar and the refreshes end up here.
        if (CalendarGoogleSyncTask.getAsyncStatus() == AsyncTask.Status.RUNNING) {
            progressBar.setVisibility(View.VISIBLE);
            CalendarGoogleSyncTask.setListener(new CalendarGoogleSyncTask.ProcessListener() {
                @Override
                public void onError(Exception error) {
                    progressBar.setVisibility(View.GONE);

                    if (error != null) {
                        if (error instanceof GooglePlayServicesAvailabilityIOException) {
                            showGooglePlayServicesAvailabilityErrorDialog(
                                    ((GooglePlayServicesAvailabilityIOException) error)
                                            .getConnectionStatusCode());
                        } else if (error instanceof UserRecoverableAuthIOException) {
                            startActivityForResult(
                                    ((UserRecoverableAuthIOException) error).getIntent(),
                                    CalendarMainActivity.REQUEST_AUTHORIZATION);
                        } else {
                            Toast.makeText(CalendarMainActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(CalendarMainActivity.this, "Request cancelled", Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onStart() {
                    progressBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onStop(Boolean success) {
                    progressBar.setVisibility(View.GONE);
                    FragmentManager fm = getSupportFragmentManager();
                    // Refresh active tab first
                    int currentTab = tabLayout.getSelectedTabPosition();
                    ObservableTab fragment =
                            (ObservableTab) fm.findFragmentByTag(tabTagForPosition(currentTab));
                    if (fragment != null) {
                        fragment.refreshContent();
                    }

                    // Set flag for other tabs
                    if (currentTab != 0) {
                        fragment = (ObservableTab) fm.findFragmentByTag("day_fragment");
                        if (fragment != null) {
                            fragment.setFlagToRefreshContent(true);
                        }
                    }
                    if (currentTab != 1) {
                        fragment = (ObservableTab) fm.findFragmentByTag("week_fragment");
                        if (fragment != null) {
                            fragment.setFlagToRefreshContent(true);
                        }
                    }
                    if (currentTab != 2) {
                        fragment = (ObservableTab) fm.findFragmentByTag("week_agenda_fragment");
                        if (fragment != null) {
                            fragment.setFlagToRefreshContent(true);
                        }
                    }
                    if (currentTab != 3) {
                        fragment = (ObservableTab) fm.findFragmentByTag("month_fragment");
                        if (fragment != null) {
                            fragment.setFlagToRefreshContent(true);
                        }
                    }
                    if (currentTab != 4) {
                        fragment = (ObservableTab) fm.findFragmentByTag("year_fragment");
                        if (fragment != null) {
                            fragment.setFlagToRefreshContent(true);
                        }
                    }
                    if (currentTab != 5) {
                        fragment = (ObservableTab) fm.findFragmentByTag("agenda_fragment");
                        if (fragment != null) {
                            fragment.setFlagToRefreshContent(true);
                        }
                    }
                    updateCalendarWidgets();
                }
            });
        }

        // Reattaches acceptListener to a running AcceptTask so its completion refreshes this
        // instance.
        if (AcceptTask.getAsyncStatus() != null &&
                AcceptTask.getAsyncStatus() == AsyncTask.Status.RUNNING) {
            acceptListener.onStart();
            AcceptTask.setProcessListener(acceptListener);
        }

        super.onResume();
        // Highlights drawer entry 1, the same position getNavigationDrawerPosition reports for
        // this screen.
        mNavigationDrawerFragment.selectItemExt(1);
    }

    @Override
    protected void onResumeFragments() {
        // Because the tab listener is added after the tabs in onCreate, this call is what first
        // creates the selected tab's fragment. After a recreation it reattaches the detached
        // fragment.
        super.onResumeFragments();
        // re-apply the selection of the active tab
        onTabSelected(tabLayout.getTabAt(tabLayout.getSelectedTabPosition()));
    }

    /**
     * Called to retrieve per-instance state from an activity before being killed
     * so that the state can be restored in {@link #onCreate} or
     * {@link #onRestoreInstanceState} (the {@link Bundle} populated by this method
     * will be passed to both).
     *
     * @param outState The bundle in which the state of the activity is saved when
     *                 it is spontaneously destroyed.
     * @see #onCreate
     * @see #onRestoreInstanceState
     */
    @Override
    protected void onSaveInstanceState( Bundle outState) {
        // The tab fragments are detached before super saves state, so they are restored detached.
        // Only the tab the user selects is reattached, in onTabSelected.
        detachTabFragments();
        outState.putLong(CURRENT_DAY_KEY, currentDay.getTimeInMillis());
        outState.putLong(TODAY_KEY, today.getTimeInMillis());
        if (tabHistory != null) {
            outState.putIntegerArrayList(PREV_TAB_TAG, tabHistory);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        // This overload is called only for activities with persistable state. It adds the tab
        // history to outState after the superclass has run.
        super.onSaveInstanceState(outState, outPersistentState);

        if (tabHistory != null) {
            outState.putIntegerArrayList(PREV_TAB_TAG, tabHistory);
        }
    }

    @Override
    protected void onStart() {
        // Everything set up here is undone in onStop. The Handler is created on the main thread,
        // so the timer's work is posted back to it. Both receivers are registered as not exported,
        // so only broadcasts from this app reach them.
        setupPromoButtons();
        refreshTimer = new Timer();
        refreshTimer.schedule(new RefreshTimerTask(new Handler()), UPDATE_PERIOD, UPDATE_PERIOD);
        registerReceiver(reminderDeletedReceiver, new IntentFilter(
                "epim_calendar_reminder_deleted"), RECEIVER_NOT_EXPORTED);
        registerReceiver(contentChangedReceiver, new IntentFilter(
                ACTION_CONTENT_CHANGED), RECEIVER_NOT_EXPORTED);
        super.onStart();
    }

    private BroadcastReceiver reminderDeletedReceiver = new BroadcastReceiver() {
        // When a reminder is deleted, the visible tab reloads, the others are flagged and both
        // sync paths run.
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshTabAt(tabLayout.getSelectedTabPosition());
            onTabContentChanged(tabTagForPosition(tabLayout.getSelectedTabPosition()));
        }
    };

    private BroadcastReceiver contentChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onTabContentChanged("");
            updateCalendarWidgets();
        }
    };

    @Override
    protected void onStop() {
        SharedPreferences prefs = getSharedPreferences("calendar_preference", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("cl_pref_key_current_tab", tabLayout.getSelectedTabPosition());
        editor.apply();

        // Cancel stops future runs, and purge drops the cancelled task from the timer's queue.
        refreshTimer.cancel();
        refreshTimer.purge();
        unregisterReceiver(reminderDeletedReceiver);
        unregisterReceiver(contentChangedReceiver);
        super.onStop();
    }


    @Override
    public void onTabContentChanged(String skipTab) {
        updateTabContent(skipTab);
        syncGoogleAccount(true);
        cloudSync();
    }

    /**
     * Runs on the Timer thread and posts its work to the main-thread handler, because fragments
     * must be touched only on the UI thread. Only the day, week and week-agenda tabs are reloaded,
     * each only if its fragment exists.
     */
    private class RefreshTimerTask extends TimerTask {
        Handler handler;

        public RefreshTimerTask(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void run() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    FragmentManager fm = getSupportFragmentManager();
                    ObservableTab dayTab =
                            (ObservableTab) fm.findFragmentByTag("day_fragment");
                    ObservableTab weekTab =
                            (ObservableTab) fm.findFragmentByTag("week_fragment");
                    ObservableTab weekAgendaTab =
                            (ObservableTab) fm.findFragmentByTag("week_agenda_fragment");
                    if (dayTab != null) {
                        dayTab.refreshContent();
                    }
                    if (weekTab != null) {
                        weekTab.refreshContent();
                    }
                    if (weekAgendaTab != null) {
                        weekAgendaTab.refreshContent();
                    }
                }
            });
        }
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        // nop
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        FragmentManager fm = getSupportFragmentManager();

        Fragment fragment = fm.findFragmentByTag(tabTagForPosition(tab.getPosition()));
        if (fragment == null) {
            tab.setTag(createTabFragment(tab.getPosition()));
        } else {
            if (fragment.isDetached()) {
                fm.beginTransaction().attach(fragment).commit();
            }
            if (fragment.isHidden()) {
                fm.beginTransaction().attach(fragment).commit();
                fm.beginTransaction().show(fragment).commit();
            }
        }

        // The floating menu is made visible for every tab except year; this method never hides it.
        if (!tabTagForPosition(tab.getPosition()).equals("year_fragment")) {
            final FloatingActionMenu btn = findViewById(R.id.calendar_fab_menu);
            if (btn != null && !btn.isShown()) {
                btn.setVisibility(View.VISIBLE);
            }
        }

        // If the newly selected tab is the top history entry, that entry is popped; this is how
        // setCurrentTabByTag's pushes and the back steps unwind. Any other selection clears the
        // history.
        if(tabHistory!=null && tabHistory.size()>0){
            if(tabHistory.get(tabHistory.size()-1)!=tab.getPosition())
                tabHistory.clear();
            else
                tabHistory.remove(tabHistory.size()-1);
        }
        // Rebuilds the options menu so onPrepareOptionsMenu runs for the new tab.
        ActivityCompat.invalidateOptionsMenu(this);
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        // The fragment is hidden rather than removed, so it keeps its views and state for the next
        // time its tab is selected.
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(tabTagForPosition(tab.getPosition()));
        if (fragment != null) {
            fm.beginTransaction().hide(fragment).commit();
        }
    }

    /**
     * Instance form of the static removeGeofences; it sends the same REMOVE request through this
     * activity's context.
     */
    public void removeGeofences(ArrayList<PlaceReminder> places) {
        if (places!=null && places.size()>0) {
            Intent msgIntent = new Intent(this, GeofenceService.class);
            msgIntent.setAction(String.valueOf(Math.random()));
            msgIntent.putExtra("action", GeofenceService.Action.REMOVE);
            msgIntent.putExtra("geofence", places);
            startService(msgIntent);
        }
    }

    /**
     * Set the activity content to an explicit view.  This view is placed
     * directly into the activity's view hierarchy.  It can itself be a complex
     * view hierarchy.
     *
     * @param layoutResID Resource ID to be inflated.
     */
    @Override
    public void setContentView(int layoutResID) {
        // Looking up the toolbar right after inflation installs it as the action bar before
        // onCreate continues.
        super.setContentView(layoutResID);
        getActionBarToolbar();
        return;
    }

    /**
     * Runs the setup only once, when toolbar is still null and a toolbar view exists. The
     * navigation button clears the tab history and brings the main screen to the front. The
     * onBackPressed that follows then goes to the default back behaviour, unless the drawer is
     * open.
     */
    public Toolbar getActionBarToolbar() {
        if (toolbar == null) {
            toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(tabHistory!=null)
                            tabHistory.clear();
                        Intent intent = new Intent(CalendarMainActivity.this, EpimMainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivity(intent);
                        onBackPressed();
                    }
                });
                // The custom title views live inside the toolbar; setTitle and setSubTitle use
                // them instead of the action bar's own title.
                titleContainer = toolbar.findViewById(R.id.action_bar_title_container);
                titleView = toolbar.findViewById(R.id.action_bar_title);
                subtitleView = toolbar.findViewById(R.id.action_bar_subtitle);
            }
        }
        return toolbar;
    }

    @Override
    public ActionBar getActivityActionBar() {
        return super.getSupportActionBar();
    }

    @Override
    public void setCurrentTabByTag(String tag, boolean saveTabHistory) {
        if (tabLayout != null) {
            TabLayout.Tab tab = tabLayout.getTabAt(tabPositionForTag(tag));
            if (tab != null) {
                if (saveTabHistory && tabHistory != null) {
                    tabHistory.add(tabLayout.getSelectedTabPosition());
                    tabHistory.add(tab.getPosition());
                }
                tab.select();
            }
        }
    }

    @Override
    public void setOnTitleClickListener(View.OnClickListener listener) {
        if (titleContainer != null) {
            titleContainer.setOnClickListener(listener);
        }
    }

    @Override
    public int getScrollY() {
        return scrollY;
    }

    @Override
    public void setScrollY(int offset) {
        this.scrollY = offset;
    }

    @Override
    public void setSubTitle(String title) {
        getSupportActionBar().setTitle(null);
        if (subtitleView != null) {
            if (title != null && title.length() > 0) {
                subtitleView.setVisibility(View.VISIBLE);
                subtitleView.setText(title);
            } else {
                subtitleView.setVisibility(View.GONE);
                if (titleView == null || titleView.getVisibility() == View.GONE) {
                    titleContainer.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void setTitle(String title) {
        getSupportActionBar().setTitle(null);
        if (titleView != null) {
            if (title != null && title.length() > 0) {
                titleView.setVisibility(View.VISIBLE);
                titleContainer.setVisibility(View.VISIBLE);
                titleView.setText(title);

            } else {
                titleView.setVisibility(View.GONE);
                if (subtitleView == null || subtitleView.getVisibility() == View.GONE) {
                    titleContainer.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public int getNavigationDrawerPosition() {
        // 1 is this screen's entry in the navigation drawer, the same index onResume highlights.
        return 1;
    }

    @Override
    public GregorianCalendar getCurrentDay() {
        return currentDay;
    }

    @Override
    public void setCurrentDay(GregorianCalendar currentDay) {
        this.currentDay = (GregorianCalendar) currentDay.clone();
        GregorianCalendar now = new GregorianCalendar();
        this.currentDay.set(GregorianCalendar.HOUR_OF_DAY, now.get(GregorianCalendar.HOUR_OF_DAY));
        this.currentDay.set(GregorianCalendar.MINUTE, 0);
    }

    @Override
    public String getCurrentTabTag() {
        // Null before onCreate has set up the tab layout.
        return tabLayout == null ? null : tabTagForPosition(tabLayout.getSelectedTabPosition());
    }

    public void showGooglePlayServicesAvailabilityErrorDialog(final int connectionStatusCode) {
        // Shows the Play Services dialog for the given status code; its result returns under
        // REQUEST_GOOGLE_PLAY_SERVICES.
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        Dialog dialog = apiAvailability.getErrorDialog(CalendarMainActivity.this, connectionStatusCode, REQUEST_GOOGLE_PLAY_SERVICES);
        dialog.show();
    }

    public void updateActiveTab() {
        // Reloads only the selected tab's fragment if it exists; other tabs are neither reloaded
        // nor flagged.
        ObservableTab fragment =
                (ObservableTab) getSupportFragmentManager().findFragmentByTag(tabTagForPosition(tabLayout.getSelectedTabPosition()));
        if (fragment != null) {
            fragment.refreshContent();
        }
    }

    /**
     * Only flags tabs, never reloads them. Each existing fragment other than skipTab reloads when
     * it is next shown, and an empty skipTab flags all six.
     */
    public void updateTabContent(String skipTab) {
        FragmentManager fm = getSupportFragmentManager();

        // Set flag for other tabs
        if (!skipTab.equals("day_fragment")) {
            ObservableTab fragment = (ObservableTab) fm.findFragmentByTag("day_fragment");
            if (fragment != null) {
                fragment.setFlagToRefreshContent(true);
            }
        }

        if (!skipTab.equals("week_fragment")) {
            ObservableTab fragment = (ObservableTab) fm.findFragmentByTag("week_fragment");
            if (fragment != null) {
                fragment.setFlagToRefreshContent(true);
            }
        }

        if (!skipTab.equals("month_fragment")) {
            ObservableTab fragment = (ObservableTab) fm.findFragmentByTag("month_fragment");
            if (fragment != null) {
                fragment.setFlagToRefreshContent(true);
            }
        }

        if (!skipTab.equals("year_fragment")) {
            ObservableTab fragment = (ObservableTab) fm.findFragmentByTag("year_fragment");
            if (fragment != null) {
                fragment.setFlagToRefreshContent(true);
            }
        }

        if (!skipTab.equals("agenda_fragment")) {
            ObservableTab fragment = (ObservableTab) fm.findFragmentByTag("agenda_fragment");
            if (fragment != null) {
                fragment.setFlagToRefreshContent(true);
            }
        }
        if (!skipTab.equals("week_agenda_fragment")) {
            ObservableTab fragment = (ObservableTab) fm.findFragmentByTag("week_agenda_fragment");
            if (fragment != null) {
                fragment.setFlagToRefreshContent(true);
            }
        }
    }

    /**
     * Receives the attachments sync that follows each cloud refresh. A failure hides the progress
     * bar and shows any non-empty message. On completion the visible tab and the widgets are
     * refreshed. progressBar is null-checked in case a callback arrives before setContentView has
     * run.
     */
    private final CalendarAttachmentsSyncManager.ProcessListener attachmentsListener = new CalendarAttachmentsSyncManager.ProcessListener() {
        @Override
        public void onFailure(@NonNull String message) {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            if (!message.isEmpty()) {
                Toast.makeText(CalendarMainActivity.this, message, Toast.LENGTH_LONG).show();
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
            updateActiveTab();
            updateCalendarWidgets();
        }
    };
}
