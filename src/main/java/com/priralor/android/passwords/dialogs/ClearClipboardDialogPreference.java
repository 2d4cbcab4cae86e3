/*
 * A ListPreference with no extra behaviour that gives the clear-clipboard setting its own type;
 * each constructor passes its arguments unchanged to the matching ListPreference constructor.
 */
package com.priralor.android.passwords.dialogs;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

public class ClearClipboardDialogPreference extends ListPreference {

    public ClearClipboardDialogPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public ClearClipboardDialogPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ClearClipboardDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClearClipboardDialogPreference(Context context) {
        super(context);
    }
}
