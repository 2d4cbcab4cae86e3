/*
 * Keeps a tree of ids in memory as linked nodes under a hidden root, with a map from each id to
 * its node for lookup. Every change goes through the lookup helpers, edits the node structure and
 * the map together, and then calls internalDataSetChanged, which drops the cached list of shown
 * nodes and tells the observers. getVisibleList rebuilds that cache on the next read by walking
 * down from the hidden root, entering only visible children. A move detaches the subtree and
 * rebuilds a copy under the new parent. Every public method is synchronized on the manager, so
 * changes and reads share one lock.
 */
package com.priralor.android.epim_lib.treeview;

import android.database.DataSetObserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Tree state kept in memory. Nodes are found by their id through equals and hashCode, so an id
 * must not change its hash while it is in the tree.
 */
public class InMemoryTreeStateManager<T> implements TreeStateManager<T> {

    /**
     * Holds every node except topSentinel, which is never put in. removeFromMap and attachCopy
     * keep it in step with the node structure, so an id is found here exactly when its node is
     * attached.
     */
    private final Map<T, InMemoryTreeNode<T>> allNodes = new HashMap<T, InMemoryTreeNode<T>>();
    /**
     * The hidden root: its children are the top-level nodes, which are always visible.
     */
    private final InMemoryTreeNode<T> topSentinel = new InMemoryTreeNode<T>(null, null, -1, true);
    /**
     * A set, so an observer registered twice is told once; the linked order makes observers hear
     * of changes in the order they registered.
     */
    private final Set<DataSetObserver> observers = new LinkedHashSet<DataSetObserver>();
    /**
     * Built on demand and dropped by every change.
     */
    private List<T> visibleListCache = null;

    /**
     * A null id is an error here, not the top level; callers that accept the top level use
     * getNodeFromTreeOrThrowAllowRoot instead.
     */
    private InMemoryTreeNode<T> getNodeFromTreeOrThrow(T id) {
        if (id == null) {
            throw new NodeNotInTreeException("(null)");
        }
        InMemoryTreeNode<T> node = allNodes.get(id);
        if (node == null) {
            throw new NodeNotInTreeException(id.toString());
        }
        return node;
    }

    /**
     * A null parent id, which is also what a top-level node reports as its parent, resolves to
     * topSentinel.
     */
    private InMemoryTreeNode<T> getNodeFromTreeOrThrowAllowRoot(T id) {
        return id == null ? topSentinel : getNodeFromTreeOrThrow(id);
    }

    /**
     * A new child is shown like its siblings; the first child of a node is shown like the node.
     */
    private boolean getChildrenVisibility(InMemoryTreeNode<T> node) {
        List<InMemoryTreeNode<T>> children = node.getChildren();
        // For example, a collapsed node with children [a, b], where a is hidden, gives hidden for
        // a third child; a shown node with no children gives shown for its first child.
        return children.isEmpty() ? node.isVisible() : children.get(0).isVisible();
    }

    private void internalDataSetChanged() {
        // Cleared before the observers run, so an observer that reads getVisibleList gets a list
        // rebuilt from the new tree.
        visibleListCache = null;
        // Iterating a copy lets an observer register or unregister during onChanged without a
        // ConcurrentModificationException.
        for (DataSetObserver observer : new ArrayList<DataSetObserver>(observers)) {
            observer.onChanged();
        }
    }

    private void removeFromMap(InMemoryTreeNode<T> node) {
        // Descendants go first; recursion depth equals the subtree's depth.
        for (InMemoryTreeNode<T> child : node.getChildren()) {
            removeFromMap(child);
        }
        allNodes.remove(node.getId());
    }

    /**
     * Copies the subtree of old under newParent, so every copied node gets its new level. Each
     * descendant keeps its own visibility.
     */
    private void attachCopy(InMemoryTreeNode<T> newParent, int position, InMemoryTreeNode<T> old, boolean visible) {
        InMemoryTreeNode<T> added = newParent.addChild(position, old.getId(), visible);
        // moveNode has already removed these ids from the map, so this puts them back pointing at
        // the new nodes.
        allNodes.put(old.getId(), added);
        int index = 0;
        for (InMemoryTreeNode<T> child : old.getChildren()) {
            // Each child is inserted at the next index, so the copied children keep their order,
            // for example 0, 1 and 2 for three children.
            attachCopy(added, index++, child, child.isVisible());
        }
    }

    private void addNode(T parent, T newChild, int position) {
        // Checked before anything changes, so a duplicate id leaves the tree untouched.
        if (allNodes.containsKey(newChild)) {
            throw new IllegalArgumentException("The node is already in the tree: " + newChild);
        }
        InMemoryTreeNode<T> node = getNodeFromTreeOrThrowAllowRoot(parent);
        boolean visibility = getChildrenVisibility(node);
        // A negative position appends: with three children, -1 becomes index 3.
        int index = position < 0 ? node.childCount() : position;
        allNodes.put(newChild, node.addChild(index, newChild, visibility));
        internalDataSetChanged();
    }

    /**
     * The slot is found among newParent's children after the node has left its old place: just
     * after (or before) sibling, or at the end (or the start) when sibling is null or not there.
     */
    private void moveNode(T id, T newParent, T sibling, boolean after) {
        InMemoryTreeNode<T> node = getNodeFromTreeOrThrow(id);
        InMemoryTreeNode<T> target = getNodeFromTreeOrThrowAllowRoot(newParent);
        // A node can't go under itself or its own descendant.
        for (InMemoryTreeNode<T> n = target; n != topSentinel; n = getNodeFromTreeOrThrowAllowRoot(n.getParent())) {
            if (n == node) {
                return;
            }
        }
        if (id.equals(sibling)) {
            return;
        }
        // The node leaves its old parent before the sibling is looked up, so indices under a
        // shared parent are already shifted. For children [a, b, c], moving a after c finds c at 1
        // and inserts at 2, giving [b, c, a].
        getNodeFromTreeOrThrowAllowRoot(node.getParent()).removeChild(id);
        removeFromMap(node);

        // Both a null sibling and one not under the target give -1, which places the node last
        // when after is true and first otherwise.
        int siblingIndex = sibling == null ? -1 : target.indexOfChildId(sibling);
        int position;
        if (after) {
            position = siblingIndex == -1 ? target.childCount() : siblingIndex + 1;
        } else {
            position = siblingIndex == -1 ? 0 : siblingIndex;
        }
        // The moved node takes the visibility of the target's children, or the target's own when
        // it now has none, as addNode does; its descendants keep their own flags.
        attachCopy(target, position, node, getChildrenVisibility(target));
        internalDataSetChanged();
    }

    @Override
    public synchronized TreeNodeInfo<T> getNodeInfo(T id) {
        InMemoryTreeNode<T> node = getNodeFromTreeOrThrow(id);
        List<InMemoryTreeNode<T>> children = node.getChildren();
        // The first child stands for all the children, because collapse and expand set every child
        // together and added or moved children copy the first child's flag.
        boolean expanded = !children.isEmpty() && children.get(0).isVisible();
        return new TreeNodeInfo<T>(id, node.getLevel(), !children.isEmpty(), node.isVisible(), expanded);
    }

    @Override
    public synchronized T getParent(T id) {
        return getNodeFromTreeOrThrow(id).getParent();
    }

    @Override
    public synchronized void addAfterChild(T parent, T newChild, T afterChild) {
        InMemoryTreeNode<T> node = getNodeFromTreeOrThrowAllowRoot(parent);
        // An afterChild that is null or not under parent gives -1, and addNode appends. For
        // children [a, b] and afterChild a, the index is 0 and the new child lands at 1, giving
        // [a, new, b]. An unknown parent already throws here.
        int index = afterChild == null ? -1 : node.indexOfChildId(afterChild);
        addNode(parent, newChild, index == -1 ? -1 : index + 1);
    }

    @Override
    public synchronized void moveAfterChild(T id, T newParent, T afterChild) {
        moveNode(id, newParent, afterChild, true);
    }

    @Override
    public synchronized void moveBeforeChild(T id, T newParent, T beforeChild) {
        moveNode(id, newParent, beforeChild, false);
    }

    @Override
    public synchronized void removeNodeRecursively(T id) {
        InMemoryTreeNode<T> node = getNodeFromTreeOrThrow(id);
        // The node leaves its parent first; then its whole subtree leaves the map, so a later
        // lookup of any removed descendant throws NodeNotInTreeException.
        getNodeFromTreeOrThrowAllowRoot(node.getParent()).removeChild(id);
        removeFromMap(node);
        internalDataSetChanged();
    }

    @Override
    public synchronized void collapseDirectChildren(T id) {
        setChildrenVisibility(id, false);
    }

    @Override
    public synchronized void expandDirectChildren(T id) {
        setChildrenVisibility(id, true);
    }

    private void setChildrenVisibility(T id, boolean visible) {
        // The top level can't be collapsed.
        if (id == null) {
            return;
        }
        // Only direct children change. Grandchildren keep their flags, so expanding again shows
        // them as they were.
        for (InMemoryTreeNode<T> child : getNodeFromTreeOrThrow(id).getChildren()) {
            child.setVisible(visible);
        }
        internalDataSetChanged();
    }

    private void addVisible(List<T> list, InMemoryTreeNode<T> node) {
        for (InMemoryTreeNode<T> child : node.getChildren()) {
            // A hidden child is skipped together with its whole subtree, whatever its descendants'
            // own flags say.
            if (child.isVisible()) {
                list.add(child.getId());
                addVisible(list, child);
            }
        }
    }

    @Override
    public synchronized List<T> getVisibleList() {
        if (visibleListCache == null) {
            // allNodes.size() is an upper bound on the count of shown nodes, so the list never has
            // to grow.
            List<T> list = new ArrayList<T>(allNodes.size());
            addVisible(list, topSentinel);
            // The same unmodifiable instance is returned until the next change, so callers cannot
            // alter the shared cache.
            visibleListCache = Collections.unmodifiableList(list);
        }
        return visibleListCache;
    }

    @Override
    public synchronized int getVisibleCount() {
        return getVisibleList().size();
    }

    @Override
    public synchronized void refresh() {
        // Also drops the cached list, which is rebuilt on the next read.
        internalDataSetChanged();
    }

    @Override
    public synchronized void registerDataSetObserver(DataSetObserver observer) {
        observers.add(observer);
    }

    @Override
    public synchronized void unregisterDataSetObserver(DataSetObserver observer) {
        observers.remove(observer);
    }

    @Override
    public synchronized String toString() {
        // Builds the shown list, so it can fill the cache as a side effect.
        return "InMemoryTreeStateManager [visible=" + getVisibleList() + "]";
    }
}
