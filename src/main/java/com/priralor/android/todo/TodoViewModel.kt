/*
 * Exposes whether DavService is refreshing one service id as LiveData. initialize stores the id on
 * its first call and binds to the service. Once connected, the view model registers itself as a
 * refresh-status listener, and callbacks for other ids are ignored. refresh asks the service to
 * refresh collections for the stored id, and onCleared removes the listener and unbinds.
 */
package com.priralor.android.todo

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import androidx.annotation.WorkerThread
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.priralor.android.davsync.DavService

class TodoViewModel(application: Application) : AndroidViewModel(application), DavService.RefreshingStatusListener {

    val serviceId = MutableLiveData<Int>()
    private var serviceConnection: ServiceConnection? = null
    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            binder = service as DavService.InfoBinder
            binder!!.addRefreshingStatusListener(this@TodoViewModel, true)
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            binder = null
        }
    }
    @Volatile
    private var binder: DavService.InfoBinder? = null

    private val refreshing = MutableLiveData<Boolean>()
    fun isRefreshing(): MutableLiveData<Boolean> = refreshing

    fun initialize(id: Int) {
        // Only the first id is kept, so a later call with a different id leaves the original one
        // in place.
        if (serviceId.value == null) {
            serviceId.value = id
        }
        val context = getApplication<Application>()
        // serviceConnection is set only when binding succeeds, so onCleared unbinds only a
        // connection that was actually bound.
        if (context.bindService(Intent(context, DavService::class.java), connection, Context.BIND_AUTO_CREATE)) {
            serviceConnection = connection
        }
    }

    override fun onCleared() {
        binder?.removeRefreshingStatusListener(this)
        serviceConnection?.let {
            getApplication<Application>().unbindService(it)
            serviceConnection = null
        }
    }

    @WorkerThread
    override fun onDavRefreshStatusChanged(id: Int, isRefreshing: Boolean) {
        if (serviceId.value != null && id == (serviceId.value as Int)) {
            // postValue is used because this callback arrives on a worker thread, where setValue
            // cannot be called.
            refreshing.postValue(isRefreshing)
        }
    }

    fun refresh() {
        val context = getApplication<Application>()
        Intent(context, DavService::class.java).apply {
            action = "refreshCollections"
            putExtra("davServiceID", serviceId.value)
            context.startService(this)
        }
    }

}
