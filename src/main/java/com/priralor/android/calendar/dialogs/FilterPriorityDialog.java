/*
 * Lets the user show or hide tasks by each of five fixed priorities in the calendar or to-do
 * section. Visibility flags are read from that section's shared preferences into an array indexed
 * by priority id. The row checkboxes and the neutral check-all/uncheck-all button edit that array
 * in place. All five flags are written back only when OK is pressed, after which the change
 * listener is called. The adapter holds a typed icon array that onDestroyView recycles.
 */
package com.priralor.android.calendar.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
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
import com.priralor.android.essentialpim.models.Priority;

import java.util.Arrays;
import java.util.List;

public class FilterPriorityDialog extends DialogFragment {

    public static final String SECTION = "section";
    public static final int CALENDAR = 0;
    public static final int TODO = 1;

    public interface OnFilterChangeListener {

        void onChange();

    }

    private int section;

    private OnFilterChangeListener changeListener;

    /**
     * Sets the fixed order of rows in the list. priorityVisible is indexed by each priority's
     * getId, not by this order, so every id must fall within 0 to 4.
     */
    private Priority[] priorities;
    private boolean[] priorityVisible;

    private PriorityAdapter adapter;

    private boolean allChecked;

    public FilterPriorityDialog() {
        priorities = new Priority[] {Priority.HIGHEST, Priority.HIGH, Priority.MEDIUM, Priority.LOW, Priority.LOWEST};
        priorityVisible = new boolean[priorities.length];
    }

    public static FilterPriorityDialog newInstance(int section) {
        FilterPriorityDialog fragment = new FilterPriorityDialog();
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
        SharedPreferences sp;
        if (section==CALENDAR){
            sp = getActivity().getSharedPreferences("calendar_preference", Context.MODE_PRIVATE);
        }else{
            sp = getActivity().getSharedPreferences("todo_preference", Context.MODE_PRIVATE);
        }
        for (Priority priority : priorities) {
            // A missing key counts as visible. For id 2 the key is td_pref_show_priority_2.
            priorityVisible[priority.getId()] = sp.getBoolean("td_pref_show_priority_" + String.valueOf(priority.getId()), true);
        }
        adapter = new PriorityAdapter(getContext(), Arrays.asList(priorities));
        listView.setAdapter(adapter);

        // Starts true and drops to false at the first hidden priority, which sets the neutral
        // button's starting label.
        allChecked = true;
        for (int i = 0; i < priorities.length; i++) {
            if (!priorityVisible[i]) {
                allChecked = false;
                break;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The neutral button's null listener is replaced in onStart so that pressing it does not
        // close the dialog.
        builder.setTitle(R.string.title_priority_filter_dialog)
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
                        SharedPreferences sp;
                        if (section==CALENDAR){
                            sp = getActivity().getSharedPreferences("calendar_preference", Context.MODE_PRIVATE);
                        }else{
                            sp = getActivity().getSharedPreferences("todo_preference", Context.MODE_PRIVATE);
                        }
                        SharedPreferences.Editor editor = sp.edit();
                        // All five keys are written every time, changed or not, and commit writes
                        // them synchronously before the change listener runs.
                        for (int i = 0; i < priorities.length; i++) {
                            editor.putBoolean("td_pref_show_priority_" + String.valueOf(priorities[i].getId()),
                                    priorityVisible[priorities[i].getId()]);
                        }
                        editor.commit();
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

        // The buttons exist only once the dialog is shown, so the neutral handler is attached
        // here.
        AlertDialog dialog = ((AlertDialog) getDialog());

        dialog.getButton(Dialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Sets all five flags to the toggled value and rebinds the rows so each checkbox
                // shows it.
                allChecked = !allChecked;
                for (int i = 0; i < priorityVisible.length; i++) {
                    priorityVisible[i] = allChecked;
                }
                adapter.notifyDataSetChanged();
            }

        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (adapter != null) {
            // The typed array must be recycled after use. Nulling the adapter keeps a later call
            // from recycling it twice, and onCreateDialog builds a fresh adapter with a new array.
            adapter.icons.recycle();
            adapter = null;
        }
    }

    public void setOnFilterChangeListener(OnFilterChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    private class PriorityAdapter extends ArrayAdapter<Priority> {

        /**
         * Labels and icons are indexed by row position, while the checked state is indexed by
         * priority id.
         */
        private String[] labels;
        private TypedArray icons;

        public PriorityAdapter(Context context, List<Priority> objects) {
            super(context, R.layout.category_item, objects);
            labels = context.getResources().getStringArray(R.array.priorities);
            icons = context.getResources().obtainTypedArray(R.array.icons_important);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.priority_item, null);
            }

            Priority priority = getItem(position);

            if (priority != null) {
                TextView tvCategory = view.findViewById(R.id.category_item_description);
                CheckBox chbVisible = view.findViewById(R.id.category_item_visible);
                ImageView ivPriority = view.findViewById(R.id.category_item_color);

                // The tag is set before setChecked because a recycled row still has
                // checkedListener attached, and setChecked may fire it for the priority now in
                // this row.
                chbVisible.setTag(priority);
                tvCategory.setText(labels[position]);
                chbVisible.setChecked(priorityVisible[priority.getId()]);
                // A missing icon entry yields resource id 0.
                ivPriority.setImageResource(icons.getResourceId(position, 0));
                chbVisible.setOnCheckedChangeListener(checkedListener);

            }

            return view;
        }

    }

    /**
     * Stores the box state under the tagged priority's id, then recomputes allChecked. Unchecking
     * makes it false at once, while checking scans all five flags, and the neutral button label is
     * set to match.
     */
    private CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Priority priority = (Priority) buttonView.getTag();
            priorityVisible[priority.getId()] = isChecked;
            if (isChecked) {
                allChecked = true;
                for (int i = 0; i < priorities.length; i++) {
                    if (!priorityVisible[i]) {
                        allChecked = false;
                        break;
                    }
                }
            } else {
                allChecked = false;
            }
            AlertDialog dialog = ((AlertDialog) getDialog());
            dialog.getButton(Dialog.BUTTON_NEUTRAL).setText(allChecked ? R.string.btn_uncheck_all : R.string.btn_check_all);
        }
    };

}
