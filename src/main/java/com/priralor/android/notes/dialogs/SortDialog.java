/*
 * Builds a list dialog of sort choices, marks the current one, and reports the chosen sort code to
 * an OnSortedListener. The constructor tags the title, modification and creation items with an ASC
 * or DESC triangle from the signed sortOrder. It gives the manual item a check mark and adds a
 * fifth item only for the widget variant. A click maps the list position to a code, flips the sign
 * when the same ordered choice is picked again, calls the listener and closes the dialog.
 */
package com.priralor.android.notes.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.priralor.android.essentialpim.R;
import com.priralor.android.notes.activities.NotesMainActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is designed for sorting notes
 */
public class SortDialog extends AlertDialog {

    /**
     * sortOrder codes (as NoteRepository sorts them): 1 title, 2 modification, 3 creation, 4 manual
     * position, 5 position (widget). For 1–3, a positive value shows ASC and a negative one shows
     * DESC.
     */
    public static final String UP_ARROW = "\u2191";

    public static final String DOWN_ARROW = "\u2193";

    public static final String CHECK_MARK = "\u2713";

    public static final String ASC = "\u25B2";

    public static final String DESC = "\u25BC";

    private final OnSortedListener listener;

    private int sortOrder;

    public interface OnSortedListener {
        void onSorted(int sortOrder);
    }

    public SortDialog(Context context, OnSortedListener listener, int sortOrder) {
        this(context, listener, sortOrder, false);
    }

    public SortDialog(Context context, OnSortedListener listenerParam, int sortOrder, boolean widget) {
        super(context);
        this.listener = listenerParam;
        this.sortOrder = sortOrder;
        setTitle(R.string.sort_by);
        // A null click listener leaves Cancel only closing the dialog, so onSorted is not called.
        setButton(BUTTON_NEGATIVE, context.getText(R.string.Cancel), (DialogInterface.OnClickListener) null);

        List<String> items = new ArrayList<String>();
        String item;

        item = context.getString(R.string.notes_sort_title);
        if (sortOrder == NotesMainActivity.SORT_BY_TITLE_ASC) {
            item += " " + ASC;
        } else if (sortOrder == NotesMainActivity.SORT_BY_TITLE_DESC) {
            item += " " + DESC;
        }
        items.add(item);

        item = context.getString(R.string.modification_time);
        if (sortOrder == NotesMainActivity.SORT_BY_TIME_ASC) {
            item += " " + ASC;
        } else if (sortOrder == NotesMainActivity.SORT_BY_TIME_DESC) {
            item += " " + DESC;
        }
        items.add(item);

        item = context.getString(R.string.creation_time);
        if (sortOrder == NotesMainActivity.SORT_BY_CREATION_ASC) {
            item += " " + ASC;
        } else if (sortOrder == NotesMainActivity.SORT_BY_CREATION_DESC) {
            item += " " + DESC;
        }
        items.add(item);

        item = context.getString(R.string.position);
        if (sortOrder == NotesMainActivity.SORT_MANUALLY) {
            item += " " + CHECK_MARK;
        }
        items.add(item);

        // The widget item reuses the position label and differs only by its check mark and its
        // place in the list.
        item = context.getString(R.string.position);
        if (widget) {
            if (sortOrder == NotesMainActivity.SORT_AS_IN_THE_APP) {
                item += " " + CHECK_MARK;
            }
            items.add(item);
        }

        ListView lv = new ListView(context);
        lv.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, items));
        lv.setOnItemClickListener((parent, view, position, id) -> handleItemClick(parent, view, position, id));
        setView(lv);
    }

    /**
     * The listener runs before the dismiss, so it sees the new order while the dialog is still
     * open.
     */
    private void handleItemClick(AdapterView<?> parent, View view, int position, long id) {
        selectOrder(position);
        dismiss();
    }

    /**
     * Selects the sort order for the clicked item; a repeated choice of a
     * time-based order flips its direction
     * @param index - index in all possible variants
     */
    private void selectOrder(int index) {
        // List positions start at 0 and codes start at 1, so position p maps to code p + 1.
        index++;

        if (index != NotesMainActivity.SORT_MANUALLY && index != NotesMainActivity.SORT_AS_IN_THE_APP) {
            // For example, if the current sortOrder is -2 and the tapped item's code is 2, abs(-2)
            // matches, so the sign flips to 2. Any other code replaces sortOrder with its positive
            // value.
            if (index == Math.abs(sortOrder)) {
                sortOrder = -sortOrder;
            } else {
                sortOrder = index;
            }
        } else {
            sortOrder = index;
        }

        // The listener is called without a null check, so the constructor must receive a non-null
        // one.
        listener.onSorted(sortOrder);
    }
}
