/*
 * Shows a titled, button-less dialog with two rows for moving a repeating item: only this
 * occurrence at position 0 and all occurrences at position 1. The choice reaches the caller only
 * through the listener passed to setOnItemClickListener, which receives that row position.
 */
package com.priralor.android.calendar.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.priralor.android.essentialpim.R;

public class MoveTaskFromSeriesDialog extends AlertDialog {

    private ListView listView;

    public MoveTaskFromSeriesDialog(Context context) {
        super(context, true, new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

            }
        });

        String[] items = new String[] {
                context.getString(R.string.series_only_this_occurrence),
                context.getString(R.string.series_all_occurrences)
        };
        listView = new ListView(context);
        listView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, android.R.id.text1, items));

        setTitle(R.string.title_move_task_from_series_dialog);
        setView(listView);

    }

    /**
     * Without a listener, tapping a row does nothing, though the dialog can still be cancelled.
     */
    public void setOnItemClickListener(AdapterView.OnItemClickListener itemClickListener) {
        listView.setOnItemClickListener(itemClickListener);
    }

}
