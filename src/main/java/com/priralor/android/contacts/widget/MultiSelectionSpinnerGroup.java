/*
 * Extends the multi-selection spinner for picking contact groups. Its summary falls back to a
 * generic group label when nothing is selected. A click opens a multi-choice dialog with an
 * add-group button, or runs the add-group callback directly when there are no items. Both
 * callbacks come from the setters and must be set before the first click.
 */
package com.priralor.android.contacts.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;

import com.priralor.android.epim_lib.widget.MultiSelectionSpinner;
import com.priralor.android.essentialpim.R;

public class MultiSelectionSpinnerGroup  extends MultiSelectionSpinner {
    private DialogInterface.OnClickListener addNewGroupDialogListener;
    private View.OnClickListener addNewGroupListener;

    public MultiSelectionSpinnerGroup(Context context) {
        super(context, R.layout.selectiondialogmultigroup);
    }

    public MultiSelectionSpinnerGroup(Context context, AttributeSet attrs) {
        super(context, attrs, R.layout.selectiondialogmultigroup);
    }

    @Override
    protected String buildSelectedItemString() {
        String selected = super.buildSelectedItemString();
        // An empty summary means no item is selected, so the contact_group string is shown instead
        // of a blank spinner.
        if(selected.length() == 0) {
            selected = getContext().getString(R.string.contact_group);
        }
        return selected;
    }

    @Override
    public boolean performClick() {

        if(_items != null && _items.length > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

            // The spinner itself receives each check toggle, and mSelection supplies the initial
            // checked state of each item.
            builder.setMultiChoiceItems(_items, mSelection, this);
            builder.setNeutralButton(R.string.add_group, addNewGroupDialogListener);
            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        }
        else {
            // With no groups to choose from, the dialog is skipped and the add-group action runs
            // at once, with this view as its source.
            addNewGroupListener.onClick(this);
        }
        return true;
    }

    public void setAddNewGroupDialogListener(DialogInterface.OnClickListener addNewGroupDialogListener) {
        this.addNewGroupDialogListener = addNewGroupDialogListener;
    }

    public void setAddNewGroupListener(View.OnClickListener addNewGroupListener) {
        this.addNewGroupListener = addNewGroupListener;
    }
}
