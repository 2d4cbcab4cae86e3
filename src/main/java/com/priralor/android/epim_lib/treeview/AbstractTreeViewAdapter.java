package com.priralor.android.epim_lib.treeview;

import android.app.Activity;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.priralor.android.epim_lib.R;

import java.util.List;

/**
 * Adapter of a TreeViewList. Rows are the shown nodes of the tree state manager. Each row is a
 * wrapper holding the expand/collapse indicator (id icon), indented by the node's level, and the
 * subclass's own view. The wrapper's tag is the node id.
 */
public abstract class AbstractTreeViewAdapter<T> extends BaseAdapter {

    protected TreeStateManager<T> treeStateManager;
    /**
     * Lets TreeViewList start a drag with a long press on rows that have no drag holder.
     */
    protected boolean enableDrag = false;

    private final Activity activity;
    private final LayoutInflater layoutInflater;
    private final int numberOfLevels;
    private int indentWidth = 0;
    private int indicatorGravity = 0;
    private int indicatorBackgroundResId = 0;
    private Drawable collapsedDrawable;
    private Drawable expandedDrawable;
    private boolean collapsible = true;

    /**
     * Forwards every change of the tree to the list.
     */
    private final DataSetObserver managerObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }
    };

    @SuppressWarnings("unchecked")
    private final View.OnClickListener indicatorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            expandCollapse((T) v.getTag());
        }
    };

    /**
     * The manager may be null here and given later through setManager, before the adapter is
     * shown.
     */
    public AbstractTreeViewAdapter(Activity activity, TreeStateManager<T> treeStateManager, int numberOfLevels) {
        this.activity = activity;
        this.layoutInflater = LayoutInflater.from(activity);
        this.numberOfLevels = numberOfLevels;
        setManager(treeStateManager);
    }

    public Activity getActivity() {
        return activity;
    }

    public void setManager(TreeStateManager<T> manager) {
        if (treeStateManager != null) {
            treeStateManager.unregisterDataSetObserver(managerObserver);
        }
        treeStateManager = manager;
        if (manager != null) {
            manager.registerDataSetObserver(managerObserver);
        }
    }

    public boolean isEnableDrag() {
        return enableDrag;
    }

    @Override
    public int getCount() {
        return treeStateManager == null ? 0 : treeStateManager.getVisibleCount();
    }

    @Override
    public Object getItem(int position) {
        return getTreeId(position);
    }

    /**
     * A position outside the rows, such as -1 for a touch below the last row, throws
     * ArrayIndexOutOfBoundsException, which TreeViewList catches.
     */
    public T getTreeId(int position) {
        List<T> visible = treeStateManager.getVisibleList();
        if (position < 0 || position >= visible.size()) {
            throw new ArrayIndexOutOfBoundsException(position);
        }
        return visible.get(position);
    }

    public TreeNodeInfo<T> getTreeNodeInfo(int position) {
        return treeStateManager.getNodeInfo(getTreeId(position));
    }

    @Override
    public abstract long getItemId(int position);

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * One view type per level; levels deeper than numberOfLevels share the last type.
     */
    @Override
    public int getItemViewType(int position) {
        return Math.min(getTreeNodeInfo(position).getLevel(), numberOfLevels - 1);
    }

    @Override
    public int getViewTypeCount() {
        return numberOfLevels;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        TreeNodeInfo<T> nodeInfo = getTreeNodeInfo(position);
        LinearLayout layout;
        if (convertView == null) {
            layout = (LinearLayout) layoutInflater.inflate(R.layout.tree_list_item_wrapper, parent, false);
            FrameLayout frame = layout.findViewById(R.id.treeview_list_item_frame);
            frame.addView(getNewChildView(nodeInfo), new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            layout = (LinearLayout) convertView;
            FrameLayout frame = layout.findViewById(R.id.treeview_list_item_frame);
            updateView(frame.getChildAt(0), nodeInfo);
        }
        layout.setTag(nodeInfo.getId());

        LinearLayout indicatorLayout = layout.findViewById(R.id.treeview_list_item_image_layout);
        indicatorLayout.setGravity(indicatorGravity);
        indicatorLayout.setLayoutParams(new LinearLayout.LayoutParams(calculateIndentation(nodeInfo),
                ViewGroup.LayoutParams.MATCH_PARENT));

        decorateItem(layout, nodeInfo);
        return layout;
    }

    /**
     * Makes the view of a row the first time it is needed.
     */
    public abstract View getNewChildView(TreeNodeInfo<T> treeNodeInfo);

    /**
     * Binds a recycled view to another node, and returns it.
     */
    public abstract View updateView(View view, TreeNodeInfo<T> treeNodeInfo);

    /**
     * Sets the indicator of a row: the expanded or collapsed image for a node with children, none
     * otherwise. Subclasses add their own marks after calling this.
     */
    public void decorateItem(View root, TreeNodeInfo<T> treeNodeInfo) {
        ImageView image = root.findViewById(R.id.icon);
        image.setImageDrawable(getDrawable(treeNodeInfo));
        if (indicatorBackgroundResId != 0) {
            image.setBackgroundResource(indicatorBackgroundResId);
        }
        image.setTag(treeNodeInfo.getId());
        if (treeNodeInfo.isWithChildren() && collapsible) {
            image.setOnClickListener(indicatorClickListener);
        } else {
            image.setOnClickListener(null);
            image.setClickable(false);
        }
    }

    private Drawable getDrawable(TreeNodeInfo<T> nodeInfo) {
        if (!nodeInfo.isWithChildren() || !collapsible) {
            return null;
        }
        return nodeInfo.isExpanded() ? expandedDrawable : collapsedDrawable;
    }

    /**
     * Width of the indicator column: one indent per level, plus one for the indicator itself when
     * nodes can be collapsed.
     */
    protected int calculateIndentation(TreeNodeInfo<T> nodeInfo) {
        return indentWidth * (nodeInfo.getLevel() + (collapsible ? 1 : 0));
    }

    private void calculateIndentWidth() {
        if (expandedDrawable != null) {
            indentWidth = Math.max(indentWidth, expandedDrawable.getIntrinsicWidth());
        }
        if (collapsedDrawable != null) {
            indentWidth = Math.max(indentWidth, collapsedDrawable.getIntrinsicWidth());
        }
    }

    public void setCollapsedDrawable(Drawable collapsedDrawable) {
        this.collapsedDrawable = collapsedDrawable;
        calculateIndentWidth();
    }

    public void setExpandedDrawable(Drawable expandedDrawable) {
        this.expandedDrawable = expandedDrawable;
        calculateIndentWidth();
    }

    public void setIndentWidth(int indentWidth) {
        this.indentWidth = indentWidth;
        calculateIndentWidth();
    }

    public void setIndicatorGravity(int indicatorGravity) {
        this.indicatorGravity = indicatorGravity;
    }

    public void setIndicatorBackgroundResourceId(int indicatorBackgroundResId) {
        this.indicatorBackgroundResId = indicatorBackgroundResId;
    }

    public void setCollapsible(boolean collapsible) {
        this.collapsible = collapsible;
    }

    public void refresh() {
        treeStateManager.refresh();
    }

    /**
     * Shows the node's children, and tells onExpanded, if it has hidden ones. The id is taken as
     * an Object so that TreeViewList, which holds the adapter with an unknown type, can pass back
     * what getTreeId gave it.
     */
    @SuppressWarnings("unchecked")
    public void expand(Object treeId) {
        T id = (T) treeId;
        TreeNodeInfo<T> info = treeStateManager.getNodeInfo(id);
        if (info.isWithChildren() && !info.isExpanded()) {
            treeStateManager.expandDirectChildren(id);
            onExpanded(treeStateManager.getNodeInfo(id));
        }
    }

    /**
     * Hides the node's children, and tells onCollapsed, if they are shown.
     */
    @SuppressWarnings("unchecked")
    public void collapse(Object treeId) {
        T id = (T) treeId;
        TreeNodeInfo<T> info = treeStateManager.getNodeInfo(id);
        if (info.isExpanded()) {
            treeStateManager.collapseDirectChildren(id);
            onCollapsed(treeStateManager.getNodeInfo(id));
        }
    }

    protected void expandCollapse(T id) {
        TreeNodeInfo<T> info = treeStateManager.getNodeInfo(id);
        if (!info.isWithChildren()) {
            return;
        }
        if (info.isExpanded()) {
            collapse(id);
        } else {
            expand(id);
        }
    }

    /**
     * Toggles the node of a clicked row.
     */
    @SuppressWarnings("unchecked")
    public void handleItemClick(View view, Object id) {
        expandCollapse((T) id);
    }

    /**
     * Called after the user or the list expanded a node.
     */
    public void onExpanded(TreeNodeInfo<T> treeNodeInfo) {
    }

    /**
     * Called after the user or the list collapsed a node.
     */
    public void onCollapsed(TreeNodeInfo<T> treeNodeInfo) {
    }

    /**
     * Moves the node at firstIndex past the node at secondIndex, as a drag in TreeViewList leaves
     * it. makeChild makes it the last child of the second node. Otherwise direction 0 (dragged
     * down) puts it just below the second node: as its first child when the second node is
     * expanded, else as its next sibling; direction 1 (dragged up) puts it just above the second
     * node, as its previous sibling. The node keeps its descendants.
     */
    public void swapElements(int firstIndex, int secondIndex, int direction, boolean makeChild) {
        T first = getTreeId(firstIndex);
        T second = getTreeId(secondIndex);
        if (makeChild) {
            treeStateManager.moveAfterChild(first, second, null);
        } else if (direction == 0) {
            if (treeStateManager.getNodeInfo(second).isExpanded()) {
                treeStateManager.moveBeforeChild(first, second, null);
            } else {
                treeStateManager.moveAfterChild(first, treeStateManager.getParent(second), second);
            }
        } else {
            treeStateManager.moveBeforeChild(first, treeStateManager.getParent(second), second);
        }
    }
}
