/*
 * Shows a list of password entries and handles single-item and multi-selection actions on them:
 * preview, edit, delete with undo, copy to clipboard, share as text, group membership, tags, and
 * copy/paste between lists. Lifecycle callbacks load every entry from the password repository into
 * a PasswordsListAdapter and rebuild that adapter after each change. Long clicks, or clicks while
 * items are selected, toggle selection, and onSelectChange keeps a toolbar action mode open while
 * anything is selected. Action-mode handlers read the selection, call the repositories, then
 * report changes to the hosting activity through OnPasswordsListContentChangedListener. A static
 * list carries copied entries to any fragment instance that later pastes them.
 */
package com.priralor.android.passwords.fragments;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.collection.LongSparseArray;
import androidx.fragment.app.ListFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.priralor.android.epim_lib.dialogs.RenameDialog;
import com.priralor.android.essentialpim.EPIMApplication;
import com.priralor.android.essentialpim.OnSelectionChangeListener;
import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.SQLiteRepository;
import com.priralor.android.essentialpim.database.DBEpimHelper;
import com.priralor.android.essentialpim.database.repository.TagRepository;
import com.priralor.android.essentialpim.dialogs.TagDialogFragment;
import com.priralor.android.essentialpim.dialogs.TagDialogFragmentMultiChoice;
import com.priralor.android.essentialpim.models.Attachment;
import com.priralor.android.essentialpim.models.AttachmentRef;
import com.priralor.android.essentialpim.models.Tag;
import com.priralor.android.essentialpim.models.TagRef;
import com.priralor.android.essentialpim.specifications.AttachmentRefByObjectGlobalId;
import com.priralor.android.essentialpim.specifications.TagByValue;
import com.priralor.android.passwords.activities.PassEditActivity;
import com.priralor.android.passwords.activities.PassMainActivity;
import com.priralor.android.passwords.activities.PreviewPassActivity;
import com.priralor.android.passwords.adapters.PasswordsFragmentPagerAdapter;
import com.priralor.android.passwords.adapters.PasswordsListAdapter;
import com.priralor.android.passwords.database.DBPassHelper;
import com.priralor.android.passwords.database.repository.GroupRepository;
import com.priralor.android.passwords.database.repository.PasswordRootRepository;
import com.priralor.android.passwords.managers.MasterPasswordManager;
import com.priralor.android.passwords.models.AdditionalField;
import com.priralor.android.passwords.models.AdditionalFieldType;
import com.priralor.android.passwords.models.Group;
import com.priralor.android.passwords.models.Password;
import com.priralor.android.passwords.models.PasswordContainer;
import com.google.android.material.snackbar.Snackbar;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PasswordsListFragment extends ListFragment implements PasswordsFragmentPagerAdapter.Updateable, OnSelectionChangeListener<PasswordContainer>, TagDialogFragment.TagDialogFragmentListener, TagDialogFragmentMultiChoice.TagDialogMultiChoiceFragmentListener {
    /**
     * Argument key for the group this list is opened for; the same key is put on the edit intent
     * so the editor receives the group.
     */
    public static final String GROUP_ID = "group_id";
    /**
     * Entries chosen with the copy action. The list is static, so it outlives this fragment and
     * can be pasted from another instance; the paste menu item is shown only while it is
     * non-empty.
     */
    public static List<PasswordContainer> sCopyPasswordList = new ArrayList();
    PasswordRootRepository passwordRootRepository;
    GroupRepository groupRepository;
    /**
     * Toolbar action mode that is open while items are selected, or null. Every path that finishes
     * it also sets it back to null.
     */
    public ActionMode mActionMode;
    private DBPassHelper dbPassHelper;
    private MasterPasswordManager masterPasswordManager;
    private OnPasswordsListContentChangedListener contentChangedListener;
    /**
     * Group from the arguments, or -1 when the fragment has no arguments; passed to each adapter
     * and to the edit screen. Paste adds it to new entries only when it is greater than 0.
     */
    private long groupId;
    private PasswordsListAdapter adapter;
    /**
     * Entries loaded from the repository ordered by "title"; reloaded on every updateFragment.
     */
    private List<PasswordContainer> allPasswords;
    /**
     * Created once in onCreate and handed to every adapter this fragment builds, so all adapters
     * get the same list; onResume reopens the action mode when it is non-empty.
     */
    private List<PasswordContainer> selectedContainers;
    /**
     * Scroll position saved just before the adapter is replaced, so the list returns to the same
     * row afterwards.
     */
    private int firstVisiblePosition;

    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        // Fast scrolling is switched on only when not every row fits on screen. For example, 8
        // child views for 30 items gives 8 < 30, so it is enabled; 5 views for 5 items disables
        // it.
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            boolean fastscroll = getListView().getChildCount() < getListView().getCount();
            getListView().setFastScrollEnabled(fastscroll);
            getListView().setFastScrollAlwaysVisible(fastscroll);
        }
    };

    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        // Returning false tells the framework the menu needs no refresh here; item visibility is
        // changed from onSelectChange instead.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing the adapter's selection here means that however the mode ends (back, done
            // button or finish()), no row stays selected.
            adapter.selectNone();
            mActionMode = null;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.menu_passwords_action_mode, menu);
            return true;
        }

        // Runs the chosen action on the adapter's current selection. The move, delete, select,
        // copy, copy-password and tag branches return true; the others fall through to false. A
        // decryption encoding failure is shown as a long toast.
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            List<PasswordContainer> selectedList = adapter.getSelected();
            try {
                if (item.getItemId() == R.id.menu_move) {
                    chooseGroups(selectedList);
                    return true;
                } else if (item.getItemId() == R.id.menu_delete) {
                    deletePasswords(selectedList);
                    return true;
                } else if (item.getItemId() == R.id.menu_send) {
                    shareSelected(selectedList);
                } else if (item.getItemId() == R.id.menu_select_all) {
                    adapter.selectAll();
                    return true;
                } else if (item.getItemId() == R.id.menu_select_none) {
                    adapter.selectNone();
                    return true;
                } else if (item.getItemId() == R.id.menu_copy_paste) {
                    // The list is replaced rather than appended to, so a paste inserts only the
                    // most recent copy.
                    sCopyPasswordList.clear();
                    sCopyPasswordList.addAll(selectedList);
                    mActionMode.finish();
                    mActionMode = null;
                    return true;
                } else if (item.getItemId() == R.id.menu_copy_pass) {
                    // The first selected entry is cloned before decryption, so decryption is done
                    // on a copy and not on the listed object.
                    Password password = selectedList.get(0).password.clone();
                    password = masterPasswordManager.decryptPasswordEntry(password);
                    copyToClipboard(password.getPassword());
                    return true;
                } else if (item.getItemId() == R.id.menu_add_tag) {
                    showTagChoice(selectedList);
                    return true;
                }
            } catch (UnsupportedEncodingException e) {
                Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
            return false;
        }
    };
    /**
     * Listener used to satisfy multi editing
     */
    private android.widget.AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {

        // Toggles selection by comparing password ids, not object identity, so an equal entry from
        // a rebuilt list still matches. A match is removed and its row cleared; otherwise the item
        // is added and highlighted. Either way onSelectChange then updates or closes the action
        // mode.
        @Override
        public boolean onItemLongClick(android.widget.AdapterView<?> parent, View v, int position, long id) {
            PasswordContainer value = adapter.getItem(position);
            boolean select = true;
            for (int i = 0; i < adapter.selectedItem.size(); i++) {
                if (adapter.selectedItem.get(i).password.getId().equals(value.password.getId())) {
                    adapter.selectedItem.remove(i);
                    v.setBackgroundColor(Color.TRANSPARENT);
                    select = false;
                    break;
                }
            }
            if (select) {
                adapter.selectedItem.add(value);
                v.setBackgroundColor(0x88888888);
            }

            onSelectChange(adapter.selectedItem, adapter.getPasswords());
            return true;
        }
    };

    /**
     * The clip's label and text are both the copied value; a short toast confirms the copy.
     */
    private void copyToClipboard(String dataToCopy) {
        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(dataToCopy, dataToCopy);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(getActivity(), R.string.password_copied_to_clipboard, Toast.LENGTH_SHORT).show();
    }

    /**
     * Sends a content-changed broadcast and a start-sync broadcast through the list container's
     * context, then stops the refresh spinner at once instead of waiting for the sync.
     */
    private static void startSync(ViewGroup viewGroup, SwipeRefreshLayout swipeRefreshLayout) {
        viewGroup.getContext().sendBroadcast(new Intent("pass_content_changed"));
        viewGroup.getContext().sendBroadcast(new Intent("pass_start_sync"));
        swipeRefreshLayout.setRefreshing(false);
    }

    private void notifyOnContentChanged() {
        if (contentChangedListener != null) contentChangedListener.onPasswordListContentChanged();
    }

    /**
     * Undo only reloads the list. Deletion is deferred until the snackbar closes without its
     * action, so the entries are still in the database and reappear.
     */
    private void onUndoClick(View view) {
        updateFragment();
    }

    /**
     * Opens the multi-choice tag dialog with tags grouped by how many selected passwords carry
     * them. A tag value found on every selected entry is preselected; one found on only some goes
     * to the ignore list. For example, with 3 selected, "work" on all 3 is selected and "home" on
     * 1 is ignored.
     */
    private void showTagChoice(List<PasswordContainer> selectedContainers) {
        TagDialogFragmentMultiChoice tagDialog = new TagDialogFragmentMultiChoice();
        tagDialog.setTagDialogFragmentListener(this);
        tagDialog.setTagDialogFragmentMultiChoiceListener(this);
        ArrayList<Tag> selectedTags = new ArrayList<>();
        ArrayList<Tag> ignoreTags = new ArrayList<>();
        TagRepository tagRepository = DBEpimHelper.getInstance(getContext()).getTagRepository();
        Map<String, Integer> selectedCount = new HashMap<>();
        Map<String, Tag> selectedTagValue = new HashMap<>();
        for (int i = 0; i < selectedContainers.size(); i++) {
            List<Tag> passwordTags = tagRepository.getTagByRefObjectId(selectedContainers.get(i).password.getId(), TagRef.PASSWORDS);
            for (Tag tag : passwordTags) {
                // Counting is by tag value, and the first Tag object seen for each value is the
                // one passed to the dialog.
                if (selectedCount.containsKey(tag.getValue())) {
                    selectedCount.put(tag.getValue(), selectedCount.get(tag.getValue()) + 1);
                } else {
                    selectedCount.put(tag.getValue(), 1);
                    selectedTagValue.put(tag.getValue(), tag);
                }
            }
        }
        Set<String> tagValue = selectedCount.keySet();
        for (String value : tagValue) {
            if (selectedCount.get(value) == selectedContainers.size()) {
                selectedTags.add(selectedTagValue.get(value));
            } else {
                ignoreTags.add(selectedTagValue.get(value));
            }
        }
        tagDialog.setSelectedTagList(selectedTags, ignoreTags);
        tagDialog.show(getFragmentManager(), "TagDialogFragment");
    }

    /**
     * Builds share text from the formatted hint strings, adding only the fields the entry has, and
     * opens the system chooser. Callers pass an already decrypted password.
     */
    private void sharePassword(Password password) {
        String sharedText = String.format(getString(R.string.hint_title), password.getTitle());
        if (password.hasUsername()) {
            sharedText = sharedText.concat(String.format(getString(R.string.hint_username), password.getUsername()));
        }
        if (password.hasPassword()) {
            sharedText = sharedText.concat(String.format(getString(R.string.hint_pass), password.getPassword()));
        }
        if (password.hasUrl()) {
            sharedText = sharedText.concat(String.format(getString(R.string.hint_url), password.getUrl()));
        }
        if (password.hasNotes()) {
            sharedText = sharedText.concat(String.format(getString(R.string.hint_notes), password.getNotes()));
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, sharedText);
        startActivity(Intent.createChooser(shareIntent, null));
    }

    /**
     * Builds one text block per selected entry (title, blank line, present fields, then additional
     * fields named by their type) and shares it through the chooser, then closes the action mode.
     * An entry whose decryption fails is skipped after a toast, and the loop goes on.
     */
    private void shareSelected(List<PasswordContainer> containers) {
        StringBuilder builder = new StringBuilder();
        // Additional field types are loaded once into a sparse array keyed by type id, so each
        // field's label is a lookup, not a query.
        LongSparseArray<AdditionalFieldType> additionalTypes = dbPassHelper.getSparseArray(dbPassHelper.getAdditionalTypeRepository().get(true));
        for (PasswordContainer container : containers) {
            try {
                Password password = masterPasswordManager.decryptPasswordEntry(container.password.clone());
                builder.append(String.format(getString(R.string.hint_title), password.getTitle()));
                builder.append("\r\n");
                builder.append("\r\n");
                if (password.hasUsername()) {
                    builder.append(String.format(getString(R.string.hint_username), password.getUsername()));
                    builder.append("\r\n");
                }
                if (password.hasPassword()) {
                    builder.append(String.format(getString(R.string.hint_pass), password.getPassword()));
                    builder.append("\r\n");
                }
                if (password.hasUrl()) {
                    builder.append(String.format(getString(R.string.hint_url), password.getUrl()));
                    builder.append("\r\n");
                }
                if (password.hasNotes()) {
                    builder.append(String.format(getString(R.string.hint_notes), password.getNotes()));
                    builder.append("\r\n");
                }
                if (container.getAdditionalFields() != null && container.getAdditionalFields().size() > 0) {
                    builder.append(getString(R.string.additional_fields_header));
                    builder.append(": ");
                    builder.append("\r\n");
                    for (AdditionalField field : container.getAdditionalFields()) {
                        builder.append(additionalTypes.get(field.getTypeId()).getTypeName());
                        builder.append(": ");
                        builder.append(field.getValue());
                        builder.append("\r\n");
                    }
                }
                builder.append("\r\n");
            } catch (UnsupportedEncodingException e) {
                Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
        // Drops the last character of the text, the final newline of the trailing separator; it is
        // guarded so an empty builder is never trimmed.
        if (containers.size() > 0) {
            builder.deleteCharAt(builder.length() - 1);
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, builder.toString());
        startActivity(Intent.createChooser(shareIntent, null));
        mActionMode.finish();
        mActionMode = null;
    }

    /**
     * Removes the entries from the adapter at once but deletes them from the repository only when
     * the snackbar closes for any reason other than its undo action. The containers are copied
     * first, because the caller's list can be the adapter's selection, which changes as items are
     * removed and when the action mode ends.
     */
    private void deletePasswords(final List<PasswordContainer> containers) {
        final List<PasswordContainer> copy = new ArrayList<>(containers);

        for (PasswordContainer container : copy) {
            adapter.removeItem(container);
        }
        adapter.notifyDataSetChanged();
        if (mActionMode != null) {
            mActionMode.finish();
            mActionMode = null;
        }

        Snackbar.make(getActivity().findViewById(R.id.clCoordinatorLayout), getString(R.string.snackbar_delete_items, String.valueOf(copy.size())), Snackbar.LENGTH_LONG)
                .setAction(R.string.snackbar_undo, this::onUndoClick)
                .addCallback(new Snackbar.Callback() {
                    @Override
                    public void onDismissed(Snackbar transientBottomBar, int event) {
                        super.onDismissed(transientBottomBar, event);
                        // Timeouts, swipes and replacement by another snackbar all commit the
                        // delete; only pressing undo skips it. The list is reloaded only while the
                        // fragment is still attached to an activity.
                        if (event != DISMISS_EVENT_ACTION) {
                            for (PasswordContainer container : copy) {
                                passwordRootRepository.delete(container);
                            }
                            if (getActivity() != null) {
                                updateFragment();
                            }
                            notifyOnContentChanged();
                        }
                    }
                }).setDuration(5000).show();
    }

    /**
     * Shows a multi-choice dialog of all groups, with each group checked only when every entry
     * passed in already belongs to it. When there are no groups it goes straight to creating one.
     */
    private void chooseGroups(final List<PasswordContainer> containers) {
        // if no groups dialog won't be shown and it will be invoked addGroup right away
        final LongSparseArray<Group> groups = groupRepository.getSparseArray(groupRepository.get());
        if (groups == null || groups.size() == 0) {
            addGroup(containers);
            return;
        }

        int size = groups.size();
        String[] names = new String[size];
        for (int i = 0; i < groups.size(); i++) {
            names[i] = groups.valueAt(i).getName();
        }

        final boolean[] checked = new boolean[groups.size()];
        // For each group, findInAll ends true only if every container lists the group's id. The
        // first container without it breaks out with false, and an empty container list leaves it
        // false.
        for (int i = 0; i < groups.size(); i++) {
            Group group = groups.valueAt(i);
            boolean findInAll = false;
            for (PasswordContainer container : containers) {
                boolean contains = false;
                for (int j = 0; j < container.getGroupsID().size(); j++) {
                    if (group.getId().equals(container.getGroupsID().get(j))) {
                        contains = true;
                    }
                }

                if (!contains) {
                    findInAll = false;
                    break;
                } else {
                    findInAll = true;
                }
            }
            checked[i] = findInAll;
        }

        if (size > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMultiChoiceItems(names, checked, new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    checked[which] = isChecked;
                }
            });
            builder.setNeutralButton(R.string.add_group, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    addGroup(containers);
                }
            });
            // Memberships are written when the dialog is cancelled (back or touch outside), since
            // the dialog has no positive button. Each container's groups are replaced by the
            // checked set, so unchecking removes the entry from that group.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Group ids come from the sparse array's keys in the same index order used to
                    // build the names and checked flags.
                    ArrayList<Long> groupIds = new ArrayList<>();
                    for (int i = 0; i < checked.length; i++) {
                        if (checked[i]) {
                            groupIds.add(groups.keyAt(i));
                        }
                    }
                    for (PasswordContainer container : containers) {
                        container.setGroupsID(groupIds);
                        passwordRootRepository.updateMembership(container.password.getId(), groupIds);
                    }
                    notifyOnContentChanged();
                }
            });
            builder.setTitle(getString(R.string.move_to));
            builder.show();
        } else {
            addGroup(containers);
        }
    }

    /**
     * Opens the editor with request code 77. Operation 1 also sends the password id; addPass sends
     * 0 and no id.
     */
    private void startEditActivity(int operation, long id) {
        Intent intent = new Intent(getActivity(), PassEditActivity.class);
        intent.putExtra("operation", operation);
        intent.putExtra(GROUP_ID, groupId);
        // operation 1 edits an existing password
        if (operation == 1) {
            intent.putExtra("password_id", id);
        }
        startActivityForResult(intent, 77);
    }

    /**
     * Asks for a new group name, creates the group and adds every given entry to it. An empty name
     * shows a toast and leaves the dialog open.
     */
    public void addGroup(final List<PasswordContainer> containers) {
        RenameDialog dialog = new RenameDialog(getContext(), new RenameDialog.OnRenameListener() {
            @Override
            public void onTextSet(RenameDialog dialog, String text) {
                if (text.length() == 0) {
                    Toast.makeText(getContext(), R.string.enter_group_name, Toast.LENGTH_SHORT).show();
                } else {
                    final Group group = new Group(null, null);
                    group.setName(text);
                    // Memberships are added only when put returns a positive id. addMembership is
                    // used here, so an entry keeps its existing groups, unlike the replacement
                    // done in chooseGroups.
                    long groupId = groupRepository.put(group);
                    if (groupId > 0) {
                        for (PasswordContainer container : containers) {
                            container.addGroupID(groupId);
                            ArrayList<Long> groupIds = new ArrayList<>(1);
                            groupIds.add(groupId);
                            passwordRootRepository.addMembership(container.password.getId(), groupIds);
                        }
                        notifyOnContentChanged();
                    }
                    dialog.hideKeybord();
                    dialog.dismiss();
                }
            }
        });

        dialog.setTitle(R.string.adding_group);
        // The suggested name is numbered one past the current group count; for example, 2 existing
        // groups formats the hint with 3, and no groups with 1.
        LongSparseArray<Group> groups = groupRepository.getSparseArray(groupRepository.get());
        int size = groups != null ? groups.size() : 0;
        dialog.setText(getString(R.string.hint_group_name, size + 1));

        dialog.show();
    }

    public void addPass() {
        startEditActivity(0, 0);
    }

    /**
     * Sets up repositories, the master password manager and the adapter once the activity exists.
     * If the manager cannot be obtained, the error is shown and the activity is closed before any
     * list setup.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Inform the framework that your fragment has
        // menu items to contribute to the Activity‘s Options Menu.
        setHasOptionsMenu(true);

        dbPassHelper = DBPassHelper.getInstance(getActivity());
        passwordRootRepository = dbPassHelper.getPasswordRootRepository();
        try {
            this.masterPasswordManager = MasterPasswordManager.getInstance(getActivity());
        } catch (Exception e) {
            Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            getActivity().finish();
            return;
        }
        groupRepository = dbPassHelper.getGroupRepository();

        // Reads groupId again, as onCreate does, falling back to -1 when there are no arguments.
        Bundle extras = getArguments();
        if (extras != null) {
            groupId = extras.getLong(GROUP_ID);
        } else {
            groupId = -1;
        }

        allPasswords = passwordRootRepository.get("title");
        adapter = new PasswordsListAdapter(getActivity(), allPasswords, groupId, selectedContainers);
        setListAdapter(adapter);
        adapter.setOnSelectionChangeListener(this);

        getListView().setOnScrollListener(scrollListener);
        getListView().setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        // Multi-selection by long click is used only inside PassMainActivity, whose toolbar hosts
        // the action mode; in any other host a long click opens the per-item context menu.
        if (getActivity() instanceof PassMainActivity) {
            getListView().setOnItemLongClickListener(itemLongClickListener);
        } else {
            registerForContextMenu(getListView());
        }
    }

    /**
     * Request codes 77 (editor) and 88 (preview) that finish with RESULT_OK notify the activity;
     * every other result goes to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && (requestCode == 77 || requestCode == 88)) {
            notifyOnContentChanged();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Requires the host activity to implement OnPasswordsListContentChangedListener; otherwise
     * attaching fails with a ClassCastException naming the context.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            contentChangedListener = (OnPasswordsListContentChangedListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnContentChangedListener");
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_copy_login) {
            // Copies the decrypted username of the long-pressed row. If decryption throws, nothing
            // is copied, and the remaining id checks fall through to the superclass.
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            Password password = ((PasswordContainer) getListAdapter().getItem(info.position)).password.clone();
            try {
                password = masterPasswordManager.decryptPasswordEntry(password);
                copyToClipboard(password.getUsername());
                return true;
            } catch (UnsupportedEncodingException e) {

            }
        }
        if (item.getItemId() == R.id.menu_copy_password) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            Password password = ((PasswordContainer) getListAdapter().getItem(info.position)).password.clone();
            try {
                password = masterPasswordManager.decryptPasswordEntry(password);
                copyToClipboard(password.getPassword());
            } catch (UnsupportedEncodingException e) {

            }
            return true;
        }
        if (item.getItemId() == R.id.menu_delete_password) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            // The entry to delete is found by matching the row id against password ids in
            // allPasswords, and only the first match is used.
            List<PasswordContainer> toDelete = new ArrayList<>();
            for (PasswordContainer container : allPasswords) {
                if (container.password.getId().equals(info.id)) {
                    toDelete.add(container);
                    break;
                }
            }
            deletePasswords(toDelete);
            return true;
        }
        if (item.getItemId() == R.id.menu_edit) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            startEditActivity(1, info.id);
            return true;
        }

        if (item.getItemId() == R.id.menu_send_password) {
            try {
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                // The whole container is cloned, so the password decrypted for sharing is not the
                // object held by the adapter.
                PasswordContainer container = ((PasswordContainer) getListAdapter().getItem(info.position)).clone();
                Password p = masterPasswordManager.decryptPasswordEntry(container.password);
                sharePassword(p);
                return true;
            } catch (UnsupportedEncodingException e) {
                return true;
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getArguments();
        if (extras != null) {
            groupId = extras.getLong(GROUP_ID);
        } else {
            groupId = -1;
        }

        selectedContainers = new ArrayList<>();
    }

    /**
     * Fills the context menu for the list only, hiding copy-login and copy-password when the entry
     * has no username or password, and titles it with the entry's title.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (v.getId() == android.R.id.list) {
            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.menu_passwords_ctx, menu);

            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            PasswordContainer container = (PasswordContainer) getListAdapter().getItem(info.position);
            menu.findItem(R.id.menu_copy_login).setVisible(container.password.hasUsername());
            menu.findItem(R.id.menu_copy_password).setVisible(container.password.hasPassword());
            menu.setHeaderTitle(container.password.getTitle());
        }
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    /**
     * Pull-to-refresh is enabled only when the user is signed in to the cloud or to Google; a
     * refresh then starts a sync through broadcasts.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_passwords_list, container, false);
        SwipeRefreshLayout srlRefreshLayout = view.findViewById(R.id.srlRefreshLayout);
        srlRefreshLayout.setEnabled(EPIMApplication.isLoggedCloud(view.getContext()) || EPIMApplication.isLoggedGoogle(view.getContext()));
        srlRefreshLayout.setOnRefreshListener(() -> startSync(container, srlRefreshLayout));
        return view;
    }

    /**
     * Detaches the fragment from the adapter's selection callbacks so a destroyed view gets no
     * further selection events.
     */
    @Override
    public void onDestroyView() {
        if (adapter != null) {
            adapter.setOnSelectionChangeListener(null);
        }
        super.onDestroyView();
    }

    /**
     * Hiding the fragment, for example when paging away, closes any open action mode so selection
     * does not carry over.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        if (hidden && mActionMode != null) {
            mActionMode.finish();
            mActionMode = null;
        }
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onListItemClick(ListView list, View view, int position, long id) {
        // With nothing selected, a click opens the preview screen with request code 88. With a
        // selection open, a click toggles that row like a long click.
        if (adapter.selectedItem.size() == 0) {
            Intent intent = new Intent(getActivity(), PreviewPassActivity.class);
            intent.putExtra("password_id", id);
            startActivityForResult(intent, 88);
        } else {
            itemLongClickListener.onItemLongClick(list, view, position, id);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pastes each copied entry as a new record: the password is cloned with a null id and a
        // new global id. Groups are the source's plus this list's group when groupId > 0, and
        // additional fields are cloned with null ids so they are inserted, not updated.
        if (item.getItemId() == R.id.menu_paste) {
            for (PasswordContainer container : sCopyPasswordList) {
                ArrayList<Long> groupsId = new ArrayList<>();
                ArrayList<AdditionalField> additionalFields = new ArrayList<>();
                groupsId.addAll(container.getGroupsID());
                if (groupId > 0) {
                    groupsId.add(groupId);
                }
                for (AdditionalField field : container.getAdditionalFields()) {
                    additionalFields.add((AdditionalField) field.clone());
                    additionalFields.get(additionalFields.size() - 1).setId(null);
                }
                PasswordContainer passwordContainer = new PasswordContainer(
                        container.password.clone(),
                        groupsId,
                        additionalFields
                );
                passwordContainer.password.setId(null);
                passwordContainer.password.generateNewGlobalId();

                passwordRootRepository.put(passwordContainer);

                DBEpimHelper dbEpimHelper = DBEpimHelper.getInstance(getContext());
                SQLiteRepository attachmentRepository = dbEpimHelper.getAttachmentRepository();
                SQLiteRepository attachmentRefRepository = dbEpimHelper.getAttachmentRefRepository();
                // Attachments are found by the source entry's global id. Each one gets a new
                // attachment row with the same filename and path, and a reference built from the
                // new row's id after put, linking it to the pasted entry's global id.
                List<AttachmentRef> attachmentRefList = attachmentRefRepository.get(new AttachmentRefByObjectGlobalId(container.password.getGlobalId()));
                if (attachmentRefList.size() > 0) {
                    ArrayList<Long> attachmentIds = new ArrayList<>();
                    for (AttachmentRef attachmentRef : attachmentRefList) {
                        attachmentIds.add(attachmentRef.getAttachmentId());
                    }
                    List<Attachment> attachments = attachmentRepository.get(attachmentIds);
                    for (Attachment attachment : attachments) {
                        Attachment newAttachment = new Attachment(null, null, attachment.getFilename(), attachment.getFilePath(), 0l, "");
                        attachmentRepository.put(newAttachment);
                        AttachmentRef newRef = new AttachmentRef(null, newAttachment.getId(), newAttachment.getGlobalId(), passwordContainer.password.getGlobalId());
                        attachmentRefRepository.put(newRef);
                    }
                }
                TagRepository tagRepository = DBEpimHelper.getInstance(getContext()).getTagRepository();
                // Tag links are copied by creating new references from the pasted entry's id, read
                // after put, to each tag the source entry carries.
                List<Tag> tagList = tagRepository.getTagByRefObjectId(container.password.getId(), TagRef.PASSWORDS);
                List<TagRef> tagRefList = new ArrayList<>();
                for (Tag tag : tagList) {
                    tagRefList.add(new TagRef(null, tag.getId(), tag.getGlobalId(), passwordContainer.password.getId(), passwordContainer.password.getGlobalId(), TagRef.PASSWORDS));
                }
                tagRepository.updateObjectRef(passwordContainer.password, TagRef.PASSWORDS, tagRefList);
            }
            notifyOnContentChanged();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The paste item appears only while the shared copy list holds entries.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menu.findItem(R.id.menu_paste).setVisible(sCopyPasswordList.size() > 0);
    }

    /**
     * Restores the action mode and its count title after returning to the fragment if the shared
     * selection list still holds entries.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (selectedContainers != null && selectedContainers.size() > 0) {
            mActionMode = ((PassMainActivity) getActivity()).toolbar.startActionMode(actionModeCallback);
            onSelectChange(selectedContainers, allPasswords);
        }
    }

    /**
     * Opens the action mode on the first selection and updates it on each change; an empty
     * selection finishes it, and onDestroyActionMode then clears the adapter selection. The fourth
     * menu item is shown only when exactly one entry is selected, and the title shows
     * selected/total, for example "2/15".
     */
    @Override
    public void onSelectChange(List<PasswordContainer> selectedItems, List<PasswordContainer> allItems) {
        if (selectedItems.size() > 0) {
            if (mActionMode == null) {
                mActionMode = ((PassMainActivity) getActivity()).toolbar.startActionMode(actionModeCallback);
            }
            mActionMode.getMenu().getItem(3).setVisible((selectedItems.size() == 1));
            final String format = "%d/%d";
            mActionMode.setTitle(String.format(format, selectedItems.size(), allItems.size()));
        } else {
            if (mActionMode != null) {
                mActionMode.finish();
            }
        }
    }

    /**
     * Reopens the multi-choice tag dialog with the lists passed back, using the child fragment
     * manager; with null tags it opens without preselection.
     */
    @Override
    public void onTagAdded(List<Tag> tags, List<Tag> ignoreTags) {
        TagDialogFragmentMultiChoice tagDialog = new TagDialogFragmentMultiChoice();
        tagDialog.setTagDialogFragmentListener(this);
        tagDialog.setTagDialogFragmentMultiChoiceListener(this);
        if (tags != null) {
            tagDialog.setSelectedTagList(tags, ignoreTags);
        }
        tagDialog.show(getChildFragmentManager(), "TagDialogFragment");
    }

    @Override
    public void onTagSelected(List<Tag> tagList, List<Tag> ignoreTags) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard only when an input method is active.
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
        List<PasswordContainer> selectedPasswords = adapter.getSelected();
        if (tagList != null) {
            TagRepository tagRepository = DBEpimHelper.getInstance(getContext()).getTagRepository();
            if (selectedPasswords.size() > 0) {
                for (PasswordContainer container : selectedPasswords) {
                    List<Tag> selectedTags = new ArrayList<>(tagList);
                    if (ignoreTags.size() > 0) {
                        List<Tag> currentTags = tagRepository.getTagByRefObjectId(container.password.getId(), TagRef.PASSWORDS);
                        for (Tag igTag : ignoreTags) {
                            for (Tag cTag : currentTags) {
                                if (cTag.getValue().equals(igTag.getValue())) {
                                    selectedTags.add(igTag);
                                    break;
                                }
                            }
                        }
                    }
                    container.setTagList(selectedTags);
                    List<TagRef> tagRefList = new ArrayList<>();
                    for (Tag tag : selectedTags) {
                        // Tags are matched by value. An unknown value is stored first and
                        // referenced by its new id; an existing one reuses the stored tag's id and
                        // global id, so no duplicate tag is created.
                        Tag existedTag = tagRepository.getFirst(new TagByValue(tag.getValue()));
                        if (existedTag == null) {
                            tagRepository.put(tag);
                            tagRefList.add(new TagRef(null, tag.getId(), tag.getGlobalId(), container.password.getId(), container.password.getGlobalId(), TagRef.PASSWORDS));
                        } else {
                            tagRefList.add(new TagRef(null, existedTag.getId(), existedTag.getGlobalId(), container.password.getId(), container.password.getGlobalId(), TagRef.PASSWORDS));
                        }
                    }

                    // The built references replace the entry's previous tag references as a whole.
                    tagRepository.updateObjectRef(container.password, TagRef.PASSWORDS, tagRefList);
                    container.password.updateLastChanged();
                    passwordRootRepository.update(container);
                }
                if (getActivity() != null) {
                    updateFragment();
                }
                notifyOnContentChanged();
            }
            // Runs whenever tagList is non-null, even when nothing was selected; a null tagList
            // leaves the action mode open.
            mActionMode.finish();
            mActionMode = null;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getListView().setEmptyView(view.findViewById(R.id.emptyPasswordListText));
    }

    /**
     * Called by the pager adapter to refresh this page; it reloads exactly as updateFragment does.
     */
    @Override
    public void update() {
        updateFragment();
    }

    /**
     * Reloads every entry and builds a new adapter with the shared selection list, so selection
     * survives the rebuild. The first visible row is restored afterwards, because setting a new
     * adapter resets the scroll position.
     */
    public void updateFragment() {
        firstVisiblePosition = getListView().getFirstVisiblePosition();
        allPasswords = passwordRootRepository.get("title");
        adapter = new PasswordsListAdapter(getActivity(), allPasswords, groupId, selectedContainers);
        setListAdapter(adapter);
        adapter.setOnSelectionChangeListener(this);
        getListView().setSelection(firstVisiblePosition);
    }

    /**
     * Implemented by the host activity, which is required in onAttach, to hear that entries,
     * groups or tags were changed from this list.
     */
    public interface OnPasswordsListContentChangedListener {
        void onPasswordListContentChanged();
    }
}
