/*
 * Feeds a spinner with a list of types, hiding types whose ids were already chosen elsewhere while
 * still showing the one currently selected. Two extra rows follow the visible types: a separator
 * and an "add new" row, which getItem and getItemId report as null and 0. The hiding is done once
 * in the constructor and again by TypeFilter, which reads a comma-separated id list. TypeFilter
 * copies the source list under lock on the filter thread, and publishResults then replaces
 * visibleTypes on the UI thread. setTypes only swaps the source list, which takes effect on the
 * next filter pass.
 */
package com.priralor.android.contacts.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.priralor.android.essentialpim.R;

import com.priralor.android.contacts.models.types.Type;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class SelectTypeAdapter extends ArrayAdapter<Type> implements SpinnerAdapter {

    /**
     * Guards types and selectedId between the UI thread and the filter thread.
     */
    private final Object lock = new Object();
    private List<? extends Type> types;
    private ArrayList<Type> visibleTypes;
    private LayoutInflater inflater;

    /**
     * -1 until a selection is given.
     */
    private long selectedId = -1;

    public TypeFilter filter;

    public SelectTypeAdapter(Context context, List<? extends Type> types) {
        super(context, R.layout.spinner_layout);
        setDropDownViewResource(R.layout.dropdown_item_layout);
        inflater = LayoutInflater.from(getContext());
        this.types = types;
        this.visibleTypes = new ArrayList<>(types);
    }

    /**
     * Skips a type when its id is in selectedIds, unless it is selectedItemId. For example, ids 1,
     * 2 and 3 with selectedIds {1, 2} and selectedItemId 2 leave types 2 and 3 visible.
     */
    public SelectTypeAdapter(Context context, List<? extends Type> types, TreeSet<Long> selectedIds, long selectedItemId) {
        super(context, R.layout.spinner_layout);
        setDropDownViewResource(R.layout.dropdown_item_layout);
        inflater = LayoutInflater.from(getContext());
        this.types = types;
        this.selectedId = selectedItemId;
        if (selectedIds != null && selectedIds.size() > 0) {
            visibleTypes = new ArrayList<>(types.size()-selectedIds.size());
            for (int i =  0; i < types.size(); i++) {

                if (selectedIds.contains(types.get(i).getId())) {
                    if (selectedItemId != types.get(i).getId()) {
                        continue;
                    }
                }

                visibleTypes.add(types.get(i));
            }
        } else {
            visibleTypes = new ArrayList<>(types);
        }
    }

    /**
     * Forgetting the last constraint makes the next pass with the same constraint recompute rather
     * than return unchanged.
     */
    public void clearFilter () {
        if (filter != null)
            filter.resetLastConstraint();
    }

    @Override
    public int getCount() {
        if (visibleTypes == null) {
            return 0;
        }
        // Two rows are added for the separator and the "add new" row.
        return visibleTypes.size() + 2;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View rv;
        // The last two positions map to the separator and then the "add new" row; every other
        // position shows a type name.
        if (position < getCount() - 2) {
            rv = inflater.inflate(R.layout.dropdown_item_layout, parent, false);
            ((TextView) rv.findViewById(android.R.id.text1)).setText(visibleTypes.get(position).getTypeName());
        } else if( position == getCount() - 2 ) { // horizontal line
            rv = inflater.inflate(R.layout.separator_layout, parent, false);
        } else { // add new item
            rv = inflater.inflate(R.layout.type_add_new_item_layout, parent, false);
        }

        return rv;
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new TypeFilter();
        }
        return filter;
    }

    @Override
    public Type getItem(int position) {
        if (position >= visibleTypes.size()) {
            return null;
        }
        return visibleTypes.get(position);
    }

    @Override
    public long getItemId(int position) {
        if (position >= visibleTypes.size()) {
            return 0;
        }

        return visibleTypes.get(position).getId();
    }

    /**
     * Returns 0 when no visible type has the id, so an unknown id selects the first row.
     */
    public int getItemPosition(long id) {
        for (int i = 0; i < visibleTypes.size(); i++) {
            if (visibleTypes.get(i).getId() == id) {
                return i;
            }
        }
        return 0;
    }

    public long getSelectedID() {
        return selectedId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.spinner_layout, parent, false);
        }
        // For the two extra positions the view's text is left as it was.
        if (position < visibleTypes.size())
            ((TextView) convertView.findViewById(android.R.id.text1)).setText(visibleTypes.get(position).getTypeName());
        return convertView;
    }

    @Override
    public boolean isEmpty() {
        return visibleTypes == null || visibleTypes.size() == 0;
    }

    public void setSelectedID(long id) {
        synchronized (lock) {
            selectedId = id;
        }
    }

    /**
     * visibleTypes is left as it is until the filter runs again.
     */
    public void setTypes(List<? extends Type> types) {
        synchronized (lock) {
            this.types = types;
        }
    }

    /**
     * The constraint is a comma-separated list of type ids chosen elsewhere, such as "1,2". Each
     * non-empty part must parse as a long; an empty constraint hides nothing.
     */
    private class TypeFilter extends Filter {

        private String lastConstraint;

        public void resetLastConstraint() {
            lastConstraint = null;
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Trailing empty parts are dropped by split, so "3,5," gives two parts, and an empty
            // constraint gives one empty part.
            String[] stringIds = ((String) constraint).split(",");
            ArrayList<Type> base;
            synchronized (lock) {
                base = new ArrayList<>(types);
            }

            // Returns unchanged, with count -1, when the constraint repeats and the hidden count
            // matches the constraint. The check is hidden + 1 == parts, since the selected id
            // stays visible. For example, with 6 types, 5 visible and "3,5" where 5 is selected: 6
            // - 5 + 1 = 2 parts.
            if (lastConstraint != null && lastConstraint.equals(constraint) && base.size() - visibleTypes.size() + 1 == stringIds.length) {
                FilterResults results = new FilterResults();
                results.values = new ArrayList<Type>();
                results.count = -1;
                return results;
            }

            lastConstraint = (String) constraint;
            TreeSet<Long> ids = new TreeSet<>();
            for (String id : stringIds)
                if (!id.isEmpty())
                    ids.add(Long.valueOf(id));

            FilterResults results = new FilterResults();

            if (ids.size() > 0) {
                ArrayList<Type> values = new ArrayList<>();

                for (int i = 0; i < base.size(); i++) {
                    // Ids in the constraint are hidden, except the one currently selected.
                    if (ids.contains(base.get(i).getId())) {
                        if (base.get(i).getId() == selectedId) {
                            values.add(base.get(i));
                        }
                    } else {
                        values.add(base.get(i));
                    }
                }

                results.values = values;
                results.count = values.size();
            } else {
                results.values = new ArrayList<>(base);
                results.count = types.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread. A positive count refreshes the list and zero invalidates it;
            // -1 (a repeated constraint) keeps the list as it is.
            if (results.count == -1) return;
            // A zero count still replaces the list, so an empty result clears the visible types
            // before the invalidate.
            visibleTypes =(ArrayList<Type>) results.values;
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }

    }

}
