package com.priralor.android.epim_lib.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.text.InputType;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.priralor.android.epim_lib.R;

/**
 * A dialog which takes in a new name from the user
 *
 */
public class RenameDialog extends AlertDialog implements
        View.OnClickListener {

    // Called when the text is set
    private final OnRenameListener listener;

    // The text this dialog manages
    private String text;

    // The widget used to edit the text
    private final EditText editText;

    /**
     * Kept to reach the input method service in hideKeybord.
     */
    private Context context;

    /**
     * @param context       the parent context
     * @param listener      the listener to get registered with and notified of
     *                      changes
     */
    public RenameDialog(Context context, OnRenameListener listener) {
        super(context);

        this.context = context;
        this.listener = listener;

        final LayoutInflater layoutInflater = LayoutInflater.from(context);

        // Set up the buttons
        setButton(BUTTON_POSITIVE, context.getText(R.string.ok), (OnClickListener) null);
        setButton(BUTTON_NEGATIVE, context.getText(R.string.cancel), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                hideKeybord();
            }
        });


        View view = layoutInflater.inflate(R.layout.dialog_rename, null);
        // The layout's root must itself be an EditText.
        editText = (EditText)view;
        editText.setSingleLine();
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        // Focusing selects the whole name, so typing replaces it.
        editText.setSelectAllOnFocus(true);
        TypedValue tv = new TypedValue();
        int[] attribute = new int[] { R.attr.dialogPreferredPadding };
        // Reads dialogPreferredPadding from the theme; the fallback is -1 when it is absent.
        TypedArray array = context.obtainStyledAttributes(tv.data, attribute);
        int padding = array.getDimensionPixelSize(0, -1);
        // A TypedArray must be recycled after use.
        array.recycle();
        setView(editText, padding, padding, padding, padding);
    }

    @Override
    protected void onStart() {
        super.onStart();
        getButton(BUTTON_POSITIVE).setOnClickListener(this);
        // Requesting the keyboard on every start puts it up with the dialog, without an explicit
        // show call.
        showKeybord();
    }

    public void showKeybord() {
        // STATE_VISIBLE shows the keyboard when the window gains focus; ADJUST_RESIZE shrinks the
        // window above it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    public void hideKeybord() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Needs the EditText attached to a window to obtain the token.
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * The callback used to indicate the user is done.
     */
    public interface OnRenameListener {

        /**
         * Called when the user is done editing the text
         *
         * @param dialog   the RenameDialog being set
         */
        void onTextSet(RenameDialog dialog, String newText);
    }

    /**
     * Called when the OK button is pressed.
     */
    @Override
    public void onClick(View v) {
        // With no listener, OK neither reports nor closes the dialog.
        if (listener != null) {
            text = editText.getText().toString();
            listener.onTextSet(this, text);
        }
    }

    /**
     * Sets the name to display
     */
    public void setText(String text) {
        // Keeps the field and the EditText in step.
        this.text = text;
        editText.setText(text);
    }

}
