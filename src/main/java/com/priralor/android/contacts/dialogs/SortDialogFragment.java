/*
 * Shows a single-choice sort dialog whose choices come from an array resource, and reports the
 * checked list position to a ResultListener on OK. The position is stored and reported unchanged.
 * itemId and the selection survive recreation through the saved-state bundle. The listener comes
 * from the constructor, otherwise from the parent fragment, otherwise from the activity.
 */
package com.priralor.android.contacts.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import com.priralor.android.essentialpim.R;

@SuppressLint("ValidFragment")
public class SortDialogFragment extends DialogFragment {

    /**
     * Not saved in the bundle, so after recreation it is resolved again in onCreateDialog.
     */
    private ResultListener resultListener;
    private int itemId;
    private int selectedIndex;

    public SortDialogFragment() {
    }

    public SortDialogFragment(ResultListener resultListener, int itemId, int selectedIndex) {
        this.resultListener = resultListener;
        this.itemId = itemId;
        this.selectedIndex = selectedIndex;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Saved values override the constructor values when present.
        if (savedInstanceState != null) {
            itemId = savedInstanceState.getInt("itemId", itemId);
            selectedIndex = savedInstanceState.getInt("selectedIndex", selectedIndex);
        }
        // The parent fragment is checked before the activity, so a hosting fragment receives the
        // result ahead of its activity.
        if (resultListener == null && getParentFragment() instanceof ResultListener) {
            resultListener = (ResultListener) getParentFragment();
        } else if (resultListener == null && getActivity() instanceof ResultListener) {
            resultListener = (ResultListener) getActivity();
        }
        getActivity().getSharedPreferences("contacts_preference", Context.MODE_PRIVATE);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.contact_sort_title)
                .setSingleChoiceItems(itemId, selectedIndex,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // The tapped position is stored as is, with no mapping to other
                                // codes.
                                selectedIndex = id;
                            }
                        })
                .setPositiveButton(R.string.alert_button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel reports nothing, and OK without a listener is ignored.
                        if (resultListener != null) {
                            resultListener.sortBy(selectedIndex);
                        }
                    }
                })
                .setNegativeButton(R.string.alert_button_cancel, null);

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
