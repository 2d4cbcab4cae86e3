/*
 * Opens SortDialog on a Robolectric activity, reads the row labels from the dialog's ListView and
 * clicks rows to capture the order code the dialog passes to its listener.
 */
package com.priralor.android.notes.dialogs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import com.priralor.android.essentialpim.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The notes' sort dialog stores the codes NoteRepository sorts by (1 title, 2 modification,
 * 3 creation, 4 manual order) under the rows that name them.
 */
@RunWith(RobolectricTestRunner.class)
public class SortDialogTest {

    /**
     * Clicks row in a dialog opened with current as its order and returns the code the listener
     * got; the array lets the lambda store it, and 0 stays if no callback fires.
     */
    private static int choose(Activity activity, int current, int row) {
        int[] chosen = {0};
        SortDialog dialog = new SortDialog(activity, order -> chosen[0] = order, current);
        dialog.show();
        ListView rows = (ListView) shadowOf(dialog).getView();
        rows.performItemClick(null, row, row);
        return chosen[0];
    }

    @Test
    public void eachRowStoresTheCodeOfItsLabelAndARepeatedTimeRowTurnsTheDirection() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SortDialog dialog = new SortDialog(activity, order -> { }, 1);
        ListView rows = (ListView) shadowOf(dialog).getView();
        // With order 1 current, only the title row shows the ASC marker after its label.
        assertEquals(activity.getString(R.string.notes_sort_title) + " " + SortDialog.ASC, rows.getItemAtPosition(0));
        assertEquals(activity.getString(R.string.modification_time), rows.getItemAtPosition(1));
        assertEquals(activity.getString(R.string.creation_time), rows.getItemAtPosition(2));
        assertEquals(activity.getString(R.string.position), rows.getItemAtPosition(3));
        assertEquals(4, rows.getCount());

        assertEquals(3, choose(activity, 1, 2));
        // Picking the current row again flips the sign: creation with 3 current gives -3, and
        // title with 1 current gives -1.
        assertEquals(-3, choose(activity, 3, 2));
        assertEquals(-1, choose(activity, 1, 0));
        // From -3, the modification row gives plain 2, so moving to another row drops the minus.
        assertEquals(2, choose(activity, -3, 1));
        assertEquals(4, choose(activity, 2, 3));
    }
}
