package com.priralor.android.essentialpim.dialogs;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

/**
 * List preference shown through CustomListPreferenceDialog, where a tap on an item picks it.
 */
public class CustomListPreference extends ListPreference {

    public CustomListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Position of the stored value among the entry values, or -1 when it is not one of them.
     */
    public int getCurrentValueIndex() {
        return findIndexOfValue(getValue());
    }
}
