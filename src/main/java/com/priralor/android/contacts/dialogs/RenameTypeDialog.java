/*
 * Alert dialog that edits a custom field type: a name plus a spinner choosing text (position 0) or
 * date (position 1). On OK it passes the trimmed name and a date flag to an OnRenameListener.
 * onStart puts this dialog's onClick on the OK button, so the listener decides when to close it.
 * The text and date fields keep the last values that were set or sent.
 */
package com.priralor.android.contacts.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import com.priralor.android.essentialpim.R;

public class RenameTypeDialog extends AlertDialog implements View.OnClickListener {
    private final EditText nameField;
    private final Spinner typeSpinner;
    private final OnRenameListener listener;
    private String text;
    private boolean date;
    /**
     * Kept for the input-method lookup in hideKeybord.
     */
    private Context context;

    public RenameTypeDialog(Context context, OnRenameListener onRename) {
        super(context);
        this.context = context;
        listener = onRename;

        View contentFrame = LayoutInflater.from(context).inflate(R.layout.rename_type_dialog, null);
        nameField = contentFrame.findViewById(R.id.type_name_edit);
        typeSpinner = contentFrame.findViewById(R.id.field_kind_spinner);

        nameField.setSingleLine();
        nameField.setInputType(android.text.InputType.TYPE_CLASS_TEXT |
                android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        nameField.setSelectAllOnFocus(true);

        // The entry order fixes the mapping that onClick and setText rely on: 0 is text and 1 is
        // date.
        typeSpinner.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1,
                new String[] {context.getString(R.string.contact_field_kind_text), context.getString(R.string.contact_field_kind_date)}));

        TypedValue typedvalueattr = new TypedValue();
        int[] attribute = new int[] {2130968983};
        TypedArray array = context.obtainStyledAttributes(typedvalueattr.data, attribute);
        // Pixel padding from the theme attribute, -1 if unset, used on all four sides below.
        int padding = array.getDimensionPixelSize(0, -1);
        array.recycle();

        setView(contentFrame, padding, padding, padding, padding);

        // No handler is given here; onStart replaces the OK button's click handling.
        setButton(AlertDialog.BUTTON_POSITIVE, context.getText(R.string.alert_button_ok),
                (DialogInterface.OnClickListener) null);
        setButton(AlertDialog.BUTTON_NEGATIVE, context.getText(R.string.alert_button_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        hideKeybord();
                    }
                });
    }

    public void hideKeybord() {
        InputMethodManager inputManager = (InputMethodManager)
                context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(nameField.getWindowToken(), 0);
    }

    @Override
    public void onClick(View view) {
        if (listener != null) {
            text=nameField.getText().toString().trim();
            // Only position 1 counts as date, so a spinner with no selection reports text.
            date = typeSpinner.getSelectedItemPosition() == 1;

            listener.onTextSet(this, text, date);
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Set in onStart because the button exists only once the dialog's views are created.
        getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(this);
        showKeybord();
    }

    public void setText(String text, boolean dateType) {
        // The name is trimmed both for the cached value and for the field.
        this.text = text.trim();
        this.date = dateType;
        nameField.setText(text.trim());
        // Keeps the spinner in step with the flag: true selects date at position 1.
        typeSpinner.setSelection(dateType ? 1 : 0);
    }

    public void showKeybord() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    public interface OnRenameListener {
        void onTextSet(RenameTypeDialog dialog, String text, boolean date);
    }

}
