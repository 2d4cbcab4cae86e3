/*
 * Cancelable alert whose negative button, labelled with the delete message, runs the caller's
 * listener. The positive button, labelled cancel, and a back-press only close it.
 */
package com.priralor.android.epim_lib.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.priralor.android.epim_lib.R;

public class DeleteDialog extends AlertDialog {
    public DeleteDialog(Context context, DialogInterface.OnClickListener onCancel) {
        // The empty OnCancelListener means cancelling runs no callback.
        super(context, true, new OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
            }

        });

        setButton(DialogInterface.BUTTON_NEGATIVE, context.getText(R.string.fg_message_delete), onCancel);
        setButton(DialogInterface.BUTTON_POSITIVE, context.getText(R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
    }
}
