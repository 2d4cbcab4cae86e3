/*
 * Response handler that records the server's reply time as the last cloud-files sync date. It acts
 * only if the response succeeded and the shared flag is still true, and it deletes the local file
 * in every case.
 */
package com.priralor.android.davsync

import android.content.SharedPreferences
import java.io.File
import java.util.Date
import kotlin.jvm.internal.Ref
import okhttp3.Response

internal class CloudSyncDateCallback(
    private val result: Ref.BooleanRef,
    private val manager: PasswordSyncManager,
    private val file: File,
    private val requestedAt: Long,
) : (Response) -> Unit {
    override fun invoke(response: Response) {
        if (response.isSuccessful && result.element) {
            var syncDate: Long = 0
            var date: Date?
            if (response.headers.getDate("date").also { date = it } != null) {
                syncDate = date!!.time
            }
            val pref = manager.preferences
            val edit: SharedPreferences.Editor = pref.edit()
            // This stores only a date later than the request time, e.g. requestedAt 1000 and
            // server date 1500 stores 1500.
            if (requestedAt < syncDate) {
                edit.putLong("rp_pref_key_last_sync_date_cloud_files", syncDate)
                edit.apply()
            }
        }
        file.delete()
    }
}
