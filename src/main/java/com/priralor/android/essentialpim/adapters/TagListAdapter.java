/*
 * Shows Tag items as RecyclerView rows, each with the tag's value, its reference count from
 * TagRepository, and an overflow menu button, while tracking which tags are selected. Row clicks
 * and long clicks pass through the adapter to listeners the caller sets. The overflow button opens
 * a popup whose choice is reported together with that row's tag. The selected list is shared by
 * reference with the caller, and binding highlights rows whose id matches a selected tag.
 * selectAll, selectNone and setSelected report to the selection listener with the selected list
 * and mItems.
 */
package com.priralor.android.essentialpim.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.priralor.android.essentialpim.MultipleSelection;
import com.priralor.android.essentialpim.OnSelectionChangeListener;
import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.SortedListAdapter;
import com.priralor.android.essentialpim.database.repository.TagRepository;
import com.priralor.android.essentialpim.models.Tag;

import java.util.List;

/**
 * Adapter for a list of Tag items with multiple selection.
 */
public class TagListAdapter extends SortedListAdapter<Tag, TagListAdapter.TagViewHolder> implements
        MultipleSelection<Tag>, View.OnLongClickListener, View.OnClickListener {
    /**
     * selectAll copies from this list, and it is passed as the second argument of each
     * selection-change callback.
     */
    public List<Tag> mItems;
    public List<Tag> mSelectedItems;
    private View.OnClickListener clickListener;
    private View.OnLongClickListener longClickListener;
    private OnSelectionChangeListener<Tag> selectionChangeListener;
    private OnMenuItemClickListener menuItemClickListener;
    private TagRepository tagRepository;

    public TagListAdapter(@NonNull Context context, @NonNull List<Tag> data, @NonNull List<Tag> selectedItems,
                          @NonNull TagRepository tagRepository) {
        super(context, Tag.class);
        this.mItems = data;
        this.mSelectedItems = selectedItems;
        this.tagRepository = tagRepository;
        // Rows are read back through the superclass's getItem, so a row position may not match the
        // same index in mItems.
        addAll(data);
    }

    /**
     * The index is into mSelectedItems itself. Nothing is redrawn and no listener is told, so the
     * caller must refresh the row.
     */
    public void clearItemSelection(int position) {
        this.mSelectedItems.remove(position);
    }

    @Override
    public List<Tag> getSelected() {
        return mSelectedItems;
    }

    @Override
    public void onBindViewHolder(TagViewHolder holder, int position) {
        Tag item = getItem(position);

        holder.titleView.setText(item.getValue());
        // The repository is asked for the count on every bind, so the count is current each time a
        // row is redrawn.
        holder.refCountView.setText("(" + tagRepository.getRefCount(item) + ")");
        holder.menuButton.setOnClickListener(menuButtonClickListener);
        holder.menuButton.setTag(item);

        holder.itemView.setOnClickListener(this);
        holder.itemView.setOnLongClickListener(this);

        // The background is reset to the theme's selectable background first, because a recycled
        // holder may still carry the highlight from a row that was selected before.
        TypedValue attrs = new TypedValue();
        mContext.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, attrs, true);
        holder.itemLayout.setBackground(ContextCompat.getDrawable(mContext, attrs.resourceId));
        // Tags are matched by id rather than by object, so a separate Tag instance with the same
        // id still counts as selected. Each bind scans the whole selection.
        for (Tag select : mSelectedItems) {
            if(select.getId().equals(item.getId())) {
                // A flat colour replaces the selectable background, so a selected row loses its
                // press feedback until it is bound again unselected.
                holder.itemLayout.setBackgroundColor(0x88888888);
                break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (clickListener != null) {
            clickListener.onClick(v);
        }
    }

    @Override
    public TagViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.tag_item, parent, false);

        return new TagViewHolder(v, viewType);
    }

    @Override
    public boolean onLongClick(View v) {
        if (longClickListener != null) {
            longClickListener.onLongClick(v);
        }
        // Returning true even with no listener consumes the long press, so no ordinary click fires
        // after it.
        return true;
    }

    @Override
    public void onViewRecycled(TagViewHolder holder) {
        // Clearing the listeners stops views waiting in the recycle pool from forwarding clicks.
        // onBindViewHolder sets them again before reuse.
        holder.itemView.setOnClickListener(null);
        holder.itemView.setOnLongClickListener(null);

        super.onViewRecycled(holder);
    }

    @Override
    public void selectAll() {
        mSelectedItems.clear();
        mSelectedItems.addAll(mItems);
        // Every row is redrawn so that each highlight matches the new selection.
        notifyDataSetChanged();
        if (selectionChangeListener != null) {
            selectionChangeListener.onSelectChange(mSelectedItems, mItems);
        }
    }

    /**
     * The selection grows with no redraw and no listener call, so the caller must refresh the
     * view.
     */
    public void selectItem(int position) {
        mSelectedItems.add(getItem(position));
    }

    @Override
    public void selectNone() {
        // An empty selection skips both the redraw and the callback.
        if (mSelectedItems.size() > 0) {
            mSelectedItems.clear();
            notifyDataSetChanged();
            if (selectionChangeListener != null) {
                selectionChangeListener.onSelectChange(mSelectedItems, mItems);
            }
        }
    }

    public void setOnItemClickListener(View.OnClickListener listener) {
        this.clickListener = listener;
    }

    public void setOnItemLongClickListener(View.OnLongClickListener listener) {
        this.longClickListener = listener;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.menuItemClickListener = listener;
    }

    public void setOnSelectionChangeListener(OnSelectionChangeListener<Tag> selectionChangeListener) {
        this.selectionChangeListener = selectionChangeListener;
    }

    @Override
    public void setSelected(List<Tag> items) {
        // The caller's list is kept as is, not copied, and nothing is redrawn here, so highlights
        // change only when rows are next bound.
        mSelectedItems = items;

        if (selectionChangeListener != null) {
            selectionChangeListener.onSelectChange(items, mItems);
        }
    }

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem item, Tag tag);
    }

    static class TagViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public TextView refCountView;
        public ImageView menuButton;

        public View itemLayout;

        public TagViewHolder(View v, int viewType) {
            super(v);
            titleView = v.findViewById(R.id.ti_title);
            itemLayout = v.findViewById(R.id.ti_item_layout);
            refCountView = v.findViewById(R.id.ti_reference_count);
            menuButton = v.findViewById(R.id.ti_menu_button);
        }
    }

    private View.OnClickListener menuButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag was attached during binding, so the popup acts on the item last bound to
            // this row.
            final Tag tag = (Tag) v.getTag();

            PopupMenu popup = new PopupMenu(mContext, v);
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (menuItemClickListener != null) {
                        // The caller's result decides whether the menu click counts as handled.
                        // With no listener set, the click is reported as unhandled.
                        return menuItemClickListener.onMenuItemClick(item, tag);
                    } else {
                        return false;
                    }
                }
            });

            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.tag_item_menu, popup.getMenu());
            popup.show();
        }
    };
}
