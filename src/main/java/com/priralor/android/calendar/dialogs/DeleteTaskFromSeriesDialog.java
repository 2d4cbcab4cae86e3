/*
 * Builds a titled dialog that asks which occurrences of a repeating item to delete, with three
 * single-choice rows: only this one, this and the following, or all. The caller's click listener
 * is tied to the button labelled OK, and it reads the choice through getCheckedItemPosition. That
 * position lines up with DELETE_APPOINTMENT, DELETE_FUTURE_APPOINTMENT and DELETE_SERIES. A
 * freshly created dialog starts with the first row checked.
 */
package com.priralor.android.calendar.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.priralor.android.essentialpim.R;

public class DeleteTaskFromSeriesDialog extends AlertDialog {

    /**
     * Each constant equals the row position of its option in the items array, so a checked
     * position of 1 means this and the following occurrences.
     */
    public static int DELETE_APPOINTMENT = 0;
    public static int DELETE_FUTURE_APPOINTMENT = 1;
    public static int DELETE_SERIES = 2;

    private ListView listView;

    public DeleteTaskFromSeriesDialog(Context context, DialogInterface.OnClickListener clickListener) {
        super(context, true, new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

            }
        });

        final Context dialogContext = context;
        String[] items = new String[] {
                dialogContext.getString(R.string.series_only_this_occurrence),
                dialogContext.getString(R.string.series_this_and_following),
                dialogContext.getString(R.string.series_all_occurrences)
        };
        listView = new ListView(context);
        listView.setAdapter(new ArrayAdapter<String>(dialogContext, android.R.layout.simple_list_item_single_choice, android.R.id.text1, items));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });

        setTitle(R.string.title_delete_task_from_series_dialog);
        setView(listView);
        // The caller's listener sits in the negative slot, which carries the OK label. The
        // positive slot carries the Cancel label and only lets the dialog close.
        setButton(AlertDialog.BUTTON_NEGATIVE, dialogContext.getText(R.string.btn_ok), clickListener);
        setButton(AlertDialog.BUTTON_POSITIVE, dialogContext.getText(R.string.btn_cancel), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // nothing to do - the dialog closes by itself
            }
        });

    }

    /**
     * Returns the ListView's checked row. Choice mode is only set in onCreate, so before the
     * dialog is created this reports ListView.INVALID_POSITION.
     */
    public int getCheckedItemPosition() {
        return listView.getCheckedItemPosition();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // select the first option initially
        if (savedInstanceState == null) {
            listView.setItemChecked(0, true);
        }
    }

}
