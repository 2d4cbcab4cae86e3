/*
 * Display-only transformation that shows each ordinary space as a non-breaking one, so text does
 * not wrap at spaces while the underlying text keeps its plain spaces. getInstance lazily creates
 * one shared instance that every caller reuses.
 */
package com.priralor.android.epim_lib;

import android.text.method.ReplacementTransformationMethod;

public class HideSpaceTransformationMethod extends ReplacementTransformationMethod {

    private static HideSpaceTransformationMethod sInstance;

    public static HideSpaceTransformationMethod getInstance() {
        if (sInstance != null) {
            return sInstance;
        }

        sInstance = new HideSpaceTransformationMethod();
        return sInstance;
    }

    private static char[] sOriginal = new char[] { ' ' };
    private static char[] sReplacement = new char[] { '\u00A0' }; // non-breaking space

    @Override
    protected char[] getOriginal() {
        return sOriginal;
    }

    @Override
    protected char[] getReplacement() {
        return sReplacement;
    }
}
