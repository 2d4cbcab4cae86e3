/*
 * Single-button launcher widget: each instance is one tappable layout that opens EpimMainActivity
 * with "launch_module" set to "calendar".
 */
package com.priralor.android.essentialpim.appwidget.providers;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.activities.EpimMainActivity;

public class CalendarLaunchWidgetProvider extends AppWidgetProvider
{
    public static final String MODULE = "calendar";

    // update widget views
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        for (int i = 0; i < appWidgetIds.length; i++)
        {
            int appWidgetId = appWidgetIds[i];

            final Intent launchAppIntent = new Intent(context, EpimMainActivity.class);
            launchAppIntent.putExtra("launch_module", MODULE);
            // NEW_TASK together with CLEAR_TASK clears any existing app task before
            // EpimMainActivity starts, so every tap opens the app fresh.
            launchAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // The widget id as request code gives each widget its own PendingIntent, and
            // FLAG_CANCEL_CURRENT replaces the one from an earlier update.
            final PendingIntent activityPendingIntent = PendingIntent.getActivity(context, appWidgetId,
                    launchAppIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_module_calendar );
            remoteViews.setOnClickPendingIntent(R.id.calendar_layout, activityPendingIntent );
            // Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
}
