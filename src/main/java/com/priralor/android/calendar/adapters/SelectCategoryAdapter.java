/*
 * Feeds a category spinner whose list holds every category followed by one extra manage-categories
 * entry. getCount adds one to the category list size, and getDropDownView, getItemId and isEnabled
 * each treat the final position as that entry rather than a category. Category rows show a color
 * swatch and the category text, while the last dropdown row launches CategoriesManagerActivity.
 * setList swaps in a new list and keeps the base adapter's items and the list read here in step.
 */
package com.priralor.android.calendar.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.priralor.android.calendar.activities.CategoriesManagerActivity;
import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.models.Category;

import java.util.List;

public class SelectCategoryAdapter extends ArrayAdapter<Category> {

    /**
     * Source for counts and row content; the constructor passes no items to the base ArrayAdapter,
     * so its own store is filled only through setList.
     */
    private List<Category> categories;
    private Context context;

    class CategoryViewHolder {
        public ImageView colorView;
        public TextView label;
    }

    public SelectCategoryAdapter(Context ctx, List<Category> categories) {
        super(ctx, R.layout.category_spinner_item);
        context = ctx;
        this.categories = categories;
    }

    @Override
    public int getCount() {
        // With three categories the count is 4, and position 3 is the manage entry.
        return categories.size() + 1;
    }

    @Override
    public View getDropDownView(final int position, View convertView, ViewGroup parent) {
        CategoryViewHolder viewHolder;
        View view = convertView;
        if (position == getCount() - 1) {
            // Manage categories
            view = LayoutInflater.from(getContext()).inflate(R.layout.manage_categories_spinner_item, parent, false);
            // This row is never given a tag, so the tag check below never reuses it as a category
            // row; it is inflated anew on each call.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Started for a result with request code 1, so the hosting activity receives
                    // the outcome in its onActivityResult; the cast requires the context to be an
                    // Activity.
                    Intent intent = new Intent(context, CategoriesManagerActivity.class);
                    ((Activity) context).startActivityForResult(intent, 1);
                }
            });
        } else {
            // Category
            if (view == null || view.getTag() == null) {
                // A recycled view without a tag is the manage row, so a fresh category row is
                // inflated instead of casting a missing holder.
                view = LayoutInflater.from(getContext()).inflate(R.layout.dropdown_item_with_image, parent, false);
                viewHolder = new CategoryViewHolder();
                viewHolder.colorView = view.findViewById(R.id.color_image);
                viewHolder.label = view.findViewById(R.id.item_holder);
                view.setTag(viewHolder);
            } else {
                viewHolder = (CategoryViewHolder) view.getTag();
            }
            viewHolder.colorView.setBackgroundColor(categories.get(position).getColor());
            viewHolder.label.setText(categories.get(position).getText());
        }
        return view;
    }


    @Override
    public long getItemId(int position) {
        // The manage entry reports id 0; every other position reports its category's own id.
        return position == getCount() - 1 ? 0 : categories.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CategoryViewHolder viewHolder;
        View view = convertView;
        // Indexes categories directly. Positions past the last category get a blank row.
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.spinner_item_with_image, parent, false);

            viewHolder = new CategoryViewHolder();
            viewHolder.colorView = view.findViewById(R.id.color_image);
            viewHolder.label = view.findViewById(R.id.item_holder);
            view.setTag(viewHolder);
        }
        else {
            viewHolder = (CategoryViewHolder) view.getTag();
        }
        if (position >= categories.size()) {
            viewHolder.colorView.setVisibility(View.GONE);
            viewHolder.label.setText("");
            return view;
        }
        viewHolder.colorView.setBackgroundColor(categories.get(position).getColor());
        viewHolder.label.setText(categories.get(position).getText());
        // A color of 0 hides the swatch. Otherwise the swatch is made visible again, because a
        // recycled view may still be GONE from a blank or colorless row.
        if (categories.get(position).getColor() == 0) {
            viewHolder.colorView.setVisibility(View.GONE);
        } else {
            viewHolder.colorView.setVisibility(View.VISIBLE);
        }

        return view;
    }

    @Override
    public boolean isEnabled(int position) {
        // Keeps the spinner from selecting the manage entry; a tap on it is handled by the click
        // listener set in getDropDownView.
        if (position == getCount() - 1) {
            return false;
        }
        return super.isEnabled(position);
    }

    /**
     * Replaces the base adapter's stored items and the list that getCount and the row views read.
     */
    public void setList(List<Category> objects) {
        if (!isEmpty()) {
            clear();
        }
        for (int i = 0; i < objects.size(); i++) {
            add(objects.get(i));
        }
        this.categories = objects;

        notifyDataSetChanged();
    }
}
