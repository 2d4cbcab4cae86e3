/*
 * Builds the quick-add widget: on each update it reads the global theme setting, picks a
 * background colour and four button icons to match, and wires each button to an edit activity.
 * buttonIds and editActivityClasses are paired by index, so button j launches
 * editActivityClasses[j] with an "operation" extra chosen by the same index. Subclasses change
 * only layoutId, which onUpdate reads for every widget it draws.
 */
package com.priralor.android.essentialpim.appwidget.providers;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.widget.RemoteViews;

import com.priralor.android.calendar.activities.EventEditActivity;
import com.priralor.android.essentialpim.R;
import com.priralor.android.notes.activities.NoteEditActivity;
import com.priralor.android.passwords.activities.PassEditActivity;
import com.priralor.android.todo.activities.TaskEditActivity;

public class AddWidgetProvider extends AppWidgetProvider
{
    /**
     * Both backgrounds are ARGB colours with the same partial alpha, so the home screen shows
     * through with either theme.
     */
    private static int backgroundLight = Color.parseColor("#CCFFFFFF");
    private static int backgroundDark = Color.parseColor("#CC2C2E30");

    private static final int addTaskIconLight = R.drawable.ic_add_35dp_white_on_cyan;
    private static final int addTaskIconDark = R.drawable.ic_add_35dp_cyan;
    private static final int taskIconLight = R.drawable.ic_task_32dp_white_on_cyan;
    private static final int taskIconDark = R.drawable.ic_task_32dp_cyan;
    private static final int noteIconLight = R.drawable.ic_note_31dp_white_on_amber;
    private static final int noteIconDark = R.drawable.ic_note_31dp_amber;
    private static final int passIconLight = R.drawable.ic_pass_31dp_white_on_indigo;
    private static final int passIconDark = R.drawable.ic_pass_31dp_indigo;

    private static int[] buttonIds = {R.id.add_task, R.id.add_event, R.id.add_note, R.id.add_password};
    private static Class[] editActivityClasses = {EventEditActivity.class, TaskEditActivity.class, NoteEditActivity.class, PassEditActivity.class};
    /**
     * This is an instance field rather than a constant so that a subclass constructor can replace
     * it before onUpdate runs.
     */
    int layoutId = R.layout.widget_add_9x2;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        SharedPreferences prefs = context.getSharedPreferences(
                "epim_preference", Context.MODE_PRIVATE);
        String theme = prefs.getString(context.getString(R.string.theme_key), "0");
        // The stored value is a numeric string. "0", which is also the default when nothing is
        // stored, selects the ...Dark resources below, and any other number selects the ...Light
        // ones. A non-numeric value makes parseInt throw.
        final boolean themeLight = (Integer.parseInt(theme) == 0);

        for (int i = 0; i < appWidgetIds.length; i++)
        {
            // A fresh RemoteViews is built for each widget, so settings for one id never carry
            // over into another's update.
            RemoteViews remoteViews = new RemoteViews( context.getPackageName(), layoutId );
            remoteViews.setInt(R.id.widget_layout, "setBackgroundColor", themeLight ? backgroundDark : backgroundLight);
            remoteViews.setImageViewResource(R.id.add_task, themeLight ? addTaskIconDark : addTaskIconLight);
            remoteViews.setImageViewResource(R.id.add_event, themeLight ? taskIconDark : taskIconLight);
            remoteViews.setImageViewResource(R.id.add_note, themeLight ? noteIconDark : noteIconLight);
            remoteViews.setImageViewResource(R.id.add_password, themeLight ? passIconDark : passIconLight);

            for (int j = 0; j < buttonIds.length; j++)
            {
                Intent taskIntent = new Intent(context, editActivityClasses[j]);
                taskIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // Index 0 gets the string "add_task", while indices 1 to 3 get the int 0 under the
                // same key, so each target activity must read the extra with the matching type.
                switch (j)
                {
                    case 0:
                        taskIntent.putExtra("operation", "add_task");
                        break;
                    case 1:
                        taskIntent.putExtra("operation", 0);
                        break;
                    case 2:
                        taskIntent.putExtra("operation", 0);
                        break;
                    case 3:
                        taskIntent.putExtra("operation", 0);
                        break;
                }
                // All four buttons share the widget id as request code. Their intents differ by
                // target class, so they remain separate PendingIntents, and FLAG_CANCEL_CURRENT
                // replaces any left from an earlier update.
                PendingIntent taskPendingIntent = PendingIntent.getActivity(context, appWidgetIds[i], taskIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                remoteViews.setOnClickPendingIntent(buttonIds[j], taskPendingIntent);
            }

            appWidgetManager.updateAppWidget(appWidgetIds[i], remoteViews);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
}
