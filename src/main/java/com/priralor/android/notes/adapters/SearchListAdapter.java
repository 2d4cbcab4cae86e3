/*
 * Array adapter that shows search results as note rows. It hands view creation and binding to a
 * NoteViewUiManager and passes itself as the selection source, so rows of selected notes are
 * greyed. Each row keeps its holder as its tag, and recycled rows get that holder back. The
 * selection is a caller-supplied list that selectAll and selectNone change in place. Both redraw
 * the list and report the selection and all items to the optional listener.
 */
package com.priralor.android.notes.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;

import com.priralor.android.essentialpim.MultipleSelection;
import com.priralor.android.essentialpim.OnSelectionChangeListener;
import com.priralor.android.essentialpim.R;
import com.priralor.android.notes.models.Note;

import java.util.List;

public class SearchListAdapter extends ArrayAdapter<Note> implements MultipleSelection<Note> {
    private OnSelectionChangeListener<Note> selectionListener;
    /**
     * The same list given to the superclass; getCount, getItemId and getView read it directly.
     */
    private List<Note> items;
    private Context context;
    private NoteViewUiManager uiManager;
    public List<Note> selectedItem;

    public SearchListAdapter(Context context, List<Note> objects, List<Note> selected) {
        super(context, R.layout.note_tree_row, objects);
        this.context = context;
        this.items = objects;
        this.selectedItem = selected;
        // The manager reads the preview preference once here, so rows bind with the line count
        // current when the adapter was built.
        uiManager = new NoteViewUiManager(context, this);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // The item id is the note's own id, not its position.
        return items.get(position).getId();
    }

    @Override
    public List<Note> getSelected() {
        return selectedItem;
    }

    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {

        Note item = items.get(position);
        View view;
        final int viewType = getItemViewType(position);
        NoteViewHolder holder;
        // A new row stores its holder as its tag so a later convertView can be cast back to
        // NoteViewHolder.
        if (convertView == null) {
            holder = uiManager.onCreateViewHolder(parent, viewType);
            view = holder.itemView;
            view.setTag(holder);
        } else {
            holder = (NoteViewHolder) convertView.getTag();
            view = convertView;
        }

        // Binding runs for new and recycled rows alike, so every view state is set anew each time.
        uiManager.onBindViewHolder(holder, item, position);
        return view;
    }

    @Override
    public void selectAll() {
        selectedItem.clear();
        selectedItem.addAll(items);
        notifyDataSetChanged();
        if (selectionListener != null) selectionListener.onSelectChange(selectedItem, items);
    }

    @Override
    public void selectNone() {
        selectedItem.clear();
        notifyDataSetChanged();
        if (selectionListener != null) selectionListener.onSelectChange(selectedItem, items);
    }

    public void setOnSelectionChangeListener(OnSelectionChangeListener listener) {
        selectionListener = listener;
    }

    /**
     * Replaces the selection reference and notifies the listener; it does not redraw the list.
     */
    @Override
    public void setSelected(List<Note> list) {
        selectedItem = list;
        if (selectionListener != null) selectionListener.onSelectChange(list, items);
    }
}
