/*
 * A single-choice dialog for picking one of five priorities, where each row shows a name and an
 * icon taken from two resource arrays at the same index. Rows map from HIGHEST at position 0 down
 * to LOWEST at position 4. That mapping is used both to pre-check the row for the id given through
 * setSelectedItemId and to turn the checked row into a Priority when OK is pressed. Cancel reports
 * null. The icon TypedArray is obtained in onCreate and recycled in onDestroy.
 */
package com.priralor.android.essentialpim.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.models.Priority;

public class PriorityDialogFragment extends DialogFragment {
    private PriorityDialogFragmentListener listener;
    /**
     * Holds a Priority id, where -1 means none. Any negative value leaves no row pre-checked.
     */
    private int selectedPriorityId = -1;
    LayoutInflater layoutInflater;
    private TypedArray priorityIcons;

    /**
     * Binds the host only when it implements the interface. Otherwise a listener set through the
     * setter stays in place.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if(context instanceof PriorityDialogFragmentListener) {
            this.listener = (PriorityDialogFragmentListener) context;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layoutInflater = LayoutInflater.from(getContext());
        // A TypedArray must be recycled after use, which onDestroy does.
        priorityIcons = getContext().getResources().obtainTypedArray(R.array.priority_icons);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(priorityIcons != null) {
            priorityIcons.recycle();
            priorityIcons = null;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(R.string.dialog_select_priority);
        dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(listener != null) {
                    // A null priority tells the listener the user cancelled.
                    listener.onPrioritySelected(null);
                }
                dialog.dismiss();
            }
        });
        dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Reads the selection from the list, because the item click handler stores
                // nothing.
                ListView lv = ((AlertDialog)dialog).getListView();
                if(listener != null) {
                    // Maps rows to priorities, for example row 2 gives MEDIUM. With nothing
                    // checked, getCheckedItemPosition returns -1, no branch matches, and the
                    // listener is not called.
                    if (lv.getCheckedItemPosition() == 4) {
                        listener.onPrioritySelected(Priority.LOWEST);
                    } else if (lv.getCheckedItemPosition() == 3) {
                        listener.onPrioritySelected(Priority.LOW);
                    } else if (lv.getCheckedItemPosition() == 2) {
                        listener.onPrioritySelected(Priority.MEDIUM);
                    } else if (lv.getCheckedItemPosition() == 1) {
                        listener.onPrioritySelected(Priority.HIGH);
                    } else if (lv.getCheckedItemPosition() == 0) {
                        listener.onPrioritySelected(Priority.HIGHEST);
                    }
                }
            }
        });

        String[] priorityNames = getResources().getStringArray(R.array.priority_names);
        // Item ids equal positions and are reported as stable, so each row's id is its index.
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), R.layout.row_priority_item, android.R.id.text1, priorityNames) {
            @Override
            public long getItemId(int position) {
               return position;
            }

            @Override
            public boolean hasStableIds() {
                return true;
            }

            @Override
            public @NonNull View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                ImageView iv = row.findViewById(R.id.imageView);
                // The icon comes from the same index as the name, so both arrays must list
                // priorities in the same order. A missing icon entry yields resource id 0.
                iv.setImageResource(priorityIcons.getResourceId(position, 0));
                return row;
            }
        };

        int checked = -1;
        // This is the reverse of the OK mapping. For example, the id of Priority.HIGH checks row
        // 1, and an id matching no priority leaves nothing checked.
        if(selectedPriorityId >= 0){
            if(selectedPriorityId == Priority.LOWEST.getId()){
                checked = 4;
            }else if(selectedPriorityId == Priority.LOW.getId()){
                checked = 3;
            }else if(selectedPriorityId == Priority.MEDIUM.getId()){
                checked = 2;
            }else if(selectedPriorityId == Priority.HIGH.getId()){
                checked = 1;
            }else if(selectedPriorityId == Priority.HIGHEST.getId()){
                checked = 0;
            }
        }
        // The handler is empty, so tapping a row only moves the check mark. The choice is read and
        // reported only on OK.
        dialog.setSingleChoiceItems(adapter, checked, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        return dialog.create();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    /**
     * If called before attach, this is replaced when the host implements the interface. Detach
     * clears the listener either way.
     */
    public void setPriorityDialogFragmentListener(PriorityDialogFragmentListener listener) {
        this.listener = listener;
    }

    public void setSelectedItemId(int selectedItemId) {
        this.selectedPriorityId = selectedItemId;
    }

    public interface PriorityDialogFragmentListener{
        void onPrioritySelected(Priority priority);
    }
}
