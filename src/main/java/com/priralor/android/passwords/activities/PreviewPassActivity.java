package com.priralor.android.passwords.activities;

import androidx.fragment.app.Fragment;

import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.fragments.AttachmentDialogFragment;
import com.priralor.android.passwords.fragments.PreviewPassFragment;

/**
 * Hosts PreviewPassFragment (extra "password_id") behind the lock screen. The attachment dialog
 * that the fragment shows reports to this activity, which hands it on to the fragment.
 */
public class PreviewPassActivity extends LockableActivity implements AttachmentDialogFragment.AttachmentDialogListener {

    @Override
    public void onAttachmentDelete() {
        ((PreviewPassFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_CONTENT_TAG)).onAttachmentDelete();
    }

    @Override
    void onLockScreenShown() {
    }

    @Override
    void showContent() {
        Fragment content = getSupportFragmentManager().findFragmentByTag(FRAGMENT_CONTENT_TAG);
        if (content == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.layout_lockable_container, new PreviewPassFragment(), FRAGMENT_CONTENT_TAG)
                    .commit();
        } else {
            getSupportFragmentManager().beginTransaction().show(content).commit();
        }
    }
}
