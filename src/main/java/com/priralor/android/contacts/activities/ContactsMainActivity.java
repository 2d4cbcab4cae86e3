package com.priralor.android.contacts.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.priralor.android.contacts.adapters.ContactsFragmentPagerAdapter;
import com.priralor.android.contacts.fragments.ContactsListFragment;
import com.priralor.android.contacts.fragments.ContactsPreferenceFragment;
import com.priralor.android.contacts.fragments.GroupsListFragment;
import com.priralor.android.contacts.fragments.RetainedContactFragment;
import com.priralor.android.contacts.fragments.RetainedGroupFragment;
import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.activities.EpimActivity;
import com.priralor.android.essentialpim.managers.ThemeManager;

/**
 * The contacts module's main screen: a contacts tab and a groups tab. It adds the two retained
 * data fragments the tabs look up by tag, and refreshes both tabs when either one changes data.
 * With the extra "select_contact" the tabs pick a contact and return its id instead.
 */
public class ContactsMainActivity extends EpimActivity implements
        ContactsListFragment.OnContactsListContentChangedListener,
        GroupsListFragment.OnGroupsListContentChangedListener {

    public static final String SELECT_CONTACT = "select_contact";

    private ViewPager viewPager;
    private ContactsFragmentPagerAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(ThemeManager.getNoActionBarThemeRes());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.cn_title_contacts);

        addRetainedFragments(getSupportFragmentManager());

        boolean selectContact = getIntent().getBooleanExtra(SELECT_CONTACT, false);
        pagerAdapter = new ContactsFragmentPagerAdapter(getSupportFragmentManager(), this, selectContact);
        viewPager = findViewById(R.id.contacts_pager);
        viewPager.setAdapter(pagerAdapter);
        ((TabLayout) findViewById(R.id.contacts_tabs)).setupWithViewPager(viewPager);

        // The open tab is kept between visits.
        final SharedPreferences preferences = getSharedPreferences(ContactsPreferenceFragment.PREF_FILE_NAME, MODE_PRIVATE);
        viewPager.setCurrentItem(preferences.getInt(ContactsPreferenceFragment.CURRENT_TAB, 0), false);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                preferences.edit().putInt(ContactsPreferenceFragment.CURRENT_TAB, position).apply();
                invalidateOptionsMenu();
            }
        });

        findViewById(R.id.contacts_fab).setOnClickListener(v -> addItem());
    }

    /**
     * The list fragments find these by tag in onActivityCreated, so they are added at once, before
     * the pager creates its pages.
     */
    static void addRetainedFragments(FragmentManager fragmentManager) {
        if (fragmentManager.findFragmentByTag(RetainedContactFragment.RETAINED_CONTACT_FRAGMENT) == null) {
            fragmentManager.beginTransaction()
                    .add(RetainedContactFragment.newInstance(), RetainedContactFragment.RETAINED_CONTACT_FRAGMENT)
                    .commitNow();
        }
        if (fragmentManager.findFragmentByTag(RetainedGroupFragment.RETAINED_GROUP_FRAGMENT) == null) {
            fragmentManager.beginTransaction()
                    .add(RetainedGroupFragment.newInstance(), RetainedGroupFragment.RETAINED_GROUP_FRAGMENT)
                    .commitNow();
        }
    }

    /**
     * A new contact on the contacts tab, a new top-level group on the groups tab.
     */
    private void addItem() {
        Fragment fragment = pagerAdapter.getRegisteredFragment(viewPager.getCurrentItem());
        if (fragment instanceof ContactsListFragment) {
            ((ContactsListFragment) fragment).addContact();
        } else if (fragment instanceof GroupsListFragment) {
            ((GroupsListFragment) fragment).addGroup();
        }
    }

    @Override
    public void onContactsListContentChanged() {
        pagerAdapter.notifyDataSetChanged();
    }

    @Override
    public void onGroupsListContentChanged() {
        pagerAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.contacts_main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.cn_menu_add) {
            addItem();
            return true;
        } else if (item.getItemId() == R.id.cn_menu_manage_fields) {
            Intent intent = new Intent(this, AdditionalFieldsManageActivity.class);
            intent.putExtra(AdditionalFieldsManageActivity.MODULE_PARAM, AdditionalFieldsManageActivity.MODULE_CONTACTS);
            startActivity(intent);
            return true;
        } else if (item.getItemId() == R.id.cn_menu_settings) {
            startActivity(new Intent(this, ContactsPreferenceActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
