/*
 * Preference entry that opens a dialog whose positive button reads "Save DB now" and whose
 * negative button is labelled OK.
 */
package com.priralor.android.essentialpim.dialogs;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import com.priralor.android.essentialpim.R;

public class SaveDBPreference extends DialogPreference 
{
	public SaveDBPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		setPositiveButtonText("Save DB now");
		setNegativeButtonText(context.getString(R.string.ok));
	}
}
