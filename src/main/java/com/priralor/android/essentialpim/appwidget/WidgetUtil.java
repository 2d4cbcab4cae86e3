/*
 * Tells whether any placed widget of the given provider class has finished configuration, and
 * frees the ids of those that have not. Each id the platform lists for the provider is checked
 * against the "appwidget<id>_configured" flag that the config activities write on Done.
 */
package com.priralor.android.essentialpim.appwidget;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

public class WidgetUtil {

    public static boolean checkWidgetExist(Class widgetClass, Context context) {
        SharedPreferences preferences = context.getSharedPreferences("epim_preference", Context.MODE_PRIVATE);
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        AppWidgetHost appWidgetHost = new AppWidgetHost(context, 1);

        int[] allWidgetIds = mgr.getAppWidgetIds(new ComponentName(context, widgetClass));
        boolean gotActiveWidget = false;
        for (int i=0; i < allWidgetIds.length; i++) {
            String appWidgetCongif = String.format("appwidget%d_configured", allWidgetIds[i]);
            // With ids {7, 9} and only 7 flagged, id 9 is deleted through the host with id 1 and
            // the method returns true. With no ids at all it returns false.
            if (preferences.getBoolean(appWidgetCongif, false)) {
                gotActiveWidget = true;
            } else {
                appWidgetHost.deleteAppWidgetId(allWidgetIds[i]);
            }
        }
        return gotActiveWidget;
    }
}
