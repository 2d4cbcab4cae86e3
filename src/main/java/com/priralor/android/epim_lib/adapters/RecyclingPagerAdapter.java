package com.priralor.android.epim_lib.adapters;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * PagerAdapter implementation that reuses views.
 *
 * When recycling, a view's type must be returned from {@link #getItemViewType} implementation.
 *
 * If {@link #getViewTypeCount()} returns 1 (default implementation)
 * then recycling is enabled for all views.
 */
public abstract class RecyclingPagerAdapter extends PagerAdapter {

    /**
     * Also fails RecycleBin.shouldRecycleViewType, so such views stay out of scrap.
     */
    static final int IGNORE_VIEW_TYPE = -1;

    private final RecycleBin recycleBin;

    // Views destroyed ahead of time; a later destroyItem call refreshes them instead of recycling
    private final List<View> predestroyViews;

    public RecyclingPagerAdapter() {
        this(new RecycleBin());
    }

    RecyclingPagerAdapter(RecycleBin recycleBin) {
        this.recycleBin = recycleBin;
        predestroyViews =  new ArrayList<>();
        // This overridable call runs from the constructor before subclass fields are set, so an
        // override must not depend on them.
        recycleBin.setViewTypeCount(getViewTypeCount());
    }

    @Override
    public void notifyDataSetChanged() {
        // Active views go to scrap before the pager reacts, so the pages it re-creates can reuse
        // them.
        recycleBin.moveActiveViewsToScrap();
        super.notifyDataSetChanged();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        int itemViewType = getItemViewType(position);

        // May be null; getView must then build a new view.
        View scrapView = (itemViewType != IGNORE_VIEW_TYPE) ? recycleBin.getScrapView(position, itemViewType) : null;

        View convertView = getView(position, scrapView, container);

        if (convertView.getParent() != null) {
        }

        // The view itself is the page object; isViewFromObject depends on that identity.
        container.addView(convertView);
        return convertView;
    }

    public void addPredestroyView(final ViewGroup container, final int position, final Object object) {
        addPredestroyView(container, position, object, false);
    }

    /**
     * Destroys the view at position ahead of time and puts it into the recycle bin.
     */
    public void addPredestroyView(final ViewGroup container, final int position, final Object object, final boolean force) {
        // if predestroy views consumed than destroy current view
        // if recycleBin not have views than destroy current view
        String message = "addPredestroyView: " + position;

        if (object == null) {
            return;
        }
        // Predestroys only when the scrap count (type-0 bucket) is empty, or when forced.
        // destroyItem runs before the view is listed, so it is recycled and removed from the
        // container now. The listing makes the pager's later destroyItem refresh it instead. With
        // several types, getItemViewType here must not be IGNORE_VIEW_TYPE, since it indexes the
        // buckets.
        if (recycleBin.getScrapViewCount() == 0 || force) {
            destroyItem(container, position, object);
            predestroyViews.add((View) object);
            recycleBin.addScrapView((View) object, position, getItemViewType(position));
        }
    }

    @Override
    public final void destroyItem(final ViewGroup container, final int position, final Object object) {
        String message = "destroyItem: " + position;

        // A view already predestroyed is not recycled or scrapped a second time.
        if (!predestroyViews.contains((View) object)) {
            String message1 = "recycleView: " + position;
            recycleView((View) object);
            container.removeView((View) object);
            int itemViewType = getItemViewType(position);
            if (itemViewType != IGNORE_VIEW_TYPE) {
                recycleBin.addScrapView((View) object, position, itemViewType);
            }
        } else {
            // Removal makes the refresh happen once per predestroy.
            predestroyViews.remove(object);
            refreshView((View) object);
        }
    }

    /**
     * Used to receive predestroyed views and refresh their data for reuse.
     */
    public void refreshView(View view){}

    /**
     * Used to receive views before they are removed and recycled.
     */
    public void recycleView(View view){}

    /**
     * Return the type of the view that will be created by getView() at position.
     *
     * {@link #IGNORE_VIEW_TYPE} excludes the view from recycling.
     *
     * Default implementation return 0.
     */
    public int getItemViewType(int position) {
        return 0;
    }

    /**
     * Should return a view that represents the item at position.
     *
     * @param convertView
     *            scrapped view.
     * @return A View corresponding to the data at position.
     */
    public abstract View getView(int position, View convertView, ViewGroup parent);

    /**
     * Count of different types of views returned by {@link #getView}.
     */
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public final boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

}
