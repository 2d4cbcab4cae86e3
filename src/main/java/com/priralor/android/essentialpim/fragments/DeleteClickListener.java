/*
 * Handles the attachment dialog's delete button by showing a DeleteDialog with the confirmation
 * message. It passes itself to DeleteConfirmListener so the confirm step can reach the fragment
 * and repository held here.
 */
package com.priralor.android.essentialpim.fragments;

import android.app.AlertDialog;
import android.view.View;

import com.priralor.android.epim_lib.dialogs.DeleteDialog;
import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.database.repository.AttachmentRepository;

class DeleteClickListener implements View.OnClickListener {
    /**
     * Package-visible so DeleteConfirmListener can read both fields.
     */
    final AttachmentDialogFragment fragment;
    final AttachmentRepository attachmentRepository;
    DeleteClickListener(final AttachmentDialogFragment fragment, final AttachmentRepository attachmentRepository) {
        this.fragment = fragment;
        this.attachmentRepository = attachmentRepository;
    }
    @Override
    public void onClick(View v) {
        AlertDialog dialog = new DeleteDialog(fragment.getContext(), new DeleteConfirmListener(this));
        dialog.setMessage(fragment.getResources().getString(R.string.message_are_you_sure_to_delete));
        dialog.show();
    }
}
