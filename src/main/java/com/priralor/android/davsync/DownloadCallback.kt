/*
 * Response handler that saves a successful response body as fileName under the manager's
 * attachment directory and publishes that File through the shared reference. The body is copied in
 * 4096-byte chunks and compared with the expected size. A copy that throws or ends short leaves no
 * file on disk, and a failed response is only logged.
 */
package com.priralor.android.davsync

import com.priralor.android.davsync.logger.Logger
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import kotlin.jvm.internal.Ref
import okhttp3.Response

internal class DownloadCallback(
    private val file: Ref.ObjectRef<File?>,
    private val manager: PasswordSyncManager,
    private val fileName: String,
) : (Response) -> Unit {
    override fun invoke(response: Response) {
        if (response.isSuccessful) {
            // The reference is set before copying starts, and it still holds this path after the
            // file is deleted below, so callers should check exists().
            file.element = File(manager.attachmentDir, fileName)
            val `is` = BufferedInputStream(response.body?.byteStream())
            val os = FileOutputStream(file.element)
            var readBytes = 0L
            var totalBytes = 0L
            try {
                // The expected size comes from X-Upload-Content-Length; with no such header it is
                // the body's own length, -1 (kept) when that is unknown too.
                totalBytes = if (response.header("X-Upload-Content-Length")?.isNotEmpty() == true)
                    response.header("X-Upload-Content-Length")!!.toLong()
                else response.body?.contentLength() ?: -1

                val buffer = ByteArray(4096)
                var len: Int
                // readBytes counts the bytes actually written so the total can be checked once the
                // stream ends.
                while (`is`.read(buffer).also { len = it } != -1) {
                    os.write(buffer, 0, len)
                    readBytes += len
                }
            } catch (e: Throwable) {
                os.close()
                `is`.close()
                if (file.element?.exists() == true) {
                    file.element?.delete()
                }
                throw e
            }
            // An unknown size (-1) counts as complete; otherwise the counts must match, e.g. 1000
            // of 1000 keeps the file while 800 of 1000 deletes it.
            val complete = totalBytes < 0 || readBytes == totalBytes
            os.close()
            `is`.close()
            // an incomplete download is discarded
            if (!complete) {
                if (file.element?.exists() == true) {
                    file.element?.delete()
                }
            }
        } else {
            Logger.log.warning("Couldn't download external resource")
        }
    }
}
