/*
 * Marks a shared flag false when a response is not 2xx, then deletes the file regardless.
 */
package com.priralor.android.davsync

import java.io.File
import kotlin.jvm.internal.Ref
import okhttp3.Response

internal class ResponseDeleteCallbackA(private val flag: Ref.BooleanRef, private val file: File) : (Response) -> Unit {

    fun handleResponse(response: Response) {
        // Nothing here sets the flag true, so one failure stays recorded.
        if (!response.isSuccessful) {
            flag.element = false
        }

        file.delete()
    }

    override fun invoke(response: Response) {
        handleResponse(response)
    }

}
