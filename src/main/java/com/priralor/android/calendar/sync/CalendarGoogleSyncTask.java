/*
 * Runs a two-way sync between the local category and task database and Google Calendar on a
 * background thread. tryUpdateData checks Play Services and the network, then starts one task or,
 * while one is running, records a single pending request that onPostExecute replays.
 * doInBackground resets stored sync state when the account or the categories flag has changed,
 * then calls syncCalendars (categories against the calendar list) before syncEvents (tasks against
 * each calendar's events), because syncEvents relies on the primary calendar id and Google ids
 * that syncCalendars sets. The steps share state through the "calendar_preference"
 * SharedPreferences: last sync date, last account, last categories flag and per-calendar sync
 * tokens.
 */
package com.priralor.android.calendar.sync;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseArray;
import android.widget.Toast;

import com.priralor.android.calendar.activities.CalendarMainActivity;
import com.priralor.android.calendar.database.DBCalendarHelper;
import com.priralor.android.calendar.fragments.GoogleCalendarPreferenceFragment;
import com.priralor.android.calendar.models.CRecurrence;
import com.priralor.android.calendar.models.CReminder;
import com.priralor.android.calendar.models.EEvent;
import com.priralor.android.calendar.models.EEventReminder;
import com.priralor.android.calendar.models.EEventSync;
import com.priralor.android.calendar.models.PlaceReminder;
import com.priralor.android.essentialpim.EPIMBaseObject;
import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.SpecificationUtil;
import com.priralor.android.essentialpim.database.DBEpimHelper;
import com.priralor.android.essentialpim.database.repository.CategoryRepository;
import com.priralor.android.essentialpim.models.Category;
import com.priralor.android.essentialpim.receivers.ReminderReceiver;
import com.priralor.android.essentialpim.services.GeofenceService;
import com.priralor.android.essentialpim.specifications.CategoryByGoogleId;
import com.priralor.android.essentialpim.specifications.CategoryByLastChanged;
import com.priralor.android.essentialpim.specifications.CategoryByTitle;
import com.priralor.android.essentialpim.specifications.CategoryDeleted;
import com.priralor.android.essentialpim.specifications.CategorySynced;
import com.priralor.android.essentialpim.sync.GoogleApiHost;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.batch.BatchRequest;
import com.google.api.client.googleapis.batch.json.JsonBatchCallback;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpStatusCodes;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.calendar.Calendar;
import com.google.api.services.calendar.model.CalendarList;
import com.google.api.services.calendar.model.CalendarListEntry;
import com.google.api.services.calendar.model.Event;
import com.google.api.services.calendar.model.EventDateTime;
import com.google.api.services.calendar.model.EventReminder;
import com.google.api.services.calendar.model.Events;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.SSLException;

/**
 * Only one instance runs at a time: instances are built only through tryUpdateData, which keeps
 * the current one in runningTask and folds later requests into the pending fields.
 */
public class CalendarGoogleSyncTask extends AsyncTask<Void, Void, Boolean> {

    /**
     * Shared formatter in the device's default time zone; instanceDateKey uses it for all-day
     * series rows.
     */
    public final static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd", Locale.US);
    /**
     * Used as a prefix: the calendar id is appended, so each calendar stores its own events sync
     * token.
     */
    public final static String EVENTS_SYNC_TOKEN_KEY  = "eventsSyncToken";
    /**
     * Holds the sync token for the calendar list; it is removed whenever a full calendar pass is
     * needed.
     */
    public final static String CALENDAR_SYNC_TOKEN_KEY  = "calendarSyncToken";

    private static final String TAG = "CalendarGoogleSyncTask";
    /**
     * Static, so the constructor and setListener overwrite it and callbacks go to whichever
     * listener was registered last.
     */
    private static ProcessListener listener;
    /**
     * The current or most recent task; tryUpdateData replaces it only once it is null or FINISHED.
     */
    private static CalendarGoogleSyncTask runningTask;

    private static final String METHOD_POPUP = "popup";
    /**
     * Maps a reminder length in minutes to its CReminder preset; filled once by the static block
     * below.
     */
    private static final SparseArray<CReminder> reminderDurations = new SparseArray<>(18);
    /**
     * Set on the main thread by tryUpdateData while doInBackground reads it on the worker thread,
     * hence volatile. While true, the last sync date is not advanced and sync flags are not
     * cleared.
     */
    private static volatile boolean pendingUpdate = false;
    /**
     * Arguments of the latest request made while a task was running; later requests overwrite
     * earlier ones, so at most one rerun is queued.
     */
    private static Context pendingContext;
    private static ProcessListener pendingListener;
    private static GoogleAccountCredential pendingCredential;

    /**
     * Failure from doInBackground, reported by onPostExecute or onCancelled on the main thread.
     */
    private Exception exception = null;
    private Context context;
    /**
     * Bound to the main looper so auth errors can be handed to the listener on the UI thread.
     */
    private Handler handler;
    private Calendar calendarService;
    private DBCalendarHelper dbHelper;
    private SharedPreferences preferences;
    /**
     * Read once per task. When true, every Google calendar syncs with its own category; when
     * false, non-primary Google categories sync on their own and changed tasks of all other
     * categories go to the primary calendar.
     */
    private boolean categoriesFlag;
    private CategoryRepository categoryRepository;

    private GoogleAccountCredential credential;

    /**
     * Set by syncCalendars and used by syncEvents; syncEvents fetches it itself only if it is
     * still null.
     */
    private String primaryCalendarId;

    static {
        // Maps every reminder duration, in minutes, to its CReminder so fillEEvent can turn a
        // Google popup minute count back into a preset. Counts not found become CUSTOM.
        for (int i = 0; i < CReminder.durations.length; i++) {
            // Index i of durations maps to id i below the CUSTOM id and to id i + 1 from there on,
            // so the CUSTOM id never gets a duration. updateGoogleEvent applies the inverse when
            // it turns a preset back into minutes.
            reminderDurations.put(CReminder.durations[i], CReminder.valueOfID(i < CReminder.CUSTOM.getId() ? i : i + 1));
        }
    }

    /**
     * A category matches a calendar entry if its Google id equals the entry id; otherwise,
     * including a linked category with a different id, it matches when its title equals the entry
     * summary.
     */
    public static boolean sameCalendars(Category left, CalendarListEntry right) {
        if (left.fromGoogle() && left.getGoogleId().equals(right.getId())) {
            return true;
        }

        if (!left.getText().equals(right.getSummary())) {
            return false;
        }
        return true;
    }

    /**
     * Callbacks for the caller; onPreExecute, onPostExecute and onCancelled call them on the main
     * thread, and auth errors are posted there through the handler.
     */
    public interface ProcessListener {
        void onStart();
        void onStop(Boolean success);
        void onError(Exception e);
    }

    /**
     * Replaces the static listener, so a running task reports to the new one.
     */
    public static void setListener(ProcessListener listener) {
        CalendarGoogleSyncTask.listener = listener;
    }

    /**
     * Entry point for starting a sync. Without Play Services a resolution dialog is shown when the
     * context is CalendarMainActivity and the error is user-resolvable; without a network a toast
     * is shown; otherwise a new task starts or the request is queued.
     */
    public static void tryUpdateData(Context context, ProcessListener listener, GoogleAccountCredential credential) {
        if (!isPlayServicesAvailable(context)) {
            showPlayServicesError(context);
        } else if (!isNetworkConnected(context)) {
            Toast.makeText(context, R.string.message_network_unavailable, Toast.LENGTH_SHORT).show();
        } else {
            // A new task starts only if none exists or the last one has finished; the thread pool
            // executor lets it run beside other AsyncTasks instead of waiting in the serial queue.
            if (CalendarGoogleSyncTask.runningTask == null || CalendarGoogleSyncTask.runningTask.getStatus() == Status.FINISHED) {
                CalendarGoogleSyncTask.runningTask = new CalendarGoogleSyncTask(context, listener, credential);
                CalendarGoogleSyncTask.runningTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
            } else if (CalendarGoogleSyncTask.runningTask.getStatus() == Status.RUNNING){
                // Only the newest arguments are kept; onPostExecute runs one rerun with them
                // however many calls arrive meanwhile.
                pendingContext = context;
                pendingListener = listener;
                pendingCredential = credential;
                pendingUpdate = true;
            }
        }
    }

    /**
     * Private so that tasks are only created through tryUpdateData, which tracks them in
     * runningTask.
     */
    private CalendarGoogleSyncTask(Context context, ProcessListener listener, GoogleAccountCredential credential){
        this.context = context;
        this.handler = new Handler(Looper.getMainLooper());
        CalendarGoogleSyncTask.listener = listener;
        this.credential = credential;

        // Builds the Calendar API client on the given account credential; the root URL comes from
        // GoogleApiHost.rootUrl with the library default passed in.
        calendarService = new Calendar.Builder(AndroidHttp.newCompatibleTransport(),
                GsonFactory.getDefaultInstance(), this.credential).setRootUrl(GoogleApiHost.rootUrl(Calendar.DEFAULT_ROOT_URL)).setApplicationName(
                context.getString(R.string.app_name)).build();

        dbHelper = DBCalendarHelper.getInstance(this.context);
        // All sync state lives in this private preference file, shared by every step of the sync.
        preferences = this.context.getSharedPreferences("calendar_preference", CalendarMainActivity.MODE_PRIVATE);
        // The categories flag as the user set it; doInBackground compares it with the value stored
        // at the last sync.
        categoriesFlag = preferences.getBoolean(this.context.getString(R.string.cl_pref_key_categories_flag), false);
        categoryRepository = DBEpimHelper.getInstance(this.context).getCategoryRepository();
    }

    /**
     * Pages through the calendar list into addCalendarList and returns it. With a stored token
     * only entries changed since the last sync come back; without one the full list is fetched.
     */
    private List<CalendarListEntry> fetchCalendarList(List<CalendarListEntry> addCalendarList) throws IOException {
        Calendar.CalendarList.List calendars = calendarService.calendarList().list();
        String calendarSyncToken = preferences.getString(CALENDAR_SYNC_TOKEN_KEY, null);
        if (calendarSyncToken != null) {
            calendars.setSyncToken(calendarSyncToken);
        }
        String pageToken = null;

        do {
            calendars.setPageToken(pageToken);
            CalendarList calendarList;

            try {
                calendarList = calendars.execute();

                if (calendarList != null) {
                    List<CalendarListEntry> items = calendarList.getItems();
                    for (CalendarListEntry cle : items) {
                        // Keeps entries whose access role is null or one of the four roles checked
                        // here; a null role is accepted rather than dropped.
                        if (cle.getAccessRole() == null || cle.getAccessRole().equals("owner") ||
                                cle.getAccessRole().equals("writer") || cle.getAccessRole().equals("reader") || cle.getAccessRole().equals("freeBusyReader")) {
                            addCalendarList.add(cle);
                        }
                    }
                    // A null next-page token ends the loop after the last page.
                    pageToken = calendarList.getNextPageToken();
                }
            } catch (GoogleJsonResponseException e) {
                // A 410 status means the stored token is no longer accepted; the token and the
                // last sync date are removed and a recursive call fetches into a fresh list
                // without a token.
                if (e.getStatusCode() == 410) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.remove("cl_pref_key_last_sync_date");
                    editor.remove(CALENDAR_SYNC_TOKEN_KEY);
                    // commit writes synchronously, so the recursive call already reads the
                    // preferences without the token.
                    editor.commit();

                    addCalendarList = new ArrayList<>();
                    fetchCalendarList(addCalendarList);
                } else {
                    throw e;
                }
            }
        } while (pageToken != null);

        return addCalendarList;
    }

    /**
     * Collects events of one calendar across all pages. With a stored token only changes since the
     * last sync are returned, including cancelled events; without one the list starts three months
     * before now.
     */
    private List<Event> fetchEvents(List<Event> addEvents, String calendarId) throws IOException {
        Calendar.Events.List eventSet = calendarService.events().list(calendarId);


        String syncToken = preferences.getString(EVENTS_SYNC_TOKEN_KEY + calendarId, null);

        String token = "syncToken "+ calendarId + " " + syncToken;

        if (syncToken == null) {
            // The window is three calendar months back from now, sent in UTC; for example, a run
            // in month M lists from the same day of month M−3.
            Date now = new Date();
            java.util.Calendar calendar = java.util.Calendar.getInstance();
            calendar.setTime(now);
            calendar.add(java.util.Calendar.MONTH, -3);
            eventSet.setTimeMin(new DateTime(calendar.getTime(), TimeZone.getTimeZone("UTC")));
        } else {
            eventSet.setSyncToken(syncToken);
        }

        String pageToken = null;
        com.google.api.services.calendar.model.Events eventPage = null;

        do {
            eventSet.setPageToken(pageToken);

            try {
                eventPage = eventSet.execute();
            } catch (GoogleJsonResponseException e) {
                // On 410 the calendar's token and the last sync date are dropped and a recursive
                // call refills a fresh list without a token.
                if (e.getStatusCode() == 410) {
                    // A 410 status code, "Gone", indicates that the sync token is invalid.
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.remove("cl_pref_key_last_sync_date");
                    editor.remove(EVENTS_SYNC_TOKEN_KEY + calendarId);
                    editor.commit();

                    addEvents = new ArrayList<>();
                    fetchEvents(addEvents, calendarId);
                } else {
                    throw e;
                }
            }

            // eventPage is null only when the first request failed with 410; the recursive call
            // has filled the list by then.
            if (eventPage != null) {
                addEvents.addAll(eventPage.getItems());
                pageToken = eventPage.getNextPageToken();
            }

        } while (pageToken != null);

        return addEvents;
    }

    /**
     * Returns null when no sync has been started in this process.
     */
    public static Status getAsyncStatus() {
        return runningTask == null ? null : runningTask.getStatus();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // A blocking socket probe, allowed here because this runs on the worker thread.
        if (isGoogleApiAvailable()) {
            String cid = credential.getSelectedAccountName();

            try {
                // With no account selected, the stored account and last sync date are cleared and
                // nothing is synced.
                if (TextUtils.isEmpty(credential.getSelectedAccountName())) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.remove("cl_pref_key_account");
                    editor.remove("cl_pref_key_last_sync_date");
                    editor.commit();
                } else {
                    String lastCid = preferences.getString("cl_pref_key_last_sync_account", null);

                    // When a different account is selected than at the last sync, the last sync
                    // date and calendar token are cleared and every stored Google id is dropped,
                    // so both passes rematch from scratch against the new account.
                    if (lastCid != null && !lastCid.equals(cid)) {

                        SharedPreferences.Editor editor = preferences.edit();
                        editor.remove("cl_pref_key_last_sync_date");
                        editor.remove(CALENDAR_SYNC_TOKEN_KEY);
                        editor.commit();

                        dbHelper.clearAllGoogleId();
                    } else if (preferences.contains("cl_pref_key_last_sync_categories_flag") &&
                            preferences.getBoolean("cl_pref_key_last_sync_categories_flag", false) != categoriesFlag) {

                        SharedPreferences.Editor editor = preferences.edit();
                        editor.remove(CALENDAR_SYNC_TOKEN_KEY);
                        editor.commit();
                    }

                    List<Category> newSyncCategories = null;
                    // When the flag has just gone from off to on, the categories not synced before
                    // are noted so their tasks can be moved out of the primary calendar after the
                    // sync.
                    if (preferences.contains("cl_pref_key_last_sync_categories_flag") &&
                            !preferences.getBoolean("cl_pref_key_last_sync_categories_flag", false) && categoriesFlag) {
                        newSyncCategories = categoryRepository.get((new CategorySynced(false)));
                    }

                    // Must run before syncEvents: it links categories to calendars and sets
                    // primaryCalendarId.
                    syncCalendars();

                    // The editor is not committed until the end, so syncCalendars, syncEvents and
                    // the check below still read the flag value from the previous sync.
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("cl_pref_key_last_sync_categories_flag", categoriesFlag);

                    syncEvents();

                    // Same condition as when newSyncCategories was filled, and the flag key has
                    // not been committed yet, so the list is non-null here.
                    if (preferences.contains("cl_pref_key_last_sync_categories_flag") &&
                            !preferences.getBoolean("cl_pref_key_last_sync_categories_flag", false) && categoriesFlag) {
                        // Move results are not inspected; failures leave the event where it was.
                        JsonBatchCallback<Event> callback = new JsonBatchCallback<Event>() {
                            @Override
                            public void onSuccess(Event event, HttpHeaders responseHeaders) {
                            }

                            @Override
                            public void onFailure(GoogleJsonError e, HttpHeaders responseHeaders) {
                                String message = "Error Message: " + e.getMessage();
                            }
                        };

                        BatchRequest batch = calendarService.batch();

                        // Each category that now has a Google calendar gets its tasks moved from
                        // the primary calendar into that calendar in one batch; the ids returned
                        // by getListTasksIdFromCategory are used as event ids.
                        for (EPIMBaseObject pimBaseObject : newSyncCategories) {
                            Category syncCategory = categoryRepository.get(pimBaseObject.getId().longValue());
                            if (syncCategory.fromGoogle())
                                for (String idTask : dbHelper.getListTasksIdFromCategory(syncCategory.getId())) {
                                    String message = "Moving task " + idTask + " in " + syncCategory.getGoogleId();
                                    calendarService.events().move("primary", idTask, syncCategory.getGoogleId()).queue(batch, callback);
                                }
                        }
                        // Executes only when at least one move was queued.
                        if (batch.size() > 0)
                            batch.execute();
                    }
                    // With a rerun queued, the last sync date is left unchanged so the rerun
                    // collects changes from the earlier point again.
                    if (!pendingUpdate)
                        editor.putLong("cl_pref_key_last_sync_date", System.currentTimeMillis());
                    // Remembered so the next run can detect an account switch.
                    editor.putString("cl_pref_key_last_sync_account", credential.getSelectedAccountName());

                    editor.commit();

                    // Tells ReminderReceiver to reload reminders after tasks may have changed.
                    sendReminderBroadcast();
                    return true;
                }
            } catch (final UserRecoverableAuthIOException e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onError(e);
                        }
                    }
                });
            } catch (final SSLException e) {
                // Other failures are stored. onPostExecute receives false and passes the stored
                // exception on to the listener.
                exception = e;
            } catch (final UnknownHostException e) {
                exception = e;
            } catch (final SocketTimeoutException e) {
                exception = e;
            } catch (final ConnectException e) {
                exception = e;
            } catch (final IOException e) {
                exception = e;
            } catch (Exception e) {
                exception = e;
            }
        }
        // Also reached when the API host is unreachable, with no exception stored.
        return false;
    }

    /**
     * Uses the active network only; no active network counts as disconnected.
     */
    private static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Opens and closes a TCP connection to GoogleApiHost.probeAddress() with a 1500 ms timeout;
     * any IOException counts as unreachable. It blocks, so it must not run on the main thread.
     */
    public static boolean isGoogleApiAvailable() { //проверяет достижим ли сервер гугла
        try {
            Socket socket = new Socket();
            socket.connect(GoogleApiHost.probeAddress(), 1500);
            socket.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * True only for ConnectionResult.SUCCESS; missing, outdated or disabled Play Services all
     * return false.
     */
    private static boolean isPlayServicesAvailable(Context context) {
        final int isAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        if (isAvailable == ConnectionResult.SUCCESS) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Shows the Play Services dialog only for user-resolvable errors and only when the context is
     * CalendarMainActivity; other contexts get no message.
     */
    private static void showPlayServicesError(Context context) {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int isAvailable = apiAvailability.isGooglePlayServicesAvailable(context);
        if (apiAvailability.isUserResolvableError(isAvailable)) {
            if (context instanceof CalendarMainActivity) {
                ((CalendarMainActivity) context).showGooglePlayServicesAvailabilityErrorDialog(isAvailable);
            }
        }
    }

    /**
     * Reconciles local categories with the account's calendar list. Locally changed categories are
     * sent to Google (deletes, renames, colours, new calendars); calendars unknown locally are
     * linked by title or imported; calendars deleted on Google remove their category and tasks. It
     * ends by making sure the primary calendar has a category and by storing a new calendar list
     * sync token.
     */
    private void syncCalendars() throws IOException {
        long lastUpdate = preferences.getLong("cl_pref_key_last_sync_date", 0);

        // Turning the categories flag on forces a full pass, so every category is matched against
        // every calendar.
        if (preferences.contains("cl_pref_key_last_sync_categories_flag")
                && !preferences.getBoolean("cl_pref_key_last_sync_categories_flag", false) && categoriesFlag)
            lastUpdate = 0;
        if (lastUpdate == 0) {
            // On a full pass categories already deleted locally are purged first and are never
            // sent as deletes.
            categoryRepository.delete(new CategoryDeleted(true));
        }

        String syncTimeMessage = "Synchronization last sync time: " + lastUpdate;

        List<CalendarListEntry> addCalendarList = new ArrayList<>();
        addCalendarList = fetchCalendarList(addCalendarList);
        List<Category> categories;
        if( categoriesFlag) {
             // With lastUpdate 0 the argument is −1. With the flag off, only categories marked as
             // synced are considered.
             categories = categoryRepository.get(new CategoryByLastChanged(lastUpdate - 1));
        } else {
             categories = categoryRepository.get(SpecificationUtil.and(
                    new CategoryByLastChanged(lastUpdate - 1),  new CategorySynced(true)));
        }

        for (CalendarListEntry cle : addCalendarList) {
            String t = "calendar " + cle.getId() + " " + cle.getSummary() + " " + cle.getBackgroundColor();
        }

        for (Category c : categories) {
            String t = "category " + c.getId() + " " + c.getText() + " " + c.getColor() + " " + c.getGoogleId();
        }

        if (addCalendarList.size() == 0) {
        }
        if (categories.size() == 0) {
        }

        //получаем primary calendarId
        CalendarListEntry ce = calendarService.calendarList().get("primary").execute();
        // Kept in the field for syncEvents; the primary calendar is never deleted from the list
        // below.
        primaryCalendarId = ce.getId();

        // проверям в гугле
        // добавляем таск добавлаем в список для дальнейшего добавления
        HashMap<String, Category> changesMap = new HashMap<String, Category>(categories.size());
        for (Category task : categories) {
            // On a full pass each changed category is linked to the first calendar that matches by
            // id or title, and the link is stored right away.
            if (lastUpdate == 0) {
                for (int i = 0; i < addCalendarList.size(); i++) {
                    if (sameCalendars(task, addCalendarList.get(i))) {
                        task.setGoogleId(addCalendarList.get(i).getId());
                        categoryRepository.updateGoogleId(task.getId(), addCalendarList.get(i).getId());
                        break;
                    }
                }
            }

            if (!task.isDeleted()) {
                // Keyed by Google id, or by the local id when unlinked; for example an unlinked
                // category with id 7 gets key "7", which no calendar id will match, so it reaches
                // the final loop and gets a new calendar.
                String key = task.getGoogleId();
                if (TextUtils.isEmpty(key)) {
                    key = task.getId() + "";
                }
                changesMap.put(key, task);//connect modified item and google item. 0-не было привязки
            } else {
                // Deleted categories linked to a non-primary calendar remove that calendar from
                // the account's list; HTTP errors from Google are ignored.
                if (!TextUtils.isEmpty(task.getGoogleId()) && !task.getGoogleId().equals(primaryCalendarId)) {
                    String t = "send delete "+ task.getText();
                    try {
                        calendarService.calendarList().delete(task.getGoogleId()).execute();
                    } catch (GoogleJsonResponseException e) {
                    }
                }
            }
        }

        // импортируем таски и редактируем существующие
        for (CalendarListEntry entry : addCalendarList) {   // все новые\измененные
            // Entries from an incremental list may be deletions, handled in the else branch.
            if (!entry.isDeleted()) {
                // Not changed locally: the calendar is linked by Google id, then by title, and
                // imported as a new category if neither matches.
                if (!changesMap.containsKey(entry.getId())) {
                    Category task = categoryRepository.getFirst(new CategoryByGoogleId(entry.getId()));
                    if (task == null) {
                        task = categoryRepository.getFirst(new CategoryByTitle(entry.getSummary()));
                        if (task != null) {
                            task.setGoogleId(entry.getId());
                            categoryRepository.updateGoogleId(task.getId(), entry.getId());
                        }
                    }

                    if (task == null) {
                        // Imported category: colour parsed from the entry's hex background;
                        // read-only for reader and freeBusyReader roles, free/busy for
                        // freeBusyReader, owner for owner.
                        categoryRepository.put(
                                new Category(null, null, Color.parseColor(entry.getBackgroundColor()), entry.getSummary(),
                                        entry.getId(), false, entry.getAccessRole().equals("reader") || entry.getAccessRole().equals("freeBusyReader"),
                                        true, true, System.currentTimeMillis(), 2, null, entry.getAccessRole().equals("freeBusyReader"), entry.getAccessRole().equals("owner"))
                        );
                    } else if (!task.isDeleted() && task.getId() > 1) {
                        task.setText(entry.getSummary());
                        task.setColor(entry.getBackgroundColor());
                        task.setLastChanged(System.currentTimeMillis());
                        task.setOwner(entry.getAccessRole().equals("owner") ? true : false);
                        task.setFreeBusy(entry.getAccessRole().equals("freeBusyReader") ? true : false);
                        task.setReadOnly(entry.getAccessRole().equals("reader") || entry.getAccessRole().equals("freeBusyReader") ? true : false);
                        categoryRepository.update(task);
                    }
                } else {
                    // Changed on both sides: the local title and colour win and are pushed unless
                    // the category is read-only.
                    Category category = changesMap.get(entry.getId());
                    if (!category.isReadOnly()) {
                        // изменения из базы отправляем сразу на google
                        Calendar.Calendars.Get calendar = calendarService.calendars().get(category.getGoogleId());
                        com.google.api.services.calendar.model.Calendar google_cal = calendar.execute();

                        if (google_cal != null) {
                            google_cal.setSummary(category.getText());
                            Calendar.Calendars.Patch patchCalendar = null;
                            try {
                                // Patch errors returned by Google are ignored, so the list entry
                                // below is still updated.
                                patchCalendar = calendarService.calendars().patch(category.getGoogleId(), google_cal);
                                patchCalendar.execute();
                            } catch (GoogleJsonResponseException e) {
                            }
                        }




                        // An empty title is sent as "<No Title>".
                        if (TextUtils.isEmpty(category.getText())) {                               //NO_TITLE
                            entry.setSummary("<No Title>");
                        } else {
                            entry.setSummary(category.getText());
                        }
                        entry.setBackgroundColor(category.getColorHex());
                        // setColorRgbFormat(true) makes Google take the hex background colour as
                        // given instead of a palette index.
                        Calendar.CalendarList.Patch patchCalendarList = calendarService.calendarList().
                                patch(entry.getId(), entry).setColorRgbFormat(true);
                        patchCalendarList.execute();
                    }
                    // Removed so the final loop does not send this category a second time.
                    changesMap.remove(entry.getId());   // убираем отредактированый таск
                }

            } else {
                try {
                    // A calendar deleted on Google removes the linked category and its tasks
                    // locally; an IllegalArgumentException is ignored and the category kept.
                    Category ctask = categoryRepository.getFirst(new CategoryByGoogleId(entry.getId()));
                    if (ctask != null) {
                        dbHelper.deleteTaskByCategoryId(ctask.getId(), true);
                        categoryRepository.delete(ctask);
                    }
                } catch (IllegalArgumentException e) {
                }
            }
        }

        // отправляем на google все что осталось
        // все что появилось локально отправляем
        for (Category task : changesMap.values()) {
            if (!task.isReadOnly()) {
                if (task.fromGoogle()) {
                    // изменения из базы отправляем сразу на google
                    String t = "send update 2 "+ task.getText();

                    // A new Calendar object carrying only the summary, so the patch changes just
                    // the title.
                    com.google.api.services.calendar.model.Calendar google_cal = new com.google.api.services.calendar.model.Calendar();
                    google_cal.setSummary(task.getText());
                    Calendar.Calendars.Patch patchCalendar = null;
                    try {
                        patchCalendar = calendarService.calendars().patch(task.getGoogleId(), google_cal);
                        patchCalendar.execute();
                    } catch (GoogleJsonResponseException e) {
                    }

                    try {
                        CalendarListEntry calendarListEntry = calendarService.calendarList().get(task.getGoogleId()).execute();
                        if (TextUtils.isEmpty(task.getText())) {                               //NO_TITLE
                            calendarListEntry.setSummary("<No Title>");
                        } else {
                            calendarListEntry.setSummary(task.getText());
                        }
                        calendarListEntry.setBackgroundColor(task.getColorHex());
                        Calendar.CalendarList.Patch patchCalendarList = calendarService.calendarList().patch(calendarListEntry.getId(), calendarListEntry).setCalendarId(calendarListEntry.getId()).setColorRgbFormat(true);
                        patchCalendarList.execute();
                    } catch (GoogleJsonResponseException e) {
                        // A 404 means the calendar no longer exists; the category's Google id is
                        // cleared. Other errors abort the sync.
                        if (e.getStatusCode() == HttpStatusCodes.STATUS_CODE_NOT_FOUND) {
                            categoryRepository.updateGoogleId(task.getId(), null);
                        } else {
                            throw e;
                        }
                    }
                } else {
                       // если события у нас локально добавленые

                        String t = "send add "+ task.getText();

                        // The calendar is created first; its colour can only be set on the
                        // calendar list entry, which is fetched, recoloured and written back.
                        com.google.api.services.calendar.model.Calendar createdCalendar = createCalendar(calendarService, task.getText());
                        CalendarListEntry calendarListEntry = calendarService.calendarList().get(createdCalendar.getId()).execute();
                        calendarListEntry.setBackgroundColor(task.getColorHex());
                        calendarListEntry.setBackgroundColor(task.getColorHex());
                        CalendarListEntry updatedCalendarListEntry =
                                calendarService.calendarList().update(calendarListEntry.getId(), calendarListEntry)
                                        .setColorRgbFormat(true)
                                        .execute();
                        // The new id is set in memory and stored, linking the category to the
                        // calendar.
                        task.setGoogleId(updatedCalendarListEntry.getId());
                        categoryRepository.updateGoogleId(task.getId(), updatedCalendarListEntry.getId());
                    }
            }
        }
        // After an incremental pass, deleted categories are purged only now, once their deletes
        // have been sent above.
        if (lastUpdate != 0) {
            categoryRepository.delete(new CategoryDeleted(true));
        }

        // Ensures a category exists for the primary calendar, created as owned and writable with
        // its colour and title.
        if (categoryRepository.get(new CategoryByGoogleId(primaryCalendarId)).size() == 0) {
            categoryRepository.put(new Category(null, null, Color.parseColor(ce.getBackgroundColor()), ce.getSummary(),
                    ce.getId(), false, false, true, true, System.currentTimeMillis(), 2, null, false, true));
        }
        SharedPreferences.Editor editor = preferences.edit();
        // A fresh unpaged list call supplies the token the next fetchCalendarList will send.
        String calendarNewToken =  calendarService.calendarList().list().execute().getNextSyncToken();
        editor.putString(CALENDAR_SYNC_TOKEN_KEY, calendarNewToken);
        editor.commit();
    }

    /**
     * Syncs tasks with events per calendar, in one of two modes set by categoriesFlag. After each
     * calendar is merged, its event list is requested again and paged to the end to store a new
     * per-calendar sync token. Sync flags and deleted tasks are cleared at the end unless a rerun
     * is queued.
     */
    private void syncEvents() throws IOException {
        long fromDate = preferences.getLong("cl_pref_key_last_sync_date", 0);

        // A zero date means a full pass; deleted tasks are cleared first so they are not sent to
        // Google as deletions.
        if (fromDate == 0) {
            dbHelper.clearDeletedTasks();
        }
        List<Category> categories = categoryRepository.get(new CategoryDeleted(false));

        if (primaryCalendarId == null) {
            // Normally already set by syncCalendars in the same run.
            primaryCalendarId = calendarService.calendars().get("primary").execute().getId();
        }

        if (categoriesFlag) {
            for (Category category : categories) {
                // Flag on: each Google-linked category the user enabled syncs with its own
                // calendar, the primary one included.
                if (category.fromGoogle()) {
                    // Categories the preference fragment reports as disabled are skipped entirely.
                    if (GoogleCalendarPreferenceFragment.getCategorySyncStatus(context, category)) {
                        List<Event> events = new ArrayList<>();
                        events = fetchEvents(events, category.getGoogleId());

                        // Local tasks of this category changed since the last sync date; with date
                        // 0 this is the full pass.
                        List<EEventSync> tasks = dbHelper.getListChangedTasks(fromDate, category);

                        String t = "Merge events of " + category.getText() + "...";

                        syncCategoryEvents(events, tasks, category);

                        // Сохраняем токен после успешной обработки всех страниц событий
                        String syncToken = preferences.getString(EVENTS_SYNC_TOKEN_KEY + category.getGoogleId(), null);
                        Calendar.Events.List eventSet = calendarService.events().list(category.getGoogleId());
                        if (syncToken == null) {
                            Date now = new Date();
                            java.util.Calendar calendar = java.util.Calendar.getInstance();
                            calendar.setTime(now);
                            calendar.add(java.util.Calendar.MONTH, -3);
                            eventSet.setTimeMin(new DateTime(calendar.getTime(), TimeZone.getTimeZone("UTC")));
                        } else {
                            eventSet.setSyncToken(syncToken);
                        }
                        String pageToken = null;
                        Events eventsSet;
                        do {
                            eventSet.setPageToken(pageToken);
                            try {
                                eventsSet = eventSet.execute();
                            } catch (GoogleJsonResponseException e) {
                                // On 410 the token is dropped; the list request is then run again.
                                if (e.getStatusCode() == 410) {
                                    SharedPreferences.Editor editor = preferences.edit();
                                    editor.remove(EVENTS_SYNC_TOKEN_KEY + category.getGoogleId());
                                    editor.commit();
                                } else {
                                    throw e;
                                }
                            }
                            eventsSet = eventSet.execute();
                            pageToken = eventsSet.getNextPageToken();
                        } while (pageToken != null);

                        // Read after the loop because the token is taken from the last page
                        // fetched.
                        String nextSyncToken = eventsSet.getNextSyncToken();

                        if (nextSyncToken != null) {
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString(EVENTS_SYNC_TOKEN_KEY + category.getGoogleId(), nextSyncToken);
                            editor.commit();
                        }

                    }
                }
            }
        } else {
            // Flag off: non-primary Google categories sync with their own calendars, while changed
            // tasks of every other enabled category are pooled and synced with the primary
            // calendar.
            List<EEventSync> localTasks = new ArrayList<>();
            Category primaryCategory = null;
            for (Category category : categories) {
                if (GoogleCalendarPreferenceFragment.getCategorySyncStatus(context, category)) {
                    // if category from google
                    if (category.fromGoogle() && !category.getGoogleId().equals(primaryCalendarId)) {
                        // fetch list events
                        List<Event> events = new ArrayList<>();
                        events = fetchEvents(events, category.getGoogleId());

                        // get all tasks for the category forward
                        List<EEventSync> tasks = dbHelper.getListChangedTasks(fromDate, category);

                        String t = "Merge events of " + category.getText() + "...";

                        syncCategoryEvents(events, tasks, category);

                        // Сохраняем токен после успешной обработки всех страниц событий
                        String syncToken = preferences.getString(EVENTS_SYNC_TOKEN_KEY + category.getGoogleId(), null);
                        Calendar.Events.List eventSet = calendarService.events().list(category.getGoogleId());
                        if (syncToken == null) {
                            Date now = new Date();
                            java.util.Calendar calendar = java.util.Calendar.getInstance();
                            calendar.setTime(now);
                            calendar.add(java.util.Calendar.MONTH, -3);
                            eventSet.setTimeMin(new DateTime(calendar.getTime(), TimeZone.getTimeZone("UTC")));
                        } else {
                            eventSet.setSyncToken(syncToken);
                        }
                        String pageToken = null;
                        Events eventsSet;
                        do {
                            eventSet.setPageToken(pageToken);
                            try {
                                eventsSet = eventSet.execute();
                            } catch (GoogleJsonResponseException e) {
                                if (e.getStatusCode() == 410) {
                                    SharedPreferences.Editor editor = preferences.edit();
                                    editor.remove(EVENTS_SYNC_TOKEN_KEY + category.getGoogleId());
                                    editor.commit();
                                } else {
                                    throw e;
                                }
                            }
                            eventsSet = eventSet.execute();
                            pageToken = eventsSet.getNextPageToken();
                        } while (pageToken != null);

                        String nextSyncToken = eventsSet.getNextSyncToken();

                        if (nextSyncToken != null) {
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString(EVENTS_SYNC_TOKEN_KEY + category.getGoogleId(), nextSyncToken);
                            editor.commit();
                        }
                    } else {
                        // Local categories and the primary category both feed the primary
                        // calendar.
                        localTasks.addAll(dbHelper.getListChangedTasks(fromDate, category));
                        if (category.fromGoogle() && category.getGoogleId().equals(primaryCalendarId)) {
                            primaryCategory = category;
                        }
                    }
                }

            }

            // When no enabled category is linked to the primary calendar, the first category whose
            // title contains the account name is used instead.
            if (primaryCategory == null) {
                for (Category category : categories) {
                    if (category.getText().contains(credential.getSelectedAccountName())) {
                        primaryCategory = category;
                        break;
                    }
                }
            } else {
                String ba = "Primary Category = " + primaryCategory.getText() + " " + primaryCategory.getGoogleId();
            }


            if (primaryCalendarId != null && primaryCategory != null) {
                // fetch list events
                List<Event> events = new ArrayList<>();
                events = fetchEvents(events, primaryCalendarId);

                // The pooled tasks of several categories merge against the primary calendar in one
                // call.
                syncCategoryEvents(events, localTasks, primaryCategory);

                // Сохраняем токен после успешной обработки всех страниц событий
                String syncToken = preferences.getString(EVENTS_SYNC_TOKEN_KEY + primaryCategory.getGoogleId(), null);
                Calendar.Events.List eventSet = calendarService.events().list(primaryCategory.getGoogleId());
                if (syncToken == null) {
                    Date now = new Date();
                    java.util.Calendar calendar = java.util.Calendar.getInstance();
                    calendar.setTime(now);
                    calendar.add(java.util.Calendar.MONTH, -3);
                    eventSet.setTimeMin(new DateTime(calendar.getTime(), TimeZone.getTimeZone("UTC")));
                } else {
                    eventSet.setSyncToken(syncToken);
                }
                String pageToken = null;
                Events eventsSet;
                do {
                    eventSet.setPageToken(pageToken);
                    try {
                        eventsSet = eventSet.execute();
                    } catch (GoogleJsonResponseException e) {
                        if (e.getStatusCode() == 410) {
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.remove(EVENTS_SYNC_TOKEN_KEY + primaryCategory.getGoogleId());
                            editor.commit();
                        } else {
                            throw e;
                        }
                    }
                    eventsSet = eventSet.execute();
                    pageToken = eventsSet.getNextPageToken();
                } while (pageToken != null);

                String nextSyncToken = eventsSet.getNextSyncToken();

                if (nextSyncToken != null) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString(EVENTS_SYNC_TOKEN_KEY + primaryCategory.getGoogleId(), nextSyncToken);
                    editor.commit();
                }
            }
        }

        // Keeping the flags and deleted rows when a rerun is queued lets the rerun see the same
        // local state again.
        if (!pendingUpdate) {
            dbHelper.clearSynchronizedFlag();
            dbHelper.clearDeletedTasks();
        }
    }

    /**
     * Asks GeofenceService to remove the given place reminders; a null or empty list sends
     * nothing. The random action string gives each intent a distinct action.
     */
    public void removeGeofences(ArrayList<PlaceReminder> mGeofenceList) {
        if (mGeofenceList != null && mGeofenceList.size() > 0) {
            Intent intent = new Intent(context, GeofenceService.class);
            intent.setAction(String.valueOf(Math.random()));
            intent.putExtra("action", GeofenceService.Action.REMOVE);
            intent.putExtra("geofence", mGeofenceList);
            context.startService(intent);
        }
    }

    /**
     * Merges one calendar's events with the local tasks changed in its category, in three passes.
     * Writable categories map changed tasks by Google id and send deletions; every non-cancelled
     * event is then imported, overwritten or pushed by timestamp, and cancelled events delete
     * their task; finally, tasks no event matched are pushed or inserted on Google.
     */
    private void syncCategoryEvents(List<Event> events, List<EEventSync> tasks, Category category) throws IOException {
        long lastUpdate = preferences.getLong("cl_pref_key_last_sync_date", 0);
        for (Event e : events) {
            String t = "event " + e.getId() + " " + e.getSummary() + " " + e.getStatus();
        }

        for (EEventSync task : tasks) {
            String t = "task " + task.getId() + " " + task.getSubject() + " " + task.getGoogleId();
        }

        if (events.size() == 0) {
        }
        if (tasks.size() == 0) {
        }

        HashMap<String, EEventSync> changesMap = new HashMap<>(tasks.size());
        // Read-only categories build no map and send nothing, so Google always wins there.
        if (!category.isReadOnly()) {
            for (EEventSync task : tasks) {
                if (!task.isDeleted()) {
                    // On a full pass an unlinked task is linked to the first event with the same
                    // subject, start and end, so it updates that event instead of creating a copy;
                    // only the in-memory row gets the id here.
                    if (lastUpdate == 0) {
                        for (int i = 0; i < events.size(); i++) {
                            if (isSameEvent(task, events.get(i))) {
                                task.setGoogleId(events.get(i).getId());
                                break;
                            }
                        }
                    }
                    String key = task.getGoogleId();
                    if (TextUtils.isEmpty(key)) {
                        key = String.valueOf(task.getId());
                    }
                    changesMap.put(key, task);//connect modified item and google item. 0-не было привязки
                } else {
                    // A deleted row that is not linked and whose id equals its parent id: the
                    // series is created on Google and the local rows are linked to its instances
                    // first, so the row reloaded below can carry a Google id for the delete.
                    if (task.getRepeating() == EEvent.TASK_LEFT_OUT_FROM_REPEATING && task.getId().longValue() == task.getParentId()
                            && !task.fromGoogle()) {

                        Event newEvent = toGoogleEvent(task);
                        Event createdEvent = calendarService.events().insert(category.getGoogleId(), newEvent).execute();

                        List<EEventSync> recurs = dbHelper.getTaskSeries(task.getId());

                        Calendar.Events.Instances component = calendarService.events().
                                instances(category.getGoogleId(), createdEvent.getId());
                        List<Event> instances = new ArrayList<>();
                        String pageToken = null;

                        do {
                            component.setPageToken(pageToken);

                            Events fetchedEvents = component.execute();

                            if (fetchedEvents != null) {
                                instances.addAll(fetchedEvents.getItems());
                                pageToken = fetchedEvents.getNextPageToken();
                            }
                        } while (pageToken != null
                                && recurs.size() > instances.size());


                        // Instance ids end with an underscore and a suffix whose first 8
                        // characters are the instance date in yyyyMMdd form, in UTC for timed
                        // events. instanceDateKey gives the same form for a local series row, so
                        // rows are linked to instances by date.
                        HashMap<String, Event> recursEvents = new HashMap<String, Event>();
                        for (int i = 0; i < instances.size() && i < recurs.size(); i++) {
                            String remin = instances.get(i).getId();
                            String[] arData = remin.split("_");
                            remin = arData[arData.length - 1].substring(0, 8);
                            recursEvents.put(remin, instances.get(i));
                        }
                        // Each local row is linked to the instance with its date key; a row with
                        // no instance on that date loses its geofences and is deleted.
                        for (int i = 0; i < recurs.size(); i++) {
                            if (recursEvents.containsKey(instanceDateKey(recurs.get(i)))) {
                                Event event = recursEvents.get(instanceDateKey(recurs.get(i)));
                                dbHelper.updateTaskGoogleID(recurs.get(i).getId(), event.getId());
                            } else {
                                EEvent ctask = dbHelper.getTask(recurs.get(i).getId().longValue(), false);
                                if (ctask != null) {
                                    removeGeofences(ctask.getPlaceReminder());
                                }
                                dbHelper.deleteTask(recurs.get(i), true);
                            }
                        }
                    }

                    EEventSync deletedTask;

                    // Local-only rows are reloaded because the series step above may have stored a
                    // Google id for them.
                    if (!task.fromGoogle()) {
                        deletedTask = dbHelper.getTaskSynchro(task.getId().longValue());
                    } else {
                        deletedTask = task;
                    }

                    // A deleted task still linked to Google is deleted there. The synchronized
                    // flag is set only after the delete succeeds, and errors returned by Google
                    // are ignored.
                    if (deletedTask != null && deletedTask.fromGoogle()) {
                        // Rows already flagged as synchronized in this run are not deleted twice.
                        if (!deletedTask.getSyncFlag()) {
                            try {
                                calendarService.events().delete(category.getGoogleId(), deletedTask.getGoogleId()).execute();
                                dbHelper.flagSynchronizedTask(deletedTask.getId());

                            } catch (GoogleJsonResponseException e) {
                            }
                        }
                    }
                }
            }
        }

        String t = "changesMap " + changesMap.size();

        for (Event event : events) {
            // Cancelled events, which incremental lists return for deletions, go to the else
            // branch at the end.
            if (!"cancelled".equals(event.getStatus())) {
                EEventSync task;

                // Events with no changed local task are looked up in the database by Google id;
                // matched tasks leave the map so the final pass does not push them.
                if (!changesMap.containsKey(event.getId())) {// если такого элемента небыло то Null
                    task = dbHelper.getTaskSynchro(event.getId());
                } else {
                    task = changesMap.get(event.getId());
                    changesMap.remove(event.getId());
                }

                // Unknown event: imported as a new task; for a series, the generated rows are
                // linked to instances by date and rows without an instance are deleted.
                if (task == null) {
                    EEvent newTask = toEEvent(event, category);
                    long taskId = dbHelper.addTask(newTask, new ArrayList<>());

                    if (newTask.getRepeating() == EEvent.TASK_FROM_REPEATING) {
                        List<EEventSync> recurs = dbHelper.getTaskSeries(taskId);

                        Calendar.Events.Instances component = calendarService.events().
                                instances(category.getGoogleId(), event.getId());

                        List<Event> instances = new ArrayList<>();
                        String pageToken = null;

                        do {
                            component.setPageToken(pageToken);

                            Events fetchedEvents = component.execute();

                            if (fetchedEvents != null) {
                                instances.addAll(fetchedEvents.getItems());
                                pageToken = fetchedEvents.getNextPageToken();
                            }
                        } while (pageToken != null
                                && recurs.size() > instances.size());


                        HashMap<String, Event> recursEvents = new HashMap<String, Event>();
                        for (int i = 0; i < instances.size() && i < recurs.size(); i++) {
                            String remin = instances.get(i).getId();
                            String[] arData = remin.split("_");
                            remin = arData[arData.length - 1].substring(0, 8);
                            recursEvents.put(remin, instances.get(i));
                        }
                        for (int i = 0; i < recurs.size(); i++) {
                            if (recursEvents.containsKey(instanceDateKey(recurs.get(i)))) {
                                Event instance = recursEvents.get(instanceDateKey(recurs.get(i)));
                                dbHelper.updateTaskGoogleID(recurs.get(i).getId(), instance.getId());
                            } else {
                                EEvent ctask = dbHelper.getTask(recurs.get(i).getId().longValue(), false);
                                if (ctask != null) {
                                    removeGeofences(ctask.getPlaceReminder());
                                }
                                dbHelper.deleteTask(recurs.get(i), true);
                            }
                        }
                    }

                    // Flagged so no later step in this run sends the imported task back to Google.
                    dbHelper.flagSynchronizedTask(taskId);
                } else if (!task.isDeleted() && !task.getSyncFlag()) {
                    // Local wins when the category is writable and the task changed at or after
                    // Google's update time, in ms: local 1000 vs Google 900 patches the event,
                    // 1000 vs 1000 only flags the task, 1000 vs 1100 or any read-only category
                    // overwrites the task from Google.
                    if (!category.isReadOnly() && task.getLastChanged().getTimeInMillis() >= event.getUpdated().getValue()) {
                        if (task.getLastChanged().getTimeInMillis() > event.getUpdated().getValue()) {
                            if (!category.isReadOnly()) {
                                // An instance id of the form base_suffix is cut to base, so the
                                // whole series is patched.
                                if (task.getRepeating() == EEvent.TASK_FROM_REPEATING && task.getGoogleId().contains("_")) {
                                    task.setGoogleId(task.getGoogleId().split("_")[0]);
                                }

                                // The fetched event is modified in place, so fields the task does
                                // not set stay as they are on Google.
                                event = updateGoogleEvent(event, task);
                                try {
                                    calendarService.events().patch(category.getGoogleId(), event.getId(), event).execute();
                                } catch (GoogleJsonResponseException e) {
                                    // 403 and 400 responses flag the task so it is not retried;
                                    // other errors abort the sync.
                                    if (e.getStatusCode() == HttpStatusCodes.STATUS_CODE_FORBIDDEN || e.getStatusCode() == HttpStatusCodes.STATUS_CODE_BAD_REQUEST) {
                                        dbHelper.flagSynchronizedTask(task.getId());
                                    } else {
                                        throw e;
                                    }
                                }
                            }
                            dbHelper.flagSynchronizedTask(task.getId());
                        }
                    } else {
                        // Google wins: the event overwrites the task's fields.
                        EEvent existingTask = fillEEvent(task, event);

                        // The task moves to this category when it sits in another one, except for
                        // the primary calendar, which in flag-off mode holds tasks of many
                        // categories.
                        if (!existingTask.getCategory().getId().equals(category.getId())
                                && category.fromGoogle() && !category.getGoogleId().equals(primaryCalendarId)) {
                            existingTask.setCategory(category);
                            if (existingTask.getRepeating() == EEvent.TASK_FROM_REPEATING) {
                                dbHelper.updateSeriesCategory(existingTask);
                            }
                        }

                        long taskId = dbHelper.updateTask(existingTask, true, false, false, new ArrayList<>());

                        if (existingTask.getRepeating() == EEvent.TASK_FROM_REPEATING) {

                            List<EEventSync> recurs = dbHelper.getTaskSeries(taskId);

                            Calendar.Events.Instances component = calendarService.events().instances(category.getGoogleId(), event.getId());

                            List<Event> instances = new ArrayList<Event>();
                            String pageToken = null;

                            do {
                                component.setPageToken(pageToken);

                                Events fetchedEvents = component.execute();

                                if (fetchedEvents != null) {
                                    instances.addAll(fetchedEvents.getItems());
                                    pageToken = fetchedEvents.getNextPageToken();
                                }
                            } while (pageToken != null
                                    && recurs.size() > instances.size());


                            HashMap<String, Event> recursEvents = new HashMap<String, Event>();
                            for (int i = 0; i < instances.size() && i < recurs.size(); i++) {
                                String remin = instances.get(i).getId();
                                String[] arData = remin.split("_");
                                remin = arData[arData.length - 1].substring(0, 8);
                                recursEvents.put(remin, instances.get(i));
                            }
                            for (int i = 0; i < recurs.size(); i++) {
                                if (recursEvents.containsKey(instanceDateKey(recurs.get(i)))) {
                                    Event instance = recursEvents.get(instanceDateKey(recurs.get(i)));
                                    dbHelper.updateTaskGoogleID(recurs.get(i).getId(), instance.getId());
                                    // Unlike the insert paths, existing series rows are also
                                    // refreshed from their parent after being linked.
                                    dbHelper.updateChildInSeries(recurs.get(i));
                                } else {
                                    EEvent ctask = dbHelper.getTask(recurs.get(i).getId().longValue(), false);
                                    if (ctask != null) {
                                        removeGeofences(ctask.getPlaceReminder());
                                    }
                                    dbHelper.deleteTask(recurs.get(i), true);
                                }
                            }
                        }

                        dbHelper.flagSynchronizedTask(taskId);
                    }
                }
                changesMap.remove(event.getId());
            } else {
                // The task is deleted unless it is already flagged as handled in this run; when no
                // task is found, the delete by event id is still issued.
                EEventSync task = dbHelper.getTaskSynchro(event.getId());
                if (task==null || !task.getSyncFlag()) {
                    EEvent ctask = dbHelper.getTask(event.getId());
                    if (ctask!=null)
                        removeGeofences(ctask.getPlaceReminder());
                    dbHelper.deleteTask(event.getId());
                }
            }
        }
        //return to google remaining changes (there are no events on google server)
        if (!category.isReadOnly())
            for (EEventSync taskOut : changesMap.values()) {
                if (!taskOut.getSyncFlag()) {
                        // Linked tasks fetch the current event, merge local fields into it and
                        // patch it. A 404 clears the stored Google id to an empty string; other
                        // error statuses are ignored and the row is not flagged.
                        if (taskOut.fromGoogle()) {
                            // изменения из базы отправляем сразу на google
                            if (taskOut.getRepeating() == EEvent.TASK_FROM_REPEATING && taskOut.getGoogleId().contains("_")) {
                                taskOut.setGoogleId(taskOut.getGoogleId().split("_")[0]);
                            }
                            String c = "category " + category.getText() + " " + category.getGoogleId();
                            try {
                                Event event = calendarService.events().get(category.getGoogleId(), taskOut.getGoogleId()).execute();
                                event = updateGoogleEvent(event, taskOut);
                                calendarService.events().patch(category.getGoogleId(), taskOut.getGoogleId(), event).execute();
                                dbHelper.flagSynchronizedTask(taskOut.getId());
                            } catch (GoogleJsonResponseException e) {
                                if (e.getStatusCode() == HttpStatusCodes.STATUS_CODE_NOT_FOUND) {
                                    dbHelper.updateTaskGoogleID(taskOut.getId(), "");// было очищено данные привязки гугла (сервер не знает эвента)
                                }
                            }
                        } else {
                            // если события у нас локально добавленые
                            Event event = toGoogleEvent(taskOut);
                            try {
                                Event eventOut = calendarService.events().insert(category.getGoogleId(), event).execute();
                                if (taskOut.getRepeating() == EEvent.SINGLE_TASK) {
                                    dbHelper.updateTaskGoogleID(taskOut.getId(), eventOut.getId());
                                } else if  (taskOut.getRepeating() == EEvent.TASK_FROM_REPEATING) {
                                    List<EEventSync> recurs = dbHelper.getTaskSeries(taskOut.getId());

                                    Calendar.Events.Instances component = calendarService.events().
                                            instances(category.getGoogleId(), eventOut.getId());
                                    List<Event> instances = new ArrayList<>();
                                    String pageToken = null;


                                    do {
                                        component.setPageToken(pageToken);

                                        Events fetchedEvents = component.execute();

                                        if (fetchedEvents != null) {
                                            instances.addAll(fetchedEvents.getItems());
                                            pageToken = fetchedEvents.getNextPageToken();
                                        }
                                    } while (pageToken != null
                                            && recurs.size() > instances.size());


                                    HashMap<String, Event> recursEvents = new HashMap<>();
                                    for (int i = 0; i < instances.size() && i < recurs.size(); i++) {
                                        String remin = instances.get(i).getId();
                                        String[] arData = remin.split("_");
                                        remin = arData[arData.length - 1].substring(0, 8);
                                        recursEvents.put(remin, instances.get(i));
                                    }
                                    for (int i = 0; i < recurs.size(); i++) {
                                        if (recursEvents.containsKey(instanceDateKey(recurs.get(i)))) {
                                            Event instance = recursEvents.get(instanceDateKey(recurs.get(i)));
                                            dbHelper.updateTaskGoogleID(recurs.get(i).getId(), instance.getId());
                                        } else {
                                            EEvent ctask = dbHelper.getTask(recurs.get(i).getId().longValue(), false);
                                            if (ctask != null) {
                                                removeGeofences(ctask.getPlaceReminder());
                                            }
                                            dbHelper.deleteTask(recurs.get(i), true);
                                        }
                                    }
                                }

                                dbHelper.flagSynchronizedTask(taskOut.getId());
                            } catch (GoogleJsonResponseException e) {
                                // A 403 flags the task so the insert is not repeated; any other
                                // error aborts the sync.
                                if (e.getStatusCode() == HttpStatusCodes.STATUS_CODE_FORBIDDEN) {
                                    dbHelper.flagSynchronizedTask(taskOut.getId());
                                } else {
                                    throw e;
                                }
                            }
                        }
                    }
            }
    }


    /**
     * Decides on a full pass whether a task and an event are the same: an equal Google id is
     * enough; otherwise subject, start and end must all match to the millisecond.
     */
    private boolean isSameEvent(EEvent eTask, Event event) {
        if (eTask.fromGoogle() && eTask.getGoogleId().equals(event.getId())) {
            return true;
        }

        if (!eTask.getSubject().equals(event.getSummary())) {
            return false;
        }

        GregorianCalendar start;

        if (event.getStart().getDateTime() != null) {
            start = toGregorianCalendar(event.getStart().getDateTime());
        } else {
            // A date-only value holds UTC midnight; subtracting the zone offset turns it into
            // local midnight. With offset +3 h, UTC midnight minus 3 h is 21:00 UTC, which is
            // 00:00 local.
            start = toGregorianCalendar(event.getStart().getDate());
            long startTime = start.getTimeInMillis();
            startTime -= start.getTimeZone().getOffset(start.getTimeInMillis());
            start.setTimeInMillis(startTime);
        }

        if (eTask.getStartTime().getTimeInMillis() != start.getTimeInMillis()) {
            return false;
        }

        GregorianCalendar end;

        if (event.getEnd().getDateTime() != null) {
            end = toGregorianCalendar(event.getEnd().getDateTime());
        } else {
            end = toGregorianCalendar(event.getEnd().getDate());
            long startTime = end.getTimeInMillis();
            startTime -= end.getTimeZone().getOffset(end.getTimeInMillis());
            end.setTimeInMillis(startTime);
        }

        if (eTask.getDueTime().getTimeInMillis() == end.getTimeInMillis()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Writes the task's subject, times, location, reminders, recurrence and notes onto the given
     * event and returns that same object; callers pass a fetched event for patches or a new one
     * for inserts.
     */
    private Event updateGoogleEvent(Event event, EEvent task) {
        // update base fields
        event.setSummary(task.getSubject());

        if (task.isAllDay()) {
            // Dates are formatted in the device zone; DateTime parses the string as a date-only
            // value, as all-day events need.
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            Date start = task.getStartTime().getTime();
            // Google treats an all-day end date as exclusive, so the end is the due day plus one.
            Date end = new Date(task.getDueTime().getTimeInMillis() + android.text.format.DateUtils.DAY_IN_MILLIS);
            // When the start lies more than a day after the due time, the end is set to the start
            // plus one day. For example, start on day 5 and due on day 3 gives day 4, before the
            // start, so the end becomes day 6.
            if (task.getStartTime().getTimeInMillis() > task.getDueTime().getTimeInMillis() + android.text.format.DateUtils.DAY_IN_MILLIS) {
                end = new Date(task.getStartTime().getTimeInMillis() + android.text.format.DateUtils.DAY_IN_MILLIS);
            }
            String startString = df.format(start);
            String endString = df.format(end);

            DateTime startDate = new DateTime(startString);
            DateTime endDate = new DateTime(endString);
            EventDateTime startSD = new EventDateTime().setDate(startDate);
            EventDateTime endSD = new EventDateTime().setDate(endDate);
            event.setStart(startSD);
            event.setEnd(endSD);

        } else {
            // Timed events carry the device's time zone id.
            if (task.getStartTime().getTimeInMillis() <= task.getDueTime().getTimeInMillis()) {
                event.setStart(new EventDateTime().setDateTime(new DateTime(task.getStartTime().getTime(),
                                TimeZone.getDefault())).setTimeZone(TimeZone.getDefault().getID()));
                event.setEnd(new EventDateTime().setDateTime(new DateTime(task.getDueTime().getTime(),
                                TimeZone.getDefault())).setTimeZone(TimeZone.getDefault().getID()));
            } else {
                event.setStart(
                        new EventDateTime()
                                .setDateTime(new DateTime(task.getStartTime().getTime(), TimeZone.getDefault()))
                                .setTimeZone(TimeZone.getDefault().getID()));
                // A due time before the start becomes an event one minute long.
                Date end = new Date(task.getStartTime().getTime().getTime()+1000*60);
                event.setEnd(
                        new EventDateTime()
                                .setDateTime(new DateTime(end, TimeZone.getDefault()))
                                .setTimeZone(TimeZone.getDefault().getID()));

            }
        }

        // update additional fields
        event.setLocation(task.getLocation());

        ArrayList<EventReminder> reminders = new ArrayList<>();
        for (EEventReminder taskReminder : task.getReminder()) {
            // NONE entries are dropped; every other entry becomes a popup reminder.
            if (taskReminder.getReminder() != CReminder.NONE) {
                EventReminder reminder = new EventReminder().setMethod(METHOD_POPUP);
                if(taskReminder.getReminder() != CReminder.CUSTOM) {
                    // Inverse of the static mapping: ids below CUSTOM index durations directly,
                    // ids above it use id − 1.
                    if(taskReminder.getReminder().getId() < CReminder.CUSTOM.getId()) {
                        reminder.setMinutes(CReminder.durations[taskReminder.getReminder().getId()]);
                    } else {
                        reminder.setMinutes(CReminder.durations[taskReminder.getReminder().getId() - 1]);
                    }
                } else {
                    // A custom reminder sends the minutes between its time and the start, e.g.
                    // start 10:00 and reminder 09:45 give 15.
                    reminder.setMinutes(minutesBetween(task.getStartTime(), taskReminder.getReminderTime()));
                }
                reminders.add(reminder);
            }
        }
        if (reminders.size() > 0) {
            event.setReminders(new Event.Reminders().setUseDefault(false).setOverrides(reminders));
        } else {
            // useDefault false with no overrides leaves the event without reminders instead of
            // falling back to calendar defaults.
            event.setReminders(new Event.Reminders().setUseDefault(false));
        }

        // Type 0 marks a non-repeating task, as fillEEvent sets for events without recurrence.
        if (task.getRecurrence().getType() != 0) {
            if (task.getRecurrence().getRange() == CRecurrence.RangeType.RANGE_END_DATE) {
                // Adds one day to the task's own end-date object before building the iCal line, so
                // the last day is included.
                task.getRecurrence().getEndDate().add(java.util.Calendar.DAY_OF_MONTH, 1);
            }
            event.setRecurrence(Collections.singletonList(task.getRecurrence().toIcal()));
        }

        event.setDescription(task.getNotes());
        return event;
    }

    /**
     * Truncates toward zero: 90 s gives 1 minute; a reminder after the start gives a negative
     * count.
     */
    private int minutesBetween(GregorianCalendar start, GregorianCalendar reminder) {
        long diff = start.getTimeInMillis() - reminder.getTimeInMillis();
        return (int) (diff / (1000 * 60));
    }

    /**
     * The yyyyMMdd key of a series row: the local date for all-day rows, the UTC date for timed
     * rows, matching the date in Google instance ids.
     */
    private static String instanceDateKey(EEvent row) {
        if (row.isAllDay()) {
            return DATE_FORMAT.format(row.getStartTime().getTime());
        }
        // A new formatter per call, so the shared DATE_FORMAT keeps the device zone.
        SimpleDateFormat utcFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return utcFormat.format(row.getStartTime().getTime());
    }

    /**
     * The category is set before fillEEvent because fillEEvent reads its free/busy and read-only
     * flags.
     */
    private EEvent toEEvent(Event event, Category category) {
        EEvent task = new EEvent(null, null);
        task.setCategory(category);
        task = fillEEvent(task, event);
        task.setGoogleId(event.getId());
        return task;
    }

    /**
     * Sends ReminderReceiver the "0" operation so it can recompute alarms after the sync.
     */
    private void sendReminderBroadcast(){
        Intent reminderIntent = new Intent(context, ReminderReceiver.class);
        reminderIntent.putExtra("operation", "0");
        context.sendBroadcast(reminderIntent);
    }

    /**
     * Copies the event's fields onto the task and returns it. Null summary, location and
     * description leave the task's values as they were, and the reminder list is replaced only
     * when the event has its own overrides.
     */
    private EEvent fillEEvent(EEvent task, Event event) {
        if (event.getSummary() != null) {
            task.setSubject(event.getSummary());
        }

        boolean isAllDay = false;
        // All-day only when neither start nor end carries a date-time.
        if (event.getStart().getDateTime() == null && event.getEnd().getDateTime() == null) {
            isAllDay = true;
        }

        if (event.getStart().getDateTime() != null) {
            task.setStartTime(toGregorianCalendar(event.getStart().getDateTime()));
        } else {
            task.setStartTime(toGregorianCalendar(event.getStart().getDate()));
            // Date-only values hold UTC midnight; subtracting the zone offset moves them to local
            // midnight.
            long startTime = task.getStartTime().getTimeInMillis() - task.getStartTime().getTimeZone().getOffset(task.getStartTime().getTimeInMillis());
            task.getStartTime().setTimeInMillis(startTime);
        }

        if (event.getEnd().getDateTime() != null) {
            task.setDueTime(toGregorianCalendar(event.getEnd().getDateTime()));
        } else {
            task.setDueTime(toGregorianCalendar(event.getEnd().getDate()));
            long endTime = task.getDueTime().getTimeInMillis() - task.getDueTime().getTimeZone().getOffset(task.getDueTime().getTimeInMillis());
            task.getDueTime().setTimeInMillis(endTime);
            if (isAllDay) {
                // The exclusive all-day end is moved back one day, so a one-day event ends on its
                // start day.
                task.getDueTime().add(java.util.Calendar.DAY_OF_YEAR, -1);
            }
        }

        // Free/busy calendars replace the subject with a fixed label, whatever the summary is.
        if (task.getCategory().isFreeBusy()) {
            task.setSubject(context.getString(R.string.categories_freebusy));
        }

        task.setIsAllDay(isAllDay);

        if (event.getLocation() != null) {
            task.setLocation(event.getLocation());
        }

        if (event.getReminders() != null && !event.getReminders().getUseDefault() && event.getReminders().getOverrides() != null) {
            ArrayList<EEventReminder> reminders = new ArrayList<>();

            for (EventReminder reminder : event.getReminders().getOverrides()) {

                if (reminder.getMethod().equals(METHOD_POPUP)) {
                    int minutes = reminder.getMinutes();
                    // Known minute counts map to their preset; any other count, such as 37 if it
                    // is not among the durations, becomes CUSTOM.
                    CReminder rem = reminderDurations.get(minutes) != null ? reminderDurations.get(minutes) : CReminder.CUSTOM;
                    GregorianCalendar date = (GregorianCalendar) task.getStartTime().clone();
                    date.add(java.util.Calendar.MINUTE, -minutes);

                    // Reminders whose time is already past are dropped.
                    if(date.before(new GregorianCalendar())){
                        continue;
                    }

                    reminders.add(new EEventReminder(rem, date));
                    String s = "Reminder sets "+ rem + " " + date.getTime().toGMTString();
                }
            }
            task.setReminder(reminders);
        }

        if (event.getRecurrence() != null) {
            String icalStr = null;
            try {
                for (String line : event.getRecurrence()) {
                    // Only the first recurrence line containing "rrule", in any case, is parsed.
                    if (line != null && line.toLowerCase().contains("rrule")) {
                        icalStr = line;
                        break;
                    }
                }
                if (icalStr != null) {
                    String t = "CRecurrence ical "+icalStr;
                    task.setRecurrence(new CRecurrence(icalStr, (GregorianCalendar) task.getStartTime().clone()));
                    task.setRepeating(EEvent.TASK_FROM_REPEATING);
                    // For these four types the week number is the start's DAY_OF_WEEK_IN_MONTH; a
                    // start on the second Tuesday of a month gives 2.
                    if (task.getRecurrence().getType() == 5 || task.getRecurrence().getType() == 6 || task.getRecurrence().getType() == 7 || task.getRecurrence().getType() == 9) {
                        task.getRecurrence().setWeekNumber((byte) task.getRecurrence().getStartDate().get(java.util.Calendar.DAY_OF_WEEK_IN_MONTH));
                    }
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            task.setRecurrence(new CRecurrence(0, task.getStartTime()));
            // An id containing "_" marks a single instance of a series; in writable categories it
            // becomes a left-out row, otherwise a plain single task.
            if (event.getId().contains("_") && !task.getCategory().isReadOnly()) {
                task.setRepeating(EEvent.TASK_LEFT_OUT_FROM_REPEATING);
            } else {
                task.setRepeating(EEvent.SINGLE_TASK);
            }
        }

        if (event.getDescription() != null) {
            task.setNotes(event.getDescription());
        }

        return task;
    }

    /**
     * Builds a new event from the task alone, used for inserts.
     */
    private Event toGoogleEvent(EEvent task) {
        Event event = new Event();
        return updateGoogleEvent(event, task);
    }

    /**
     * Keeps only the instant: the calendar uses the device zone whatever offset the DateTime
     * carried.
     */
    private GregorianCalendar toGregorianCalendar(DateTime datetime) {
        GregorianCalendar result = new GregorianCalendar();
        result.setTimeInMillis(datetime.getValue());
        return result;
    }

    /**
     * Creates a secondary calendar titled with the name or "<No Title>" and returns Google's copy,
     * whose id the caller stores.
     */
    public com.google.api.services.calendar.model.Calendar createCalendar(Calendar service, String createCalendarName) throws IOException {
        com.google.api.services.calendar.model.Calendar calendar = new com.google.api.services.calendar.model.Calendar();
        if (TextUtils.isEmpty(createCalendarName)) {                               //NO_TITLE
            calendar.setSummary("<No Title>");
        } else {
            calendar.setSummary(createCalendarName);
        }
        return service.calendars().insert(calendar).execute();
    }

    /**
     * Passes on any stored failure, which may be null.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (listener != null) {
            listener.onError(exception);
        }
    }

    /**
     * Runs on the main thread: onStop comes first, then onError when a failure was stored, then
     * any queued rerun is started.
     */
    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);

        if (listener != null) {
            listener.onStop(success);
            if (exception != null) {
                listener.onError(exception);
            }
        }

        if (pendingUpdate) {
            // AsyncTask sets FINISHED only after onPostExecute returns, so runningTask is cleared
            // first or tryUpdateData would see RUNNING and queue the request again.
            runningTask = null;
            tryUpdateData(pendingContext, pendingListener, pendingCredential);
            // Cleared after the call because tryUpdateData reads these values as its arguments.
            pendingContext = null;
            pendingListener = null;
            pendingCredential = null;
            pendingUpdate = false;
        }
    }

    @Override
    protected void onPreExecute() {
        // Runs on the main thread before doInBackground, so the listener hears onStart before any
        // work begins.
        super.onPreExecute();

        if (listener != null) {
            listener.onStart();
        }
    }
}
