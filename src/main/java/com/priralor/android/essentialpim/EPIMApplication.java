/*
 * Sets up the app process at start and holds static helpers shared by its modules. onCreate runs
 * upgrade steps chosen by comparing the installed version code with the one last stored in
 * "epim_preference", applies the theme, registers this object for activity lifecycle callbacks,
 * installs a crash handler, and starts widget refresh, Wi-Fi sync and logging. The cloud and
 * account helpers read and write matching keys in five per-module preference files, so a login is
 * only seen as complete when all of them agree. The notification helpers give each category its
 * own channel and move it to a new ID that includes the category's index.
 */
package com.priralor.android.essentialpim;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.priralor.android.contacts.database.DBContactsHelper;
import com.priralor.android.davsync.logger.Logger;
import com.priralor.android.essentialpim.activities.RemindersActivity;
import com.priralor.android.essentialpim.crypto.PRNGFixes;
import com.priralor.android.essentialpim.database.DBEpimHelper;
import com.priralor.android.essentialpim.managers.LanguageManager;
import com.priralor.android.essentialpim.managers.ThemeManager;
import com.priralor.android.essentialpim.models.Category;
import com.priralor.android.essentialpim.services.WiFiSyncService;
import com.priralor.android.essentialpim.services.WidgetBroadcastReceiver;
import com.priralor.android.essentialpim.services.WidgetJobService;
import com.priralor.android.essentialpim.specifications.CategoryDeleted;
import com.priralor.android.essentialpim.specifications.CategoryWithNone;
import com.priralor.android.notes.activities.NotesMainActivity;
import com.priralor.android.todo.activities.ManageFieldsActivity;
import com.google.firebase.FirebaseApp;

import dagger.hilt.android.HiltAndroidApp;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself as its own lifecycle listener in onCreate, so the resume and pause hooks below
 * keep isRemindersActivityStarted current.
 */
@HiltAndroidApp
@SuppressWarnings("Convert2Lambda")
public class EPIMApplication extends EPIMApplicationBase implements Application.ActivityLifecycleCallbacks {
	private static final String TAG = "EPIMApplication";
	public static final String PREF_EPIM_WIN_PRO = "pro";
	public static final String PREF_EPIM_WIN_DEMO = "demo";
	public static final String PREF_EPIM_WIN_FREE = "free";
	/**
	 * Key of a boolean in "epim_preference". UncaughtHandler sets it after an
	 * IllegalFormatConversionException, and isBrokenSamsungDevice reads it.
	 */
	public static final String PREF_BROKEN_SAMSUNG_DEV = "broken_samsung_dev";

	public static boolean sTerminateMainActivity;
	/**
	 * True from the resume of a RemindersActivity until its pause. Other activities never change
	 * it.
	 */
	public boolean isRemindersActivityStarted = false;

	@RequiresApi(api = Build.VERSION_CODES.O)
	private static NotificationChannel cloneChannelForCategory(NotificationChannel channelTemplate, Category category) {
		// The ID is "(index + 1000)_(id + 1000)". For index 2 and id 5 it is "1002_1005". The
		// "_1005" suffix is what updateCategoryNotificationChannel searches for, and because the
		// index is part of the ID, moving a category changes its channel ID.
		NotificationChannel res = new NotificationChannel(category.getIndex() + 1000 + "_" + (category.getId() + 1000), channelTemplate.getName(), channelTemplate.getImportance());
		res.enableLights(channelTemplate.shouldShowLights());
		res.setLightColor(channelTemplate.getLightColor());
		res.setLockscreenVisibility(channelTemplate.getLockscreenVisibility());
		res.setSound(channelTemplate.getSound(), channelTemplate.getAudioAttributes());
		res.setShowBadge(channelTemplate.canShowBadge());
		res.enableVibration(channelTemplate.shouldVibrate());
		return res;
	}

	@androidx.annotation.RequiresApi(api = Build.VERSION_CODES.O)
	private static NotificationChannel createCategoryChannel(Category category, Context context) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		String channelId = category.getId().toString();
		String channelName = category.getText();
		// A category with empty text is listed under the default category label.
		if (channelName.isEmpty()) {
			channelName = context.getString(R.string.cat_default);
		}

		NotificationChannel categoryNotificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
		categoryNotificationChannel.enableLights(true);
		categoryNotificationChannel.setLightColor(Color.BLUE);
		categoryNotificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

		SharedPreferences sharedPref = context.getSharedPreferences("epim_preference", Context.MODE_PRIVATE);

		String soundPath;
		// The category's own ringtone wins. Otherwise the global sound preference is used, and if
		// that key is absent, the system default notification sound.
		if (!TextUtils.isEmpty(category.getRingtone())) {
			soundPath = category.getRingtone();
		} else {
			soundPath = sharedPref.getString(context.getString(R.string.pref_key_sound_list), Settings.System.DEFAULT_NOTIFICATION_URI.toString());
		}

		AudioAttributes audioAttributes = new AudioAttributes.Builder()
						.setUsage(AudioAttributes.USAGE_NOTIFICATION)
						.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
						.build();

		categoryNotificationChannel.setSound(Uri.parse(soundPath), audioAttributes);
		categoryNotificationChannel.setShowBadge(true);
		// Vibration is on unless the user turned the preference off, because the default when the
		// key is missing is true.
		categoryNotificationChannel.enableVibration(sharedPref.getBoolean(context.getString(R.string.pref_key_use_vibration), true));

		try
		{
			// Registration errors are shown to the user as a long toast holding the exception
			// message, and are not rethrown.
			manager.createNotificationChannel(categoryNotificationChannel);
		} catch (IllegalArgumentException e) {
			if ( context.getSharedPreferences("epim_preference", Context.MODE_PRIVATE).getBoolean(context.getString(R.string.pref_key_logs), true) )
			{
			}
			Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
		}

		return categoryNotificationChannel;
	}

	/**
	 * Ensures a theme id is stored and activates it. When none is stored, the id is picked once,
	 * saved, and then reused on every later start.
	 */
	private void applyThemePreference(long firstInstallTime, long lastUpdateTime) {
		SharedPreferences settings = getSharedPreferences("epim_preference", MODE_PRIVATE);

		String theme_id_str = settings.getString(getString(R.string.ac_pref_key_theme), null);

		if(TextUtils.isEmpty(theme_id_str))
		{
			// Checks for the "epimdb" database file. Together with differing install and update
			// times, this tells an upgraded install apart from a new one.
			File dbFile = EPIMApplication.this.getDatabasePath("epimdb");

			//detect update version from earlier EPIM version (no settings/themes/pref)
			if (firstInstallTime != lastUpdateTime && dbFile.exists()) {
				theme_id_str = "0";
			} else {
				theme_id_str = "1";
			}

			// Saving the choice means the install-time check runs only once. The stored value must
			// parse as an integer, because parseInt is applied to it below.
			settings.edit().putString(getString(R.string.ac_pref_key_theme), theme_id_str).apply();
		}

		ThemeManager.setTheme(ThemeManager.Theme.valueOfID(Integer.parseInt(theme_id_str)));
	}

	/**
	 * Both bounds are inclusive. For example, (21, 22) is true on SDK 21 and 22 only.
	 */
	private static boolean isSdkInRange(int min, @SuppressWarnings("SameParameterValue") int max) {
		return Build.VERSION.SDK_INT >= min && Build.VERSION.SDK_INT <= max;
	}

	public static String getCloudUsername(Context context) {
		if (context == null) {
			return "";
		}
		String userNoteName = context.getSharedPreferences("note_preference", Context.MODE_PRIVATE).getString("nt_pref_key_epim_cloud_name", "");
		String userRealPassName = context.getSharedPreferences("RealPass", Context.MODE_PRIVATE).getString("rp_pref_key_epim_cloud_name", "");
		String userContactsName = context.getSharedPreferences("contacts_preference", Context.MODE_PRIVATE).getString("cl_pref_key_epim_cloud_name", "");

		if (!userNoteName.isEmpty() && !userRealPassName.isEmpty() && !userContactsName.isEmpty() && userNoteName.equals(userRealPassName) && userNoteName.equals(userContactsName)) {
			return userNoteName;
		}
		return "";
	}

	/**
	 * Returns the shared public Downloads directory whatever the context is.
	 */
	public static File getExternalStorageDirectory(Context context) {
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
	}

	public static boolean isDeviceOnline(Context context) {
		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when no network is active, which yields false.
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		return (networkInfo != null && networkInfo.isConnected());
	}

	public static boolean isLoggedCloud(Context context) {
		if (context == null) {
			return false;
		}
		String userNoteName = context.getSharedPreferences("note_preference", Context.MODE_PRIVATE).getString("nt_pref_key_epim_cloud_name", "");
		String userRealPassName = context.getSharedPreferences("RealPass", Context.MODE_PRIVATE).getString("rp_pref_key_epim_cloud_name", "");
		String userContactsName = context.getSharedPreferences("contacts_preference", Context.MODE_PRIVATE).getString("cl_pref_key_epim_cloud_name", "");
		String userCalendarName = context.getSharedPreferences("calendar_preference", Context.MODE_PRIVATE).getString("cl_pref_key_epim_cloud_name", "");
		String userToDoName = context.getSharedPreferences("todo_preference", Context.MODE_PRIVATE).getString("td_pref_key_epim_cloud_name", "");

		if (!userNoteName.isEmpty() && !userRealPassName.isEmpty() && !userContactsName.isEmpty() && !userCalendarName.isEmpty() && !userToDoName.isEmpty()
				&& userNoteName.equals(userRealPassName) && userRealPassName.equals(userContactsName) && userContactsName.equals(userCalendarName)
				&& userCalendarName.equals(userToDoName))
		{
			return true;
		}
		return false;
	}

	/**
	 * Unlike isLoggedCloud, one non-empty account key in any of the five files is enough to return
	 * true.
	 */
	public static boolean isLoggedGoogle(Context context) {
		if (context == null) {
			return false;
		}
		String userNoteName = context.getSharedPreferences("note_preference", Context.MODE_PRIVATE).getString("nt_pref_key_account", "");
		String userRealPassName = context.getSharedPreferences("RealPass", Context.MODE_PRIVATE).getString("rp_pref_key_account", "");
		String userContactsName = context.getSharedPreferences("contacts_preference", Context.MODE_PRIVATE).getString("cl_pref_key_account", "");
		String userCalendarName = context.getSharedPreferences("calendar_preference", Context.MODE_PRIVATE).getString("cl_pref_key_account", "");
		String userToDoName = context.getSharedPreferences("todo_preference", Context.MODE_PRIVATE).getString("td_pref_key_account", "");

		if (!userNoteName.isEmpty() || !userRealPassName.isEmpty() || !userContactsName.isEmpty() || !userCalendarName.isEmpty() || !userToDoName.isEmpty())
		{
			return true;
		}
		return false;
	}

	/**
	 * Clears the cloud name, password, and the sync dates and states each module keeps. Each
	 * file's editor is applied on its own, so one file can be written before the others. The
	 * contacts and calendar files share the "cl_" key names, but they live in separate files, so
	 * they do not clash.
	 */
	public static void removeCloudAccount(Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences("note_preference", Context.MODE_PRIVATE).edit();
		editor.remove("nt_pref_key_epim_cloud_name");
		editor.remove("nt_pref_key_epim_cloud_password");
		editor.remove("nt_pref_key_last_sync_date_attach");
		editor.remove("nt_pref_key_last_sync_date_sheet");
		editor.remove("nt_pref_key_last_sync_date_cloud_files");
		editor.apply();

		editor = context.getSharedPreferences("RealPass", Context.MODE_PRIVATE).edit();
		editor.remove("rp_pref_key_epim_cloud_name");
		editor.remove("rp_pref_key_epim_cloud_password");
		editor.remove("rp_pref_key_last_sync_date_attach");
		editor.remove("rp_pref_key_last_sync_date_cloud_files");
		editor.apply();

		editor = context.getSharedPreferences("contacts_preference", Context.MODE_PRIVATE).edit();
		editor.remove("cl_pref_key_epim_cloud_name");
		editor.remove("cl_pref_key_epim_cloud_password");
		editor.remove("cl_pref_key_last_sync_date_carddav");
		editor.remove("cl_pref_key_last_sync_date_carddav_attach");
		editor.remove("cl_pref_key_last_sync_date_carddav_cloud_files");
		editor.remove("cl_pref_key_last_sync_state_carddav");
		editor.apply();

		editor = context.getSharedPreferences("calendar_preference", Context.MODE_PRIVATE).edit();
		editor.remove("cl_pref_key_epim_cloud_name");
		editor.remove("cl_pref_key_epim_cloud_password");
		editor.remove("cl_pref_key_last_sync_date_caldav");
		editor.remove("cl_pref_key_last_sync_date_caldav_attach");
		editor.remove("cl_pref_key_last_sync_date_caldav_cloud_files");
		editor.remove("cl_pref_key_last_sync_state_caldav");
		editor.apply();

		editor = context.getSharedPreferences("todo_preference", Context.MODE_PRIVATE).edit();
		editor.remove("td_pref_key_epim_cloud_name");
		editor.remove("td_pref_key_epim_cloud_password");
		editor.remove("td_pref_key_last_sync_date_caldav");
		editor.remove("td_pref_key_last_sync_date_caldav_attach");
		editor.remove("td_pref_key_last_sync_date_caldav_lists_files");
		editor.remove("td_pref_key_last_sync_date_caldav_cloud_files");
		editor.remove("td_pref_key_last_sync_state_caldav");
		editor.apply();
	}

	/**
	 * Removes only the account key and the last sync date from each of the five module files.
	 * Cloud credentials are left untouched.
	 */
	public static void removeGoogleAccount(Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences("note_preference", Context.MODE_PRIVATE).edit();
		editor.remove("nt_pref_key_account");
		editor.remove("nt_pref_key_last_sync_date");
		editor.apply();

		editor = context.getSharedPreferences("RealPass", Context.MODE_PRIVATE).edit();
		editor.remove("rp_pref_key_account");
		editor.remove("rp_pref_key_last_sync_date");
		editor.apply();

		editor = context.getSharedPreferences("contacts_preference", Context.MODE_PRIVATE).edit();
		editor.remove("cl_pref_key_account");
		editor.remove("cl_pref_key_last_sync_date");
		editor.apply();

		editor = context.getSharedPreferences("calendar_preference", Context.MODE_PRIVATE).edit();
		editor.remove("cl_pref_key_account");
		editor.remove("cl_pref_key_last_sync_date");
		editor.apply();

		editor = context.getSharedPreferences("todo_preference", Context.MODE_PRIVATE).edit();
		editor.remove("td_pref_key_account");
		editor.remove("td_pref_key_last_sync_date");
		editor.apply();
	}

	/**
	 * Writes the same login and password into all five module files, which is exactly the state
	 * isLoggedCloud and getCloudUsername test for.
	 */
	public static void setLoginCloud(Context context, String login, String password) {
		SharedPreferences.Editor editor = context.getSharedPreferences("note_preference", Context.MODE_PRIVATE).edit();
		editor.putString("nt_pref_key_epim_cloud_name", login);
		editor.putString("nt_pref_key_epim_cloud_password", password);
		editor.apply();

		editor = context.getSharedPreferences("RealPass", Context.MODE_PRIVATE).edit();
		editor.putString("rp_pref_key_epim_cloud_name", login);
		editor.putString("rp_pref_key_epim_cloud_password", password);
		editor.apply();

		editor = context.getSharedPreferences("contacts_preference", Context.MODE_PRIVATE).edit();
		editor.putString("cl_pref_key_epim_cloud_name", login);
		editor.putString("cl_pref_key_epim_cloud_password", password);
		editor.apply();

		editor = context.getSharedPreferences("calendar_preference", Context.MODE_PRIVATE).edit();
		editor.putString("cl_pref_key_epim_cloud_name", login);
		editor.putString("cl_pref_key_epim_cloud_password", password);
		editor.apply();

		editor = context.getSharedPreferences("todo_preference", Context.MODE_PRIVATE).edit();
		editor.putString("td_pref_key_epim_cloud_name", login);
		editor.putString("td_pref_key_epim_cloud_password", password);
		editor.apply();

	}

	@RequiresApi(Build.VERSION_CODES.O)
	public static void updateCategoryNotificationChannel(Context context) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		List<NotificationChannel> newChannels = new ArrayList<>();
		// Categories come ordered by position, leaving out the "none" category and deleted ones.
		List<Category> categoryList = DBEpimHelper.getInstance(context).getCategoryRepository().get("position ASC", SpecificationUtil.and(new CategoryWithNone(false), new CategoryDeleted(false)));
		for (Category category : categoryList) {
			NotificationChannel categoryChannel = null;
			// A category matches either its bare-id channel from first creation or a composite
			// channel carrying its "_(id + 1000)" suffix.
			for (NotificationChannel channel : manager.getNotificationChannels()) {
				if (channel.getId().equals(category.getId().toString()) || channel.getId().contains("_" + (category.getId() + 1000)))
				{
					categoryChannel = channel;
					break;
				}
			}

			if (categoryChannel == null)
			{
				// The new channel is registered here and then removed in the next pass, which also
				// reads it back. It serves only as the template for the clone.
				categoryChannel = EPIMApplication.createCategoryChannel(category, context);
			}

			newChannels.add(categoryChannel);
		}

		// Channels whose IDs are not numeric are never deleted by this pass.
		for (final NotificationChannel channel : manager.getNotificationChannels()) {
			try {
				// Bare positive ids such as "5" are deleted. "0", negative numbers and non-numeric
				// IDs fall through or throw into the catch below.
				if (Integer.parseInt(channel.getId()) > 0)
				{
					manager.deleteNotificationChannel(channel.getId());
				}
			} catch (Exception e) {
				try {
					// A composite ID like "1002_1005" splits into two positive parts and is
					// deleted. An ID without "_" throws on index 1, and that error is ignored.
					String[] splitChannel = channel.getId().split("_");
					if (Integer.parseInt(splitChannel[0]) > 0 && Integer.parseInt(splitChannel[1]) > 0)
					{
						manager.deleteNotificationChannel(channel.getId());
					}
				} catch (Exception e1) {
				}
			}
		}

		for (Category category : categoryList) {
			for (NotificationChannel channelTemplate : newChannels) {
				// Finds this category's template by the same two matching rules used in the first
				// pass. The first match wins.
				if (channelTemplate.getId().equals(category.getId().toString()) || channelTemplate.getId().contains("_" + (category.getId() + 1000)))
				{
					NotificationChannel categoryNotificationChannel = cloneChannelForCategory(channelTemplate, category);
					manager.createNotificationChannel(categoryNotificationChannel);
					break;
				}
			}
		}
	}

	/**
	 * Recolors the promo view for the active theme and orientation. Text is white on the dark
	 * theme and black otherwise. Portrait recolors header_promo, while landscape recolors
	 * promo_info_card and headerL_text_promo instead.
	 */
	public static void updateThemePromo(View viewPromo) {
		int textColor = ThemeManager.isDarkTheme() ? viewPromo.getContext().getColor(android.R.color.white) : viewPromo.getContext().getColor(android.R.color.black);
		int currentOrientation = viewPromo.getResources().getConfiguration().orientation;
		if (ThemeManager.isDarkTheme())
		{
			if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
				viewPromo.findViewById(R.id.header_promo).setBackgroundColor(viewPromo.getContext().getColor(android.R.color.black));
			} else {
				viewPromo.findViewById(R.id.promo_info_card).setBackgroundColor(viewPromo.getContext().getColor(R.color.code_editor_background_color));
				viewPromo.findViewById(R.id.headerL_text_promo).setBackgroundColor(viewPromo.getContext().getColor(android.R.color.black));
			}
			((TextView) viewPromo.findViewById(R.id.calendar)).setTextColor(textColor);
			((TextView) viewPromo.findViewById(R.id.notes)).setTextColor(textColor);
			((TextView) viewPromo.findViewById(R.id.contacts)).setTextColor(textColor);
			((TextView) viewPromo.findViewById(R.id.todo)).setTextColor(textColor);
			((TextView) viewPromo.findViewById(R.id.header2)).setTextColor(textColor);
			((TextView) viewPromo.findViewById(R.id.info1)).setTextColor(textColor);
			((TextView) viewPromo.findViewById(R.id.buy_full_version)).setTextColor(textColor);
			((TextView) viewPromo.findViewById(R.id.info)).setTextColor(textColor);

			((ImageView) viewPromo.findViewById(R.id.cloud)).setImageDrawable(viewPromo.getContext().getDrawable(R.drawable.epim_win_promo_cloud_white));
			((ImageView) viewPromo.findViewById(R.id.calend_planning)).setImageDrawable(viewPromo.getContext().getDrawable(R.drawable.epim_win_promo_calendar_weekday_white));
			((ImageView) viewPromo.findViewById(R.id.contacts_addrbook)).setImageDrawable(viewPromo.getContext().getDrawable(R.drawable.epim_win_promo_calendar_weekday_white));
			// On the dark theme the separator color does not depend on orientation. On the light
			// theme it does, as shown below.
			viewPromo.findViewById(R.id.separator_line).setBackgroundColor(viewPromo.getContext().getColor(R.color.card_view_background_color));
		} else {
			if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
				viewPromo.findViewById(R.id.header_promo).setBackgroundColor(viewPromo.getContext().getColor(android.R.color.white));
			} else {
				// On the light theme in landscape, any exception while coloring promo_info_card is
				// ignored, and the method carries on.
				try {
					viewPromo.findViewById(R.id.promo_info_card).setBackgroundColor(viewPromo.getContext().getColor(android.R.color.white));
				} catch (Exception e) {}
				viewPromo.findViewById(R.id.headerL_text_promo).setBackgroundColor(viewPromo.getContext().getColor(R.color.promo_window_card_view_background_color));
			}
			((TextView) viewPromo.findViewById(R.id.calendar)).setTextColor(textColor);
			((TextView) viewPromo.findViewById(R.id.notes)).setTextColor(textColor);
			((TextView) viewPromo.findViewById(R.id.contacts)).setTextColor(textColor);
			((TextView) viewPromo.findViewById(R.id.todo)).setTextColor(textColor);
			((TextView) viewPromo.findViewById(R.id.header2)).setTextColor(textColor);
			((TextView) viewPromo.findViewById(R.id.info1)).setTextColor(textColor);
			((TextView) viewPromo.findViewById(R.id.buy_full_version)).setTextColor(textColor);
			((TextView) viewPromo.findViewById(R.id.info)).setTextColor(textColor);

			((ImageView) viewPromo.findViewById(R.id.cloud)).setImageDrawable(viewPromo.getContext().getDrawable(R.drawable.epim_win_promo_cloud_black));
			((ImageView) viewPromo.findViewById(R.id.calend_planning)).setImageDrawable(viewPromo.getContext().getDrawable(R.drawable.epim_win_promo_calendar_weekday_black));
			((ImageView) viewPromo.findViewById(R.id.contacts_addrbook)).setImageDrawable(viewPromo.getContext().getDrawable(R.drawable.epim_win_promo_calendar_weekday_black));
			if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
				viewPromo.findViewById(R.id.separator_line).setBackgroundColor(viewPromo.getContext().getColor(R.color.promo_window_card_view_background_color));
			} else {
				viewPromo.findViewById(R.id.separator_line).setBackgroundColor(viewPromo.getContext().getColor(android.R.color.white));
			}
		}
	}

	@Override
	protected void attachBaseContext(Context base) {
		// Wraps the base context with the language chosen through LanguageManager before the
		// application reads any resources.
		super.attachBaseContext(LanguageManager.updateLanguage(base, null));
	}

	/**
	 * True only when the manufacturer string matches case-insensitively, the crash flag has been
	 * set, and the SDK is 21 or 22 (LOLLIPOP through LOLLIPOP_MR1).
	 */
	public boolean isBrokenSamsungDevice() {
		SharedPreferences pref = getSharedPreferences("epim_preference", Context.MODE_PRIVATE);
		return Build.MANUFACTURER.equalsIgnoreCase("samsung") && pref.getBoolean(PREF_BROKEN_SAMSUNG_DEV, false) && isSdkInRange(Build.VERSION_CODES.LOLLIPOP, Build.VERSION_CODES.LOLLIPOP_MR1);
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityStarted(Activity activity) {
	}

	@Override
	public void onActivityResumed(@NonNull Activity activity) {
		if (activity instanceof RemindersActivity) {
			isRemindersActivityStarted = true;
		}
	}

	@Override
	public void onActivityPaused(@NonNull Activity activity) {
		if (activity instanceof RemindersActivity) {
			isRemindersActivityStarted = false;
		}
	}

	@Override
	public void onActivityStopped(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Applies the chosen language again, because a configuration change would otherwise bring
		// back the system locale.
		LanguageManager.updateLanguage(this, null);
	}

	@Override
	public void onCreate() {
		try {
			// Any failure while applying the PRNG fixes is ignored, and startup continues.
			PRNGFixes.apply();
		} catch (Exception e) {
		}

		FirebaseApp.initializeApp(this);

		SharedPreferences epimPreference = getSharedPreferences("epim_preference", Context.MODE_PRIVATE);
		if ( epimPreference.getBoolean(getString(R.string.pref_key_logs), true) ) {
		}

		Context context = getApplicationContext();
		int currentVersion = 0;
		long firstInstallTime = 0;
		long lastUpdateTime = 0;
		// A fresh install has no stored value and reads 0.
		int lastRunVersion = epimPreference.getInt(getString(R.string.pref_key_last_run_version), 0);
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			// If the package lookup fails, currentVersion stays 0, so no upgrade block below runs,
			// because each one needs currentVersion > lastRunVersion.
			currentVersion = pInfo.versionCode;
			firstInstallTime = pInfo.firstInstallTime;
			lastUpdateTime = pInfo.lastUpdateTime;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// Runs only when upgrading from a stored version between 1 and 3999, so a fresh install
		// with 0 skips it. For example, with lastRunVersion 3500, this block and every later block
		// run in order.
		if (currentVersion > lastRunVersion && lastRunVersion > 0 && lastRunVersion < 4000) {
			SharedPreferences.Editor pref = epimPreference.edit();
			try {
				SharedPreferences winPresf = getSharedPreferences("RealPass", MODE_PRIVATE);
				SharedPreferences.Editor winPreflEditor = winPresf.edit();
				// The old "timeout_lock" value is copied into the lock timeout key that the passwords
				// module reads, defaulting to "0" when absent.
				winPreflEditor.putString(getString(R.string.pref_key_lock_timeout), winPresf.getString("timeout_lock", "0"));
				winPreflEditor.apply();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				// Moves the old scan settings from "epim_prefs" into "android_client_preference".
				// The name and type are copied only when both keys exist. use_last_ip defaults to
				// true, and the integer scan_timeout, default 5, is stored as a string.
				SharedPreferences scanPref = getSharedPreferences("epim_prefs", MODE_PRIVATE);
				SharedPreferences.Editor scanEditor = getSharedPreferences("android_client_preference", MODE_PRIVATE).edit();
				if (scanPref.contains("contacts_to_name") && scanPref.contains("contacts_to_type")) {
					scanEditor.putString(getResources().getString(R.string.cl_pref_key_sync_BCName), scanPref.getString("contacts_to_name", ""));
					scanEditor.apply();
					scanEditor.putString("ac_pref_key_contacts_type", scanPref.getString("contacts_to_type", ""));
					scanEditor.apply();
				}
				scanEditor.putBoolean(getResources().getString(R.string.cl_pref_key_sync_useLastIP), scanPref.getBoolean("use_last_ip", true));
				scanEditor.apply();
				scanEditor.putString(getResources().getString(R.string.cl_pref_key_sync_BCTimeout), scanPref.getInt("scan_timeout", 5) + "");
				scanEditor.apply();
				// The old language value, with "" as its default, is copied into "epim_preference"
				// through the same editor that later stores the version.
				pref.putString(getResources().getString(R.string.pref_key_language), scanPref.getString("language", ""));
				pref.apply();
			} catch (Exception e) {
				e.printStackTrace();
			}

			pref.putInt(getString(R.string.pref_key_last_run_version), currentVersion);
			pref.apply();
		}
		// The bound includes 0, so fresh installs also run the default data recovery.
		if (currentVersion > lastRunVersion && lastRunVersion <= 5077) {
			SharedPreferences.Editor pref = epimPreference.edit();
			try {
				DBContactsHelper.getInstance(getApplicationContext()).recoveryDefaultData();
				DBEpimHelper.getInstance(getApplicationContext()).recoveryDefaultData();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The version is stored even after a caught failure, so a step that failed is not
			// retried on a later start. The local lastRunVersion is not refreshed, so later blocks
			// still run during this start.
			pref.putInt(getString(R.string.pref_key_last_run_version), currentVersion);
			pref.apply();
		}
		if (currentVersion > lastRunVersion && lastRunVersion <= 5092) {
			SharedPreferences.Editor pref = epimPreference.edit();
			try {
				// Rebuilds the field settings for calendar, tasks, contacts and passwords
				// together. An exception in one skips the ones after it.
				ManageFieldsActivity.rebuildFieldSettingsCalendar(this);
				ManageFieldsActivity.rebuildFieldSettingsTasks(this);
				ManageFieldsActivity.rebuildFieldSettingsContacts(this);
				ManageFieldsActivity.rebuildFieldSettingsPasswords(this);
			} catch (Exception e) {
				e.printStackTrace();
			}
			pref.putInt(getString(R.string.pref_key_last_run_version), currentVersion);
			pref.apply();
		}

		// Applies to upgrades from any stored version up to 5115, as well as to fresh installs.
		if (currentVersion > lastRunVersion && lastRunVersion <= 5115) {
			SharedPreferences.Editor pref = epimPreference.edit();
			try {
				NotesMainActivity.rebuildSortingSettingsNotes(this);
			} catch (Exception e) {
				e.printStackTrace();
			}
			pref.putInt(getString(R.string.pref_key_last_run_version), currentVersion);
			pref.apply();
		}

		// The last upgrade block. Any stored version up to 5118 triggers the second task field
		// rebuild.
		if (currentVersion > lastRunVersion && lastRunVersion <= 5118) {
			SharedPreferences.Editor pref = epimPreference.edit();
			try {
				ManageFieldsActivity.rebuildFieldSettingsTasks2(this);
			} catch (Exception e) {
				e.printStackTrace();
			}
			pref.putInt(getString(R.string.pref_key_last_run_version), currentVersion);
			pref.apply();
		}

		// Runs before super.onCreate, so the theme is set before any activity can start.
		applyThemePreference(firstInstallTime, lastUpdateTime);

		super.onCreate();

		registerActivityLifecycleCallbacks(this);

		// The constructor installs the handler as the process default, so the instance does not
		// need to be kept.
		new UncaughtHandler();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			// From API 24 on, widget refresh is handed to the job service.
			WidgetJobService.updateJobState(getApplicationContext());
		} else {
			// Before API 24, listen for screen-on broadcasts instead of scheduling a job.
			IntentFilter screenOnFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
			registerReceiver(new WidgetBroadcastReceiver(), screenOnFilter);
		}

		WiFiSyncService.start(getApplicationContext());
		Logger.INSTANCE.initialize(this);
	}

	/**
	 * Records the flag read by isBrokenSamsungDevice, then passes every crash on to the handler
	 * that was in place before.
	 */
	private class UncaughtHandler implements Thread.UncaughtExceptionHandler {
		private final Thread.UncaughtExceptionHandler defaultHandler;

		public UncaughtHandler() {
			// The previous default handler is captured before this one replaces it, which keeps
			// the handler chain intact.
			defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}

		@Override
		public void uncaughtException(final Thread thread, final Throwable ex) {
			if (ex instanceof java.util.IllegalFormatConversionException) {
				SharedPreferences epimPreference = getSharedPreferences("epim_preference", Context.MODE_PRIVATE);
				// Uses commit so the flag is written synchronously before the process dies. An
				// asynchronous apply might never reach the disk.
				epimPreference.edit().putBoolean(PREF_BROKEN_SAMSUNG_DEV, true).commit();
			}

			defaultHandler.uncaughtException(thread, ex);
		}
	}
}
