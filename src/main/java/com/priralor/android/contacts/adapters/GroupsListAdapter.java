/*
 * Shows contact groups as an expandable tree. The constructor sorts the groups and walks each one
 * and its children recursively into an in-memory tree state manager, collapsing the children of
 * any parent whose stored expanded flag is false. Each row is filled by updateView, and its icon
 * opens a popup menu whose choice is passed, with the row's group, to a registered listener.
 * Expanding or collapsing a row flips the group's expanded flag and notifies a listener. A drag
 * swap rewires the groups' parent links, saves both positions through the repository, lets the
 * base class move the rows, and then notifies a swap listener.
 */
package com.priralor.android.contacts.adapters;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import com.priralor.android.contacts.database.repository.GroupRepository;
import com.priralor.android.contacts.models.Group;
import com.priralor.android.epim_lib.treeview.AbstractTreeViewAdapter;
import com.priralor.android.epim_lib.treeview.InMemoryTreeStateManager;
import com.priralor.android.epim_lib.treeview.TreeNodeInfo;
import com.priralor.android.essentialpim.R;

import java.util.List;

import org.sufficientlysecure.htmltextview.HtmlTextView;

public class GroupsListAdapter extends AbstractTreeViewAdapter<Group>
{
    private LayoutInflater inflater;

    /**
     * When false, calculateIndentation returns 0, so every row is drawn flush left. The
     * constructor sets it from whether the sorted list has children, and a swap that makes a child
     * turns it back on.
     */
    private boolean hasChildren = true;

    private OnMenuItemClickListener menuItemClickListener;
    private OnSwapListener swapListener;

    private ExpandClickListener expandClickListener;

    /**
     * One listener is shared by every row. It finds the group through the tag that updateView puts
     * on the icon, so the tag must be set before the icon can be clicked.
     */
    private View.OnClickListener moreClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            final Group group = (Group) view.getTag();

            PopupMenu popupMenu = new PopupMenu(getActivity(), view);
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
            {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem)
                {
                    if (menuItemClickListener != null)
                    {
                        return menuItemClickListener.onMenuItemClick(menuItem, group);
                    }

                    return false;
                }
            });
            popupMenu.getMenuInflater().inflate(R.menu.group_actions_menu, popupMenu.getMenu());
            // The swap action is shown only when drag was enabled in the constructor.
            popupMenu.getMenu().findItem(R.id.group_action_swap).setVisible(enableDrag);

            popupMenu.show();
        }
    };

    private GroupRepository groupRepository;

    public GroupsListAdapter(Activity _activity, List<Group> _groups, boolean EnableDrag, GroupRepository _groupRepository)
    {
        // The tree manager is passed as null here and set later with setManager, once the whole
        // tree has been built.
        super(_activity, null, 1);

        InMemoryTreeStateManager<Group> treeManager = new InMemoryTreeStateManager<>();

        SortedGroupList sortedGroupList = SortedGroupList.createFrom(_groups);

        for (int i = 0; i < sortedGroupList.size(); ++i)
        {
            addGroupTree(treeManager, sortedGroupList.get(i));
        }

        setManager(treeManager);
        setHasChildren(sortedGroupList.containsChildren());

        inflater = LayoutInflater.from(_activity);
        enableDrag = EnableDrag;
        groupRepository = _groupRepository;
    }

    /**
     * Recursion adds each group before its children, so a parent is always in the tree before any
     * child is added after it.
     */
    private void addGroupTree(InMemoryTreeStateManager<Group> treeManager, Group _group)
    {
        if (_group != null)
        {
            treeManager.addAfterChild(_group.getParent(), _group, null);

            // The parent's direct children are collapsed again after each child is added. This
            // keeps a parent that was saved as not expanded shown closed, however many children it
            // has.
            if (_group.getParent() != null && !_group.getParent().getExpanded())
            {
                treeManager.collapseDirectChildren(_group.getParent());
            }

            if (_group.getChildren() != null && !_group.getChildren().isEmpty())
            {
                for (int i = 0; i < _group.getChildren().size(); ++i)
                {
                    addGroupTree(treeManager, _group.getChildren().get(i));
                }
            }
        }
    }

    @Override
    protected int calculateIndentation(TreeNodeInfo<Group> treeNodeInfo) {
        if (hasChildren) {
            return super.calculateIndentation(treeNodeInfo);
        } else {
            return 0;
        }
    }

    @Override
    public long getItemId(int position)
    {
        // The row's id is the group's database id, so an id stays with its group when rows move.
        return getTreeId(position).getId();
    }

    @Override
    public View getNewChildView(final TreeNodeInfo<Group> treeNodeInfo)
    {
        return updateView(inflater.inflate(R.layout.item_group, null), treeNodeInfo);
    }

    @Override
    public void onCollapsed(TreeNodeInfo<Group> treeNodeInfo)
    {
        Group group = treeNodeInfo.getId();
        // The flag is flipped rather than set to false. It matches the row only if it already
        // matched before this callback; onExpanded relies on the same rule.
        group.setExpanded(!group.getExpanded());

        if (expandClickListener != null)
        {
            expandClickListener.onExpandClick(group);
        }
    }

    @Override
    public void onExpanded(TreeNodeInfo<Group> treeNodeInfo)
    {
        Group group = treeNodeInfo.getId();
        group.setExpanded(!group.getExpanded());

        if (expandClickListener != null)
        {
            expandClickListener.onExpandClick(group);
        }
    }

    public void removeGroup(Group _group)
    {
        treeStateManager.removeNodeRecursively(_group);
    }

    public void setExpandClickListener(ExpandClickListener listener)
    {
        this.expandClickListener = listener;
    }

    public void setHasChildren(boolean hasChildren) {
        this.hasChildren = hasChildren;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener)
    {
        menuItemClickListener = listener;
    }

    public void setOnSwapListener(OnSwapListener _swapListener) {
        swapListener = _swapListener;
    }

    /**
     * With makeChild, the dragged group is taken out of its old parent's children and put under
     * the target group. Otherwise it joins the target's parent only when the two parent ids
     * differ. Either way, hasSubGroups records that the hierarchy changed.
     */
    @Override
    public void swapElements(int indexOne, int indexTwo, int direction, boolean makeChild)
    {
        Group group = getTreeId(indexOne);
        Group groupTo = getTreeId(indexTwo);

        boolean hasSubGroups = false;

        if (makeChild) {
            Group parent = group.getParent();
            if (parent != null) {
                parent.getChildren().remove(group);
            }
            groupTo.getChildren().add(group);
            group.setParent(groupTo);
            group.setParentID(groupTo.getId());
            setHasChildren(true);
            hasSubGroups = true;
        } else {
            if (group.getParentID() != groupTo.getParentID()) {
                Group sourceParent = group.getParent();
                Group targetParent = groupTo.getParent();
                if (sourceParent != null) {
                    sourceParent.getChildren().remove(group);
                }
                if (targetParent != null) {
                    targetParent.getChildren().add(group);
                }
                group.setParent(targetParent);
                // A target with no parent object leaves the group with a null parent, which makes
                // it a top-level group.
                hasSubGroups = true;
            }
            if (group.getParentID() != groupTo.getParentID()) {
                hasSubGroups = true;
            }
            group.setParentID(groupTo.getParentID());
        }

        // The two positions are exchanged. For example, dragging row 3 onto row 1 stores 1 for the
        // dragged group and 3 for the target.
        group.setPosition(indexTwo);
        groupTo.setPosition(indexOne);

        // The new positions are saved before the base class moves the rows. Only the dragged
        // group's update carries the changed-hierarchy flag.
        groupRepository.updatePosition(group.getId(), indexTwo, group.getParentID(), hasSubGroups);
        groupRepository.updatePosition(groupTo.getId(), indexOne, groupTo.getParentID(), false);

        super.swapElements(indexOne, indexTwo, direction, makeChild);

        if (swapListener != null) {
            swapListener.onItemSwap();
        }
    }

    @Override
    public View updateView(final View view, final TreeNodeInfo<Group> treeNodeInfo)
    {
        // The holder is created anew on each call and not stored, so every bind looks up its views
        // again.
        GroupViewHolder viewHolder = new GroupViewHolder();
        viewHolder.titleView = view.findViewById(R.id.group_name);
        viewHolder.countView = view.findViewById(R.id.group_count);
        viewHolder.notesView = view.findViewById(R.id.group_notes);
        viewHolder.iconView = view.findViewById(R.id.os_icon);

        Group group = treeNodeInfo.getId();
        view.setTag(group);

        // Trims the name and drops CR, keeping LF as a line break. For example, " A\r\nB " becomes
        // "A\nB".
        viewHolder.titleView.setText(group.getName().trim().replace("\r", ""));
        // A group with 5 contacts is shown as "(5)".
        viewHolder.countView.setText("(" + group.getContactCount() + ")");
        // Null or empty notes hide the notes view, so a row holds just the name and count.
        if (TextUtils.isEmpty(group.getNotes())) {
            viewHolder.notesView.setVisibility(View.GONE);
        } else {
            viewHolder.notesView.setHtml(group.getNotes());
            // This removes the movement method from the notes view, so the notes text does not
            // handle touches on its own.
            viewHolder.notesView.setMovementMethod(null);
            viewHolder.notesView.setVisibility(View.VISIBLE);
        }

        viewHolder.iconView.setOnClickListener(moreClickListener);
        viewHolder.iconView.setTag(group);

        return view;
    }

    private static class GroupViewHolder
    {
        public TextView titleView;
        public TextView countView;
        public HtmlTextView notesView;
        public ImageView iconView;
    }

    /**
     * Called after each expand or collapse, once the group's flag has been flipped.
     */
    public interface ExpandClickListener
    {
        void onExpandClick(Group group);
    }

    /**
     * The return value becomes the popup's result. When no listener is set, the popup returns
     * false.
     */
    public interface OnMenuItemClickListener
    {
        boolean onMenuItemClick(MenuItem menuItem, Group group);
    }

    /**
     * Called after a swap has been saved and the rows moved.
     */
    public interface OnSwapListener {
        void onItemSwap();
    }
}
