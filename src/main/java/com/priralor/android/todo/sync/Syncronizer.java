/*
 * Two-way synchronisation between the local task database and Google Tasks, done through the
 * Google Tasks API client. sync() returns at once when there is no network and queues a re-run
 * when a run is already active; otherwise it starts a worker thread that calls performSync.
 * performSync loads the account from preferences, builds the credential and service, reconciles
 * task lists in syncTaskLists, and then reconciles the tasks of each local list in
 * syncTasksOfList. The two shared timestamps decide the direction of each change: syncStartDate
 * marks rows edited during the run, which are skipped, and lastSyncDate separates local edits
 * (local wins) from older rows (remote wins). Start, stop, end and re-sync events travel back to
 * listeners through a Handler.
 */
package com.priralor.android.todo.sync;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.priralor.android.calendar.models.PlaceReminder;
import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.services.GeofenceService;
import com.priralor.android.essentialpim.sync.GoogleApiHost;
import com.priralor.android.todo.database.DBTasksHelper;
import com.priralor.android.todo.models.EListSync;
import com.priralor.android.todo.models.ETask;
import com.priralor.android.todo.models.ETaskSync;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpStatusCodes;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.tasks.Tasks;
import com.google.api.services.tasks.model.Task;
import com.google.api.services.tasks.model.TaskList;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.logging.Logger;

/**
 * Synchronizes local task lists and tasks with Google Tasks.
 */
public class Syncronizer {
    /**
     * Status strings of a Google Tasks task. Locally, a completion of 100 maps to STATUS_COMPLETED
     * and any other value maps to STATUS_NEEDS_ACTION, in both directions.
     */
    public static final String STATUS_COMPLETED = "completed";
    public static final String STATUS_NEEDS_ACTION = "needsAction";

    /**
     * Handler message codes. MSG_END and MSG_END_COMMIT differ only in the flag passed to onEnd.
     * MSG_START and MSG_STOP bracket the network work of a run. MSG_RESYNC replays a sync request
     * that arrived while a run was active.
     */
    private static final int MSG_END = 1;
    private static final int MSG_RESYNC = 2;
    private static final int MSG_START = 3;
    private static final int MSG_STOP = 4;
    private static final int MSG_END_COMMIT = 5;

    private HttpTransport transport;
    /**
     * Rebuilt by every performSync for the account name kept in preferences. refreshAuthToken
     * reads tokens from it and may switch its account.
     */
    GoogleAccountCredential credential;
    /**
     * Filled once per instance. performSync asks for a token only while this is null; later
     * renewals happen only through refreshAuthToken(true) after a failed request.
     */
    public String authToken = null;
    final static Logger logger = Logger.getLogger(HttpTransport.class.getName());

    private final Context context;
    /**
     * Assigned at the start of performSync and set back to null in its finally block, so every
     * private helper that uses it may only run inside performSync.
     */
    private DBTasksHelper dbHelper;
    /**
     * Static, so the guard is shared by every instance. sync sets it before starting the worker
     * thread, and every exit path of performSync clears it.
     */
    public static volatile boolean inProgress = false;
    /**
     * Set by sync when it is called during a run; at the end of that run, performSync posts
     * MSG_RESYNC if it is set.
     */
    private static volatile boolean resyncPending = false;
    public OnSyncEndListener endListener = null;
    public OnSyncStartStopListener startStopListener = null;

    /**
     * Captured before any network call. Local rows or lists whose change time is later were edited
     * while the run was going; they are left alone and handled by the next run.
     */
    private Date syncStartDate;
    /**
     * Completion time of the last successful run, read from preferences. A local change later than
     * this counts as a local edit to push. A value of 0 means no run has completed yet.
     */
    private Date lastSyncDate;
    /**
     * Becomes true once any request queued during a run asked for a full (not commit-only) sync.
     */
    private volatile boolean commitOnlyPending = false;

    /**
     * Rebuilt on every run with the current credential and root URL.
     */
    private Tasks tasksService = null;

    /**
     * onEnd runs on the handler's thread after a run that got past authentication. commitOnly is
     * true when remote changes were not pulled into the database.
     */
    public abstract static class OnSyncEndListener {
        public abstract void onEnd(final boolean commitOnly);
    }

    /**
     * onStart and onStop bracket the network phase of a run. Both are delivered on the handler's
     * thread.
     */
    public abstract static class OnSyncStartStopListener {
        public abstract void onStart();
        public abstract void onStop();
    }

    /**
     * Created without an explicit Looper, so it binds to the Looper of the thread that constructs
     * the Syncronizer. Messages posted from the worker thread are handled there, which means the
     * listeners and the queued sync() call run on that thread.
     */
    private final Handler handler = new Handler()
    {
        // получаем сообщение
        @Override
        public void handleMessage(Message msg)
        {
            if (msg.what == MSG_END) {
                if (endListener != null) {
                    endListener.onEnd(false);
                }
            }
            if (msg.what == MSG_END_COMMIT) {
                if (endListener != null) {
                    endListener.onEnd(true);
                }
            }
            // Passing !commitOnlyPending runs a full sync if any queued request wanted one, and a
            // commit-only sync otherwise. sync() only launches the worker thread, so both flags
            // are cleared just after the new run starts, not after it ends.
            if (msg.what == MSG_RESYNC) {
                sync(!commitOnlyPending);
                resyncPending = false;
                commitOnlyPending = false;
            }
            if (msg.what == MSG_START) {
                if (startStopListener != null) {
                    startStopListener.onStart();
                }
            }
            if (msg.what == MSG_STOP) {
                if (startStopListener != null) {
                    startStopListener.onStop();
                }
            }
        }
    };

    /**
     * Only the application context is kept, so the instance holds no reference to the Activity or
     * Service that created it.
     */
    public Syncronizer(Context c) {
        context = c.getApplicationContext();
    }

    /**
     * Pushes local task deletions of one list to Google, walking the list's deleted rows from last
     * to first. Rows deleted after the run started stay in the database and are only pruned from
     * the fetched remote tasks. Every other row has its remote copy deleted when it is linked,
     * then its geofences removed and its row dropped through deleteTask. Pruning the fetched list
     * keeps the remote-to-local pass of syncTasksOfList from recreating a task the user just
     * deleted.
     */
    private void deleteRemovedTasks(ArrayList<Task> tasks, final EListSync tl) throws IOException {

        Cursor tCur = dbHelper.fetchDeletedTasks(tl.getId());

        try {
            tCur.moveToLast();
            while (!tCur.isBeforeFirst()) {
                ETaskSync localTask = dbHelper.provideTaskSync(tCur, null);
                // This deletion happened during the run, so only its remote counterpart is hidden
                // from this run; the row itself is processed again next time.
                if (localTask.getLastChanged().getTimeInMillis() > syncStartDate.getTime()) {
                    if (tasks.size() > 0) {
                        for (int i = tasks.size() - 1; i >= 0; i--) {
                            if (tasks.get(i).getId().equals(localTask.getGoogleID())) {
                                tasks.remove(i);
                            }
                        }
                    }
                    tCur.moveToPrevious();
                    continue;
                }

                // A deleted task with no Google ID never reached the server, so only the local
                // cleanup below applies to it.
                if (localTask.getGoogleID() != null && localTask.getGoogleID().length() > 0) {
                    try {
                        tasksService.tasks().delete(tl.getGoogleId(), localTask.getGoogleID()).execute();
                    } catch (GoogleJsonResponseException e) {
                        // A 404 means the remote task is already gone. Any other error is retried
                        // once after renewing the token; a second failure escapes as an
                        // IOException and aborts the whole run.
                        if (e.getStatusCode() != HttpStatusCodes.STATUS_CODE_NOT_FOUND) {
                            refreshAuthToken(true);
                            tasksService.tasks().delete(tl.getGoogleId(), localTask.getGoogleID()).execute();
                        }
                    }
                    if (tasks.size() > 0) {
                        for (int i = tasks.size() - 1; i >= 0; i--) {
                            if (tasks.get(i).getId().equals(localTask.getGoogleID())) {
                                tasks.remove(i);
                            }
                        }
                    }
                }
                removeGeofences(localTask.getPlaceReminder());
                dbHelper.deleteTask(localTask.getId(), true);
                tCur.moveToPrevious();
            }
        } finally {
            tCur.close();
        }
    }

    /**
     * Appends, depth-first, each task whose parent is parentId, each followed at once by its own
     * descendants. For oldTasks A, B (parent A) and C (parent B), the call for A's id appends B
     * and then C. Because oldTasks is sorted by position, siblings keep their remote order. Each
     * call scans the whole list.
     */
    private void collectChildTasks(List<Task> oldTasks, List<Task> newTasks, String parentId) {
        for (Task t: oldTasks) {
            if ((t.getParent() != null) && (t.getParent().equals(parentId))) {
                newTasks.add(t);
                collectChildTasks(oldTasks, newTasks, t.getId());
            }
        }
    }

    /**
     * Downloads every task of the list by following nextPageToken until it is null; each page
     * request is retried once after a token renewal on any IOException. The tasks are then sorted
     * by position string and rebuilt parent-first through collectChildTasks. Only tasks that can
     * be reached from a root appear in the result, and the one-based positions used in
     * syncTasksOfList refer to this order.
     */
    private ArrayList<Task> fetchGoogleTasks(final EListSync tl) throws IOException
    {
        String pageToken = null;
        com.google.api.services.tasks.model.Tasks ts;
        ArrayList<Task> taskItems = new ArrayList<>();

        do {
            try {
                ts = tasksService.tasks().list(tl.getGoogleId()).setPageToken(pageToken).execute();
            } catch (IOException e) {
                refreshAuthToken(true);
                ts = tasksService.tasks().list(tl.getGoogleId()).setPageToken(pageToken).execute();
            }
            // A null response ends paging as if there were no further page.
            if (ts != null) {
                pageToken = ts.getNextPageToken();
                if ((ts.getItems() != null) && (ts.getItems().size() > 0)) {
                    taskItems.addAll(ts.getItems());
                }
            } else {
                pageToken = null;
            }
        } while (pageToken != null);

        // Positions are compared as plain strings with String.compareTo, that is,
        // lexicographically.
        Collections.sort(taskItems, new Comparator<Task>() {
            @Override
            public int compare(Task o1, Task o2) {
                return (o1.getPosition().compareTo(o2.getPosition()));
            }
        });

// create new ArrayList with correct parent/nested order (parent first - nested after)
        ArrayList<Task> taskItemsTmp = new ArrayList<>(taskItems.size());
        // A task with a null or empty parent is a root; the children of each root are appended
        // right after it.
        for (Task item: taskItems) {
            if ((item.getParent() == null) || (item.getParent().equals(""))) {
                taskItemsTmp.add(item);
                collectChildTasks(taskItems, taskItemsTmp, item.getId());
            }
        }
        return taskItemsTmp;
    }

    /**
     * Resolves a remote task to a local one in three stages. First, an exact Google ID match.
     * Second, an unlinked local task, not edited since the run started, whose content, position
     * and parent all match. Otherwise a new, unsaved ETaskSync is built from the remote fields and
     * appended to lList, so later lookups in the same pass find it; callers must persist it. The
     * new object's lastChanged is a fixed 1970 date (month index 1 is February), which keeps it
     * older than syncStartDate and lastSyncDate.
     */
    private ETaskSync findOrCreateLocalTask(Task gTask, List<ETaskSync> lList, long listID) {
        ETaskSync result = null;

        for (ETaskSync t: lList) {
            if (gTask.getId().equals(t.getGoogleID())) {
                result = t;
                break;
            }
        }
        if (result == null) {
            for (ETaskSync t: lList) {
                if ((t.getLastChanged().getTimeInMillis() > syncStartDate.getTime())) {
                    continue;
                }
                if (contentsMatch(t, gTask) && parentsMatch(t, gTask)) {
                    if ((t.getGoogleID() == null) || (t.getGoogleID().length() == 0)) {
                        result = t;
                        break;
                    }
                }
            }
            if (result == null) { // still null, then create new
                result = new ETaskSync(null, null);
                result.setLastChanged(new GregorianCalendar(1970, 1,1));
                result.setSubject(gTask.getTitle());
                result.setNotes(gTask.getNotes());
                if (gTask.getDue() != null) {
                    GregorianCalendar gc = new GregorianCalendar();
                    // Subtracting the zone offset reads the remote instant's UTC wall-clock time
                    // as local time. For a UTC+3 zone, 00:00 UTC becomes 21:00 UTC of the previous
                    // day, which is 00:00 local on the same calendar date.
                    gc.setTimeInMillis(gTask.getDue().getValue() - gc.getTimeZone().getOffset(gTask.getDue().getValue()));
                    result.setDueTime(gc);
                    result.setEnableDueTime(false);
                } else {
                    result.setDueTime(null);
                }
                if (gTask.getStatus().equals(STATUS_COMPLETED)) {
                    result.setCompletion((byte) 100);
                } else {
                    result.setCompletion((byte) 0);
                }
                result.setListID(listID);
                lList.add(result);
            }
        }

        return result;
    }

    // set renew to true if your current authToken doesn't work
    private boolean refreshAuthToken(boolean renew) {
        if (renew || (credential.getSelectedAccountName() == null)) { // just in case
            SharedPreferences settings = context.getSharedPreferences("todo_preference", Context.MODE_PRIVATE);
            String accName = settings.getString("td_pref_key_account", null);
            if (TextUtils.isEmpty(accName)) {
                return false;
            } else {
                credential.setSelectedAccountName(accName);
            }
        }
        try {
            authToken = credential.getToken();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } catch (GoogleAuthException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Reachability probe: opens a TCP connection to GoogleApiHost.probeAddress() with a 1500 ms
     * timeout and closes it again. Any IOException, including the timeout, gives false. The
     * connect blocks, and Android rejects network calls on the main thread, so this belongs on a
     * worker thread, as in performSync.
     */
    public static boolean isGoogleApiAvailable() {
        try {
            Socket sock = new Socket();
            SocketAddress sockaddr;
            sockaddr = GoogleApiHost.probeAddress();
            sock.connect(sockaddr, 1500);
            sock.close();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Linear search by database id. The position is then taken with list.indexOf, which scans the
     * list a second time; the result is -1 when no element has the id.
     */
    private static int indexOfTaskById(long id, List<ETaskSync> list) {
        for (ETaskSync t : list) {
            if (t.getId().longValue() == id) {
                return list.indexOf(t);
            }
        }
        return -1;
    }

    /**
     * Only reports whether an active network is connected. performSync still probes the API host,
     * because a connected network may not reach it.
     */
    private static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Compares hierarchy position. Two roots match. Two tasks with parents match only when the
     * local parent's Google ID equals the remote parent id, so a local parent that has no Google
     * ID never matches. An empty remote parent string counts as a parent here, unlike in
     * fetchGoogleTasks.
     */
    private boolean parentsMatch(final ETaskSync lTask, Task rTask) {

        if (lTask.getParent() != null) {
            if (rTask.getParent() == null) {
                return false;
            } else {
                if ((lTask.getParent().getGoogleID() == null) ||
                        !lTask.getParent().getGoogleID().equals(rTask.getParent())) {
                    return false;
                }
            }
        } else {
            if (rTask.getParent() != null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a depth-first ordered list with parent and child links from a task cursor, one
     * nesting level per pass. Pass 0 takes rows with a null parent_id and inserts each at the
     * front while walking backwards, so the roots keep cursor order. Each later pass takes rows
     * whose parent is already present and inserts them right after that parent. Cursor rows R1, R2
     * and C (parent R1) give [R1, R2] and then [R1, C, R2]. The loop stops at the first pass that
     * adds nothing, so rows whose parent never appears are left out.
     */
    public static List<ETaskSync> listFromCursor(Cursor tCur, DBTasksHelper mdbAdapter) {
        List<ETaskSync> result = new ArrayList<>();
        int ccursorLevel = 0;
        int count;
        do {
            // Every pass rescans the whole cursor from the last row, skipping rows that are
            // already in the result.
            tCur.moveToLast();
            count = 0;
            while (!tCur.isBeforeFirst()) {
                if (indexOfTaskById(tCur.getLong(tCur.getColumnIndexOrThrow("_id")), result) == -1) {
                    if (((ccursorLevel == 0) && tCur.isNull(tCur.getColumnIndexOrThrow("parent_id")))
                        ||
                        ((ccursorLevel > 0)
                            && (indexOfTaskById(tCur.getLong(tCur.getColumnIndexOrThrow("parent_id")), result) != -1)
                    )) {
                        ETaskSync task = mdbAdapter.provideTaskSync(tCur, null);
                        // The admission check above guarantees the parent is already in the result
                        // for levels above zero, so the lookup finds the parent and the two are
                        // linked both ways.
                        if (task.getParentID() > 0) {
                            task.setParent(result.get(indexOfTaskById(task.getParentID(), result)));
                            task.getParent().getChildren().add(task);
                        }
                        if (ccursorLevel == 0) {
                            result.add(0, task);
                        } else {
                            result.add(indexOfTaskById(tCur.getLong(tCur.getColumnIndexOrThrow("parent_id")), result) + 1, task);
                        }
                        count++;
                    }
                }
                tCur.moveToPrevious();
            }
            ccursorLevel++;
        } while (count > 0);
        return result;
    }

    /**
     * Decides whether a local and a remote task are identical: title; notes, with null and empty
     * treated as equal; due date by calendar day; completion against status; and position string.
     * Because position is compared, a task that was only moved does not match.
     */
    private boolean contentsMatch(final ETaskSync lTask, Task rTask) {

        if (!lTask.getSubject().equals(rTask.getTitle())) {
            return false;
        }
        if ((lTask.getNotes() != null) && (lTask.getNotes().length() > 0)) {
            if (!lTask.getNotes().equals(rTask.getNotes())) {
                return false;
            }
        } else {
            if ((rTask.getNotes() != null) && (rTask.getNotes().length() > 0)) {
                return false;
            }
        }
        if (rTask.getDue() != null) {
            if (lTask.getDueTime() == null) {
                return false;
            } else {
                // The remote instant is truncated to local midnight. The local due time is shifted
                // forward by its zone offset and then truncated the same way. At UTC+3, a local
                // due of 00:00 becomes 00:00 UTC, read as 03:00 local and truncated to 00:00. A
                // remote due of 00:00 UTC on that date truncates to the same value, so the two
                // match.
                Calendar gc = new GregorianCalendar();
                gc.setTimeInMillis(rTask.getDue().getValue());
                gc.set(Calendar.HOUR_OF_DAY, 0);
                gc.set(Calendar.MINUTE, 0);
                gc.set(Calendar.SECOND, 0);
                gc.set(Calendar.MILLISECOND, 0);
                Calendar gc2 = new GregorianCalendar();
                gc2.setTimeInMillis(lTask.getDueTime().getTimeInMillis() + lTask.getDueTime().getTimeZone().getOffset(lTask.getDueTime().getTimeInMillis()));
                gc2.set(Calendar.HOUR_OF_DAY, 0);
                gc2.set(Calendar.MINUTE, 0);
                gc2.set(Calendar.SECOND, 0);
                gc2.set(Calendar.MILLISECOND, 0);
                if (gc.getTimeInMillis() != gc2.getTimeInMillis()) {
                    return false;
                }
            }
        } else {
            if (lTask.getDueTime() != null) {
                return false;
            }
        }
        // Completion matches only when both sides agree: local 100 with remote "completed", or any
        // other local percentage with any other status.
        if (((lTask.getCompletion() == 100) != rTask.getStatus().equals(STATUS_COMPLETED))) {
            return false;
        }

        if (rTask.getPosition() != null) {
            if (lTask.getGooglePos() == null) {
                return false;
            }
            if (!rTask.getPosition().equals(lTask.getGooglePos())) {
                return false;
            }
        } else {
            if (lTask.getGooglePos() != null) {
                return false;
            }
        }

        return true;
    }

    /**
     * Recursive counterpart of the root loop in syncTasksOfList. For each remote task whose parent
     * is pid, it finds or creates the local task, links it if it is unlinked, saves it, and then
     * descends into that task's children. It returns the next free index, so subtrees are numbered
     * depth-first. Starting at 2 with children B (which has child C) and D, B gets 2, C gets 3, D
     * gets 4, and 5 is returned. The counter advances for linked tasks too, but only newly linked
     * tasks are given an index.
     */
    private int syncChildTasks(List<Task> tasks, List<ETaskSync> lList, String pid, long listID, int startIndex) {
        int lastIndex = startIndex;
        Task t;
        ETaskSync localTask;

        for (int i = 0; i < tasks.size(); i++) {
            t = tasks.get(i);
            // Remote tasks with an empty or missing title are never mirrored locally.
            if (t.getTitle() == null || t.getTitle().length() == 0) {
                continue;
            }

            if ((t.getParent() != null) && (t.getParent().equals(pid))) {
                boolean newTask = false;
                localTask = findOrCreateLocalTask(t, lList, listID);
                // Tasks that were already linked were handled by the local-to-remote pass; only
                // newly linked tasks are written here.
                if ((localTask.getGoogleID() == null) || (localTask.getGoogleID().equals(""))) {
                    localTask.setGoogleId(t.getId());
                    localTask.setGooglePos(t.getPosition());
                    localTask.setIndex(lastIndex);
                    newTask = true;
                }
                if (newTask) {
                    // A row that already exists is updated and its link stored; an object created
                    // by findOrCreateLocalTask has no id and is inserted through addTask instead.
                    if ((localTask.getId() != null) && (localTask.getId() > 0)) {
                        dbHelper.updateTask(localTask, false);
                        dbHelper.updateTaskGoogleData(localTask.getId(), localTask.getGoogleID(), localTask.getGooglePos());
                    } else {
                        dbHelper.addTask(localTask, true);
                    }
                }
                lastIndex++;
                lastIndex = syncChildTasks(tasks, lList, t.getId(), listID, lastIndex);
            }
        }
        return lastIndex;
    }

    /**
     * One full sync run, executed on the worker thread; synchronized, so runs on one instance
     * never overlap. The run goes ahead only when the API host answers, READ_CONTACTS is granted
     * and an account name is stored; otherwise inProgress is cleared and it returns. Lists are
     * synced before the tasks of each list, and then the end and re-sync messages are posted. Each
     * exit path clears inProgress, and dbHelper is released in the finally block.
     */
    private synchronized void performSync(boolean commitOnly) {
        if (isGoogleApiAvailable()) {

            if (dbHelper != null) dbHelper = null;
            dbHelper = DBTasksHelper.getInstance(context);

            try {
                if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                    SharedPreferences settings = context.getSharedPreferences("todo_preference", Context.MODE_PRIVATE);
                    SharedPreferences.Editor prefEditor = settings.edit();
                    String accName = settings.getString("td_pref_key_account", null);
                    if ((accName == null) || (accName.length() == 0)) {
                        inProgress = false;
                        return;
                    }

                    // A missing preference reads as 0, meaning this account has never completed a
                    // sync.
                    lastSyncDate = new Date(settings.getLong("td_pref_key_last_sync_date", 0));
                    if (lastSyncDate.getTime() == 0) {
                        // On a first sync nothing is linked yet, so remote data must be pulled;
                        // deletion markers and all list and task Google IDs are cleared, so every
                        // row is matched afresh by content or title.
                        commitOnly = false;
                        //initial synchronization
                        if (lastSyncDate.getTime() == 0) {
                            // clear all first
                            dbHelper.clearDeletedLists();
                            dbHelper.clearListsGoogleId();
                            dbHelper.clearDeletedTasks();
                            dbHelper.clearTasksGoogleId();
                        }
                    }

                    // Taken before any network call. Rows edited after this moment belong to the
                    // next run.
                    syncStartDate = new Date();

                    // OAuth scope granting read and write access to Google Tasks.
                    Collection<String> scopes = Collections.singleton("https://www.googleapis.com/auth/tasks");

                    credential = GoogleAccountCredential.usingOAuth2(context, scopes);
                    credential.setSelectedAccountName(accName);

                    // If no token can be obtained, the run ends before MSG_START, so listeners see
                    // neither start nor stop nor end.
                    if (authToken == null) {
                        if (!refreshAuthToken(false)) {
                            inProgress = false;
                            return;
                        }
                    }

                    // Все в порядке, начинаем синхронизацию
                    handler.sendEmptyMessage(MSG_START);

                    transport = AndroidHttp.newCompatibleTransport();
                    // The service uses the root URL from GoogleApiHost.rootUrl, given the
                    // library's default, and the application name from resources.
                    tasksService = new Tasks.Builder(AndroidHttp.newCompatibleTransport(), GsonFactory.getDefaultInstance(), credential)
                            .setRootUrl(GoogleApiHost.rootUrl(Tasks.DEFAULT_ROOT_URL)).setApplicationName(context.getString(R.string.app_name)).build();

                    Cursor listCur = dbHelper.fetchAllTaskLists();

                    try {
                        // Lists are reconciled first, so each local list has its Google ID before
                        // its tasks are synced; syncTasksOfList skips lists that are still
                        // unlinked.
                        syncTaskLists(commitOnly);

                        // update task list of all synced lists
                        listCur.moveToFirst();
                        while (!listCur.isAfterLast()) {
                            EListSync tl = dbHelper.provideListSync(listCur);
                            syncTasksOfList(commitOnly, tl);
                            listCur.moveToNext();
                        }
                        // The last-sync time only advances when every list finished without an
                        // IOException. After a failure, the next run still treats edits since the
                        // previous successful run as pending.
                        prefEditor.putLong("td_pref_key_last_sync_date", new GregorianCalendar().getTimeInMillis());

                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        listCur.close();
                        // Runs even after a failure: the account name is recorded and the editor
                        // applied, so the last-sync time is saved only when it was put above.
                        prefEditor.putString("td_pref_key_last_sync_account", credential.getSelectedAccountName());
                        prefEditor.apply();
                    }

                    // Хватит, работы на сегодня окончены
                    handler.sendEmptyMessage(MSG_STOP);

                    // Commit-only runs report through MSG_END_COMMIT, so the listener receives
                    // onEnd(true).
                    if (!commitOnly) {
                        handler.sendEmptyMessage(MSG_END);
                    } else {
                        handler.sendEmptyMessage(MSG_END_COMMIT);
                    }

                    // inProgress is cleared before the re-sync is posted, so the handler's sync()
                    // call starts a new run instead of queuing once more.
                    inProgress = false;
                    if (resyncPending) {
                        handler.sendEmptyMessage(MSG_RESYNC);
                    } else {
                        // No re-run was requested, so a leftover full-sync request flag is
                        // dropped.
                        commitOnlyPending = false;
                    }

                } else {
                    inProgress = false;
                }

            } catch (Exception e) {
                // Unchecked failures clear the flag, so later sync() calls are not stuck queuing,
                // and then propagate out of the worker thread.
                inProgress = false;
                throw e;
            } finally {
                dbHelper = null;
            }
        } else {
            inProgress = false;
        }
    }

    /**
     * Reconciles the tasks of one linked list in a fixed order. It fetches the remote tasks
     * parent-first, pushes local deletions, and loads the local tasks depth-first. It then walks
     * the local tasks to insert, update, move or delete remote tasks, or to take remote edits. On
     * a full sync it finally creates or links local rows for unmatched remote tasks and corrects
     * local parent links.
     */
    private void syncTasksOfList(final boolean commitOnly, final EListSync tl)
            throws IOException {

        if ((tl.getGoogleId() == null) || (tl.getGoogleId().length() == 0)) { // cant' sync to google
            return;
        }

        List<ETaskSync> lList;
        Task t;
        ETaskSync localTask;
        ArrayList<Task> tasks;

        // The fetch comes first so that deleteRemovedTasks can prune the result before it is
        // compared with local rows.
        tasks = fetchGoogleTasks(tl);

        deleteRemovedTasks(tasks, tl);

        // Loaded after the deletions were purged, so deleted rows do not take part in the passes
        // below; listFromCursor puts parents before their children.
        Cursor tCur = dbHelper.fetchAllTasks(tl.getId(), 5);
        lList = listFromCursor(tCur, dbHelper);
        tCur.close();

        List<ETaskSync> newTasks = new ArrayList<>(lList.size());

        // Rows edited after the run started are skipped here. Unlinked ones are removed from lList
        // before the remote-to-local pass; linked ones stay, so they are still found by Google ID.
        for (ETaskSync l: lList) {
            if ((l.getLastChanged().getTimeInMillis() > syncStartDate.getTime())) {
                if ((l.getGoogleID() == null) || (l.getGoogleID().length() == 0)) {
                    newTasks.add(l);
                }
                continue;
            }

            // After the scan, i is the one-based position of the match in the parent-first remote
            // order (a match at the third element gives 3), or tasks.size() when nothing matches.
            // It is later compared with the local index to detect moves.
            t = null;
            int i = 0;
            for (Task rTask: tasks) {
                i++;
                if (rTask.getId().equals(l.getGoogleID())) {
                    t = rTask;
                    break;
                }
            }

            if ((l.getGoogleID() == null) || (l.getGoogleID().length() <= 0)) { // new
                // On a full sync, an unlinked local task first adopts a remote task with the same
                // content, position and parent, so no duplicate is created; it is inserted only
                // when no such task exists. A commit-only run takes the branch below instead.
                if (!commitOnly) {
                    t = null;
                    for (Task rTask: tasks) {
                        if (contentsMatch(l, rTask) && parentsMatch(l, rTask)) {
                            t = rTask;
                            break;
                        }
                    }
                    if (t == null) {
                        t = new Task();
                        t.setTitle(l.getSubject());
                        t.setNotes(l.getNotes());
                        if (l.getDueTime() != null) {
                            // Inverse of the conversion in findOrCreateLocalTask: adding the zone
                            // offset turns the local wall-clock time into the same digits in UTC,
                            // and the DateTime carries a zero offset. At UTC+3, 00:00 local (21:00
                            // UTC the day before) becomes 00:00 UTC on the local date.
                            long duetime = l.getDueTime().getTimeInMillis()
                                    + l.getDueTime().getTimeZone().getOffset(l.getDueTime().getTimeInMillis());
                            t.setDue(new DateTime(duetime, 0));
                        } else {
                            t.setDue(null);
                        }
                        if (l.getCompletion() == 100) {
                            t.setStatus(STATUS_COMPLETED);
                        } else {
                            t.setStatus(STATUS_NEEDS_ACTION);
                            t.setCompleted(null);
                        }

                        // The insert is placed under the linked parent and after the remote copy
                        // of the local predecessor, when those have Google IDs. Because lList is
                        // parent-first, a parent inserted earlier in this loop already carries its
                        // new Google ID, through the shared parent object.
                        try {
                            Tasks.TasksOperations.Insert insert =
                                    tasksService.tasks().insert(tl.getGoogleId(), t);
                            if (l.getParent() != null) {
                                if (!TextUtils.isEmpty(l.getParent().getGoogleID())) {
                                    insert.setParent(l.getParent().getGoogleID());
                                }
                            }
                            ETask prevTask = dbHelper.getPreviousTask(l, true);
                            if (prevTask != null) {
                                if (!TextUtils.isEmpty(prevTask.getGoogleID())) {
                                    insert.setPrevious(prevTask.getGoogleID());
                                }
                            }
                            // The server's response replaces t, so the id and position it assigned
                            // are the ones stored below.
                            t = insert.execute();
                        } catch (IOException e) {
                            refreshAuthToken(true);
                            Tasks.TasksOperations.Insert insert =
                                    tasksService.tasks().insert(tl.getGoogleId(), t);
                            if (l.getParent() != null) {
                                if (!TextUtils.isEmpty(l.getParent().getGoogleID())) {
                                    insert.setParent(l.getParent().getGoogleID());
                                }
                            }
                            ETask prevTask = dbHelper.getPreviousTask(l, true);
                            if (prevTask != null) {
                                if (!TextUtils.isEmpty(prevTask.getGoogleID())) {
                                    insert.setPrevious(prevTask.getGoogleID());
                                }
                            }
                            try {
                                t = insert.execute();
                            } catch (GoogleJsonResponseException e1) {
                                throw e1;
                            }
                        }
                    }
                    // Whether the remote task was adopted or inserted, its id and position are
                    // written back, which links the row for later runs.
                    if (t != null) {
                        l.setGoogleId(t.getId());
                        l.setGooglePos(t.getPosition());
                        dbHelper.updateTaskGoogleData(l.getId(), l.getGoogleID(), l.getGooglePos());
                    }

                } else {
                    // Commit-only run: only tasks changed locally since the last sync are
                    // inserted, with no content matching. Here the parent is set whenever its
                    // Google ID is non-null, and the predecessor's ID is passed whenever a
                    // predecessor exists.
                    if (l.getLastChanged().getTimeInMillis() > lastSyncDate.getTime()) {
                        t = new Task();
                        t.setTitle(l.getSubject());
                        t.setNotes(l.getNotes());
                        if (l.getDueTime() != null) {
                            long duetime = l.getDueTime().getTimeInMillis()
                                    + l.getDueTime().getTimeZone().getOffset(l.getDueTime().getTimeInMillis());
                            t.setDue(new DateTime(duetime, 0));
                        } else {
                            t.setDue(null);
                        }
                        if (l.getCompletion() == 100) {
                            t.setStatus(STATUS_COMPLETED);
                        } else {
                            t.setStatus(STATUS_NEEDS_ACTION);
                            t.setCompleted(null);
                        }

                        try {
                            Tasks.TasksOperations.Insert insert =
                                    tasksService.tasks().insert(tl.getGoogleId(), t);
                            if (l.getParent() != null) {
                                if (l.getParent().getGoogleID() != null) {
                                    insert.setParent(l.getParent().getGoogleID());
                                }
                            }
                            ETask prevTask = dbHelper.getPreviousTask(l, true);
                            if (prevTask != null) {
                                insert.setPrevious(prevTask.getGoogleID());
                            }
                            t = insert.execute();
                        } catch (IOException e) {
                            refreshAuthToken(true);
                            Tasks.TasksOperations.Insert insert =
                                    tasksService.tasks().insert(tl.getGoogleId(), t);
                            if (l.getParent() != null) {
                                if (l.getParent().getGoogleID() != null) {
                                    insert.setParent(l.getParent().getGoogleID());
                                }
                            }
                            ETask prevTask = dbHelper.getPreviousTask(l, true);
                            if (prevTask != null) {
                                insert.setPrevious(prevTask.getGoogleID());
                            }
                            t = insert.execute();
                        }
                        l.setGoogleId(t.getId());
                        l.setGooglePos(t.getPosition());
                        // A row without a database id is inserted rather than updated.
                        if ((l.getId() != null) && (l.getId() > 0)) {
                            dbHelper.updateTaskGoogleData(l.getId(), l.getGoogleID(), l.getGooglePos());
                        } else {
                            dbHelper.addTask(l, true);
                        }
                    }
                }

            } else { // local has google id
                // A linked task that is missing from the fetched remote tasks is treated as
                // deleted remotely and removed locally, together with its geofences; this also
                // happens on commit-only runs.
                if (t == null) {
                    removeGeofences(l.getPlaceReminder());
                    dbHelper.deleteTask(l.getId(), true);
                } else {
                    // Something differs: content, parent, or position in the parent-first order.
                    // Whether the local task changed after the last sync picks the direction.
                    if (!contentsMatch(l, t) || !parentsMatch(l, t) || (i != l.getIndex())) {
                        // Local is newer, so content, parent and position are pushed.
                        if (l.getLastChanged().getTimeInMillis() > lastSyncDate.getTime()) {
                            if (!contentsMatch(l, t)) {
                                t.setTitle(l.getSubject());
                                t.setNotes(l.getNotes());
                                if (l.getDueTime() != null) {
                                    long duetime = l.getDueTime().getTimeInMillis()
                                            + l.getDueTime().getTimeZone().getOffset(l.getDueTime().getTimeInMillis());
                                    t.setDue(new DateTime(duetime, 0));
                                } else {
                                    t.setDue(null);
                                }
                                if (l.getCompletion() == 100) {
                                    t.setStatus(STATUS_COMPLETED);
                                } else {
                                    t.setStatus(STATUS_NEEDS_ACTION);
                                    t.setCompleted(null);
                                }

                                try {
                                    // The updated resource replaces t. On a 404 the error is
                                    // swallowed and t keeps the locally built values.
                                    t = tasksService.tasks().update(tl.getGoogleId(), t.getId(), t).execute();
                                } catch (GoogleJsonResponseException e) {
                                    if (e.getStatusCode() != HttpStatusCodes.STATUS_CODE_NOT_FOUND) {
                                        refreshAuthToken(true);
                                        t = tasksService.tasks().update(tl.getGoogleId(), t.getId(), t).execute();
                                    }
                                }
                            }

                            // The Google ID of the task returned by getPreviousTask becomes the
                            // anchor for a move; it is null when there is no such task or it is
                            // unlinked.
                            String previous = null;
                            ETask prevTask = dbHelper.getPreviousTask(l, true);
                            if (prevTask != null) {
                                previous = prevTask.getGoogleID();
                            }
                            // no move is needed if the predecessor already stands right before the remote task
                            boolean indexChanged = (i != l.getIndex());
                            // prevIndex counts one-based up to the predecessor. When it equals i -
                            // 1, the remote order already agrees and no move is needed; a task at
                            // i = 5 whose predecessor is found at 4 stays put. Without a
                            // predecessor, the local parent's position is checked the same way.
                            if (indexChanged) {
                                boolean found = false;
                                int prevIndex = 0;
                                if (previous != null) {
                                    for (Task tr : tasks) {
                                        prevIndex++;
                                        if (tr.getId().equals(previous)) {
                                            found = true;
                                            break;
                                        }
                                    }
                                    if (found) {
                                        if (prevIndex == (i - 1)) {
                                            indexChanged = false;
                                        }
                                    }
                                } else {
                                    if (l.getParent() != null) {
                                        for (Task tr : tasks) {
                                            prevIndex++;
                                            if (!tr.getId().equals("")) {
                                                if (tr.getId().equals(l.getParent().getGoogleID())) {
                                                    found = true;
                                                    break;
                                                }
                                            }
                                        }
                                        if (found) {
                                            if (prevIndex == (i - 1)) {
                                                indexChanged = false;
                                            }
                                        }
                                    }
                                }
                            }
                            // A move is sent when the position has to change, or when the two
                            // parents differ and the local parent, if any, already has a Google
                            // ID. A local parent without a Google ID suppresses the parent-based
                            // move, because there is no remote parent to name.
                            if (((l.getParent() != null) || (t.getParent() != null))
                                    && !((l.getParent() != null) && (l.getParent().getGoogleID() == null))
                                    && ((l.getParent() == null) || !(l.getParent().getGoogleID().equals(t.getParent())))||indexChanged)
                            {
                                String parentID = null;
                                if (l.getParent() != null) {
                                    parentID = l.getParent().getGoogleID();
                                }
                                // Parent and previous are set only when they are non-empty, so an
                                // absent value leaves that parameter off the move request.
                                try {
                                    Tasks.TasksOperations.Move move = tasksService.tasks().move(tl.getGoogleId(), t.getId());
                                    if (!TextUtils.isEmpty(parentID)) {
                                        move.setParent(parentID);
                                    }
                                    if (!TextUtils.isEmpty(previous)) {
                                        move.setPrevious(previous);
                                    }
                                    move.execute();
                                } catch (GoogleJsonResponseException e) {
                                    if (e.getStatusCode() != HttpStatusCodes.STATUS_CODE_NOT_FOUND) {
                                        refreshAuthToken(true);
                                        Tasks.TasksOperations.Move move = tasksService.tasks().move(tl.getGoogleId(), t.getId());
                                        if (!TextUtils.isEmpty(parentID)) {
                                            move.setParent(parentID);
                                        }
                                        if (prevTask != null) {
                                            move.setPrevious(prevTask.getGoogleID());
                                        }
                                        try {
                                            move.execute();
                                        } catch (GoogleJsonResponseException e1) {

                                        }
                                    }
                                }
                            }
                        } else {
                            // Remote is newer, and only on a full sync: content differences are
                            // copied into the row together with the remote index and position. A
                            // difference only in parent is corrected later by the parent pass.
                            if (!commitOnly) {
                                if (!contentsMatch(l, t)) {
                                    l.setSubject(t.getTitle());
                                    l.setNotes(t.getNotes());
                                    l.setIndex(i);
                                    if (t.getDue() != null) {
                                        GregorianCalendar gc = new GregorianCalendar();
                                        // Same UTC-to-local reading of the due instant as in
                                        // findOrCreateLocalTask.
                                        gc.setTimeInMillis(t.getDue().getValue() - gc.getTimeZone().getOffset(t.getDue().getValue()));
                                        l.setDueTime(gc);
                                        l.setEnableDueTime(false);
                                    } else {
                                        l.setDueTime(null);
                                    }
                                    if (t.getStatus().equals(STATUS_COMPLETED)) {
                                        l.setCompletion((byte) 100);
                                    } else {
                                        l.setCompletion((byte)0);
                                    }
                                    l.setGooglePos(t.getPosition());
                                    dbHelper.updateTask(l, true);
                                    dbHelper.updateTaskGoogleData(l.getId(), l.getGoogleID(), l.getGooglePos());
                                }

                            }
                        }
                    }
                }
            }
        }
        for (ETaskSync nt : newTasks) {
            lList.remove(nt);
        }

        // Remote-to-local pass, run only on a full sync. lastIndex starts at 1 to match the
        // one-based positions used above, and syncChildTasks carries it through each subtree.
        if ((tasks.size() > 0) && !commitOnly) {
            int lastIndex = 1;
            // create new local tasks, or map google tasks to new local tasks (in some cases)
            for (int i = 0; i < tasks.size(); i++) {
                t = tasks.get(i);
                if (t.getTitle() == null || t.getTitle().length() == 0) {
                    continue;
                }
                // Only roots are handled here; their descendants are mapped through syncChildTasks
                // right after each root, so the local indices follow the parent-first order.
                if ((t.getParent() == null) || (t.getParent().equals(""))) {
                    boolean newTask = false;
                    localTask = findOrCreateLocalTask(t, lList, tl.getId());
                    // Tasks that are already linked keep their rows; only newly linked or newly
                    // created tasks get an index and are saved.
                    if ((localTask.getGoogleID() == null) || (localTask.getGoogleID().equals(""))) {
                        localTask.setGoogleId(t.getId());
                        localTask.setGooglePos(t.getPosition());
                        localTask.setIndex(lastIndex);
                        newTask = true;
                    }
                    if (newTask) {
                        if ((localTask.getId() != null) && (localTask.getId() > 0)) {
                            dbHelper.updateTask(localTask, true);
                            dbHelper.updateTaskGoogleData(localTask.getId(), localTask.getGoogleID(), localTask.getGooglePos());
                        } else {
                            dbHelper.addTask(localTask, true);
                        }
                    }
                    lastIndex++;

                    // and now map child tasks
                    lastIndex = syncChildTasks(tasks, lList, t.getId(), tl.getId(), lastIndex);
                }
            }

            // now we should update parent id
            for (int i = 0; i < tasks.size(); i++) {
                // Parent pass: each linked local task whose parent differs from the remote one is
                // given the local row of the remote parent, found by Google ID.
                t = tasks.get(i);
                if (t.getTitle() == null || t.getTitle().length() == 0) {
                    continue;
                }
                localTask = null;
                for (ETaskSync l: lList) {
                    if (t.getId().equals(l.getGoogleID())) {
                        localTask = l;
                        break;
                    }
                }
                if (localTask != null) {
                    if (!parentsMatch(localTask, t)) {
                        ETaskSync parentTask = null;
                        if (t.getParent() != null) {
                            for (ETaskSync l: lList) {
                                if (t.getParent().equals(l.getGoogleID())) {
                                    parentTask = l;
                                    break;
                                }
                            }
                        }

                        // The remote parent is applied only when the local task has not changed
                        // since the last sync, or on a first sync, so a local re-parenting that is
                        // still waiting to be pushed is not overwritten.
                        if (localTask.getLastChanged().getTimeInMillis() < lastSyncDate.getTime()
                                || lastSyncDate.getTime() == 0) {
                            if (parentTask != null && parentTask.getId() != null) {
                                localTask.setParentID(parentTask.getId());
                            } else {
                                // -1 is stored when the remote task has no parent or its parent
                                // has no local row in lList.
                                localTask.setParentID(-1);
                            }
                            // Rows without a database id are not updated here.
                            if (localTask.getId() != null) {
                                dbHelper.updateTask(localTask, false);
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Reconciles task lists in three stages. First, locally deleted lists are deleted remotely and
     * purged. Next, each local list is checked: linked lists get their titles reconciled or are
     * deleted when gone remotely, and unlinked lists are mapped by title or created. Last, remote
     * lists with no local counterpart are added locally. Lists edited after the run started are
     * skipped in each stage.
     */
    private void syncTaskLists(final boolean commitOnly) throws IOException {
        com.google.api.services.tasks.model.TaskLists tls = null;
        ArrayList<TaskList> lListGTasks = new ArrayList<>();
        String pageToken = null;
        Cursor listCur;

        do {
            // A commit-only run makes no list request: tls stays null and the fetched list stays
            // empty, which sends linked lists to the per-list get branch and lets unlinked lists
            // be created only when they were changed since the last sync.
            if (!commitOnly) {
                try {
                    tls = tasksService.tasklists().list().setPageToken(pageToken).execute();
                } catch (IOException e) {
                    refreshAuthToken(true);
                    tls = tasksService.tasklists().list().setPageToken(pageToken).execute();
                }
            }
            if (tls != null) {
                pageToken = tls.getNextPageToken();
                if (tls.getItems() != null) {
                    lListGTasks.addAll(tls.getItems());
                }
            } else {
                pageToken = null;
            }
        } while (pageToken != null);

        EListSync tl;

        // Deleted lists are walked from last to first. Those deleted during the run are left for
        // the next run. The rest have their remote copy deleted when linked and are removed from
        // the fetched lists, so the final stage does not add them back; then they are purged
        // locally.
        listCur = dbHelper.fetchDeletedTaskLists();
        try {
            listCur.moveToLast();
            while (!listCur.isBeforeFirst()) {
                tl = dbHelper.provideListSync(listCur);

                if (tl.getUpdated().getTime() > syncStartDate.getTime()) {
                    listCur.moveToPrevious();
                    continue;
                }

                if (tl.getGoogleId() != null && tl.getGoogleId().length() > 0) {
                    try {
                        tasksService.tasklists().delete(tl.getGoogleId()).execute();
                    } catch (GoogleJsonResponseException e) {
                        // A 404 means the remote list is already gone. Any other error is retried
                        // once, and a failure of that retry is swallowed.
                        if (e.getStatusCode() != HttpStatusCodes.STATUS_CODE_NOT_FOUND) {
                            refreshAuthToken(true);
                            try {
                                tasksService.tasklists().delete(tl.getGoogleId()).execute();
                            } catch (GoogleJsonResponseException e1) {

                            }
                        }
                    }
                    if (lListGTasks.size() > 0) {
                        for (int i = lListGTasks.size() - 1; i >= 0; i--) {
                            if (lListGTasks.get(i).getId().equals(tl.getGoogleId())) {
                                lListGTasks.remove(i);
                            }
                        }
                    }
                }

                dbHelper.deleteList(tl.getId(), true, true);
                listCur.moveToPrevious();
            }
        } finally {
            listCur.close();
        }


        listCur = dbHelper.fetchAllTaskLists();
        try {
            listCur.moveToFirst();
            while (!listCur.isAfterLast()) {
                tl = dbHelper.provideListSync(listCur);
                // Lists edited during the run are left untouched until the next run.
                if (tl.getUpdated().getTime() > syncStartDate.getTime()) {
                    listCur.moveToNext();
                    continue;
                }
                com.google.api.services.tasks.model.TaskList li = null;
                if (tl.getGoogleId() != null && tl.getGoogleId().length() > 0) {
                    //updating google list
                    if (lListGTasks.size() > 0) {
                        for (TaskList tlcur : lListGTasks) {
                            if (tlcur.getId().equals(tl.getGoogleId())) {
                                li = tlcur;
                                break;
                            }
                        }
                        if (li == null) {
                            dbHelper.deleteList(tl.getId(), true, true);
                        } else {
                            if (!li.getTitle().equals(tl.getTitle())) {
                                if (tl.getUpdated().getTime() > lastSyncDate.getTime()) {
                                    li.setTitle(tl.getTitle());
                                    try {
                                        tasksService.tasklists().update(li.getId(), li).execute();
                                    } catch (GoogleJsonResponseException e) {
                                        if (e.getStatusCode() != HttpStatusCodes.STATUS_CODE_NOT_FOUND) {
                                            refreshAuthToken(true);
                                            tasksService.tasklists().update(li.getId(), li).execute();
                                        }
                                    }
                                } else {
                                    tl.setTitle(li.getTitle());
                                    // The stored timestamp is set to one millisecond before
                                    // syncStartDate, so the list is not taken as edited during
                                    // this run by the checks that follow.
                                    tl.setUpdated(new Date(syncStartDate.getTime() - 1));
                                    dbHelper.updateList(tl, false);
                                }
                            }
                        }
                    } else {
                        if (tl.getUpdated().getTime() > lastSyncDate.getTime()) {
                            try {
                                li = tasksService.tasklists().get(tl.getGoogleId()).execute();
                            } catch (GoogleJsonResponseException e) {
                                if (e.getStatusCode() != HttpStatusCodes.STATUS_CODE_NOT_FOUND) {
                                    refreshAuthToken(true);
                                    li = tasksService.tasklists().get(tl.getGoogleId()).execute();
                                } else {
                                    li = null;
                                }
                            }
                            if (li != null) {
                                li.setTitle(tl.getTitle());
                                try {
                                    tasksService.tasklists().update(li.getId(), li).execute();
                                } catch (GoogleJsonResponseException e) {
                                    if (e.getStatusCode() != HttpStatusCodes.STATUS_CODE_NOT_FOUND) {
                                        refreshAuthToken(true);
                                        tasksService.tasklists().update(li.getId(), li).execute();
                                    }
                                }
                            }
                        }
                    }

                } else {
                    //creating or mapping new google task lists
                    if (lListGTasks.size() == 0) {
                        if (tl.getUpdated().getTime() > lastSyncDate.getTime()) {
                            li = new com.google.api.services.tasks.model.TaskList();
                            li.setTitle(tl.getTitle());
                            try {
                                li = tasksService.tasklists().insert(li).execute();
                            } catch (IOException e) {
                                refreshAuthToken(true);
                                li = tasksService.tasklists().insert(li).execute();
                            }
                            tl.setGoogleId(li.getId());
                            dbHelper.updateList(tl, false);
                        }
                    } else {
                        for (TaskList tlcur : lListGTasks) {
                            // Matching is by equal title, or, for the local list with id 0, by
                            // being first in the fetched order. A local list 0 facing remote lists
                            // [Y, Z] maps to Y and takes the title Y below.
                            if (tlcur.getTitle().equals(tl.getTitle()) || (lListGTasks.indexOf(tlcur) == 0 && tl.getId() == 0)) {
                                li = tlcur;
                                break;
                            }
                        }
                        // No remote list matched, so a new one is created and the response
                        // supplies its Google ID.
                        if (li == null) {
                            li = new com.google.api.services.tasks.model.TaskList();
                            li.setTitle(tl.getTitle());
                            try {
                                li = tasksService.tasklists().insert(li).execute();
                            } catch (IOException e) {
                                refreshAuthToken(true);
                                li = tasksService.tasklists().insert(li).execute();
                            }
                        }
                        if (tl.getId() == 0) {
                            tl.setTitle(li.getTitle());
                        }
                        tl.setGoogleId(li.getId());
                        dbHelper.updateList(tl, false);
                    }
                }
                listCur.moveToNext();
            }
        } finally {
            listCur.close();
        }
        // Every fetched remote list without a local list of the same Google ID is linked to an
        // unlinked local list of equal title that was not edited during the run, or else to a new
        // EListSync. Either way it is passed to addList. The cursor is rescanned for every remote
        // list.
        if (lListGTasks.size() > 0) {
            listCur = dbHelper.fetchAllTaskLists();
            try {
                for (com.google.api.services.tasks.model.TaskList li: lListGTasks) {
                    listCur.moveToFirst();
                    tl = null;
                    while (!listCur.isAfterLast()) {
                        EListSync ltl = dbHelper.provideListSync(listCur);
                        if (li.getId().equals(ltl.getGoogleId())) {
                            tl = ltl;
                            break;
                        }
                        listCur.moveToNext();
                    }
                    if (tl == null) {
                        listCur.moveToFirst();
                        while (!listCur.isAfterLast()) {
                            EListSync ltl = dbHelper.provideListSync(listCur);
                            if ((ltl.getUpdated().getTime() > syncStartDate.getTime())) {
                                listCur.moveToNext();
                                continue;
                            }
                            if (li.getTitle().equals(ltl.getTitle())) {
                                if ((ltl.getGoogleId() == null) || (ltl.getGoogleId().length() == 0)) {
                                    tl = ltl;
                                    break;
                                }
                            }
                            listCur.moveToNext();
                        }
                        if (tl == null) {
                            tl = new EListSync(null, null);
                            tl.setTitle(li.getTitle());
                        }
                        tl.setGoogleId(li.getId());
                        dbHelper.addList(tl, true);
                    }
                }
            } finally {
                listCur.close();
            }
        }
    }

    /**
     * Linear search by Google ID. googleId must not be null, because equals is called on it.
     */
    private ETaskSync findLocalTaskByGoogleId(String googleId, List<ETaskSync> list) {
        for (ETaskSync t : list) {
            if (googleId.equals(t.getGoogleID())) {
                return t;
            }
        }
        return null;
    }

    /**
     * Does nothing for null or empty input. Otherwise it asks GeofenceService to remove the given
     * place reminders. The action is set to a random number as text, so no two of these intents
     * have the same action.
     */
    public void removeGeofences(ArrayList<PlaceReminder> pr) {
        if (pr == null) {
            return;
        }
        if (pr.size() <= 0) {
            return;
        }
        Intent intent = new Intent(context, GeofenceService.class);
        intent.setAction(String.valueOf(Math.random()));
        intent.putExtra("action", GeofenceService.Action.REMOVE);
        intent.putExtra("geofence", pr);
        context.startService(intent);
    }

    /**
     * Entry point. It does nothing without a connected network. During a run it only queues a
     * re-run, and commitOnlyPending records whether any queued request asked for a full sync:
     * sync(true) followed by sync(false) leaves it true, so the replay runs a full sync. Otherwise
     * it marks a run as active and starts performSync on a new thread.
     */
    public void sync(final boolean commitOnly) {
        if (!isNetworkAvailable(context)) {
            return;
        }
        if (inProgress) {
            resyncPending = true;
            commitOnlyPending = (commitOnlyPending || !commitOnly);
            return;
        }
        inProgress = true;
        new Thread() {
            @Override
            public void run() {
                performSync(commitOnly);
            }
        }.start();
    }
}
