/*
 * Saves a successful HTTP response body into a file in the manager's temp directory, named by
 * fileNameByCloudId, and hands that file to the caller through the shared targetFile reference.
 * The body is copied in 4 KB chunks while the bytes are counted. Any exception closes both
 * streams, deletes the partial file and is rethrown. After a normal finish, a byte count that
 * differs from the expected length deletes the file, while targetFile keeps pointing at that path.
 * An unsuccessful response only logs a warning and leaves targetFile untouched.
 */
package com.priralor.android.davsync

import com.priralor.android.davsync.logger.Logger
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import kotlin.jvm.internal.Ref
import okhttp3.Response

internal class DownloadResourceCallback(
    private val targetFile: Ref.ObjectRef<File?>,
    private val notesSyncManager: NotesSyncManager,
    private val fileNameByCloudId: String
) : (Response) -> Unit {
    override fun invoke(response: Response) {
        handleResponse(response)
    }

    fun handleResponse(response: Response) {
        if (response.isSuccessful) {
            // Set before any byte is read so both cleanup paths below can find the file.
            targetFile.element = File(notesSyncManager.tempDir(), fileNameByCloudId)

            val bis = BufferedInputStream(response.body?.byteStream())
            val dos = FileOutputStream(targetFile.element)

            var totalSize = 0L
            var contentSize = 0L

            try {
                // A missing or empty header falls back to the body's own length, -1 (kept) when
                // that is unknown too.
                contentSize =
                    response.header("X-Upload-Content-Length")?.takeIf { it.isNotEmpty() }?.toLong() ?: response.body?.contentLength() ?: -1
                val data = ByteArray(4096)
                var count: Int = bis.read(data)
                while (count != -1) {
                    dos.write(data, 0, count)
                    // Summed over every chunk and compared with contentSize after the loop, e.g.
                    // reads of 4096 and 1000 bytes give 5096.
                    totalSize += count
                    count = bis.read(data)
                }
            } catch (e: Throwable) {
                dos.close()
                bis.close()
                targetFile.element?.let { file ->
                    if (file.exists()) {
                        file.delete()
                    }
                }
                // Rethrown so the caller sees the failure instead of a silently missing file.
                throw e
            }
            dos.close()
            bis.close()
            // Drop a download whose size doesn't match the announced length
            if (contentSize >= 0 && totalSize != contentSize) {
                targetFile.element?.let { file ->
                    if (file.exists()) {
                        file.delete()
                    }
                }
            }
        } else {
            Logger.log.warning("Couldn't download external resource")
        }
    }
}
