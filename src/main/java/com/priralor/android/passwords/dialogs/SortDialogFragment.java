/*
 * Shows a single-choice sort dialog filled from a string-array resource and reports the chosen
 * index to a listener only when OK is pressed. The array resource and current selection are
 * written to the instance-state bundle and read back when the dialog is rebuilt. The listener is
 * not saved, so a rebuilt dialog without one skips the callback.
 */
package com.priralor.android.passwords.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.priralor.android.essentialpim.R;

/**
 * Lint is silenced because the second constructor takes arguments, while the system recreates
 * fragments through the empty one.
 */
@SuppressLint("ValidFragment")
public class SortDialogFragment extends DialogFragment {
    private ResultListener sortListener;
    private int itemsResId;
    private int checkedItem;

    public interface ResultListener {
        void sortBy(int item);
    }

    public SortDialogFragment() {
        super();
    }

    public SortDialogFragment(ResultListener listener, int itemsId, int checkedItem) {
        super();
        sortListener = listener;
        itemsResId = itemsId;
        this.checkedItem = checkedItem;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // On recreation the bundle values win; the getInt defaults keep the constructor values if
        // a key is absent.
        if (savedInstanceState != null) {
            itemsResId = savedInstanceState.getInt("itemsResId", itemsResId);
            checkedItem = savedInstanceState.getInt("checkedItem", checkedItem);
        }

        getActivity().getSharedPreferences("contacts_preference", Context.MODE_PRIVATE);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.sort_label)
                .setSingleChoiceItems(itemsResId, checkedItem,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // A tap only records the index, e.g. choosing 2 then Cancel never
                                // calls sortBy.
                                checkedItem = which;
                            }

                        })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (sortListener != null) {
                            sortListener.sortBy(checkedItem);
                        }
                    }

                })
                .setNegativeButton(R.string.cancel, null);

        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read back in onCreateDialog.
        outState.putInt("itemsResId", itemsResId);
        outState.putInt("checkedItem", checkedItem);
    }
}
