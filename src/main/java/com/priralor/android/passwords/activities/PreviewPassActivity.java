package com.priralor.android.passwords.activities;

import androidx.fragment.app.Fragment;

import com.priralor.android.essentialpim.R;
import com.priralor.android.passwords.fragments.PreviewPassFragment;

/**
 * Hosts PreviewPassFragment (extra "password_id") behind the lock screen.
 */
public class PreviewPassActivity extends LockableActivity {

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
