/*
 * Response handler that, on success, stores the current device time as the last attachment sync
 * date, but only when that time is later than the given timestamp.
 */
package com.priralor.android.davsync

import android.content.SharedPreferences
import okhttp3.Response

internal class PasswordsAttachSyncDateCallback(
    private val manager: PasswordSyncManager,
    private val timestamp: Long,
) : (Response) -> Unit {
    override fun invoke(response: Response) {

        if (response.isSuccessful) {
            val pref = manager.preferences
            val edit: SharedPreferences.Editor = pref.edit()
            // The date comes from the local clock rather than any response header, so a timestamp
            // set in the future blocks the update.
            val syncDate = System.currentTimeMillis()
            if (timestamp < syncDate) {
                edit.putLong("rp_pref_key_last_sync_date_attach", syncDate)
                edit.apply()
            }
        }

    }
}
