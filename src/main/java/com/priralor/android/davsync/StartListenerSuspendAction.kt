/*
 * Wraps the listener's onStart call so it can run as a suspending step.
 */
package com.priralor.android.davsync

internal class StartListenerSuspendAction(private val listener: NotesSyncManager.ProcessListener) {
    suspend fun run() {
        listener.onStart()
    }
}
