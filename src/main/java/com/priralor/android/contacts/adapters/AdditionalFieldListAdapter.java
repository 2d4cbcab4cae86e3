/*
 * Shows lists of types in a RecyclerView as consecutive sections, each optionally preceded by a
 * header whose text is a string resource id. Adapter positions are mapped by walking the sections:
 * with headers, each section takes its size plus one position, header first. Item views carry
 * their Type as a tag and send clicks to the adapter, which passes them on to the listeners set by
 * the caller.
 */
package com.priralor.android.contacts.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.priralor.android.contacts.models.types.Type;
import com.priralor.android.essentialpim.R;

import java.util.ArrayList;
import java.util.List;

public class AdditionalFieldListAdapter extends RecyclerView.Adapter<AdditionalFieldListAdapter.ItemViewHolder> implements View.OnClickListener, View.OnLongClickListener {
    private final static int VIEW_TYPE_HEADER = 0x000;
    private final static int VIEW_TYPE_ITEM = 0x001;

    /**
     * headers is either empty or has one entry per section; setData enforces this.
     */
    private List<List<? extends Type>> sections = new ArrayList<>();
    private List<Integer> headers = new ArrayList<>();

    private View.OnClickListener itemClickListener;
    private View.OnLongClickListener itemLongClickListener;

    /**
     * Walks header positions; e.g. sections of sizes 2 and 3 put headers at 0 and 3 and items at
     * 1, 2, 4, 5 and 6. A non-header position gives -1.
     */
    private int getHeaderResId(int position) {
        if (headers.size() == 0)
            return -1;

        int index = 0;
        for (int i = 0; i < sections.size(); i++) {
            if (position == index) {
                return headers.get(i);
            }
            index += sections.get(i).size() + 1;

        }
        return -1;
    }

    /**
     * Callers must pass an item position. With sizes 2 and 3 and headers, position 4 fails 4 < 3
     * in the first section, sets index to 3, then maps to element 4-3-1 = 0 of the second. A
     * position past the end returns null.
     */
    public Type getItem(int position) {
        int headerOffset = headers.size() > 0 ? 1 : 0;
        int index = 0;
        for (int i = 0; i < sections.size(); i++) {
            if (position < index + sections.get(i).size() + headerOffset) {
                return sections.get(i).get(position - index - headerOffset);
            }
            index += sections.get(i).size() + headerOffset;
        }
        return null;
    }

    @Override
    public int getItemCount() {
        // One slot per header plus all items; e.g. 2 headers and 2+3 items make 7.
        int count = headers.size();
        for (int i = 0; i < sections.size(); i++) {
            count += sections.get(i).size();
        }
        return count;
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public int getItemViewType(int position) {
        if (headers.size() == 0) {
            return VIEW_TYPE_ITEM;
        }

        int index = 0;
        for (int i = 0; i < sections.size(); i++) {
            if (position == index) {
                return VIEW_TYPE_HEADER;
            }
            index += sections.get(i).size() + 1;

        }
        return VIEW_TYPE_ITEM;
    }


    /**
     * Items get the adapter as click listener and their Type as tag, so outside listeners find the
     * item through the view's tag.
     */
    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        if (getItemViewType(position) == VIEW_TYPE_HEADER) {
            holder.label.setText(getHeaderResId(position));
        } else {
            Type type = getItem(position);
            holder.label.setText(type.getTypeName());
            holder.itemView.setOnClickListener(AdditionalFieldListAdapter.this);
            holder.itemView.setOnLongClickListener(AdditionalFieldListAdapter.this);
            holder.itemView.setTag(type);
        }
    }

    @Override
    public void onClick(View view) {
        if (itemClickListener != null) {
            itemClickListener.onClick(view);
        }

    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Headers and items use different layouts, chosen by the view type from getItemViewType.
        if (viewType == VIEW_TYPE_HEADER) {
            return new ItemViewHolder(
                    LayoutInflater.from(parent.getContext()).inflate(R.layout.simple_list_item_label, parent, false),
                    viewType);
        } else {
            return new ItemViewHolder(
                    LayoutInflater.from(parent.getContext()).inflate(R.layout.simple_list_item_custom_field, parent, false),
                    viewType);
        }
    }

    @Override
    public boolean onLongClick(View view) {
        if (itemLongClickListener != null) {
            itemLongClickListener.onLongClick(view);
        }
        return true;
    }

    @Override
    public void onViewRecycled(ItemViewHolder holder) {
        holder.itemView.setOnClickListener(null);
        holder.itemView.setOnLongClickListener(null);
        holder.itemView.setTag(null);
        super.onViewRecycled(holder);
    }

    /**
     * Keeps the given lists by reference and redraws everything. Throws when headers is non-empty
     * and its count differs from the section count.
     */
    public void setData(@NonNull List<List<? extends Type>> sections, @NonNull List<Integer> headers) {
        if (headers.size() > 0 && sections.size() != headers.size()) throw new IllegalArgumentException();
        this.sections = sections;
        this.headers = headers;
        this.notifyDataSetChanged();
    }

    public void setOnItemClickListener(View.OnClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setOnItemLongClickListener(View.OnLongClickListener itemLongClickListener) {
        this.itemLongClickListener = itemLongClickListener;
    }

    /**
     * Both view types look up the same label id.
     */
    static class ItemViewHolder extends RecyclerView.ViewHolder {
        public TextView label;

        public ItemViewHolder(View itemView, int viewType) {
            super(itemView);
            if (viewType == VIEW_TYPE_HEADER) {
                label = itemView.findViewById(R.id.label);
            } else {
                label = itemView.findViewById(R.id.label);
            }
        }
    }
}
