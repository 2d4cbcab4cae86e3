/*
 * Response handler that lowers the shared success flag when the request fails and always deletes
 * the given file afterwards.
 */
package com.priralor.android.davsync

import java.io.File
import kotlin.jvm.internal.Ref
import okhttp3.Response

internal class StagingCleanupCallback(
    private val result: Ref.BooleanRef,
    private val file: File,
) : (Response) -> Unit {
    override fun invoke(response: Response) {
        if (!response.isSuccessful) {
            result.element = false
        }
        file.delete()
    }
}
