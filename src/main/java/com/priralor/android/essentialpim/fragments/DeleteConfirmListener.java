/*
 * On confirmation, deletes the fragment's attachment through the repository held by
 * DeleteClickListener, notifies the fragment's listener, then closes the attachment dialog.
 */
package com.priralor.android.essentialpim.fragments;

import android.content.DialogInterface;

class DeleteConfirmListener implements DialogInterface.OnClickListener {
    final DeleteClickListener clickListener;
    DeleteConfirmListener(final DeleteClickListener clickListener) {
        this.clickListener = clickListener;
    }
    @Override
    public void onClick(DialogInterface dialog, int id) {
        clickListener.attachmentRepository.delete(clickListener.fragment.attachment);
        // fragment.listener is cleared in onDetach, so this step depends on the fragment still
        // being attached.
        clickListener.fragment.listener.onAttachmentDelete();
        clickListener.fragment.dismiss();
    }
}
