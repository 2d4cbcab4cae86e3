package com.priralor.android.contacts.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;


import com.priralor.android.contacts.fragments.ContactsListFragment;
import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.activities.EpimActivity;
import com.priralor.android.essentialpim.managers.ThemeManager;

/**
 * The contacts of one group (extras "group_id", "group_name", "select_contact") in a
 * ContactsListFragment, with an add button that creates a contact in that group. RESULT_OK tells
 * the groups tab that something changed; in pick mode the list returns the chosen contact itself.
 */
public class GroupPreviewActivity extends EpimActivity implements ContactsListFragment.OnContactsListContentChangedListener {
    private static final String LIST_FRAGMENT = "group_contacts_fragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(ThemeManager.getNoActionBarThemeRes());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts_fragment_host);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getIntent().getStringExtra("group_name"));

        ContactsMainActivity.addRetainedFragments(getSupportFragmentManager());

        boolean selectContact = getIntent().getBooleanExtra(ContactsListFragment.SELECT_CONTACT_ARG, false);
        if (savedInstanceState == null) {
            ContactsListFragment fragment = new ContactsListFragment();
            Bundle args = new Bundle();
            args.putLong(ContactsListFragment.GROUP_ID, getIntent().getLongExtra(ContactsListFragment.GROUP_ID, 0));
            args.putBoolean(ContactsListFragment.SELECT_CONTACT_ARG, selectContact);
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.contacts_fragment_container, fragment, LIST_FRAGMENT).commit();
        }

        View fab = findViewById(R.id.contacts_fab);
        if (!selectContact) {
            fab.setVisibility(View.VISIBLE);
            fab.setOnClickListener(v -> ((ContactsListFragment) getSupportFragmentManager().findFragmentByTag(LIST_FRAGMENT)).addContact());
        }
    }

    @Override
    public void onContactsListContentChanged() {
        setResult(RESULT_OK);
        ContactsListFragment fragment = (ContactsListFragment) getSupportFragmentManager().findFragmentByTag(LIST_FRAGMENT);
        if (fragment != null) {
            fragment.update();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The list fragment shows paste and adds its sort item to this menu.
        getMenuInflater().inflate(R.menu.contacts_main_menu, menu);
        menu.findItem(R.id.cn_menu_add).setVisible(false);
        menu.findItem(R.id.cn_menu_manage_fields).setVisible(false);
        menu.findItem(R.id.cn_menu_settings).setVisible(false);
        return true;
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
