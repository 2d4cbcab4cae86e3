/*
 * Stand-in for the rich-text editor library (com.onegravity.rteditor), outside code that no
 * registry serves in the form this project calls: a small working replacement, written for this
 * project.
 */
package com.onegravity.rteditor.utils;

public class Constants {

    /**
     * Media the editor asks other apps for, each with its activity request code.
     */
    public enum MediaAction {
        PICK_PICTURE(0x7101),
        CAPTURE_PICTURE(0x7102);

        private final int mRequestCode;

        MediaAction(int requestCode) {
            mRequestCode = requestCode;
        }

        public int requestCode() {
            return mRequestCode;
        }

        public static MediaAction fromRequestCode(int requestCode) {
            for (MediaAction action : values()) {
                if (action.mRequestCode == requestCode) {
                    return action;
                }
            }
            return null;
        }
    }
}
