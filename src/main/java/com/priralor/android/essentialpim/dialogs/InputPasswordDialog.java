/*
 * A modal single-field password prompt that passes a non-empty entry to an optional
 * OnSetPasswordListener, with an optional hint line above it. As in the change dialog, the
 * positive button's handler is installed on show, so empty input shows a toast and keeps the
 * dialog open. A valid entry does not dismiss the dialog here, so closing is left to the listener
 * or the caller. Hint text and visibility live in fields, and the setters push them to the view.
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

public class InputPasswordDialog extends AlertDialog {
    protected EditText mPasswordEdit;
    protected TextView mPasswordHintText;
    protected OnSetPasswordListener mOnSetPasswordListener;
    /**
     * At construction time this hint is null and the visibility is View.GONE. The hint therefore
     * starts empty and hidden until the setters change it.
     */
    protected String passHint;
    protected int passHintVisible = View.GONE;

    public InputPasswordDialog(Context context, DialogInterface.OnClickListener cancelListener) {
        super(context);

        setCancelable(false);
        setTitle(context.getResources().getString(R.string.enter_password));

        LayoutInflater factory = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = factory.inflate(R.layout.input_password_dialog, null);
        setView(view);

        mPasswordEdit = view.findViewById(R.id.password);
        mPasswordHintText = view.findViewById(R.id.password_hint);
        // Done on the password field hides the keyboard and runs the OK handler, then consumes the
        // action. Other actions return false.
        mPasswordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm =
                            (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    InputPasswordDialog.this.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

                    return true;
                }

                return false;
            }
        });
        // Applies the default values, since no setter can have run yet while the constructor
        // executes.
        mPasswordHintText.setVisibility(passHintVisible);
        mPasswordHintText.setText(passHint);

        setButton(AlertDialog.BUTTON_NEGATIVE, context.getText(R.string.cancel), cancelListener);
        // A null listener creates the button without the default close-on-click, which is replaced
        // in onShow.
        setButton(AlertDialog.BUTTON_POSITIVE, context.getText(R.string.ok), (OnClickListener) null);

        setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                Button positive = ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                positive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String password = mPasswordEdit.getText().toString();
                        // A non-empty entry is forwarded, and the dialog stays open. An empty
                        // entry only shows a toast at the top of the screen.
                        if (password.length() > 0) {
                            // The listener is optional. Without it, a valid password causes no
                            // visible effect.
                            if (mOnSetPasswordListener != null) {
                                mOnSetPasswordListener.onSetPassword(password);
                            }
                        } else {
                            Toast t = Toast.makeText(getContext(), R.string.password_must_be_not_empty, Toast.LENGTH_SHORT);
                            t.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 100);
                            t.show();
                        }
                    }
                });

                // open "soft" keyboard
                InputMethodManager imm =
                        (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                // Asks for the keyboard for the password field right after the dialog appears.
                imm.showSoftInput(mPasswordEdit, 0);
            }
        });

    }

    public void setOnSetPasswordListener(OnSetPasswordListener listener) {
        mOnSetPasswordListener = listener;
    }

    /**
     * Updates both the cached value and the view. The view is assigned in the constructor, so the
     * change shows immediately, even while the dialog is visible.
     */
    public void setPasswordHint(String hint) {
        passHint = hint;
        if(mPasswordHintText != null) {
            mPasswordHintText.setText(hint);
        }
    }

    /**
     * Expects View.VISIBLE, View.INVISIBLE or View.GONE, which are passed straight to the hint
     * TextView.
     */
    public void setPasswordHintVisibility(int visibility) {
        passHintVisible = visibility;
        if(mPasswordHintText != null) {
            mPasswordHintText.setVisibility(visibility);
        }
    }

    public interface OnSetPasswordListener {
        /**
         * called when user enters password.
         *
         * @param password - entered password.
         */
        public void onSetPassword(String password);
    }
}
