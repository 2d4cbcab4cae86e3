package com.priralor.android.passwords.activities;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.priralor.android.essentialpim.R;
import com.priralor.android.passwords.fragments.SearchFragment;

/**
 * Hosts SearchFragment behind the lock screen. It is started with ACTION_SEARCH and the query
 * (or the extra "search_by_tag"); a new search reaching the running screen is handed to the
 * fragment.
 */
public class SearchActivity extends LockableActivity {

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        Fragment content = getSupportFragmentManager().findFragmentByTag(FRAGMENT_CONTENT_TAG);
        if (content != null) {
            ((SearchFragment) content).doSearchQuery(intent);
        }
    }

    @Override
    void onLockScreenShown() {
    }

    @Override
    void showContent() {
        Fragment content = getSupportFragmentManager().findFragmentByTag(FRAGMENT_CONTENT_TAG);
        if (content == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.layout_lockable_container, new SearchFragment(), FRAGMENT_CONTENT_TAG)
                    .commit();
        } else {
            getSupportFragmentManager().beginTransaction().show(content).commit();
        }
    }
}
