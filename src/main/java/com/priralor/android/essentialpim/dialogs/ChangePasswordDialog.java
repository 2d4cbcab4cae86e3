/*
 * A modal dialog that asks for a password twice and passes a matching, non-empty pair to an
 * OnValidateListener. It also has a hint field, which is hidden by default. The real handler for
 * the positive button is attached only once the dialog is shown, so a failed check keeps the
 * dialog open and shows a toast. Pressing Done on the confirm field hides the keyboard and goes
 * through that same handler. The cancel button calls the exit listener supplied by the caller.
 */
package com.priralor.android.essentialpim.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.priralor.android.essentialpim.R;

public class ChangePasswordDialog extends AlertDialog {
    protected EditText mPasswordEdit;
    protected EditText mConfirmPasswordEdit;
    protected EditText mPasswordHintEdit;
    /**
     * Supplied by the constructor and called without a null check, so it must be non-null by the
     * time OK passes validation.
     */
    protected OnValidateListener mValidateListener;

    public ChangePasswordDialog(Context context, final OnValidateListener valListener, OnClickListener exitListener) {
        super(context);
        mValidateListener = valListener;
        // The Back key and taps outside cannot close the dialog, so it closes only through its
        // buttons.
        setCancelable(false);
        setTitle(context.getResources().getString(R.string.enter_password));

        LayoutInflater factory = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = factory.inflate(R.layout.change_password_dialog, null);
        setView(view);

        mPasswordEdit = view.findViewById(R.id.password);
        mConfirmPasswordEdit = view.findViewById(R.id.confirm_password);
        mPasswordHintEdit = view.findViewById(R.id.password_hint);
        // Done on the confirm field reuses the OK button's validation, so both paths behave the
        // same. Returning true consumes the action, and any other action falls through to the
        // default handling.
        mConfirmPasswordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm =
                            (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    ChangePasswordDialog.this.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

                    return true;
                }

                return false;
            }
        });
        // Hidden here and shown again by the subclass. Its text is still read on OK, so while
        // hidden the listener normally gets an empty hint.
        mPasswordHintEdit.setVisibility(View.GONE);

        setButton(AlertDialog.BUTTON_NEGATIVE, context.getText(R.string.cancel),  exitListener);
        // A null listener still makes AlertDialog create the button. Its built-in dismiss-on-click
        // is then bypassed by the View listener set in onShow.
        setButton(AlertDialog.BUTTON_POSITIVE, context.getText(R.string.ok),  (OnClickListener)null);

        // The button view exists only after the dialog is shown, which is why its handler is
        // installed here.
        setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                Button positive = ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                positive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String password = mPasswordEdit.getText().toString();
                        String confirm = mConfirmPasswordEdit.getText().toString();
                        String hint = mPasswordHintEdit.getText().toString();
                        // Matching is checked before emptiness. For example, two empty fields
                        // match and then fail the length check with the "must be not empty" toast.
                        if (password.equals(confirm)) {
                            if (password.length() > 0) {
                                // The listener runs before dismiss, so it still sees the dialog
                                // showing.
                                mValidateListener.onValidate(password, hint);
                                dialog.dismiss();
                            } else {
                                Toast t = Toast.makeText(getContext(),
                                        R.string.password_must_be_not_empty, Toast.LENGTH_SHORT);
                                // Places the toast at the top centre, 100 px down, instead of the
                                // default bottom position.
                                t.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 100);
                                t.show();
                            }
                        } else {
                            Toast t = Toast.makeText(getContext(),
                                    R.string.password_not_match, Toast.LENGTH_SHORT);
                            t.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 100);
                            t.show();
                        }
                    }
                });

                // open "soft" keyboard
                InputMethodManager imm =
                        (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mPasswordEdit, 0);
            }
        });
    }

    /**
     * Receives the accepted password and hint once per successful OK press, just before the dialog
     * dismisses.
     */
    public interface OnValidateListener {
        /**
         * Called when password has been changed using change password dialogs.
         *
         * @param password current password.
         * @param hint hint for current password.
         */
        public void onValidate(String password, String hint);
    }
}
