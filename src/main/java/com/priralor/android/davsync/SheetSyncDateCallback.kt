/*
 * On a successful response, stores the current time as the sheet sync date, provided that time is
 * later than requestTime. The given local file is deleted whether or not the response succeeded.
 */
package com.priralor.android.davsync

import java.io.File
import okhttp3.Response

internal class SheetSyncDateCallback(
    private val manager: NotesSyncManager,
    private val file: File,
    private val requestTime: Long
) : (Response) -> Unit {
    override fun invoke(response: Response) {
        handleResponse(response)
    }

    fun handleResponse(response: Response) {
        if (response.isSuccessful) {
            with(manager.preferences.edit()) {
                val date = System.currentTimeMillis()
                if (requestTime < date) {
                    putLong("nt_pref_key_last_sync_date_sheet", date)
                    apply()
                }
            }
        }
        file.delete()
    }
}
