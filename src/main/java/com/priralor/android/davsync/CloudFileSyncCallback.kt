/*
 * Finishes one cloud-file upload. When both the response and the shared success flag report
 * success, it saves the server's Date header as the cloud-files sync date. It then deletes the
 * local file whatever the outcome.
 */
package com.priralor.android.davsync

import java.io.File
import kotlin.jvm.internal.Ref
import okhttp3.Response

internal class CloudFileSyncCallback(
    private val success: Ref.BooleanRef,
    private val manager: NotesSyncManager,
    private val file: File,
    private val lastSyncDate: Long,
) : (Response) -> Unit {
    override fun invoke(response: Response) {
        handleResponse(response)
    }

    fun handleResponse(response: Response) {
        if (response.isSuccessful && success.element) {
            // A missing or unparsable Date header yields 0, which is saved only if lastSyncDate is
            // negative.
            val date = response.headers.getDate("date")?.time ?: 0
            with(manager.preferences.edit()) {
                if (lastSyncDate < date) {
                    putLong("nt_pref_key_last_sync_date_cloud_files", date)
                    apply()
                }
            }
        }
        file.delete()
    }
}
