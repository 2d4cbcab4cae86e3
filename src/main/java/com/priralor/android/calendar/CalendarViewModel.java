package com.priralor.android.calendar;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.priralor.android.davsync.DavService;

/**
 * Cloud refresh state of the calendar screen. The screen observes isRefreshing; the sync service
 * (DavService) reports its state through onDavRefreshStatusChanged for the service id given to
 * initialize.
 */
public class CalendarViewModel extends AndroidViewModel implements DavService.RefreshingStatusListener {

    private final MutableLiveData<Integer> serviceId = new MutableLiveData<>();
    private final MutableLiveData<Boolean> refreshing = new MutableLiveData<>();

    /**
     * Written by the service callbacks and read in onCleared.
     */
    private volatile DavService.InfoBinder binder;
    private ServiceConnection serviceConnection;
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            binder = (DavService.InfoBinder) service;
            binder.addRefreshingStatusListener(CalendarViewModel.this, true);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            binder = null;
        }
    };

    public CalendarViewModel(@NonNull Application application) {
        super(application);
    }

    public MutableLiveData<Boolean> isRefreshing() {
        return refreshing;
    }

    public void initialize(int id) {
        // Only the first id is kept, so a recreated screen keeps following the same service.
        if (serviceId.getValue() == null) {
            serviceId.setValue(id);
        }
        Context context = getApplication();
        // serviceConnection is set only when binding succeeds, so onCleared unbinds only a
        // connection that was actually bound.
        if (serviceConnection == null
                && context.bindService(new Intent(context, DavService.class), connection, Context.BIND_AUTO_CREATE)) {
            serviceConnection = connection;
        }
    }

    @Override
    protected void onCleared() {
        // Unregister before unbinding so the service stops calling back into a cleared model.
        DavService.InfoBinder current = binder;
        if (current != null) {
            current.removeRefreshingStatusListener(this);
        }
        if (serviceConnection != null) {
            getApplication().unbindService(serviceConnection);
            serviceConnection = null;
        }
    }

    /**
     * Runs off the main thread, hence postValue.
     */
    @WorkerThread
    @Override
    public void onDavRefreshStatusChanged(int id, boolean isRefreshing) {
        if (serviceId.getValue() != null && id == serviceId.getValue()) {
            refreshing.postValue(isRefreshing);
        }
    }

    /**
     * Asks the sync service to refresh this screen's collections; the observers run their
     * end-of-refresh work when it reports the refresh done.
     */
    public void refresh() {
        Context context = getApplication();
        Intent intent = new Intent(context, DavService.class);
        intent.setAction(DavService.ACTION_REFRESH_COLLECTIONS);
        intent.putExtra(DavService.EXTRA_DAV_SERVICE_ID, serviceId.getValue());
        context.startService(intent);
    }
}
