/*
 * Non-cancelable alert that lists strings with checkboxes, pre-checked from a SparseBooleanArray,
 * and reports the final checked positions to a callback. The negative button toggles every row
 * between checked and unchecked, and its label follows allSelected, which both the toggle and item
 * clicks update. The neutral OK button passes the list's checked positions to the callback; the
 * positive button only cancels.
 */
package com.priralor.android.epim_lib.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.priralor.android.epim_lib.R;

import java.util.ArrayList;

public class MultipleChoiceDialog extends AlertDialog {
    private ListView listView;
    /**
     * Maps position to checked state; replaced by the ListView's own array after any item click or
     * OK.
     */
    private SparseBooleanArray checkedItems;
    private ArrayList<String> items;
    private boolean allSelected;
    private final SelectCallback callback;

    public MultipleChoiceDialog(Context context, ArrayList<String> items, SparseBooleanArray checkedItems, SelectCallback callback) {
        super(context);
        this.items = items;
        this.checkedItems = checkedItems;
        this.callback = callback;
        listView = new ListView(context);
        setView(listView);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_multiple_choice, items));
        // The value for each key i in 0..size()-1 is applied to row i; missing keys read as false.
        for (int i = 0; i < checkedItems.size(); i++) {
            listView.setItemChecked(i, checkedItems.get(i));
        }
        // Example: 3 items all pre-checked make allSelected true, so the negative button starts as
        // deselect all.
        this.allSelected = listView.getCheckedItemCount() == items.size();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MultipleChoiceDialog.this.checkedItems = MultipleChoiceDialog.this.listView.getCheckedItemPositions();
                // The label switches to deselect all once every row is checked, and back to select
                // all only when leaving the all-checked state.
                if (MultipleChoiceDialog.this.listView.getCheckedItemCount() == items.size()) {
                    allSelected = true;
                    MultipleChoiceDialog.this.getButton(BUTTON_NEGATIVE).setText(R.string.deselect_all);
                } else if (allSelected) {
                    allSelected = false;
                    MultipleChoiceDialog.this.getButton(BUTTON_NEGATIVE).setText(R.string.select_all);
                }
            }
        });
        setCancelable(false);
        // A null listener here; the real handler is attached in onStart, once the button exists.
        setButton(BUTTON_NEGATIVE, context.getText(allSelected ? R.string.deselect_all : R.string.select_all), (OnClickListener) null);
        setButton(BUTTON_NEUTRAL, context.getText(R.string.ok), okListener);
        setButton(BUTTON_POSITIVE, context.getText(R.string.cancel), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
    }

    private OnClickListener okListener = new OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (callback != null) {
                checkedItems = MultipleChoiceDialog.this.listView.getCheckedItemPositions();
                callback.onSelected(checkedItems);
            }
            dialog.cancel();
        }

    };

    private android.view.View.OnClickListener toggleListener = new android.view.View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Toggles from the flag, not from the rows: e.g. with 2 of 3 rows checked allSelected
            // is false, so one press checks all 3.
            allSelected = !allSelected;
            MultipleChoiceDialog.this.getButton(BUTTON_NEGATIVE).setText(allSelected ? R.string.deselect_all : R.string.select_all);
            for (int i = 0; i < items.size(); i++) {
                listView.setItemChecked(i, allSelected);
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // Setting the button's View listener after show replaces the dialog's default click
        // handling, so the toggle keeps the dialog open instead of dismissing it.
        this.getButton(BUTTON_NEGATIVE).setOnClickListener(toggleListener);
    }



    public interface SelectCallback{
        void onSelected(SparseBooleanArray checkedItems);
    }
}
