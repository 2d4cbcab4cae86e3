package com.priralor.android.epim_lib.treeview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.priralor.android.epim_lib.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The tree of the notes, to-do, contacts and passwords lists: built the way their pager adapters
 * build it, shown in a TreeViewList, expanded, collapsed, reordered and pruned.
 */
@RunWith(RobolectricTestRunner.class)
public class TreeViewListTest {

    static class RowAdapter extends AbstractTreeViewAdapter<String> {
        final List<String> expanded = new ArrayList<>();
        final List<String> collapsed = new ArrayList<>();

        RowAdapter(Activity activity, TreeStateManager<String> manager) {
            super(activity, manager, 1);
        }

        @Override
        public long getItemId(int position) {
            return getTreeId(position).hashCode();
        }

        @Override
        public View getNewChildView(TreeNodeInfo<String> info) {
            return updateView(new TextView(getActivity()), info);
        }

        @Override
        public View updateView(View view, TreeNodeInfo<String> info) {
            ((TextView) view).setText(info.getId());
            return view;
        }

        @Override
        public void onExpanded(TreeNodeInfo<String> info) {
            expanded.add(info.getId());
        }

        @Override
        public void onCollapsed(TreeNodeInfo<String> info) {
            collapsed.add(info.getId());
        }
    }

    private InMemoryTreeStateManager<String> manager;
    private TreeViewList list;
    private RowAdapter adapter;

    /**
     * Work is stored collapsed with Report and Mail; Home is expanded with Garden. Each child is
     * added after its parent and the parent's collapse is applied again after each one.
     */
    @Before
    public void setUp() {
        manager = new InMemoryTreeStateManager<>();
        manager.addAfterChild(null, "Work", null);
        manager.addAfterChild("Work", "Report", null);
        manager.collapseDirectChildren("Work");
        manager.addAfterChild("Work", "Mail", null);
        manager.collapseDirectChildren("Work");
        manager.addAfterChild(null, "Home", null);
        manager.addAfterChild("Home", "Garden", null);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        list = new TreeViewList(activity);
        adapter = new RowAdapter(activity, manager);
        list.setAdapter(adapter);
        activity.setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void touch(long downTime, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        list.dispatchTouchEvent(event);
        event.recycle();
    }

    private List<String> shownRows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            rows.add((String) list.getItemAtPosition(i));
        }
        return rows;
    }

    @Test
    public void tappingTheIndicatorExpandsAndCollapsesANode() {
        assertEquals(Arrays.asList("Work", "Home", "Garden"), shownRows());

        list.getChildAt(0).findViewById(R.id.icon).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("Work", "Report", "Mail", "Home", "Garden"), shownRows());
        assertEquals(Arrays.asList("Work"), adapter.expanded);
        assertEquals(1, adapter.getTreeNodeInfo(2).getLevel());

        list.getChildAt(3).findViewById(R.id.icon).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("Work", "Report", "Mail", "Home"), shownRows());
        assertEquals(Arrays.asList("Home"), adapter.collapsed);
        // A leaf has no indicator to tap.
        assertFalse(list.getChildAt(1).findViewById(R.id.icon).isClickable());
    }

    @Test
    public void droppingARowMovesItsNodeWithItsChildren() {
        // Work dragged down past Home, which is expanded: it becomes Home's first child and its
        // own children come with it, one level deeper.
        adapter.swapElements(0, 1, 0, false);
        adapter.expand("Work");
        assertEquals(Arrays.asList("Home", "Work", "Report", "Mail", "Garden"), shownRows());
        assertEquals(2, manager.getNodeInfo("Mail").getLevel());

        // Garden dragged up past Mail: it goes just before Mail, under Work.
        adapter.swapElements(4, 3, 1, false);
        assertEquals(Arrays.asList("Home", "Work", "Report", "Garden", "Mail"), shownRows());
        assertEquals("Work", manager.getParent("Garden"));

        // Report dropped onto Mail: it becomes Mail's last child.
        adapter.swapElements(2, 4, 0, true);
        assertEquals(Arrays.asList("Home", "Work", "Garden", "Mail", "Report"), shownRows());
        assertEquals("Mail", manager.getParent("Report"));

        // A node can't be moved under its own descendant.
        manager.moveAfterChild("Work", "Report", null);
        assertEquals(Arrays.asList("Home", "Work", "Garden", "Mail", "Report"), shownRows());
    }

    @Test
    public void holdingARowAndDroppingItOnAnotherMakesItThatNodesChild() {
        adapter.enableDrag = true;
        View work = list.getChildAt(0);
        View garden = list.getChildAt(2);
        float x = work.getWidth() - 5;
        long downTime = SystemClock.uptimeMillis();
        touch(downTime, MotionEvent.ACTION_DOWN, x, work.getTop() + work.getHeight() / 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        for (int y = work.getTop() + work.getHeight() / 2; y <= garden.getTop() + garden.getHeight() / 2; y += 5) {
            touch(downTime, MotionEvent.ACTION_MOVE, x, y);
            shadowOf(Looper.getMainLooper()).idle();
        }
        touch(downTime, MotionEvent.ACTION_UP, x, garden.getTop() + garden.getHeight() / 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // Passing Home swapped the rows; the drop on Garden put Work under it.
        assertEquals("Garden", manager.getParent("Work"));
        assertEquals(Arrays.asList("Home", "Garden", "Work"), shownRows());
    }

    @Test
    public void removingANodeDropsItsSubtreeAndStrayTouchesAndAdaptersAreHandled() {
        manager.removeNodeRecursively("Work");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("Home", "Garden"), shownRows());
        try {
            manager.getNodeInfo("Report");
            fail("a removed child is still in the tree");
        } catch (NodeNotInTreeException expected) {
        }
        // A tap below the last row touches no node and is left to the list.
        long now = SystemClock.uptimeMillis();
        touch(now, MotionEvent.ACTION_DOWN, 10, list.getHeight() - 1);
        touch(now, MotionEvent.ACTION_UP, 10, list.getHeight() - 1);
        try {
            list.setAdapter(new ArrayAdapter<>(list.getContext(), android.R.layout.simple_list_item_1));
            fail("a plain adapter was accepted");
        } catch (TreeConfigurationException expected) {
            assertTrue(list.getAdapter() instanceof RowAdapter);
        }
    }
}
