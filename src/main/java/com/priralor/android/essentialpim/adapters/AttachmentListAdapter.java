/*
 * Shows attachments as a RecyclerView list of file names and tracks which of them are selected. It
 * holds two caller-supplied lists: mItems, the full set added to the sorted base list at
 * construction, and mSelectedItems, the current selection. Binding highlights a row when its
 * attachment's id equals the id of any selected item, so selection is matched by id, not by object
 * identity. Row clicks and long clicks pass through the adapter itself to listeners set from
 * outside. selectAll, selectNone and setSelected report each change to an optional selection
 * listener, passing both lists.
 */
package com.priralor.android.essentialpim.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.priralor.android.essentialpim.MultipleSelection;
import com.priralor.android.essentialpim.OnSelectionChangeListener;
import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.SortedListAdapter;
import com.priralor.android.essentialpim.models.Attachment;

import java.util.List;

public class AttachmentListAdapter extends SortedListAdapter<Attachment, AttachmentListAdapter.AttachmentViewHolder> implements MultipleSelection<Attachment>, View.OnLongClickListener, View.OnClickListener {

    private View.OnClickListener itemClickListener;
    private View.OnLongClickListener itemLongClickListener;
    private OnSelectionChangeListener<Attachment> selectionListener;

    /**
     * Both lists are kept by reference as passed in; selectAll copies the contents of mItems into
     * the selection.
     */
    public List<Attachment> mItems;
    public List<Attachment> mSelectedItems;

    public AttachmentListAdapter(@NonNull Context context, @NonNull List<Attachment> objects, @NonNull List<Attachment> selectedObjects) {
        super(context, Attachment.class);
        mItems = objects;
        mSelectedItems = selectedObjects;
        addAll(mItems);
    }

    /**
     * Removes by index into mSelectedItems, which need not match a row position. No notify call is
     * made here, so visible highlights change only on a later rebind.
     */
    public void clearItemSelection(int k) {
        mSelectedItems.remove(k);
    }

    @Override
    public List<Attachment> getSelected() {
        return mSelectedItems;
    }

    @Override
    public void onBindViewHolder(AttachmentViewHolder holder, int position) {
        Attachment item = getItem(position);
        holder.filenameText.setText(item.getFilename());

        // The adapter itself is the click target for every row: onClick and onLongClick forward to
        // the outside listeners, and onViewRecycled detaches them again.
        holder.itemView.setOnClickListener(this);
        holder.itemView.setOnLongClickListener(this);
        // Each bind first resets to the theme's selectableItemBackground, because a recycled row
        // may still carry the grey highlight from an earlier binding.
        TypedValue typedValue = new TypedValue();
        mContext.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);

        holder.background.setBackground(ContextCompat.getDrawable(mContext, typedValue.resourceId));

        // A linear scan that compares ids with equals, so a selected copy of an attachment still
        // highlights its row. The cost grows with the size of the selection for every bound row.
        for (Attachment selectedItem : mSelectedItems) {
            if (selectedItem.getId().equals(item.getId())) {
                // A semi-transparent grey marks a selected row, and the loop stops at the first
                // match.
                holder.background.setBackgroundColor(0x88888888);
                break;
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (itemClickListener != null) {
            itemClickListener.onClick(view);
        }
    }

    @Override
    public AttachmentViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.attachment_list_row, viewGroup, false);
        // create view holder to hold reference
        return new AttachmentViewHolder(itemView, viewType);
    }

    @Override
    public boolean onLongClick(View view) {
        if (itemLongClickListener != null) {
            itemLongClickListener.onLongClick(view);
        }
        // Returns true even when no listener is set, so the long press is always consumed and no
        // ordinary click follows it.
        return true;
    }

    @Override
    public void onViewRecycled(AttachmentViewHolder holder) {
        holder.itemView.setOnClickListener(null);
        holder.itemView.setOnLongClickListener(null);
        super.onViewRecycled(holder);
    }

    @Override
    public void selectAll() {
        // Clearing before refilling from mItems means no earlier selection entries remain
        // alongside the copied ones.
        mSelectedItems.clear();
        mSelectedItems.addAll(mItems);
        notifyDataSetChanged();
        if (selectionListener != null) {
            selectionListener.onSelectChange(mSelectedItems, mItems);
        }
    }

    /**
     * Adds the item shown at adapter position k. It does not check whether that item is already
     * selected and does not notify, so calling it twice adds the same attachment twice.
     */
    public void selectItem(int k) {
        mSelectedItems.add(getItem(k));
    }

    @Override
    public void selectNone() {
        // Acts only when something is selected, so an empty selection triggers neither a full
        // refresh nor a listener call.
        if (mSelectedItems.size() > 0) {
            mSelectedItems.clear();
            notifyDataSetChanged();
            if (selectionListener != null) {
                selectionListener.onSelectChange(mSelectedItems, mItems);
            }
        }
    }

    public void setOnItemClickListener(View.OnClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setOnItemLongClickListener(View.OnLongClickListener itemLongClickListener) {
        this.itemLongClickListener = itemLongClickListener;
    }

    public void setOnSelectionChangeListener(OnSelectionChangeListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    @Override
    public void setSelected(List<Attachment> items) {
        // Replaces the selection list reference instead of its contents, so later calls to
        // selectAll and selectNone modify the list passed in here. Rows are not refreshed by this
        // call.
        this.mSelectedItems = items;
        if (selectionListener != null) {
            selectionListener.onSelectChange(mSelectedItems, mItems);
        }
    }

    /**
     * Provide a reference to the views for each data item
     */
    static class AttachmentViewHolder extends RecyclerView.ViewHolder {

        public View background;
        public TextView filenameText;

        /**
         * Both views come from attachment_list_row; viewType plays no part in the lookup.
         */
        public AttachmentViewHolder(View itemView, int viewType) {
            super(itemView);
            filenameText = itemView.findViewById(R.id.filename);
            background = itemView.findViewById(R.id.background);
        }

    }
}
