/*
 * Each public method names the widget provider classes of one module and passes them to
 * updateWidgets. updateWidgets resolves each name inside the providers package, looks up the ids
 * of the widgets placed for it, and broadcasts an update only to providers that have some.
 */
package com.priralor.android.essentialpim.managers;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Asks the app widgets of a module to redraw: each provider that has widgets on the home screen
 * gets the standard update broadcast with its widget ids.
 */
public class WidgetsManager {
    /**
     * Prefix joined to each simple class name, so every name passed in must be a class directly in
     * this package.
     */
    private static final String PROVIDERS = "com.priralor.android.essentialpim.appwidget.providers.";

    public static void updateCalendarWidgets(Context context) {
        updateWidgets(context, "AgendaWidgetProvider", "AgendaWidgetProvider1",
                "MonthWidgetProvider", "MonthWidgetProvider1");
    }

    public static void updateToDoWidgets(Context context) {
        updateWidgets(context, "ToDoWidgetProvider", "ToDoWidgetProvider1");
    }

    public static void updateNoteWidgets(Context context) {
        updateWidgets(context, "NotesWidgetProvider");
    }

    private static void updateWidgets(Context context, String... providers) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        if (appWidgetManager == null) {
            return;
        }
        for (String provider : providers) {
            ComponentName componentName = new ComponentName(context, PROVIDERS + provider);
            int[] widgetIds = appWidgetManager.getAppWidgetIds(componentName);
            // A provider with no placed widgets gets no broadcast at all.
            if (widgetIds != null && widgetIds.length > 0) {
                Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                // The explicit component keeps the broadcast to this one provider, and the ids it
                // carries come from the lookup just made for that same component.
                intent.setComponent(componentName);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
                context.sendBroadcast(intent);
            }
        }
    }
}
