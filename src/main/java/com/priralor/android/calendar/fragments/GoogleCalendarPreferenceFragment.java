/*
 * Shows Google calendars as sync switches in two groups, one for calendars the user owns and one
 * for the rest. On create it sets the credential from the stored account name and loads local
 * categories. When offline it builds the switches from the cached primary calendar id. When an
 * account is set and the network is up, a background task fetches the calendar list, adds, matches
 * or deletes local categories, reads the primary calendar id and rebuilds the switches. Switch
 * values are kept in the "calendar_preference" shared preferences under a key per category. An
 * auth error the user can resolve opens a consent screen, and an OK result runs the sync again.
 */
package com.priralor.android.calendar.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;

import com.priralor.android.essentialpim.CustomSwitchPreference;
import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.SQLiteBaseObjectRepository;
import com.priralor.android.essentialpim.SpecificationUtil;
import com.priralor.android.essentialpim.database.DBEpimHelper;
import com.priralor.android.essentialpim.database.repository.CategoryRepository;
import com.priralor.android.essentialpim.models.Category;
import com.priralor.android.essentialpim.models.GoogleCalendar;
import com.priralor.android.essentialpim.specifications.CategoryByGoogleId;
import com.priralor.android.essentialpim.specifications.CategoryByTitle;
import com.priralor.android.essentialpim.specifications.CategoryDeleted;
import com.priralor.android.essentialpim.specifications.CategoryWithNone;
import com.priralor.android.essentialpim.sync.GoogleApiHost;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.calendar.CalendarScopes;
import com.google.api.services.calendar.model.CalendarList;
import com.google.api.services.calendar.model.CalendarListEntry;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class GoogleCalendarPreferenceFragment extends PreferenceFragmentCompat
        implements Preference.OnPreferenceChangeListener {
    public static final int GOOGLE_CALENDAR_REQUEST_PREFERENCE = 31;
    /**
     * Request code used when the consent screen is launched and checked again in onActivityResult.
     */
    static final int REQUEST_RECOVER_AUTH = 1;

    private PreferenceGroup myCalendarsGroup;
    private PreferenceGroup otherCalendarsGroup;

    private GoogleAccountCredential credential;
    private CategoryRepository categoryRepository;
    private SQLiteBaseObjectRepository<GoogleCalendar> googleCalendarRepository;
    private List<Category> categories;
    private List<CustomSwitchPreference> switchPreferences;
    /**
     * Written by the sync task on its worker thread and read on the main thread, so it is volatile
     * for visibility.
     */
    private volatile String primaryCalendarId;
    private ProgressDialog progressDialog;

    /**
     * Reads the same key the category's switch writes to, because the preference manager uses this
     * file name; a category with no stored value counts as enabled.
     */
    public static boolean getCategorySyncStatus(Context context, Category category) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("calendar_preference",
            Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(buildPreferenceKey(context, category), true);
    }

    /**
     * The title suffix order matters: free/busy wins over read-only, which wins over primary. The
     * primary calendar's switch is disabled so it cannot be turned off, and primaryCalendarId must
     * not be null here.
     */
    private void addCategoryPreference(Category category) {
        CustomSwitchPreference switchPreference = new CustomSwitchPreference(getActivity());

        switchPreference.setKey(buildPreferenceKey(getActivity(), category));
        if (category.isFreeBusy()) {
            switchPreference.setTitle(category.getText() + " " + getString(R.string.task_cat_free_busy));
        } else if (category.isReadOnly()) {
            switchPreference.setTitle(category.getText() + " " + getString(R.string.task_cat_read_only));
        } else if (primaryCalendarId.equals(category.getGoogleId())) {
            switchPreference.setTitle(category.getText() + " " + getString(R.string.category_primary_name));
        } else {
            switchPreference.setTitle(category.getText());
        }
        switchPreference.setChecked(getCategorySyncStatus(getActivity(), category));
        switchPreference.setEnabled(!primaryCalendarId.equals(category.getGoogleId()));
        switchPreference.setOnPreferenceChangeListener(this);

        // Owned calendars go to the first group and all others to the second; the switch is also
        // recorded in switchPreferences.
        if (category.isOwner()) {
            myCalendarsGroup.addPreference(switchPreference);
        } else {
            otherCalendarsGroup.addPreference(switchPreference);
        }
        switchPreferences.add(switchPreference);
    }

    /**
     * Key is the category prefix resource string, an underscore and the category's global id, so
     * each category has its own stored flag.
     */
    private static String buildPreferenceKey(Context context, Category category) {
        return context.getString(R.string.cl_pref_key_category) + "_" +
                category.getGlobalId();
    }

    private void setupPreferences(String rootKey) {
        setPreferencesFromResource(R.xml.google_calendar_preference, rootKey);
        myCalendarsGroup = (PreferenceGroup) getPreferenceScreen()
                .findPreference("myCalendars");
        otherCalendarsGroup = (PreferenceGroup) getPreferenceScreen()
                .findPreference("otherCalendars");

        // Offline, the last saved primary id is used, and it is empty if none was ever saved, so
        // no category counts as primary. Online, the groups stay empty until the sync task
        // rebuilds them.
        if (!hasNetworkConnection()) {
            SharedPreferences sharedPreferences = getActivity().getSharedPreferences("calendar_preference",
                    Context.MODE_PRIVATE);

            primaryCalendarId = sharedPreferences.getString("PrimaryCalendarId", "");
            refreshCategoryPreferences(categories, sharedPreferences.getBoolean(getString(R.string.cl_pref_key_sync_by_default),false));
        }
    }

    private boolean hasNetworkConnection() {
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Clears both groups and the switch list first, so repeated calls after each sync do not
     * duplicate switches.
     */
    private void refreshCategoryPreferences
            (List<Category> categories, boolean googleSyncByDefault) {
        myCalendarsGroup.removeAll();
        otherCalendarsGroup.removeAll();
        switchPreferences.clear();

        // add primary
        for (Category category : categories) {
            if (category.fromGoogle() && category.getGoogleId().equals(primaryCalendarId)) {
                addCategoryPreference(category);
                break;
            }
        }
        // add sub categories
        for (Category category : categories) {
            // The second loop adds every other Google category, and adds local non-Google
            // categories only when sync by default is on.
            if ((category.fromGoogle() && !category.getGoogleId().equals(primaryCalendarId)) ||
                    (!category.fromGoogle() && googleSyncByDefault)) {
                addCategoryPreference(category);
            }
        }
    }

    /**
     * Prepare to sync calendar list from google to local storage
     */
    class SyncCalendarsTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Built in the constructor on the main thread with the fragment's credential; the root URL
         * is passed through GoogleApiHost.rootUrl.
         */
        private com.google.api.services.calendar.Calendar calendarService;

        private WeakReference<Context> appContextRef;
        private Exception lastError;

        public SyncCalendarsTask() {
            // onPostExecute skips all preference work once this reference has been cleared or the
            // fragment has left its activity.
            appContextRef = new WeakReference<>(GoogleCalendarPreferenceFragment.this.getActivity().getApplicationContext());

            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            com.google.api.client.json.JsonFactory jsonFactory = GsonFactory.getDefaultInstance();

            calendarService = new com.google.api.services.calendar.Calendar.Builder(
                    transport, jsonFactory, credential).setRootUrl(GoogleApiHost.rootUrl(com.google.api.services.calendar.Calendar.DEFAULT_ROOT_URL)).setApplicationName(GoogleCalendarPreferenceFragment.this.getActivity().getString(R.string.app_name)).build();
        }

        /**
         * Appends filtered entries to the given list and follows nextPageToken until it is null;
         * the first request sends a null token, which asks for the first page.
         */
        private List<CalendarListEntry> fetchCalendarList(List<CalendarListEntry> calendars) throws IOException {

            com.google.api.services.calendar.Calendar client = calendarService;
            com.google.api.services.calendar.Calendar.CalendarList.List list = client.calendarList().list();

            String pageToken = null;
            do {
                list.setPageToken(pageToken);

                try {
                    CalendarList feed = list.execute();
                    if (feed != null) {
                        List<CalendarListEntry> items = feed.getItems();
                        for (CalendarListEntry calendarListEntry : items) {
                            // keep only calendars with no or a known access role
                            if (calendarListEntry.getAccessRole() == null ||
                                    calendarListEntry.getAccessRole().equals("owner") ||
                                    calendarListEntry.getAccessRole().equals("writer") ||
                                    calendarListEntry.getAccessRole().equals("reader") ||
                                    calendarListEntry.getAccessRole().equals("freeBusyReader")) {
                                calendars.add(calendarListEntry);
                            }

                        }
                        pageToken = feed.getNextPageToken();
                    }
                } catch (GoogleJsonResponseException e) {
                    // A failed page ends the sync, so a partial list never deletes local categories.
                    throw e;
                }
            } while (pageToken != null);
            return calendars;
        }


        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Fetching the token first makes auth problems, including user-recoverable ones,
                // surface before any calendar request is made.
                credential.getToken();

                List<CalendarListEntry> calendarList = fetchCalendarList(new ArrayList<CalendarListEntry>());

                CalendarListEntry calendarListEntry;
                for (Iterator<CalendarListEntry> iterator = calendarList.iterator(); iterator.hasNext(); ) {
                    calendarListEntry = iterator.next();

                    // A live entry is matched to a local category by Google id, then by title, and
                    // a new category is created only when both lookups fail.
                    if (!calendarListEntry.isDeleted()) {
                        Category local = categoryRepository.getFirst(new CategoryByGoogleId(calendarListEntry.getId()));
                        if (local == null) {
                            //try to find by title
                            local = categoryRepository.getFirst(new CategoryByTitle(calendarListEntry.getSummary()));
                        }
                        //add category
                        if (local == null) {
                            // The new category is read-only for reader and freeBusyReader, flagged
                            // free/busy for freeBusyReader and owned for owner; its color is
                            // parsed from the entry's hex background color.
                            categoryRepository.put(new Category(null, null, Color.parseColor(calendarListEntry
                                    .getBackgroundColor()), calendarListEntry.getSummary(), calendarListEntry
                                    .getId(), false, calendarListEntry.getAccessRole().equals("reader") ||
                                    calendarListEntry.getAccessRole().equals("freeBusyReader"),
                                    true, true, System.currentTimeMillis(), 2, null,
                                    calendarListEntry.getAccessRole().equals("freeBusyReader"),
                                    calendarListEntry.getAccessRole().equals("owner")));
                        }
                    } else {//delete category
                        // An IllegalArgumentException from the delete is swallowed, so a deleted
                        // entry with no local match does not abort the sync.
                        try {
                            categoryRepository.delete(new CategoryByGoogleId(calendarListEntry.getId()));
                        } catch (IllegalArgumentException e) {
                            // ignored
                        }
                    }
                }

                // Second pass: any Google category whose id is not among the fetched entries is
                // deleted locally. For example, a calendar unsubscribed elsewhere loses its
                // category here.
                List<Category> gotCategories = categoryRepository
                        .get("position ASC", SpecificationUtil.and(new CategoryWithNone(false), new CategoryDeleted(false)));
                for (Iterator<Category> iterator = gotCategories.iterator(); iterator.hasNext(); ) {
                    Category category = iterator.next();
                    if (category.fromGoogle()) {

                        boolean found = false;
                        for (Iterator<CalendarListEntry> iterator1 = calendarList.iterator(); iterator1.hasNext(); ) {
                            CalendarListEntry entry = iterator1.next();
                            if (category.getGoogleId().equals(entry.getId())) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            categoryRepository.delete(category);
                        }
                    }
                }

                //get primary calendar id
                CalendarListEntry primary = calendarService.calendarList().get("primary").execute();
                primaryCalendarId = primary.getId();

            } catch (Exception e) {
                lastError = e;
                this.cancel(true);
                return Boolean.FALSE;
            }

            return Boolean.TRUE;
        }

        @Override
        protected void onCancelled(Boolean aBoolean) {
            // The progress dialog is hidden on failure as well, before any consent screen opens.
            progressDialog.hide();

            // Access not yet granted asks the user for it; on RESULT_OK onActivityResult runs the
            // sync again.
            if (isAdded() && lastError instanceof UserRecoverableAuthIOException) {
                startActivityForResult(((UserRecoverableAuthIOException) lastError).getIntent(), REQUEST_RECOVER_AUTH);
            } else if (isAdded() && lastError instanceof UserRecoverableAuthException) {
                startActivityForResult(((UserRecoverableAuthException) lastError).getIntent(), REQUEST_RECOVER_AUTH);
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            progressDialog.hide();

            // The weak context and isAdded check skip all preference work if the fragment has left
            // its activity while the task ran.
            if (appContextRef.get() != null && isAdded()) {
                SharedPreferences sharedPreferences = appContextRef.get().getSharedPreferences("calendar_preference",
                        Context.MODE_PRIVATE);
                if (result) {
                    SharedPreferences.Editor sharedPrefsEditor = sharedPreferences
                            .edit();
                    // The primary id is saved so a later offline visit can mark the primary
                    // calendar. The categories are then reloaded to include the ones added or
                    // deleted by the sync.
                    sharedPrefsEditor.putString("PrimaryCalendarId", primaryCalendarId);
                    // commit writes synchronously, so the saved id is stored before the switches
                    // are rebuilt.
                    sharedPrefsEditor.commit();

                    categories = categoryRepository.get("position ASC", SpecificationUtil
                            .and(new CategoryWithNone(false), new CategoryDeleted(false)));

                }
                refreshCategoryPreferences(GoogleCalendarPreferenceFragment.this.categories,
                                            sharedPreferences.getBoolean(getString(R.string.cl_pref_key_sync_by_default), false));
            }

            super.onPostExecute(result);
        }


        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground, so the dialog covers the whole fetch.
            progressDialog.show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Keeps this fragment instance across configuration changes, so a running task's
        // references to the outer fragment stay on the same object.
        setRetainInstance(true);

        // Uses the same file that getCategorySyncStatus reads, so toggling a switch changes the
        // stored sync flag.
        getPreferenceManager().setSharedPreferencesName("calendar_preference");
        // Initialize credentials
        credential = GoogleAccountCredential.usingOAuth2(getActivity(),
                Collections.singleton(CalendarScopes.CALENDAR));
        // set account
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("calendar_preference",
                Context.MODE_PRIVATE);
        // A missing account name leaves no selected account, and the method then returns before
        // starting a sync.
        credential.setSelectedAccountName(sharedPreferences.getString("cl_pref_key_account", null));

        categoryRepository = DBEpimHelper.getInstance(getActivity()).getCategoryRepository();
        googleCalendarRepository = DBEpimHelper.getInstance(getActivity()).getGoogleCalendarRepository();
        categories = categoryRepository
                .get("position ASC", SpecificationUtil.and(new CategoryWithNone(false), new CategoryDeleted(false)));

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setCanceledOnTouchOutside(false);

        // The list must exist before setupPreferences, because refreshCategoryPreferences clears
        // it.
        switchPreferences = new ArrayList<>();
        setupPreferences(rootKey);

        // The sync runs only with a selected account and an active connection; otherwise the
        // screen shows what setupPreferences built.
        if (credential.getSelectedAccount() == null || !hasNetworkConnection()) {
            return;
        }

        new GoogleCalendarPreferenceFragment.SyncCalendarsTask().execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from the consent screen retries the sync; any other result leaves the
        // current switches unchanged.
        if (requestCode == REQUEST_RECOVER_AUTH && resultCode == Activity.RESULT_OK) {
            new GoogleCalendarPreferenceFragment.SyncCalendarsTask().execute();
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Accepting every change lets each switch store its new value in the shared preferences.
        return true;
    }
}
