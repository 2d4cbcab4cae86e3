/*
 * Forwards the cause to the listener's onFailure as "Sync error: " plus its message, or "unknown"
 * for a null message.
 */
package com.priralor.android.davsync

internal class SyncFailureNotifier4(
    private val listener: PasswordSyncManager.ProcessListener,
    private val cause: Throwable
) {
    suspend fun notifyListener() {
        listener.onFailure("Sync error: " + (cause.message ?: "unknown"))
    }
}
