/*
 * Signs in to Google Calendar in the background and makes sure every visible calendar has a
 * matching local category. It pages through the calendar list, then matches each entry to a
 * category by Google id, then by title, and creates one when neither matches. It reads the id of
 * the primary calendar last and passes it to the listener on success. The listener and the current
 * task are static, so tryUpdateData keeps at most one unfinished task at a time, and
 * setProcessListener can swap the receiver of callbacks while the task runs.
 */
package com.priralor.android.calendar.sync;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;

import androidx.annotation.NonNull;

import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.database.DBEpimHelper;
import com.priralor.android.essentialpim.database.repository.CategoryRepository;
import com.priralor.android.essentialpim.models.Category;
import com.priralor.android.essentialpim.specifications.CategoryByGoogleId;
import com.priralor.android.essentialpim.specifications.CategoryByTitle;
import com.priralor.android.essentialpim.sync.GoogleApiHost;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.calendar.Calendar;
import com.google.api.services.calendar.model.CalendarList;
import com.google.api.services.calendar.model.CalendarListEntry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final  class AuthAsyncTask extends AsyncTask<Void, Void, Boolean> {
    private com.google.api.services.calendar.Calendar calendarService;
    /**
     * Set only once the primary calendar is fetched.
     */
    private String primaryCalendarId = "";
    private Context context;
    /**
     * Holds the exception that ended doInBackground; it stays null if the task was cancelled from
     * outside.
     */
    private Exception lastException = null;
    private GoogleAccountCredential credential;
    /**
     * Static, so each new task overwrites the receiver for every instance.
     */
    private static ProcessListener listener;
    private static AuthAsyncTask currentTask;
    protected final Resources mResources;


    public interface ProcessListener {
        void onStop(Boolean status, String tag);
        void onStart();
        void onCancelled(Exception exception);
    }


    public AuthAsyncTask(@NonNull Context context, GoogleAccountCredential credential, ProcessListener listener, Resources resources) {
        mResources = resources;
        this.credential = credential;
        this.context = context;
        AuthAsyncTask.listener = listener;
        calendarService = new com.google.api.services.calendar.Calendar.Builder(
                AndroidHttp.newCompatibleTransport(), GsonFactory.getDefaultInstance(), this.credential)
                .setRootUrl(GoogleApiHost.rootUrl(com.google.api.services.calendar.Calendar.DEFAULT_ROOT_URL)).setApplicationName(resources.getString(R.string.app_name))
                .build();
    }

    /**
     * Adds the entries to the list passed in and returns that same list. Only entries whose access
     * role is null or one of the four listed roles are kept.
     */
    private List<CalendarListEntry> fetchCalendarEntries(List<CalendarListEntry> calendarItems) throws IOException {
        String pageToken = null;
        com.google.api.services.calendar.Calendar.CalendarList.List calendarListList =
                calendarService.calendarList().list();

        do {
            calendarListList.setPageToken(pageToken);
            // A JSON error response is rethrown here; it and other IOExceptions propagate and end
            // the task.
            try {
                CalendarList calendarListItems = calendarListList.execute();
                if (calendarListItems != null) {
                    for (CalendarListEntry calendarListEntry : calendarListItems.getItems()) {
                        String calendarAccessRole = calendarListEntry.getAccessRole();
                        if (calendarAccessRole == null
                                || (calendarAccessRole.equals("owner") || calendarAccessRole.equals("writer") ||
                                calendarAccessRole.equals("reader") || calendarAccessRole.equals("freeBusyReader"))) {
                            calendarItems.add(calendarListEntry);
                        }
                    }
                    // A null token marks the last page and ends the loop.
                    pageToken = calendarListItems.getNextPageToken();
                }
            } catch (GoogleJsonResponseException e) {
                throw e;
            }
        } while (pageToken != null);
        return calendarItems;
    }

    /**
     * Returns null when no task has been started yet.
     */
    public static Status getAsyncStatus() {
        Status status = null;
        if (currentTask != null) {
            status = currentTask.getStatus();
        }
        return  status;
    }

    public static void setProcessListener(ProcessListener listener) {
        AuthAsyncTask.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        try {
            // Fetching the token first means an authentication failure reaches the catch block
            // before any database work.
            credential.getToken();
            DBEpimHelper dbEpimHelper = DBEpimHelper.getInstance(context);
            CategoryRepository categoryRepository = dbEpimHelper.getCategoryRepository();

            List<CalendarListEntry> calendarListItems = fetchCalendarEntries(new ArrayList<CalendarListEntry>());

            for (CalendarListEntry calendarListEntry : calendarListItems) {
                if (!calendarListEntry.isDeleted()) {
                    Category category = categoryRepository.getFirst(new CategoryByGoogleId(calendarListEntry.getId()));
                    if (category == null) {
                        // A category found by title is linked to the calendar by saving the Google
                        // id both on the object and in the repository.
                        category = categoryRepository.getFirst(new CategoryByTitle(calendarListEntry.getSummary()));
                        if (category != null) {
                            category.setGoogleId(calendarListEntry.getId());
                            categoryRepository.updateGoogleId(category.getId(), calendarListEntry.getId());
                        }
                    }
                    if (category == null) {
                        // The reader and freeBusyReader roles, and the owner role, are passed as
                        // flags. Color.parseColor throws on an unparsable color, which ends the
                        // task through the catch block.
                        category = new Category(null, null,
                                Color.parseColor(calendarListEntry.getBackgroundColor()), calendarListEntry.getSummary(),
                                calendarListEntry.getId(), false,
                                "reader".equals(calendarListEntry.getAccessRole()) || "freeBusyReader".equals(calendarListEntry.getAccessRole()),
                                true, true, System.currentTimeMillis(), 2, null , "freeBusyReader".equals(calendarListEntry.getAccessRole()),
                                "owner".equals(calendarListEntry.getAccessRole()));
                        categoryRepository.put(category);
                    }
                }
            }

            // "primary" is the API alias for the account's main calendar.
            CalendarListEntry primaryCalendarList = calendarService.calendarList().get("primary").execute();
            primaryCalendarId = primaryCalendarList.getId();

        } catch (Exception e) {
            lastException = e;
            // After cancel, AsyncTask calls onCancelled instead of onPostExecute, so onStop is
            // only ever reached with true.
            cancel(true);
            return false;
        }
        return true;
    }

    @Override
    protected void onCancelled() {
        if (listener != null) {
            listener.onCancelled(lastException);
        }
    }

    @Override
    protected void onPostExecute(Boolean status) {
        super.onPostExecute(status);
        if (listener != null) {
            listener.onStop(status, primaryCalendarId);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (listener != null) {
            listener.onStart();
        }
    }

    /**
     * A new task starts only when none exists or the last one has finished. Otherwise the call
     * does nothing, and the listener passed here is not installed. The task keeps the application
     * context, not the one passed in.
     */
    public static void tryUpdateData(@NonNull Context context, GoogleAccountCredential credential, ProcessListener listener, Resources resources) {
        if (currentTask == null || currentTask.getStatus() == Status.FINISHED) {
            currentTask = (AuthAsyncTask) new AuthAsyncTask(context.getApplicationContext(), credential, listener, resources).execute();
        }
    }
}
