package com.priralor.android.epim_lib.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListAdapter;

import androidx.fragment.app.DialogFragment;

import com.priralor.android.epim_lib.R;
import com.priralor.android.epim_lib.dslv.DragSortListView;

/**
 * Collaborators come in through the constructor, not arguments; the suppression silences the lint
 * rule that asks for the no-arg constructor alone. The system recreates the dialog through that
 * one, without collaborators, and the dialog then closes.
 */
@SuppressLint("ValidFragment")
public class ChangeOrderDialog extends DialogFragment {
    protected ListAdapter mAdapter;
    protected DragSortListView.DropListener mDropListener;
    protected DialogInterface.OnClickListener mOnChange;

    public ChangeOrderDialog() {
        super();
    }

    public ChangeOrderDialog(ListAdapter adapter, DragSortListView.DropListener dropListener, DialogInterface.OnClickListener onChange){
        super();
        mAdapter = adapter;
        mDropListener = dropListener;
        mOnChange = onChange;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mAdapter == null) {
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // The layout must contain a DragSortListView with id android.R.id.list; the root is null
        // because the dialog attaches the view.
        View view = inflater.inflate(R.layout.dialog_form, null);
        DragSortListView listView = view.findViewById(android.R.id.list);
        listView.setDropListener(mDropListener);
        listView.setAdapter(mAdapter);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Only OK runs mOnChange; Cancel and back just close the dialog.
        builder.setTitle(R.string.change_formula_order)
                .setView(view)
                .setCancelable(true)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, mOnChange);
        // Create the AlertDialog object and return it
        return builder.create();
    }
}
