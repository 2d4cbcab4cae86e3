/*
 * On the SELF response, sets the manager's hasCollectionSync from the supported report set, then
 * stores its SyncState in a shared ref.
 */
package com.priralor.android.davsync

import at.bitfire.dav4jvm.Response
import at.bitfire.dav4jvm.property.SupportedReportSet
import com.priralor.android.davsync.model.SyncState
import kotlin.jvm.internal.Ref

class SyncStateRecorder(
    private val syncStateRef: Ref.ObjectRef<SyncState?>,
    private val manager: ContactsSyncManager
) {
    fun recordSyncState(response: Response, relation: Response.HrefRelation) {
        if (relation == Response.HrefRelation.SELF) {
            // With no SupportedReportSet property, hasCollectionSync keeps its earlier value
            // rather than becoming false.
            response[SupportedReportSet::class.java]?.let { supported ->
                manager.hasCollectionSync = supported.reports.contains("DAV:sync-collection")
            }

            // save sync-token
            syncStateRef.element = manager.syncState(response)
        }
    }
}
