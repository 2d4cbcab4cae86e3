/*
 * The same two-field password dialog, except that it shows the hint field the base constructor
 * hid, so a hint can be entered.
 */
package com.priralor.android.essentialpim.dialogs;

import android.content.Context;
import android.view.View;

public class ChangePasswordWithHintDialog extends ChangePasswordDialog {

    public ChangePasswordWithHintDialog(Context context, final OnValidateListener valListener, OnClickListener exitListener) {
        super(context, valListener, exitListener);
        mPasswordHintEdit.setVisibility(View.VISIBLE);
    }

}
