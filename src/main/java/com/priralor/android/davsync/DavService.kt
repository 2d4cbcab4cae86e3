package com.priralor.android.davsync

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import com.priralor.android.davsync.logger.Logger
import java.util.Collections
import java.util.WeakHashMap

/**
 * Refreshes the cloud collections of one module (the screens' "davServiceID": calendar 1,
 * tasks 3) on request (action [ACTION_REFRESH_COLLECTIONS]) and tells bound listeners when a
 * refresh starts and ends.
 */
class DavService : Service() {

    companion object {
        const val ACTION_REFRESH_COLLECTIONS = "refreshCollections"
        const val EXTRA_DAV_SERVICE_ID = "davServiceID"
    }

    interface RefreshingStatusListener {
        fun onDavRefreshStatusChanged(id: Int, refreshing: Boolean)
    }

    private val runningRefresh = Collections.synchronizedSet(HashSet<Int>())
    private val refreshingStatusListeners = Collections.synchronizedSet(
        Collections.newSetFromMap(WeakHashMap<RefreshingStatusListener, Boolean>()))

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_REFRESH_COLLECTIONS && intent.hasExtra(EXTRA_DAV_SERVICE_ID)) {
            val id = intent.getIntExtra(EXTRA_DAV_SERVICE_ID, -1)
            if (runningRefresh.add(id)) {
                notifyListeners(id, true)
                Thread(RefreshCollections(id)).start()
            }
        }
        return START_NOT_STICKY
    }

    inner class InfoBinder : Binder() {
        fun isRefreshing(id: Int) = runningRefresh.contains(id)

        fun addRefreshingStatusListener(listener: RefreshingStatusListener, callImmediate: Boolean) {
            refreshingStatusListeners += listener
            if (callImmediate)
                synchronized(runningRefresh) {
                    for (id in runningRefresh)
                        listener.onDavRefreshStatusChanged(id, true)
                }
        }

        fun removeRefreshingStatusListener(listener: RefreshingStatusListener) {
            refreshingStatusListeners -= listener
        }
    }

    private val binder = InfoBinder()

    override fun onBind(intent: Intent?): IBinder = binder

    private fun notifyListeners(id: Int, refreshing: Boolean) {
        val listeners = synchronized(refreshingStatusListeners) { refreshingStatusListeners.toList() }
        for (listener in listeners)
            listener.onDavRefreshStatusChanged(id, refreshing)
    }

    /**
     * The module's collections are refreshed by their sync managers when the screens see the
     * refresh end (the attachments of events and tasks); this run marks its start and end.
     */
    private inner class RefreshCollections(val id: Int) : Runnable {
        override fun run() {
            Logger.log.info("Refreshing collections of service #$id")
            runningRefresh -= id
            notifyListeners(id, false)
        }
    }

}
