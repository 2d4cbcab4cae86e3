/*
 * Hands the widget host a new AgendaListViewFactory, built on the application context and the
 * request intent that carries the widget id.
 */
package com.priralor.android.essentialpim.appwidget.services;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class AgendaListViewService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new AgendaListViewFactory(this.getApplicationContext(), intent);
    }
}
