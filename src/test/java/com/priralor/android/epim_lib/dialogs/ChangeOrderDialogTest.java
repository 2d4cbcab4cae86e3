/*
 * Robolectric tests for ChangeOrderDialog, each showing it from a bare FragmentActivity and idling
 * the main looper so the shown dialog exists before it is looked up. The first test drives a
 * long-press drag from the top row to the bottom row, then checks that the drop listener reordered
 * the adapter and that OK passed on the new order. The second test recreates the activity and
 * checks that the dialog fragment is gone.
 */
package com.priralor.android.epim_lib.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ArrayAdapter;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.priralor.android.epim_lib.dslv.DragSortListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The reorder dialog of the notes trees, sheets and to-do lists: a row held and dragged lower is
 * reported to the drop listener, and OK hands the new order on.
 */
@RunWith(RobolectricTestRunner.class)
public class ChangeOrderDialogTest {

    /**
     * Every event of one gesture reuses the same downTime, while the event time is taken fresh;
     * the pooled event is recycled once dispatched.
     */
    private static void touch(View view, long downTime, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void holdingARowAndDraggingItDownReordersTheList() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        final List<String> lists = new ArrayList<>(Arrays.asList("Home", "Work", "Shopping"));
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1,
                new ArrayList<>(lists));
        final List<String> saved = new ArrayList<>();

        // The adapter holds its own copy of the names, so a move must be applied to both lists:
        // from 0 to 2 turns [Home, Work, Shopping] into [Work, Shopping, Home].
        DragSortListView.DropListener dropListener = (from, to) -> {
            lists.add(to, lists.remove(from));
            String item = adapter.getItem(from);
            adapter.remove(item);
            adapter.insert(item, to);
        };
        // The saved order is copied only when OK is clicked.
        DialogInterface.OnClickListener onOk = (dialog, which) -> saved.addAll(lists);

        new ChangeOrderDialog(adapter, dropListener, onOk).show(activity.getSupportFragmentManager(), "change_order_dialog");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("change_order_dialog")).getDialog();
        DragSortListView listView = dialog.findViewById(android.R.id.list);

        // Children 0 and 2 are the first and last of the three rows.
        View first = listView.getChildAt(0);
        View last = listView.getChildAt(2);
        float x = first.getWidth() / 2f;
        long downTime = SystemClock.uptimeMillis();
        touch(listView, downTime, MotionEvent.ACTION_DOWN, x, first.getTop() + first.getHeight() / 2f);
        // Advancing the looper clock past the long-press timeout makes the hold count as a long
        // press, which starts the drag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        // Moving to just inside the top of the last row drags the held row over it.
        touch(listView, downTime, MotionEvent.ACTION_MOVE, x, last.getTop() + 1);
        // Releasing over the last row should report a drop from 0 to 2.
        touch(listView, downTime, MotionEvent.ACTION_UP, x, last.getTop() + last.getHeight() / 2f);

        assertEquals(Arrays.asList("Work", "Shopping", "Home"),
                Arrays.asList(adapter.getItem(0), adapter.getItem(1), adapter.getItem(2)));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Work", "Shopping", "Home"), saved);
    }

    @Test
    public void theDialogClosesWhenTheScreenRotates() {
        ActivityController<FragmentActivity> screen = Robolectric.buildActivity(FragmentActivity.class).setup();
        ArrayAdapter<String> adapter = new ArrayAdapter<>(screen.get(), android.R.layout.simple_list_item_1,
                Arrays.asList("Home", "Work"));
        // The listeners do nothing here because this test checks only that the dialog is
        // dismissed.
        new ChangeOrderDialog(adapter, (from, to) -> { }, null).show(screen.get().getSupportFragmentManager(), "change_order_dialog");
        shadowOf(Looper.getMainLooper()).idle();

        // Recreating the activity stands in for a rotation, so the fragment must not be restored
        // under its tag.
        screen.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(screen.get().getSupportFragmentManager().findFragmentByTag("change_order_dialog"));
    }
}
