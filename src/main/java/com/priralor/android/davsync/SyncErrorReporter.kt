/*
 * Passes the error's message, or "unknown" if it is null, to the listener's onFailure with a
 * sync-error prefix.
 */
package com.priralor.android.davsync

internal class SyncErrorReporter(
    private val listener: NotesSyncManager.ProcessListener,
    private val error: Throwable
) {
    suspend fun run() {
        listener.onFailure("Sync error: ${error.message ?: "unknown"}")
    }
}
