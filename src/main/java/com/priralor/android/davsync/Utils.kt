package com.priralor.android.davsync

import android.content.Context
import com.priralor.android.essentialpim.managers.FileManager
import java.io.File

object Utils {

    /**
     * Moves a downloaded temporary file into the attachment folder under [fileName]. Returns the
     * moved file, or null when the move fails (the temporary file is then deleted).
     */
    fun moveToAttachmentFolder(context: Context, file: File, fileName: String): File? {
        val directory = File(FileManager.getAbsolutePath(context, false), ".Attachment")
        if (!directory.exists()) {
            directory.mkdirs()
        }
        val target = File(directory, fileName)
        if (target.exists()) {
            target.delete()
        }
        if (!file.renameTo(target)) {
            val copied = try {
                file.copyTo(target, true)
                true
            } catch (e: Exception) {
                false
            }
            file.delete()
            if (!copied) return null
        }
        return target
    }

}
