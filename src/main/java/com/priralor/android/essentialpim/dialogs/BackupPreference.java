/*
 * A dialog preference that relabels its buttons: the positive button shows the backup label and
 * the negative button the settings label. BackupPreferenceDialog treats the settings button as
 * save without backup.
 */
package com.priralor.android.essentialpim.dialogs;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import com.priralor.android.essentialpim.R;

public class BackupPreference extends DialogPreference {
    public BackupPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPositiveButtonText(context.getString(R.string.btn_backup));
        setNegativeButtonText(context.getString(R.string.text_settings));
    }
}
