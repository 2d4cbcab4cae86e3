/*
 * Backup options dialog for a BackupPreference. It inflates a set of checkboxes, one for each kind
 * of data plus cloud backup and password protection. Their states are loaded from the preference's
 * shared preferences and written back when the dialog closes. onClick records the button pressed
 * before onDialogClosed runs: positive saves and starts a backup through the hosting
 * BackupPreferenceActivity, negative only saves, and the added neutral Cancel saves nothing.
 * Toggling the password box opens a dialog to set or verify the backup password.
 */
package com.priralor.android.essentialpim.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceDialogFragmentCompat;

import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.activities.BackupPreferenceActivity;
import com.priralor.android.essentialpim.fragments.BackupPreferenceFragment;
import com.priralor.android.passwords.managers.MasterPasswordManager;

public class BackupPreferenceDialog extends PreferenceDialogFragmentCompat {

    /**
     * Set by the constructor, or fetched in onCreateDialogView after the fragment is recreated
     * through the empty constructor.
     */
    private BackupPreference preference;
    /**
     * The checkboxes are bound in onCreateDialogView, which must run before onBindDialogView and
     * onDialogClosed read them.
     */
    private CheckBox firstOptionBox;
    private CheckBox secondOptionBox;
    private CheckBox thirdOptionBox;
    private CheckBox fourthOptionBox;
    private CheckBox fifthOptionBox;
    private CheckBox sixthOptionBox;
    private CheckBox seventhOptionBox;
    private CheckBox passwordCheckBox;

    /**
     * Holds the DialogInterface button constant from the last onClick. It starts at 0, which
     * matches no case, so closing with back or an outside touch saves nothing.
     */
    private int selectedButton;

    /**
     * Used when the framework recreates the fragment; preference then stays null until
     * onCreateDialogView looks it up through the ARG_KEY argument.
     */
    public BackupPreferenceDialog() {
    }

    public BackupPreferenceDialog(BackupPreference preference) {
        this.preference = preference;

        final Bundle bundle = new Bundle();
        bundle.putString(ARG_KEY, preference.getKey());
        setArguments(bundle);
    }

    @Override
    protected View onCreateDialogView(Context context) {
        if (preference == null) {
            preference = (BackupPreference) getPreference();
        }
        View dialog = LayoutInflater.from(context).inflate(R.layout.preference_backup_dialog, null);
        // The ordinal field names map to layout ids: first contact, second task, third event,
        // fourth pass, fifth note, sixth avatar, seventh cloud backup.
        firstOptionBox = dialog.findViewById(R.id.sel_contact_checkbox);
        secondOptionBox = dialog.findViewById(R.id.sel_task_checkbox);
        thirdOptionBox = dialog.findViewById(R.id.sel_event_checkbox);
        fourthOptionBox = dialog.findViewById(R.id.sel_pass_checkbox);
        fifthOptionBox = dialog.findViewById(R.id.sel_note_checkbox);
        sixthOptionBox = dialog.findViewById(R.id.sel_avatar_checkbox);
        passwordCheckBox = dialog.findViewById(R.id.sel_password_checkbox);
        seventhOptionBox = dialog.findViewById(R.id.opt_cloud_backup_checkbox);

        return dialog;
    }

    @Override
    protected void onBindDialogView(@NonNull View view) {
        super.onBindDialogView(view);

        SharedPreferences sharedPreferences =  preference.getSharedPreferences();

        // Every data-kind box and cloud backup default to checked when no value is stored, while
        // password protection defaults to unchecked. The states are set before the listener below
        // is attached, so a stored true does not open the password dialog.
        firstOptionBox.setChecked(sharedPreferences.getBoolean(getContext().getString(R.string.opt_pref_selected_contact),true));
        secondOptionBox.setChecked(sharedPreferences.getBoolean(getContext().getString(R.string.opt_pref_selected_task),true));
        thirdOptionBox.setChecked(sharedPreferences.getBoolean(getContext().getString(R.string.opt_pref_selected_event),true));
        fourthOptionBox.setChecked(sharedPreferences.getBoolean(getContext().getString(R.string.opt_pref_selected_pass),true));
        fifthOptionBox.setChecked(sharedPreferences.getBoolean(getContext().getString(R.string.opt_pref_selected_note),true));
        seventhOptionBox.setChecked(sharedPreferences.getBoolean(getContext().getString(R.string.opt_pref_selected_cloud_backup),true));
        sixthOptionBox.setChecked(sharedPreferences.getBoolean(getContext().getString(R.string.opt_pref_selected_avatar),true));
        passwordCheckBox.setChecked(sharedPreferences.getBoolean(getContext().getString(R.string.opt_pref_selected_password), false));

        // Every time this listener changes the box itself, it detaches first and reattaches
        // afterwards. Otherwise a reverted state would fire onCheckedChanged again and open the
        // opposite password dialog.
        passwordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // Stores newPass through MasterPasswordManager. An IllegalArgumentException shows a
            // toast and turns the box back off; any other exception is rethrown unchecked.
            private void savePassword(CompoundButton.OnCheckedChangeListener onCheckedChangeListener, String newPass, String repeat) {
                try {
                    MasterPasswordManager.getInstance(getContext()).saveBackupPassword(newPass);
                } catch (IllegalArgumentException e) {
                    Toast.makeText(getContext(), "Invalid password text format", Toast.LENGTH_SHORT).show();
                    passwordCheckBox.setOnCheckedChangeListener(null);
                    passwordCheckBox.setChecked(false);
                    passwordCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }

            // Cancelling the set-password dialog turns the box back off, so protection is not left
            // on without a password.
            private void uncheckAfterCancel(CompoundButton.OnCheckedChangeListener onCheckedChangeListener, DialogInterface auxDialog, int which) {
                passwordCheckBox.setOnCheckedChangeListener(null);
                passwordCheckBox.setChecked(false);
                passwordCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
            }

            // Cancelling the verify dialog turns the box back on, so protection can't be turned
            // off without entering the password.
            private void checkAfterCancel(CompoundButton.OnCheckedChangeListener onCheckedChangeListener, DialogInterface auxDialog, int which) {
                passwordCheckBox.setOnCheckedChangeListener(null);
                passwordCheckBox.setChecked(true);
                passwordCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
            }

            // A match removes the stored encrypted password, keeps the box off and dismisses the
            // dialog. A mismatch shows a toast 100 pixels below the top centre and turns the box
            // back on.
            private void verifyPassword(CompoundButton.OnCheckedChangeListener onCheckedChangeListener, InputPasswordDialog dialog, String input) {
                try {
                    if (input.equals(MasterPasswordManager.getInstance(getContext()).getBackupPassword())) {
                        BackupPreferenceFragment.deleteEncryptedPassword(getContext());
                        passwordCheckBox.setOnCheckedChangeListener(null);
                        passwordCheckBox.setChecked(false);
                        passwordCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
                        dialog.dismiss();
                    } else {
                        Toast toast = Toast.makeText(getContext(), R.string.incorrect_password, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 100);
                        toast.show();
                        passwordCheckBox.setOnCheckedChangeListener(null);
                        passwordCheckBox.setChecked(true);
                        passwordCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // The same listener instance is given to each helper so it can be reattached after
                // a programmatic change.
                CompoundButton.OnCheckedChangeListener onCheckedChangeListener = this;
                // Turning the box on asks for a new password; turning it off asks for the current
                // one.
                if (checked) {
                    new ChangePasswordDialog(getContext(),
                            (newPass, repeat) -> savePassword(onCheckedChangeListener, newPass, repeat),
                            (auxDialog, which) -> uncheckAfterCancel(onCheckedChangeListener, auxDialog, which)).show();
                } else {
                    InputPasswordDialog dialog = new InputPasswordDialog(getContext(),
                            (auxDialog, which) -> checkAfterCancel(onCheckedChangeListener, auxDialog, which));
                    dialog.setOnSetPasswordListener(input -> verifyPassword(onCheckedChangeListener, dialog, input));
                    dialog.show();
                }
            }
        });
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);

        // The neutral button also reports to this fragment's onClick, which sets selectedButton to
        // BUTTON_NEUTRAL (-3). That value matches neither case, so Cancel discards the changes.
        builder.setNeutralButton(R.string.text_cancel, this);
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {

        // The switch uses selectedButton instead of positiveResult because the base class only
        // says whether the positive button was pressed, not whether it was negative or neutral.
        switch (selectedButton) {
            case DialogInterface.BUTTON_POSITIVE:
                // Writes all eight options. apply updates the in-memory preferences at once, so
                // onBackupClick already sees the new choices; the host context must be a
                // BackupPreferenceActivity for the cast.
                SharedPreferences.Editor editor = preference.getSharedPreferences().edit();

                editor.putBoolean(getContext().getString(R.string.opt_pref_selected_contact), firstOptionBox.isChecked());
                editor.putBoolean(getContext().getString(R.string.opt_pref_selected_task), secondOptionBox.isChecked());
                editor.putBoolean(getContext().getString(R.string.opt_pref_selected_event), thirdOptionBox.isChecked());
                editor.putBoolean(getContext().getString(R.string.opt_pref_selected_pass), fourthOptionBox.isChecked());
                editor.putBoolean(getContext().getString(R.string.opt_pref_selected_note), fifthOptionBox.isChecked());
                editor.putBoolean(getContext().getString(R.string.opt_pref_selected_avatar), sixthOptionBox.isChecked());
                editor.putBoolean(getContext().getString(R.string.opt_pref_selected_password), passwordCheckBox.isChecked());
                editor.putBoolean(getContext().getString(R.string.opt_pref_selected_cloud_backup), seventhOptionBox.isChecked());
                editor.apply();

                ((BackupPreferenceActivity) getContext()).onBackupClick();
                break;
            // The settings (negative) button saves the same eight options without starting a
            // backup.
            case DialogInterface.BUTTON_NEGATIVE:
                SharedPreferences.Editor e = preference.getSharedPreferences().edit();

                e.putBoolean(getContext().getString(R.string.opt_pref_selected_contact), firstOptionBox.isChecked());
                e.putBoolean(getContext().getString(R.string.opt_pref_selected_task), secondOptionBox.isChecked());
                e.putBoolean(getContext().getString(R.string.opt_pref_selected_event), thirdOptionBox.isChecked());
                e.putBoolean(getContext().getString(R.string.opt_pref_selected_pass), fourthOptionBox.isChecked());
                e.putBoolean(getContext().getString(R.string.opt_pref_selected_note), fifthOptionBox.isChecked());
                e.putBoolean(getContext().getString(R.string.opt_pref_selected_avatar), sixthOptionBox.isChecked());
                e.putBoolean(getContext().getString(R.string.opt_pref_selected_password), passwordCheckBox.isChecked());
                e.putBoolean(getContext().getString(R.string.opt_pref_selected_cloud_backup), seventhOptionBox.isChecked());
                e.apply();
                break;
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // super.onClick keeps the base class's positive-result tracking working; the local copy is
        // what onDialogClosed switches on.
        super.onClick(dialog, which);

        selectedButton = which;
    }
}
