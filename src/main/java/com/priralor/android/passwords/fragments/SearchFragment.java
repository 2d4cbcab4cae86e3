/*
 * Runs a search screen over stored password entries and lets the user act on the matches. A query
 * arrives either as an ACTION_SEARCH intent or through typing in the toolbar SearchView, where
 * changes are debounced before updateFragment asks DBPassHelper for matches using the per-field
 * search flags and rebuilds the PasswordsListAdapter. Per-row context menu actions (copy, edit,
 * delete, share, mark for paste) and a multi-select action mode (delete, share, copy, select
 * all/none) all work on decrypted clones obtained from MasterPasswordManager. The fragment keeps
 * the query, flags, result list, selection and action mode in fields shared by these callbacks.
 * onActivityCreated must run first, because it creates the helpers, handler and flags that every
 * later search depends on.
 */
package com.priralor.android.passwords.fragments;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.collection.LongSparseArray;
import androidx.fragment.app.ListFragment;

import com.priralor.android.epim_lib.dialogs.DeleteDialog;
import com.priralor.android.essentialpim.OnSelectionChangeListener;
import com.priralor.android.passwords.activities.PassEditActivity;
import com.priralor.android.passwords.activities.PreviewPassActivity;
import com.priralor.android.passwords.activities.SearchActivity;
import com.priralor.android.passwords.adapters.PasswordsListAdapter;
import com.priralor.android.passwords.database.DBPassHelper;
import com.priralor.android.passwords.database.repository.PasswordRootRepository;
import com.priralor.android.passwords.managers.MasterPasswordManager;
import com.priralor.android.passwords.models.AdditionalField;
import com.priralor.android.passwords.models.AdditionalFieldType;
import com.priralor.android.passwords.models.Password;
import com.priralor.android.passwords.models.PasswordContainer;
import com.priralor.android.essentialpim.R;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Also acts as the adapter's selection listener, so adapter-driven selection changes arrive in
 * onSelectChange and start or end the action mode.
 */
public class SearchFragment extends ListFragment implements OnSelectionChangeListener<PasswordContainer> {
    /**
     * Debounce interval in milliseconds, passed to postDelayed so a search only runs after typing
     * has paused this long.
     */
    public static final long DELAY = 800;
    /**
     * Current search text, set from an ACTION_SEARCH intent or on every SearchView change; it may
     * be null or blank, which the debounced runnable treats as "no search".
     */
    protected String mQuery;
    /**
     * Non-null only while the multi-select toolbar is shown; every place that finishes it also
     * resets it to null so onSelectChange knows to start a new one.
     */
    public ActionMode mActionMode;

    private PasswordRootRepository passwordRootRepository;

    private TextView countView;
    private DBPassHelper dbHelper;

    private PasswordsListAdapter adapter;

    /**
     * Taken from the "group_id" argument, or -1 when the fragment has no arguments; it is only
     * forwarded to each new adapter.
     */
    private int groupId;

    /**
     * Result of the last updateFragment call; also used for the count label and the "n/total"
     * action mode title.
     */
    private List<PasswordContainer> passwords;
    /**
     * The same list instance is handed to every new adapter, so the selection survives list
     * rebuilds and, with setRetainInstance, configuration changes.
     */
    private List<PasswordContainer> selectedPasswords;

    private MasterPasswordManager masterPasswordManager;

    /**
     * These flags mirror the "rp_pref_key_search_by_*" preferences (default true); in tag mode
     * only searchByTag is set.
     */
    private boolean searchByTitle;
    private boolean searchByUser;
    private boolean searchByNotes;
    private boolean searchByUrl;
    private boolean searchByAdditional;
    private boolean searchByTag;

    private SearchView searchView;
    /**
     * Created in onActivityCreated; it holds at most one pending debounced search, and
     * onDestroyView clears it.
     */
    private Handler handler;

    /**
     * Toggles selection of the pressed row and reports the change, which starts, updates or ends
     * the action mode.
     */
    private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            PasswordContainer passwordContainer = adapter.getItem(position);

            // Determine whether the item gets selected or deselected
            boolean isAdd = true;
            // Matches by password id rather than by object, so a container equal in id to a
            // selected one is deselected; the break right after remove keeps the index loop valid.
            for (int i = 0; i < adapter.selectedItem.size(); i++) {
                if (adapter.selectedItem.get(i).password.getId().equals(passwordContainer.password.getId())) {
                    adapter.selectedItem.remove(i);
                    isAdd = false;
                    view.setBackgroundColor(Color.TRANSPARENT);
                    break;
                }
            }
            if (isAdd) {
                adapter.selectedItem.add(passwordContainer);
                // Semi-transparent grey (ARGB alpha 0x88) marks a selected row; deselection resets
                // it to transparent.
                view.setBackgroundColor(0x88888888);
            }
            // Passes the adapter's live selection and full list so the action mode title shows
            // e.g. "1/5".
            onSelectChange(adapter.selectedItem, adapter.getPasswords());
            return true;
        }
    };


    private void notifyOnContentChanged() {
        Intent intent = new Intent("pass_content_changed");
        // setPackage limits delivery of "pass_content_changed" to receivers inside this app's
        // package.
        intent.setPackage(getActivity().getPackageName());
        getActivity().sendBroadcast(intent);
    }

    private void copyToClipboard(String text) {
        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text serves as both the clip label and its content.
        ClipData clip = ClipData.newPlainText(text, text);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(getActivity(), R.string.copied_to_clipboard_toast, Toast.LENGTH_SHORT).show();
    }

    /**
     * Expects a Password that is already decrypted (the context menu passes one); each optional
     * field is appended only when the entry has it, in the order title, username, password, URL,
     * notes.
     */
    private void sharePassword(Password password) {
        String shareText = String.format(getString(R.string.pass_share_title_format), password.getTitle());

        if (password.hasUsername()) {
            shareText = shareText.concat(String.format(getString(R.string.pass_share_username_format),
                    password.getUsername()));
        }

        if (password.hasPassword()) {
            shareText = shareText.concat(String.format(getString(R.string.pass_share_password_format),
                    password.getPassword()));
        }

        if (password.hasUrl()) {
            shareText = shareText.concat(String.format(getString(R.string.pass_share_url_format),
                    password.getUrl()));
        }

        if (password.hasNotes()) {
            shareText = shareText.concat(String.format(getString(R.string.pass_share_notes_format),
                    password.getNotes()));
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

        // A null chooser title lets the system pick its default heading.
        startActivity(Intent.createChooser(shareIntent, null));
    }

    /**
     * Builds one text block for several entries, decrypting a clone of each; entries are separated
     * by an extra line break and the action mode is closed once the chooser is started.
     */
    private void sharePasswords(List<PasswordContainer> passwords) {
        StringBuilder builder = new StringBuilder();
        Password password;

        // Maps additional-field type ids to their types so each extra field can be written with
        // its type name; every field's type id must be present in this map.
        LongSparseArray<AdditionalFieldType> additionalFieldTypes = dbHelper.getSparseArray(
                dbHelper.getAdditionalTypeRepository().get(true));

        for (PasswordContainer passwordContainer : passwords) {
            // On an encoding failure a toast shows the message and the loop moves on, so that
            // entry may be partly written or skipped while the rest are still shared.
            try {
                password = masterPasswordManager.decryptPasswordEntry(passwordContainer.password.clone());
                builder.append(String.format(getString(R.string.pass_share_title_format), password.getTitle()));
                builder.append("\r\n\r\n");

                if (password.hasUsername()) {
                    builder.append(String.format(getString(R.string.pass_share_username_format),
                            password.getUsername()));
                    builder.append("\r\n");
                }

                if (password.hasPassword()) {
                    builder.append(String.format(getString(R.string.pass_share_password_format),
                            password.getPassword()));
                    builder.append("\r\n");
                }

                if (password.hasUrl()) {
                    builder.append(String.format(getString(R.string.pass_share_url_format),
                            password.getUrl()));
                    builder.append("\r\n");
                }

                if (password.hasNotes()) {
                    builder.append(String.format(getString(R.string.pass_share_notes_format),
                            password.getNotes()));
                    builder.append("\r\n");
                }

                if (passwordContainer.getAdditionalFields() != null && passwordContainer.getAdditionalFields().size() > 0) {
                    builder.append(getString(R.string.share_label_additional_fields));
                    builder.append(": ");
                    builder.append("\r\n");

                    for (AdditionalField additionalField : passwordContainer.getAdditionalFields()) {
                        builder.append(additionalFieldTypes.get(additionalField.getTypeId()).getTypeName());
                        builder.append(": ");
                        builder.append(additionalField.getValue());
                        builder.append("\r\n");
                    }
                }

                builder.append("\r\n");

            } catch (UnsupportedEncodingException e) {
                Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }

        // When at least one entry was processed, the last character of the trailing separator is
        // dropped.
        if (passwords.size() > 0) {
            builder.deleteCharAt(builder.length() - 1);
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, builder.toString());
        startActivity(Intent.createChooser(shareIntent, null));
        // Sharing ends multi-select; finishing also triggers onDestroyActionMode, which clears the
        // adapter selection.
        mActionMode.finish();
        mActionMode = null;
    }

    /**
     * Shows a confirmation dialog and deletes the entry by id only when the user confirms, then
     * refreshes the list, broadcasts the change and shows a toast.
     */
    private void deletePassword(final long id, String title) {
        String message;

        // A null title, or one containing the localized "untitled" text, uses the generic message
        // instead of naming the entry.
        if (title != null && !title.contains(getText(R.string.pass_untitled))) {
            message = String.format(getText(R.string.pass_confirm_delete_named).toString(), title);
        } else {
            message = getText(R.string.pass_confirm_delete_untitled).toString();
        }

        DeleteDialog dialog = new DeleteDialog(getActivity(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                passwordRootRepository.delete(id);
                updateFragment();
                notifyOnContentChanged();
                Toast.makeText(getActivity(), R.string.pass_entry_deleted, Toast.LENGTH_SHORT).show();
            }
        });
        dialog.setMessage(message);
        dialog.show();
    }

    /**
     * Confirms once for all given entries, then deletes them one by one, closes the action mode
     * and rebuilds the list before broadcasting the change.
     */
    private void deletePasswords(final List<PasswordContainer> passwordList) {
        DeleteDialog dialog = new DeleteDialog(getActivity(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                for (PasswordContainer passwordContainer : passwordList) {
                    passwordRootRepository.delete(passwordContainer);
                }
                // The action mode is closed before updateFragment so the rebuilt adapter starts
                // with the selection already cleared by onDestroyActionMode.
                mActionMode.finish();
                mActionMode = null;
                updateFragment();
                notifyOnContentChanged();
            }
        });
        dialog.setMessage(getString(R.string.pass_confirm_delete_selected));
        dialog.show();
    }

    /**
     * Only operation 1 carries the password id. Request code 77 is matched in onActivityResult.
     */
    private void openPassEditor(int operation, long id) {
        // The editor is started for a result so a successful save refreshes this list through
        // onActivityResult.
        Intent intent = new Intent(getActivity(), PassEditActivity.class);
        intent.putExtra("operation", operation);

        if (operation == 1) {
            intent.putExtra("password_id", id);
        }

        startActivityForResult(intent, 77);
    }

    /**
     * Intents whose action is not ACTION_SEARCH are ignored, leaving mQuery and the list
     * unchanged.
     */
    public void doSearchQuery(Intent queryIntent) {
        String queryAction = queryIntent.getAction();
        if (Intent.ACTION_SEARCH.equals(queryAction)) {
            mQuery = queryIntent.getStringExtra(SearchManager.QUERY);
            updateFragment();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Retaining the instance keeps the query, results and selection across configuration
        // changes; this method still runs again for each new activity.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        dbHelper = DBPassHelper.getInstance(getActivity());
        passwordRootRepository = dbHelper.getPasswordRootRepository();

        // Failure to get the master password manager is rethrown unchecked, since nothing on this
        // screen can decrypt without it.
        try {
            masterPasswordManager = MasterPasswordManager.getInstance(getActivity());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        handler = new Handler();

        // The "RealPass" preference file is the same one the search-fields popup reads and writes.
        SharedPreferences sharedPref = getContext().getSharedPreferences("RealPass", Context.MODE_PRIVATE);

        // The launching intent must carry extras; the presence of "search_by_tag" switches the
        // screen to tag-only search.
        if (!getActivity().getIntent().getExtras().containsKey("search_by_tag")) {
            searchByTitle = sharedPref.getBoolean("rp_pref_key_search_by_title", true);
            searchByUser = sharedPref.getBoolean("rp_pref_key_search_by_user", true);
            searchByNotes = sharedPref.getBoolean("rp_pref_key_search_by_notes", true);
            searchByUrl = sharedPref.getBoolean("rp_pref_key_search_by_url", true);
            searchByAdditional = sharedPref.getBoolean("rp_pref_key_search_by_additional", true);
            searchByTag = sharedPref.getBoolean("rp_pref_key_search_by_tag", true);
        } else {
            searchByTitle = false;
            searchByUser = false;
            searchByNotes = false;
            searchByUrl = false;
            searchByAdditional = false;
            searchByTag = true;
        }

        Bundle extras = getArguments();
        if (extras != null) {
            groupId = extras.getInt("group_id");
        } else {
            groupId = -1;
        }

        // Only created when absent, so a retained selection is not lost on recreation.
        if (selectedPasswords == null) {
            selectedPasswords = new ArrayList<>();
        }

        registerForContextMenu(getListView());
        // Runs the initial search from the intent that opened the activity.
        doSearchQuery(getActivity().getIntent());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 77 is the editor request and 88 the preview request; either one returning RESULT_OK may
        // have changed data, so the list is rebuilt and the change broadcast.
        if (resultCode == Activity.RESULT_OK && (requestCode == 77
                || requestCode == 88)) {
            updateFragment();
            notifyOnContentChanged();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // Works on a clone of the tapped container and decrypts a clone of its password before the
        // action is chosen; a decoding failure is rethrown unchecked.
        PasswordContainer passwordContainer = ((PasswordContainer) getListAdapter().getItem(info.position)).clone();
        Password password = null;
        try {
            password = masterPasswordManager.decryptPasswordEntry(passwordContainer.password.clone());
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }

        if (item.getItemId() == R.id.ctx_copy_username) {
            copyToClipboard(password.getUsername());
            return true;

        } else if (item.getItemId() == R.id.ctx_copy_password) {
            copyToClipboard(password.getPassword());
            return true;

        } else if (item.getItemId() == R.id.ctx_delete_entry) {
            // The dialog title text is read from the row's title view rather than from the
            // decrypted entry.
            deletePassword(info.id, ((TextView) info.targetView.findViewById(R.id.title)).getText().toString());
            return true;

        } else if (item.getItemId() == R.id.ctx_edit_entry) {
            openPassEditor(1, info.id);
            return true;

        } else if (item.getItemId() == R.id.ctx_share_entry) {
            sharePassword(password);
            return true;

        } else if (item.getItemId() == R.id.pass_ctx_copy_entry) {
            // Replaces the shared paste buffer used by PasswordsListFragment with just this entry.
            PasswordsListFragment.sCopyPasswordList.clear();
            PasswordsListFragment.sCopyPasswordList.add(passwordContainer);
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Only the list view gets this menu; other views fall through to the default handling.
        if (v.getId() == android.R.id.list) {
            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.pass_search_context_menu, menu);

            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            PasswordContainer passwordContainer = (PasswordContainer) getListAdapter().getItem(info.position);
            // Copy items are shown only when the entry has that field; the check runs on the
            // stored, undecrypted entry.
            menu.findItem(R.id.ctx_copy_username).setVisible(passwordContainer.password.hasUsername());
            menu.findItem(R.id.ctx_copy_password).setVisible(passwordContainer.password.hasPassword());
            menu.setHeaderTitle(passwordContainer.password.getTitle());
        }
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.pass_search_menu, menu);
        SearchManager manager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchMenuItem = menu.findItem(R.id.menu_search_action);
        searchView = (SearchView) searchMenuItem.getActionView();
        // The search field opens expanded at once; collapsing it finishes the activity, so closing
        // the search closes the screen.
        searchMenuItem.expandActionView();
        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) { return false; }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                getActivity().finish();
                return false;
            }
        });

        searchView.setSearchableInfo(manager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setIconifiedByDefault(true);
        searchView.setIconified(false);
        searchView.setQueryRefinementEnabled(true);
        // Restores the current query into the field without submitting it, e.g. after recreation.
        searchView.setQuery(mQuery, false);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) { return false; }

            @Override
            public boolean onQueryTextChange(String query) {
                // Each keystroke cancels the pending search and posts a new one after DELAY, so
                // typing "ab" then "abc" within 800 ms runs only one search for "abc".
                SearchFragment.this.mQuery = query;
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // A blank query clears the count label but keeps the previous results on
                        // screen instead of searching.
                        if (mQuery == null || mQuery.trim().length() == 0) {
                            if (countView != null) {
                                countView.setText("");
                            }
                        } else {
                            updateFragment();
                        }
                    }
                }, DELAY);
                return true;
            }
        });

        // The cursor drawable is swapped through a private TextView field; any reflection failure
        // is ignored and the default cursor stays.
        AutoCompleteTextView searchTextView = searchView.findViewById(com.priralor.android.essentialpim.R.id.search_src_text);
        // Replace the cursor drawable of the search text field via reflection
        try {
            Field cursorDrawableResField = TextView.class.getDeclaredField("mCursorDrawableRes");
            cursorDrawableResField.setAccessible(true);
            cursorDrawableResField.set(searchTextView, R.drawable.search_text_cursor);
        } catch (Exception e) {
        }

        // The field-options dropdown and the result count are added only outside tag mode, so
        // countView stays null in tag mode.
        if (!getActivity().getIntent().getExtras().containsKey("search_by_tag")) {
            LinearLayout frameLayout = searchView.findViewById(com.priralor.android.essentialpim.R.id.search_edit_frame);
            ImageView searchButtonImage = new ImageView(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_VERTICAL;
            searchButtonImage.setLayoutParams(params);
            searchButtonImage.setImageResource(R.drawable.search_options_dropdown);
            // Index 1 places the dropdown icon right after the first child of the edit frame.
            frameLayout.addView(searchButtonImage, 1);


            countView = new TextView(getContext());
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_VERTICAL;
            countView.setLayoutParams(params);
            countView.setTextColor(Color.WHITE);
            countView.setTextSize(18);
            // A retained result list from before recreation is shown immediately instead of
            // waiting for a new search.
            if (passwords != null) {
                countView.setText("(" + String.valueOf(passwords.size()) + ")");
            }


            ((LinearLayout) searchView.findViewById(com.priralor.android.essentialpim.R.id.search_plate)).addView(countView, 1);
            // Each tap builds a fresh popup whose check states are read from preferences, not from
            // the in-memory flags.
            searchButtonImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    PopupMenu popupMenu = new PopupMenu(getContext(), v);
                    popupMenu.inflate(R.menu.pass_search_fields_popup);

                    SharedPreferences sharedPref = getContext().getSharedPreferences("RealPass", Context.MODE_PRIVATE);

                    popupMenu.getMenu().findItem(R.id.search_in_title).setChecked(sharedPref.getBoolean("rp_pref_key_search_by_title", true));
                    popupMenu.getMenu().findItem(R.id.search_in_username).setChecked(sharedPref.getBoolean("rp_pref_key_search_by_user", true));
                    popupMenu.getMenu().findItem(R.id.search_in_notes).setChecked(sharedPref.getBoolean("rp_pref_key_search_by_notes", true));
                    popupMenu.getMenu().findItem(R.id.search_in_url).setChecked(sharedPref.getBoolean("rp_pref_key_search_by_url", true));

                    // The additional-fields option appears only when user-defined field types
                    // exist; otherwise it is hidden and shown unchecked.
                    if (dbHelper.getAdditionalTypeRepository().getUserType().size() > 0) {
                        popupMenu.getMenu().findItem(R.id.search_in_additional_fields).setVisible(true);
                        popupMenu.getMenu().findItem(R.id.search_in_additional_fields).setChecked(sharedPref.getBoolean("rp_pref_key_search_by_additional", true));
                    } else {
                        popupMenu.getMenu().findItem(R.id.search_in_additional_fields).setVisible(false);
                        popupMenu.getMenu().findItem(R.id.search_in_additional_fields).setChecked(false);
                    }

                    popupMenu.getMenu().findItem(R.id.search_in_tags).setChecked(sharedPref.getBoolean("rp_pref_key_search_by_tag", true));

                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
                            item.setActionView(new View(getContext()));

                            SharedPreferences sharedPref = getContext().getSharedPreferences("RealPass", Context.MODE_PRIVATE);

                            // Each click flips the item's check, saves it with apply() and updates
                            // the matching flag; the list is not refreshed until the popup is
                            // dismissed.
                            if (item.getItemId() == R.id.search_in_title) {
                                item.setChecked(!item.isChecked());
                                sharedPref.edit().putBoolean("rp_pref_key_search_by_title", item.isChecked()).apply();
                                searchByTitle = item.isChecked();
                            }

                            if (item.getItemId() == R.id.search_in_username) {
                                item.setChecked(!item.isChecked());
                                sharedPref.edit().putBoolean("rp_pref_key_search_by_user", item.isChecked()).apply();
                                searchByUser = item.isChecked();
                            }

                            if (item.getItemId() == R.id.search_in_notes) {
                                item.setChecked(!item.isChecked());
                                sharedPref.edit().putBoolean("rp_pref_key_search_by_notes", item.isChecked()).apply();
                                searchByNotes = item.isChecked();
                            }

                            if (item.getItemId() == R.id.search_in_url) {
                                item.setChecked(!item.isChecked());
                                sharedPref.edit().putBoolean("rp_pref_key_search_by_url", item.isChecked()).apply();
                                searchByUrl = item.isChecked();
                            }

                            if (item.getItemId() == R.id.search_in_additional_fields) {
                                item.setChecked(!item.isChecked());
                                sharedPref.edit().putBoolean("rp_pref_key_search_by_additional", item.isChecked()).apply();
                                searchByAdditional = item.isChecked();
                            }

                            if (item.getItemId() == R.id.search_in_tags) {
                                item.setChecked(!item.isChecked());
                                sharedPref.edit().putBoolean("rp_pref_key_search_by_tag", item.isChecked()).apply();
                                searchByTag = item.isChecked();

                            }

                            return false;
                        }
                    });

                    // One rebuild on dismissal applies all toggles made while the popup was open,
                    // even when none were changed.
                    popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
                        @Override
                        public void onDismiss(PopupMenu menu) {
                            updateFragment();
                        }
                    });

                    popupMenu.show();
                }
            });

            LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) frameLayout.getLayoutParams();
            // Removes the edit frame's left margin after the extra views are inserted.
            params2.leftMargin = 0;
        }

        // The soft keyboard is forced visible when there is no list or nothing has been found yet.
        if (getListView() == null || getListAdapter() == null || getListAdapter().isEmpty()) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Inflated without a parent, so the layout's root parameters are not resolved against the
        // container.
        return inflater.inflate(R.layout.pass_search_fragment, null);
    }

    @Override
    public void onDestroyView() {
        // Detaches the selection listener and drops any pending debounced search so no search runs
        // after the view is gone.
        adapter.setOnSelectionChangeListener(null);
        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Hiding the fragment ends multi-select; onDestroyActionMode then clears the selection.
        if (hidden && mActionMode != null) {
            mActionMode.finish();
            mActionMode = null;
        }
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onListItemClick(ListView listView, View v, int position, long id) {
        // With no selection a tap opens the preview (request 88); while anything is selected a tap
        // toggles selection like a long press.
        if (adapter.selectedItem.size() == 0) {
            Intent intent = new Intent(getActivity(), PreviewPassActivity.class);
            intent.putExtra("password_id", id);
            startActivityForResult(intent, 88);
        } else {
            itemLongClickListener.onItemLongClick(listView, v, position, id);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_search_action) {
            // Hands the search request to the activity, which may call back into this fragment's
            // onSearchRequested.
            getActivity().onSearchRequested();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // After recreation a non-empty retained selection restarts the action mode and refreshes
        // its title.
        if (selectedPasswords != null && selectedPasswords.size() > 0) {
            mActionMode = ((SearchActivity) getActivity()).mActionBarToolbar.startActionMode(actionModeCallback);
            onSelectChange(selectedPasswords, passwords);
        }
    }

    /**
     * Drives the multi-select toolbar; every action works on the adapter's current selection.
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater menuInflater = mode.getMenuInflater();
            menuInflater.inflate(R.menu.pass_search_action_mode_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // The move-to-group action is never offered on this screen; returning false reports
            // that no further menu update is needed.
            menu.findItem(R.id.mode_move_to_group).setVisible(false);
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            List<PasswordContainer> selectedPasswords = adapter.getSelected();

            try {
                if (item.getItemId() == R.id.mode_delete) {
                    deletePasswords(selectedPasswords);
                    return true;
                } else if (item.getItemId() == R.id.mode_share) {
                    // Share has no return here and ends at return false after sharing.
                    sharePasswords(selectedPasswords);
                } else if (item.getItemId() == R.id.mode_select_all) {
                    adapter.selectAll();
                    return true;
                } else if (item.getItemId() == R.id.mode_select_none) {
                    adapter.selectNone();
                    return true;
                } else if (item.getItemId() == R.id.mode_copy) {
                    // Copy uses only the first selected entry, decrypting a clone of its password
                    // before placing it on the clipboard.
                    Password decryptedPass = selectedPasswords.get(0).password.clone();
                    decryptedPass = masterPasswordManager.decryptPasswordEntry(decryptedPass);
                    copyToClipboard(decryptedPass.getPassword());
                    return true;
                } else if (item.getItemId() == R.id.mode_copy_for_paste) {
                    // Replaces the shared paste buffer with every selected entry, then ends
                    // multi-select.
                    PasswordsListFragment.sCopyPasswordList.clear();
                    PasswordsListFragment.sCopyPasswordList.addAll(selectedPasswords);
                    mActionMode.finish();
                    mActionMode = null;
                    return true;
                }
            } catch (UnsupportedEncodingException e) {
                Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            }

            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // However the mode ends (back, finish), the selection is cleared so rows and mode stay
            // consistent.
            adapter.selectNone();
            mActionMode = null;
        }
    };

    /**
     * Reopens the search field with the current query; searchView is only set once
     * onCreateOptionsMenu has run.
     */
    public SearchView onSearchRequested() {
        searchView.setIconified(false);
        searchView.setQuery(mQuery, false);
        return searchView;
    }

    @Override
    public void onSelectChange(List<PasswordContainer> selectedItems, List<PasswordContainer> allItems) {
        // A non-empty selection starts the action mode if needed; an empty one finishes it, and
        // onDestroyActionMode resets the field.
        if (selectedItems.size() > 0) {
            if (mActionMode == null) {
                mActionMode = ((SearchActivity) getActivity()).mActionBarToolbar.startActionMode(actionModeCallback);
            }

            // The fourth item of the action mode menu is visible only when exactly one entry is
            // selected.
            mActionMode.getMenu().getItem(3).setVisible(selectedItems.size() == 1);
            // Title reads selected/total, e.g. 3 of 12 matches gives "3/12".
            mActionMode.setTitle(String.format("%d/%d", selectedItems.size(), allItems.size()));

        } else {
            if (mActionMode != null) {
                mActionMode.finish();
            }
        }
    }

    /**
     * Re-runs the search with the current query and flags, then replaces the adapter with a new
     * one that shares selectedPasswords and re-attaches the selection and long-press listeners.
     */
    public void updateFragment() {
        if (!getActivity().getIntent().getExtras().containsKey("search_by_tag")) {
            // The flags select which fields are matched; the returned matches are expanded into
            // full containers for the adapter.
            passwords = passwordRootRepository.getFullPassword(dbHelper.searchPasswords(mQuery, searchByTitle, searchByUser, searchByNotes, searchByUrl, searchByAdditional, searchByTag));
        } else {
            // Tag mode always searches tags only, whatever the stored preferences say.
            passwords = passwordRootRepository.getFullPassword(dbHelper.searchPasswords(mQuery, false, false, false, false, false, true));
        }
        adapter = new PasswordsListAdapter(getActivity(), passwords, groupId, selectedPasswords);
        setListAdapter(adapter);
        adapter.setOnSelectionChangeListener(this);
        getListView().setOnItemLongClickListener(itemLongClickListener);
        if (countView != null) {
            // Shows the match count in parentheses, e.g. 7 matches gives "(7)".
            countView.setText("(" + String.valueOf(passwords.size()) + ")");
        }
    }
}
