/*
 * Provides a multistatus callback that stores the manager's SyncState for the SELF response in a
 * shared ref. Member responses leave it alone, and a later SELF overwrites it.
 */
package com.priralor.android.davsync

import at.bitfire.dav4jvm.Response
import com.priralor.android.davsync.model.SyncState
import kotlin.jvm.internal.Ref

class SyncStateCapturer(
    private val syncStateRef: Ref.ObjectRef<SyncState?>,
    private val manager: ContactsSyncManager
) {
    fun captureSyncState(response: Response, relation: Response.HrefRelation) {
        // save sync-token
        if (relation == Response.HrefRelation.SELF) {
            syncStateRef.element = manager.syncState(response)
        }
    }
}
