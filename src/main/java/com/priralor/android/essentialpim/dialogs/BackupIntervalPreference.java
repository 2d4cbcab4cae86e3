/*
 * A ListPreference subtype with only the XML inflation constructor; all of its behaviour is
 * inherited.
 */
package com.priralor.android.essentialpim.dialogs;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

public class BackupIntervalPreference extends ListPreference {

    public BackupIntervalPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
