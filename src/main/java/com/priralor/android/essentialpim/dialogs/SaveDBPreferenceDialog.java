/*
 * Fragment dialog for SaveDBPreference that edits six options for saving the database and can
 * start the save. onCreateDialogView inflates the layout and keeps the check boxes.
 * onBindDialogView loads their states, each defaulting to true, from the preference's
 * SharedPreferences. onClick records the button pressed, and onDialogClosed uses that record:
 * "Save DB now" writes the options and then calls onSaveDBClick on BackupPreferenceActivity, OK
 * only writes them, and the neutral Cancel changes nothing.
 */
package com.priralor.android.essentialpim.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceDialogFragmentCompat;

import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.activities.BackupPreferenceActivity;

public class SaveDBPreferenceDialog extends PreferenceDialogFragmentCompat
{
	/**
	 * Null after recreation through the no-argument constructor; the other methods use
	 * getPreference() instead, which finds the preference through the "key" argument.
	 */
	private final SaveDBPreference preference;
	private CheckBox cacheCheckBox;
	private CheckBox historyCheckBox;
	private CheckBox draftsCheckBox;
	private CheckBox trashCheckBox;
	private CheckBox attachmentsCheckBox;
	private CheckBox extraCheckBox;
	private int whichButton;

	public SaveDBPreferenceDialog()
	{
		preference = null;
	}

	public SaveDBPreferenceDialog(SaveDBPreference saveDBPreference)
	{
		preference = saveDBPreference;
		Bundle args = new Bundle();
		// "key" is the argument the base fragment reads to find its preference.
		args.putString("key", preference.getKey());
		setArguments(args);
	}

	private void saveSettings()
	{
		// Options are written only through this method, so they change only on a positive or
		// negative click.
		SharedPreferences.Editor editor = getPreference().getSharedPreferences().edit();
		editor.putBoolean(getContext().getString(R.string.save_db_pref_key_cache), cacheCheckBox.isChecked());
		editor.putBoolean(getContext().getString(R.string.save_db_pref_key_history), historyCheckBox.isChecked());
		editor.putBoolean(getContext().getString(R.string.save_db_pref_key_attachments), attachmentsCheckBox.isChecked());
		editor.putBoolean(getContext().getString(R.string.save_db_pref_key_drafts), draftsCheckBox.isChecked());
		editor.putBoolean(getContext().getString(R.string.save_db_pref_key_trash), trashCheckBox.isChecked());
		editor.putBoolean(getContext().getString(R.string.save_db_pref_key_extra), extraCheckBox.isChecked());

		editor.apply();
	}

	@Override
	protected void onBindDialogView(View view)
	{
		super.onBindDialogView(view);

		// Each unset key defaults to true, so every box starts checked on first use.
		final SharedPreferences prefs = getPreference().getSharedPreferences();
		cacheCheckBox.setChecked(prefs.getBoolean(getContext().getString(R.string.save_db_pref_key_cache), true));
		historyCheckBox.setChecked(prefs.getBoolean(getContext().getString(R.string.save_db_pref_key_history), true));
		attachmentsCheckBox.setChecked(prefs.getBoolean(getContext().getString(R.string.save_db_pref_key_attachments), true));
		draftsCheckBox.setChecked(prefs.getBoolean(getContext().getString(R.string.save_db_pref_key_drafts), true));
		trashCheckBox.setChecked(prefs.getBoolean(getContext().getString(R.string.save_db_pref_key_trash), true));
		extraCheckBox.setChecked(prefs.getBoolean(getContext().getString(R.string.save_db_pref_key_extra), true));
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		super.onClick(dialog, which);
		// Stored because onDialogClosed's boolean only tells positive from not positive, while the
		// negative and neutral buttons act differently here.
		whichButton = which;
	}

	@Override
	protected View onCreateDialogView(Context context)
	{
		View v = LayoutInflater.from(getContext()).inflate(R.layout.save_db_options_dialog, null);

		cacheCheckBox = v.findViewById(R.id.cacheCheckBox);
		historyCheckBox = v.findViewById(R.id.historyCheckBox);
		attachmentsCheckBox = v.findViewById(R.id.attachmentsCheckBox);
		draftsCheckBox = v.findViewById(R.id.draftsCheckBox);
		trashCheckBox = v.findViewById(R.id.trashCheckBox);
		extraCheckBox = v.findViewById(R.id.extraCheckBox);

		return v;
	}

	@Override
	public void onDialogClosed(boolean positiveResult)
	{
		// whichButton starts at 0, which matches no button constant, so a dismissal without a
		// button click saves nothing.
		if (whichButton == DialogInterface.BUTTON_POSITIVE)
		{
			// Options are saved before onSaveDBClick so the save reads the new choices.
			saveSettings();
			((BackupPreferenceActivity) getContext()).onSaveDBClick();
		} else if (whichButton == DialogInterface.BUTTON_NEGATIVE)
		{
			saveSettings();
		}
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
	{
		AlertDialog.Builder alertDialogBuilder = builder;
		super.onPrepareDialogBuilder(alertDialogBuilder);

		// Passing this as the listener sends the neutral button through onClick, which records it,
		// so onDialogClosed neither saves nor starts the save for Cancel.
		alertDialogBuilder.setNeutralButton(R.string.cancel, this);
	}
}
