package com.priralor.android.passwords.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;

import androidx.fragment.app.Fragment;

import com.priralor.android.essentialpim.R;
import com.priralor.android.passwords.fragments.PasswordsListFragment;

/**
 * The passwords of one group (extras "group_id" and "group_name") behind the lock screen. A change
 * made here is reported to the caller with RESULT_OK.
 */
public class GroupPreviewActivity extends LockableActivity implements PasswordsListFragment.OnPasswordsListContentChangedListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("group_name"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // PasswordsListFragment shows and handles the paste item.
        getMenuInflater().inflate(R.menu.pass_group_preview_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onPasswordListContentChanged() {
        setResult(Activity.RESULT_OK);
        Fragment content = getSupportFragmentManager().findFragmentByTag(FRAGMENT_CONTENT_TAG);
        if (content != null) {
            ((PasswordsListFragment) content).updateFragment();
        }
    }

    @Override
    void onLockScreenShown() {
    }

    @Override
    void showContent() {
        Fragment content = getSupportFragmentManager().findFragmentByTag(FRAGMENT_CONTENT_TAG);
        if (content == null) {
            Bundle arguments = new Bundle();
            arguments.putLong(PasswordsListFragment.GROUP_ID, getIntent().getLongExtra("group_id", -1));
            content = new PasswordsListFragment();
            content.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.layout_lockable_container, content, FRAGMENT_CONTENT_TAG)
                    .commit();
        } else {
            getSupportFragmentManager().beginTransaction().show(content).commit();
        }
    }
}
