/*
 * Wraps the listener's onStop call so it can run as a suspending step.
 */
package com.priralor.android.davsync

internal class StopListenerSuspendAction(private val listener: NotesSyncManager.ProcessListener) {
    suspend fun run() {
        listener.onStop()
    }
}
