/*
 * Renders the entries of one month-widget day as a short list. The rows come from four parallel
 * arrays in the intent extras, holding subjects, text types, colors and all-day flags, under the
 * keys defined in MonthListViewService. The arrays are read once in the constructor.
 * onDataSetChanged only reloads the per-widget row limit, and getViewAt styles each row by its
 * color, all-day flag and text type.
 */
package com.priralor.android.essentialpim.appwidget.services;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import androidx.core.content.ContextCompat;

import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.appwidget.activities.MonthWidgetConfigActivity;

class MonthListViewFactory implements RemoteViewsService.RemoteViewsFactory {

    private static final String TAG = "MonthListViewService";

    /**
     * Row limit: the per-widget max-events setting, default 4, re-read on every refresh.
     */
    private int maxEvents = 4;

    private Context context;
    private int[] colors;
    private String[] titles;
    private int[] textTypes;
    private int[] allDayFlags;
    private int appWidgetId;

    public MonthListViewFactory(Context context, Intent intent) {
        appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        maxEvents = MonthWidgetConfigActivity.loadPref(context, appWidgetId,
                "_widget_pref_key_max_events", 4);

        this.context = context;
        // Each array is indexed by row position. getCount bounds positions by titles and colors
        // only, so textTypes and allDayFlags must be at least that long.
        this.titles = intent.getExtras().getStringArray(MonthListViewService.TASKS_SUBJECT);
        this.textTypes = intent.getExtras().getIntArray(MonthListViewService.TASKS_TEXT_TYPE);
        this.colors = intent.getExtras().getIntArray(MonthListViewService.TASKS_COLOR);
        this.allDayFlags = intent.getExtras().getIntArray(MonthListViewService.ALL_DAYS);
    }

    public void onCreate() {

    }

    public void onDataSetChanged() {
        maxEvents = MonthWidgetConfigActivity.loadPref(context, appWidgetId,
                "_widget_pref_key_max_events", 4);
    }

    public void onDestroy() {
        titles = null;
        colors = null;
    }

    public int getCount() {
        // The count is the shortest of titles and colors, capped by maxEvents. For example, 6
        // titles and 6 colors with a limit of 4 give 4 rows.
        return Math.min(Math.min(titles.length, colors.length), maxEvents);
    }

    public RemoteViews getLoadingView() {
        return new RemoteViews(context.getPackageName(),
                R.layout.appwidget_month_without_icon_listview);
    }

    public int getViewTypeCount() {
        return 2;
    }

    public long getItemId(int position) {
        return position;
    }

    public boolean hasStableIds() {
        // Row ids are positions, declared stable because the arrays do not change after
        // construction.
        return true;
    }

    public RemoteViews getViewAt(int position) {
        RemoteViews rv = new RemoteViews(context.getPackageName(),
                allDayFlags[position] == 0 ? R.layout.appwidget_month_without_icon_listview : R.layout.appwidget_month_all_day_without_icon_listview);

        int color = colors[position];
        // A color of 0 is treated as white.
        color = (color == 0) ? Color.WHITE : color;

        // lighter variant of the event color for all-day items
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Saturation is divided by 1.5 and brightness is raised by half of what the new saturation
        // leaves. For example, s = 0.9 and v = 0.6 become s = 0.6 and v = 0.6 + 0.2 = 0.8.
        hsv[1] /= 1.5f;
        hsv[2] += (1.f - hsv[1]) / 2.f;
        int lightColor = Color.HSVToColor(hsv);

        if (allDayFlags[position] == 0) {
            rv.setInt(R.id.event_subject_simple, "setBackgroundColor", color);
        } else {
            rv.setInt(R.id.event_subject, "setBackgroundColor", color);
            // A white all-day row leaves the filled and simple views on their layout colors and
            // paints only event_subject.
            if (color != Color.WHITE) {
                rv.setInt(R.id.filled, "setBackgroundColor", color);
                rv.setInt(R.id.event_subject_simple, "setBackgroundColor", lightColor);
            }
        }
        rv.setTextViewText(R.id.event_subject_simple, titles[position]);

        if (textTypes[position] == MonthListViewService.TEXT_TYPE_SIMPLE) {
            // dark text on bright backgrounds, white text otherwise
            if (allDayFlags[position] == 0) {
                // Weighted brightness test: 0.213 R + 0.715 G + 0.072 B is compared with 127.5.
                // White scores 255 and gets dark gray text, while pure blue scores about 18.4 and
                // gets white text.
                int textColor = Color.red(color) * 0.213 + Color.green(color) * 0.715 + Color.blue(color) * 0.072 >= 255 / 2.0 ? ContextCompat.getColor(context, R.color.textColorGrayDark) : Color.WHITE;
                rv.setTextColor(R.id.event_subject_simple, textColor);
            } else {
                int textColor = Color.red(lightColor) * 0.213 + Color.green(lightColor) * 0.715 + Color.blue(lightColor) * 0.072 >= 255 / 2.0 ? ContextCompat.getColor(context, R.color.textColorGrayDark) : Color.WHITE;
                rv.setTextColor(R.id.event_subject_simple, textColor);

                // For a white all-day row, event_subject is hidden, so only the simple text view
                // shows.
                if (color == Color.WHITE) {
                    rv.setInt(R.id.event_subject, "setVisibility", View.GONE);
                } else {
                    rv.setInt(R.id.event_subject, "setVisibility", View.VISIBLE);
                }
            }
        } else if (textTypes[position] == MonthListViewService.TEXT_TYPE_STRIKE) {
            rv.setInt(R.id.event_subject_simple, "setPaintFlags", Paint.ANTI_ALIAS_FLAG | Paint.STRIKE_THRU_TEXT_FLAG);
            rv.setTextColor(R.id.event_subject_simple, context.getResources().getColor(android.R.color.darker_gray));
        } else if (textTypes[position] == MonthListViewService.TEXT_TYPE_OLD) {
            rv.setTextColor(R.id.event_subject_simple, Color.parseColor("#990000"));
        }

        return rv;
    }
}
