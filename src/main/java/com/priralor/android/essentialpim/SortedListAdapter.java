/*
 * RecyclerView adapter backed by a SortedList that keeps its items ordered. With the first
 * constructor, the list's callback turns every insertion, removal, move and change into the
 * matching adapter notification. Order comes from the comparator passed to setComparator, or from
 * the items' own compareTo when none is set. Items count as the same entity when their ids are
 * non-null and equal, and as unchanged when they are equal. Mutations made through the adapter
 * hold a private lock, and stable ids come from entity ids.
 */
package com.priralor.android.essentialpim;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Objects;

public abstract class SortedListAdapter<T extends EPIMBaseObject, VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<VH> {

    /**
     * Guards mutations made through this adapter; reads such as getItem and getItemCount do not
     * take it.
     */
    private final Object lock = new Object();
    protected Context mContext = null;
    protected SortedList<T> mObjects = null;
    protected Comparator<T> mComparator = null;

    public SortedListAdapter(@NonNull Context context, final Class<T> elementsClass) {
        mContext = context;
        // Stable ids let RecyclerView keep views matched to items across moves; getItemId derives
        // them from entity ids.
        setHasStableIds(true);
        mObjects = new SortedList<T>(elementsClass, new SortedList.Callback<T>() {
            @Override
            public int compare(T o1, T o2) {
                // The comparator is read on every comparison, so a new one affects later inserts
                // at once. Existing items are reordered only by setComparator.
                if (mComparator != null) {
                    return mComparator.compare(o1, o2);
                } else {
                    return o1.compareTo(o2);
                }
            }

            @Override
            public void onInserted(int position, int count) {
                SortedListAdapter.this.onInserted(position, count);
            }

            @Override
            public void onRemoved(int position, int count) {
                SortedListAdapter.this.onRemoved(position, count);
            }

            @Override
            public void onMoved(int fromPosition, int toPosition) {
                SortedListAdapter.this.onMoved(fromPosition, toPosition);

            }

            @Override
            public void onChanged(int position, int count) {
                SortedListAdapter.this.onChanged(position, count);
            }

            @Override
            public boolean areContentsTheSame(T oldItem, T newItem) {
                // Unequal contents for the same entity make the list report a change, so the row
                // is rebound.
                return oldItem.equals(newItem);
            }

            @Override
            public boolean areItemsTheSame(T item1, T item2) {
                // Items without an id are never treated as the same, so a null-id item never
                // replaces an existing entry.
                if (item1.getId() != null && item2.getId() != null) {
                    return item1.getId().equals(item2.getId());
                } else {
                    return false;
                }
            }
        });
    }

    /**
     * Uses the caller's list and its callback as they are. This class's comparator and
     * notification hooks are only involved if that callback calls them.
     */
    public SortedListAdapter(@NonNull Context context, final Class<T> elementsClass, @NonNull SortedList<T> list) {
        mContext = context;
        setHasStableIds(true);

        mObjects = list;
    }

    public int add(T object) {
        synchronized (lock) {
            // Returns the sorted index where the item landed.
            return mObjects.add(object);
        }
    }

    public void addAll(T[] items) {
        addAll(Arrays.asList(items));
    }

    public void addAll(Collection<T> collection) {
        synchronized (lock) {
            mObjects.addAll(collection);
        }
    }

    public void clear() {
        synchronized (lock) {
            mObjects.clear();
        }
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Returns null for an index past the end instead of throwing; a negative index still reaches
     * the list.
     */
    public T getItem(int position) {
        if (mObjects.size() > position)
            return mObjects.get(position);
        else
            return null;
    }

    @Override
    public int getItemCount() {
        return mObjects.size();
    }

    @Override
    public long getItemId(int position) {
        // Items without an id, or positions past the end, report -1.
        if (mObjects.size() > position && mObjects.get(position).getId() != null) {
            return mObjects.get(position).getId();
        }
        return -1;
    }

    /**
     * Searches linearly by id rather than by comparator, so it finds the item even if its sort
     * fields changed. Two null ids also count as a match.
     */
    public int getItemPosition(T object) {
        for (int i = 0; i < mObjects.size(); i++) {
            if (Objects.equals(object.getId(), mObjects.get(i).getId())) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(T object) {
        return mObjects.indexOf(object);
    }

    protected void onChanged(int position, int count) {
        notifyItemRangeChanged(position, count);
    }

    protected void onInserted(int position, int count) {
        notifyItemRangeInserted(position, count);
    }

    protected void onMoved(int fromPosition, int toPosition) {
        notifyItemMoved(fromPosition, toPosition);
    }

    protected void onRemoved(int position, int count) {
        notifyItemRangeRemoved(position, count);
    }

    public boolean remove(T object) {
        synchronized (lock) {
            return mObjects.remove(object);
        }
    }

    public T removeItemAt(int index) {
        synchronized (lock) {
            return mObjects.removeItemAt(index);
        }
    }

    public void setComparator(Comparator<T> comparator) {
        // Reorders when no comparator was set yet, even if null is passed again, or when a
        // different instance is passed. Inside one batched update the inner loop recalculates
        // every position, and the outer loop repeats that pass once per item, so 4 items cost 16
        // recalculations.
        if ((this.mComparator == null) || (this.mComparator != comparator)) {
            this.mComparator = comparator;
            mObjects.beginBatchedUpdates();
            for (int i = 0; i < mObjects.size(); i++) {
                for (int j = 0; j < mObjects.size(); j++) {
                    mObjects.recalculatePositionOfItemAt(j);
                }
            }
            mObjects.endBatchedUpdates();

            // Follows the batched move notices with a full refresh of every row.
            notifyDataSetChanged();
        }
    }

    public void updateItem(T object) {
        synchronized (lock) {
            // Locates the entry by id, so an updated copy of an entity replaces the old one;
            // unknown items are ignored. updateItemAt then moves the entry if its sort position
            // changed.
            int position = getItemPosition(object);
            if (position >= 0) {
                mObjects.updateItemAt(position, object);
            }
        }
    }

    public void updateItemAt(int index, T item) {
        synchronized (lock) {
            mObjects.updateItemAt(index, item);
        }
    }
}
