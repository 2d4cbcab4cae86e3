package com.priralor.android.epim_lib.treeview;

import android.database.DataSetObserver;

import java.util.List;

/**
 * Holds the shape of a tree of ids and which nodes are shown. A null parent means the top level.
 * A node is shown when it is visible and all its ancestors are shown; collapsing a node hides its
 * children, and expanding it shows them again with the state their own children had.
 */
public interface TreeStateManager<T> {

    /**
     * Throws NodeNotInTreeException for an id the tree does not hold.
     */
    TreeNodeInfo<T> getNodeInfo(T id);

    /**
     * Null for a top-level node.
     */
    T getParent(T id);

    /**
     * Adds newChild under parent just after afterChild, or at the end when afterChild is null or
     * not a child of parent. The new node is shown or hidden like its siblings.
     */
    void addAfterChild(T parent, T newChild, T afterChild);

    /**
     * Moves a node with all its descendants under newParent, just after afterChild (last when
     * afterChild is null). A move under the node itself or one of its descendants is ignored.
     */
    void moveAfterChild(T id, T newParent, T afterChild);

    /**
     * Moves a node with all its descendants under newParent, just before beforeChild (first when
     * beforeChild is null).
     */
    void moveBeforeChild(T id, T newParent, T beforeChild);

    /**
     * Removes the node and all its descendants.
     */
    void removeNodeRecursively(T id);

    /**
     * Hides the direct children of the node.
     */
    void collapseDirectChildren(T id);

    /**
     * Shows the direct children of the node.
     */
    void expandDirectChildren(T id);

    /**
     * The shown nodes in display order: each node is followed by its shown descendants.
     */
    List<T> getVisibleList();

    int getVisibleCount();

    /**
     * Tells the observers to redraw, without changing the tree.
     */
    void refresh();

    void registerDataSetObserver(DataSetObserver observer);

    void unregisterDataSetObserver(DataSetObserver observer);
}
