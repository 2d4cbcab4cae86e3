/*
 * Clears a shared success flag when the status is not 2xx, then removes the file.
 */
package com.priralor.android.davsync

import java.io.File
import kotlin.jvm.internal.Ref
import okhttp3.Response

internal class ResponseDeleteCallbackC(private val flag: Ref.BooleanRef, private val file: File) : (Response) -> Unit {

    fun handleResponse(response: Response) {
        if (!response.isSuccessful) {
            flag.element = false
        }

        file.delete()
    }

    /**
     * Lets the object be passed wherever a (Response) -> Unit function is expected.
     */
    override fun invoke(response: Response) {
        handleResponse(response)
    }

}
