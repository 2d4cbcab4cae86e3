/*
 * Keeps one SyncAdapter for the whole process in a static field. The first onCreate builds it
 * under syncAdapterLock, so concurrent creation still gives one instance, and onBind hands out its
 * binder.
 */
package com.priralor.android.essentialpim.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.priralor.android.essentialpim.SyncAdapter;

public class SyncService extends Service {

    private static SyncAdapter syncAdapter;
    private static final Object syncAdapterLock = new Object();


    public SyncService() {
    }

    @Override
    public void onCreate() {
        synchronized (syncAdapterLock) {
            if (syncAdapter == null) {
                syncAdapter = new SyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }
}
