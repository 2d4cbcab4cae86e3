/*
 * List adapter for task search results that supports multi-selection. Row views are created and
 * bound by a TaskViewUiManager, which gets this adapter as its selection source and reads
 * getSelected() to highlight rows. The selected list is held by reference, so selectAll and
 * selectNone change the caller's list in place. They then repaint the rows and tell the selection
 * listener.
 */
package com.priralor.android.todo.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;

import com.priralor.android.essentialpim.MultipleSelection;
import com.priralor.android.essentialpim.OnSelectionChangeListener;
import com.priralor.android.essentialpim.R;
import com.priralor.android.todo.models.ETask;

import java.util.List;

public class SearchListAdapter extends ArrayAdapter<ETask> implements MultipleSelection<ETask> {
    private TaskViewUiManager taskViewUiManager;
    /**
     * Shared with the caller and with TaskViewUiManager; setSelected replaces it, while selectAll
     * and selectNone mutate it.
     */
    public List<ETask> selectedItem;
    
    private OnSelectionChangeListener<ETask> selectionListener;

    private List<ETask> items;

    public SearchListAdapter(Context context, CompoundButton.OnCheckedChangeListener checkedChangeListener,
                             List<ETask> items, List<ETask> selectedItem) {
        super(context, R.layout.task_list_item, items);
        this.items = items;

        this.selectedItem = selectedItem;
        taskViewUiManager = new TaskViewUiManager(context, this, checkedChangeListener);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // Returns the task's id, so item ids stay tied to tasks rather than to positions.
        return items.get(position).getId();
    }

    @Override
    public List<ETask> getSelected() {
        return selectedItem;
    }

    @Override
    public void setSelected(final List<ETask> selectedItem){
        // Only swaps the list and tells the listener; there is no notifyDataSetChanged here, so
        // rows show the new selection after the next redraw.
        this.selectedItem = selectedItem;
        if (selectionListener != null) {
            selectionListener.onSelectChange(selectedItem, items);
        }
    }

    public void setOnSelectionChangeListener(final OnSelectionChangeListener selectionChangeListener) {
        this.selectionListener = selectionChangeListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ETask task = items.get(position);
        TaskViewHolder holder;
        // The holder travels as the row's tag, so recycled rows skip inflating and looking up
        // child views again.
        if (convertView == null) {
            holder = taskViewUiManager.onCreateViewHolder(parent, getItemViewType(position));
            convertView = holder.itemView;
            convertView.setTag(holder);
        } else {
            holder = (TaskViewHolder) convertView.getTag();
        }
        taskViewUiManager.onBindViewHolder(holder, task, position);

        return convertView;
    }

    @Override
    public void selectAll() {
        selectedItem.clear();
        selectedItem.addAll(items);
        notifyDataSetChanged();
        if (selectionListener != null) {
            selectionListener.onSelectChange(selectedItem, items);
        }
    }

    @Override
    public void selectNone() {
        selectedItem.clear();
        notifyDataSetChanged();
        if (selectionListener != null) {
            selectionListener.onSelectChange(selectedItem, items);
        }
    }
}
