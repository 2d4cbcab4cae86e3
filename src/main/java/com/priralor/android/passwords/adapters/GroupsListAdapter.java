/*
 * Shows password groups as an indented tree, with a popup menu per row and drag reordering. The
 * constructor sorts the groups and feeds each one, with its descendants, into an in-memory
 * tree-state manager; indentation is turned off when no group has children. Each row reads its
 * name and password count from the Group stored as the node id, and the row's icon opens a menu
 * whose choice is passed on with that group. Expand and collapse flip the group's expanded flag.
 * Swaps rewrite parent links and positions in the Group objects and in the repository before the
 * base class moves the rows.
 */
package com.priralor.android.passwords.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import com.priralor.android.epim_lib.treeview.AbstractTreeViewAdapter;
import com.priralor.android.epim_lib.treeview.InMemoryTreeStateManager;
import com.priralor.android.epim_lib.treeview.TreeNodeInfo;
import com.priralor.android.essentialpim.R;
import com.priralor.android.passwords.database.repository.GroupRepository;
import com.priralor.android.passwords.models.Group;

import java.util.List;

public class GroupsListAdapter extends AbstractTreeViewAdapter<Group>
{
    private LayoutInflater inflater;
    /**
     * When false, calculateIndentation returns 0, so a list with no nested groups has no indent.
     */
    private boolean hasChildren = true;
    private OnMenuItemClickListener onMenuItemClickListener;
    private ExpandClickListener expandClickListener;
    private GroupRepository groupRepository;

    /**
     * One listener is shared by every row icon; it finds its Group through the icon's tag, which
     * updateView sets.
     */
    private View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final Group group = (Group) v.getTag();
            final PopupMenu menu = new PopupMenu(getActivity(), v);
            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // With no listener set, the menu click is reported as not handled.
                    if (onMenuItemClickListener != null) {
                        return onMenuItemClickListener.onMenuItemClick(item, group);
                    }
                    return false;
                }
            });
            menu.getMenuInflater().inflate(R.menu.pass_group_popup_menu, menu.getMenu());
            // The reorder entry appears only when enableDrag is true.
            menu.getMenu().findItem(R.id.group_popup_reorder).setVisible(enableDrag);
            menu.show();
        }
    };
    private OnSwapListener onSwapListener;

    private static class GroupViewHolder {
        public TextView nameView;
        public TextView countView;
        public ImageView iconView;
    }

    public GroupsListAdapter(Activity activity, List<Group> groups, boolean enableDrag, GroupRepository groupRepository)
    {
        // The tree manager is supplied later through setManager, once every group has been added.
        super(activity, null, 1);

        InMemoryTreeStateManager<Group> manager = new InMemoryTreeStateManager<Group>();

        // Each entry of the sorted list is added together with all its descendants, in list order.
        SortedGroupList groupList = SortedGroupList.createFrom(groups);

        for (int i = 0; i < groupList.size(); i++)
        {
            Group group = groupList.get(i);
            addGroupRecursively(manager, group);
        }
        setManager(manager);

        // containsChildren decides here whether rows are indented at all.
        setHasChildren(groupList.containsChildren());

        inflater = LayoutInflater.from(activity);
        this.enableDrag = enableDrag;
        this.groupRepository = groupRepository;
    }

    private void addGroupRecursively(InMemoryTreeStateManager<Group> manager, Group group)
    {
        if (group == null)
        {
            return;
        }

        // Each group is added under its parent before its own children are visited, so a child's
        // parent node already exists when the child is added.
        manager.addAfterChild(group.getParent(), group, null);
        if (group.getParent() != null)
        {
            // Collapsing again after each child is added keeps the new children hidden under a
            // parent whose stored flag says it is collapsed.
            if (!group.getParent().getExpanded())
            {
                manager.collapseDirectChildren(group.getParent());
            }
        }
        if (group.getChildren() != null && !group.getChildren().isEmpty())
        {
            for (int i = 0; i < group.getChildren().size(); ++i)
            {
                Group childGroup = group.getChildren().get(i);
                addGroupRecursively(manager, childGroup);
            }
        }
    }

    @Override
    public long getItemId(int position)
    {
        // The row id is the Group's own id, so ids stay tied to groups when rows move.
        return getTreeId(position).getId();
    }

    @Override
    public View getNewChildView(final TreeNodeInfo<Group> treeNodeInfo)
    {
        final View view = inflater.inflate(R.layout.pass_group_row, null);
        return updateView(view, treeNodeInfo);
    }

    @Override
    public View updateView(final View view, final TreeNodeInfo<Group> treeNodeInfo)
    {
        // A new holder is built on every update rather than stored on the view, so each call
        // repeats the three view lookups.
        GroupViewHolder holder = new GroupViewHolder();
        holder.nameView = view.findViewById(R.id.group_row_name);
        holder.countView = view.findViewById(R.id.group_row_count);
        holder.iconView = view.findViewById(R.id.group_row_icon);


        Group group = treeNodeInfo.getId();
        // The Group goes on both the row and the icon; the menu listener reads it back from the
        // icon's tag.
        view.setTag(group);
        holder.nameView.setText(group.getName());
        // Example: a group with 5 passwords shows "(5)".
        holder.countView.setText("(" + group.getPasswordCount() + ")");
        holder.iconView.setOnClickListener(menuClickListener);
        holder.iconView.setTag(group);

        return view;
    }

    @Override
    protected int calculateIndentation(TreeNodeInfo<Group> node)
    {
        if (hasChildren) {
            return super.calculateIndentation(node);
        } else {
            return 0;
        }
    }

    public void setHasChildren(boolean flag)
    {
        this.hasChildren = flag;
    }

    public void removeGroup(Group group)
    {
        // Removes the group and its whole subtree from the tree state only; the Group objects and
        // the repository are not changed by this call.
        treeStateManager.removeNodeRecursively(group);
    }

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem item, Group group);
    }

    public interface ExpandClickListener {
        void onExpandClick(Group group);
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        onMenuItemClickListener = listener;
    }

    public void setExpandClickListener(ExpandClickListener listener) {
        expandClickListener = listener;
    }

    @Override
    public void onExpanded(TreeNodeInfo<Group> node) {
        Group group = node.getId();
        // The flag is flipped rather than set, then the listener receives the group with its new
        // value.
        group.setExpanded(!group.getExpanded());
        if (expandClickListener != null) {
            expandClickListener.onExpandClick(group);
        }

    }

    @Override
    public void onCollapsed(TreeNodeInfo<Group> node) {
        Group group = node.getId();
        // Same flip as in onExpanded, so a collapse of a group whose flag is true leaves it false.
        group.setExpanded(!group.getExpanded());
        if (expandClickListener != null) {
            expandClickListener.onExpandClick(group);
        }
    }


    public void setOnSwapListener(OnSwapListener listener) {
        onSwapListener = listener;
    }

    public interface OnSwapListener {
        void onItemSwap();
    }

    @Override
    public void swapElements(int indexOne, int indexTwo, int direction, boolean makeChild) {
        Group item1 = getTreeId(indexOne);
        Group item2 = getTreeId(indexTwo);

        if (makeChild) {
            Group parent1 = item1.getParent();
            if (parent1 != null) {
                parent1.getChildren().remove(item1);
            }
            item2.getChildren().add(item1);
            item1.setParent(item2);
            item1.setParentID(item2.getId());
            // A nested group now exists, so indentation is switched on.
            setHasChildren(true);
        } else {
            if (item1.getParentID() != item2.getParentID()) {
                Group parent1 = item1.getParent();
                Group parent2 = item2.getParent();
                if (parent1 != null) {
                    parent1.getChildren().remove(item1);
                }
                if (parent2 != null) {
                    parent2.getChildren().add(item1);
                }
                item1.setParent(parent2);
            }

            // Runs even when the parent ids already matched, so item1 always ends with item2's
            // parent id.
            item1.setParentID(item2.getParentID());
        }
        //swap position in db
        item1.setPosition(indexTwo);
        // Example: dragging row 4 onto row 2 gives item1 position 2 and item2 position 4, and both
        // are stored with their current parent ids.
        item2.setPosition(indexOne);
        groupRepository.updatePosition(item1.getId(), indexTwo, item1.getParentID());
        groupRepository.updatePosition(item2.getId(), indexOne, item2.getParentID());

        // The base class moves the rows only after the Group objects and the repository hold the
        // new order; the swap listener is told last.
        super.swapElements(indexOne, indexTwo, direction, makeChild);

        if (onSwapListener != null) {
            this.onSwapListener.onItemSwap();
        }
    }
}
