/*
 * Builds a MultiSelectionSpinner in a bare activity, seeds it with three names and a stored
 * selection, then ticks one row in its dialog and checks both what the listener receives and the
 * text the spinner shows.
 */
package com.priralor.android.epim_lib.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The group picker of the contact and password editors: it starts from the stored groups (an id
 * without a group comes in as -1), shows the checked names, and reports every change.
 */
@RunWith(RobolectricTestRunner.class)
public class MultiSelectionSpinnerTest {

    @Test
    public void checkingAGroupInTheDialogReportsAllCheckedPositions() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MultiSelectionSpinner spinner = new MultiSelectionSpinner(activity, android.R.layout.simple_spinner_item);
        activity.setContentView(spinner);
        List<List<Integer>> reported = new ArrayList<>();
        // Each list the listener gets is appended, so the assertion below checks the number of
        // reports as well as their content.
        spinner.setSelectedListener(reported::add);

        spinner.setItems(new String[]{"Family", "Friends", "Work"});
        // The -1 matches no item, so only position 2 starts checked and the shown text is just
        // "Work".
        spinner.setSelection(new int[]{2, -1});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Work", ((TextView) spinner.getSelectedView()).getText().toString());

        spinner.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Ticking row 0 adds "Family"; the single report then holds every checked position in
        // ascending order, [0, 2].
        shadowOf(dialog.getListView()).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList(Arrays.asList(0, 2)), reported);
        assertEquals("Family, Work", ((TextView) spinner.getSelectedView()).getText().toString());
    }
}
