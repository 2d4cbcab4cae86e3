package com.priralor.android.contacts.activities;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;

import com.priralor.android.contacts.fragments.ContactsPreferenceFragment;
import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.activities.EpimActivity;
import com.priralor.android.essentialpim.managers.ThemeManager;

/**
 * Contacts settings: hosts ContactsPreferenceFragment.
 */
public class ContactsPreferenceActivity extends EpimActivity {
    private static final String PREFERENCE_FRAGMENT = "ContactsPreferenceFragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(ThemeManager.getNoActionBarThemeRes());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts_fragment_host);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.cn_title_settings);

        // After recreation the fragment manager restores the retained fragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.contacts_fragment_container, new ContactsPreferenceFragment(), PREFERENCE_FRAGMENT).commit();
        }
    }

    /**
     * The fragment asks for permissions through this activity, so the answers are passed on.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ContactsPreferenceFragment fragment = (ContactsPreferenceFragment) getSupportFragmentManager().findFragmentByTag(PREFERENCE_FRAGMENT);
        if (fragment != null) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
