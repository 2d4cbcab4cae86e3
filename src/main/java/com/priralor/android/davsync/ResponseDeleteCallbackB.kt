/*
 * On each response, records failure in the shared BooleanRef and deletes the file either way.
 */
package com.priralor.android.davsync

import java.io.File
import kotlin.jvm.internal.Ref
import okhttp3.Response

internal class ResponseDeleteCallbackB(private val flag: Ref.BooleanRef, private val file: File) : (Response) -> Unit {

    fun handleResponse(response: Response) {
        if (!response.isSuccessful) {
            flag.element = false
        }

        // Runs for both outcomes, and the Boolean that delete returns is ignored.
        file.delete()
    }

    override fun invoke(response: Response) {
        handleResponse(response)
    }

}
