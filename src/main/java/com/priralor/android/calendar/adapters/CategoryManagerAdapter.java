/*
 * Backs a reorderable category list in which each row shows a color swatch, the category name and
 * a menu button, and the stored default category gets a suffix label. The default id is read from
 * the epim_preference shared preferences in the constructor and again on each
 * notifyDataSetChanged, so changing the default and then notifying updates the labels. One shared
 * click listener opens a popup menu and hands its item clicks, along with the row's category, to
 * the registered OnMenuItemClickListener. swap exchanges two entries in the in-memory list and
 * writes their new positions through the category repository.
 */
package com.priralor.android.calendar.adapters;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import com.priralor.android.epim_lib.SwapListView;
import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.database.DBEpimHelper;
import com.priralor.android.essentialpim.database.repository.CategoryRepository;
import com.priralor.android.essentialpim.models.Category;

import java.util.List;

/**
 * Lists categories for reordering and per-item menus. getCount, getItem and swap use the list
 * passed to the constructor or to setList, and swap reorders that list in place.
 */
public class CategoryManagerAdapter extends ArrayAdapter<Category> implements SwapListView.SwapElement {
    private Context context;
    private List<Category> categories;
    private int textColor;
    private CategoryRepository categoryRepository;
    private OnMenuItemClickListener menuItemClickListener;
    /**
     * -1 when no default has been stored; compared with equals against category ids.
     */
    private Long defaultCategoryId;

    /**
     * One listener serves every row: it takes its category from the button tag set in getView and
     * rereads the default id on each tap.
     */
    private View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            final Category category = (Category) view.getTag();
            Long defaultCatId = CategoryManagerAdapter.this.context.getSharedPreferences("epim_preference", 0).
                    getLong("epim_pref_key_default_category_id", -1L);

            PopupMenu popupMenu = new PopupMenu(getContext(), view);
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    // With no listener registered the menu click is reported as not handled.
                    if (menuItemClickListener != null) {
                        return menuItemClickListener.onMenuItemClick(menuItem, category);
                    } else {
                        return false;
                    }
                }
            });

            MenuInflater menuInflater = popupMenu.getMenuInflater();
            menuInflater.inflate(R.menu.category_popup_menu, popupMenu.getMenu());
            if (defaultCatId.equals(category.getId())) {
                popupMenu.getMenu().findItem(R.id.default_category).setTitle(R.string.category_set_as_default);
            }
            popupMenu.show();
        }
    };

    public CategoryManagerAdapter(Context context, List<Category> categories) {
        super(context, R.layout.select_category_listitem);
        this.context = context;
        this.categories = categories;
        // The color of this theme attribute, or black when it does not resolve, is applied to the
        // name of each newly inflated row.
        int[] attrs = new int[] {2130968615};
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs);
        textColor = typedArray.getColor(0, Color.BLACK);
        typedArray.recycle();
        this.categoryRepository = DBEpimHelper.getInstance(context).getCategoryRepository();
        defaultCategoryId = context.getSharedPreferences("epim_preference", 0).getLong("epim_pref_key_default_category_id", -1L);
    }

    @Override
    public int getCount() {
        return categories.size();
    }

    @Override
    public Category getItem(int position) {
        return categories.get(position);
    }

    @Override
    public long getItemId(int position) {
        return categories.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final CategoryItemHolder categoryItemHolder;
        // New rows are inflated and their child views cached in a holder stored as the view tag;
        // recycled rows reuse that holder, so textColor is applied only at inflation.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.select_category_listitem, parent, false);
            categoryItemHolder = new CategoryItemHolder();

            categoryItemHolder.colorView = convertView.findViewById(R.id.view_category);
            categoryItemHolder.textView = convertView.findViewById(R.id.category_name);
            categoryItemHolder.textView.setTextColor(textColor);
            categoryItemHolder.menuButton = convertView.findViewById(R.id.category_menu_button);

            convertView.setTag(categoryItemHolder);
        } else {
            categoryItemHolder = ((CategoryItemHolder) convertView.getTag());
        }

        categoryItemHolder.colorView.setBackgroundColor(categories.get(position).getColor());

        // The default category gets a " (…)" suffix from default_label. The color span starts at
        // the name's length, so only the suffix is recolored, shifted by 0x888888 away from the
        // text color.
        if (categories.get(position).getId().equals(defaultCategoryId)) {

            SpannableString string = new SpannableString(categories.get(position).getText() +
                    " (" + context.getString(R.string.default_label) + ")");

            int color = categoryItemHolder.textView.getTextColors().getDefaultColor();

            if (color > Color.GRAY) {
                color -= 0x888888;
            } else {
                color += 0x888888;
            }
            string.setSpan(new ForegroundColorSpan(color), categories.get(position).getText().length(), string.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            categoryItemHolder.textView.setText(string);

        } else {

            categoryItemHolder.textView.setText(categories.get(position).getText());
        }

        // A category color of 0 hides the swatch.
        if (categories.get(position).getColor() == 0) {
            categoryItemHolder.colorView.setVisibility(View.GONE);
        } else {
            categoryItemHolder.colorView.setVisibility(View.VISIBLE);
        }

        categoryItemHolder.menuButton.setOnClickListener(menuClickListener);
        // The listener and the tag are set on every bind because a reused button may now belong to
        // a different category.
        categoryItemHolder.menuButton.setTag(categories.get(position));

        return convertView;
    }

    @Override
    public void notifyDataSetChanged() {
        // Rereads the default id so that the rows redrawn by this notification show the current
        // default.
        defaultCategoryId = context.getSharedPreferences("epim_preference", 0).getLong("epim_pref_key_default_category_id", -1L);
        super.notifyDataSetChanged();
    }

    public void setList(List<Category> list) {
        // The ArrayAdapter's own storage is refilled as well, but getCount, getItem and getItemId
        // read categories, which then refers to the given list itself. Each clear and add may also
        // notify on its own if notify-on-change is enabled.
        if (!isEmpty()) {
            clear();
        }
        for (int i = 0; i < list.size(); i++) {
            add(list.get(i));
        }
        this.categories = list;
        notifyDataSetChanged();
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.menuItemClickListener = listener;
    }

    @Override
    public void swap(int first, int second, int direction) {
        int index1, index2;
        // Direction 0 moves category1 into position second, and any other direction increments
        // category2's index and moves category2 into position first. Example, direction 0 with
        // indexes 5 and 6: category1 gets 6, category2 gets 5, and category1 moves from position
        // first to position second.
        Category category1 = getItem(first);
        Category category2 = getItem(second);
        index1 = category1.getIndex();
        index2 = category2.getIndex();

        category1.setIndex(category2.getIndex());
        if (direction == 0) {
            category2.setIndex(category2.getIndex() - 1);
            categories.remove(category1);
            categories.add(second, category1);
        } else {
            category2.setIndex(category2.getIndex() + 1);
            categories.remove(category2);
            categories.add(first, category2);
        }

        // Both changes are persisted: category1 is moved from its old index to category2's old
        // index, then category2's new index is stored, and only after that is the list redrawn.
        categoryRepository.moveCategory(category1.getId(), index1, index2);
        categoryRepository.updateCategoryPosition(category2.getId(), category2.getIndex());

        notifyDataSetChanged();
    }

    class CategoryItemHolder {
        public ImageView colorView;
        public TextView textView;
        public ImageView menuButton;
    }

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem menuItem, Category category);
    }
}
