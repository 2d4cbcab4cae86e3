package com.priralor.android.essentialpim.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Below API 24, where no widget job is scheduled: when the screen turns on, starts WidgetService,
 * which syncs the widgets' modules at most once per interval.
 */
public class WidgetBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            context.startService(new Intent(context, WidgetService.class));
        }
    }
}
