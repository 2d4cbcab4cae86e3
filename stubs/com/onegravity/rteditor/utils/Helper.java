/*
 * Stand-in for the rich-text editor library (com.onegravity.rteditor), outside code that no
 * registry serves in the form this project calls: a small working replacement, written for this
 * project.
 */
package com.onegravity.rteditor.utils;

import android.content.res.Resources;
import android.util.TypedValue;

public class Helper {

    private static final int LEADING_MARGIN_DP = 28;

    /**
     * The indentation of list, check box and indentation paragraphs, in pixels.
     */
    public static int getLeadingMarging() {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, LEADING_MARGIN_DP,
                Resources.getSystem().getDisplayMetrics()));
    }

    public static int convertPtToPx(int pt) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PT, pt,
                Resources.getSystem().getDisplayMetrics()));
    }
}
