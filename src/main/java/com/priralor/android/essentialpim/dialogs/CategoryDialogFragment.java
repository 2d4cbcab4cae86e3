/*
 * Builds an AlertDialog whose single-choice list comes from a category query. Each row shows the
 * category name with a round colour swatch, and the row whose id equals the preselected id starts
 * checked. The listener comes either from the host activity in onAttach or from the setter, and it
 * is dropped in onDetach. Only the OK and Cancel buttons call the listener; a tap on a row never
 * does.
 */
package com.priralor.android.essentialpim.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.database.DBEpimHelper;
import com.priralor.android.essentialpim.models.Category;
import com.priralor.android.essentialpim.specifications.CategoryDeleted;

import java.util.List;

/**
 * Single-choice list of the categories that are not deleted, in their stored order, each with its
 * colour. OK reports the checked category, Cancel reports null.
 */
public class CategoryDialogFragment extends DialogFragment {
    /**
     * When this is null, the buttons still work but report nothing.
     */
    private CategoryDialogFragmentListener listener;
    /**
     * -1 means no category is preselected.
     */
    private long selectedCategoryId = -1;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A host that implements the listener replaces one set through the setter.
        if (context instanceof CategoryDialogFragmentListener) {
            this.listener = (CategoryDialogFragmentListener) context;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // The query runs on the thread that builds the dialog. The OK handler uses this same final
        // list, so a checked position indexes the same rows the adapter shows.
        final List<Category> categories = DBEpimHelper.getInstance(getContext()).getCategoryRepository()
                .get("position ASC", new CategoryDeleted(false));
        // setCompoundDrawables draws nothing without bounds, so the swatch gets this square size
        // explicitly.
        final int swatchSize = getResources().getDimensionPixelSize(R.dimen.category_swatch_size);

        final ArrayAdapter<Category> adapter = new ArrayAdapter<Category>(getContext(), R.layout.row_category_item, android.R.id.text1, categories) {
            @Override
            public long getItemId(int position) {
                // Item ids are category ids, not list positions.
                return getItem(position).getId();
            }

            @Override
            public boolean hasStableIds() {
                return true;
            }

            @Override
            public @NonNull View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                // The cast requires the root view of row_category_item to be the text1 TextView,
                // because the base adapter returns the inflated root.
                TextView row = (TextView) super.getView(position, convertView, parent);
                Category category = getItem(position);
                row.setText(category.getText());
                GradientDrawable swatch = new GradientDrawable();
                swatch.setShape(GradientDrawable.OVAL);
                swatch.setColor(category.getColor());
                swatch.setBounds(0, 0, swatchSize, swatchSize);
                row.setCompoundDrawables(swatch, null, null, null);
                return row;
            }
        };

        // Example: for ids 5, 9 and 12 with selectedCategoryId 9, checked becomes 1. With -1, or
        // an id that is not in the list, checked stays -1 and no row starts checked.
        int checked = -1;
        for (int i = 0; i < categories.size(); i++) {
            if (categories.get(i).getId() == selectedCategoryId) {
                checked = i;
                break;
            }
        }

        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(R.string.dialog_select_category);
        // A tap only checks the row. The choice is read when OK is pressed.
        dialog.setSingleChoiceItems(adapter, checked, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onCategorySelected(null);
                }
                dialog.dismiss();
            }
        });
        dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The checked row is read at the moment OK is pressed.
                ListView lv = ((AlertDialog) dialog).getListView();
                int position = lv.getCheckedItemPosition();
                // With nothing checked, OK sends no callback.
                if (listener != null && position != ListView.INVALID_POSITION) {
                    listener.onCategorySelected(categories.get(position));
                }
            }
        });
        return dialog.create();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach, a button press reports nothing instead of reaching a host that is gone.
        this.listener = null;
    }

    /**
     * Neither this listener nor the preselected id is saved. A recreated dialog therefore starts
     * with -1 and has no listener unless its host implements the interface.
     */
    public void setCategoryDialogFragmentListener(CategoryDialogFragmentListener listener) {
        this.listener = listener;
    }

    /**
     * Expects a category id, not a list position.
     */
    public void setSelectedItemId(long selectedItemId) {
        // The value is read only in onCreateDialog, so it has to be set before the dialog is
        // shown.
        this.selectedCategoryId = selectedItemId;
    }

    public interface CategoryDialogFragmentListener {
        void onCategorySelected(Category category);
    }
}
