/*
 * Places a one-tap launcher icon for the passwords module on the home screen. On each update,
 * every widget instance gets the password_icon_widget layout. Tapping its image opens
 * EpimMainActivity with launch_module set to passwords. The layout holds no data, so onUpdate is
 * the only callback overridden.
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

public class PasswordsLaunchWidgetProvider extends AppWidgetProvider {
    public static final String MODULE = "passwords";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Intent intent;
        PendingIntent pendingIntent;
        for (int widgetId : appWidgetIds) {
            intent = new Intent(context, EpimMainActivity.class);
            intent.putExtra("launch_module", MODULE);
            // Clearing the task makes the main activity start fresh as root, so it shows the
            // requested module and not whatever screen was open before.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // The widget id serves as request code, so each instance keeps a separate
            // PendingIntent, replaced on each update by FLAG_CANCEL_CURRENT.
            pendingIntent = PendingIntent.getActivity(context, widgetId, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            RemoteViews views = new RemoteViews(context.getPackageName(),
                    R.layout.password_icon_widget);
            views.setOnClickPendingIntent(R.id.passwordImageView, pendingIntent);
            appWidgetManager.updateAppWidget(widgetId, views);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
}
