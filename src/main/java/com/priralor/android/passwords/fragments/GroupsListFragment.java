/*
 * Shows the password groups as a tree loaded from the group repository in the order set by a
 * stored preference, and lets the user add, rename, delete with undo, expand and reorder groups or
 * open a group's preview. Every change goes through GroupRepository. After each change,
 * updateFragment reads the groups again and installs a fresh adapter on the tree view, and
 * notifyOnContentChanged tells the host activity. The adapter reports expand, menu and swap events
 * back through three listener interfaces, which are attached on create and resume and detached on
 * pause. onCreate, updateFragment, onItemSwap and the sort dialog all read or write one
 * SharedPreferences key that holds the sort mode.
 */
package com.priralor.android.passwords.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.priralor.android.epim_lib.dialogs.RenameDialog;
import com.priralor.android.epim_lib.treeview.TreeViewList;
import com.priralor.android.essentialpim.EPIMApplication;
import com.priralor.android.essentialpim.R;
import com.priralor.android.passwords.activities.GroupPreviewActivity;
import com.priralor.android.passwords.activities.PassEditActivity;
import com.priralor.android.passwords.adapters.GroupsListAdapter;
import com.priralor.android.passwords.adapters.PasswordsFragmentPagerAdapter;
import com.priralor.android.passwords.database.DBPassHelper;
import com.priralor.android.passwords.database.repository.GroupRepository;
import com.priralor.android.passwords.dialogs.GroupSortDialogFragment;
import com.priralor.android.passwords.models.Group;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

public class GroupsListFragment extends Fragment
        implements
            PasswordsFragmentPagerAdapter.Updateable,
        GroupsListAdapter.ExpandClickListener, GroupsListAdapter.OnMenuItemClickListener, GroupsListAdapter.OnSwapListener {

    /**
     * Implemented by the host activity; onAttach casts the activity to it and throws if the cast
     * fails.
     */
    public interface OnGroupsListContentChangedListener {
        void onGroupsListContentChanged();
    }

    private TreeViewList treeView;
    /**
     * Holds the list from the last sort-aware repository query; each reload replaces the list
     * rather than changing it.
     */
    private List<Group> groups;
    /**
     * updateFragment replaces the whole adapter, so every new instance must have its three
     * listeners registered again, as that method does.
     */
    private GroupsListAdapter adapter;

    GroupRepository groupRepository;
    private DBPassHelper dbHelper;

    private OnGroupsListContentChangedListener contentChangedListener;

    /**
     * Item ID for the sort action, which is added to the options menu at runtime;
     * onPrepareOptionsMenu adds it only when absent, and onOptionsItemSelected matches on it.
     */
    private static final int sortMenuItemId = 567567;

    /**
     * Opens a name dialog filled with a numbered default name. On a non-empty entry it stores a
     * new group under parentId, reloads the list, closes the dialog and notifies the host. The
     * group context menu calls it with the selected group's ID as the parent.
     */
    public void addGroup(final long parentId) {
        final RenameDialog renameDialog = new RenameDialog(getContext(), new RenameDialog.OnRenameListener() {

            @Override
            public void onTextSet(RenameDialog dialog, String text) {
                // An empty name shows a toast and returns without dismissing the dialog, so the
                // user can correct the text.
                if (text.length() == 0) {
                    Toast.makeText(getContext(), R.string.name_not_empty, Toast.LENGTH_SHORT).show();
                    return;
                }
                Group newGroup = new Group(null, null);
                newGroup.setName(text);
                newGroup.setParentID(parentId);
                groupRepository.put(newGroup);
                updateFragment();
                dialog.hideKeybord();
                dialog.dismiss();
                notifyOnContentChanged();
            }
        });

        renameDialog.setTitle(R.string.new_group);
        // The number is the size of the loaded list plus one; with 3 groups loaded, the default
        // name is formatted with 4.
        renameDialog.setText(getString(R.string.group, groups.size() + 1));  // default name
        renameDialog.show();
    }

    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // Forwards the click to onListItemClick, with the parent cast to ListView.
            onListItemClick((ListView) parent, v, position, id);
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results with code 100 count, which is the code onListItemClick uses to start the
        // preview; a successful return from there notifies the host.
        if ((requestCode == 100) && (resultCode == Activity.RESULT_OK)) {
            notifyOnContentChanged();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The listener is the hosting activity; the ClassCastException is thrown again with a
            // message that names the context.
            contentChangedListener = (OnGroupsListContentChangedListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnContentChangedListener");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        dbHelper = DBPassHelper.getInstance(getActivity());
        groupRepository = dbHelper.getGroupRepository();
        // Reads the sort mode, defaulting to 0 when unset, and passes the repository a different
        // ordering string per mode: lowercase name, position, or update time newest first.
        int sortBy = getContext().getSharedPreferences("RealPass", Context.MODE_PRIVATE)
                .getInt("rp_pref_key_group_sort_by", 0);
        if (sortBy == PassPreferenceFragment.SORT_BY_TITLE) {
            groups = groupRepository.get("LOWER(name)");
        } else if (sortBy == PassPreferenceFragment.SORT_MANUALLY) {
            groups = groupRepository.get("position");
        } else if (sortBy == PassPreferenceFragment.SORT_BY_LAST_CHANGE) {
            groups = groupRepository.get("updated DESC");
        }

        // The adapter is built here, before any view exists, so onCreateView can attach it
        // directly.
        adapter = new GroupsListAdapter(getActivity(), groups, true, groupRepository);
        adapter.setExpandClickListener(this);
        adapter.setOnMenuItemClickListener(this);
        adapter.setOnSwapListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_groups_list, container, false);
        treeView = v.findViewById(R.id.group_list);

        treeView.setEmptyView(v.findViewById(android.R.id.empty));
        treeView.setOnItemClickListener(itemClickListener);
        treeView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        treeView.setAdapter(adapter);

        SwipeRefreshLayout swipeLayout = v.findViewById(R.id.group_list_srl);
        // Pull-to-refresh is enabled only when the app reports a cloud or Google login.
        swipeLayout.setEnabled(EPIMApplication.isLoggedCloud(v.getContext()) || EPIMApplication.isLoggedGoogle(v.getContext()));
        swipeLayout.setOnRefreshListener(() -> refreshAll(container, swipeLayout));

        return v;
    }

    /**
     * Sends a content-changed broadcast and a sync-start broadcast, then stops the refresh spinner
     * at once instead of waiting for the sync.
     */
    private static void refreshAll(final ViewGroup container, SwipeRefreshLayout swipeLayout) {
        container.getContext().sendBroadcast(new Intent("pass_content_changed"));
        container.getContext().sendBroadcast(new Intent("pass_start_sync"));

        swipeLayout.setRefreshing(false);
    }

    @Override
    public void onExpandClick(Group group) {
        // Saves the group the adapter passes on an expand click, so the change survives the next
        // reload from the repository.
        groupRepository.update(group);
    }

    @Override
    public void onItemSwap() {
        // After a drag swap, the stored sort mode is set to 1; it is written only when the current
        // value differs.
        SharedPreferences sharedPref = getContext().getSharedPreferences("RealPass", Context.MODE_PRIVATE);
        if (sharedPref.getInt("rp_pref_key_group_sort_by", 0) != 1) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt("rp_pref_key_group_sort_by", 1);
            editor.apply();
        }
    }

    /**
     * Starts the preview with the row ID and the name of the group the adapter maps to this
     * position; onActivityResult checks for request code 100.
     */
    public void onListItemClick(ListView parent, View view, int position, long id) {
        Intent intent = new Intent(getActivity(), GroupPreviewActivity.class);
        intent.putExtra("group_id", id);
        intent.putExtra("group_name", adapter.getTreeId(position).getName());

        startActivityForResult(intent, 100);
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem, Group selectedGroup) {
        if (menuItem.getItemId() == R.id.rename) {
            renameGroup(selectedGroup);
        } else if (menuItem.getItemId() == R.id.edit) {
            Intent intent = new Intent(getActivity(), PassEditActivity.class);
            intent.putExtra("operation", 0);
            intent.putExtra("group_id", selectedGroup.getId());
            startActivityForResult(intent, 77);
        } else if (menuItem.getItemId() == R.id.delete) {
            deleteGroupWithUndo(selectedGroup, selectedGroup.getName());
        } else if (menuItem.getItemId() == R.id.new_group) {
            addGroup(selectedGroup.getId());
        } else if (menuItem.getItemId() == R.id.security) {
            new AlertDialog.Builder(getContext())
                    .setMessage(R.string.export_group_read_password_info)
                    .setPositiveButton(R.string.ok, null)
                    .show();
        } else {
            return false;
        }
        return true;
    }

    @Override
    public void onPause() {
        // Detaches the fragment from the adapter while paused so adapter events do not reach it;
        // onResume attaches it again.
        if (adapter != null) {
            adapter.setExpandClickListener(null);
            adapter.setOnMenuItemClickListener(null);
            adapter.setOnSwapListener(null);
        }

        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // onPrepareOptionsMenu can run many times, so the sort item is added only once per menu.
        if (menu.findItem(sortMenuItemId) == null) {
            menu.add(Menu.NONE, sortMenuItemId, 3, R.string.menu_sort);
            menu.findItem(sortMenuItemId).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menu.findItem(sortMenuItemId).setIcon(R.drawable.ic_sort_white_24dp);
        }

        // Expects the menu to contain action_checkable and hides it on this page.
        menu.findItem(R.id.action_checkable).setVisible(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (adapter != null) {
            adapter.setExpandClickListener(this);
            adapter.setOnMenuItemClickListener(this);
            adapter.setOnSwapListener(this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void update() {
        // The pager adapter reaches the fragment here through its Updateable interface.
        updateFragment();
    }

    /**
     * Reads the sort mode and the groups again on each call, then installs a new adapter. treeView
     * must already exist, so this only works after onCreateView.
     */
    public void updateFragment() {
        int sortBy = getContext().getSharedPreferences("RealPass", Context.MODE_PRIVATE).getInt("rp_pref_key_group_sort_by", 0);
        if (sortBy == PassPreferenceFragment.SORT_BY_TITLE) {
            groups = groupRepository.get("LOWER(name)");
        } else if (sortBy == PassPreferenceFragment.SORT_MANUALLY) {
            groups = groupRepository.get("position");
        } else if (sortBy == PassPreferenceFragment.SORT_BY_LAST_CHANGE) {
            groups = groupRepository.get("updated DESC");
        }

        adapter = new GroupsListAdapter(getActivity(), groups, true, groupRepository);
        adapter.setExpandClickListener(this);
        adapter.setOnMenuItemClickListener(this);
        adapter.setOnSwapListener(this);

        treeView.setAdapter(adapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Opens the sort dialog with the current mode preselected. A choice is saved, passed to
        // dbHelper.updateGroupIndex, and then the list is reloaded.
        if (item.getItemId() == sortMenuItemId) {
            int sortBy = getContext().getSharedPreferences("RealPass", Context.MODE_PRIVATE)
                    .getInt("rp_pref_key_group_sort_by", 0);

            GroupSortDialogFragment sortDialogFragment =
                    new GroupSortDialogFragment(
                            new GroupSortDialogFragment.ResultListener() {
                                @Override
                                public void sortBy(int sortBy) {
                                    // Save group sort order
                                    SharedPreferences sharedPref = getContext().getSharedPreferences("RealPass", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = sharedPref.edit();
                                    editor.putInt("rp_pref_key_group_sort_by", sortBy);
                                    editor.apply();
                                    dbHelper.updateGroupIndex(sortBy);
                                    updateFragment();
                                }
                            },
                        R.array.group_sort_by_list_array,
                        sortBy
                    );
            sortDialogFragment.show(getActivity().getSupportFragmentManager(), "sort_by_dialog");
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Works like addGroup, but the dialog is filled with the current name and the existing group
     * is updated in place.
     */
    private void renameGroup(final Group group) {
        final RenameDialog renameDialog = new RenameDialog(getActivity(), new RenameDialog.OnRenameListener() {
            @Override
            public void onTextSet(RenameDialog dialog, String text) {
                if (text.length() == 0) {
                    Toast.makeText(getActivity(), R.string.name_not_empty, Toast.LENGTH_SHORT).show();
                    return;
                }
                group.setName(text);
                groupRepository.update(group);
                updateFragment();
                dialog.hideKeybord();
                dialog.dismiss();
                notifyOnContentChanged();
            }

        });

        renameDialog.setTitle(R.string.rename);
        renameDialog.setText(group.getName());
        renameDialog.show();
    }

    /**
     * Counts the given groups plus all their descendants, recursively. For one group with two
     * children, one of which has a child, the result is 1 + 2 + 1 = 4.
     */
    private int countGroups(List<Group> groups) {
        int count = groups.size();
        for (Group group : groups) {
            count += countGroups(group.getChildren());
        }
        return count;
    }

    /**
     * Removes the group from the adapter at once but delays the repository delete until the
     * snackbar closes. The snackbar text shows the count of the group and its descendants.
     */
    private void deleteGroupWithUndo(final Group group, CharSequence groupName) {
        adapter.removeGroup(group);

        List<Group> currentForDeleting = new ArrayList<>(1);
        currentForDeleting.add(group);
        Snackbar.make(getActivity().findViewById(R.id.coordinator_layout), getString(R.string.deleting_records, String.valueOf(countGroups(currentForDeleting))), Snackbar.LENGTH_LONG)
                .setAction(R.string.cancel_action, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Undo reloads from the repository, which still holds the group, so the
                        // group comes back.
                        updateFragment();
                    }
                })
                .addCallback(new Snackbar.Callback(){
                     @Override
                     public void onDismissed(Snackbar snackbar, int event) {
                         super.onDismissed(snackbar, event);
                         // Any dismissal except pressing the action, such as a timeout or a swipe,
                         // commits the delete. The reload is skipped when the fragment no longer
                         // has an activity.
                         if (event != Snackbar.Callback.DISMISS_EVENT_ACTION) {
                             groupRepository.delete(group);
                             if (getActivity() != null) {
                                 updateFragment();
                             }
                             notifyOnContentChanged();
                         }
                     }})
                .setDuration(5000)
                .show();
    }

    private void notifyOnContentChanged() {
        // The null check covers calls made before onAttach has set the listener.
        if (contentChangedListener != null) {
            contentChangedListener.onGroupsListContentChanged();
        }
    }
}
