package com.priralor.android.todo.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.managers.WidgetsManager;
import com.priralor.android.todo.database.DBTasksHelper;

public class AutoDeleteCompletedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        new Thread() {
            public void run() {
                SharedPreferences sharedPrefs = context.getSharedPreferences("todo_preference", Context.MODE_PRIVATE);
                long currentTime = System.currentTimeMillis();
                long prefLastTime = sharedPrefs.getLong("td_pref_key_time_delete_completed", 0);
                // The period is stored as a string; the default -1, or any value up to 0, disables
                // auto-deletion, and a non-numeric string makes parseLong throw.
                long prefPeriod = Long.parseLong(sharedPrefs.getString(context.getString(R.string.td_pref_key_delete_completed), "-1"));

                // With no recorded run the last time is 0, so the first check with a positive
                // period is due at once; for example, a last run at 1,000 with a period of 500
                // becomes due from 1,500.
                if (prefPeriod > 0 && currentTime >= prefLastTime + prefPeriod) {
                    if (DBTasksHelper.getInstance(context).deleteCompletedTasks(false)) {
                        Intent intentRefresh = new Intent("todotree_content_changed");
                        context.sendBroadcast(intentRefresh);
                        WidgetsManager.updateToDoWidgets(context);
                        WidgetsManager.updateCalendarWidgets(context);
                    }

                    SharedPreferences.Editor editor = sharedPrefs.edit();
                    editor.putLong("td_pref_key_time_delete_completed", currentTime);
                    editor.commit();

                    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    Intent receiverIntent = new Intent(context, AutoDeleteCompletedReceiver.class);
                    PendingIntent pi = PendingIntent.getBroadcast(context, 0, receiverIntent,
                            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
                    // An alarm is set only in this due branch, so when a run is not due no new
                    // alarm comes from this receiver.
                    am.set(AlarmManager.RTC_WAKEUP, currentTime + prefPeriod, pi);
                }
            }
        }.start();
    }
}
