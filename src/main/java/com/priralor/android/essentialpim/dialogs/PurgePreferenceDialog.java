/*
 * Fragment dialog for PurgePreference that lets the user pick which kinds of data a purge covers,
 * then starts the purge. The framework calls onCreateDialogView first, which inflates the layout
 * and keeps the five check boxes. onBindDialogView then loads their states from the preference's
 * SharedPreferences, where each key defaults to true. On a positive close the states are written
 * back before the hosting EpimPreferenceActivity is told to purge, so the purge sees the new
 * choices.
 */
package com.priralor.android.essentialpim.dialogs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import androidx.preference.PreferenceDialogFragmentCompat;

import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.activities.EpimPreferenceActivity;

public class PurgePreferenceDialog extends PreferenceDialogFragmentCompat
{
	private PurgePreference preference;
	private CheckBox cacheCheckBox;
	private CheckBox historyCheckBox;
	private CheckBox draftsCheckBox;
	private CheckBox trashCheckBox;
	private CheckBox attachmentsCheckBox;

	/**
	 * The "key" argument lets the base fragment find the preference again after recreation; the
	 * field is also set directly for the first showing.
	 */
	public static PurgePreferenceDialog newInstance(PurgePreference preference)
	{
		PurgePreferenceDialog fragment = new PurgePreferenceDialog();
		Bundle args = new Bundle();
		args.putString("key", preference.getKey());
		fragment.preference = preference;
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	protected void onBindDialogView(View view)
	{
		// The preference is re-read from the base class because a recreated fragment has not gone
		// through newInstance.
		preference = (PurgePreference) getPreference();

		final SharedPreferences prefs = preference.getSharedPreferences();
		view.findViewById(R.id.cacheCheckBox);

		// Unset keys default to true, so on first use every box starts checked.
		cacheCheckBox.setChecked(prefs.getBoolean(getContext().getString(R.string.backup_pref_key_cache), true));
		historyCheckBox.setChecked(prefs.getBoolean(getContext().getString(R.string.backup_pref_key_history), true));
		attachmentsCheckBox.setChecked(prefs.getBoolean(getContext().getString(R.string.backup_pref_key_attachments), true));
		draftsCheckBox.setChecked(prefs.getBoolean(getContext().getString(R.string.backup_pref_key_drafts), true));
		trashCheckBox.setChecked(prefs.getBoolean(getContext().getString(R.string.backup_pref_key_trash), true));
	}

	@Override
	protected View onCreateDialogView(Context context)
	{
		View v = LayoutInflater.from(getContext()).inflate(R.layout.backup_options_dialog, null);
		cacheCheckBox = v.findViewById(R.id.cacheCheckBox);
		historyCheckBox = v.findViewById(R.id.historyCheckBox);
		attachmentsCheckBox = v.findViewById(R.id.attachmentsCheckBox);
		draftsCheckBox = v.findViewById(R.id.draftsCheckBox);
		trashCheckBox = v.findViewById(R.id.trashCheckBox);
		
		return v;
	}

	@Override
	public void onDialogClosed(boolean positiveResult)
	{
		// Nothing is saved on cancel, so unchecked boxes only take effect after a positive click.
		if (positiveResult) 
		{
			SharedPreferences.Editor editor = preference.getSharedPreferences().edit();
			editor.putBoolean(getContext().getString(R.string.backup_pref_key_cache), cacheCheckBox.isChecked());
			editor.putBoolean(getContext().getString(R.string.backup_pref_key_history), historyCheckBox.isChecked());
			editor.putBoolean(getContext().getString(R.string.backup_pref_key_attachments), attachmentsCheckBox.isChecked());
			editor.putBoolean(getContext().getString(R.string.backup_pref_key_drafts), draftsCheckBox.isChecked());
			editor.putBoolean(getContext().getString(R.string.backup_pref_key_trash), trashCheckBox.isChecked());
			// apply writes asynchronously but updates the in-memory values at once, so
			// onPurgeClick reads the new choices.
			editor.apply();

			((EpimPreferenceActivity)getContext()).onPurgeClick();
		}
	}
}
