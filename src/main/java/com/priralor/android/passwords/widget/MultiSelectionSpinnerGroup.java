/*
 * A group picker spinner that opens a multi-choice dialog of groups with a button for adding a new
 * group. When there are no groups at all, a click goes straight to the add-new-group listener
 * without opening the dialog. An empty selection is shown as a "no group selected" text.
 */
package com.priralor.android.passwords.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;

import com.priralor.android.epim_lib.widget.MultiSelectionSpinner;
import com.priralor.android.essentialpim.R;

public class MultiSelectionSpinnerGroup extends MultiSelectionSpinner {
    private DialogInterface.OnClickListener addNewGroupDialogListener;
    private View.OnClickListener addNewGroupListener;

    public MultiSelectionSpinnerGroup(Context context) {
        super(context, R.layout.type_spinner_item);
    }

    public MultiSelectionSpinnerGroup(Context context, AttributeSet attrs) {
        super(context, attrs, R.layout.type_spinner_item);
    }

    @Override
    protected String buildSelectedItemString() {
        String result = super.buildSelectedItemString();
        // The base class gives an empty string when nothing is selected, and that is replaced with
        // readable placeholder text.
        if (result.length() == 0){
            result = getContext().getString(R.string.pass_no_group_selected);
        }

        return result;
    }

    @Override
    public boolean performClick() {
        // addNewGroupListener must be set before a click happens while the item list is empty or
        // null.
        if (_items == null || _items.length <= 0) {
            addNewGroupListener.onClick(this);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            // This spinner handles checkbox changes, which update mSelection through the base
            // class.
            builder.setMultiChoiceItems(_items, mSelection, this);
            builder.setNeutralButton(R.string.pass_spinner_new_group, addNewGroupDialogListener);
            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        }

        // Returning true marks the click as handled in both branches.
        return true;
    }

    public void setAddNewGroupDialogListener(DialogInterface.OnClickListener listener) {
        this.addNewGroupDialogListener = listener;
    }

    public void setAddNewGroupListener(View.OnClickListener listener) {
        this.addNewGroupListener = listener;
    }
}
