/*
 * Records when an attachment sync request succeeded by storing the current time under the
 * attachment sync-date preference key.
 */
package com.priralor.android.davsync

import okhttp3.Response

internal class AttachSyncDateCallback(
    private val manager: NotesSyncManager,
    private val requestTime: Long
) : (Response) -> Unit {
    override fun invoke(response: Response) {
        handleResponse(response)
    }

    fun handleResponse(response: Response) {
        if (response.isSuccessful) {
            with(manager.preferences.edit()) {
                val date = System.currentTimeMillis()
                // Writes only when the clock has moved past requestTime; an equal or earlier
                // reading leaves the stored date as it was.
                if (requestTime < date) {
                    putLong("nt_pref_key_last_sync_date_attach", date)
                    apply()
                }
            }
        }
    }
}
