/*
 * Builds a list of the top-level groups from a flat list of groups and links each child group into
 * its parent's children list by parent ID. createFrom first indexes every group by ID and sets
 * aside groups with a positive parent ID, then attaches them once all groups are indexed.
 * containsChildren reports whether any input group had a positive parent ID.
 */
package com.priralor.android.contacts.adapters;

import androidx.collection.LongSparseArray;

import com.priralor.android.contacts.models.Group;

import java.util.ArrayList;
import java.util.List;

public class SortedGroupList extends ArrayList<Group> {
	private static final long SEED_VALUE = 42;
	private boolean hasChildren;
	
	/**
	 * Sets the parent, creates the parent's children list on first use, and appends the child only
	 * if no child with an equal ID is already there, so repeated calls add no duplicates.
	 */
	private static void attachChild(Group child, Group parent) {
		child.setParent(parent);
		
		if(child.getParent().getChildren() == null) {
			child.getParent().setChildren(new ArrayList<Group>());
		}

		for (Group c : child.getParent().getChildren()) {
			if(c.getId().equals(child.getId())) {
				return;
			}
		}
		
		child.getParent().getChildren().add(child);
	}
	
	public static SortedGroupList createFrom(List<Group> groups) {
		SortedGroupList ans = new SortedGroupList();

		if(groups == null || groups.size() == 0) {
			return ans;
		}
		
		LongSparseArray<Group> map = new LongSparseArray<>();
        ArrayList<Group> childs = new ArrayList<>();

		for(Group group : groups) {
			map.put(group.getId(), group);

            // Children are attached only after the loop, when every group is in the map, so a
            // parent listed after its child is still found.
            if(group.getParentID() > 0) {
            childs.add(group);
            }else {
                ans.add(group);
            }
		}

        ans.hasChildren = childs.size() > 0;
		for(int y = 0; y < childs.size(); y++) {
            Group group = childs.get(y);
            Group parent = map.get((int)group.getParentID());
            // A child whose parent ID matches no input group is left out of both the result and
            // every children list.
            if(parent != null) {
                attachChild(group, parent);
            }
        }
		
		return ans;
	}
	
	public boolean containsChildren() {
		return hasChildren;
	}
}
