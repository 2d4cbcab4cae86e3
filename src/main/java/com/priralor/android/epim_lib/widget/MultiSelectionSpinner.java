/*
 * Multi-choice spinner whose adapter always has one row showing the names of the checked items. A
 * click opens an AlertDialog whose check boxes start from the mSelection array; each tick comes
 * back through onClick, which updates the array, redraws the row and passes the checked positions
 * to the listener. setItems must come first: until then a click opens nothing and setSelection
 * does nothing.
 */
package com.priralor.android.epim_lib.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Spinner that picks several items. A click opens a dialog with one check box per item; the
 * spinner shows the checked items joined by ", ", and the listener gets the checked positions
 * after every change.
 */
public class MultiSelectionSpinner extends Spinner implements DialogInterface.OnMultiChoiceClickListener {

    public interface OnSelectedListener {
        void onSelected(List<Integer> selectedIndices);
    }

    /**
     * _items and mSelection run in parallel: setItems gives them the same length, and
     * buildSelectedItemString depends on that.
     */
    protected String[] _items = null;
    protected boolean[] mSelection = null;

    private final SelectionAdapter adapter;
    private OnSelectedListener selectedListener;

    /**
     * The spinner shows its text in layoutResId: a TextView, or a layout holding one with id
     * android.R.id.text1.
     */
    public MultiSelectionSpinner(Context context, int layoutResId) {
        super(context, MODE_DIALOG);
        adapter = new SelectionAdapter(layoutResId);
        // Set once in each constructor; every text the spinner shows comes from this adapter.
        super.setAdapter(adapter);
    }

    public MultiSelectionSpinner(Context context, AttributeSet attrs, int layoutResId) {
        super(context, attrs);
        adapter = new SelectionAdapter(layoutResId);
        super.setAdapter(adapter);
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        // The position must name an item; an index outside mSelection throws rather than being
        // skipped.
        if (mSelection == null || which < 0 || which >= mSelection.length) {
            throw new IllegalArgumentException("Argument 'which' is out of bounds.");
        }
        mSelection[which] = isChecked;
        // Rebuilds the one row so the spinner text shows the new check at once.
        adapter.notifyDataSetChanged();
        if (selectedListener != null) {
            selectedListener.onSelected(getSelectedIndices());
        }
    }

    @Override
    public boolean performClick() {
        if (_items != null && _items.length > 0) {
            // The dialog starts from the current mSelection values, so it opens with the present
            // checks.
            new AlertDialog.Builder(getContext())
                    .setMultiChoiceItems(_items, mSelection, this)
                    .show();
        }
        // super.performClick is never called, so the default spinner popup never opens; the click
        // counts as handled even when there are no items.
        return true;
    }

    /**
     * Replaces the items and clears the selection.
     */
    public void setItems(String[] items) {
        _items = items;
        // A new array sized to the items, so all of them start unchecked.
        mSelection = new boolean[items.length];
        adapter.notifyDataSetChanged();
    }

    /**
     * Checks exactly the given positions; positions outside the items (such as -1) are skipped.
     */
    public void setSelection(int[] selectedIndices) {
        if (mSelection == null) {
            return;
        }
        // Everything is cleared first, so the result is exactly the given positions. With four
        // items and {2, -1, 7}, only position 2 ends up checked.
        for (int i = 0; i < mSelection.length; i++) {
            mSelection[i] = false;
        }
        for (int index : selectedIndices) {
            if (index >= 0 && index < mSelection.length) {
                mSelection[index] = true;
            }
        }
        // Unlike onClick, this does not call the selected listener.
        adapter.notifyDataSetChanged();
    }

    public void setSelectedListener(OnSelectedListener listener) {
        this.selectedListener = listener;
    }

    public List<Integer> getSelectedIndices() {
        List<Integer> selection = new ArrayList<>();
        if (mSelection != null) {
            for (int i = 0; i < mSelection.length; i++) {
                if (mSelection[i]) {
                    selection.add(i);
                }
            }
        }
        return selection;
    }

    protected String buildSelectedItemString() {
        StringBuilder sb = new StringBuilder();
        if (_items != null) {
            for (int i = 0; i < _items.length; i++) {
                // With items [A, B, C] and positions 0 and 2 checked, this yields "A, C"; with
                // nothing checked it yields an empty string.
                if (mSelection[i]) {
                    if (sb.length() > 0) {
                        sb.append(", ");
                    }
                    sb.append(_items[i]);
                }
            }
        }
        return sb.toString();
    }

    /**
     * One row: the text of the current selection.
     */
    private class SelectionAdapter extends BaseAdapter {
        private final int layoutResId;

        SelectionAdapter(int layoutResId) {
            this.layoutResId = layoutResId;
        }

        @Override
        public int getCount() {
            // One row whatever the number of items, because that row shows the whole selection.
            return 1;
        }

        @Override
        public Object getItem(int position) {
            return buildSelectedItemString();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView != null ? convertView
                    : LayoutInflater.from(getContext()).inflate(layoutResId, parent, false);
            // Takes the inflated view itself when it is a TextView, or else its child with id
            // android.R.id.text1.
            TextView text = view instanceof TextView ? (TextView) view : view.findViewById(android.R.id.text1);
            text.setText(buildSelectedItemString());
            return view;
        }
    }
}
