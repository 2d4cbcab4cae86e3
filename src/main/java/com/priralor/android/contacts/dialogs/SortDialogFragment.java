package com.priralor.android.contacts.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

@SuppressLint("ValidFragment")
public class SortDialogFragment extends DialogFragment {

    private ResultListener resultListener;
    private int itemId;
    private int selectedIndex;

    /**
     * selectedIndex is a list position both ways. It sets the initially checked row, and the
     * listener gets the last tapped row, or this initial value if nothing was tapped.
     */
    public SortDialogFragment() {
    }

    public SortDialogFragment(ResultListener resultListener, int itemId, int selectedIndex) {
        this.resultListener = resultListener;
        this.itemId = itemId;
        this.selectedIndex = selectedIndex;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            itemId = savedInstanceState.getInt("itemId", itemId);
            selectedIndex = savedInstanceState.getInt("selectedIndex", selectedIndex);
        }
        if (resultListener == null && getParentFragment() instanceof ResultListener) {
            resultListener = (ResultListener) getParentFragment();
        } else if (resultListener == null && getActivity() instanceof ResultListener) {
            resultListener = (ResultListener) getActivity();
        }
        getActivity().getSharedPreferences("contacts_preference", Context.MODE_PRIVATE);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(2131887339)
                .setSingleChoiceItems(itemId, selectedIndex,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                selectedIndex = id;
                            }
                        })
                .setPositiveButton(2131887126, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (resultListener != null) {
                            resultListener.sortBy(selectedIndex);
                        }
                    }
                })
                .setNegativeButton(2131886208, null);

        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("itemId", itemId);
        outState.putInt("selectedIndex", selectedIndex);
    }

    public interface ResultListener {
        void sortBy(int id);
    }
}
