/*
 * Builds a list of root groups from a flat list and links every other group under its parent.
 * createFrom returns the roots in input order. A group whose parent id is not in the input gets no
 * parent and is not in the returned list.
 */
package com.priralor.android.passwords.adapters;

import androidx.collection.LongSparseArray;

import com.priralor.android.passwords.models.Group;

import java.util.ArrayList;
import java.util.List;

public class SortedGroupList extends ArrayList<Group> {
    private static final long serialVersionUID = 42L;

    private boolean mContainsChildren;

    public static SortedGroupList createFrom(List<Group> groups) {
        SortedGroupList result = new SortedGroupList();

        if( groups == null || groups.size() == 0){
            return result;
        }

        LongSparseArray<Group> parents = new LongSparseArray<>();
        List<Group> children = new ArrayList<>();

        for (Group group : groups) {
            parents.put(group.getId(), group);

            // A parent id of zero or below marks a root.
            if(group.getParentID() <= 0){
                result.add(group);
            } else {
                children.add(group);
            }
        }

        // True as soon as any group has a parent id, even if that parent is absent.
        result.mContainsChildren = children.size() > 0;

        // Runs after the first loop so that a parent listed after its child is already in parents.
        for (int i = 0; i < children.size(); i++) {
            Group child = children.get(i);
            Group parent = parents.get((int)child.getParentID());
            if (parent != null) {
                attachToParent(child, parent);
            }
        }

        return result;
    }

    private static void attachToParent(Group child, Group parent) {
        child.setParent(parent);
        // Creates the parent's child list on first use, then appends.
        if (child.getParent().getChildren() == null) {
            child.getParent().setChildren(new ArrayList<Group>());
        }
        child.getParent().getChildren().add(child);
    }

    public boolean containsChildren() {
        return mContainsChildren;
    }

}
