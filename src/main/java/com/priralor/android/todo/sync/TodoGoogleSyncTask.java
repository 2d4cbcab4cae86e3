/*
 * Runs a two-way sync between the local task database and the Google Tasks service on a background
 * thread. tryUpdateData checks Play Services and the network, then starts one shared instance; if
 * that instance is still running, it only records a restart, which onPostExecute carries out with
 * the most recently requested commit-only mode. doInBackground probes the API host, then
 * syncWithGoogle reconciles task lists (syncTaskLists) before the tasks of each list
 * (syncTasksOfList). Both steps use the stored last-sync time and a current time captured at the
 * start to decide which side wins and to skip rows edited during the run. Progress, errors and
 * results reach the static ProcessListener, and errors from the worker thread are posted to the
 * main looper first.
 */
package com.priralor.android.todo.sync;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.priralor.android.calendar.models.PlaceReminder;
import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.services.GeofenceService;
import com.priralor.android.essentialpim.sync.GoogleApiHost;
import com.priralor.android.todo.database.DBTasksHelper;
import com.priralor.android.todo.models.EListSync;
import com.priralor.android.todo.models.ETask;
import com.priralor.android.todo.models.ETaskSync;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.tasks.Tasks;
import com.google.api.services.tasks.model.Task;
import com.google.api.services.tasks.model.TaskList;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * The Boolean result is true only when syncWithGoogle returned without throwing; an unreachable
 * host, a missing account and every caught error all give false.
 */
public class TodoGoogleSyncTask extends AsyncTask<Void, Void, Boolean> {
    /**
     * contentMatches and the push code map a local completion of 100 to STATUS_COMPLETED, and any
     * other completion to STATUS_NEEDS_ACTION.
     */
    public static final String STATUS_COMPLETED = "completed";
    public static final String STATUS_NEEDS_ACTION = "needsAction";

    /**
     * The single task that tryUpdateData creates and inspects. It is static, so every caller sees
     * whether a sync is already running.
     */
    private static TodoGoogleSyncTask instance;
    /**
     * Static and shared by all runs: the constructor and setListener both overwrite it, and the
     * notify methods and lifecycle callbacks read it at the moment they fire.
     */
    private static ProcessListener listener;
    private GoogleAccountCredential credential;
    private Tasks tasksService;
    private DBTasksHelper dbHelper;
    /**
     * Holds the application context weakly. removeGeofences, the restart in onPostExecute and the
     * calendar preference lookup all go through get().
     */
    private WeakReference<Context> contextRef;
    /**
     * Written on the calling thread and read on the worker thread, hence volatile. While it is
     * set, doInBackground does not advance the last sync date, and onPostExecute starts another
     * run.
     */
    private static volatile boolean restartPending = false;
    /**
     * The commitOnly value of the latest request made while a run was busy. When several requests
     * arrive, the last one wins.
     */
    private static volatile boolean pendingCommitOnly = false;
    private SharedPreferences preferences;
    private android.os.Handler mainHandler;
    /**
     * Requested mode. When true, remote lists are not fetched and remote task changes are not
     * copied to local rows. syncWithGoogle forces it to false when there is no stored last sync
     * date.
     */
    private boolean commitOnly = false;

    /**
     * Also replaces the static listener, so every later callback goes to processListener,
     * including callbacks from a run that is already in progress.
     */
    public TodoGoogleSyncTask(Context context, ProcessListener processListener, GoogleAccountCredential credential, boolean commitOnly) {
        contextRef = new WeakReference<>(context.getApplicationContext());
        listener = processListener;
        this.credential = credential;
        this.commitOnly = commitOnly;

        // Requests go to the root URL returned by GoogleApiHost.rootUrl for the library's default
        // root, and are authorised by the given account credential.
        tasksService = new Tasks.Builder(AndroidHttp.newCompatibleTransport(), GsonFactory.getDefaultInstance(), credential)
                .setRootUrl(GoogleApiHost.rootUrl(Tasks.DEFAULT_ROOT_URL)).setApplicationName(context.getString(R.string.google_api_application_name))
                .build();

        dbHelper = DBTasksHelper.getInstance(context);
        mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());
        preferences = contextRef.get().getSharedPreferences("todo_preference", Context.MODE_PRIVATE);
    }

    /**
     * Entry point for callers. A new task starts only when none exists or the previous one has
     * FINISHED; otherwise the request is folded into a single pending restart.
     */
    public static void tryUpdateData(final Context context, ProcessListener processLictener,
                                     GoogleAccountCredential credential, boolean commitOnly) {
        if (isPlayServicesAvailable(context)) {
            if (isNetworkAvailable(context)) {
                // executeOnExecutor with THREAD_POOL_EXECUTOR lets this run alongside other
                // AsyncTasks instead of waiting on the serial executor.
                if (instance == null || instance.getStatus() == AsyncTask.Status.FINISHED) {
                    instance = new TodoGoogleSyncTask(context, processLictener, credential, commitOnly);
                    instance.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
                } else if (instance.getStatus() == AsyncTask.Status.RUNNING) {
                    // Repeated calls during one run collapse into one restart; only the last
                    // commitOnly value is kept.
                    restartPending = true;
                    pendingCommitOnly = commitOnly;
                }
            } else {
                Toast.makeText(context, R.string.todo_google_sync_no_network, Toast.LENGTH_SHORT).show();
            }
        } else {
            // Play Services is unavailable. checkGooglePlayServices reports the code to the
            // listener only when the user can resolve it.
            checkGooglePlayServices(context);
        }
    }


    /**
     * Points all later callbacks, including those of a run already in progress, at the given
     * listener; null silences them.
     */
    public static void setListener(ProcessListener processListener) {
        listener = processListener;
    }

    /**
     * Returns null before the first task has been created.
     */
    public static AsyncTask.Status getAsyncStatus() {
        return (instance != null) ? instance.getStatus() : null;
    }

    /**
     * Runs on the executor thread. If the TCP probe fails, it returns false without any error
     * callback, so the listener sees only onStop(false).
     */
    @Override
    protected Boolean doInBackground(Void... params) {
        if (isGoogleApiAvailable()) {
            try {
                // With no account selected, the stored account and last sync time are removed. The
                // next run with an account then reads a last sync time of 0 and goes through the
                // full reset in syncWithGoogle.
                if (TextUtils.isEmpty(credential.getSelectedAccountName())) {
                    // no account selected: clear stored account and sync date
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.remove("td_pref_key_account");
                    editor.remove("td_pref_key_last_sync_date");
                    editor.apply();
                    return false;
                }
                syncWithGoogle();

                SharedPreferences.Editor editor = preferences.edit();
                // The stored time is read at the end of the run, not the start time given to the
                // sync, so local edits made during the run would later count as older than the
                // last sync. When a restart is pending, the old time is kept so the follow-up run
                // still treats those edits as local changes.
                if (!restartPending) {
                    editor.putLong("td_pref_key_last_sync_date", System.currentTimeMillis());
                }
                editor.putString("td_pref_key_last_sync_account", credential.getSelectedAccountName());
                editor.apply();
                return true;
            } catch (final UserRecoverableAuthIOException e) {
                mainHandler.post(() -> notifyAuthError(e));
            } catch (IOException e) {
                mainHandler.post(() -> notifyError(e));
            } catch (Exception e) {
                mainHandler.post(() -> notifyError(e));
            }
        }
        return false;
    }

    /**
     * Reconciles task lists in four phases: fetch the remote lists, push local deletions,
     * reconcile each local list, then import remote lists that still have no local row. In
     * commitOnly mode nothing is fetched, so lists stays empty and the branches for an empty
     * remote set are taken.
     */
    private void syncTaskLists(final boolean commitOnly, Date lastSyncDate, Date curSyncDate) throws IOException {
        ArrayList<TaskList> lists = new ArrayList<>();
        String pageToken = null;
        // Follows nextPageToken until it is null. In commitOnly mode the response stays null, so
        // the loop ends after one pass.
        do {
            com.google.api.services.tasks.model.TaskLists tTaskListsList = null;
            if (!commitOnly) {
                tTaskListsList = tasksService.tasklists().list().setPageToken(pageToken).execute();
            }
            if (tTaskListsList != null) {
                pageToken = tTaskListsList.getNextPageToken();
                if (tTaskListsList.getItems() != null) {
                    lists.addAll(tTaskListsList.getItems());
                }
            } else {
                pageToken = null;
            }
        } while (pageToken != null);

        Cursor tCur;

        // handle locally deleted lists
        tCur = dbHelper.fetchDeletedTaskLists();
        // Deleted rows are walked from last to first. A row updated after curSyncDate was deleted
        // during this run and is left for the next sync. A linked row has its remote list deleted,
        // and API errors are swallowed, so a list already gone remotely still gets purged locally.
        try {
            tCur.moveToLast();
            while (!tCur.isBeforeFirst()) {
                EListSync tl = dbHelper.provideListSync(tCur);
                if (tl.getUpdated().getTime() > curSyncDate.getTime()) {
                    tCur.moveToPrevious();
                    continue;
                }
                if (tl.getGoogleId() != null && tl.getGoogleId().length() > 0) {
                    try {
                        tasksService.tasklists().delete(tl.getGoogleId()).execute();
                    } catch (GoogleJsonResponseException e) {
                    }
                    // Dropping the deleted list from lists keeps the import phase below from
                    // creating it again as a new local list.
                    if (lists.size() > 0) {
                        for (int i = lists.size() - 1; i >= 0; i--) {
                            if (lists.get(i).getId().equals(tl.getGoogleId())) {
                                lists.remove(i);
                            }
                        }
                    }
                }
                dbHelper.deleteList(tl.getId(), true, true);
                tCur.moveToPrevious();
            }
        } finally {
            tCur.close();
        }

        // process local tasks lists
        tCur = dbHelper.fetchAllTaskLists();
        // Only lists last updated at or before curSyncDate are reconciled; lists edited during
        // this run are picked up next time.
        try {
            tCur.moveToFirst();
            while (!tCur.isAfterLast()) {
                EListSync tl = dbHelper.provideListSync(tCur);
                if (tl.getUpdated().getTime() > curSyncDate.getTime()) {
                    tCur.moveToNext();
                    continue;
                }

                // A linked list that is missing from a non-empty remote set is taken as deleted
                // remotely and is removed locally.
                if (tl.getGoogleId() != null && tl.getGoogleId().length() > 0) {
                    if (lists.size() > 0) {
                        TaskList tTaskList = null;
                        for (TaskList tList : lists) {
                            if (tList.getId().equals(tl.getGoogleId())) {
                                tTaskList = tList;
                                break;
                            }
                        }
                        if (tTaskList == null) {
                            dbHelper.deleteList(tl.getId(), true, true);
                        } else {
                            // On a title conflict the side that changed wins. A local edit after
                            // lastSyncDate is pushed; otherwise the remote title is copied
                            // locally.
                            if (!tTaskList.getTitle().equals(tl.getTitle())) {
                                if (tl.getUpdated().getTime() > lastSyncDate.getTime()) {
                                    tTaskList.setTitle(tl.getTitle());
                                    try {
                                        tasksService.tasklists().update(tTaskList.getId(), tTaskList).execute();
                                    } catch (GoogleJsonResponseException e) {
                                    }
                                } else {
                                    tl.setTitle(tTaskList.getTitle());
                                    // Stamping the list one millisecond before curSyncDate keeps
                                    // it from looking like an edit made during this run. For
                                    // example, with curSyncDate 10000 the stamp is 9999, which the
                                    // later "greater than curSyncDate" checks treat as unchanged.
                                    tl.setUpdated(new Date(curSyncDate.getTime() - 1));
                                    dbHelper.updateList(tl, false);
                                }
                            }
                        }
                    } else if (tl.getUpdated().getTime() > lastSyncDate.getTime()) {
                        // No remote lists are known here, which is always the case in commitOnly
                        // mode. A locally edited linked list is fetched by id and its title
                        // pushed; if the fetch fails with an API error, nothing is sent.
                        TaskList tTaskList = null;
                        try {
                            tTaskList = tasksService.tasklists().get(tl.getGoogleId()).execute();
                        } catch (GoogleJsonResponseException e) {
                        }
                        if (tTaskList != null) {
                            tTaskList.setTitle(tl.getTitle());
                            try {
                                tasksService.tasklists().update(tTaskList.getId(), tTaskList).execute();
                            } catch (GoogleJsonResponseException e) {
                            }
                        }
                    }
                } else {
                    // An unlinked local list is paired with a remote list of the same title. The
                    // local list with id 0 always ends up with the first remote list, because the
                    // first iteration breaks for it whether or not the titles match.
                    if (lists.size() != 0) {
                        TaskList googleTaskList = null;
                        for (TaskList googleTaskListIterated : lists) {
                            if (googleTaskListIterated.getTitle().equals(tl.getTitle())) {
                                googleTaskList = googleTaskListIterated;
                                break;
                            }
                            if (lists.indexOf(googleTaskListIterated) == 0 && tl.getId() == 0) {
                                googleTaskList = googleTaskListIterated;
                                break;
                            }
                        }
                        // Without a match, a remote list is created. Errors from this insert are
                        // not caught, so they end the whole run through onError.
                        if (googleTaskList == null) {
                            googleTaskList = new TaskList();
                            googleTaskList.setTitle(tl.getTitle());
                            googleTaskList = tasksService.tasklists().insert(googleTaskList).execute();
                        }
                        // The list with id 0 takes the remote title, so it shows whatever its
                        // paired remote list is called.
                        if (tl.getId() == 0) {
                            tl.setTitle(googleTaskList.getTitle());
                        }
                        tl.setGoogleId(googleTaskList.getId());
                        dbHelper.updateList(tl, false);
                    } else if (tl.getUpdated().getTime() > lastSyncDate.getTime()) {
                        TaskList tTaskList = new TaskList();
                        tTaskList.setTitle(tl.getTitle());
                        tTaskList = tasksService.tasklists().insert(tTaskList).execute();
                        tl.setGoogleId(tTaskList.getId());
                        dbHelper.updateList(tl, false);
                    }
                }
                tCur.moveToNext();
            }
        } finally {
            tCur.close();
        }

        // process new lists
        if (lists.size() > 0) {
            // The cursor is opened after the earlier phases, so it sees the Google ids they
            // stored. For each remote list it looks for a local row with that id; if none is
            // found, it tries an unlinked row of the same title that was not edited during this
            // run; if that also fails, it creates a new row.
            try (Cursor listsCursor = dbHelper.fetchAllTaskLists()) {
                for (final TaskList tTaskList : lists) {
                    EListSync tl = null;
                    for (listsCursor.moveToFirst(); !listsCursor.isAfterLast(); ) {
                        EListSync tlIterated = dbHelper.provideListSync(listsCursor);
                        if (tTaskList.getId().equals(tlIterated.getGoogleId())) {
                            tl = tlIterated;
                            break;
                        }
                        listsCursor.moveToNext();
                    }
                    if (tl == null) {
                        for (listsCursor.moveToFirst(); !listsCursor.isAfterLast(); ) {
                            EListSync tlUnmatched = dbHelper.provideListSync(listsCursor);
                            if (tlUnmatched.getUpdated().getTime() <= curSyncDate.getTime()
                                    && tTaskList.getTitle().equals(tlUnmatched.getTitle())
                                    && (tlUnmatched.getGoogleId() == null
                                    || tlUnmatched.getGoogleId().length() == 0)) {
                                tl = tlUnmatched;
                                break;
                            }
                            listsCursor.moveToNext();
                        }
                        if (tl == null) {
                            // A new local list gets only the remote title; the Google id is set
                            // just below for both new and matched rows.
                            tl = new EListSync(null, null);
                            tl.setTitle(tTaskList.getTitle());
                        }
                        tl.setGoogleId(tTaskList.getId());
                        dbHelper.addList(tl, true);
                    }
                }
            }
        }
    }

    /**
     * Lists without a Google id are skipped; in commitOnly mode this covers lists that
     * syncTaskLists did not push. Remote tasks are fetched and ordered as a tree, local deletions
     * are pushed, and local tasks are loaded parents first. Then four passes follow: reconcile
     * each local task, drop unlinked tasks edited during the run, copy new remote tasks, and fix
     * local parents.
     */
    private void syncTasksOfList(final boolean commitOnly, final EListSync tl, Date lastSyncDate, Date curSyncDate) throws IOException {
        if (tl.getGoogleId() == null || tl.getGoogleId().length() == 0) {
            return;
        }

        // Unlike the list fetch, remote tasks are fetched even in commitOnly mode, because
        // deletions, moves and pushes need their ids and order.
        ArrayList<Task> tasks = fetchGoogleTasks(tl);

        deleteLocallyDeletedTasks(tasks, tl, curSyncDate);

        Cursor tCur = dbHelper.fetchAllTasks(tl.getId(), 5);

        List<ETaskSync> localTasks;

        try {
            // The cursor is closed right after the tree is built; every later pass works only on
            // the in-memory localTasks.
            localTasks = TodoGoogleSyncTask.listFromCursor(tCur, dbHelper);
        } finally {
            tCur.close();
        }

        // check local tasks changes
        List<ETaskSync> foundLocalTasks = new ArrayList<>(localTasks.size());
        for (ETaskSync lTask : localTasks) {
            // Unlinked tasks changed during this sync are collected and later removed from
            // localTasks. The copy and link passes below then never match them. Linked ones stay,
            // so they are still found by Google id.
            if (lTask.getLastChanged().getTimeInMillis() > curSyncDate.getTime()) { // changed during this sync
                if (lTask.getGoogleID() == null || lTask.getGoogleID().length() == 0) {
                    foundLocalTasks.add(lTask);
                }
                continue;
            }
            // index becomes the 1-based position of the matching remote task in tree order, so a
            // match at the third element gives 3. It is compared with the local index to detect a
            // move. If nothing matches, it ends at tasks.size().
            int index = 0;
            Task rTask = null;
            for (Task tRTask : tasks) {
                index++;
                if (tRTask.getId().equals(lTask.getGoogleID())) {
                    rTask = tRTask;
                    break;
                }
            }
            // A linked task with no remote counterpart was deleted remotely, so its geofences are
            // removed and the local row is deleted.
            if (lTask.getGoogleID() != null && lTask.getGoogleID().length() > 0) { // apply remote changes to local task
                if (rTask == null) { // delete local task
                    removeGeofences(lTask.getPlaceReminder());
                    dbHelper.deleteTask(lTask.getId(), true);
                } else {
                    // A task counts as different when its content (title, notes, due day,
                    // completion, position string), its parent, or its tree position differs.
                    if (!contentMatches(lTask, rTask) || !parentsMatch(lTask, rTask) || index != lTask.getIndex()) {
                        // Local edits made after the last sync win: the content is pushed first,
                        // then the task is moved if its parent or position differs.
                        if (lTask.getLastChanged().getTimeInMillis() > lastSyncDate.getTime()) {
                            if (!contentMatches(lTask, rTask)) {
                                rTask.setTitle(lTask.getSubject());
                                rTask.setNotes(lTask.getNotes());
                                if (lTask.getDueTime() != null) {
                                    // The zone offset is added so the local wall-clock time is
                                    // sent as the same clock reading in UTC. At UTC+2, local
                                    // midnight is 22:00 UTC of the day before; adding two hours
                                    // gives 00:00 UTC of the intended day.
                                    rTask.setDue(new DateTime(lTask.getDueTime().getTimeInMillis() + lTask.getDueTime().getTimeZone().getOffset(lTask.getDueTime().getTimeInMillis()), 0));
                                } else {
                                    rTask.setDue(null);
                                }
                                // Only a completion of exactly 100 counts as completed. Any other
                                // value reopens the remote task and clears its completion
                                // timestamp.
                                if (lTask.getCompletion() == 100) {
                                    rTask.setStatus(STATUS_COMPLETED);
                                } else {
                                    rTask.setStatus(STATUS_NEEDS_ACTION);
                                    rTask.setCompleted(null);
                                }
                                try {
                                    // On success, rTask is replaced by the server copy. If the
                                    // update fails with an API error, rTask keeps the locally
                                    // edited fields and the move below still uses its id.
                                    rTask = tasksService.tasks().update(tl.getGoogleId(), rTask.getId(), rTask).execute();
                                } catch (GoogleJsonResponseException e) {
                                }
                            }
                            // reorder if necessary
                            ETask tNeighbor = dbHelper.getPreviousTask(lTask, true);
                            // The local task placed before this one gives the "previous" anchor
                            // for the move; its Google id may be null if it was never linked.
                            String neighborId = (tNeighbor != null) ? tNeighbor.getGoogleID() : null;
                            // A move is skipped when the remote task already sits directly after
                            // its anchor. If the neighbour is found at position 4 and index is 5,
                            // the order already matches. Without a neighbour, the local parent's
                            // remote task serves as the anchor instead.
                            boolean needToPositionate = lTask.getIndex() != index;
                            if (needToPositionate) {
                                if (neighborId != null) {
                                    int i = 0;
                                    Task tTask = null;
                                    for (Task tRTask : tasks) {
                                        i++;
                                        if (tRTask.getId().equals(neighborId)) {
                                            tTask = tRTask;
                                            break;
                                        }
                                    }
                                    if (tTask != null && i == index - 1) {
                                        needToPositionate = false;
                                    }
                                } else if (lTask.getParent() != null) {
                                    int i = 0;
                                    Task tTask = null;
                                    for (Task tRTask : tasks) {
                                        i++;
                                        if (!tRTask.getId().equals("") && tRTask.getId().equals(lTask.getParent().getGoogleID())) {
                                            tTask = tRTask;
                                            break;
                                        }
                                    }
                                    if (tTask != null && i == index - 1) {
                                        needToPositionate = false;
                                    }
                                }
                            }
                            // Because && binds tighter than ||, needToPositionate alone triggers a
                            // move. Otherwise a parent change moves the task only when one side
                            // has a parent, any local parent is linked, and the parent ids differ;
                            // an unlinked local parent never causes a move by itself.
                            if ((lTask.getParent() != null || rTask.getParent() != null)
                                    && (lTask.getParent() == null || lTask.getParent().getGoogleID() != null)
                                    && (lTask.getParent() == null || !lTask.getParent().getGoogleID().equals(rTask.getParent()))
                                    || needToPositionate) {
                                String lParent = null;
                                if (lTask.getParent() != null) {
                                    lParent = lTask.getParent().getGoogleID();
                                }
                                try {
                                    // Parent and previous are set on the move request only when
                                    // they are non-empty; API errors from the move are swallowed.
                                    Tasks.TasksOperations.Move move = tasksService.tasks().move(tl.getGoogleId(), rTask.getId());
                                    if (!TextUtils.isEmpty(lParent)) {
                                        move.setParent(lParent);
                                    }
                                    if (!TextUtils.isEmpty(neighborId)) {
                                        move.setPrevious(neighborId);
                                    }
                                    move.execute();
                                } catch (GoogleJsonResponseException e) {
                                }
                            }
                        } else if (!commitOnly) {
                            // Remote wins when the local copy is unchanged since the last sync,
                            // but only outside commitOnly mode. A difference in parent or order
                            // alone leaves the local row as it is here; parents are fixed in the
                            // last pass.
                            if (!contentMatches(lTask, rTask)) {
                                lTask.setSubject(rTask.getTitle());
                                lTask.setNotes(rTask.getNotes());
                                lTask.setIndex(index);
                                if (rTask.getDue() != null) {
                                    GregorianCalendar tGregCal = new GregorianCalendar();
                                    // This reverses the push conversion: the offset at that
                                    // instant is subtracted, so 00:00 UTC becomes local midnight
                                    // at UTC+2. The due-time flag is cleared because only the day
                                    // is compared.
                                    tGregCal.setTimeInMillis(rTask.getDue().getValue() - tGregCal.getTimeZone().getOffset(rTask.getDue().getValue()));
                                    lTask.setDueTime(tGregCal);
                                    lTask.setEnableDueTime(false);
                                } else {
                                    lTask.setDueTime(null);
                                }
                                if (rTask.getStatus().equals(STATUS_COMPLETED)) {
                                    lTask.setCompletion((byte) 100);
                                } else {
                                    lTask.setCompletion((byte) 0);
                                }
                                lTask.setGooglePos(rTask.getPosition());
                                dbHelper.updateTask(lTask, true);
                                dbHelper.updateTaskGoogleData(lTask.getId(), lTask.getGoogleID(), lTask.getGooglePos());
                            }
                        }
                    }
                }
            } else { // apply local changes to remote task
                // For an unlinked local task, an identical remote task with the same parent is
                // adopted first. Only if none exists is a new remote task inserted after the
                // linked previous neighbour and under the linked parent.
                if (!commitOnly) {
                    Task newTask = null;
                    for (Task googleTask : tasks) {
                        if (contentMatches(lTask, googleTask) && parentsMatch(lTask, googleTask)) {
                            newTask = googleTask;
                            break;
                        }
                    }
                    if (newTask == null) {
                        newTask = new Task();
                        newTask.setTitle(lTask.getSubject());
                        newTask.setNotes(lTask.getNotes());
                        if (lTask.getDueTime() != null) {
                            newTask.setDue(new DateTime(lTask.getDueTime().getTimeInMillis() + lTask.getDueTime().getTimeZone().getOffset(lTask.getDueTime().getTimeInMillis()), 0));
                        } else {
                            newTask.setDue(null);
                        }
                        if (lTask.getCompletion() == 100) {
                            newTask.setStatus(STATUS_COMPLETED);
                        } else {
                            newTask.setStatus(STATUS_NEEDS_ACTION);
                            newTask.setCompleted(null);
                        }
                        Tasks.TasksOperations.Insert insert = tasksService.tasks().insert(tl.getGoogleId(), newTask);
                        if (lTask.getParent() != null && !TextUtils.isEmpty(lTask.getParent().getGoogleID())) {
                            insert.setParent(lTask.getParent().getGoogleID());
                        }
                        ETask tNeighbor = dbHelper.getPreviousTask(lTask, true);
                        if (tNeighbor != null && !TextUtils.isEmpty(tNeighbor.getGoogleID())) {
                            insert.setPrevious(tNeighbor.getGoogleID());
                        }
                        newTask = insert.execute();
                    }
                    if (newTask != null) {
                        lTask.setGoogleId(newTask.getId());
                        lTask.setGooglePos(newTask.getPosition());
                        dbHelper.updateTaskGoogleData(lTask.getId(), lTask.getGoogleID(), lTask.getGooglePos());
                    }
                } else {
                    // In commitOnly mode, unlinked tasks are pushed only if they were edited after
                    // the last sync. Errors from the insert propagate and end the run.
                    if (lTask.getLastChanged().getTimeInMillis() > lastSyncDate.getTime()) {
                        Task newTask = new Task();
                        newTask.setTitle(lTask.getSubject());
                        newTask.setNotes(lTask.getNotes());
                        if (lTask.getDueTime() != null) {
                            newTask.setDue(new DateTime(lTask.getDueTime().getTimeInMillis() + lTask.getDueTime().getTimeZone().getOffset(lTask.getDueTime().getTimeInMillis()), 0));
                        } else {
                            newTask.setDue(null);
                        }
                        if (lTask.getCompletion() == 100) {
                            newTask.setStatus(STATUS_COMPLETED);
                        } else {
                            newTask.setStatus(STATUS_NEEDS_ACTION);
                            newTask.setCompleted(null);
                        }
                        Tasks.TasksOperations.Insert insert = tasksService.tasks().insert(tl.getGoogleId(), newTask);
                        if (lTask.getParent() != null && lTask.getParent().getGoogleID() != null) {
                            insert.setParent(lTask.getParent().getGoogleID());
                        }
                        ETask tNeighbor = dbHelper.getPreviousTask(lTask, true);
                        if (tNeighbor != null) {
                            insert.setPrevious(tNeighbor.getGoogleID());
                        }
                        newTask = insert.execute();
                        lTask.setGoogleId(newTask.getId());
                        lTask.setGooglePos(newTask.getPosition());
                        // A task without a positive id has no row yet, so it is added instead of
                        // having its Google data updated.
                        if (lTask.getId() != null && lTask.getId() > 0) {
                            dbHelper.updateTaskGoogleData(lTask.getId(), lTask.getGoogleID(), lTask.getGooglePos());
                        } else {
                            dbHelper.addTask(lTask, true);
                        }
                    }
                }
            }
        }
        if (foundLocalTasks.size() > 0) {
            localTasks.removeAll(foundLocalTasks);
        }
        // copy new tasks
        if (tasks.size() > 0 && !commitOnly) {
            // Walks the titled top-level remote tasks in tree order, and linkSubtasks walks their
            // descendants depth-first. subindex counts every visited task, so a root A with child
            // A1 followed by root B gives A=1, A1=2, B=3.
            int subindex = 1;
            for (int i = 0; i < tasks.size(); i++) {
                Task rTask = tasks.get(i);
                // Untitled tasks are ignored. Children are skipped at this level because
                // linkSubtasks reaches them through their parent.
                if (rTask.getTitle() == null
                        || rTask.getTitle().length() == 0
                        || (rTask.getParent() != null && !rTask.getParent().equals(""))) {
                    continue;
                }
                // Returns the linked local task, an unlinked one with matching content, or a new
                // task that is also appended to localTasks.
                ETaskSync task = findOrCreateLocalTask(rTask, localTasks, tl.getId(), curSyncDate);
                if (task.getGoogleID() == null || task.getGoogleID().equals("")) { // Set Google ID
                    task.setGoogleId(rTask.getId());
                    task.setGooglePos(rTask.getPosition());
                    // Only tasks that get their Google id in this pass receive the subindex; tasks
                    // that were already linked keep their stored index.
                    task.setIndex(subindex);
                    if (task.getId() != null && task.getId() > 0) {
                        dbHelper.updateTask(task, true);
                        dbHelper.updateTaskGoogleData(task.getId(), task.getGoogleID(), task.getGooglePos());
                    } else {
                        dbHelper.addTask(task, true);
                    }
                }
                subindex++;
                subindex = linkSubtasks(tasks, localTasks, rTask.getId(), tl.getId(), subindex, curSyncDate);
            }
        }

        // set subtasks
        if (tasks.size() > 0 && !commitOnly) {
            // Fixes local parents to match the remote tree. Each titled remote task with a local
            // counterpart whose parent differs gets the local id of the task linked to the remote
            // parent, or -1 when no such local task exists.
            for (int i = 0; i < tasks.size(); i++) {
                Task rTask = tasks.get(i);
                if (rTask.getTitle() == null
                        || rTask.getTitle().length() == 0) continue;
                ETaskSync lTask = null;
                for (ETaskSync tLTask : localTasks) {
                    if (rTask.getId().equals(tLTask.getGoogleID())) {
                        lTask = tLTask;
                        break;
                    }
                }
                if (lTask != null && !parentsMatch(lTask, rTask)) { // was unlinked
                    ETaskSync tParentTask = null;
                    if (rTask.getParent() != null) {
                        for (ETaskSync tLTask : localTasks) {
                            if (rTask.getParent().equals(tLTask.getGoogleID())) {
                                tParentTask = tLTask;
                                break;
                            }
                        }
                    }
                    // The remote parent is applied only if the local task was not changed since
                    // the last sync, or if this is the first sync.
                    if (lTask.getLastChanged().getTimeInMillis() < lastSyncDate.getTime()
                            || lastSyncDate.getTime() == 0) {
                        if (tParentTask != null && tParentTask.getId() != null) {
                            lTask.setParentID(tParentTask.getId());
                        } else {
                            lTask.setParentID(-1);
                        }
                        if (lTask.getId() != null) {
                            dbHelper.updateTask(lTask, false);
                        }
                    }
                }
            }
        }
    }

    /**
     * True only when an active network exists and reports itself connected.
     */
    private static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Any result other than SUCCESS, including ones the user could resolve, counts as unavailable.
     */
    private static boolean isPlayServicesAvailable(Context context) {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        return googleAPI.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    /**
     * Errors the user cannot resolve are dropped silently; resolvable codes go to the listener,
     * which can show the platform dialog.
     */
    private static void checkGooglePlayServices(Context context) {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(context);
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                if (listener != null) {
                    listener.onGooglePlayServicesAvailabilityError(result);
                }
            }
        }
    }

    /**
     * A plain TCP connect to the probe address, limited to 1.5 seconds. It blocks, which is why it
     * is called from doInBackground. Any IOException, including a timeout, yields false.
     */
    public static boolean isGoogleApiAvailable() {
        try {
            int timeoutMs = 1500;
            Socket sock = new Socket();
            SocketAddress sockaddr = GoogleApiHost.probeAddress();
            sock.connect(sockaddr, timeoutMs);
            sock.close();

            return true;
        } catch(IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Builds the task tree from the cursor: first the root tasks, then on each
     * further pass the tasks whose parent is already in the list, until a pass adds nothing.
     */
    public static List<ETaskSync> listFromCursor(Cursor tCur, DBTasksHelper mdbAdapter) {
        // The first pass (count 0) takes rows with a null parent_id; later passes take rows whose
        // parent is already in the list. Rows whose parent never gets added are left out when a
        // pass adds nothing.
        List<ETaskSync> list = new ArrayList<>();
        int count = 0;
        int j;

        do {
            j = 0;
            tCur.moveToLast();
            while (!tCur.isBeforeFirst()) {
                if (indexOfTaskId(tCur.getLong(tCur.getColumnIndexOrThrow("_id")), list) == -1) {
                    // The cursor is walked backwards, and each row is inserted at the front
                    // (roots) or directly after its parent (children), so siblings keep cursor
                    // order. For rows R, C1, C2 with both children under R: pass one gives [R],
                    // and pass two inserts C2 and then C1 after R, giving [R, C1, C2].
                    if ((count > 0)
                            ? (indexOfTaskId(tCur.getLong(tCur.getColumnIndexOrThrow("parent_id")), list) != -1)
                            : (tCur.isNull(tCur.getColumnIndexOrThrow("parent_id")))) {
                        ETaskSync task = mdbAdapter.provideTaskSync(tCur, null);
                        // The parent object is already in the list, so the child is linked both
                        // ways: the child points to its parent and is appended to the parent's
                        // children.
                        if (task.getParentID() > 0) {
                            task.setParent((ETaskSync) list.get(indexOfTaskId(task.getParentID(), list)));
                            task.getParent().getChildren().add(task);
                        }
                        if (count == 0) {
                            list.add(0, task);
                        } else {
                            list.add(indexOfTaskId(tCur.getLong(tCur.getColumnIndexOrThrow("parent_id")), list) + 1, task);
                        }
                        j++;
                    }
                }
                tCur.moveToPrevious();
            }
            count++;
        } while (j > 0);
        return list;
    }

    /**
     * A linear scan that returns the position of the first task with that id, or -1. Each pass of
     * listFromCursor calls it per row, so the cost grows quadratically with the number of tasks.
     */
    private static int indexOfTaskId(long taskID, List<ETaskSync> list) {
        for (ETaskSync task : list) {
            if (task.getId() == taskID)
                return list.indexOf(task);
        }
        return -1;
    }

    /**
     * Runs on the main thread through mainHandler.post and does nothing while no listener is set.
     */
    private static void notifyError(Exception e) {
        if (listener != null) {
            listener.onError(e);
        }
    }

    /**
     * The auth exception is passed to the same onError callback; the listener can tell it apart by
     * type and use its intent to ask the user for consent.
     */
    private static void notifyAuthError(UserRecoverableAuthIOException e) {
        if (listener != null) {
            listener.onError(e);
        }
    }

    /**
     * returns true if an EPIMBase object and a Google's Task have equal content, not
     * including Google ID and parent.
     */
    private boolean contentMatches(final ETaskSync lTask, Task rTask) {
        // Subjects are compared with equals on the local value, so a null local subject throws
        // here.
        if (!lTask.getSubject().equals(rTask.getTitle())) { //Subject
            return false;
        }
        // Null and empty notes count as equal on both sides.
        if (lTask.getNotes() != null && lTask.getNotes().length() > 0) { //Notes
            if (!lTask.getNotes().equals(rTask.getNotes())) {
                return false;
            }
        } else if (rTask.getNotes() != null && rTask.getNotes().length() > 0) {
            return false;
        }
        // Due dates are compared by calendar day only, and a due date on one side only is a
        // mismatch.
        if (rTask.getDue() != null) { //DueTime
            if (lTask.getDueTime() == null) {
                return false;
            }
            // Both instants are truncated to midnight in the device zone. The local instant is
            // first shifted by its offset, so it goes through the same conversion as a pushed due
            // date; at UTC+2, a local due at midnight and a remote 00:00 UTC both land on the same
            // day.
            Calendar rCalendar = new GregorianCalendar();
            rCalendar.setTimeInMillis(rTask.getDue().getValue());
            rCalendar.set(Calendar.HOUR_OF_DAY, 0);
            rCalendar.set(Calendar.MINUTE, 0);
            rCalendar.set(Calendar.SECOND, 0);
            rCalendar.set(Calendar.MILLISECOND, 0);
            Calendar lCalendar = new GregorianCalendar();
            lCalendar.setTimeInMillis(lTask.getDueTime().getTimeInMillis() + lTask.getDueTime().getTimeZone().getOffset(lTask.getDueTime().getTimeInMillis()));
            lCalendar.set(Calendar.HOUR_OF_DAY, 0);
            lCalendar.set(Calendar.MINUTE, 0);
            lCalendar.set(Calendar.SECOND, 0);
            lCalendar.set(Calendar.MILLISECOND, 0);
            if (rCalendar.getTimeInMillis() != lCalendar.getTimeInMillis()) {
                return false;
            }
        } else if (lTask.getDueTime() != null) {
            return false;
        }
        // The completion state on each side must agree: 100 locally if and only if the remote
        // status is completed.
        if ((lTask.getCompletion() == 100) != rTask.getStatus().equals(STATUS_COMPLETED)) {//Status
            return false;
        }
        // The remote position is compared as a string with the stored Google position; null on
        // both sides counts as a match.
        if (rTask.getPosition() != null) {
            if (lTask.getGooglePos() == null) {
                return false;
            }
            if (!rTask.getPosition().equals(lTask.getGooglePos())) {
                return false;
            }
        } else if (lTask.getGooglePos() != null) {
            return false;
        }
        return true;
    }

    /**
     * returns true if lTask's and rTask's parents match, false otherwise.
     * Returns false even if there is any mismatch between one of the tasks having
     * a parent defined and the other lacking any.
     */
    private boolean parentsMatch(final ETaskSync lTask, Task rTask) {
        if (lTask.getParent() != null) {
            if (rTask.getParent() == null) {
                return false;
            }
            // A local parent that was never linked cannot match any remote parent.
            if (lTask.getParent().getGoogleID() == null) {
                return false;
            }
            if (!lTask.getParent().getGoogleID().equals(rTask.getParent())) {
                return false;
            }
        } else if (rTask.getParent() != null) {
            return false;
        }
        return true;
    }

    /**
     * Walks deleted rows from last to first. A row changed during this run only removes its remote
     * copy from tasks, so this run neither imports nor matches it, and the row is kept for the
     * next sync. Any other row is deleted remotely (API errors swallowed), dropped from tasks, has
     * its geofences removed and is purged locally.
     */
    private void deleteLocallyDeletedTasks(ArrayList<Task> tasks, EListSync tl, Date curSyncDate) throws IOException {
        Cursor tCur;// handle locally deleted tasks
        tCur = dbHelper.fetchDeletedTasks(tl.getId());
        try {
            tCur.moveToLast();
            while (!tCur.isBeforeFirst()) {
                ETaskSync task = dbHelper.provideTaskSync(tCur, null);
                if (task.getLastChanged().getTimeInMillis() > curSyncDate.getTime()) {
                    if (tasks.size() > 0) {
                        for (int i = tasks.size() - 1; i >= 0; i--) {
                            if (tasks.get(i).getId().equals(task.getGoogleID())) {
                                tasks.remove(i);
                            }
                        }
                    }
                    tCur.moveToPrevious();
                    continue;
                }
                if (task.getGoogleID() != null && task.getGoogleID().length() > 0) {
                    try {
                        tasksService.tasks().delete(tl.getGoogleId(), task.getGoogleID()).execute();
                    } catch (GoogleJsonResponseException e) {
                    }
                    if (tasks.size() > 0) {
                        for (int i = tasks.size() - 1; i >= 0; i--) {
                            if (tasks.get(i).getId().equals(task.getGoogleID())) {
                                tasks.remove(i);
                            }
                        }
                    }
                }
                removeGeofences(task.getPlaceReminder());
                dbHelper.deleteTask(task.getId(), true);
                tCur.moveToPrevious();
            }
        } finally {
            tCur.close();
        }
    }

    /**
     * Walks the titled remote children of taskID depth-first, in tree order, linking or creating
     * local tasks as the top-level pass does, and returns the next free subindex. Each level
     * rescans the whole list.
     */
    private int linkSubtasks(List<Task> tasks, List<ETaskSync> localTasks, String taskID, long listID, int subindex, Date curSyncDate) {
        for (int i = 0; i < tasks.size(); i++) {
            Task rTask = tasks.get(i);
            if (rTask.getTitle() == null
                    || rTask.getTitle().length() == 0
                    || rTask.getParent() == null
                    || !rTask.getParent().equals(taskID)) {
                continue;
            }
            // Linking here is the same as in the top-level pass, except that an existing row is
            // saved with updateTask(task, false).
            ETaskSync task = findOrCreateLocalTask(rTask, localTasks, listID, curSyncDate);
            if (task.getGoogleID() == null || task.getGoogleID().equals("")) { // Set Google ID
                task.setGoogleId(rTask.getId());
                task.setGooglePos(rTask.getPosition());
                task.setIndex(subindex);
                if (task.getId() != null && task.getId() > 0) {
                    dbHelper.updateTask(task, false);
                    dbHelper.updateTaskGoogleData(task.getId(), task.getGoogleID(), task.getGooglePos());
                } else {
                    dbHelper.addTask(task, true);
                }
            }
            subindex++;
            subindex = linkSubtasks(tasks, localTasks, rTask.getId(), listID, subindex, curSyncDate);
        }
        return subindex;
    }

    /**
     * Looks up the local task in three steps: by Google id, then by content and parent among
     * unlinked tasks not edited during this run, and finally by creating a new unsaved task from
     * the remote fields.
     */
    private ETaskSync findOrCreateLocalTask(Task rTask, List<ETaskSync> localTasks, long listID, Date curSyncDate) {
        ETaskSync localTask = null;
        for (ETaskSync tLTask : localTasks) { // found by google id
            if (rTask.getId().equals(tLTask.getGoogleID())) {
                localTask = tLTask;
                break;
            }
        }
        if (localTask == null) {
            for (ETaskSync tLTask : localTasks) { // found by contents match
                // Tasks edited during this run are never matched by content, so their local edits
                // are not overwritten by a remote task.
                if (tLTask.getLastChanged().getTimeInMillis() > curSyncDate.getTime()) continue;
                if (contentMatches(tLTask, rTask) && parentsMatch(tLTask, rTask) && (tLTask.getGoogleID() == null || tLTask.getGoogleID().length() == 0)) {
                    localTask = tLTask;
                    break;
                }
            }
            if (localTask == null) {
                localTask = new ETaskSync(null, null);
                // An early fixed time keeps the new task below curSyncDate, so later passes in
                // this run do not take it for an edit made during the sync.
                localTask.setLastChanged(new GregorianCalendar(1970, 1, 1));
                localTask.setSubject(rTask.getTitle());
                localTask.setNotes(rTask.getNotes());
                if (rTask.getDue() != null) {
                    GregorianCalendar tGregCal = new GregorianCalendar();
                    // The remote due instant is converted back to a local date in the same way as
                    // in the remote-wins branch of syncTasksOfList.
                    tGregCal.setTimeInMillis(rTask.getDue().getValue() - tGregCal.getTimeZone().getOffset(rTask.getDue().getValue()));
                    localTask.setDueTime(tGregCal);
                    localTask.setEnableDueTime(false);
                    // The show-in-calendar preference is applied only to imported tasks that have
                    // a due date.
                    if (preferences.getBoolean(contextRef.get().getString(R.string.td_pref_key_google_show_in_calendar), false)) {
                        localTask.setShowedInCalendar(true);
                    }
                } else {
                    localTask.setDueTime(null);
                }
                if (rTask.getStatus().equals(STATUS_COMPLETED)) {
                    localTask.setCompletion((byte) 100);
                } else {
                    localTask.setCompletion((byte) 0);
                }
                localTask.setListID(listID);
                // Appending the task to localTasks lets later steps in this run find it: the
                // parent pass and any further lookups by Google id.
                localTasks.add(localTask);
            }
        }
        return localTask;
    }

    /**
     * Fetches every page of the list's tasks, sorts them by their position string, and then puts
     * them in tree order: each root is followed by its descendants depth-first, each level in
     * position order. A task whose parent is not in the result is never appended.
     */
    private ArrayList<Task> fetchGoogleTasks(EListSync tl) throws IOException {
        // Get and sort Google tasks
        ArrayList<Task> gtasks = new ArrayList<>();
        String pageToken = null;
        // Any IOException from a page ends the fetch and propagates to doInBackground.
        do {
            com.google.api.services.tasks.model.Tasks googleTasks = null;
            try {
                googleTasks = tasksService.tasks().list(tl.getGoogleId()).setPageToken(pageToken).execute();
            } catch (IOException e) {
                throw e;
            }

            if (googleTasks != null) {
                pageToken = googleTasks.getNextPageToken();
                if (googleTasks.getItems() != null && googleTasks.getItems().size() > 0) {
                    gtasks.addAll(googleTasks.getItems());
                }
            } else {
                pageToken = null;
            }
        } while (pageToken != null);

        // Positions are compared as strings, so the sort is lexicographic.
        Collections.sort(gtasks, new Comparator<Task>() {
            @Override
            public int compare(Task task, Task task2) {
                return task.getPosition().compareTo(task2.getPosition());
            }
        });

        // Because the sort happens first, roots and each group of siblings come out in position
        // order.
        ArrayList<Task> list = new ArrayList<>(gtasks.size());
        for (Task task : gtasks) {
            if (task.getParent() == null || task.getParent().equals("")) {
                list.add(task);
                appendChildren(gtasks, list, task.getId());
            }
        }
        return list;
    }

    /**
     * Recursive. For each parent it scans the whole source, so the cost grows with the number of
     * tasks times the depth.
     */
    private void appendChildren(List<Task> source, List<Task> destination, String parentID) {
        for (Task task : source) {
            if (task.getParent() != null && task.getParent().equals(parentID)) {
                destination.add(task);
                appendChildren(source, destination, task.getId());
            }
        }
    }

    /**
     * Synchronizes local task database with Google service
     */
    private synchronized void syncWithGoogle() throws IOException {
        // A stored value of 0 means no sync has completed yet, or that the keys were cleared
        // because no account was selected.
        Date dateLast = new Date(preferences.getLong("td_pref_key_last_sync_date", 0));
        Date dateCur = new Date();
        // A local copy, so the forced full mode below applies only to this run and leaves the
        // requested mode untouched.
        boolean commitOnly = this.commitOnly;

        // On a first sync, full mode is forced and all deleted rows and Google ids are cleared.
        // Every list and task is then matched again by title or content, and nothing is pushed as
        // a deletion.
        if (dateLast.getTime() == 0) {
            commitOnly = false;
            if (dateLast.getTime() == 0) {
                dbHelper.clearDeletedLists();
                dbHelper.clearListsGoogleId();
                dbHelper.clearDeletedTasks();
                dbHelper.clearTasksGoogleId();
            }
        }

        // Lists are reconciled before tasks, because syncTasksOfList needs each list's Google id
        // and skips lists that have none.
        Cursor listsCursor = dbHelper.fetchAllTaskLists();
        try {
            // Any IOException from lists or tasks stops the run here; the cursor is still closed
            // in finally.
            syncTaskLists(commitOnly, dateLast, dateCur);
            for (listsCursor.moveToFirst(); !listsCursor.isAfterLast(); listsCursor.moveToNext()) {
                EListSync tl = dbHelper.provideListSync(listsCursor);
                syncTasksOfList(commitOnly, tl, dateLast, dateCur);
            }
        } finally {
            listsCursor.close();
        }
    }

    /**
     * onStart comes from onPreExecute and onStop from onPostExecute, both on the main thread.
     * onError is posted to the main looper. The Play Services error comes from
     * checkGooglePlayServices on the thread that called tryUpdateData.
     */
    public interface ProcessListener {
        void onStart();
        void onStop(Boolean isSuccess);
        void onError(Exception e);
        void onGooglePlayServicesAvailabilityError(int errorCode);
    }

    /**
     * Runs on the main thread before doInBackground, so onStart always comes before any error or
     * stop callback of the same run.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (listener != null) {
            listener.onStart();
        }
    }

    /**
     * No listener callback is made on cancel, so onStop is not called for a cancelled run.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    /**
     * Reports the result first. Then, if a restart was requested, it clears instance so
     * tryUpdateData creates a new task with the last requested mode.
     */
    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);
        if (listener != null) {
            listener.onStop(success);
        }
        if (restartPending) {
            instance = null;
            tryUpdateData(contextRef.get(), listener, credential, pendingCommitOnly);
            // The flag is cleared even when tryUpdateData starts nothing because Play Services or
            // the network is unavailable.
            restartPending = false;
        }
    }

    /**
     * Sends the reminders to GeofenceService with the REMOVE action in the "action" extra. For a
     * null or empty list, nothing is sent.
     */
    public void removeGeofences(ArrayList<PlaceReminder> list) {
        if (list != null && list.size() > 0) {
            Intent intent = new Intent(contextRef.get(), GeofenceService.class);
            // The intent action is a random number string, so each intent carries a different
            // action; the operation itself travels in the extra.
            intent.setAction(String.valueOf(Math.random()));
            intent.putExtra("action", GeofenceService.Action.REMOVE);
            intent.putExtra("geofence", list);

            contextRef.get().startService(intent);
        }
    }
}
