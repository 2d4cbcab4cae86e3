package com.priralor.android.davsync

/**
 * Holds one listener and forwards a single suspend call to its onStop.
 */
internal class StopNotifier(private val listener: PasswordSyncManager.ProcessListener) {
    suspend fun notifyListener() {
        listener.onStop()
    }
}
