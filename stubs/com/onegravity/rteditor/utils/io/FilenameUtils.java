/*
 * Stand-in for the rich-text editor library (com.onegravity.rteditor), outside code that no
 * registry serves in the form this project calls: a small working replacement, written for this
 * project.
 */
package com.onegravity.rteditor.utils.io;

public class FilenameUtils {

    /**
     * The text after the last dot of the file name ("" when there is none), e.g. "png" for
     * "/a/b.c/image.png" and "" for "/a/b.c/image".
     */
    public static String getExtension(String filename) {
        if (filename == null) {
            return null;
        }
        int dot = filename.lastIndexOf('.');
        int separator = Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\'));
        return dot > separator ? filename.substring(dot + 1) : "";
    }

    /**
     * The file name without its directory and extension.
     */
    public static String getBaseName(String filename) {
        if (filename == null) {
            return null;
        }
        int separator = Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\'));
        String name = filename.substring(separator + 1);
        int dot = name.lastIndexOf('.');
        return dot >= 0 ? name.substring(0, dot) : name;
    }
}
