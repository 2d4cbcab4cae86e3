/*
 * Offers import or export from a list. Position 0 asks the listener to import. Later positions
 * require writable external storage and then open a second dialog asking for a file name. The name
 * goes to exportPressed, with withPwd true only for positions above 1. Storage must be mounted for
 * either action, and read-only storage blocks only export.
 */
package com.priralor.android.passwords.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.priralor.android.essentialpim.R;

@SuppressLint("ValidFragment")
public class ImportExportDialog extends DialogFragment implements DialogInterface.OnClickListener {
    public interface ResultListener {
        void importPressed();

        void exportPressed(String fileName, boolean withPwd);
    }

    private ResultListener resultListener;

    public ImportExportDialog(ResultListener resultListener) {
        this.resultListener = resultListener;
    }

    private boolean isStorageAvailable() {
        String state = Environment.getExternalStorageState();
        // True for read-write or read-only mounts; both allow import.
        return Environment.MEDIA_MOUNTED_READ_ONLY.equals(state) || Environment.MEDIA_MOUNTED.equals(state);
    }

    private boolean isStorageReadOnly() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    @Override
    public Dialog onCreateDialog(Bundle saveInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.import_export)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .setItems(R.array.import_export, this);
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, final int which) {
        if (!isStorageAvailable()) {
            Toast.makeText(getActivity(), R.string.storage_not_available, Toast.LENGTH_LONG).show();
            return;
        }

        // Position 0 is import; any higher position is an export variant.
        if(which > 0) {
            if(isStorageReadOnly()) {
                Toast.makeText(getActivity(), R.string.storage_readonly, Toast.LENGTH_LONG).show();
                return;
            }

            LayoutInflater li = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            View view = li.inflate(R.layout.dialog_export_name, null);
            final EditText input = (EditText) view.findViewById(R.id.editText);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // The positive listener is attached after show() because getButton only returns the
            // button once the dialog is shown.
            builder.setMessage(R.string.enter_name)
                    .setView(view)
                    .setPositiveButton(R.string.export, null)
                    .setNegativeButton(R.string.cancel, null);

            final AlertDialog d = builder.create();
            // Opens the keyboard and resizes the layout so the name field stays visible.
            d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                    | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            d.show();

            d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String path = input.getText().toString();
                    if (resultListener != null) {
                        // The text is passed as typed, even if empty; position 1 gives withPwd
                        // false, position 2 gives true.
                        resultListener.exportPressed(path, which > 1);
                    }
                    // A listener set directly on the button replaces the dialog's own click
                    // handling, so it must dismiss the dialog itself.
                    d.dismiss();
                }
            });


        } else {
            if (resultListener != null) {
                resultListener.importPressed();
            }
        }
    }
}
