/*
 * Shows a single-choice sort dialog for groups and, on OK, reports a stored sort order code to a
 * ResultListener. List position 0 maps to code 0 and any other tapped position to code 2. Code 1
 * shows no checked item. itemId and the current code survive recreation through the saved-state
 * bundle, while the listener is taken again from the host activity.
 */
package com.priralor.android.contacts.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import com.priralor.android.essentialpim.R;

@SuppressLint("ValidFragment")
public class GroupSortDialogFragment extends DialogFragment {

    /**
     * Not saved in the bundle. After recreation through the empty constructor it stays null until
     * onCreateDialog takes the activity, if the activity implements ResultListener.
     */
    private ResultListener resultListener;
    /**
     * Array resource id of the choices handed to setSingleChoiceItems.
     */
    private int itemId;
    private int selectedIndex;

    private static final String STATE_ITEM_ID = "itemId";
    private static final String STATE_SELECTED_INDEX = "selectedIndex";

    public GroupSortDialogFragment() {
    }

    /**
     * selectedIndex holds a stored sort order code (0 name, 1 manual, 2 last change), so OK without
     * a tap reports the stored order unchanged. Values other than 0, 1 and 2 leave it at 0.
     */
    public GroupSortDialogFragment(final ResultListener resultListener, int itemId, int sortOrder) {
        this.resultListener = resultListener;
        this.itemId = itemId;
        switch (sortOrder) {
            case 1:
            case 0:
            case 2:
                selectedIndex = sortOrder;
                break;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Saved values win over constructor values; the constructor values are only the defaults
        // if a key is missing.
        if (savedInstanceState != null) {
            itemId = savedInstanceState.getInt(STATE_ITEM_ID, itemId);
            selectedIndex = savedInstanceState.getInt(STATE_SELECTED_INDEX, selectedIndex);
        }
        if (resultListener == null && getActivity() instanceof ResultListener) {
            resultListener = (ResultListener) getActivity();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.contact_sort_title)
                // map the stored sort order to the list position (-1 = nothing checked)
                .setSingleChoiceItems(itemId, selectedIndex == 1 ? -1 : (selectedIndex == 2 ? 1 : 0),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Example: tapping position 1 stores code 2, so OK reports 2.
                                if (id == 0) {
                                    selectedIndex = 0;
                                } else {
                                    selectedIndex = 2;
                                }
                            }
                        })
                .setPositiveButton(R.string.alert_button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel reports nothing, and OK without a listener does nothing.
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
        outState.putInt(STATE_ITEM_ID, itemId);
        outState.putInt(STATE_SELECTED_INDEX, selectedIndex);
    }

    public interface ResultListener {
        void sortBy(int id);
    }
}
