/*
 * Holds one node of an in-memory tree: its own id, its parent's id, its depth, a visibility flag
 * and an ordered list of child nodes. Child ids are gathered lazily into a cached list that
 * addChild, clear and removeChild discard, so lookups by id rebuild that list only after the
 * children have changed.
 */
package com.priralor.android.epim_lib.treeview;

import java.util.LinkedList;
import java.util.List;

class InMemoryTreeNode <T > {
	public InMemoryTreeNode(T id, T parent, int levelInTree, boolean visible) {
        this.id = id;
		this.parent = parent;
        this.level = levelInTree;
        this.visible = visible;
	}

	private final T id;
	private final T parent;
	private final int level;
    private boolean visible = true;

    private final List<InMemoryTreeNode<T>> children = new LinkedList<InMemoryTreeNode<T>>();
    private List<T> childIdListCache = null;
	
	public synchronized InMemoryTreeNode<T> addChild(int position, T childId, boolean visible) {
        childIdListCache = null;
        // Children sit one level deeper than this node. Under a node whose id is null, the
        // requested visibility is ignored and the child is always visible.
        InMemoryTreeNode<T> childNode = new InMemoryTreeNode<T>(childId, getId(), getLevel() + 1, getId() == null ? true : visible);
        children.add(position, childNode);
        return childNode;
	}
	
	public synchronized void clear() {
        children.clear();
        childIdListCache = null;
	}
	
    public synchronized List<T> getChildIdList() {
        // Built only on the first request after a change. Later calls return the same list
        // instance until addChild, clear or removeChild sets the cache back to null.
        if (childIdListCache == null) {
            childIdListCache = new LinkedList<T>();
            for (InMemoryTreeNode<T> child : children) {
                childIdListCache.add(child.getId());
            }
        }
        // This is the cached list itself, so callers see the list the next indexOfChildId also
        // searches.
        return childIdListCache;
    }
	
    public List<InMemoryTreeNode<T>> getChildren() {
		return children;
	}

	public int childCount() {
		return children.size();
	}

    T getId() {
		return id;
	}

    int getLevel() {
		return level;
	}

    T getParent() {
		return parent;
	}

	public int indexOfChildId(T id) {
		return getChildIdList().indexOf(id);
	}

    public boolean isVisible() {
        return visible;
    }

    public synchronized void removeChild(T id) {
        // An id that is not among the children gives -1 from indexOf, and the call then changes
        // nothing.
        int childIndex = indexOfChildId(id);
        if (childIndex != -1) {
            children.remove(childIndex);
            childIdListCache = null;
        }
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public String toString() {
        return "InMemoryTreeNode [id=" + id + ", parent=" + parent + ", level=" + level + ", visible=" + visible
                + ", children=" + children + ", childIdListCache=" + childIdListCache + "]";
    }

}
