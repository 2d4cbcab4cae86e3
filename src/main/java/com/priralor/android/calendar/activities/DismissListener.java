/*
 * Neutral button of the items-use-this-category dialog: it only closes the dialog, so nothing is
 * deleted.
 */
package com.priralor.android.calendar.activities;

import android.content.DialogInterface;

class DismissListener implements DialogInterface.OnClickListener {

    final DeleteClickListener owner;

    DismissListener(final DeleteClickListener owner) {
        this.owner = owner;
    }

    public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
    }
}
