/*
 * Holds one listener and forwards a single suspend call to its onStart.
 */
package com.priralor.android.davsync

internal class StartNotifier(private val listener: PasswordSyncManager.ProcessListener) {
    suspend fun notifyListener() {
        listener.onStart()
    }
}
