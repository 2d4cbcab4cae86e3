package com.priralor.android.passwords.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.onegravity.rteditor.RTManager;
import com.onegravity.rteditor.api.RTApi;
import com.onegravity.rteditor.api.RTMediaFactoryImpl;
import com.onegravity.rteditor.api.RTProxyImpl;
import com.priralor.android.essentialpim.ImportAttachmentAsyncTask;
import com.priralor.android.essentialpim.R;
import com.priralor.android.passwords.fragments.PassEditFragment;
import com.priralor.android.passwords.fragments.PassGeneratorFragment.PassGenerator;

/**
 * Hosts PassEditFragment (extras "operation", "password_id", "group_id") behind the lock screen.
 * The editor sits in pass_generator_container, where PassGeneratorFragment replaces it; the
 * generated password waits in generatedPassword until the editor resumes.
 */
public class PassEditActivity extends LockableActivity implements PassGenerator {
    public RTManager rtManager;
    public String generatedPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        rtManager = new RTManager(new RTApi(this, new RTProxyImpl(this), new RTMediaFactoryImpl(this, true)),
                savedInstanceState);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pass_edit);
        mActionBarToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mActionBarToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        rtManager.onSaveInstanceState(outState);
    }

    @Override
    void onLockScreenShown() {
    }

    @Override
    void showContent() {
        Fragment content = getSupportFragmentManager().findFragmentByTag(FRAGMENT_CONTENT_TAG);
        if (content == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.pass_generator_container, new PassEditFragment(), FRAGMENT_CONTENT_TAG)
                    .commit();
        } else {
            getSupportFragmentManager().beginTransaction().show(content).commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The editor starts the file chooser from this activity; its result goes on to the editor.
        if (requestCode == ImportAttachmentAsyncTask.IMPORT_FILE_CODE) {
            getSupportFragmentManager().findFragmentByTag(FRAGMENT_CONTENT_TAG).onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void setPassword(String password) {
        generatedPassword = password;
    }
}
