/*
 * Stand-in for the rich-text editor library (com.onegravity.rteditor), outside code that no
 * registry serves in the form this project calls: a small working replacement, written for this
 * project.
 */
package com.onegravity.rteditor.media;

import android.webkit.MimeTypeMap;

import com.onegravity.rteditor.utils.io.FilenameUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MediaUtils {

    /**
     * Creates a new empty file in targetFolder. With keepOriginalName the name of originalFile is
     * kept (a number is added when it is taken); otherwise the name is made from the time. The
     * extension comes from originalFile, else from mimeType.
     */
    public static File createUniqueFile(File targetFolder, String originalFile, String mimeType, boolean keepOriginalName) {
        String extension = FilenameUtils.getExtension(originalFile);
        if ((extension == null || extension.isEmpty()) && mimeType != null) {
            extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
            if (extension == null && mimeType.contains("/")) {
                extension = mimeType.substring(mimeType.indexOf('/') + 1);
            }
        }
        String suffix = extension == null || extension.isEmpty() ? "" : "." + extension;
        String base = keepOriginalName && originalFile != null
                ? FilenameUtils.getBaseName(originalFile)
                : "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());

        targetFolder.mkdirs();
        File file = new File(targetFolder, base + suffix);
        for (int i = 1; ; i++) {
            try {
                if (file.createNewFile()) {
                    return file;
                }
            } catch (IOException e) {
                throw new IllegalStateException("Can't create " + file, e);
            }
            file = new File(targetFolder, base + "_" + i + suffix);
        }
    }
}
