/*
 * Shows the task sort orders as a list and reports the chosen sort code to an OnSortedListener.
 * newInstance stores the current code and three row flags in the fragment arguments. onCreate
 * reads them back, marks the current order's label and builds the rows in a fixed order; the flags
 * decide whether the current-list, Google and manual rows are present. A click is turned back into
 * a code by selectPosition, which undoes that row order, and the dialog is then dismissed.
 */
package com.priralor.android.todo.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.priralor.android.essentialpim.R;
import com.priralor.android.todo.fragments.ToDoPreferenceFragment;

import java.util.ArrayList;

/**
 * Sort codes, as DBTasksHelper sorts by them: 0 Google Tasks order, 1 subject, 2 start, 3 due,
 * 4 priority, 5 manual, 6 current list, 7 last modified (R.string.tasks). For 1-4 and 7 the
 * negated code means descending.
 */
@SuppressLint("ValidFragment")
public class SortDialog extends DialogFragment {
    public static final String UP_ARROW = "\u2191";
    public static final String DOWN_ARROW = "\u2193";
    /**
     * Marks the current order when it has no direction; ASC and DESC mark the direction of a
     * directional order instead.
     */
    public static final String CHECK_MARK = "\u2713";
    public static final String ASC = "\u25b2";
    public static final String DESC = "\u25bc";

    /**
     * Keys into the fragment arguments written by newInstance.
     */
    private static final String KEY_SORT_BY = "SortBy";
    private static final String KEY_WITH_GOOGLE = "WithGoogle";
    private static final String KEY_WIDGET = "Widget";
    private static final String KEY_WITH_MANUAL = "WithManual";

    private int sortBy;
    private boolean withGoogle;
    private boolean withManual;
    private boolean widget;
    private OnSortedListener listener;
    /**
     * The row labels in display order; selectPosition depends on this exact order.
     */
    private ArrayList<String> items;


    public interface OnSortedListener {
        void onSorted(int sortBy);
    }

    // Maps the clicked list position to a sort order; repeated clicks on a directional order reverse it
    private void selectPosition(int position) {
        // With widget and Google, rows 0 to 7 are current list, Google, subject, start, due,
        // priority, last modified, manual. Row 0 becomes code 6, row 3 becomes 2, and row 7 stays
        // 7 and later becomes 5. Because && binds tighter than ||, without Google the test reduces
        // to position < 6.
        if (widget) {
            if (position == 0) {
                if (withGoogle) {
                    position = 6;
                } else {
                    position = 5;
                }
            } else if (withGoogle && position < 7 || position < 6) {
                position--;
            }
        }
        if (!withGoogle) {
            position++; // no Google Tasks item in the list
        }
        // The current-list code 6 only has a row in the widget, so outside it the rows from last
        // modified onward skip over 6.
        if (!widget && position >= 6) {
            position++;
        }
        // Last modified is listed before manual but has code 7. Without widget or Google: its row
        // 4 becomes 5, then 7; manual row 5 becomes 6, 7, then 5.
        if (position == 5) {
            position = 7;
        } else if (position == 7) {
            position = 5;
        }
        // With sortBy 2, clicking the start row again gives -2. Code 0 negates to itself, so Google
        // order never flips.
        if (position < 5 || position >= 7) {
            if (position == Math.abs(sortBy)) {
                sortBy = -sortBy;
            } else {
                sortBy = position;
            }
        } else {
            // Manual (5) and current list (6) have no direction, so they are set as they are.
            sortBy = position;
        }

        // setCallback must have been called before a row is clicked, because the listener is held
        // only in a field.
        listener.onSorted(sortBy);
    }

    /**
     * The settings travel in the arguments bundle, so onCreate can read them again when the
     * fragment is recreated.
     */
    public static SortDialog newInstance(int sortBy, boolean withGoogle, boolean widget, boolean withManual) {
        SortDialog dialog = new SortDialog();

        Bundle args = new Bundle();
        args.putInt(KEY_SORT_BY, sortBy);
        args.putBoolean(KEY_WITH_GOOGLE, withGoogle);
        args.putBoolean(KEY_WIDGET, widget);
        args.putBoolean(KEY_WITH_MANUAL, withManual);

        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.sortBy = getArguments().getInt(KEY_SORT_BY);
        this.withGoogle = getArguments().getBoolean(KEY_WITH_GOOGLE);
        this.withManual = getArguments().getBoolean(KEY_WITH_MANUAL);
        this.widget = getArguments().getBoolean(KEY_WIDGET);

        items = new ArrayList<>();
        String manual = getString(R.string.manual);

        String googleOrder = getString(R.string.google_tasks);
        String allTasks = getString(R.string.tasks);
        String due = getString(R.string.due_time);
        String subject = getString(R.string.subject);
        String start = getString(R.string.start_date);
        String priority = getString(R.string.priority);
        String currentList = getString(R.string.sync_current_list);

        // A sort code not matched here leaves every label unmarked.
        switch (sortBy) {
            case ToDoPreferenceFragment.SORT_BY_GOOGLE:
                googleOrder += " " + CHECK_MARK;
                break;
            case ToDoPreferenceFragment.SORT_BY_TITLE_ASC:
                subject += " " + ASC;
                break;
            case ToDoPreferenceFragment.SORT_BY_START_DATE_ASC:
                start += " " + ASC;
                break;
            case ToDoPreferenceFragment.SORT_BY_DUE_DATE_ASC:
                due += " " + ASC;
                break;
            case ToDoPreferenceFragment.SORT_BY_PRIORITY_ASC:
                priority += " " + ASC;
                break;
            case ToDoPreferenceFragment.SORT_MANUALLY:
                manual += " " + CHECK_MARK;
                break;
            case ToDoPreferenceFragment.SORT_AS_IN_THE_APP:
                currentList  += " " + CHECK_MARK;
                break;
            case ToDoPreferenceFragment.SORT_BY_TITLE_DESC:
                subject += " " + DESC;
                break;
            case ToDoPreferenceFragment.SORT_BY_START_DATE_DESC:
                start += " " + DESC;
                break;
            case ToDoPreferenceFragment.SORT_BY_DUE_DATE_DESC:
                due += " " + DESC;
                break;
            case ToDoPreferenceFragment.SORT_BY_PRIORITY_DESC:
                priority += " " + DESC;
                break;
            case ToDoPreferenceFragment.SORT_BY_TIME_ASC:
                allTasks += " " + ASC;
                break;
            case ToDoPreferenceFragment.SORT_BY_TIME_DESC:
                allTasks += " " + DESC;
                break;

        }

        // This order must stay in step with the mapping in selectPosition. Manual is always added
        // last, so withManual never shifts the other rows.
        if (widget) {
            items.add(currentList);
        }
        if (withGoogle) {
            items.add(googleOrder);
        }
        items.add(subject);
        items.add(start);
        items.add(due);
        items.add(priority);
        items.add(allTasks);
        if (withManual) {
            items.add(manual);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ListView lv = new ListView(getActivity());
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, items);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The code is reported before the dialog is dismissed.
                selectPosition(position);
                dismiss();
            }
        });

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Cancel has no listener, so it just closes the dialog without reporting anything.
        builder.setTitle(R.string.sort_by)
                .setView(lv)
                .setNegativeButton(R.string.dialog_bt_cancel, null);
        // Create the AlertDialog object and return it
        return builder.create();
    }

    public void setCallback(OnSortedListener onSorted) {
        listener = onSorted;
    }

}
