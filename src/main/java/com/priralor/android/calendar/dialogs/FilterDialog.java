/*
 * Lets the user choose which non-deleted categories are shown in either the calendar or the to-do
 * section, picked by the section argument. Categories are loaded and sorted once, and the list
 * edits copies while the originals stay as loaded for comparison. Checkbox changes and the neutral
 * check-all/uncheck-all button both write into the copies and keep allChecked and the button label
 * in step. OK writes each changed category back through the category repository and then calls the
 * change listener, while cancel drops the edits.
 */
package com.priralor.android.calendar.dialogs;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.database.DBEpimHelper;
import com.priralor.android.essentialpim.models.Category;
import com.priralor.android.essentialpim.specifications.CategoryDeleted;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FilterDialog extends DialogFragment {

    public static final String SECTION = "section";
    public static final int CALENDAR = 0;
    public static final int TODO = 1;

    public interface OnFilterChangeListener {

        void onChange();

    }
    private int section;

    private OnFilterChangeListener changeListener;

    /**
     * Originals as loaded, kept unchanged so OK can spot edits. categories holds copies in the
     * same order, so index i refers to the same category in both lists.
     */
    private List<Category> allCategories;
    private List<Category> categories;
    private CategoryAdapter adapter;

    /**
     * True when every category's flag for the current section is on. It decides whether the
     * neutral button reads check all or uncheck all.
     */
    private boolean allChecked;

    public FilterDialog() {
        // Only non-deleted categories are loaded, then sorted by their index field so rows appear
        // in that order.
        allCategories = DBEpimHelper.getInstance(getContext()).getCategoryRepository().get(
                new CategoryDeleted(false));

        Collections.sort(allCategories, Comparator.comparingInt(Category::getIndex));

        categories = new ArrayList<>(allCategories.size());

        for (Category category : allCategories) {
            // The checkboxes edit these copies, so cancelling leaves the loaded originals and the
            // database as they were.
            categories.add(Category.copy(category));
        }

    }

    public static FilterDialog newInstance(int section) {
        FilterDialog fragment = new FilterDialog();
        Bundle bundle = new Bundle();
        bundle.putInt(SECTION, section);
        fragment.setArguments(bundle);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ListView listView = new ListView(getContext());
        section = getArguments().getInt(SECTION);
        adapter = new CategoryAdapter(getContext(), categories);
        listView.setAdapter(adapter);

        // Starts true and drops to false at the first category whose flag for this section is off.
        // An empty list stays all checked.
        allChecked = true;
        for (Category category :categories) {
            if(section == CALENDAR && !category.getCalendarTaskVisibility()){
                allChecked = false;
                break;
            }else if(section == TODO && !category.getToDoTaskVisibility()){
                allChecked = false;
                break;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The neutral button gets a null listener here and a real one in onStart, so pressing it
        // toggles the boxes without closing the dialog.
        builder.setTitle(R.string.title_filter_dialog)
                .setView(listView)
                .setNeutralButton(allChecked ? R.string.btn_uncheck_all : R.string.btn_check_all, null)
                .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Compares each copy with its original at the same index and writes a row
                        // only when either section flag differs. Both flags are written as 1 or 0,
                        // so turning a category's calendar flag from true to false writes
                        // show_task 0 and repeats its unchanged show_task_todo.
                        for (int i = 0; i < categories.size(); i++) {
                            if (categories.get(i).getCalendarTaskVisibility() !=
                                    allCategories.get(i).getCalendarTaskVisibility() ||
                                    categories.get(i).getToDoTaskVisibility() !=
                                            allCategories.get(i).getToDoTaskVisibility()) {
                                ContentValues values = new ContentValues();
                                values.put("_id", categories.get(i).getId());
                                values.put("show_task",
                                        Integer.valueOf(categories.get(i).getCalendarTaskVisibility() ? 1 : 0));
                                values.put("show_task_todo",
                                        Integer.valueOf(categories.get(i).getToDoTaskVisibility() ? 1 : 0));
                                DBEpimHelper.getInstance(getContext()).getCategoryRepository().update(values);
                            }
                        }
                        // Called after every OK, even when nothing changed and no row was written.
                        if (changeListener != null) {
                            changeListener.onChange();
                        }
                    }
                });
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The buttons exist only once the dialog is shown, so the neutral listener is attached
        // here rather than when the dialog is built.
        AlertDialog dialog = ((AlertDialog) getDialog());

        dialog.getButton(Dialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only the current section's flag is changed. The label is refreshed here, since
                // rebinding may not change any box and so may not fire checkedListener.
                allChecked = !allChecked;
                for (Category category : categories) {
                    if(section == CALENDAR){
                        category.setCalendarTaskVisibility(allChecked);
                    }else if(section == TODO){
                        category.setToDoTaskVisibility(allChecked);
                    }
                }
                adapter.notifyDataSetChanged();
                dialog.getButton(Dialog.BUTTON_NEUTRAL).setText(allChecked ? R.string.btn_uncheck_all : R.string.btn_check_all);
            }

        });
    }

    public void setOnFilterChangeListener(OnFilterChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    private class CategoryAdapter extends ArrayAdapter<Category> {

        public CategoryAdapter(Context context, List<Category> objects) {
            super(context, R.layout.category_item, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Reuses a recycled row when one is offered and inflates category_item otherwise.
            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.category_item, null);
            }

            Category category = getItem(position);

            if (category != null) {
                TextView tvCategory = view.findViewById(R.id.category_item_description);
                CheckBox chbVisible = view.findViewById(R.id.category_item_visible);
                ImageView ivColor = view.findViewById(R.id.category_item_color);

                // The tag is set before setChecked because a recycled row still carries
                // checkedListener, and setChecked may fire it. The listener then updates the
                // category now shown in that row.
                chbVisible.setTag(category);
                tvCategory.setText(category.getText());

                if(section == CALENDAR){
                    chbVisible.setChecked(category.getCalendarTaskVisibility());
                }else if(section == TODO){
                    chbVisible.setChecked(category.getToDoTaskVisibility());
                }
                ivColor.setBackgroundColor(category.getColor());
                chbVisible.setOnCheckedChangeListener(checkedListener);

            }

            return view;
        }

    }

    /**
     * Writes the box state into the tagged category's flag for the current section, then
     * recomputes allChecked. Unchecking makes it false at once, while checking scans all
     * categories. For example, with three categories of which two are on, checking the third
     * yields true and the label becomes uncheck all.
     */
    private CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Category category = (Category) buttonView.getTag();
            if(section == CALENDAR){
                category.setCalendarTaskVisibility(isChecked);
            }else if(section == TODO){
                category.setToDoTaskVisibility(isChecked);
            }
            if (!isChecked) {
                allChecked = false;
            } else {
                allChecked = true;
                if(section == CALENDAR) {
                    for (Category c : categories) {
                        if (!c.getCalendarTaskVisibility()) {
                            allChecked = false;
                            break;
                        }
                    }
                }else if(section == TODO){
                    for (Category c : categories) {
                        if (!c.getToDoTaskVisibility()) {
                            allChecked = false;
                            break;
                        }
                    }
                }
            }
            // The dialog is fetched from the fragment on each change, so it must exist whenever a
            // box changes.
            AlertDialog dialog = ((AlertDialog) getDialog());
            dialog.getButton(Dialog.BUTTON_NEUTRAL).setText(allChecked ? R.string.btn_uncheck_all : R.string.btn_check_all);
        }
    };

}
