package com.priralor.android.calendar;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

/**
 * Cloud refresh state of the calendar screen. The screen observes isRefreshing; a sync service
 * reports its state through onDavRefreshStatusChanged for the service id given to initialize.
 */
public class CalendarViewModel extends AndroidViewModel {

    private final MutableLiveData<Integer> serviceId = new MutableLiveData<>();
    private final MutableLiveData<Boolean> refreshing = new MutableLiveData<>();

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
    }

    /**
     * Runs off the main thread, hence postValue.
     */
    @WorkerThread
    public void onDavRefreshStatusChanged(int id, boolean isRefreshing) {
        if (serviceId.getValue() != null && id == serviceId.getValue()) {
            refreshing.postValue(isRefreshing);
        }
    }

    /**
     * Starts a refresh. No sync service is linked here, so the refresh starts and ends at once and
     * the observers run their end-of-refresh work.
     */
    public void refresh() {
        refreshing.setValue(true);
        refreshing.setValue(false);
    }
}
