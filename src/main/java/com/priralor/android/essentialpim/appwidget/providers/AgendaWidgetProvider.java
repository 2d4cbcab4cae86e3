/*
 * Drives the agenda home-screen widget, pushing every redraw through UpdateService, a
 * JobIntentService that builds the RemoteViews on a background thread. onUpdate and option changes
 * sort each widget into a width bucket and enqueue a full redraw. A daily RTC alarm and the Today
 * button send ACTION broadcasts, which onReceive forwards to the same queue, and list row clicks
 * come back through a broadcast template. The alarm is armed in onEnabled, re-armed on clock or
 * time-zone changes, and cancelled in onDisabled. The service decides whether to show a trial
 * banner, first from ProManager and, when that reports no, from the in-app billing purchase list.
 */
package com.priralor.android.essentialpim.appwidget.providers;

import android.app.AlarmManager;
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
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.JobIntentService;

import com.android.vending.billing.IInAppBillingService;
import com.priralor.android.calendar.database.DBCalendarHelper;
import com.priralor.android.calendar.models.EEvent;
import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.activities.EpimMainActivity;
import com.priralor.android.essentialpim.activities.UpgradeActivity;
import com.priralor.android.essentialpim.appwidget.activities.AgendaWidgetConfigActivity;
import com.priralor.android.essentialpim.appwidget.services.AgendaListViewService;
import com.priralor.android.essentialpim.managers.ProManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class AgendaWidgetProvider extends AppWidgetProvider
{
    /**
     * The daily alarm, the Today button and the list click template all share this action string;
     * onReceive routes every broadcast carrying it to UpdateService.
     */
    public static final String ACTION = "CALENDAR_AGENDA_ACTION";
    private static final String logTag = "AgendaWidgetProvider";
    /**
     * Cached alarm PendingIntent. It is only set inside this instance, so each method that needs
     * it rebuilds it or looks it up while it is still null.
     */
    private PendingIntent alarmPendingIntent = null;
    private static final int accentColor = Color.parseColor("#0088FF");
    private static final int lightTextColor = Color.parseColor("#FFFFFF");
    private static final int darkBackgroundColor = Color.parseColor("#32363B");

    /**
     * Resizing changes the minimum width, so this one widget is redrawn through onUpdate to pick a
     * new width bucket and date format.
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions)
    {
        int[] taskWidgetId = new int[1];
        taskWidgetId[0] = appWidgetId;
        onUpdate(context, appWidgetManager, taskWidgetId);
    }

    @Override
    public void onDisabled(Context context)
    {
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // FLAG_NO_CREATE returns the existing alarm PendingIntent with this action and request
        // code 0. It returns null when none was ever registered, in which case there is nothing to
        // cancel.
        if (alarmPendingIntent == null)
        {
            Intent intent = new Intent(context, AgendaWidgetProvider.class);
            intent.setAction(ACTION);
            alarmPendingIntent = PendingIntent.getBroadcast(context, 00, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        }
        if (alarmPendingIntent != null)
            am.cancel(alarmPendingIntent);
    }

    @Override
    public void onEnabled(Context context)
    {
        // The trigger time is today's 00:00:01 moved back one day: at 14:30 on some day it becomes
        // 00:00:01 of the day before. That start is already past, so AlarmManager fires at once
        // and then every 24 hours near midnight, refreshing the date header. RTC does not wake a
        // sleeping device.
        GregorianCalendar now = new GregorianCalendar();
        now.set(Calendar.HOUR_OF_DAY, 00);
        now.set(Calendar.MINUTE, 00);
        now.set(Calendar.SECOND, 01);
        now.set(Calendar.MILLISECOND, 00);
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if (alarmPendingIntent != null)
            am.cancel(alarmPendingIntent);
        Intent intent = new Intent(context, AgendaWidgetProvider.class);
        intent.setAction(ACTION);
        if (alarmPendingIntent == null)
        {
            // Request code 0 and the ACTION match the lookup in onDisabled, which lets that method
            // find and cancel this alarm.
            alarmPendingIntent = PendingIntent.getBroadcast(context, 00, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        am.setRepeating(AlarmManager.RTC,
                now.getTimeInMillis() - AlarmManager.INTERVAL_DAY,
                AlarmManager.INTERVAL_DAY, alarmPendingIntent);
        super.onEnabled(context);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if (action != null)
        {
            // A manual clock or time-zone change shifts local midnight, so the repeating alarm is
            // cancelled and registered again with the same start rule as in onEnabled.
            if (action.equalsIgnoreCase(Intent.ACTION_TIMEZONE_CHANGED)
                    || action.equalsIgnoreCase(Intent.ACTION_TIME_CHANGED))
            {
                try {
                    GregorianCalendar now = new GregorianCalendar();
                    now.set(Calendar.HOUR_OF_DAY, 00);
                    now.set(Calendar.MINUTE, 00);
                    now.set(Calendar.SECOND, 01);
                    now.set(Calendar.MILLISECOND, 00);
                    AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                    if (alarmPendingIntent != null)
                        am.cancel(alarmPendingIntent);
                    Intent update = new Intent(context, AgendaWidgetProvider.class);
                    update.setAction(ACTION);
                    if (alarmPendingIntent == null)
                    {
                        alarmPendingIntent = PendingIntent.getBroadcast(context, 00, update, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    }
                    am.setRepeating(AlarmManager.RTC,
                            now.getTimeInMillis() - AlarmManager.INTERVAL_DAY,
                            AlarmManager.INTERVAL_DAY, alarmPendingIntent);
                }
                catch (SecurityException e)
                {
                    // A SecurityException from AlarmManager is only logged, and the broadcast
                    // still reaches super.onReceive.
                    e.printStackTrace();
                }
            }
            else if (action.equals(ACTION))
            {
                // The incoming intent is queued unchanged, so its extras reach onHandleWork. The
                // plain daily alarm carries none and therefore triggers a full redraw.
                UpdateService.enqueue(context, intent);
            }
        }

        // The superclass still dispatches the standard widget broadcasts to onUpdate, onEnabled,
        // onDisabled and the other callbacks.
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        Intent updateIntent = new Intent(context, UpdateService.class);
        int[] infoCustoms = new int[appWidgetIds.length];
        for (int i = 0; i < appWidgetIds.length; i++)
        {
            Bundle myOptions = appWidgetManager.getAppWidgetOptions(appWidgetIds[i]);
            // Width buckets feed the date format in buildUpdate: up to 165 gives 0, up to 240
            // gives 1, and anything wider gives 2. For example, a minimum width of 200 lands in
            // bucket 1.
            if (myOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH) <= 165)
                infoCustoms[i] = 0;
            else if (myOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH) <= 240)
                infoCustoms[i] = 1;
            else
                infoCustoms[i] = 2;
        }
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        // customInfo runs parallel to the id array, index for index.
        updateIntent.putExtra("customInfo", infoCustoms);
        UpdateService.enqueue(context, updateIntent);
    }

    public static class UpdateService extends JobIntentService
    {
        /**
         * JobIntentService requires the same job id on every enqueue for this service class.
         */
        public static final int JOB_ID = 4000;
        static void enqueue(Context context, Intent work)
        {
            enqueueWork(context, UpdateService.class, JOB_ID, work);
        }

        // operations
        public static final String OPERATION = "operation";
        /**
         * These codes are read from the OPERATION extra in onHandleWork. Any other value,
         * including the -1 default, leads to a full redraw.
         */
        public static final int OPERATION_TODAY = 33;
        public static final int OPERATION_OPEN_PREVIEW = 44;

        /**
         * Builds the complete view for one widget id: header, date label, buttons, list adapter
         * and trial banner. info is the width bucket 0, 1 or 2 that selects the date format.
         */
        public RemoteViews buildUpdate(Context context, int appWidgetId, int info)
        {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_agenda);

            SharedPreferences prefs = context.getSharedPreferences(
                    "epim_preference", Context.MODE_PRIVATE);

            String globalTheme = prefs.getString(context.getString(R.string.theme_key), "0");
            // The per-widget theme falls back to the global one, and like the global value it must
            // be numeric.
            int theme = AgendaWidgetConfigActivity.loadPref(context, appWidgetId, "_widget_pref_key_theme", Integer.parseInt(globalTheme));
            final boolean themeLight = (theme == 0);

            int transparency = AgendaWidgetConfigActivity.loadPref(context, appWidgetId, "_widget_pref_key_transparency", 20);
            boolean showToday = AgendaWidgetConfigActivity.loadPref(context, appWidgetId, "_widget_pref_key_shw_today", false);

            // Transparency is a percentage turned into an alpha byte. The default 20 gives 80 *
            // 255 / 100 = 204, 0 gives 255, and 100 gives 0.
            int alpha = (100 - transparency) * 255 / 100;
            remoteViews.setInt(R.id.header, "setBackgroundColor",
                    Color.argb(alpha, Color.red(accentColor), Color.green(accentColor), Color.blue(accentColor)) );

            GregorianCalendar now = new GregorianCalendar();
            int flag = DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE;
            // Bucket 0 abbreviates both weekday and month, bucket 1 abbreviates only the weekday,
            // and bucket 2 keeps the full names.
            if (info == 0)
                flag = DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_ABBREV_MONTH;
            else if (info == 1)
                flag = DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_WEEKDAY;
            String formatAgenda = DateUtils.formatDateTime(context, now.getTimeInMillis(), flag);
            // Only the first character of the formatted date is upper-cased; the rest keeps the
            // locale's casing.
            String firstLetter = formatAgenda.substring(0,1).toUpperCase();
            formatAgenda = firstLetter+formatAgenda.substring(1);
            remoteViews.setTextViewText(R.id.day_label, formatAgenda);

            Intent addIntent = new Intent(context, EpimMainActivity.class);
            addIntent.putExtra("launch_activity", "EventEditActivity");
            addIntent.putExtra("operation", "add_task");
            addIntent.setAction(Intent.ACTION_MAIN);
            addIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            addIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The widget id as request code keeps this apart from the open-agenda intent below,
            // which differs only in extras and would otherwise cancel it when built in the same ms.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId,
                    addIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            remoteViews.setOnClickPendingIntent(R.id.add_button, pendingIntent);

            final Intent launchIntent = new Intent(context, EpimMainActivity.class);
            launchIntent.putExtra("launch_activity", "calendar");
            launchIntent.putExtra("extra_open_up", "agenda_fragment");
            launchIntent.setAction(Intent.ACTION_MAIN);
            launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The request code comes from the clock truncated to int, and FLAG_CANCEL_CURRENT
            // replaces any earlier PendingIntent that matches.
            pendingIntent = PendingIntent.getActivity(context, (int)System.currentTimeMillis(),
                    launchIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            remoteViews.setOnClickPendingIntent(R.id.day_label, pendingIntent);

            final Intent todayIntent = new Intent(context, AgendaWidgetProvider.class);
            // OPERATION_TODAY makes onHandleWork redraw only this widget and scroll its list to
            // the top.
            todayIntent.putExtra(OPERATION, OPERATION_TODAY);
            // The literal "appWidgetId" equals AppWidgetManager.EXTRA_APPWIDGET_ID, which is the
            // key onHandleWork reads.
            todayIntent.putExtra("appWidgetId", appWidgetId);
            // Intent.filterEquals ignores extras, so the data URI encodes them, including the
            // widget id, to keep each widget's Today intent distinct. The action is set
            // afterwards, so it is not part of the URI.
            todayIntent.setData(Uri.parse(todayIntent.toUri(Intent.URI_INTENT_SCHEME)));
            todayIntent.setAction(ACTION);
            pendingIntent = PendingIntent.getBroadcast(context, appWidgetId,
                    todayIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            remoteViews.setOnClickPendingIntent(R.id.today_button, pendingIntent);

            // Theme 0 paints the list with darkBackgroundColor and any other theme paints it
            // white, both at the header's alpha.
            final int textColor = themeLight ? darkBackgroundColor : lightTextColor;
            remoteViews.setInt(R.id.background_list, "setBackgroundColor",   Color.argb(alpha, Color.red(textColor),
                    Color.green(textColor), Color.blue(textColor)));

            final Intent serviceIntent = new Intent(context, AgendaListViewService.class);
            serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // Encoding the extras into the data makes the adapter intent differ per widget, so the
            // system binds a separate list factory for each id instead of reusing one.
            serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));

            remoteViews.setRemoteAdapter(R.id.agenda_listview, serviceIntent);
            // list_empty_label is shown in place of the list whenever the adapter reports no
            // items.
            remoteViews.setEmptyView(R.id.agenda_listview, R.id.list_empty_label);

            // Template for clicks on list rows. Fill-in intents set on the rows are merged into
            // this broadcast, which is why it must be FLAG_MUTABLE, and onReceive then forwards it
            // to onHandleWork. Its data differs from the Today intent's, which also encodes
            // OPERATION, so the two stay separate PendingIntents despite sharing a request code.
            Intent templateIntent = new Intent(context, AgendaWidgetProvider.class);
            templateIntent.putExtra("appWidgetId", appWidgetId);
            templateIntent.setData(Uri.parse(templateIntent.toUri(Intent.URI_INTENT_SCHEME)));
            templateIntent.setAction(ACTION);
            PendingIntent templatePendingIntent = PendingIntent.getBroadcast(context, appWidgetId,
                    templateIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            remoteViews.setPendingIntentTemplate(R.id.agenda_listview, templatePendingIntent);

            // isPro is true unless onCreate or the billing callback has found no pro status. While
            // the billing lookup is pending it is held at true, so the banner stays hidden.
            if (isPro)
            {
                remoteViews.setViewVisibility(R.id.trial_banner, View.GONE);
            }
            else
            {
                remoteViews.setViewVisibility(R.id.trial_banner, View.VISIBLE);
                final Intent upgradeIntent = new Intent(getApplicationContext(), UpgradeActivity.class);
                upgradeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The widget id is the request code here too, but the target UpgradeActivity
                // differs from the add intent's, so both PendingIntents exist side by side.
                remoteViews.setOnClickPendingIntent(R.id.upgrade_button,
                        PendingIntent.getActivity(context, appWidgetId, upgradeIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            }

            remoteViews.setViewVisibility(R.id.today_button, showToday ? View.VISIBLE : View.GONE);

            return remoteViews;
        }


        private IInAppBillingService billingService;
        private boolean isPro = true;

        @Override
        public void onCreate() {
            super.onCreate();

            // Pro status from ProManager is checked first, and the billing service is consulted
            // only when it reports false.
            isPro = ProManager.getInstanse(getApplicationContext()).isPro();
            if (!isPro && billingService == null)
            {
                // The service assumes pro until billing replies, so widgets built in the meantime
                // hide the banner.
                isPro = true;
                PackageManager packageManager = getApplicationContext().getPackageManager();
                Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
                serviceIntent.setPackage("com.android.vending");
                List<ResolveInfo> list = packageManager.queryIntentServices(serviceIntent, 0);
                // Binding proceeds only when exactly one matching billing service is found;
                // otherwise isPro stays true.
                if (list != null && list.size() == 1) {
                    String packageName = list.get(0).serviceInfo.packageName;
                    String className = list.get(0).serviceInfo.name;
                    ComponentName component = new ComponentName(packageName, className);
                    Intent intent = new Intent();
                    intent.setComponent(component);
                    billingBound = bindService(intent, billingConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }

        /**
         * Set to true once bindService succeeds; onDestroy uses it to decide whether to unbind.
         */
        private boolean billingBound = false;

        ServiceConnection billingConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                billingService = IInAppBillingService.Stub.asInterface(service);
                try {
                    // A version 3 purchase query for one-time ("inapp") items, where a
                    // RESPONSE_CODE of 0 means success.
                    Bundle ownedItems = billingService.getPurchases(3, getPackageName(), "inapp", null);
                    int response = ownedItems.getInt("RESPONSE_CODE");
                    if (response == 0) {
                        ArrayList<String> ownedSkus =
                                ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                        // The "pro" product id in the owned list counts as a purchase.
                        boolean isProSets = ownedSkus.contains("pro");

                        isPro = ProManager.getInstanse(getApplicationContext()).isPro();
                        // Only when neither source shows pro status are all agenda widgets of both
                        // provider classes rebuilt, now with isPro false, so the trial banner
                        // appears.
                        if (!isPro && !isProSets) {
                            AppWidgetManager widgetManager = AppWidgetManager.getInstance(getApplicationContext());

                            ComponentName componentName = new ComponentName(getApplicationContext(), AgendaWidgetProvider.class);
                            ComponentName componentName1 = new ComponentName(getApplicationContext(), AgendaWidgetProvider1.class);

                            int[] widget1Ids = widgetManager.getAppWidgetIds(componentName);
                            int[] widget2Ids = widgetManager.getAppWidgetIds(componentName1);

                            // The two id lists are concatenated: with 2 ids from the first
                            // provider and 1 from the second, widgetIds gets 3 slots and the
                            // second list starts at index 2.
                            int widgetsCount = widget1Ids.length + widget2Ids.length;
                            int[] widgetIds = new int[widgetsCount];

                            for (int i = 0; i < widget1Ids.length; i++) {
                                widgetIds[i] = widget1Ids[i];
                            }
                            for (int i = widget1Ids.length; i < widget1Ids.length + widget2Ids.length; i++) {
                                widgetIds[i] = widget2Ids[i - widget1Ids.length];
                            }

                            for (int i = 0; i < widgetsCount; i++) {
                                int id = widgetIds[i];
                                Bundle myOptions = widgetManager.getAppWidgetOptions(id);
                                int info;
                                // These are the same width buckets as in
                                // AgendaWidgetProvider.onUpdate.
                                if (myOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH) <= 165)
                                    info = 0;
                                else if (myOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH) <= 240)
                                    info = 1;
                                else
                                    info = 2;

                                widgetManager.updateAppWidget(id, buildUpdate(getApplicationContext(), id, info));
                                // Tells each widget's list factory to reload its rows after the
                                // views are replaced.
                                widgetManager.notifyAppWidgetViewDataChanged(id, R.id.agenda_listview);
                            }
                        }
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                billingService = null;
            }
        };

        @Override
        public void onDestroy() {
            // Unbinds only when the bind succeeded and the connection is still live.
            if (billingBound && billingService != null) {
                unbindService(billingConnection);
            }
            super.onDestroy();
        }

        /**
         * Handles one queued intent. It runs a per-widget operation when the extras carry a valid
         * widget id and a known code; otherwise it fully redraws the given ids, or every agenda
         * widget when no ids were given.
         */
        @Override
        protected void onHandleWork(@NonNull final Intent intent)
        {
            int[] taskWidgetIds;
            AppWidgetManager widgetManager = AppWidgetManager.getInstance(this);
            Bundle extras = intent.getExtras();
            int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
            int operation = AppWidgetManager.INVALID_APPWIDGET_ID;
            taskWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
            int[] customInfo = intent.getIntArrayExtra("customInfo");
            boolean updateAll = true;
            // The alarm, Today and list click broadcasts carry no id array, so the ids of both
            // provider classes are collected; customInfo is then null and every widget uses bucket
            // 0.
            if ((taskWidgetIds == null) || (taskWidgetIds.length == 0))
            {
                ComponentName componentName = new ComponentName(this, AgendaWidgetProvider.class);
                ComponentName componentName1 = new ComponentName(this, AgendaWidgetProvider1.class);

                int[] widget1Ids = widgetManager.getAppWidgetIds(componentName);
                int[] widget2Ids = widgetManager.getAppWidgetIds(componentName1);

                int widgetsCount = widget1Ids.length + widget2Ids.length;
                taskWidgetIds = new int[widgetsCount];

                for (int i = 0; i < widget1Ids.length; i++)
                {
                    taskWidgetIds[i] = widget1Ids[i];
                }
                for (int i = widget1Ids.length; i < widget1Ids.length + widget2Ids.length; i++)
                {
                    taskWidgetIds[i] = widget2Ids[i- widget1Ids.length];
                }
            }
            if (extras != null)
            {
                // The key read here is "appWidgetId", matching the extras put on the Today and
                // template intents. A missing key yields 0, which equals INVALID_APPWIDGET_ID.
                widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
                // The operation is compared with INVALID_APPWIDGET_ID, whose value is 0. A missing
                // OPERATION gives -1, which passes the check, matches no case and ends in the full
                // redraw.
                operation = extras.getInt(OPERATION, -1);
                if ((widgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
                        && (operation != AppWidgetManager.INVALID_APPWIDGET_ID))
                {
                    switch (operation)
                    {
                        case OPERATION_TODAY:
                            Bundle myOptions = widgetManager.getAppWidgetOptions(widgetId);
                            int info;
                            if (myOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH) <= 165)
                                info = 0;
                            else if (myOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH) <= 240)
                                info = 1;
                            else
                                info = 2;
                            RemoteViews r = buildUpdate(this, widgetId, info);
                            // Only this widget is rebuilt and its list scrolled back to the first
                            // row; the list data is not reloaded.
                            r.setScrollPosition(R.id.agenda_listview, 0);
                            widgetManager.updateAppWidget(widgetId, r);
                            updateAll = false;
                            break;
                        case OPERATION_OPEN_PREVIEW:
                            // task_id comes from the clicked row's extras. A to-do opens its
                            // preview with the event's to-do id, and any other event opens with
                            // the event id itself.
                            long eventId = extras.getLong("task_id");
                            EEvent event = DBCalendarHelper.getInstance(this).getTask(eventId, false);

                            if (event != null)
                            {
                                Intent intentStartApp;
                                if (event.isToDo())
                                {
                                    intentStartApp = new Intent(this, EpimMainActivity.class);
                                    intentStartApp.putExtra("launch_activity", "PreviewTaskActivity");
                                    intentStartApp.putExtra("task_id", event.getToDoId());
                                }
                                else
                                {
                                    intentStartApp = new Intent(this, EpimMainActivity.class);
                                    intentStartApp.putExtra("launch_activity", "PreviewEventActivity");
                                    intentStartApp.putExtra("task_id", eventId);
                                }
                                intentStartApp.setAction(Intent.ACTION_MAIN);
                                intentStartApp.addCategory(Intent.CATEGORY_LAUNCHER);
                                intentStartApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                                // The activity is started from a service context, which is why the
                                // intent carries FLAG_ACTIVITY_NEW_TASK.
                                startActivity(intentStartApp);
                            }
                            // The preview path skips the full redraw whether or not the record was
                            // found.
                            updateAll = false;
                            break;
                    }
                }
            }
            if (updateAll)
            {
                for (int i = 0; i < taskWidgetIds.length; i++)
                {
                    int id = taskWidgetIds[i];
                    // When customInfo is absent or shorter than the id list, the widget falls back
                    // to bucket 0, the most abbreviated date.
                    widgetManager.updateAppWidget(id, buildUpdate(this, id, ((customInfo != null) && (customInfo.length > i)) ? customInfo[i] : 0));
                    widgetManager.notifyAppWidgetViewDataChanged(id, R.id.agenda_listview);
                }
            }
        }

        /**
         * Only delegates to JobIntentService.
         */
        @Override
        public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
            return super.onStartCommand(intent, flags, startId);
        }
    }
}
