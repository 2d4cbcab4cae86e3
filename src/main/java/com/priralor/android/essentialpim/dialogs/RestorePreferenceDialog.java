/*
 * Dialog fragment for RestorePreference that changes its buttons to match the preference's mode
 * and reports button clicks back to the preference. Clicks on this fragment's own listeners are
 * stored with setmWhichButtonClicked, and onDialogClosed then lets the preference act on the
 * stored button. The positive Search button instead goes straight to the hosting
 * BackupPreferenceActivity.
 */
package com.priralor.android.essentialpim.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.activities.BackupPreferenceActivity;

public class RestorePreferenceDialog extends CustomListPreferenceDialog
{
	private RestorePreference restorePreference;

	/**
	 * The no-argument constructor lets the framework recreate the fragment; onCreate then recovers
	 * the preference.
	 */
	public RestorePreferenceDialog()
	{
	}

	public RestorePreferenceDialog(RestorePreference preference)
	{
		super(preference);
		restorePreference = preference;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (restorePreference == null)
		{
			restorePreference = (RestorePreference) getPreference();
		}
	}

	private void openSearch(DialogInterface dialog, int which)
	{
		((BackupPreferenceActivity) getContext()).onSearchClick(42);
	}

	public void onClick(DialogInterface dialog, int which)
	{
		super.onClick(dialog, which);
		restorePreference.setmWhichButtonClicked(which);
	}

	public void onDialogClosed(boolean positiveResult)
	{
		super.onDialogClosed(positiveResult);

		restorePreference.onDialogClosedUserAction();
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
	{
		super.onPrepareDialogBuilder(builder);

		// This listener replaces any positive button set by super, so Search calls openSearch
		// instead of this.onClick and records no button on the preference.
		builder.setPositiveButton(R.string.search, (dialog, which) -> openSearch(dialog, which));

		// In Drive mode the positive and neutral buttons get null text and listener, so they are
		// not shown. In local mode a neutral button switches to Google Drive through this.onClick,
		// which records BUTTON_NEUTRAL.
		if(restorePreference.ismGoogleDrive())
		{
			builder.setPositiveButton(null, null);
			builder.setNeutralButton(null, null);
		} else
		{
			builder.setNeutralButton(R.string.show_in_google_drive, this);
		}
	}
}
