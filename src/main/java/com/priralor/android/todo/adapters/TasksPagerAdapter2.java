package com.priralor.android.todo.adapters;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.priralor.android.todo.fragments.ToDoByDueDateFragment;
import com.priralor.android.todo.models.EList;

import java.util.ArrayList;
import java.util.Iterator;

public class TasksPagerAdapter2 extends FragmentStatePagerAdapter {

    /**
     * View type that shows all lists as a single page.
     */
    private final int singleType = 1;
    private final FragmentManager fragmentManager;

    private int viewType;
    private ArrayList<EList> treeList;
    private boolean byDueDate;

    /**
     * Fragments by page position; the shown code only adds or overwrites entries.
     */
    public SparseArray<Fragment> mFragmentList;

    public TasksPagerAdapter2(@NonNull FragmentManager fragmentManager,
                              @NonNull ArrayList<EList> treeList,
                              int viewType,
                              boolean byDueDate) {
        super(fragmentManager);

        mFragmentList = new SparseArray<>();
        this.treeList = treeList;
        this.viewType = viewType;
        this.byDueDate = byDueDate;
        this.fragmentManager = fragmentManager;
    }

    public boolean byDueDate() {
        return byDueDate;
    }

    @Override
    public int getCount() {
        if (viewType == singleType) {
            return 1;
        } else {
            return treeList.size();
        }
    }

    /**
     * The cast is unchecked, and the result is null when no fragment has been made or restored for
     * the position.
     */
    public ToDoByDueDateFragment getFragment(int position) {
        return (ToDoByDueDateFragment) mFragmentList.get(position);
    }

    @Override
    public Fragment getItem(int position) {
        // Bounds are checked against getCount, so single mode yields its one page even with no
        // lists.
        if (position < 0 || position >= getCount()) {
            return null;
        }

        ToDoByDueDateFragment fragment;
        if (viewType == singleType) {
            fragment = ToDoByDueDateFragment.newInstance(viewType, -1, position);
        } else {
            // Each page's fragment gets its list id plus its position.
            fragment = ToDoByDueDateFragment.newInstance(viewType, treeList.get(position).getId(), position);
        }
        mFragmentList.put(position, fragment);
        return fragment;
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Single mode has no title for a list.
        if (viewType == singleType) {
            return "";
        } else {
            return treeList.get(position).getTitle();
        }
    }

    public ArrayList<EList> getTreeList() {
        return treeList;
    }

    public ArrayList<EList> getTreesList() {
        return treeList;
    }


    public int getViewType() {
        return viewType;
    }

    /**
     * Removes the entry from the list object that was passed in or set, which the caller shares.
     */
    public void removeTree(int position) {
        treeList.remove(position);
        super.notifyDataSetChanged();
    }

    /**
     * The base class restores fragments from keys made of "f" and the page position, and does not
     * call getItem for them. This loop reads the same keys to refill mFragmentList; for example,
     * key f2 puts its fragment at position 2.
     */
    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        super.restoreState(state, loader);
        if (state != null) {
            Bundle bundle = (Bundle) state;
            bundle.setClassLoader(loader);

            Fragment f;
            int position;
            Iterator keys = bundle.keySet().iterator();
            String key;
            while (keys.hasNext()) {
                key = (String) keys.next();
                if (key.startsWith("f")) {
                    position = Integer.parseInt(key.substring(1));
                    f = fragmentManager.getFragment(bundle, key);
                    if (f != null) {
                        mFragmentList.put(position, f);
                    }
                }
            }
        }
    }

    /**
     * Always notifies, even for the same list, unlike setViewType and showByDueDate, which notify
     * only on a change.
     */
    public void setTreeList(@NonNull ArrayList<EList> treeList) {
        this.treeList = treeList;
        notifyDataSetChanged();
    }

    public void setViewType(int viewType) {
        if (this.viewType != viewType) {
            this.viewType = viewType;
            notifyDataSetChanged();
        }
    }

    public void showByDueDate(boolean groupByDueDate) {
        if (this.byDueDate != groupByDueDate) {
            this.byDueDate = groupByDueDate;
            notifyDataSetChanged();
        }
    }
}
