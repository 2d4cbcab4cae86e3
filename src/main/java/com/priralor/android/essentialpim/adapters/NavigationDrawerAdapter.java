/*
 * Drives a navigation drawer list built from an ArrayList of NavigationDrawerItem, with three row
 * kinds: a header, plain menu items and menu items followed by a separator. Each item's mType
 * serves directly as its view type. The view type picks the header or item layout in
 * onCreateViewHolder and decides which views the ViewHolder looks up. Selection lives in each
 * item's selected flag. selectItem marks the items with the given id, clears every other, and
 * notifies only the rows whose flag changed. Binding paints selected rows grey and gives all other
 * rows the theme's selectable background, resolved once in the constructor. Header clicks and menu
 * item clicks go to two separately set listeners.
 */
package com.priralor.android.essentialpim.adapters;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.IntDef;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.priralor.android.essentialpim.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;

public class NavigationDrawerAdapter extends RecyclerView.Adapter<NavigationDrawerAdapter.ViewHolder> {

    @Override
    public int getItemViewType(int position) {
        // Returns the item's type constant, so the view types are exactly the three values
        // declared in NavigationDrawerItem.
        return items.get(position).mType;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View itemView;
        if (viewType == NavigationDrawerItem.HEADER_TYPE) {
            itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.navigation_drawer_header_row, viewGroup, false);
        } else {
            itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.navigation_drawer_item_row, viewGroup, false);
        }
        // create view holder to hold reference
        return new ViewHolder(itemView, viewType);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        NavigationDrawerItem item = items.get(i);

        // Header rows only get a click handler; their ViewHolder looks up no child views, so
        // nothing else can be bound.
        if (item.mType == NavigationDrawerItem.HEADER_TYPE) {
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (headerClickListener != null) {
                        headerClickListener.onClick(view);
                    }
                }
            });
        } else if (item.mType == NavigationDrawerItem.MENU_ITEM_TYPE || item.mType == NavigationDrawerItem.MENU_ITEM_TYPE_WITH_SEPARATOR_TYPE) {
            viewHolder.titleView.setText(item.mName);
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (itemClickListener != null) {
                        itemClickListener.onClick(view);
                    }
                }
            });
            // A null icon id hides the icon with GONE, so the title also takes the space the icon
            // would use.
            if (item.iconResId != null) {
                viewHolder.iconView.setImageResource(item.iconResId);
                viewHolder.iconView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.iconView.setVisibility(View.GONE);
            }

            // Both branches set the background, so a recycled row never keeps the previous item's
            // highlight.
            if (item.selected) {
                viewHolder.background.setBackgroundColor(Color.parseColor("#44888888"));
            } else {
                // Uses the resource id resolved in the constructor instead of resolving the theme
                // attribute on every bind.
                viewHolder.background.setBackground(ContextCompat.getDrawable(context, backgroundResId));
            }

            // The separator is shown or hidden on every bind, because rows of both menu types can
            // share recycled holders built from the same layout.
            if (item.mType == NavigationDrawerItem.MENU_ITEM_TYPE_WITH_SEPARATOR_TYPE) {
                viewHolder.separatorView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.separatorView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null list is reported as empty instead of failing.
        return items != null ? items.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        // The item's int id is widened to long.
        return items.get(position).id;
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        holder.itemView.setOnClickListener(null);
        super.onViewRecycled(holder);
    }

    public void clearItemSelection() {
        // Clears every flag and refreshes the whole list, even if nothing was selected.
        for (NavigationDrawerItem item: items) {
            item.selected = false;
        }
        notifyDataSetChanged();
    }

    /**
     * position is advanced in step with the loop so notifyItemChanged targets the right row; rows
     * whose flag does not change are not refreshed. An id with no match simply deselects whatever
     * was selected.
     */
    public void selectItem(int id) {
        int position = 0;
        for (NavigationDrawerItem item: items) {
            if (item.id != id && item.selected) {
                item.selected = false;
                notifyItemChanged(position);
            } else if (item.id == id && !item.selected) {
                item.selected = true;
                notifyItemChanged(position);
            }
            position++;
        }
    }

    /**
     * Removes only the first item with the id and stops. No notify call is made here, so the
     * displayed rows update only after a later notify or setItems.
     */
    public void deleteItem(int id) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).id == id) {
                items.remove(i);
                break;
            }
        }
    }

    /**
     * Returns null when no item has the id; the first match wins if ids repeat.
     */
    public NavigationDrawerItem getItemById(int id) {
        for (NavigationDrawerItem item: items) {
            if (item.id == id) return item;
        }
        return null;
    }

    public void setItemClickListener(View.OnClickListener listener) {
        itemClickListener = listener;
    }

    public void setHeaderClickListener(View.OnClickListener listener) {
        headerClickListener = listener;
    }

    /**
     * Replaces the list reference and rebinds every row.
     */
    public void setItems(ArrayList<NavigationDrawerItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    private ArrayList<NavigationDrawerItem> items;
    private int backgroundResId;
    private Context context;
    private View.OnClickListener itemClickListener;
    private View.OnClickListener headerClickListener;

    public NavigationDrawerAdapter(ArrayList<NavigationDrawerItem> items, Context context) {
        this.items = items;
        this.context = context;
        // The theme attribute is resolved once, and its resource id becomes the background of
        // every unselected menu row.
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);
        this.backgroundResId = typedValue.resourceId;
    }

    public static class NavigationDrawerItem {
        /**
         * id is matched by selectItem, deleteItem and getItemById and is also returned by
         * getItemId.
         */
        private int id;
        public static final int MENU_ITEM_TYPE = 0;
        public static final int MENU_ITEM_TYPE_WITH_SEPARATOR_TYPE = 1;
        public static final int HEADER_TYPE = 2;
        private Integer iconResId;
        public String mName;
        public int mType;
        private boolean selected;

        /**
         * The source-retained IntDef limits the type argument to the three constants during lint
         * checks; at runtime any int is accepted.
         */
        @IntDef({MENU_ITEM_TYPE, MENU_ITEM_TYPE_WITH_SEPARATOR_TYPE, HEADER_TYPE})
        @Retention(RetentionPolicy.SOURCE)
        public @interface MenuItemType {}

        /**
         * selected always starts false; only the adapter's selection methods change it afterwards.
         */
        public NavigationDrawerItem(int id, Integer imageResourceId, String name, @MenuItemType int type) {
            iconResId = imageResourceId;
            mName = name;
            mType = type;
            selected = false;
            this.id = id;
        }


    }

    /**
     * Provide a reference to the views for each data item
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        View background;
        ImageView iconView;
        TextView titleView;
        View separatorView;

        public ViewHolder(View itemView, int viewType) {
            super(itemView);
            // Header rows skip the lookups, leaving all four fields null; onBindViewHolder never
            // touches them for headers.
            if (viewType != NavigationDrawerItem.HEADER_TYPE) {
                iconView = itemView.findViewById(R.id.icon);
                titleView = itemView.findViewById(R.id.title);
                background = itemView.findViewById(R.id.nav_drawer_item);
                separatorView = itemView.findViewById(R.id.separator);
            }
        }

        public interface Callback {
            void onItemClick(View view, int position);
        }

    }
}
