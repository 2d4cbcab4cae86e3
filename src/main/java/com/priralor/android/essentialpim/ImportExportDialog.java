/*
 * Shows the import/export operation list from a resource array and routes the tapped item to the
 * host activity, which must implement ResultListener. Item 0 requests import, item 1 export, and
 * any later item export of everything. External storage state is checked first, and export is also
 * refused on read-only media.
 */
package com.priralor.android.essentialpim;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

public class ImportExportDialog extends DialogFragment implements DialogInterface.OnClickListener {
    /**
     * Set in onAttach from the host activity.
     */
    private ResultListener resultListener;

    public interface ResultListener {
        public void importPressed();
        public void exportPressed(boolean exportAll);
    }

    private boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        // We can at least read the media
        return Environment.MEDIA_MOUNTED_READ_ONLY.equals(state) || Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * True only for read-only media, which allows import but blocks export.
     */
    private boolean isExternalStorageReadOnly() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host without ResultListener fails on attach, with a message naming the activity.
            resultListener = (ResultListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ResultListener");
        }
    }

    /**
     * which is the tapped item's index; for example, index 2 gives exportPressed(true) and index 1
     * gives exportPressed(false).
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (isExternalStorageReadable()) {
            if (which > 0) {
                if (isExternalStorageReadOnly()) {
                    Toast.makeText(getActivity(), R.string.storage_is_readonly, Toast.LENGTH_LONG).show();
                    return;
                }

                resultListener.exportPressed(which > 1);
            } else {
                resultListener.importPressed();
            }
        } else {
            Toast.makeText(getActivity(), R.string.storage_unavailable, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.title_operation)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .setItems(R.array.import_export_operations, this);

        return builder.create();
    }
}
