/*
 * Response handler that sets the shared flag to true on success; a failure leaves the flag
 * unchanged.
 */
package com.priralor.android.davsync

import kotlin.jvm.internal.Ref
import okhttp3.Response

internal class DeleteResultCallback(private val result: Ref.BooleanRef) : (Response) -> Unit {
    override fun invoke(response: Response) {
        if (response.isSuccessful) {
            result.element = true
        }
    }
}
