/*
 * Backs a spinner of types that hides types already chosen elsewhere but keeps the one currently
 * selected. The visible list, filteredTypes, is built either by the four-argument constructor or
 * by SelectTypeFilter from a comma-separated id string. Every count, item and view method reads
 * that list rather than ArrayAdapter's own storage. The drop-down shows two extra rows after the
 * types: an add row and a manage row. setTypes shares a lock with the filter's copy of types, and
 * a new types list only appears after the next filtering pass.
 */
package com.priralor.android.passwords.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.priralor.android.contacts.models.types.Type;

import com.priralor.android.essentialpim.R;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class SelectTypeAdapter extends ArrayAdapter<Type> implements SpinnerAdapter {
    private final Object lock = new Object();
    private LayoutInflater inflater;
    private ArrayList<Type> filteredTypes;
    private List<? extends Type> types;
    /**
     * Stays -1 until set; a type whose id equals it survives both the constructor's exclusion and
     * the filter's.
     */
    private long selectedId = -1;
    /**
     * Created lazily by getFilter, so clearFilter does nothing before the first getFilter call.
     */
    public SelectTypeFilter filter;

    public SelectTypeAdapter(Context context, List<? extends Type> types) {
        super(context, R.layout.type_spinner_item);

        this.setDropDownViewResource(R.layout.type_spinner_dropdown_item);
        inflater = LayoutInflater.from(getContext());
        this.types = types;
        // A copy, so later filtering replaces this list without touching the caller's list.
        filteredTypes = new ArrayList<Type>(types);
    }

    public SelectTypeAdapter(Context context, List<? extends Type> types, TreeSet<Long> selected, long selectedID) {
        super(context, R.layout.type_spinner_item);

        this.setDropDownViewResource(R.layout.type_spinner_dropdown_item);
        inflater = LayoutInflater.from(getContext());
        this.types = types;
        this.selectedId = selectedID;
        if (selected != null && selected.size() > 0) {
            filteredTypes = new ArrayList<Type>(types.size() - selected.size());
            for (int i = 0; i < types.size(); i++) {
                // Skips types already taken, except the one this spinner holds; for example, types
                // 1, 2, 3 with selected {2, 3} and selectedID 3 leave 1 and 3.
                if (selected.contains(types.get(i).getId()) && selectedID != types.get(i).getId()) {
                    continue;
                }
                filteredTypes.add(types.get(i));
            }
        } else {
            filteredTypes = new ArrayList<Type>(types);
        }
    }

    public void clearFilter(){
        if(filter != null){
            filter.resetLastConstraint();
        }
    }

    @Override
    public View getDropDownView(int position,
                                View convertView,
                                ViewGroup parent){
        View view;

        // Because getCount adds two, positions below size are types, position size is the add row
        // and size + 1 is the manage row. Each call inflates a fresh view since the rows use
        // different layouts and convertView is not reused.
        if(position < getCount() - 2){
            view = inflater.inflate(R.layout.type_spinner_dropdown_item, parent, false);

            TextView text = view.findViewById(android.R.id.text1);

            text.setText(filteredTypes.get(position).getTypeName());
        }
        else if(position == getCount() - 2){
            view = inflater.inflate(R.layout.type_spinner_add_row, parent, false);
        } else {
            view = inflater.inflate(R.layout.type_spinner_manage_row, parent, false);
        }

        return view;
    }

    @Override
    public int getCount() {
        if(filteredTypes == null){
            return 0;
        }

        // The two extra slots are the add and manage rows; isEmpty still looks only at the types.
        return filteredTypes.size() + 2;
    }

    @Override
    public Filter getFilter() {
        if(filter == null){
            filter = new SelectTypeFilter();
        }

        return filter;
    }

    @Override
    public Type getItem(int pos) {
        // The add and manage positions have no Type, so they give null here and 0 from getItemId.
        if(pos >= filteredTypes.size()){
            return null;
        }

        return filteredTypes.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        if(pos >= filteredTypes.size()){
            return 0;
        }

        return filteredTypes.get(pos).getId();
    }

    public int getItemPosition(long categoryId) {
        // Falls back to 0 when no type has the id, which looks the same as a match at the first
        // position.
        int pos = 0;

        for (int i = 0; i < filteredTypes.size(); i++) {
            if (filteredTypes.get(i).getId() == categoryId) {
                pos = i;
                break;
            }
        }

        return pos;
    }

    public long getSelectedID() {
        return selectedId;
    }

    @Override
    public View getView(int position,
                        View convertView,
                        ViewGroup parent) {

        // convertView is reused; for positions past the types its text is left as it was.
        if(convertView == null){
            convertView = inflater.inflate(R.layout.type_spinner_item, parent, false);
        }

        if( position < filteredTypes.size()){
            TextView text = convertView.findViewById(android.R.id.text1);
            text.setText(filteredTypes.get(position).getTypeName());
        }
        return convertView;
    }

    @Override
    public boolean isEmpty() {
        return filteredTypes == null || filteredTypes.size() == 0;
    }

    public void setSelectedID(long id) {
        synchronized (lock){
            selectedId = id;
        }
    }

    public void setTypes(List<? extends Type> types) {
        synchronized (lock) {
            // Only the source list changes; filteredTypes and the display keep their contents
            // until performFiltering runs again.
            this.types = types;
        }
    }

    private class SelectTypeFilter extends Filter {

        private String lastConstraint;

        public void resetLastConstraint(){
            lastConstraint = null;
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // The constraint is a comma-separated list of type ids; each token goes through
            // Long.valueOf, so it must parse as a number.
            String sConstraint = (String)constraint;
            String[] categoriesString = sConstraint.split(",");
            ArrayList<Type> dataCopy;

            // Filter runs performFiltering on a worker thread, so types is copied under the same
            // lock that setTypes takes.
            synchronized (lock) {
                dataCopy = new ArrayList<Type>(types);
            }

            // Shortcut for a repeated constraint. If exactly one of its ids is still shown, count
            // -1 is returned with the current list. Example: 5 types, constraint "2,3,7", 3 shown
            // gives 5 - 3 + 1 = 3 tokens.
            if (lastConstraint != null && lastConstraint.equals(constraint)) {
                if (dataCopy.size() - filteredTypes.size() + 1 == categoriesString.length) {
                    FilterResults result = new FilterResults();

                    result.values = filteredTypes;
                    result.count = -1;

                    return result;
                }
            }

            // Remembered so the same constraint next time can take the shortcut; clearFilter drops
            // it to force a full pass.
            lastConstraint = sConstraint;

            TreeSet<Long> categoriesId = new TreeSet<Long>();
            for(String currentCategory: categoriesString){
                categoriesId.add(Long.valueOf(currentCategory));
            }

            FilterResults results = new FilterResults();

            if(categoriesId.size() > 0){
                ArrayList<Type> values = new ArrayList<Type>();

                // Keeps types not named in the constraint plus the selected type; for example, ids
                // 1 to 4 with constraint "2,3" and selectedId 3 give 1, 3 and 4.
                for(int i = 0; i < dataCopy.size(); i++){
                    if (!categoriesId.contains(dataCopy.get(i).getId())) {
                        values.add(dataCopy.get(i));
                    } else if (dataCopy.get(i).getId() == selectedId) {
                        values.add(dataCopy.get(i));
                    }
                }

                results.values = values;
                results.count = values.size();
            }
            else{
                results.values = new ArrayList<Type>(dataCopy);
                results.count = types.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The -1 shortcut keeps the list as it is; a count of 0 invalidates the adapter
            // instead of refreshing it.
            if (results.count == -1) return;
            // Replaces the list that every getter reads; Filter calls publishResults on the UI
            // thread.
            filteredTypes = (ArrayList<Type>)results.values;
            if(results.count > 0){
                notifyDataSetChanged();
            }
            else{
                notifyDataSetInvalidated();
            }
        }
    }
}
