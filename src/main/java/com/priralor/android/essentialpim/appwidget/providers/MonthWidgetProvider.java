/*
 * Draws a six-week month calendar into home-screen widgets and keeps it current. The provider
 * reacts to widget broadcasts: a size change stores how many event rows fit per cell, and a daily
 * midnight alarm or a clock or timezone change leads to a redraw. Clicks on previous, next and
 * today come back as ACTION broadcasts carrying an operation code. Each path enqueues work to
 * UpdateService, which moves the per-widget month position stored through
 * MonthWidgetConfigActivity and starts one shared UpdateThread. That thread builds RemoteViews for
 * each target widget by bucketing database entries into 42 day cells and hands each cell's entries
 * to MonthListViewService through an adapter intent.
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
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.LongSparseArray;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.JobIntentService;

import com.android.vending.billing.IInAppBillingService;
import com.priralor.android.calendar.database.DBCalendarHelper;
import com.priralor.android.calendar.fragments.CalendarPreferenceFragment;
import com.priralor.android.calendar.fragments.MonthViewFragment;
import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.SQLiteRepository;
import com.priralor.android.essentialpim.activities.EpimMainActivity;
import com.priralor.android.essentialpim.activities.UpgradeActivity;
import com.priralor.android.essentialpim.appwidget.activities.MonthWidgetConfigActivity;
import com.priralor.android.essentialpim.appwidget.services.MonthListViewService;
import com.priralor.android.essentialpim.database.DBEpimHelper;
import com.priralor.android.essentialpim.managers.ProManager;
import com.priralor.android.essentialpim.models.Category;
import com.priralor.android.essentialpim.specifications.CategoryDeleted;

import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.TreeSet;

/**
 * Appwidget provider for Month view
 */
public class MonthWidgetProvider extends AppWidgetProvider {
	/**
	 * Action used by the midnight alarm and by the month navigation clicks; onReceive forwards any
	 * broadcast carrying it to UpdateService.
	 */
	public final static String ACTION = "CALENDAR_MONTH_ACTION";
	private static final String TAG = "MonthWidgetProvider";
	private final static float DIM_FACTOR = 0.15f;
	/**
	 * Base color of the top panel; buildViews keeps its red, green and blue parts and takes the
	 * alpha from the widget's transparency setting.
	 */
	private final static int HIGHLIGHT_COLOR = Color.parseColor("#0088fe");

	/**
	 * Cached alarm PendingIntent for this provider instance. When it is null, each method rebuilds
	 * it from the same component, action and request code, so the cancel in onDisabled still
	 * matches an alarm scheduled by another instance.
	 */
	private PendingIntent alarmIntent = null;

	/**
	 * get first date in the first cell of month
	 */
	public static GregorianCalendar firstDate(Context context, int position) {
		Calendar cal = GregorianCalendar.getInstance();
		GregorianCalendar firstDate = new GregorianCalendar(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), 1);

		// positionOfMonth yields a month index, so position minus the current month's index is the
		// number of months to add; the day of month stays 1.
		firstDate.add(Calendar.MONTH, position - MonthViewFragment.positionOfMonth(firstDate));
		int firstDayOfWeek = CalendarPreferenceFragment.getFirstDayOfWeek(context);
		boolean isMondayFirst = firstDayOfWeek == Calendar.MONDAY;
		int firstDayOfMonth = firstDate.get(Calendar.DAY_OF_WEEK);
		int diff = firstDayOfMonth - CalendarPreferenceFragment.getFirstDayOfWeek(context);

		// With Monday first, a month starting on Sunday would give SUNDAY - MONDAY = -1 and move
		// forward a day; forcing 6 moves back to the Monday before instead.
		if (isMondayFirst && firstDayOfMonth == Calendar.SUNDAY) {
			diff = 6;
		}

		// The time stays at the midnight set by the constructor, and buildViews uses this instant
		// as the origin for counting cell days.
		firstDate.add(Calendar.DAY_OF_YEAR, -diff);
		return firstDate;
	}

	@Override
	public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
										  int appWidgetId, Bundle newOptions) {
		int minWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
		// dim is 6 divided by the pixel size of one dp. Example: an option value of 300 with one
		// dp being two pixels gives dim 3; (300 - 60 - 3) / 6 = 39.5, minus 11 plus 1.5 is 30,
		// divided by 10 gives 3 event rows per cell.
		float dim = 6.0f / TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
				context.getResources().getDisplayMetrics());

		// number of event rows that fit into one of the six cell rows
		int max_events = (int) (((minWidth - 60 - dim) / 6.0f - 11.0f + 1.5f) / 10.0f);

		// The default of -1 never equals a computed count, so the first computation is always
		// saved and triggers a redraw.
		int saved_max_events = MonthWidgetConfigActivity.loadPref(context, appWidgetId,
				"_widget_pref_key_max_events", -1);

		// Only a changed row count leads to a redraw, and only of this widget, so repeated option
		// callbacks with the same size do no work.
		if (max_events != saved_max_events) {
			MonthWidgetConfigActivity.savePref(context, appWidgetId, "_widget_pref_key_max_events", max_events);
			// Make an intent and start the UpdateService
			Intent intent = new Intent(context, UpdateService.class);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{appWidgetId});
			UpdateService.enqueueUpdate(context, intent);
		}

		super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
	}

	/**
	 * Called when the last widget of this provider is removed; it cancels the daily alarm set in
	 * onEnabled.
	 */
	@Override
	public void onDisabled(Context context) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (alarmIntent == null) {
			Intent intent = new Intent(context, MonthWidgetProvider.class);
			intent.setAction(ACTION);
			// Same component, action and request code as in onEnabled, so AlarmManager treats this
			// as the same alarm and the cancel removes it.
			alarmIntent = PendingIntent.getBroadcast(context,
					0 /* no requestCode */,
					intent,
					PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		}
		alarmManager.cancel(alarmIntent);
	}

	/**
	 * Schedules a repeating RTC alarm at the next local midnight and every day after, so the grid
	 * redraws when the date changes. Example: enabled at 15:20 on the 9th, the first trigger is
	 * 00:00:00.000 on the 10th.
	 */
	@Override
	public void onEnabled(Context context) {
		GregorianCalendar time = new GregorianCalendar();
		time.add(GregorianCalendar.DAY_OF_YEAR, 1);
		time.set(GregorianCalendar.HOUR_OF_DAY, 0);
		time.set(GregorianCalendar.MINUTE, 0);
		time.set(GregorianCalendar.SECOND, 0);
		time.set(GregorianCalendar.MILLISECOND, 0);

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Any alarm this instance already holds is cancelled first so only one repeating schedule
		// remains.
		if (alarmIntent != null) {
			alarmManager.cancel(alarmIntent);
		}

		Intent intent = new Intent(context, MonthWidgetProvider.class);
		intent.setAction(ACTION);
		if (alarmIntent == null) {
			alarmIntent = PendingIntent.getBroadcast(context, 0 /* no requestCode */, intent,
					PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		}

		// RTC does not wake a sleeping device; the alarm is delivered once the device is awake
		// again.
		alarmManager.setRepeating(AlarmManager.RTC, time.getTimeInMillis(), AlarmManager.INTERVAL_DAY,
				alarmIntent);

		super.onEnabled(context);
	}

	/**
	 * Handles clock changes itself and forwards ACTION broadcasts; super.onReceive then dispatches
	 * the standard widget broadcasts to onUpdate, onEnabled, onDisabled and
	 * onAppWidgetOptionsChanged.
	 */
	@Override
	public void onReceive(final Context context, Intent intent) {
		final String action = intent.getAction();

		// A manual clock or timezone change moves local midnight, so the daily alarm is rebuilt
		// against the new local time.
		if (action != null && (action.equalsIgnoreCase(Intent.ACTION_TIMEZONE_CHANGED) || action.equalsIgnoreCase(Intent.ACTION_TIME_CHANGED))) {
			try {
				GregorianCalendar time = new GregorianCalendar();
				// This is today's midnight, which has already passed; a repeating alarm whose
				// first trigger lies in the past fires right away, so the widget redraws now and
				// then keeps the midnight cadence.
				time.set(GregorianCalendar.HOUR_OF_DAY, 0);
				time.set(GregorianCalendar.MINUTE, 0);
				time.set(GregorianCalendar.SECOND, 0);
				time.set(GregorianCalendar.MILLISECOND, 0);

				AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				if (alarmIntent != null) {
					alarmManager.cancel(alarmIntent);
				}

				if (alarmIntent == null) {
					Intent updateIntent = new Intent(context, MonthWidgetProvider.class);
					updateIntent.setAction(ACTION);
					alarmIntent = PendingIntent.getBroadcast(context, 0 /* no requestCode */, updateIntent,
							PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				}

				alarmManager.setRepeating(AlarmManager.RTC, time.getTimeInMillis(), AlarmManager.INTERVAL_DAY,
						alarmIntent);
			} catch (SecurityException e) {
				e.printStackTrace();
			}
		} else if (action != null && action.equals(ACTION)) {
			// The intent is passed on unchanged so the OPERATION and widget ID extras of a
			// navigation click reach handleIntent; the alarm intent has neither and leads to a
			// plain redraw of every widget.
			UpdateService.enqueueUpdate(context, intent);
		}


		super.onReceive(context, intent);
	}

	/**
	 * Each widget's row count is recomputed first, which may enqueue its own update; the trailing
	 * enqueue then redraws all the listed IDs.
	 */
	@Override
	public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
		for (int widgetId : appWidgetIds) {
			Bundle widgetOptions = appWidgetManager.getAppWidgetOptions(widgetId);
			if (widgetOptions != null) {
				onAppWidgetOptionsChanged(context, appWidgetManager, widgetId, widgetOptions);
			}
		}

		// Make an intent and start the UpdateService
		Intent intent = new Intent(context, UpdateService.class);
		// UpdateThread reads this ID list from savedIntent and redraws only these widgets.
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
		UpdateService.enqueueUpdate(context, intent);
	}

	/**
	 * Job service for widget redraws: each enqueued intent is applied in handleIntent, then
	 * rendered by the single static UpdateThread, and billing state decides whether an upgrade
	 * banner is drawn.
	 */
	public static class UpdateService extends JobIntentService {
		/**
		 * Fixed job ID passed to enqueueWork; every enqueue for this service uses it.
		 */
		public static final int JOB_ID = 3000;
		private static final String TAG_NAME = "UpdateService";

		/**
		 * Extra switch which define operation
		 */
		public static final String OPERATION = "operation_update_service";
		/**
		 * Switch value - go to previous month
		 */
		public static final int OPERATION_PREV = 11;
		/**
		 * Switch value - go to next month
		 */
		public static final int OPERATION_NEXT = 22;
		/**
		 * Switch values - go to today
		 */
		public static final int OPERATION_TODAY = 33;
		/**
		 * Extra keys of the per-day adapter intent sent to MonthListViewService.
		 */
		private static final String EXTRA_DAY = "DAY";
		private static final String EXTRA_UPDATED = "Updated";
		/**
		 * Milliseconds in 24 hours (86,400,000); cell indexes come from dividing elapsed time by
		 * it.
		 */
		public final static long dayLong = 24 * 60 * 60 * 1000;

		/**
		 * View IDs of the six week-number labels, one per grid row.
		 */
		public final static int[] titleRows = {R.id.title_row0, R.id.title_row1, R.id.title_row2, R.id.title_row3, R.id.title_row4, R.id.title_row5};
		/**
		 * Seven column header IDs; buildViews recolors only five of them.
		 */
		public final static int[] titleColumns = {R.id.title_col0, R.id.title_col1, R.id.title_col2, R.id.title_col3,
				R.id.title_col4, R.id.title_col5, R.id.title_col6};
		/**
		 * The 42-entry arrays below share one index: cell i is row i / 7 and column i % 7 of the
		 * six-by-seven grid, counted from the grid's first date.
		 */
		public final static int[] cells = {
				R.id.cell1, R.id.cell2, R.id.cell3, R.id.cell4, R.id.cell5, R.id.cell6, R.id.cell7, R.id.cell8, R.id.cell9, R.id.cell10,
				R.id.cell11, R.id.cell12, R.id.cell13, R.id.cell14, R.id.cell15, R.id.cell16, R.id.cell17, R.id.cell18, R.id.cell19, R.id.cell20,
				R.id.cell21, R.id.cell22, R.id.cell23, R.id.cell24, R.id.cell25, R.id.cell26, R.id.cell27, R.id.cell28, R.id.cell29, R.id.cell30,
				R.id.cell31, R.id.cell32, R.id.cell33, R.id.cell34, R.id.cell35, R.id.cell36, R.id.cell37, R.id.cell38, R.id.cell39, R.id.cell40,
				R.id.cell41, R.id.cell42,
		};
		public final static int[] clickLayouts = {
				R.id.click_day1, R.id.click_day2, R.id.click_day3, R.id.click_day4, R.id.click_day5, R.id.click_day6, R.id.click_day7,
				R.id.click_day8, R.id.click_day9, R.id.click_day10, R.id.click_day11, R.id.click_day12, R.id.click_day13, R.id.click_day14,
				R.id.click_day15, R.id.click_day16, R.id.click_day17, R.id.click_day18, R.id.click_day19, R.id.click_day20,
				R.id.click_day21, R.id.click_day22, R.id.click_day23, R.id.click_day24, R.id.click_day25, R.id.click_day26,
				R.id.click_day27, R.id.click_day28, R.id.click_day29, R.id.click_day30, R.id.click_day31, R.id.click_day32,
				R.id.click_day33, R.id.click_day34, R.id.click_day35, R.id.click_day36, R.id.click_day37, R.id.click_day38,
				R.id.click_day39, R.id.click_day40, R.id.click_day41, R.id.click_day42};

		public final static int[] dates = {
				R.id.date_day1, R.id.date_day2, R.id.date_day3, R.id.date_day4, R.id.date_day5, R.id.date_day6, R.id.date_day7,
				R.id.date_day8, R.id.date_day9, R.id.date_day10, R.id.date_day11, R.id.date_day12, R.id.date_day13, R.id.date_day14,
				R.id.date_day15, R.id.date_day16, R.id.date_day17, R.id.date_day18, R.id.date_day19, R.id.date_day20,
				R.id.date_day21, R.id.date_day22, R.id.date_day23, R.id.date_day24, R.id.date_day25, R.id.date_day26,
				R.id.date_day27, R.id.date_day28, R.id.date_day29, R.id.date_day30, R.id.date_day31, R.id.date_day32,
				R.id.date_day33, R.id.date_day34, R.id.date_day35, R.id.date_day36, R.id.date_day37, R.id.date_day38,
				R.id.date_day39, R.id.date_day40, R.id.date_day41, R.id.date_day42};
		public final static int[] lists = {
				R.id.day1list, R.id.day2list, R.id.day3list, R.id.day4list, R.id.day5list, R.id.day6list, R.id.day7list,
				R.id.day8list, R.id.day9list, R.id.day10list, R.id.day11list, R.id.day12list, R.id.day13list, R.id.day14list,
				R.id.day15list, R.id.day16list, R.id.day17list, R.id.day18list, R.id.day19list, R.id.day20list,
				R.id.day21list, R.id.day22list, R.id.day23list, R.id.day24list, R.id.day25list, R.id.day26list,
				R.id.day27list, R.id.day28list, R.id.day29list, R.id.day30list, R.id.day31list, R.id.day32list,
				R.id.day33list, R.id.day34list, R.id.day35list, R.id.day36list, R.id.day37list, R.id.day38list,
				R.id.day39list, R.id.day40list, R.id.day41list, R.id.day42list};
		public final static int[] images = {
				R.id.fill1, R.id.fill2, R.id.fill3, R.id.fill4, R.id.fill5, R.id.fill6, R.id.fill7,
				R.id.fill8, R.id.fill9, R.id.fill10, R.id.fill11, R.id.fill12, R.id.fill13, R.id.fill14,
				R.id.fill15, R.id.fill16, R.id.fill17, R.id.fill18, R.id.fill19, R.id.fill20,
				R.id.fill21, R.id.fill22, R.id.fill23, R.id.fill24, R.id.fill25, R.id.fill26,
				R.id.fill27, R.id.fill28, R.id.fill29, R.id.fill30, R.id.fill31, R.id.fill32,
				R.id.fill33, R.id.fill34, R.id.fill35, R.id.fill36, R.id.fill37, R.id.fill38,
				R.id.fill39, R.id.fill40, R.id.fill41, R.id.fill42};
		/**
		 * Orders a cell's entries: earlier start first; on equal start, timed before all-day, then
		 * later end first, then by name. TreeSet treats a zero result as a duplicate, so entries
		 * with the same start, end, all-day flag and name show as one line.
		 */
		private static Comparator<CTaskLite> TASK_ORDER = new Comparator<CTaskLite>() {
			@Override
			public int compare(CTaskLite lhs, CTaskLite rhs) {
				if (lhs.start < rhs.start) {
					return -1;
				} else if (lhs.start > rhs.start) {
					return 1;
				} else {
					if (lhs.isAllDay && !rhs.isAllDay) {
						return 1;
					} else if (!lhs.isAllDay && rhs.isAllDay) {
						return -1;
					} else if (lhs.end > rhs.end) {
						return -1;
					} else if (lhs.end < rhs.end) {
						return 1;
					} else {
						return lhs.name.compareTo(rhs.name);
					}
				}
			}
		};
		/**
		 * Last intent handled; UpdateThread reads its widget ID list at the start of each pass, so
		 * a newer intent replaces the target set for the next pass.
		 */
		public Intent savedIntent;
		/**
		 * Starts true, so no upgrade banner is drawn until billing reports otherwise.
		 */
		private boolean isPro = true;
		private IInAppBillingService billingService;
		private boolean billingBound = false;
		/**
		 * When billing binds, the purchase list and ProManager are checked; if neither grants pro,
		 * a redraw is started so buildViews sees isPro false and shows the upgrade banner.
		 */
		private ServiceConnection billingConnection = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				billingService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				billingService = IInAppBillingService.Stub.asInterface(service);

				try {
					Bundle purchases = billingService.getPurchases(3, getPackageName(), "inapp", null);
					// Only a zero RESPONSE_CODE counts as an answer; any other code leaves isPro
					// as onCreate set it.
					if (purchases.getInt("RESPONSE_CODE") == 0) {
						boolean isProSub = purchases.getStringArrayList("INAPP_PURCHASE_ITEM_LIST").contains("pro");

						isPro = ProManager.getInstanse(getApplicationContext()).isPro();

						if (!isPro && !isProSub) {
							startUpdateThread();
						}
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		};

		/**
		 * One thread shared by all service instances. It is created, started and cleared under the
		 * UpdateService.class lock, so a request arriving while a pass ends either loops that
		 * thread again or leads to a new one.
		 */
		private static UpdateThread updateThread;

		/**
		 * check if timeOne and timeTwo are the same Day
		 */
		public static boolean isOneday(GregorianCalendar timeOne, GregorianCalendar timeTwo) {
			if (timeOne == timeTwo) {
				return true;
			}

			if ((timeOne.get(Calendar.MONTH) != timeTwo.get(Calendar.MONTH))) {
				return false;
			} else if (timeOne.get(Calendar.YEAR) != timeTwo.get(Calendar.YEAR)) {
				return false;
			} else if (timeOne.get(Calendar.DAY_OF_MONTH) == timeTwo.get(Calendar.DAY_OF_MONTH)) {
				return true;
			}
			return false;
		}

		/**
		 * start update for widgets
		 */
		private void startUpdateThread() {
			synchronized (UpdateService.class) {
				if (updateThread == null) {
					updateThread = new UpdateThread();
				}
				if (!updateThread.isAlive()) {
					try {
						updateThread.start();
					} catch (IllegalThreadStateException e) {
						updateThread.setRestart(true);
					}
				} else {
					updateThread.setRestart(true);
				}
			}
		}

		/**
		 * stop update for all widgets
		 */
		private void stopUpdateThread() {
			// interrupt also sets cancelled, which the thread checks between steps before stopping
			// the service.
			if (updateThread != null) {
				updateThread.interrupt();
				updateThread = null;
			}
		}

		/**
		 * Use this method to simplify starting this service.
		 *
		 * @param context application context
		 * @param work the Intent to enqueue as command
		 */
		static void enqueueUpdate(Context context, Intent work) {
			// enqueueWork delivers the intent to onHandleWork on a background thread.
			enqueueWork(context, UpdateService.class, JOB_ID, work);
		}

		/**
		 * A navigation operation moves the stored month position by one, or back to the current
		 * month, before redrawing. Example: with the current month at position p, OPERATION_NEXT
		 * saves p + 1 and buildViews then draws the following month.
		 */
		private void handleIntent(Intent intent) {
			int operation = -1;
			this.savedIntent = intent;

			Bundle extras = intent == null ? null : intent.getExtras();
			if (extras != null) {
				// getInt yields 0 when the extra is missing, which equals INVALID_APPWIDGET_ID, so
				// alarm and onUpdate intents skip this block.
				int widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
				operation = extras.getInt(OPERATION, -1);

				if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID && operation != -1) {

					// Defaults to the current month's position for a widget that has never
					// navigated.
					int position = MonthWidgetConfigActivity.loadPref(getApplicationContext(), widgetId,
							"_widget_pref_key_position",
							MonthViewFragment.positionOfMonth(new GregorianCalendar()));
					if (operation == OPERATION_PREV) {
						MonthWidgetConfigActivity.savePref(getApplicationContext(), widgetId,
								"_widget_pref_key_position",
								position - 1);

						startUpdateThread();
					} else if (operation == OPERATION_NEXT) {
						MonthWidgetConfigActivity.savePref(getApplicationContext(), widgetId,
								"_widget_pref_key_position",
								position + 1);

						startUpdateThread();

					} else if (operation == OPERATION_TODAY) {
						MonthWidgetConfigActivity.savePref(getApplicationContext(), widgetId,
								"_widget_pref_key_position",
								MonthViewFragment.positionOfMonth(new GregorianCalendar()));

						startUpdateThread();
					}
				}
			}

			// After an operation the thread was already started above, so this call usually finds
			// it alive and only flags a restart; for other intents it is what starts the redraw.
			startUpdateThread();
		}

		@Override
		public void onCreate() {
			super.onCreate();
			// If ProManager reports no pro, isPro is set true for now and the in-app billing
			// service is bound; onServiceConnected settles the value later.
			isPro = ProManager.getInstanse(getApplicationContext()).isPro();
			if (!isPro && billingService == null) {
				isPro = true;
				PackageManager packageManager = getApplicationContext().getPackageManager();
				Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
				serviceIntent.setPackage("com.android.vending");
				List<ResolveInfo> list = packageManager.queryIntentServices(serviceIntent, 0);
				// Binding happens only when exactly one service answers the billing intent;
				// otherwise isPro stays true.
				if (list != null && list.size() == 1) {
					ServiceInfo serviceInfo = list.get(0).serviceInfo;
					String packageName = serviceInfo.packageName;
					String className = serviceInfo.name;
					ComponentName component = new ComponentName(packageName, className);
					Intent intent = new Intent();
					intent.setComponent(component);

					billingBound = bindService(intent, billingConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}

		@Override
		public void onDestroy() {
			// Unbinding is tried only when bound and connected, and any exception from it is
			// ignored so destruction carries on.
			if (billingBound && billingService != null) {
				try {
					unbindService(billingConnection);
				} catch (Exception e) {
				}
			}

			super.onDestroy();
		}

		/**
		 * Handle incoming job intents.
		 *
		 * @param intent The intent describing the work that needs to be done.
		 */
		@Override
		protected void onHandleWork(@NonNull Intent intent) {
			handleIntent(intent);
		}

		@Override
		public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
			return super.onStartCommand(intent, flags, startId);
		}

		/**
		 * Update widgets' AppWidget
		 */
		private class UpdateThread extends Thread {
			/**
			 * cancelled stops the thread and the service; restartRequested ends the current pass
			 * early and makes the do-while run again. Both are volatile because other threads set
			 * them while this one reads them.
			 */
			volatile boolean cancelled = false;
			volatile boolean restartRequested = false;

			public void setRestart(boolean restart) {
				restartRequested = restart;
			}

			/**
			 * Reads and clears the restart flag in one call.
			 */
			public boolean takeRestartRequest() {
				boolean ret = restartRequested;
				restartRequested = false;
				return ret;
			}

			/**
			 * Under the same lock as startUpdateThread, either consumes a pending restart or
			 * clears the static reference, so a later startUpdateThread creates a fresh thread
			 * instead of flagging one that is about to exit.
			 */
			private boolean takeRestartOrFinish() {
				synchronized (UpdateService.class) {
					if (takeRestartRequest()) {
						return true;
					}
					if (updateThread == this) {
						updateThread = null;
					}
					return false;
				}
			}

			@Override
			public void interrupt() {
				// Also sets cancelled, because the sleeps in run catch the interrupt and only
				// print it.
				cancelled = true;
				super.interrupt();
			}

			/**
			 * The label lets "continue restart" jump to the loop condition, where
			 * takeRestartOrFinish consumes the flag and a new pass starts by reading savedIntent
			 * again.
			 */
			@Override
			public void run() {
				AppWidgetManager wm = AppWidgetManager.getInstance(getApplicationContext());

				int[] ids = null;
				restart:
				do {
					// When savedIntent carries no ID list, every widget of MonthWidgetProvider and
					// MonthWidgetProvider1 is redrawn.
					if (savedIntent != null) {
						ids = savedIntent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
					}
					if (ids == null || ids.length == 0) {
						ComponentName thisWidget = new ComponentName(getApplicationContext(), MonthWidgetProvider.class);
						ComponentName thisWidget1 = new ComponentName(getApplicationContext(), MonthWidgetProvider1.class);
						int[] ids1 = wm.getAppWidgetIds(thisWidget);
						int[] ids2 = wm.getAppWidgetIds(thisWidget1);
						// The two ID arrays are joined, this provider's IDs first.
						ids = new int[ids1.length + ids2.length];
						int i;
						for (i = 0; i < ids1.length; i++) {
							ids[i] = ids1[i];
						}
						for (; i < ids1.length + ids2.length; i++) {
							ids[i] = ids2[i - ids1.length];
						}
					}
					if (cancelled) {
						stopSelf();
						return;
					}
					// A restart flagged before the pass begins skips the whole pass and goes
					// straight to the loop condition.
					if (!restartRequested) {
						for (int widgetId : ids) {
							try {
								// Pauses 100 ms before each widget; the cancelled check right
								// after ends the thread if an interrupt arrived.
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							if (cancelled) {
								stopSelf();
								return;
							}
							if (restartRequested) {
								continue restart;
							}
							RemoteViews views = buildViews(getApplicationContext(), widgetId);
							if (cancelled) {
								stopSelf();
								return;
							}
							if (restartRequested) {
								continue restart;
							}
							wm.updateAppWidget(widgetId, views);
							if (cancelled) {
								stopSelf();
								return;
							}
							if (restartRequested) {
								continue restart;
							}
							// Each of the 42 day lists is told its data changed so their
							// collection factories reload rows for the new adapter intents.
							for (int i = 0; i < lists.length; i++) {
								wm.notifyAppWidgetViewDataChanged(widgetId, lists[i]);
								if (cancelled) {
									stopSelf();
									return;
								}
								if (restartRequested) {
									continue restart;
								}
							}
						}
						try {
							// A one-second pause after a full pass gives requests arriving
							// meanwhile time to set restartRequested before the loop condition is
							// checked.
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				while (takeRestartOrFinish()); /* if a restart was requested after this widget finishes, do it all again */
				// Reached after a pass with no pending restart; the flags are reset and the static
				// reference cleared if it still points here.
				stopSelf();
				restartRequested = false;
				cancelled = false;
				if (updateThread == this) {
					updateThread = null;
				}
			}

			/**
			 * Reads the widget's settings and builds its views. Each cancel or restart check
			 * returns the partly filled views early, and run then discards them without sending.
			 */
			public RemoteViews buildViews(Context context, int widgetId) {
				// Theme defaults to the app-wide theme preference, stored as a string; 0 means
				// light.
				int theme = MonthWidgetConfigActivity.loadPref(context, widgetId, "_widget_pref_key_theme",
						Integer.parseInt(context.getSharedPreferences("epim_preference", Context.MODE_PRIVATE).getString(context.getString(R.string.pref_key_theme), "0")));
				boolean lightTheme = theme == 0;
				int position = MonthWidgetConfigActivity.loadPref(context, widgetId, "_widget_pref_key_position",
						MonthViewFragment.positionOfMonth(new GregorianCalendar()));
				// The default of 4 rows applies until onAppWidgetOptionsChanged stores a computed
				// count.
				int max_events = MonthWidgetConfigActivity.loadPref(context, widgetId, "_widget_pref_key_max_events", 4);

				int firstDayOfWeek = CalendarPreferenceFragment.getFirstDayOfWeek(context);
				boolean isMondayFirst = firstDayOfWeek == Calendar.MONDAY;
				DBCalendarHelper dbHelper = DBCalendarHelper.getInstance(context);
				SQLiteRepository<Category> categoryRep = DBEpimHelper.getInstance(context).getCategoryRepository();
				String[] month_names = context.getResources().getStringArray(R.array.month_names);

				SharedPreferences cPrefs = context.getSharedPreferences("calendar_preference", Context.MODE_PRIVATE);
				boolean convertTimezones = cPrefs.getBoolean(context.getString(R.string.calendar_show_timezones), false);
				// Transparency is a percentage; the default 20 gives alpha (100 - 20) * 255 / 100
				// = 204.
				int transparency = MonthWidgetConfigActivity.loadPref(context, widgetId,
						"_widget_pref_key_transparency", 20);
				boolean showWeeks = MonthWidgetConfigActivity.loadPref(context, widgetId, "_widget_pref_key_show_weeks", false);

				RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.month_widget_layout);
				if (!cancelled && !restartRequested) {
					views.setInt(R.id.top_panel_calendar, "setBackgroundColor", Color.argb((100 - transparency) * 255 / 100,
							Color.red(HIGHLIGHT_COLOR),
							Color.green(HIGHLIGHT_COLOR),
							Color.blue(HIGHLIGHT_COLOR)));

					// set previous/next month clicks
					Intent pastIntent = new Intent(context, MonthWidgetProvider.class);
					pastIntent.putExtra(OPERATION, OPERATION_PREV);
					pastIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
					// Setting the data to the intent's own URI form, which includes its extras,
					// makes the previous, next and today intents differ, so sharing request code
					// widgetId does not make them replace each other's PendingIntent.
					pastIntent.setData(Uri.parse(pastIntent.toUri(Intent.URI_INTENT_SCHEME)));
					pastIntent.setAction(ACTION);
					PendingIntent pendingIntent = PendingIntent.getBroadcast(context, widgetId, pastIntent,
							PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
					views.setOnClickPendingIntent(R.id.previous_month, pendingIntent);
					// getMonth and getYear turn the stored position back into the shown month and
					// year.
					views.setTextViewText(R.id.current_month, month_names[MonthViewFragment.getMonth(position)]);
					views.setTextViewText(R.id.current_year, "" + MonthViewFragment.getYear(position));
					Intent nextIntent = new Intent(context, MonthWidgetProvider.class);
					nextIntent.putExtra(OPERATION, OPERATION_NEXT);
					nextIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
					nextIntent.setData(Uri.parse(nextIntent.toUri(Intent.URI_INTENT_SCHEME)));
					nextIntent.setAction(ACTION);
					pendingIntent = PendingIntent.getBroadcast(context, widgetId, nextIntent,
							PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
					views.setOnClickPendingIntent(R.id.next_month, pendingIntent);
					Intent todayIntent = new Intent(context, MonthWidgetProvider.class);
					todayIntent.putExtra(OPERATION, OPERATION_TODAY);
					todayIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
					todayIntent.setData(Uri.parse(todayIntent.toUri(Intent.URI_INTENT_SCHEME)));
					todayIntent.setAction(ACTION);
					pendingIntent = PendingIntent.getBroadcast(context, widgetId, todayIntent,
							PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
					views.setOnClickPendingIntent(R.id.today, pendingIntent);

					// icon opens the event editor
					Intent addIntent = new Intent(context, EpimMainActivity.class);
					addIntent.putExtra("launch_activity", "EventEditActivity");
					addIntent.putExtra("operation", "add_task");

					addIntent.setAction(Intent.ACTION_MAIN);
					addIntent.addCategory(Intent.CATEGORY_LAUNCHER);
					addIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					views.setOnClickPendingIntent(R.id.add_task_icon, PendingIntent.getActivity(context, widgetId,
							addIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));

					Intent launchIntent = new Intent(context, EpimMainActivity.class);
					launchIntent.putExtra("launch_activity", "calendar");
					launchIntent.putExtra("extra_open_up", "month_fragment");
					launchIntent.setAction(Intent.ACTION_MAIN);
					launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
					launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// The request code is the current time in milliseconds truncated to int.
					pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), launchIntent,
							PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
					views.setOnClickPendingIntent(R.id.open, pendingIntent);

					if (cancelled || restartRequested) {
						return views;
					}

					// The grid spans 42 days from the first cell; lastDate is the day after the
					// last cell and bounds the database query.
					GregorianCalendar day0Month = firstDate(context, position);

					GregorianCalendar firstDate = (GregorianCalendar) day0Month.clone();
					GregorianCalendar lastDate = (GregorianCalendar) day0Month.clone();
					lastDate.add(GregorianCalendar.DAY_OF_YEAR, 42);
					long firstDateLong = firstDate.getTimeInMillis();

					// get categories and their colors to links color with cell
					List<Category> categories = categoryRep.get(new CategoryDeleted(false));
					// Color per category ID; entries whose category is not listed get color 0.
					LongSparseArray<Integer> categoriesColor = new LongSparseArray<Integer>();

					for (int i = 0; i < categories.size(); i++) {
						categoriesColor.put(categories.get(i).getId(), categories.get(i).getColor());
					}

					// get tasks from database
					boolean showCompleted = MonthWidgetConfigActivity.loadPref(context, widgetId, "_widget_pref_key_show_completed", true);
					Cursor tasks = dbHelper.getTasksCursorForMonth(firstDate, lastDate, true, showCompleted, false);
					// One sorted set per cell; an entry spanning several days is added to every
					// cell it covers.
					TreeSet<CTaskLite>[] monthTasks = new TreeSet[42];
					for (int i = 0; i < 42; i++) {
						monthTasks[i] = new TreeSet<>(TASK_ORDER);
					}

					try {
					int startInd = tasks.getColumnIndex("time_start");
					int endInd = tasks.getColumnIndex("time_end");
					int allDayInd = tasks.getColumnIndex("is_all_day");
					int todoInd = tasks.getColumnIndex("todo_id");
					int completionInd = tasks.getColumnIndex("completion");
					int timezoneInd = tasks.getColumnIndex("event_timezone");
					int categoryInd = tasks.getColumnIndex("category_id");
					int nameInd = tasks.getColumnIndex("subject");

					if (cancelled || restartRequested) {
						return views;
					}

					GregorianCalendar tmpCal = new GregorianCalendar();
					// An empty cursor leaves every cell empty; the finally block closes the cursor
					// on each path, including the early return inside the try.
					if (tasks.getCount() > 0) {
						tasks.moveToFirst();
						do {
							long categoryId = tasks.getLong(categoryInd);
							int categoryColor = 0;
							if (categoriesColor.indexOfKey(categoryId) >= 0) {
								categoryColor = categoriesColor.get(categoryId);
							}

							String timezoneId = tasks.getString(timezoneInd);

							long utcDtStart = tasks.getLong(startInd);
							long utcDtEnd = tasks.getLong(endInd);
							boolean allDay = tasks.getInt(allDayInd) == 1;
							int timezoneOffsetStart = 0;
							int timezoneOffsetEnd = 0;
							// Offsets apply to all-day entries always and to timed ones only when
							// timezone display is on. Example: an event zone at UTC+3 with the
							// device at UTC+1 adds two hours to both ends.
							if (!TextUtils.isEmpty(timezoneId) && (allDay || convertTimezones)) {
								// shift times by the difference between the event's timezone and the default one
								TimeZone tzdefault = TimeZone.getDefault();
								TimeZone tz = TimeZone.getTimeZone(timezoneId);
								timezoneOffsetStart = tz.getOffset(utcDtStart) - tzdefault.getOffset(utcDtStart);
								timezoneOffsetEnd = tz.getOffset(utcDtEnd) - tzdefault.getOffset(utcDtEnd);
								utcDtStart += timezoneOffsetStart;
								utcDtEnd += timezoneOffsetEnd;
							}

							CTaskLite runEvent = new CTaskLite(
									utcDtStart,
									utcDtEnd,
									allDay,
									tasks.getInt(todoInd) > 0,
									tasks.getInt(completionInd) >= 100,
									categoryColor,
									tasks.getString(nameInd));

							// Entries whose category has calendar task visibility off are read but
							// not placed; entries with no matching category are shown.
							boolean showTasks = true;
							Category category = null;
							for (int i = 0; i < categories.size(); i++) {
								if (categories.get(i).getId().equals(categoryId)) {
									category = categories.get(i);
									break;
								}
							}

							if (category != null && !category.getCalendarTaskVisibility()) {
								showTasks = false;
							}

							if (showTasks) {
								tmpCal.setTimeInMillis(runEvent.start);
								// True when hour and minute are both zero; seconds are not
								// checked.
								boolean startTime0 = tmpCal.get(GregorianCalendar.HOUR_OF_DAY) + tmpCal.get(GregorianCalendar.MINUTE) == 0;
								boolean allday_and_0000 = runEvent.isAllDay && startTime0;

								// When the entry and the grid's first day differ in
								// daylight-saving state, the DST amount corrects the day count.
								// Example: grid starting in winter, entry at local midnight in
								// summer; its millis fall one hour short of whole days, so one
								// hour is added. The sign flips when the grid starts inside DST.
								long zoneDSTDiff = 0;
								if (firstDate.getTimeZone().inDaylightTime(tmpCal.getTime()) != firstDate.getTimeZone().inDaylightTime(firstDate.getTime())) {
									zoneDSTDiff = firstDate.getTimeZone().getDSTSavings();
								}
								if (firstDate.getTimeZone().inDaylightTime(firstDate.getTime())) {
									zoneDSTDiff = -zoneDSTDiff;
								}

								// indexes of the first and last cell covered by the task
								int start = (int) (Math.ceil((runEvent.start + zoneDSTDiff - firstDateLong - (allday_and_0000 ? 0 : 1000)) / (double) dayLong - (allday_and_0000 ? 0 : 1)));
								int end = (int) (Math.ceil((runEvent.end + zoneDSTDiff - firstDateLong - (allday_and_0000 ? 0 : 1000)) / (double) dayLong - (allday_and_0000 ? 0 : 1)));

								// Cells come from ceil(x - 1) with one second taken off, so a
								// timed entry lands on its local day and an end at exactly
								// midnight stays in the earlier cell. Example: a start at 10:00
								// three days after the first cell gives ceil(3.4166 - 1) = 3; an
								// end at midnight four days in gives ceil(3.99999 - 1) = 3.
								// All-day entries starting at 00:00 use the plain quotient.
								// Entries ending before the grid are skipped, and the span is
								// clamped to cells 0 through 41.
								if (start >= 0 || end >= 0) {
									start = Math.max(0, start);
									end = Math.min(41, Math.max(start, end));
									while (start <= end) {
										if (start >= 0) {
											monthTasks[start].add(runEvent);
										}
										start++;
									}
								}
							}
						} while (tasks.moveToNext());
					}
					} finally {
						tasks.close();
					}

					if (cancelled || restartRequested) {
						return views;
					}

					//region grid
					views.removeAllViews(R.id.grid_parent);
					if (!cancelled && !restartRequested) {

						RemoteViews grid = new RemoteViews(context.getPackageName(), isMondayFirst ? R.layout.month_widget_grid_monday : R.layout.month_widget_grid);
						views.addView(R.id.grid_parent, grid);
						// set visibility
						grid.setViewVisibility(R.id.title_rows_layout, showWeeks ? View.VISIBLE : View.GONE);
						grid.setViewVisibility(R.id.title_rows_separator, showWeeks ? View.VISIBLE : View.GONE);
						grid.setViewVisibility(R.id.corner_cell, showWeeks ? View.VISIBLE : View.GONE);

						// set header background
						grid.setInt(R.id.grid_title_panel, "setBackgroundResource",
								lightTheme ? R.color.calendar_grey_background : R.color.calendar_background);
						// set header text color
						for (int i = 0; i < titleColumns.length; i++) {
							// Only five header columns are recolored: indices 0 to 4 when Monday
							// leads, 1 to 5 otherwise; the others keep the layout's color.
							if (isMondayFirst && i > 4) {
								break;
							} else if (!isMondayFirst && (i == 0 || i >= 6)) {
								continue;
							}
							grid.setInt(titleColumns[i], "setTextColor",
									lightTheme ? getResources().getColor(R.color.calendar_header_text_color_light)
											: getResources().getColor(R.color.calendar_header_text_color));
						}

						// set week's numbers color
						for (int i = 0; i < titleRows.length; i++) {
							grid.setInt(titleRows[i], "setTextColor",
									lightTheme ? getResources().getColor(R.color.calendar_header_text_color_light)
											: getResources().getColor(R.color.calendar_header_text_color));
						}
						//endregion

						if (cancelled || restartRequested) {
							return views;
						}

						//region cells
						GregorianCalendar timeNow = new GregorianCalendar();
						// nextDate walks the 42 cells a day at a time and is compared with
						// position to grey out days of the neighbouring months.
						GregorianCalendar nextDate = (GregorianCalendar) firstDate.clone();

						if (!cancelled && !restartRequested) {
							for (int i = 0; i < dates.length; i++) // for every cell (day)
							{
								grid.setTextViewText(dates[i], "" + nextDate.get(Calendar.DAY_OF_MONTH));
								// Only dates from Monday to Friday get the theme text color;
								// weekend dates keep the layout's color.
								if (nextDate.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY
										&& nextDate.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY) {
									grid.setInt(dates[i], "setTextColor",
											getResources().getColor(lightTheme ? R.color.calendar_day_text_color_light : R.color.calendar_day_text_color));
								}

								if (position != MonthViewFragment.positionOfMonth(nextDate)) {
									grid.setInt(cells[i], "setBackgroundResource",
											lightTheme ? R.drawable.month_grey_cell_tile :
													R.drawable.month_grey_cell_dark_tile);
								} else {
									grid.setInt(cells[i], "setBackgroundResource",
											lightTheme ? R.drawable.month_cell_tile :
													R.drawable.month_cell_dark_tile);
								}

								// Today's cell overrides the in-month or grey background and gets
								// two pixels of padding.
								if (isOneday(nextDate, timeNow)) {
									grid.setInt(cells[i], "setBackgroundResource",
											lightTheme ? R.drawable.month_current_cell_tile :
													R.drawable.month_current_cell_dark);
									grid.setViewPadding(cells[i], 2, 2, 2, 2);// when current
								}

								if (cancelled || restartRequested) {
									return views;
								}

								GregorianCalendar fillCalendar = (GregorianCalendar) nextDate.clone();
								// The opened day carries the current hour on that date.
								fillCalendar.set(Calendar.HOUR_OF_DAY, timeNow.get(Calendar.HOUR_OF_DAY));
								Intent clickIntent = new Intent(context, EpimMainActivity.class);
								clickIntent.putExtra("launch_activity", "calendar");
								clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
								clickIntent.putExtra("extra_open_up", "day_fragment");
								clickIntent.putExtra("extra_current_day_millis", fillCalendar.getTimeInMillis());

								// The URI form includes the day millis, so each cell's intent
								// differs and the 42 activity PendingIntents can share request
								// code widgetId.
								clickIntent.setData(Uri.parse(clickIntent.toUri(Intent.URI_INTENT_SCHEME)));

								clickIntent.putExtra("extra_open_up", "day_fragment");
								clickIntent.setAction(Intent.ACTION_MAIN);
								clickIntent.addCategory(Intent.CATEGORY_LAUNCHER);
								clickIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
								pendingIntent = PendingIntent.getActivity(context, widgetId, clickIntent,
										PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
								grid.setOnClickPendingIntent(clickLayouts[i], pendingIntent);

								Intent listIntent = new Intent(context, MonthListViewService.class);
								listIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
								listIntent.putExtra(EXTRA_DAY, nextDate.getTimeInMillis());
								// The build timestamp changes the URI on every build, so the
								// adapter intent never equals the one set on the previous build.
								listIntent.putExtra(EXTRA_UPDATED, timeNow.getTimeInMillis());
								listIntent.setData(Uri.parse(listIntent.toUri(Intent.URI_INTENT_SCHEME)));

								if (cancelled || restartRequested) {
									return views;
								}

								// At most max_events entries are passed; the arrays keep the full
								// set size, so slots past the shown entries hold null names and
								// zeros.
								int maxtasks = Math.max(0, Math.min(monthTasks[i].size(), max_events));
								String[] tasks_names = new String[monthTasks[i].size()];
								int[] tasks_text_type = new int[monthTasks[i].size()];
								int[] tasks_color = new int[monthTasks[i].size()];
								int[] tasks_allday = new int[monthTasks[i].size()];
								Iterator<CTaskLite> okTasks = monthTasks[i].iterator();
								for (int it = 0; it < maxtasks && okTasks.hasNext(); it++) {
									CTaskLite task = okTasks.next();
									tasks_names[it] = task.name;
									tasks_text_type[it] = 0;
									// Text type is 1 for completed, 2 for an open to-do whose end
									// has passed, else 0. Example: an all-day to-do ending at
									// 00:00 on the 5th counts as overdue from 00:01 on the 6th,
									// once one day and one minute are added.
									if (task.isToDo) {
										if (task.isCompleted) {
											tasks_text_type[it] = 1;
										} else if (task.end > 0) {
											GregorianCalendar taskDate = new GregorianCalendar();
											taskDate.setTimeInMillis(task.end);
											if (task.isAllDay) {
												taskDate.add(GregorianCalendar.DAY_OF_YEAR, 1);
											}
											taskDate.add(GregorianCalendar.MINUTE, 1);
											if (!taskDate.getTime().after(new Date())) {
												tasks_text_type[it] = 2;
											}
										}
									} else if (task.isCompleted) {
										tasks_text_type[it] = 1;
									}
									tasks_color[it] = task.categoryColor;
									tasks_allday[it] = task.isAllDay ? 1 : 0;
								}

								listIntent.putExtra("tasks_name", tasks_names);
								listIntent.putExtra("tasks_text_type", tasks_text_type);// 0 normal, 1 completed, 2 overdue
								listIntent.putExtra("tasks_color", tasks_color);
								listIntent.putExtra("all_days", tasks_allday);
								views.setRemoteAdapter(lists[i], listIntent);

								// The overflow image shows only when the cell holds more entries
								// than max_events.
								if (monthTasks[i].size() > maxtasks) {
									grid.setViewVisibility(images[i], View.VISIBLE);
								}

								if (cancelled || restartRequested) {
									return views;
								}
								if (showWeeks) {
									// The first cell of each row writes that row's week number
									// from WEEK_OF_YEAR.
									if (i % 7 == 0) {
										grid.setTextViewText(titleRows[i / 7], "" + nextDate.get(GregorianCalendar.WEEK_OF_YEAR));
									}
								}
								nextDate.add(GregorianCalendar.DAY_OF_YEAR, 1);
							}
							//endregion

							if (!isPro) {
								views.setViewVisibility(R.id.widget_upgrade, View.VISIBLE);
								Intent upgradeIntent = new Intent(getApplicationContext(), UpgradeActivity.class);
								upgradeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								pendingIntent = PendingIntent.getActivity(context, widgetId,
										upgradeIntent,
										PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
								views.setOnClickPendingIntent(R.id.widget_upgrade_button, pendingIntent);
							} else {
								views.setViewVisibility(R.id.widget_upgrade, View.GONE);
							}
						}

					}// cancelled || restartRequested
				}
				return views;
			}
		}

		/**
		 * Minimal entry data for one calendar row: times in milliseconds after any timezone shift,
		 * flags and category color. equals compares start, end, all-day flag, color and name but
		 * not the to-do and completion flags; placement in the cell sets follows TASK_ORDER
		 * instead.
		 */
		public static class CTaskLite {
			public long start;
			public long end;
			public boolean isAllDay;
			public int categoryColor;
			public String name;
			boolean isToDo;
			boolean isCompleted;

			public CTaskLite(long start, long end, boolean isAllDay, boolean isToDo, boolean isCompleted, int categoryColor, String name) {
				this.start = start;
				this.end = end;
				this.isAllDay = isAllDay;
				this.isToDo = isToDo;
				this.isCompleted = isCompleted;
				this.categoryColor = categoryColor;
				this.name = name;
			}

			@Override
			public boolean equals(Object o) {
				if (this == o) {
					return true;
				}

				CTaskLite that = (CTaskLite) o;

				if (start != that.start) {
					return false;
				}
				if (end != that.end) {
					return false;
				}
				if (isAllDay != that.isAllDay) {
					return false;
				}
				if (categoryColor != that.categoryColor) {
					return false;
				}
				if (!name.equals(that.name)) {
					return false;
				}

				return true;
			}
		}
	}
}
