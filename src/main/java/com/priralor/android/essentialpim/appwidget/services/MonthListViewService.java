package com.priralor.android.essentialpim.appwidget.services;

import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * Declares the extra keys whose parallel arrays MonthListViewFactory reads and the TEXT_TYPE
 * values that choose a row's style: plain, gray strike-through, or dark red. Each request gets its
 * own factory built from the request intent.
 */
public class MonthListViewService extends RemoteViewsService {
    public static final String TASKS_SUBJECT = "tasks_name";
    public static final String TASKS_TEXT_TYPE = "tasks_text_type";
    public static final String TASKS_COLOR = "tasks_color";
    public static final String ALL_DAYS = "all_days";

    public static final int TEXT_TYPE_SIMPLE = 0;
    public static final int TEXT_TYPE_STRIKE = 1;
    public static final int TEXT_TYPE_OLD = 2;

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new MonthListViewFactory(this.getApplicationContext(), intent);
    }

}
