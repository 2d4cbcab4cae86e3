/*
 * Drives the notes home-screen widget. The provider hands update requests, and clicks that carry
 * NOTE_ACTION, to a JobIntentService, which does the work off the main thread. The service's
 * processIntent applies the requested operation: open a note, move to the previous or next notes
 * tree, or expand or collapse a note. It then rebuilds each target widget with buildUpdate and
 * makes its list reload. buildUpdate reads per-widget preferences for transparency, theme and the
 * selected tree, and wires pending intents whose clicks come back to onReceive. Pro status, from
 * ProManager and for free users a billing query made in onCreate, decides whether the upgrade
 * button shows.
 */
package com.priralor.android.essentialpim.appwidget.providers;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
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

import androidx.core.app.JobIntentService;

import com.android.vending.billing.IInAppBillingService;
import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.activities.EpimMainActivity;
import com.priralor.android.essentialpim.activities.UpgradeActivity;
import com.priralor.android.essentialpim.appwidget.activities.NotesWidgetConfigureActivity;
import com.priralor.android.essentialpim.appwidget.services.NotesListViewService;
import com.priralor.android.essentialpim.managers.ProManager;
import com.priralor.android.notes.database.DBNotesHelper;
import com.priralor.android.notes.database.repository.TreeRepository;
import com.priralor.android.notes.models.Tree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NotesWidgetProvider extends AppWidgetProvider {

    public static final String ACTION = "NOTE_ACTION";

    /**
     * Pushes only the bare notes_widget layout, with no colors, click handlers or list adapter;
     * buildUpdate produces the fully wired views.
     */
    public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.notes_widget);    // Construct the RemoteViews object
        appWidgetManager.updateAppWidget(appWidgetId, views);                  // Instruct the widget manager to update the widget
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Drops the stored configuration of each removed widget, so preferences keyed by its id do
        // not linger.
        for (int widgetId : appWidgetIds) {
            NotesWidgetConfigureActivity.deleteConfig(context, widgetId);
        }
    }

    @Override
    public void onDisabled(Context context) {
    }

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class runs first so that standard widget broadcasts still reach onUpdate and
        // onDeleted; only NOTE_ACTION broadcasts from the arrows and list rows go on to the
        // service, with all their extras.
        super.onReceive(context, intent);
        if ((intent.getAction() != null) && (intent.getAction().equals(ACTION))) {
            UpdateWidgetService.enqueue(context, intent);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The ids travel as an array extra, so the service refreshes just these widgets.
        Intent updateWidgetServiceIntent = new Intent(context, UpdateWidgetService.class);
        updateWidgetServiceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        UpdateWidgetService.enqueue(context, updateWidgetServiceIntent);
    }

    /**
     * Runs all widget work in the background under the fixed JOB_ID. The OPERATION extra picks the
     * action, and the mIsPro and mService state lives for one service instance.
     */
    public static class UpdateWidgetService extends JobIntentService {
        public static final String OPERATION = "operation";
        public static final int OPERATION_OPEN = 100;
        public static final int OPERATION_PREV = 101;
        public static final int OPERATION_NEXT = 102;
        public static final int OPERATION_EXPAND = 103;
        public static final int JOB_ID = 2000;
        /**
         * Only the RGB parts of these colors are used; buildUpdate replaces the alpha with a value
         * derived from the widget's transparency setting.
         */
        private final int blueColor = Color.parseColor("#0088FF");
        private final int whiteColor = Color.parseColor("#FFFFFF");
        private final int darkColor = Color.parseColor("#32363B");

        private IInAppBillingService mService;
        /**
         * onCreate overwrites this before any work runs, and the billing callback may later set it
         * to false.
         */
        private boolean mIsPro = true;

        /**
         * Every enqueue uses the same JOB_ID, so provider updates and clicks are queued into one
         * job and handled one at a time.
         */
        static void enqueue(Context context, Intent work) {
            enqueueWork(context, UpdateWidgetService.class, JOB_ID, work);
        }

        /**
         * Handles a widget operation (open, previous/next tree, expand) and then
         * rebuilds the widgets, unless a note was opened.
         *
         * @param intent work intent with the widget ids and the operation extras
         */
        private void processIntent(Intent intent) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
            int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
            // Click broadcasts from buildUpdate carry only the single EXTRA_APPWIDGET_ID, not the
            // array, so in that case every widget of this provider is refreshed.
            if (appWidgetIds == null || appWidgetIds.length == 0) {
                // no ids given: use all widgets of this provider
                ComponentName dateTimeWidget = new ComponentName(this, NotesWidgetProvider.class);
                int appWidgetIdsSys[] = appWidgetManager.getAppWidgetIds(dateTimeWidget);
                appWidgetIds = new int[appWidgetIdsSys.length];
                for (int i = 0; i < appWidgetIdsSys.length; i++) {
                    appWidgetIds[i] = appWidgetIdsSys[i];
                }
            }

            boolean updateWidgets = true;
            Bundle extras = intent.getExtras();
            if (extras != null) {
                Long noteId;

                // A missing id reads as 0, which equals INVALID_APPWIDGET_ID, so plain update
                // intents skip every operation; a missing operation reads as -1, which matches no
                // branch.
                int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
                int operation = extras.getInt(UpdateWidgetService.OPERATION, -1);

                if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                    if (operation == UpdateWidgetService.OPERATION_OPEN) {
                        // The list template set in buildUpdate carries no note_id or operation, so
                        // these come from the fill-in intent of the clicked row.
                        noteId = extras.getLong("note_id");

                        Intent noteView = new Intent(this, EpimMainActivity.class);
                        noteView.putExtra("launch_activity", "NoteEditActivity");
                        noteView.putExtra("note_id", noteId);
                        noteView.putExtra("operation", 1);
                        noteView.setAction(Intent.ACTION_MAIN);
                        noteView.addCategory(Intent.CATEGORY_LAUNCHER);
                        noteView.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(noteView);
                        // The widgets are not rebuilt here, because the click only opens the note
                        // in the app.
                        updateWidgets = false;
                    } else if ((operation == UpdateWidgetService.OPERATION_PREV) || (operation == UpdateWidgetService.OPERATION_NEXT)) {
                        List<Tree> treeList = DBNotesHelper.getInstance(this).getTreeRepository().get();
                        // Sorting by index lets the scans below treat list position and index
                        // order as the same.
                        Collections.sort(treeList, (first, second) -> Integer.compare(first.getIndex(), second.getIndex()));
                        Long treeId = NotesWidgetConfigureActivity.loadSelectedListIdPref(getApplicationContext(), appWidgetId);
                        int index = 0;
                        // A stored id of 0 means no selection, and index stays 0. Otherwise the
                        // selected tree's index is found, and it also stays 0 if that tree no
                        // longer exists.
                        if (treeId != 0) {
                            for (int i = treeList.size() - 1; i >= 0; i--) {
                                if (treeList.get(i).getId().equals(treeId)) {
                                    index = treeList.get(i).getIndex();
                                    break;
                                }
                            }
                        }
                        // Picks the highest-indexed tree below the current one. At index 0 it
                        // wraps: index becomes 9999, so the scan takes the last tree. With indices
                        // 0,1,2, current 2 gives 1, and current 0 gives 2. If nothing matches,
                        // treeId is left unchanged.
                        if (operation == UpdateWidgetService.OPERATION_PREV) {
                            if (index - 1 < 0) {
                                index = 9999;
                            }
                            for (int i = treeList.size() - 1; i >= 0; i--) {
                                if (treeList.get(i).getIndex() <= index - 1) {
                                    treeId = treeList.get(i).getId();
                                    break;
                                }
                            }
                        } else {
                            // Picks the first tree above the current one, and wraps to the lowest
                            // when the current tree already has the top index. With indices 0,1,2,
                            // current 0 gives 1, and current 2 sets index to -1, which gives 0.
                            if (treeList.get(treeList.size() - 1).getIndex() < index + 1) {
                                index = -1;
                            }
                            for (int i = 0; i < treeList.size(); i++) {
                                if (treeList.get(i).getIndex() >= index + 1) {
                                    treeId = treeList.get(i).getId();
                                    break;
                                }
                            }
                        }
                        // Persisting the choice comes before the rebuild below, because
                        // buildUpdate reads the selection back from this preference.
                        NotesWidgetConfigureActivity.saveSelectedListIdPref(getApplicationContext(), appWidgetId, treeId);
                    } else if (operation == UpdateWidgetService.OPERATION_EXPAND) {
                        long noteIdExpand = extras.getLong("note_id");
                        DBNotesHelper dbNotesHelper = DBNotesHelper.getInstance(this);
                        // Only the stored expand state changes; the notifyAppWidgetViewDataChanged
                        // call below makes the list show it.
                        dbNotesHelper.getNoteRepository().expandCollapseWidget(noteIdExpand);
                    }
                }
            }
            // Both calls are needed. updateAppWidget replaces the header, colors and intents, and
            // notifyAppWidgetViewDataChanged makes the remote list adapter query its rows again.
            if (updateWidgets) {
                // Perform the operation on all the widgets for this AppWidget
                for (int appWidgetId : appWidgetIds) {
                    // Instruct the widget manager to update the widget
                    RemoteViews updateViews = buildUpdate(this, appWidgetId);
                    appWidgetManager.updateAppWidget(appWidgetId, updateViews);
                    appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_listview);
                }
            }
        }

        /**
         * Builds the complete view tree for one widget from its preferences and the notes
         * database. It may also write the selected-tree preference when the saved tree is missing.
         * The upgrade area depends on the current mIsPro.
         */
        public RemoteViews buildUpdate(Context context, int appWidgetId) {
            RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.notes_widget);

            int transparency = NotesWidgetConfigureActivity.loadTransparencyPref(context, appWidgetId);
            // The per-widget theme wins; otherwise the app-wide theme preference is parsed as an
            // int, defaulting to "0". Theme 0 is rendered dark.
            int theme = NotesWidgetConfigureActivity.loadPref(context, appWidgetId, "_widget_pref_key_theme",
                    Integer.parseInt(context.getSharedPreferences("epim_preference", Context.MODE_PRIVATE)
                            .getString(context.getString(R.string.preference_key_theme_key), "0")));
            boolean isDark = theme == 0;
            // Converts the transparency percentage into an alpha value. For example, 30 gives
            // (100-30)*255/100 = 178, 0 gives fully opaque 255, and 100 gives 0.
            int tranAlpha = (100 - transparency) * 255 / 100;
            updateViews.setInt(R.id.topLayout, "setBackgroundColor",
                    Color.argb(tranAlpha, Color.red(blueColor), Color.green(blueColor), Color.blue(blueColor)));

            int backgroundColor;
            if(isDark) {
                backgroundColor = darkColor;
            } else {
                backgroundColor = whiteColor;
            }
            updateViews.setInt(R.id.widgetLayout, "setBackgroundColor",
                    Color.argb(tranAlpha, Color.red(backgroundColor), Color.green(backgroundColor), Color.blue(backgroundColor)));

            Intent intentService;

            // notes tree
            Long treeId;
            String treeName;
            // load trees
            DBNotesHelper dbNotesHelper = DBNotesHelper.getInstance(context);
            TreeRepository treeRepository = dbNotesHelper.getTreeRepository();
            List<Tree> treeList = treeRepository.get();
            // With one tree or none there is nothing to cycle to, so both arrows are hidden.
            if (treeList.size() <= 1) {
                updateViews.setViewVisibility(R.id.arrowTreeLeft, View.GONE);
                updateViews.setViewVisibility(R.id.arrowTreeRight, View.GONE);
            } else {
                updateViews.setViewVisibility(R.id.arrowTreeLeft, View.VISIBLE);
                updateViews.setViewVisibility(R.id.arrowTreeRight, View.VISIBLE);
            }
            treeId = NotesWidgetConfigureActivity.loadSelectedListIdPref(context, appWidgetId);
            // Falls back to the first tree from the repository, which is unsorted here unlike in
            // processIntent, when nothing is selected or the saved tree no longer exists. It saves
            // that tree so later prev/next steps start from it.
            if (treeId != 0) {
                Tree tree = treeRepository.get(treeId);
                if (tree != null) {
                    treeName = tree.getTitle();
                } else {
                    treeId = treeList.get(0).getId();
                    treeName = treeList.get(0).getTitle();
                    NotesWidgetConfigureActivity.saveSelectedListIdPref(getApplicationContext(), appWidgetId, treeId);
                }
            } else {
                treeId = treeList.get(0).getId();
                treeName = treeList.get(0).getTitle();
                NotesWidgetConfigureActivity.saveSelectedListIdPref(getApplicationContext(), appWidgetId, treeId);
            }
            updateViews.setTextViewText(R.id.listName, treeName);

            // previous / next tree arrows
            intentService = new Intent(context, NotesWidgetProvider.class);
            intentService.putExtra(OPERATION, OPERATION_PREV);
            intentService.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // Previous and next share the request code appWidgetId, and extras do not make
            // PendingIntents distinct. Data built from the whole intent, including OPERATION,
            // keeps them apart; without it one arrow's intent would overwrite the other's.
            intentService.setData(Uri.parse(intentService.toUri(Intent.URI_INTENT_SCHEME)));
            intentService.setAction(ACTION);

            // FLAG_UPDATE_CURRENT refreshes the extras of an existing matching PendingIntent
            // instead of keeping stale ones.
            PendingIntent pIntentService = PendingIntent.getBroadcast(context, appWidgetId, intentService,
                    PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            updateViews.setOnClickPendingIntent(R.id.arrowTreeLeft, pIntentService);

            intentService = new Intent(context, NotesWidgetProvider.class);
            intentService.putExtra(OPERATION, OPERATION_NEXT);
            intentService.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            intentService.setData(Uri.parse(intentService.toUri(Intent.URI_INTENT_SCHEME)));
            intentService.setAction(ACTION);

            pIntentService = PendingIntent.getBroadcast(context, appWidgetId, intentService,
                    PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            updateViews.setOnClickPendingIntent(R.id.arrowTreeRight, pIntentService);

            // create new note

            Intent createNoteIntent = new Intent(context, EpimMainActivity.class);
            createNoteIntent.putExtra("launch_activity", "NoteEditActivity");
            createNoteIntent.putExtra("operation", 0);
            // The new note is created in the tree the widget currently shows. Operation is 0 here,
            // against 1 on the open-note path.
            createNoteIntent.putExtra("tree_id", treeId);
            createNoteIntent.setAction(Intent.ACTION_MAIN);
            createNoteIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            createNoteIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_NEW_TASK);

            // FLAG_CANCEL_CURRENT replaces this widget's earlier new-note intent, so the tree_id
            // always reflects the latest build.
            PendingIntent pNewNoteIntentService = PendingIntent.getActivity(context, appWidgetId, createNoteIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT |
                            PendingIntent.FLAG_IMMUTABLE);
            updateViews.setOnClickPendingIntent(R.id.newNote, pNewNoteIntentService);

            // open notes activity

            Intent mainIntent = new Intent(context, EpimMainActivity.class);
            mainIntent.putExtra("launch_activity", "NotesTreeActivity");

            mainIntent.setAction(Intent.ACTION_MAIN);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_NEW_TASK);

            // The request code comes from the current time cast to int, so each build makes a new
            // entry rather than matching an earlier one.
            PendingIntent pMainIntentService = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), mainIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT |
                            PendingIntent.FLAG_IMMUTABLE);
            updateViews.setOnClickPendingIntent(R.id.listName, pMainIntentService);

            // Specify the service to provide data for the collection widget.
            // Note that we need to
            // embed the appWidgetId via the data otherwise it will be ignored.
            intentService = new Intent(context, NotesListViewService.class);
            intentService.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            intentService.setData(Uri.parse(intentService.toUri(Intent.URI_INTENT_SCHEME)));
            updateViews.setRemoteAdapter(R.id.widget_listview, intentService);

            // Set the empty view to be displayed if the collection is empty. It
            // must be a sibling
            // view of the collection view.
            updateViews.setEmptyView(R.id.widget_listview, R.id.noteTextView);

            // note action

            Intent singleNoteIntent = new Intent(context, NotesWidgetProvider.class);
            singleNoteIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            singleNoteIntent.setData(Uri.parse(singleNoteIntent.toUri(Intent.URI_INTENT_SCHEME)));
            singleNoteIntent.setAction(ACTION);
            // The template must be mutable so that each row's fill-in extras can be merged into it
            // when the row is clicked.
            PendingIntent clickPI = PendingIntent.getBroadcast(context, appWidgetId, singleNoteIntent,
                    PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            updateViews.setPendingIntentTemplate(R.id.widget_listview, clickPI);

            // Hide or display upgrade button
            if (mIsPro) {
                updateViews.setViewVisibility(R.id.upgradeLayout, View.GONE);
            } else {
                updateViews.setViewVisibility(R.id.upgradeLayout, View.VISIBLE);

                Intent upgradeIntent = new Intent(getApplicationContext(), UpgradeActivity.class);
                upgradeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                PendingIntent pUpgradeIntentService = PendingIntent.getActivity(context,
                        appWidgetId,
                        upgradeIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT |
                                PendingIntent.FLAG_IMMUTABLE);
                updateViews.setOnClickPendingIntent(R.id.upgradeButton, pUpgradeIntentService);
            }

            return updateViews;
        }

        @Override
        public void onCreate() {
            super.onCreate();

            // mIsPro is set to true before binding, so builds made before the billing reply hide
            // the upgrade button; only the callback can turn it back off.
            mIsPro = ProManager.getInstanse(getApplicationContext()).isPro();

            // free version: check the purchases through the billing service
            if (!mIsPro && mService == null) {
                mIsPro = true;
                PackageManager packageManager = getApplicationContext().getPackageManager();
                Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
                serviceIntent.setPackage("com.android.vending");
                List<ResolveInfo> infos = packageManager.queryIntentServices(serviceIntent, 0);
                // Binds only when exactly one billing service resolves; otherwise no check happens
                // and mIsPro stays true.
                if (infos != null && infos.size() == 1) {
                    ServiceInfo serviceInfo = infos.get(0).serviceInfo;
                    ComponentName cn = new ComponentName(serviceInfo.packageName, serviceInfo.name);
                    Intent connectIntent = new Intent();
                    connectIntent.setComponent(cn);
                    bindService(connectIntent, billingConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();

            // mService is non-null only between connect and disconnect, so unbinding happens only
            // while a connection is live.
            if (mService != null) {
                unbindService(billingConnection);
            }
        }

        @Override
        protected void onHandleWork(Intent intent) {
            processIntent(intent);
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            return super.onStartCommand(intent, flags, startId);
        }

        /**
         * After binding, asks the billing service for owned in-app items. Only when ProManager
         * reports non-pro and no "pro" item is owned are all widgets rebuilt with the upgrade
         * button visible.
         */
        ServiceConnection billingConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                try {
                    Bundle ownedItems = mService.getPurchases(3, getPackageName(), "inapp", null);
                    int result = ownedItems.getInt("RESPONSE_CODE");
                    // Only a response code of 0 is acted on; any other code leaves mIsPro and the
                    // widgets as they were.
                    if (result == 0) {
                        ArrayList<String> purchaseDataList =
                                ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                        boolean isProInList = (purchaseDataList != null) && purchaseDataList.contains("pro");

                        // mIsPro is re-read from ProManager here, so the owned-item list affects
                        // only whether the rebuild runs, not the stored flag.
                        mIsPro = ProManager.getInstanse(getApplicationContext()).isPro();
                        if (!mIsPro && !isProInList) {
                            final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(
                                    getApplicationContext());

                            int[] mAppWidgetIds = appWidgetManager.getAppWidgetIds(
                                    new ComponentName(getApplicationContext(), NotesWidgetProvider.class));
                            for (int appWidgetId : mAppWidgetIds) {
                                RemoteViews updateViews = buildUpdate(getApplicationContext(), appWidgetId);

                                appWidgetManager.updateAppWidget(appWidgetId, updateViews);
                                appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId,
                                        R.id.widget_listview);
                            }
                        }
                    }

                } catch (RemoteException e) {
                    // A failed remote call only logs, and the widgets keep the optimistic pro
                    // state set in onCreate.
                    e.printStackTrace();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Clearing the binder makes onDestroy skip unbinding after the connection is lost.
                mService = null;
            }
        };
    }
}
