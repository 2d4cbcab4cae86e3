/*
 * Keeps views that left the screen so they can be handed back for another position, each pool
 * being a SparseArray keyed by the position the view last showed. setViewTypeCount must run first,
 * because it builds one pool per view type; with a single type every call goes to the shared
 * scrapHeap pool. addScrapView and moveActiveViewsToScrap fill the pools and getScrapView drains
 * them. Pruning caps each pool at the length of the active-view array.
 */
package com.priralor.android.epim_lib.adapters;

import android.util.SparseArray;
import android.view.View;

/**
 * Holds scrapped views for reuse, keyed by position and grouped by view type.
 */
public class RecycleBin {
    /**
     * The array index is the view type, and each SparseArray keeps its keys, the positions, in
     * ascending order.
     */
    private SparseArray<View>[] scrapViewsByType;
    /**
     * Parallel to activeViewTypes: slot i holds a view and its type, and a null view with type -1
     * marks an empty slot.
     */
    private View[] activeViews = new View[0];
    private int[] activeViewTypes = new int[0];
    private SparseArray<View> scrapHeap;
    private int viewTypeCount;

    private void pruneScrapViews() {
        final int maxViews = activeViews.length;
        final int viewTypeCount = this.viewTypeCount;
        final SparseArray<View>[] scrapViews = scrapViewsByType;
        // Drop the scrap views beyond the number of active views for each type
        for (int i = 0; i < viewTypeCount; i++) {
            final SparseArray<View> scrap = scrapViews[i];
            final int size = scrap.size();
            // Example: 5 scrapped views and 3 active slots give extras 2, so the entries at
            // indexes 4 and 3, the two highest positions, are removed; zero or negative extras
            // remove nothing.
            final int extras = size - maxViews;
            int index = size - 1;
            for (int j = 0; j < extras; j++) {
                scrap.remove(scrap.keyAt(index--));
            }
        }
    }

    protected boolean shouldRecycleViewType(int viewType) {
        // Negative types are never put into a pool.
        return viewType >= 0;
    }

    static View retrieveFromScrap(SparseArray<View> scrapViews, int position) {
        final int size = scrapViews.size();
        if (size > 0) {
            // See if we still have a view for this position.
            for (int i = 0; i < size; i++) {
                int fromPosition = scrapViews.keyAt(i);
                View view = scrapViews.get(fromPosition);
                // A view last used at the same position is preferred and taken out of the pool.
                if (fromPosition == position) {
                    scrapViews.remove(fromPosition);
                    return view;
                }
            }
            // With no exact match, the entry with the highest position is handed back, e.g. keys
            // 2, 5, 9 asked for 7 return the view from 9.
            int index = size - 1;
            View r = scrapViews.valueAt(index);
            scrapViews.remove(scrapViews.keyAt(index));
            return r;
        } else {
            return null;
        }
    }

    void addScrapView(View scrap, int position, int viewType) {
        // With one type the viewType argument is ignored; otherwise it must lie in
        // 0..viewTypeCount-1 or the array access throws. A view put at an occupied position
        // replaces the earlier one.
        if (viewTypeCount == 1) {
            scrapHeap.put(position, scrap);
        } else {
            scrapViewsByType[viewType].put(position, scrap);
        }

        scrap.setAccessibilityDelegate(null);
    }

    View getScrapView(int position, int viewType) {
        if (viewTypeCount == 1) {
            return retrieveFromScrap(scrapHeap, position);
        } else if (viewType >= 0 && viewType < scrapViewsByType.length) {
            return retrieveFromScrap(scrapViewsByType[viewType], position);
        }
        return null;
    }

    void moveActiveViewsToScrap() {
        final View[] activeViews = this.activeViews;
        final int[] activeViewTypes = this.activeViewTypes;
        final boolean multipleScraps = viewTypeCount > 1;

        SparseArray<View> scrapViews = scrapHeap;

        final int count = activeViews.length;
        for (int i = count - 1; i >= 0; i--) {
            final View victim = activeViews[i];
            if (victim != null) {
                final int whichScrap = activeViewTypes[i];

                // Slots are cleared before the recycle check, so a view of a negative type leaves
                // the active arrays without entering any pool.
                activeViews[i] = null;
                activeViewTypes[i] = -1;

                if (!shouldRecycleViewType(whichScrap)) {
                    //noinspection UnnecessaryContinue
                    continue;
                }

                if (multipleScraps) {
                    scrapViews = scrapViewsByType[whichScrap];
                }
                scrapViews.put(i, victim);

                victim.setAccessibilityDelegate(null);
            }
        }

        pruneScrapViews();
    }

    public int getScrapViewCount() {
        // Counts only the type-0 pool, which is the only pool when there is one type.
        return scrapHeap.size();
    }

    public void setViewTypeCount(int viewTypeCount) {
        if (viewTypeCount < 1) {
            throw new IllegalArgumentException("Can't have a viewTypeCount < 1");
        }
        //noinspection unchecked
        SparseArray<View>[] scrapViews = new SparseArray[viewTypeCount];
        for (int i = 0; i < viewTypeCount; i++) {
            scrapViews[i] = new SparseArray<>();
        }
        // The fresh arrays replace the old ones, so views already scrapped are discarded;
        // scrapHeap aliases the type-0 pool.
        this.viewTypeCount = viewTypeCount;
        scrapHeap = scrapViews[0];
        scrapViewsByType = scrapViews;
    }
}
