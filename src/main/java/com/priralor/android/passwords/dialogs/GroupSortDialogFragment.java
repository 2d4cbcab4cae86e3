/*
 * A single-choice sort dialog that maps PassPreferenceFragment sort constants to list positions: 0
 * for title, 1 for last change, and -1 for manual, where nothing is checked. sortMode holds the
 * selection. Each tap updates it, onSaveInstanceState saves it, and onCreateDialog restores it. OK
 * reports the matching constant to the listener and Cancel does nothing. The listener is set only
 * by the three-argument constructor, so a fragment built without it reports nothing.
 */
package com.priralor.android.passwords.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.priralor.android.essentialpim.R;
import com.priralor.android.passwords.fragments.PassPreferenceFragment;

@SuppressLint("ValidFragment")
public class GroupSortDialogFragment extends DialogFragment {
    public interface ResultListener {
        void sortBy(int param);
    }

    private ResultListener resultListener;

    private int itemsResId;
    private int sortMode;

    public GroupSortDialogFragment() {
    }

    public GroupSortDialogFragment(ResultListener resultListener, int itemsResId, int sortParam) {
        this.resultListener = resultListener;
        this.itemsResId = itemsResId;

        // An unrecognised sortParam leaves sortMode at 0, so the title option is preselected.
        switch (sortParam) {
            case PassPreferenceFragment.SORT_BY_TITLE:
                sortMode = 0;
                break;

            case PassPreferenceFragment.SORT_MANUALLY:
                sortMode = -1;
                break;

           case PassPreferenceFragment.SORT_BY_LAST_CHANGE:
                sortMode = 1;

           default:
                break;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // After recreation the saved values win; the constructor values serve as defaults.
        if (savedInstanceState != null) {
            itemsResId = savedInstanceState.getInt("itemsResId", itemsResId);
            sortMode = savedInstanceState.getInt("sortMode", sortMode);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.sort_by)
                .setSingleChoiceItems(itemsResId, sortMode,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                sortMode = which;
                            }
                        })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (resultListener == null) {
                            return;
                        }
                        // A sortMode of -1 (manual, no option tapped) or any position other than 0
                        // or 1 reports nothing.
                        if (sortMode == 0) {
                            resultListener.sortBy(PassPreferenceFragment.SORT_BY_TITLE);
                        } else if (sortMode == 1) {
                            resultListener.sortBy(PassPreferenceFragment.SORT_BY_LAST_CHANGE);
                        }

                    }
                })
                .setNegativeButton(R.string.cancel, null)
        ;
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("itemsResId", itemsResId);
        outState.putInt("sortMode", sortMode);
    }

}
