/*
 * Hands the widget host a new NotesWidgetRemoteViewsFactory, built from the application context
 * and the request intent.
 */
package com.priralor.android.essentialpim.appwidget.services;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class NotesListViewService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new NotesWidgetRemoteViewsFactory(getApplicationContext(), intent);
    }
}
