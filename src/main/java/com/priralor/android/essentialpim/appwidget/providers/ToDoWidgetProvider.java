package com.priralor.android.essentialpim.appwidget.providers;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.android.vending.billing.IInAppBillingService;
import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.activities.EpimMainActivity;
import com.priralor.android.essentialpim.activities.UpgradeActivity;
import com.priralor.android.essentialpim.appwidget.activities.ToDoWidgetConfigActivity;
import com.priralor.android.essentialpim.appwidget.services.ToDoListViewService;
import com.priralor.android.essentialpim.managers.ProManager;
import com.priralor.android.essentialpim.managers.WidgetsManager;
import com.priralor.android.essentialpim.receivers.ReminderReceiver;
import com.priralor.android.todo.database.DBTasksHelper;
import com.priralor.android.todo.fragments.ToDoPreferenceFragment;
import com.priralor.android.todo.models.EList;
import com.priralor.android.todo.models.ETask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class ToDoWidgetProvider extends AppWidgetProvider {

    private static final String LOG_TAG = "ToDoWidgetProvider";
    /**
     * Action of every click broadcast built in buildUpdate; onReceive uses it to tell them apart
     * from system widget broadcasts.
     */
    public static final String ACTION = "TODO_ACTION";
    /**
     * Only the RGB parts of these colours are used; buildUpdate replaces their alpha with the
     * widget's transparency.
     */
    private static final int BLUE_COLOR = Color.parseColor("#0088FF");
    private static final int WHITE_COLOR = Color.parseColor("#FFFFFF");
    private static final int DARK_COLOR = Color.parseColor("#32363B");

    /**
     * super.onReceive dispatches the standard widget broadcasts, such as updates to onUpdate; only
     * broadcasts whose action equals ACTION are queued as work, with their extras intact.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        if (intent.getAction() != null && intent.getAction().equals(ACTION)) {
            UpdateService.enqueue(context, intent);
        }
    }

    /**
     * The ids travel in EXTRA_APPWIDGET_IDS and no EXTRA_APPWIDGET_ID is set, so
     * handleWidgetAction reads 0, the invalid id, and only redraws.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Intent intent = new Intent(context, UpdateService.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        UpdateService.enqueue(context, intent);
    }

    /**
     * Intent subclass with no added behaviour; buildUpdate uses it only for the add-task intent.
     */
    private static class Test extends Intent {
        public Test(Context packageContext, Class<?> cls) {super(packageContext, cls);}
    }

    /**
     * Each enqueued intent is handed to onHandleWork in turn on a worker thread, so the database
     * work and widget redraws stay off the main thread.
     */
    public static class UpdateService extends JobIntentService {
        public static final int JOB_ID = 1000; // unique job ID for this service.
        /**
         * Values of the OPERATION extra; PREV and NEXT are put by the arrow intents in
         * buildUpdate, and each value selects one branch of handleWidgetAction.
         */
        public static final int OPERATION_NEXT = 22;
        public static final int OPERATION_PREV = 11;
        public static final int OPERATION_CHANGE_TASK_COMPLETION = 33;
        public static final int OPERATION_OPEN_PREVIEW = 44;
        public static final int OPERATION_EXPAND = 55;
        /**
         * Values of the COMPELTION extra; any other value, including the -1 default, still writes
         * not-completed through changeCompletionTaskWithChildren but skips both follow-up
         * branches.
         */
        public static final int COMPLETED = 1;
        public static final int NOT_COMPLETED = 0;
        public static final String OPERATION = "operation";
        public static final String COMPELTION = "completion";
        public static final String TASK_ID = "task_id";
        /**
         * Set only once the billing connection delivers a binder; non-null tells onDestroy that it
         * must unbind.
         */
        private IInAppBillingService billingService;
        /**
         * Defaults to true; onCreate replaces it with ProManager's answer and sets it back to true
         * while billing is checked, so the upgrade label stays hidden until the billing callback
         * finds no pro purchase.
         */
        private boolean isPro = true;

        /**
         * All work shares JOB_ID, so the system queues it under one job.
         */
        static void enqueue(Context context, Intent work) {
            enqueueWork(context, UpdateService.class, JOB_ID, work);
        }

        /**
         * Ascending order by stored index, which both prev/next walks in handleWidgetAction rely
         * on.
         */
        private static int compareByIndex(EList item1, EList item2) {
            return Integer.compare(item1.getIndex(), item2.getIndex());
        }

        /**
         * Works out which widgets to redraw, applies the operation to the widget named in
         * EXTRA_APPWIDGET_ID, then redraws every widget in ids unless the operation opened an
         * activity.
         */
        private void handleWidgetAction(Intent intent) {
            AppWidgetManager widgetManager = AppWidgetManager.getInstance(this);
            int [] ids = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
            if (ids == null || ids.length == 0) {
                // no ids given: collect the widgets of both providers
                ComponentName thisWidgetComponentName = new ComponentName(this, ToDoWidgetProvider.class);
                ComponentName thisWidgetComponentName1 = new ComponentName(this, ToDoWidgetProvider1.class);
                int[] ids1 = widgetManager.getAppWidgetIds(thisWidgetComponentName);
                int[] ids2 = widgetManager.getAppWidgetIds(thisWidgetComponentName1);
                // Concatenates both providers' ids: for example [3,7] and [9] give [3,7,9], with
                // the second array copied from position ids1.length.
                ids = new int[ids1.length + ids2.length];
                for (int i = 0; i < ids1.length; i++) {
                    ids[i] = ids1[i];
                }
                for (int i = ids1.length; i < ids1.length + ids2.length; i++) {
                    ids[i] = ids2[i - ids1.length];
                }
            }
            // Cleared only by the preview branch, which launches an activity and leaves the
            // widgets as they are.
            boolean update = true;

            //this is our click listener, used to handle clicks on widget
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // getInt returns 0 when the extra is missing, and 0 equals INVALID_APPWIDGET_ID,
                // so plain update intents skip every operation.
                int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
                int operation = extras.getInt (OPERATION, -1);
                if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                    // The list id is stored as a string per widget; "0" means no list has been
                    // chosen yet.
                    Long list_id = Long.parseLong(ToDoWidgetConfigActivity.loadPref(getApplicationContext(), appWidgetId, "_widget_pref_key_list_id", "0"));

                    if (operation == OPERATION_CHANGE_TASK_COMPLETION) {
                        long taskId = extras.getLong (TASK_ID);
                        int changeCompletion = extras.getInt(COMPELTION, -1);
                        DBTasksHelper dbTasksHelper = DBTasksHelper.getInstance(this);
                        // Passes true only when COMPELTION equals COMPLETED, so a missing extra
                        // unchecks the task and its children.
                        dbTasksHelper.changeCompletionTaskWithChildren(taskId, changeCompletion == COMPLETED);
                        ETask dbTask = dbTasksHelper.getTask(taskId);
                        if (dbTask != null) {
                            if (changeCompletion == COMPLETED) {
                                // A non-zero recurrence type marks a task in a series: the next
                                // task is created, this task's recurrence type is set to 0 and
                                // saved, and ReminderReceiver is notified.
                                if (dbTask.getRecurrence().getType() != 0) {
                                    dbTasksHelper.createNextTaskFromSeries(dbTask);
                                    dbTask.getRecurrence().setType(0);
                                    dbTasksHelper.updateTask(dbTask, true);
                                    sendReminderBroadcast();
                                }
                                WidgetsManager.updateCalendarWidgets(getApplicationContext());
                            } else if (changeCompletion == NOT_COMPLETED) {
                                if (changeCompletion == NOT_COMPLETED) {
                                    // Reopening a task also updates its parent's completion, both
                                    // in the database and on the loaded task.
                                    dbTasksHelper.changeCompletionParentTask(dbTask.getParentID());
                                    dbTask.checkCompletionOfParent();
                                }
                            }
                        }
                        // Calendar widgets are refreshed after every completion change, including
                        // a second time on the completed path.
                        WidgetsManager.updateCalendarWidgets(getApplicationContext());
                    } else if (operation == OPERATION_OPEN_PREVIEW) {
                        // Opens the task preview through the main activity's launch_activity
                        // extra; NEW_TASK is required because a service has no activity task to
                        // start into.
                        Intent intentMain = new Intent(this, EpimMainActivity.class);
                        intentMain.putExtra("launch_activity", "PreviewTaskActivity");
                        intentMain.putExtra("task_id", extras.getLong("task_id"));
                        intentMain.setAction(Intent.ACTION_MAIN);
                        intentMain.addCategory(Intent.CATEGORY_LAUNCHER);
                        intentMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intentMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        this.startActivity(intentMain);
                        update = false;
                    } else if (operation == OPERATION_PREV || operation == OPERATION_NEXT) {
                        //get next list id
                        DBTasksHelper dbTasksHelper = DBTasksHelper.getInstance(this);
                        // Sorted by index so that each walk below can stop at the first match from
                        // its own end.
                        List<EList> allLists = dbTasksHelper.getAllLists();
                        Collections.sort(allLists, (item1, item2) -> compareByIndex(item1, item2));
                        // Index of the widget's current list; stays 0 when no list is stored or
                        // when the stored id matches no list.
                        int currentSelectedId = 0;
                        if (list_id != 0) {
                            for (int i = allLists.size() - 1; i >= 0; i--) {
                                if (allLists.get(i).getId().equals(list_id)) {
                                    currentSelectedId = allLists.get(i).getIndex();
                                    break;
                                }
                            }
                        }
                        // Keeps the current id if no list satisfies the walk's condition.
                        Long nextId = list_id;
                        if (operation == OPERATION_PREV) {
                            // Going back from index 0 wraps around: with indices 0,1,2 and current
                            // 0, the limit becomes 9998 and the walk from the end picks index 2.
                            if (currentSelectedId - 1 < 0) {
                                currentSelectedId = 9999;
                            }
                            for (int i = allLists.size() - 1; i >= 0; i--) {
                                if (allLists.get(i).getIndex() <= currentSelectedId - 1) {
                                    nextId = allLists.get(i).getId();
                                    break;
                                }
                            }
                        } else if (operation == OPERATION_NEXT) {
                            // Going forward past the last index wraps around: with indices 0,1,2
                            // and current 2, 2 < 3 sets the limit to 0 and the first list is
                            // picked.
                            if (allLists.get(allLists.size() - 1).getIndex() < currentSelectedId + 1) {
                                currentSelectedId = -1;
                            }
                            for (int i = 0; i < allLists.size(); i++) {
                                if (allLists.get(i).getIndex() >= currentSelectedId + 1) {
                                    nextId = allLists.get(i).getId();
                                    break;
                                }
                            }
                        }
                        // The new choice is saved before the redraw below, which reads it back in
                        // buildUpdate.
                        ToDoWidgetConfigActivity.savePref(getApplicationContext(), appWidgetId, "_widget_pref_key_list_id", String.valueOf(nextId));
                    } else if (operation == OPERATION_EXPAND) {
                        // Hands the row's task id to expandCollapseWidget; the redraw then
                        // notifies the list so that its rows are reloaded.
                        long taskId = extras.getLong(TASK_ID);
                        DBTasksHelper dbTasksHelper = DBTasksHelper.getInstance(this);
                        dbTasksHelper.expandCollapseWidget(taskId);
                    }
                }
            }

            // Each widget gets a fresh RemoteViews, and its list is told that its data changed so
            // the remote adapter reloads the rows.
            if (update) {
                final int N = ids.length;
                for (int i=0; i<N; i++) {
                    widgetManager.updateAppWidget(ids[i], buildUpdate(this, ids[i]));
                    widgetManager.notifyAppWidgetViewDataChanged(ids[i], R.id.widget_list);
                }
            }
        }

        /**
         * Broadcasts to ReminderReceiver with the string "0" under "operation"; sent after a
         * series task creates its next task.
         */
        private void sendReminderBroadcast(){
            Intent reminderIntent = new Intent(this, ReminderReceiver.class);
            reminderIntent.putExtra("operation", "0");
            sendBroadcast(reminderIntent);
        }

        /**
         * Builds the whole layout for one widget from its saved preferences: theme, transparency,
         * view type and list. It is also called from the billing callback.
         */
        public RemoteViews buildUpdate(Context context, int appWidgetId) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_todo_layout);

            SharedPreferences defValues = context.getSharedPreferences("epim_preference", Context.MODE_PRIVATE);
            String defaultThemeValue = defValues.getString(context.getString(R.string.key_theme), "0");
            Objects.requireNonNull(defaultThemeValue);

            // The app-wide theme string is the default for widgets without their own setting; a
            // value of 0 selects the dark body colour.
            boolean isDarkTheme = ToDoWidgetConfigActivity.loadPref(context, appWidgetId, "_widget_pref_key_theme", Integer.parseInt(defaultThemeValue)) == 0;
            int transparency = ToDoWidgetConfigActivity.loadPref(context, appWidgetId, "_widget_pref_key_transparency", 20);
            // Converts percent transparency to an alpha value: the default 20 gives
            // (100-20)*255/100 = 204, 0 gives 255, and 100 gives 0.
            int alpha = (100 - transparency) * 255 / 100;

            //header background with transparency
            views.setInt(R.id.widget_header, "setBackgroundColor", Color.argb(alpha, Color.red(BLUE_COLOR), Color.green(BLUE_COLOR), Color.blue(BLUE_COLOR)));

            // Consolidated view shows a fixed title with the arrows hidden; any other type shows
            // the one list chosen by the stored list id.
            int listTypeLists = ToDoWidgetConfigActivity.loadPref(context, appWidgetId, "_widget_pref_key_view_type", ToDoPreferenceFragment.TREE_VIEW);

            String title = "";
            boolean listsView = listTypeLists == ToDoPreferenceFragment.CONSOLIDATED_VIEW;
            if (listsView) {
                title = context.getString(R.string.tasks_widget_title);
                views.setViewVisibility(R.id.btn_prev, View.GONE);
                views.setViewVisibility(R.id.btn_next, View.GONE);
            } else {
                views.setViewVisibility(R.id.btn_prev, View.VISIBLE);
                views.setViewVisibility(R.id.btn_next, View.VISIBLE);
                Long list_id = Long.parseLong(ToDoWidgetConfigActivity.loadPref(context, appWidgetId, "_widget_pref_key_list_id", "0"));
                DBTasksHelper dbTasksHelper = DBTasksHelper.getInstance(context);
                List<EList> allAvailableLists = dbTasksHelper.getAllLists();
                // The arrows appear only when there are at least two lists to switch between.
                if (allAvailableLists.size() <= 1) {
                    views.setViewVisibility(R.id.btn_prev, View.GONE);
                    views.setViewVisibility(R.id.btn_next, View.GONE);
                } else {
                    views.setViewVisibility(R.id.btn_prev, View.VISIBLE);
                    views.setViewVisibility(R.id.btn_next, View.VISIBLE);
                }
                // A stored id of 0 shows the first list's title without saving it; a stored id
                // whose list no longer exists is replaced by the first list and saved.
                if (list_id != 0) {
                    EList list = dbTasksHelper.getList(list_id);
                    if (list != null) {
                        title = list.getTitle();
                    } else if (!allAvailableLists.isEmpty()) {
                        //saved list no longer exists: fall back to the first one
                        EList list1 = allAvailableLists.get(0);
                        list_id = list1.getId();
                        title = list1.getTitle();

                        ToDoWidgetConfigActivity.savePref(getApplicationContext(), appWidgetId, "_widget_pref_key_list_id", String.valueOf(list_id));
                    }
                } else if (!allAvailableLists.isEmpty()) {
                    title = allAvailableLists.get(0).getTitle();
                }
            }
            views.setTextViewText(R.id.lbl_title, title);

            // Each arrow broadcasts ACTION back to this provider with its operation and widget id;
            // the widget id is the request code, so each widget keeps its own pair of arrow
            // intents.
            if (!listsView) {
                Intent intentPrev = new Intent(context, ToDoWidgetProvider.class);
                intentPrev.putExtra(OPERATION, OPERATION_PREV);
                intentPrev.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                // The Uri is used to differentiate filterExtras in PendingIntent
                intentPrev.setData(Uri.parse(intentPrev.toUri(Intent.URI_INTENT_SCHEME)));
                intentPrev.setAction(ACTION);
                views.setOnClickPendingIntent(R.id.btn_prev, PendingIntent.getBroadcast(context, appWidgetId, intentPrev, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));
                Intent intentNext = new Intent(context, ToDoWidgetProvider.class);
                intentNext.putExtra(OPERATION, OPERATION_NEXT);
                intentNext.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                // The Uri is used to differentiate filterExtras in PendingIntent
                intentNext.setData(Uri.parse(intentNext.toUri(Intent.URI_INTENT_SCHEME)));
                intentNext.setAction(ACTION);
                views.setOnClickPendingIntent(R.id.btn_next, PendingIntent.getBroadcast(context, appWidgetId, intentNext, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));
            }

            // Opens task creation in the main activity; outside consolidated view, the widget's
            // list id is passed as tree_id.
            Intent addIntent = new Test(context, EpimMainActivity.class);
            addIntent.putExtra("launch_activity", "TaskEditActivity");
            addIntent.putExtra("operation", 0);
            if (!listsView) {
                Long list_id = Long.parseLong(ToDoWidgetConfigActivity.loadPref(context, appWidgetId, "_widget_pref_key_list_id", "0"));
                try {
                    addIntent.putExtra("tree_id", list_id);
                } catch (NumberFormatException nfe){
                }
            }
            addIntent.setAction(Intent.ACTION_MAIN);
            addIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            addIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            addIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // FLAG_CANCEL_CURRENT replaces any earlier matching PendingIntent with this request
            // code, so the extras always carry the list chosen now.
            views.setOnClickPendingIntent(R.id.add, PendingIntent.getActivity(context, appWidgetId, addIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE));

            Intent startEpim = new Intent(context, EpimMainActivity.class);
            startEpim.putExtra("launch_activity", "ToDoTree");
            startEpim.setAction(Intent.ACTION_MAIN);
            startEpim.addCategory(Intent.CATEGORY_LAUNCHER);
            startEpim.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startEpim.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The request code comes from the current time, truncated to int, so it normally
            // differs from the widget-id request codes used here.
            views.setOnClickPendingIntent(R.id.lbl_title, PendingIntent.getActivity(context, (int) System.currentTimeMillis(), startEpim, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE));

            int bacColor = isDarkTheme ? DARK_COLOR : WHITE_COLOR;
            views.setInt(R.id.widget_body, "setBackgroundColor", Color.argb(alpha, Color.red(bacColor), Color.green(bacColor), Color.blue(bacColor)));
            Intent listIntent = new Intent(context, ToDoListViewService.class);
            listIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // The Uri is used to differentiate filterExtras in PendingIntent
            listIntent.setData(Uri.parse(listIntent.toUri(Intent.URI_INTENT_SCHEME)));
            views.setRemoteAdapter(R.id.widget_list, listIntent);

            //This section makes it possible for items to have individualized behavior.
            // It does this by setting up a pending intent template.
            // Individuals items of a collection cannot set up their own pending intents,
            // instead, the collection as a whole sets up a pending intent template,
            // and the individual items set a filterExtra "fillInIntent" or operation requested,
            // to differentiate the onClick behavior of each item.

            //set list empty view
            views.setEmptyView(R.id.widget_list, R.id.txt_list_empty_view);

            //set pending intent template
            // This is how we can detect a click we opt to use for a particular item in our task list
            Intent onTaskCheckBoxClickedIntent = new Intent(context, ToDoWidgetProvider.class);
            onTaskCheckBoxClickedIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // The Uri is used to differentiate filterExtras in PendingIntent
            onTaskCheckBoxClickedIntent.setData(Uri.parse(onTaskCheckBoxClickedIntent.toUri(Intent.URI_INTENT_SCHEME)));
            onTaskCheckBoxClickedIntent.setAction(ACTION);

            // The system merges each row's fill-in extras into this template, which must be
            // mutable for that merge; handleWidgetAction then reads OPERATION, TASK_ID and
            // COMPELTION from the result.
            PendingIntent onTaskCheckBoxClickedPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, onTaskCheckBoxClickedIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            views.setPendingIntentTemplate(R.id.widget_list, onTaskCheckBoxClickedPendingIntent);

            // Without pro, the version label is shown and its button opens UpgradeActivity.
            if (isPro) {
                views.setViewVisibility(R.id.lbl_version, View.GONE);
            } else {
                views.setViewVisibility(R.id.lbl_version, View.VISIBLE);
                Intent upgradeIntent = new Intent(getApplicationContext(), UpgradeActivity.class);
                upgradeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                views.setOnClickPendingIntent(R.id.imb_version, PendingIntent.getActivity(context, appWidgetId, upgradeIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            }

            return views;
        }

        /**
         * Reads the pro status; when it is not pro, binds to the billing service only if exactly
         * one matching service resolves in the store package, and sets isPro to true in the
         * meantime.
         */
        @Override
        public void onCreate() {
            super.onCreate();

            isPro = ProManager.getInstanse(getApplicationContext()).isPro();
            if (!isPro && billingService == null) {
                isPro = true;
                PackageManager packageManager = getApplicationContext().getPackageManager();
                Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
                intent.setPackage("com.android.vending");
                List<ResolveInfo> services = packageManager.queryIntentServices(intent, 0);
                if (services != null && services.size() == 1) {
                    ServiceInfo serviceInfo = services.get(0).serviceInfo;
                    String packageName = serviceInfo.packageName;
                    String className = serviceInfo.name;
                    ComponentName component = new ComponentName(packageName, className);
                    Intent serviceIntent = new Intent();
                    serviceIntent.setComponent(component);
                    bindService(serviceIntent, billingConnection, BIND_AUTO_CREATE);
                }
            }
        }

        /**
         * Unbinds only after the connection has delivered a binder.
         */
        @Override
        public void onDestroy() {
            super.onDestroy();
            if (billingService != null) {
                unbindService(billingConnection);
            }
        }

        /**
         * Called on the worker thread for each enqueued intent.
         */
        @Override
        protected void onHandleWork(@NonNull Intent intent) {
            handleWidgetAction(intent);
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            return super.onStartCommand(intent, flags, startId);
        }

        /**
         * On connect, asks for owned in-app items (API version 3, type "inapp"). If the response
         * code is 0 and neither ProManager nor a "pro" item grants pro, every widget of both
         * providers is rebuilt with isPro false, which shows the upgrade label.
         */
        ServiceConnection billingConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName serviceName, IBinder service) {
                billingService = IInAppBillingService.Stub.asInterface(service);
                try {
                    Objects.requireNonNull(billingService);
                    Bundle ownedItems = billingService.getPurchases(3, getPackageName(), "inapp", null);

                    if (ownedItems.getInt("RESPONSE_CODE") == 0) {
                        ArrayList < String > purchaseDataList = Objects.requireNonNull(ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST"));
                        boolean isOneTimePurchased = purchaseDataList.contains("pro");
                        isPro = ProManager.getInstanse(getApplicationContext()).isPro();
                        if (!isPro && !isOneTimePurchased) {
                            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
                            ComponentName thisWidgetComponentName = new ComponentName(getApplicationContext(), ToDoWidgetProvider.class);
                            ComponentName thisWidgetComponentName1 = new ComponentName(getApplicationContext(), ToDoWidgetProvider1.class);
                            int[] ids1 = appWidgetManager.getAppWidgetIds(thisWidgetComponentName);
                            int[] ids2 = appWidgetManager.getAppWidgetIds(thisWidgetComponentName1);
                            int[] ids = new int[ids1.length + ids2.length];
                            for (int i = 0; i < ids1.length; i++) {
                                ids[i] = ids1[i];
                            }
                            for (int i = ids1.length; i < ids1.length + ids2.length; i++) {
                                ids[i] = ids2[i - ids1.length];
                            }

                            for (int widgetId : ids) {
                                RemoteViews remoteView = buildUpdate(getApplicationContext(), widgetId);
                                appWidgetManager.updateAppWidget(widgetId, remoteView);
                                appWidgetManager.notifyAppWidgetViewDataChanged(widgetId,  R.id.widget_list);
                            }
                        }
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Clears the binder when the service connection is lost.
                billingService = null;
            }
        };
    }

}
