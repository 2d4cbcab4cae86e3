/*
 * Preference entry that opens a confirmation dialog, with its positive button labelled from
 * R.string.mark and its negative button labelled Cancel.
 */
package com.priralor.android.essentialpim.dialogs;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import com.priralor.android.essentialpim.R;

public class PurgePreference extends DialogPreference
{
	public PurgePreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		setPositiveButtonText(context.getString(R.string.mark));
		setNegativeButtonText(context.getString(R.string.cancel));
	}
}
