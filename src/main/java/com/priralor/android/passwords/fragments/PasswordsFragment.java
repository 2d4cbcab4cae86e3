/*
 * Shows the password screens as tabs in a ViewPager tied to the activity's TabLayout, and adds a
 * search box whose typing is debounced before SearchActivity opens. A dropdown next to the search
 * field holds field-toggles stored in the "RealPass" shared preferences. On first creation it
 * starts Google and cloud sync through PassMainActivity. It offers sync-account setup at most once
 * and can write all entries to a CSV file through ExportTask. onCreate builds the pager adapter
 * and onCreateView attaches it, and both must run before onActivityCreated posts its sync work to
 * viewPager. The selected tab is saved in onStop and restored in onCreateView, and the shared
 * Handler is cleared in onDestroyView.
 */
package com.priralor.android.passwords.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.collection.LongSparseArray;
import com.priralor.android.essentialpim.R;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.priralor.android.contacts.database.repository.FieldTypeRepository;
import com.priralor.android.essentialpim.EPIMApplication;
import com.priralor.android.essentialpim.crypto.SimpleCrypto;
import com.priralor.android.passwords.activities.PassMainActivity;
import com.priralor.android.passwords.activities.PassPreferenceActivity;
import com.priralor.android.passwords.activities.SearchActivity;
import com.priralor.android.passwords.adapters.PasswordsFragmentPagerAdapter;
import com.priralor.android.passwords.database.DBPassHelper;
import com.priralor.android.passwords.database.repository.GroupRepository;
import com.priralor.android.passwords.database.repository.PasswordRootRepository;
import com.priralor.android.passwords.managers.MasterPasswordManager;
import com.priralor.android.passwords.models.AdditionalFieldType;
import com.priralor.android.passwords.models.Group;
import com.priralor.android.passwords.models.Password;
import com.priralor.android.passwords.models.PasswordContainer;
import com.priralor.android.passwords.sync.PassGoogleSyncTask;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;

public class PasswordsFragment extends Fragment {
    /**
     * Milliseconds the search field must stay unchanged before a search starts.
     */
    public static final long DELAY = 800;
    /**
     * CSV header versions. The export below writes only V3, whose eight names match the eight
     * values written on every row.
     */
    public static final String CSV_HEADER_V1 = "title,username,password,url,notes";
    public static final String CSV_HEADER_V2 = "title,username,password,url,notes,groups";
    public static final String CSV_HEADER_V3 = "title,username,password,url,notes,groups,adtTypes,adtValues";
    /**
     * DateFormat pattern that gives the export file name: 14 digits of year through second.
     */
    public static final String EXPORT_FILE_FORMAT = "yyyyMMddHHmmss";

    private static final int unusedRequestCode = 0x51;

    /**
     * Belongs to the activity layout rather than this fragment's view. It is shown in onCreateView
     * and hidden in onDetach and onHiddenChanged.
     */
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private MasterPasswordManager passwordManager;

    private PasswordRootRepository passwordRootRepository;
    private GroupRepository groupRepository;
    private FieldTypeRepository<AdditionalFieldType> additionalTypeRepository;
    private DBPassHelper dbHelper;
    /**
     * Created once in onCreate, so it survives view recreation. add() and the page listener ask it
     * for the live page fragments.
     */
    private PasswordsFragmentPagerAdapter pagerAdapter;
    /**
     * Queue for the debounced search runnable. Any pending search is removed on each keystroke and
     * in onDestroyView.
     */
    private Handler handler;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // viewPager is already set here because onCreateView runs before onActivityCreated, so the
        // post below cannot hit a null view.
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);

        // The repositories come from the shared helper and are read later by ExportTask on its
        // background thread.
        dbHelper = DBPassHelper.getInstance(getActivity());
        passwordRootRepository = dbHelper.getPasswordRootRepository();
        groupRepository = dbHelper.getGroupRepository();
        additionalTypeRepository = dbHelper.getAdditionalTypeRepository();
        handler = new Handler();
        // If the master password manager cannot be built, the error text is shown and the activity
        // closes. passwordManager stays null in that case, which onResume checks.
        try {
            passwordManager = MasterPasswordManager.getInstance(getActivity());
        } catch (Exception e) {
            Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            getActivity().finish();
            return;
        }
        // Sync only on a fresh start, so a recreation after rotation does not sync again. Posting
        // defers it until the queued view work has run.
        if(savedInstanceState == null){
            viewPager.post(new Runnable() {
                @Override
                public void run() {
                    syncWithGoogle();
                    syncWithCloud();
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 0x21 is the request started from the onResume dialog. resultCode is ignored. Sync starts
        // only when an account is now stored and none was recorded as last synced, i.e. the first
        // time an account is chosen.
        if(requestCode == 0x21 || requestCode == 0x70){
            SharedPreferences prefs = getContext().getSharedPreferences("RealPass", Context.MODE_PRIVATE);
            String lastAccount = prefs.getString("rp_pref_key_last_sync_account", null);
            String newAccount = prefs.getString("rp_pref_key_account", null);

            if (newAccount != null && (lastAccount == null || lastAccount.equals(""))) {
                syncWithGoogle();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the child fragment manager, so the page fragments are nested in this fragment and
        // are restored with it.
        pagerAdapter = new PasswordsFragmentPagerAdapter(getChildFragmentManager(), getContext());
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.passwords_menu, menu);

        SearchManager searchManager = (SearchManager)getActivity().getSystemService(Context.SEARCH_SERVICE);
        final MenuItem searchItem = menu.findItem(R.id.menu_search_action);
        SearchView searchView = (SearchView) searchItem.getActionView();

        // Links the SearchView to the searchable configuration of the hosting activity.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Collapses the field on submit. Returning false keeps the SearchView's default
                // submit handling.
                searchItem.collapseActionView();
                return false;
            }

            @Override
            public boolean onQueryTextChange(final String query) {
                // Debounce typing: start the search only after the input pauses
                handler.removeCallbacksAndMessages(null);
                // Example: typing "b", "ba", "bank" within 800 ms cancels the first two runnables.
                // Only the one for "bank" runs, 800 ms after the last keystroke.
                handler.postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                // An empty or whitespace-only query does nothing, so clearing the
                                // field never opens SearchActivity.
                                if(query.trim().length() != 0) {
                                    final Intent queryIntent = new Intent(getActivity(), SearchActivity.class);
                                    queryIntent.putExtra(SearchManager.QUERY, query);
                                    // The search item is collapsed before SearchActivity is
                                    // started.
                                    searchItem.collapseActionView();
                                    queryIntent.setAction(Intent.ACTION_SEARCH);
                                    startActivity(queryIntent);
                                }
                            }
                        },
                        DELAY
                );
                return false;
            }
        });

        // Reaches the SearchView's inner text field by its appcompat view id.
        AutoCompleteTextView search_text = searchView.findViewById(R.id.search_src_text);
        // Replace the search field's cursor drawable through reflection
        try {
            // mCursorDrawableRes is a private field of TextView. Any failure to find or set it is
            // swallowed, and the default cursor stays.
            Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
            f.setAccessible(true);
            f.set(search_text, R.drawable.search_text_cursor);
        } catch (Exception ignored) {}

        // The dropdown icon goes into the SearchView's edit frame at index 1, right after its
        // first child.
        LinearLayout search_edit_frame = searchView.findViewById(R.id.search_edit_frame);

        ImageView drop_menu = new ImageView(getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_VERTICAL;
        drop_menu.setLayoutParams(params);
        drop_menu.setImageResource(R.drawable.search_options_dropdown);
        search_edit_frame.addView(drop_menu, 1);

        ((LinearLayout.LayoutParams) search_edit_frame.getLayoutParams()).leftMargin = 0;

        drop_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is rebuilt on every tap, and each check mark is read from preferences,
                // defaulting to true when no value is stored.
                PopupMenu popupMenu = new PopupMenu(getContext(), v);
                popupMenu.inflate(R.menu.pass_search_fields_popup);
                SharedPreferences preferences = getContext().getSharedPreferences("RealPass", Context.MODE_PRIVATE);
                popupMenu.getMenu().findItem(R.id.search_in_title).setChecked(preferences.getBoolean("rp_pref_key_search_by_title", true));
                popupMenu.getMenu().findItem(R.id.search_in_username).setChecked(preferences.getBoolean("rp_pref_key_search_by_user", true));
                popupMenu.getMenu().findItem(R.id.search_in_notes).setChecked(preferences.getBoolean("rp_pref_key_search_by_notes", true));
                popupMenu.getMenu().findItem(R.id.search_in_url).setChecked(preferences.getBoolean("rp_pref_key_search_by_url", true));
                // The additional-fields toggle appears only when user-defined field types exist.
                // Otherwise it is hidden and unchecked in this popup, while its stored preference
                // is left as it is.
                List<AdditionalFieldType> adt = dbHelper.getAdditionalTypeRepository().getUserType();
                if(adt.size() > 0) {
                    popupMenu.getMenu().findItem(R.id.search_in_additional_fields).setVisible(true);
                    popupMenu.getMenu().findItem(R.id.search_in_additional_fields).setChecked(preferences.getBoolean("rp_pref_key_search_by_additional", true));
                } else {
                    popupMenu.getMenu().findItem(R.id.search_in_additional_fields).setVisible(false);
                    popupMenu.getMenu().findItem(R.id.search_in_additional_fields).setChecked(false);
                }
                popupMenu.getMenu().findItem(R.id.search_in_tags).setChecked(preferences.getBoolean("rp_pref_key_search_by_tag", true));
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
                        item.setActionView(new View(getContext()));
                        SharedPreferences preferences = getContext().getSharedPreferences("RealPass", Context.MODE_PRIVATE);
                        // Each tap flips the tapped item's check mark and saves the new state
                        // under its own key. The ids differ, so at most one branch runs per tap.
                        if (item.getItemId() == R.id.search_in_title) {
                            item.setChecked(!item.isChecked());
                            preferences.edit().putBoolean("rp_pref_key_search_by_title", item.isChecked()).apply();
                        }
                        if (item.getItemId() == R.id.search_in_username) {
                            item.setChecked(!item.isChecked());
                            preferences.edit().putBoolean("rp_pref_key_search_by_user", item.isChecked()).apply();
                        }
                        if (item.getItemId() == R.id.search_in_notes) {
                            item.setChecked(!item.isChecked());
                            preferences.edit().putBoolean("rp_pref_key_search_by_notes", item.isChecked()).apply();
                        }
                        if (item.getItemId() == R.id.search_in_url) {
                            item.setChecked(!item.isChecked());
                            preferences.edit().putBoolean("rp_pref_key_search_by_url", item.isChecked()).apply();
                        }
                        if (item.getItemId() == R.id.search_in_additional_fields) {
                            item.setChecked(!item.isChecked());
                            preferences.edit().putBoolean("rp_pref_key_search_by_additional", item.isChecked()).apply();
                        }
                        if (item.getItemId() == R.id.search_in_tags) {
                            item.setChecked(!item.isChecked());
                            preferences.edit().putBoolean("rp_pref_key_search_by_tag", item.isChecked()).apply();
                        }
                        return false;
                    }
                });
                popupMenu.show();
            }
        });

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.passwords_fragment, container, false);
        // The tab strip is looked up in the activity, not in rootView, and made visible whenever
        // this view is created.
        tabLayout = getActivity().findViewById(R.id.main_tab_layout);
        tabLayout.setVisibility(View.VISIBLE);
        viewPager = rootView.findViewById(R.id.main_view_pager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Leaving the first page tells its fragment, if it exists yet, that it is now
                // hidden. Moving back to page 0 sends nothing.
                if(position > 0 && pagerAdapter.getRegisteredFragment(0) != null){
                    pagerAdapter.getRegisteredFragment(0).onHiddenChanged(true);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Builds one tab per adapter page and keeps tabs and pages in step.
        tabLayout.setupWithViewPager(viewPager);

        SharedPreferences preferences = getContext().getSharedPreferences("RealPass", Context.MODE_PRIVATE);
        // Restores the tab saved in onStop, or the first tab when nothing is stored.
        int currentTab = preferences.getInt("rp_pref_key_current_tab", 0);
        viewPager.setCurrentItem(currentTab);

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Hides the shared tab strip so other screens of the activity do not show it.
        tabLayout.setVisibility(View.GONE);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Only hiding is handled here. The tabs become visible again only through onCreateView.
        if(hidden){
            tabLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The two sync items are mutually exclusive. Drive sync shows when a non-empty account is
        // stored, and account selection shows when the account is null or empty.
        String userAccount = getContext().getSharedPreferences("RealPass", Context.MODE_PRIVATE)
                .getString("rp_pref_key_account", null);

        MenuItem mi = menu.findItem(R.id.google_drive_sync);
        if (mi != null)
            mi.setVisible(userAccount != null && userAccount.length() > 0);

        mi = menu.findItem(R.id.pass_sync_account);
        if (mi != null)
            mi.setVisible(userAccount == null || userAccount.length() <= 0);
    }

    @Override
    public void onResume() {
        super.onResume();

        SharedPreferences preferences = getContext().getSharedPreferences("RealPass", Context.MODE_PRIVATE);
        boolean googleFlag = preferences.getBoolean("rp_pref_key_google_sync_flag", false);
        String credential = preferences.getString("rp_pref_key_account", null);
        // Offer sync setup once when neither Google sync nor the cloud is configured
        if (passwordManager != null && !passwordManager.isLockTime() && !googleFlag && TextUtils.isEmpty(credential) && !EPIMApplication.isLoggedCloud(getContext())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                    .setTitle(R.string.sync_choose_account_title)
                    .setMessage(R.string.pass_choose_account_message)
                    .setCancelable(true)
                    .setPositiveButton(R.string.alert_button_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent passPreferenceActivityIntent = new Intent(getContext().getApplicationContext(), PassPreferenceActivity.class);
                            passPreferenceActivityIntent.putExtra("action", "perform_select_sync_account");
                            // Request code 0x21 brings the result back to onActivityResult, which
                            // then starts the first Google sync.
                            startActivityForResult(passPreferenceActivityIntent, 0x21);
                        }
                    }).setNegativeButton(R.string.alert_button_no, null);
            builder.create().show();
            // The flag is stored as soon as the dialog appears, whatever the answer, so the prompt
            // is shown at most once.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("rp_pref_key_google_sync_flag", true);
            editor.apply();
        }

    }

    @Override
    public void onStop() {
        SharedPreferences.Editor editor = getContext().getSharedPreferences("RealPass", Context.MODE_PRIVATE).edit();
        // Saved before super.onStop, and read back in onCreateView the next time the view is
        // built.
        editor.putInt("rp_pref_key_current_tab", tabLayout.getSelectedTabPosition());
        editor.apply();
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Drops a pending debounced search so it cannot start SearchActivity after the view is
        // gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    public void add() {
        // Forwards "add" to the visible page: a password list adds an entry and the groups list
        // adds a group with argument 0L. Any other page, or a page not created yet, is ignored.
        Fragment item = ((PasswordsFragmentPagerAdapter)viewPager.getAdapter()).getRegisteredFragment(viewPager.getCurrentItem());
        if(item != null) {
            if (item instanceof PasswordsListFragment) {
                ((PasswordsListFragment) item).addPass();
            } else if (item instanceof GroupsListFragment) {
                ((GroupsListFragment) item).addGroup(0L);
            }
        }
    }

    public void updateTabs(){
        // Makes the pager query the adapter again, so its tab set and pages are refreshed.
        viewPager.getAdapter().notifyDataSetChanged();
    }

    private void syncWithCloud() {
        // Cloud sync is delegated to the host and runs only when the host is PassMainActivity.
        if(getActivity() instanceof PassMainActivity) {
            ((PassMainActivity) getActivity()).cloudSync();
        }
    }

    private void syncWithGoogle() {
        if(getActivity() instanceof PassMainActivity) {
            // When no Google password is available yet, the manager is asked to update it. If that
            // throws, Google sync is skipped without any message.
            if (passwordManager.getGooglePassword() == null) {
                try {
                    passwordManager.updatePassword();
                } catch (Exception e) {
                    return;
                }
            }
            ((PassMainActivity) getActivity()).googleSync(passwordManager.getGooglePassword());
        }
    }

    /**
     * Shows a long snackbar whose action opens this app's page in the system settings, addressed
     * by a "package" URI built from the package name.
     */
    void showAppSettingsSnackbar() {
        CoordinatorLayout container = getActivity().findViewById(R.id.main_coordinator);
        Snackbar.make(container, R.string.pass_storage_permission_denied, Snackbar.LENGTH_LONG).setAction(R.string.snackbar_action_settings, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
            }
        }).show();
    }

    /**
     * Plain message dialog with a single OK button that just closes it.
     */
    private void showMessage(String mes) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(mes);
        builder.setNegativeButton(R.string.alert_button_ok, null);
        builder.create().show();
    }

    /**
     * Writes every entry to a CSV file off the UI thread and returns the file, or null on failure.
     * A blank password (empty or whitespace only) means plain export via
     * PassGoogleSyncTask.prepareText. Any other password encrypts each value with SimpleCrypto.
     */
    private class ExportTask extends AsyncTask<Void, Void, File> {
        private String password;
        private ProgressDialog progressDialog;
        private boolean share;

        public ExportTask(String password, boolean share){
            this.password = password;
            this.share = share;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background work, and onPostExecute dismisses this
            // dialog.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.pass_exporting));
            progressDialog.show();
            super.onPreExecute();
        }

        protected File doInBackground(Void... params) {
            FileWriter fw = null;
            File exportFile = null;
            // The name is the current time as 14 digits (yyyyMMddHHmmss) plus ".csv". A non-blank
            // password adds ".encr", giving "<14 digits>.csv.encr".
            String fileName = DateFormat.format(EXPORT_FILE_FORMAT, new Date()).toString() + ".csv";

            if(!password.trim().equals("")) {
                fileName += ".encr";
            }

            try {
                // On Android 10 and later the file goes to the app-specific external files
                // directory. Older versions use the directory EPIMApplication supplies.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    exportFile = new File(getActivity().getExternalFilesDir(null), fileName);
                } else {
                    exportFile = new File(EPIMApplication.getExternalStorageDirectory(getActivity()), fileName);
                }
                fw = new FileWriter(exportFile);

                // The header line is encrypted with the same password as the data, so the whole
                // file needs that password.
                if(password.trim().equals("")) {
                    fw.append(CSV_HEADER_V3).append("\n");
                } else{
                    try {
                        String encrHeader = SimpleCrypto.encrypt(password, CSV_HEADER_V3);
                        fw.append(encrHeader).append("\n");
                    } catch (Exception ignored) {
                    }
                }

                List<PasswordContainer> passwordContainers = passwordRootRepository.get();
                List<Group> groups = groupRepository.get("name");
                List<AdditionalFieldType> fieldTypes = additionalTypeRepository.get(true);

                // The first data row lists all group names and all field type names
                String encGroups = "";
                // Example: groups "Home" and "Work" are joined as "Home#Work" and then prepared or
                // encrypted. With no groups the column stays "".
                if (groups.size() > 0) {
                    StringBuilder builder = new StringBuilder();
                    for (int gi = 0; gi < groups.size(); gi++) {
                        builder.append(groups.get(gi).getName());
                        if(gi < groups.size() - 1){
                            builder.append("#");
                        }
                    }
                    if (password.trim().equals("")) {
                        encGroups = PassGoogleSyncTask.prepareText(builder.toString());
                    } else {
                        try {
                            encGroups = SimpleCrypto.encrypt(password, builder.toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Field type names are joined with "#" and encoded the same way as the group names
                // above.
                String encTypes = "";
                if (fieldTypes.size() > 0) {
                    StringBuilder builder = new StringBuilder();
                    for (int gi = 0; gi < fieldTypes.size(); gi++) {
                        builder.append(fieldTypes.get(gi).getTypeName());
                        if(gi < fieldTypes.size() - 1){
                            builder.append("#");
                        }
                    }
                    if (password.trim().equals("")) {
                        encTypes = PassGoogleSyncTask.prepareText(builder.toString());
                    } else {
                        try {
                            encTypes = SimpleCrypto.encrypt(password, builder.toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Writes the metadata row: five empty columns, the encoded group list, the encoded
                // type list and an empty values column. Every value is followed by a comma, so the
                // row has eight values and a trailing comma.
                fw.append("").append(",");
                fw.append("").append(",");
                fw.append("").append(",");
                fw.append("").append(",");
                fw.append("").append(",");
                fw.append(encGroups).append(",");
                fw.append(encTypes).append(",");
                fw.append("").append(",");
                fw.append("\n");

                // Maps type id to type, so each additional field below can find its type name
                // without a database query.
                LongSparseArray<AdditionalFieldType> fieldTypeLongSparseArray = additionalTypeRepository.getSparseArray(fieldTypes);

                // These holders are reused for every row. encGroups still holds the metadata value
                // until the first entry overwrites it.
                String encTitle = "";
                String encUser = "";
                String encPass = "";
                String encUrl = "";
                String encNotes = "";
                String encAdtTypes = "";
                String encAdtValues = "";
                for (int i = 0; i < passwordContainers.size(); i++) {
                    StringBuilder GroupsIDStr = new StringBuilder();
                    StringBuilder FieldTypesNames = new StringBuilder();
                    StringBuilder FieldTypesValue = new StringBuilder();
                    PasswordContainer container = passwordContainers.get(i);
                    // Works on a clone, so the decryption below does not change the password
                    // object held by the container.
                    Password temp = container.password.clone();
                    // Each group id is resolved to its name one at a time, and the names are
                    // joined with "#".
                    for (int gi = 0; gi < container.getGroupsID().size(); gi++) {
                        GroupsIDStr.append(groupRepository.get(container.getGroupsID().get(gi)).getName());
                        if(gi < container.getGroupsID().size() - 1) {
                            GroupsIDStr.append("#");
                        }
                    }
                    // Names and values are built in parallel, so the nth name matches the nth
                    // value. Example: fields PIN=1234 and Code=ab give "PIN#Code" and "1234#ab".
                    for (int ui = 0; ui < container.getAdditionalFields().size(); ui++) {
                        FieldTypesNames.append(fieldTypeLongSparseArray.get(container.getAdditionalFields().get(ui).getTypeId()).getTypeName());
                        FieldTypesValue.append(container.getAdditionalFields().get(ui).getValue());
                        if(ui < container.getAdditionalFields().size() - 1) {
                            FieldTypesNames.append("#");
                            FieldTypesValue.append("#");
                        }
                    }
                    // Turns the clone's stored values into plain text before they are encoded
                    // again for the file.
                    passwordManager.decryptPasswordEntry(temp);
                    if (password.trim().equals("")) {
                        encTitle = PassGoogleSyncTask.prepareText(temp.getTitle());
                        encUser = PassGoogleSyncTask.prepareText(temp.getUsername());
                        encPass = PassGoogleSyncTask.prepareText(temp.getPassword());
                        encUrl = PassGoogleSyncTask.prepareText(temp.getUrl());
                        encNotes = PassGoogleSyncTask.prepareText(temp.getNotes());
                        encGroups = PassGoogleSyncTask.prepareText(GroupsIDStr.toString());
                        encAdtTypes = PassGoogleSyncTask.prepareText(FieldTypesNames.toString());
                        encAdtValues = PassGoogleSyncTask.prepareText(FieldTypesValue.toString());
                    } else {
                        try {
                            encTitle = SimpleCrypto.encrypt(password, temp.getTitle());
                            encUser = SimpleCrypto.encrypt(password, temp.getUsername());
                            encPass = SimpleCrypto.encrypt(password, temp.getPassword());
                            encUrl = SimpleCrypto.encrypt(password, temp.getUrl());
                            encNotes = SimpleCrypto.encrypt(password, temp.getNotes());
                            encGroups = SimpleCrypto.encrypt(password, GroupsIDStr.toString());
                            encAdtTypes = SimpleCrypto.encrypt(password, FieldTypesNames.toString());
                            encAdtValues = SimpleCrypto.encrypt(password, FieldTypesValue.toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                            throw new IOException(e);
                        }
                    }
                    // Eight values per entry, each followed by a comma, in the V3 header order.
                    fw.append(encTitle).append(",");
                    fw.append(encUser).append(",");
                    fw.append(encPass).append(",");
                    fw.append(encUrl).append(",");
                    fw.append(encNotes).append(",");
                    fw.append(encGroups).append(",");
                    fw.append(encAdtTypes).append(",");
                    fw.append(encAdtValues).append(",");
                    fw.append("\n");
                }

                // The finally block closes the writer again, so it is released even when an
                // exception skips this line.
                fw.flush();
                fw.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                exportFile = null;
            } catch (IOException e) {
                e.printStackTrace();
                exportFile = null;
            } finally {
                if (fw != null) {
                    try {
                        fw.close();
                    } catch (IOException ignored) {
                    }
                }
            }

            return exportFile;

        }

        /**
         * Runs on the UI thread after the background work, and dismisses the progress dialog
         * first.
         */
        protected void onPostExecute(File file) {
            if(progressDialog != null){
                progressDialog.dismiss();
                progressDialog = null;
            }

            if (file != null) {
                // When sharing, the file is offered to a chooser as a text/csv stream. Otherwise a
                // dialog shows the path where it was saved.
                if(share){

                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/csv");
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.pass_export_subject));

                    // Marks the exported file to be deleted when the process's virtual machine
                    // exits.
                    file.deleteOnExit();

                    sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                    startActivity(Intent.createChooser(sendIntent, null));
                } else {
                    showMessage(String.format(getString(R.string.pass_exported_to), file.getPath()));
                }
            } else {
                // A null file means the export failed at some step, so only a short failure toast
                // is shown.
                Toast.makeText(getActivity(), R.string.pass_export_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
