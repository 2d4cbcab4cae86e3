/*
 * Schedules a one-shot wake-up alarm that delivers a broadcast back to this receiver after the
 * lock timeout from PassPreferenceFragment. On delivery the master password is cleared through
 * MasterPasswordManager.reset(), but only if isLockTime confirms the lock is due.
 */
package com.priralor.android.passwords.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.priralor.android.passwords.fragments.PassPreferenceFragment;
import com.priralor.android.passwords.managers.MasterPasswordManager;

public class MasterPasswordReceiver extends BroadcastReceiver {

    public static void setNextAlarm(Context context) {
        //set next alarm time
        final long timeTrigger = System.currentTimeMillis() + PassPreferenceFragment.getLockTimeout(context);
        // A zero or negative timeout gives a trigger time that is not after the second clock read,
        // so no alarm is set.
        if (timeTrigger > System.currentTimeMillis()) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // FLAG_ONE_SHOT lets the intent fire once, so setNextAlarm must run again to re-arm
            // the lock.
            PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, MasterPasswordReceiver.class), PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
            alarmManager.set(AlarmManager.RTC_WAKEUP, timeTrigger, alarmIntent);
        }
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (PassPreferenceFragment.isLockTime(context))
            MasterPasswordManager.reset();
    }
}
