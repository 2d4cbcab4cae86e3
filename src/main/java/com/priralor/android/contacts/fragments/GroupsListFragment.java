/*
 * Shows the nested contact groups in a tree list and lets the user open, add, rename, delete and
 * reorder them. Group data comes from a retained fragment found by tag in onActivityCreated.
 * onResume registers an observer and requests data, and each successful load builds a new adapter
 * from the retained list, with this fragment as its expand, swap and menu listener. onPause
 * detaches that observer and those listeners. Edits go through the group repository, and the
 * hosting activity, which must implement the nested listener interface, is told when content
 * changes; in select-contact mode a result from the group preview is passed back as the activity's
 * result.
 */
package com.priralor.android.contacts.fragments;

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
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.priralor.android.contacts.activities.ContactEditActivity;
import com.priralor.android.contacts.activities.GroupPreviewActivity;
import com.priralor.android.contacts.adapters.ContactsFragmentPagerAdapter;
import com.priralor.android.contacts.adapters.GroupsListAdapter;
import com.priralor.android.contacts.database.DBContactsHelper;
import com.priralor.android.contacts.database.repository.GroupRepository;
import com.priralor.android.contacts.dialogs.GroupSortDialogFragment;
import com.priralor.android.contacts.dialogs.RenameGroupDialog;
import com.priralor.android.contacts.models.Group;
import com.priralor.android.epim_lib.treeview.TreeViewList;
import com.priralor.android.essentialpim.EPIMApplication;
import com.priralor.android.essentialpim.EPIMRetainedFragment;
import com.priralor.android.essentialpim.R;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

public class GroupsListFragment extends Fragment implements ContactsFragmentPagerAdapter.Updateable,
        GroupsListAdapter.ExpandClickListener,
        GroupsListAdapter.OnMenuItemClickListener,
        GroupsListAdapter.OnSwapListener {
    /**
     * Argument key read in onCreate, and also forwarded as an extra to the group preview so it
     * knows the mode.
     */
    public final static String SELECT_CONTACT_ARG = "select_contact";
    /**
     * Id for the sort action, which is added to the menu at runtime in onPrepareOptionsMenu and
     * matched in onOptionsItemSelected; it must not equal another item id in the host's menu.
     */
    private static final int SORT_MENU_ITEM_ID = 567567;
    private TreeViewList treeView;
    /**
     * Starts empty in onCreate and is replaced by the retained fragment's list on each successful
     * load, so addGroup's default name counts zero groups until the first load arrives.
     */
    private List<Group> groups;
    private GroupsListAdapter groupsAdapter;
    private RetainedGroupFragment retainedGroupFragment;
    private GroupRepository groupRepository;
    private DBContactsHelper dbHelper;
    private boolean selectContactMode;
    private OnGroupsListContentChangedListener contentChangedListener;

    /**
     * Adapts the list view's click callback to onListItemClick.
     */
    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> listView, View itemView, int position,
                                long id) {
            onListItemClick((ListView) listView, itemView, position, id);
        }
    };

    /**
     * Registered only between onResume and onPause, so loads that finish while the fragment is
     * paused do not touch the view.
     */
    private EPIMRetainedFragment.DataObserver dataObserver = new EPIMRetainedFragment.DataObserver() {
        @Override
        public void onRequestStart() {
        }

        @Override
        public void onRequestSucceed() {
            // A fresh adapter replaces the old one on every load, so the three listeners must be
            // set again here; the old adapter keeps whatever listeners it had.
            groups = retainedGroupFragment.getGroups();
            groupsAdapter = new GroupsListAdapter(getActivity(), groups, true, groupRepository);
            groupsAdapter.setExpandClickListener(GroupsListFragment.this);
            groupsAdapter.setOnSwapListener(GroupsListFragment.this);
            groupsAdapter.setOnMenuItemClickListener(GroupsListFragment.this);
            treeView.setAdapter(groupsAdapter);
        }

        @Override
        public void onRequestFail() {
        }

        @Override
        public void onDataInvalidate() {
            // Invalidation reloads the data, and the result arrives back through onRequestSucceed.
            retainedGroupFragment.requestData();
        }
    };

    /**
     * The flag goes into the arguments bundle so it is still there when the system recreates the
     * fragment.
     */
    public static GroupsListFragment newInstance(boolean selectContact) {
        GroupsListFragment fragment = new GroupsListFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(SELECT_CONTACT_ARG, selectContact);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Counts a list plus all descendants recursively, e.g. one group with two children, one of
     * which has a child, gives 1 + 2 + 1 = 4; every children list must be non-null.
     */
    private int countGroups(List<Group> list) {
        int count = list.size();
        for (Group item : list) {
            count += countGroups(item.getChildren());
        }
        return count;
    }

    /**
     * Broadcasts the sync request and hides the spinner at once, so the indicator does not wait
     * for the sync to finish.
     */
    private static void refreshWithSync(ViewGroup viewGroup, SwipeRefreshLayout swipeRefreshLayout) {
        viewGroup.getContext().sendBroadcast(new Intent("start_sync"));
        swipeRefreshLayout.setRefreshing(false);
    }

    private void notifyOnContentChanged() {
        if (contentChangedListener != null) {
            contentChangedListener.onGroupsListContentChanged();
        }
    }

    /**
     * An empty name shows a toast and leaves the dialog open; otherwise the same Group object is
     * edited in place, saved, and the dialog closed.
     */
    private void renameGroup(final Group group) {
        final RenameGroupDialog renameGroupDialog = new RenameGroupDialog(getActivity(), new RenameGroupDialog.OnRenameListener() {
            @Override
            public void onTextSet(RenameGroupDialog dialog, String name, String notes) {
                // Only a zero-length name is rejected; a name of spaces passes.
                if (name.length() == 0) {
                    Toast.makeText(getActivity(), R.string.msg_cn_incorrect_group_name, Toast.LENGTH_SHORT).show();
                } else {
                    group.setName(name);
                    group.setNotes(notes);
                    groupRepository.put(group);
                    updateFragment();
                    dialog.hideKeybord();
                    dialog.dismiss();
                    notifyOnContentChanged();
                }
            }
        });
        renameGroupDialog.setTitle(R.string.menu_cn_rename_group);
        renameGroupDialog.setText(group.getName(), group.getNotes());
        renameGroupDialog.show();
    }

    private void deleteGroupWithUndo(final Group group, CharSequence message) {
        // The row disappears from the adapter at once, but the database delete waits until the
        // snackbar is dismissed without its action; undo only asks the retained fragment for data
        // again while the group is still stored.
        groupsAdapter.removeGroup(group);

        String snackMsg;
        List<Group> buf = new ArrayList<>(1);
        buf.add(group);

        // The count covers the group and all its subgroups, e.g. a group with three descendants
        // shows 4.
        snackMsg = getString(R.string.msg_cn_move_group_to_backet, String.valueOf(countGroups(buf)));

        // The host activity's layout must contain a CoordinatorLayout with this id.
        Snackbar snackbar = Snackbar.make((CoordinatorLayout) getActivity().findViewById(R.id
                .coordina_tor_view), snackMsg, Snackbar.LENGTH_LONG);

        snackbar.setAction(R.string.msg_undo, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retainedGroupFragment.requestData();
            }
        });
        snackbar.addCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar snackbar, int event) {
                super.onDismissed(snackbar, event);

                // DISMISS_EVENT_ACTION means undo was tapped, so nothing is deleted; any other
                // dismissal (timeout, swipe, another snackbar replacing this one) commits the
                // delete.
                switch (event) {
                    case DISMISS_EVENT_ACTION:
                        break;
                    default:
                        groupRepository.delete(group.getId(), false);
                        // The callback can run after the fragment has left its activity, so the
                        // view refresh is skipped then.
                        if (getActivity() != null) {
                            updateFragment();
                        }
                        notifyOnContentChanged();
                        break;
                }
            }
        });
        // Overrides LENGTH_LONG, so the undo window is 5000 ms.
        snackbar.setDuration(5000);
        snackbar.show();
    }

    /**
     * Starts the contact editor with the group id as an extra.
     */
    private void openContactEditor(long groupID) {
        Intent intent = new Intent(getActivity(), ContactEditActivity.class);
        intent.putExtra("group_id", groupID);
        intent.putExtra("operation", 0);

        startActivityForResult(intent, ContactEditActivity.REQUEST_CONTACT_EDIT);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // May be null if the host has not added a fragment with this tag; onResume and onPause
        // then skip the observer and loading.
        retainedGroupFragment = (RetainedGroupFragment) getFragmentManager().findFragmentByTag("retained_group_fragment");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 100 is the one used for the group preview in onListItemClick; in select
        // mode the preview's result data is handed on and the host closes.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            if (!selectContactMode) {
                notifyOnContentChanged();
            } else {
                getActivity().setResult(Activity.RESULT_OK, data);
                getActivity().finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The host activity must implement OnGroupsListContentChangedListener, or attaching
            // fails here.
            contentChangedListener = (OnGroupsListContentChangedListener) getActivity();
        } catch (ClassCastException ex) {
            throw new ClassCastException(context.toString() + " must implement OnContentChangedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed for onPrepareOptionsMenu and onOptionsItemSelected to be called for this
        // fragment.
        setHasOptionsMenu(true);
        dbHelper = DBContactsHelper.getInstance(getActivity());
        groupRepository = dbHelper.getGroupRepository();
        groups = new ArrayList<>();
        Bundle bundle = getArguments();
        // Without arguments, selectContactMode stays false.
        if (bundle != null) {
            selectContactMode = bundle.getBoolean(SELECT_CONTACT_ARG, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate( R.layout.fragment_cn_group_list, container, false);
        final SwipeRefreshLayout swipe = view.findViewById(R.id.refresh);
        // Pull-to-refresh is only enabled when a cloud or Google login exists; this is checked
        // once, when the view is created.
        swipe.setEnabled(EPIMApplication.isLoggedCloud(view.getContext()) || EPIMApplication.isLoggedGoogle(view.getContext()));
        swipe.setOnRefreshListener(() -> refreshWithSync(container, swipe));
        treeView = view.findViewById(R.id.lvMain);
        // The empty view appears whenever the adapter has no rows.
        treeView.setEmptyView(view.findViewById(android.R.id.empty));
        treeView.setOnItemClickListener(itemClickListener);
        return view;
    }

    @Override
    public void onExpandClick(Group group) {
        // Stores the new expanded state so the tree shows it the same way after the next reload.
        groupRepository.updateExpanded(group.getId(), group.getExpanded());
    }

    @Override
    public void onItemSwap() {
        // Any drag reorder switches the stored group sort preference to the manual value, written
        // asynchronously with apply; the retained fragment is not told here.
        SharedPreferences sp = getContext().getSharedPreferences("contacts_preference", Context.MODE_PRIVATE);
        int sort_by = sp.getInt("cn_pref_key_group_sort_by", 0);
        // 1 is the manual sort order
        if (sort_by != 1) {
            SharedPreferences.Editor edit = sp.edit();
            edit.putInt("cn_pref_key_group_sort_by", 1);
            edit.apply();
        }
    }

    /**
     * The row id is sent as the group id, and the name is looked up from the adapter by position.
     */
    public void onListItemClick(ListView listview, final View view, int position, long id) {
        Intent intent = new Intent(getActivity(), GroupPreviewActivity.class);
        intent.putExtra("group_id", id);
        intent.putExtra("group_name", groupsAdapter.getTreeId(position).getName());
        intent.putExtra(SELECT_CONTACT_ARG, selectContactMode);

        startActivityForResult(intent, 100);
    }

    /**
     * Returns false for ids it does not handle so the caller can treat them otherwise.
     */
    @Override
    public boolean onMenuItemClick(MenuItem menuItem, Group item) {
        if (menuItem.getItemId() == R.id.action_cn_rename_group) {
            renameGroup(item);
        } else if (menuItem.getItemId() == R.id.action_cn_add_contact) {
            openContactEditor(item.getId());
        } else if (menuItem.getItemId() == R.id.action_cn_delete_group) {
            deleteGroupWithUndo(item, item.getName());
        } else if (menuItem.getItemId() == R.id.action_cn_group_add) {
            // Passing the item's id as the parent creates a subgroup under it.
            addGroup(item.getId());
        } else if (menuItem.getItemId() == R.id.action_cn_group_info) {
            new AlertDialog.Builder(getContext()).setMessage(R.string.cn_group_info_message).setPositiveButton(R.string.common_ok, null).show();
        } else {
            return false;
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The dialog opens on the stored choice (0 if none); the new choice is written
        // synchronously with commit, then the retained fragment re-indexes by it and is
        // invalidated.
        if(item.getItemId() == SORT_MENU_ITEM_ID) {
            SharedPreferences sp = getContext().getSharedPreferences("contacts_preference", Context.MODE_PRIVATE);
            int sort_by = sp.getInt("cn_pref_key_group_sort_by", 0);

            new GroupSortDialogFragment(new GroupSortDialogFragment.ResultListener() {
                @Override
                public void sortBy(int by) {
                    SharedPreferences sp = getContext().getSharedPreferences("contacts_preference", Context.MODE_PRIVATE);
                    SharedPreferences.Editor e = sp.edit();
                    e.putInt("cn_pref_key_group_sort_by", by);
                    e.commit();
                    retainedGroupFragment.updateGroupIndex(by);
                    retainedGroupFragment.invalidate();
                }
            }, R.array.group_sort_options, sort_by).show(getActivity().getSupportFragmentManager(), "sort_by_dialog");

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        if (retainedGroupFragment != null) {
            retainedGroupFragment.unregisterDataObserver(dataObserver);
        }

        // Clears the adapter's listeners so row actions do not reach this fragment while it is
        // paused.
        if (groupsAdapter != null) {
            groupsAdapter.setExpandClickListener(null);
            groupsAdapter.setOnSwapListener(null);
            groupsAdapter.setOnMenuItemClickListener(null);
        }

        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // onPrepareOptionsMenu runs each time the menu is shown, so the sort item is added only
        // when missing.
        if (menu.findItem(SORT_MENU_ITEM_ID) == null) {
            menu.add(0, SORT_MENU_ITEM_ID, 3, R.string.common_sort_by);
            menu.findItem(SORT_MENU_ITEM_ID).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menu.findItem(SORT_MENU_ITEM_ID).setIcon(R.drawable.ic_swap_vert_white_24dp);
        }
        // The host menu must contain action_search, or findItem returns null here.
        menu.findItem(R.id.action_search).setVisible(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The observer is registered before requesting so that the load's result reaches it.
        if (retainedGroupFragment != null) {
            retainedGroupFragment.registerDataObserver(dataObserver);
            retainedGroupFragment.requestData();
        }

        // Restores the listeners that onPause cleared on the existing adapter.
        if (groupsAdapter != null) {
            groupsAdapter.setExpandClickListener(this);
            groupsAdapter.setOnSwapListener(this);
            groupsAdapter.setOnMenuItemClickListener(this);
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

    public void updateFragment() {}

    /**
     * Called through the pager adapter's Updateable interface and delegates to updateFragment.
     */
    @Override
    public void update() {
        updateFragment();
    }

    /**
     * Parent id 0 creates a top-level group.
     */
    public void addGroup() {
        addGroup(0);
    }

    public void addGroup(final long parentID) {
        final RenameGroupDialog renameGroupDialog = new RenameGroupDialog(getActivity(), new RenameGroupDialog.OnRenameListener() {
            @Override
            public void onTextSet(RenameGroupDialog dialog, String name, String notes) {
                if (name.length() == 0) {
                    Toast.makeText(getActivity(), R.string.msg_cn_incorrect_group_name, Toast.LENGTH_SHORT).show();
                } else {
                    Group gr = new Group(null, null);
                    gr.setName(name);
                    gr.setNotes(notes);
                    // parentID places the group in the tree; the repository fills in the id on
                    // put.
                    gr.setParentID(parentID);
                    groupRepository.put(gr);

                    updateFragment();
                    dialog.hideKeybord();
                    dialog.dismiss();
                    notifyOnContentChanged();
                }
            }
        });
        renameGroupDialog.setTitle(R.string.menu_cn_add_group);
        // The suggested name uses only the top-level count plus one, e.g. three top-level groups
        // suggest the fourth name, since groups.size() does not count subgroups.
        renameGroupDialog.setText(getString(R.string.new_cn_group_name, groups.size() + 1), "");
        renameGroupDialog.show();
    }

    /**
     * Implemented by the host activity to learn that groups were added, renamed, deleted, or a
     * contact was saved.
     */
    public interface OnGroupsListContentChangedListener {
        void onGroupsListContentChanged();
    }
}
