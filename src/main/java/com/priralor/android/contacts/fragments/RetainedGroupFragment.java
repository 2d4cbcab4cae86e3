/*
 * Loads the contact groups that are not deleted and not system groups on a background AsyncTask,
 * ordered by a sort preference, and keeps them both as a list and as an id-keyed LongSparseArray
 * for the fragment's listeners. Change observers on the group repository and on the contact
 * repository mark the cached data stale. requestData starts a load only when no load is running
 * and the data is invalid; otherwise it reports success at once. The task reports start, success
 * or failure through the inherited notify methods. onCreate must have set up the repositories
 * before the observers are registered.
 */
package com.priralor.android.contacts.fragments;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import androidx.collection.LongSparseArray;

import com.priralor.android.contacts.database.DBContactsHelper;
import com.priralor.android.contacts.database.repository.ContactRootRepository;
import com.priralor.android.contacts.database.repository.EPIMAccountRepository;
import com.priralor.android.contacts.database.repository.GroupRepository;
import com.priralor.android.contacts.models.Group;
import com.priralor.android.contacts.specifications.ExcludeSystemContacGroup;
import com.priralor.android.contacts.specifications.GroupDeleted;
import com.priralor.android.essentialpim.EPIMRetainedFragment;
import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.SQLiteRepository;
import com.priralor.android.essentialpim.SpecificationUtil;

import java.util.ArrayList;
import java.util.List;

public class RetainedGroupFragment extends EPIMRetainedFragment {

    public static final String RETAINED_GROUP_FRAGMENT = "retained_group_fragment";

    private GroupLoadTask loadTask;
    private GroupRepository groupRepository;
    private DBContactsHelper dbHelper;
    private ContactRootRepository contactRootRepository;
    /**
     * Both observers set changedDuringLoad and call invalidate(), so a change to either groups or
     * contacts makes the next requestData reload.
     */
    protected SQLiteRepository.RepositoryDataObserver mGroupObserver =  new SQLiteRepository.RepositoryDataObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            changedDuringLoad = true;
            RetainedGroupFragment.this.invalidate();
        }
    };
    protected SQLiteRepository.RepositoryDataObserver mContactObserver =  new SQLiteRepository.RepositoryDataObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            changedDuringLoad = true;
            RetainedGroupFragment.this.invalidate();
        }
    };

    private List<Group> groups = new ArrayList<>();
    private LongSparseArray<Group> groupsSparseArray = new LongSparseArray<>();
    private int sortOrder = 0;
    /**
     * Cleared when a load starts and set by either observer. updateGroups copies it into
     * mInvalidData, so a change that lands while the task runs leaves the new result marked
     * invalid and forces another load.
     */
    private volatile boolean changedDuringLoad = false;

    /**
     * Replaces both the list and the sparse array in one step, so the two views always come from
     * the same query result.
     */
    private void updateGroups(List<Group> groups) {
        this.groups = groups;
        this.groupsSparseArray = dbHelper.getGroupRepository().getSparseArray(groups);
        mInvalidData = changedDuringLoad;
    }

    public static RetainedGroupFragment newInstance() {
        return new RetainedGroupFragment();
    }

    @Override
    public void cancel() {
        // Does nothing when no load is running. cancel(true) makes AsyncTask call onCancelled
        // instead of onPostExecute, which reports failure and clears mIsWorking.
        if(!mIsWorking) {
            return;
        }

        if(loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
        }
    }

    public List<Group> getGroups() {
        return groups;
    }

    public LongSparseArray<Group> getGroupsSparseArray() {
        return groupsSparseArray;
    }

    @Override
    protected void onCreate() {
        dbHelper = DBContactsHelper.getInstance(getContext());
        contactRootRepository = dbHelper.getEPIMAccountRepository();
        try {
            Account[] accounts = AccountManager.get(getContext()).getAccountsByType(getString(R.string.account_type));
            // Only the first account of the app's account type is used; with no account, or when
            // the lookup throws SecurityException, no account is set on the repository.
            if(accounts.length > 0) {
                ((EPIMAccountRepository)contactRootRepository).setAccount(accounts[0]);
            }
        } catch (SecurityException ignore) {

        }
        groupRepository = dbHelper.getGroupRepository();
    }

    @Override
    protected void registerRepositoryObservers() {
        groupRepository.registerRepositoryDataObserver(mGroupObserver);
        contactRootRepository.getContactRepository().registerRepositoryDataObserver(mContactObserver);
    }

    @Override
    public void requestData() {
        // While a load is running the call returns without notifying anyone; the running task
        // notifies when it ends.
        if(!mIsWorking) {
            if(mInvalidData) {
                if (getContext() != null) {
                    // The stored preference replaces any value set through updateGroupIndex
                    // whenever a context is available, so that value lasts only until the next
                    // load.
                    SharedPreferences sp = getContext().getSharedPreferences("contacts_preference", Context.MODE_PRIVATE);
                    sortOrder = sp.getInt("cn_pref_key_group_sort_by", 0);
                }

                mIsWorking = true;
                changedDuringLoad = false;
                loadTask = new GroupLoadTask();
                loadTask.execute();
            } else {
                notifyRequestSucceed();
            }

        }
    }

    @Override
    protected void unregisterRepositoryObservers() {
        groupRepository.unregisterRepositoryDataObserver(mGroupObserver);
        contactRootRepository.getContactRepository().unregisterRepositoryDataObserver(mContactObserver);
    }

    /**
     * Only orders 0 (lower-cased name) and 2 (last_changed, newest first) rebuild the database
     * index; any other value is stored but changes no index.
     */
    public void updateGroupIndex(final int sortOrder) {
        this.sortOrder = sortOrder;
        if (sortOrder == 0) {
            String orderBy = "LOWER(name)";
            dbHelper.updateGroupIndex(orderBy);
        } else if (sortOrder == 2) {
            String orderBy = "last_changed DESC";
            dbHelper.updateGroupIndex(orderBy);
        }
    }

    class GroupResult {
        List<Group> groups;
    }

    private class GroupLoadTask extends AsyncTask<Long, Void, GroupResult> {
        @Override
        protected GroupResult doInBackground(Long... params) {
            GroupResult result;
            GroupRepository groupRepository = dbHelper.getGroupRepository();

            result = new GroupResult();
            if (sortOrder == 0) {
                String orderBy = "LOWER(name)";
                result.groups = groupRepository.get(orderBy, SpecificationUtil.and(new GroupDeleted(false), new ExcludeSystemContacGroup()));
            } else if (sortOrder == 2) {
                String orderBy = "last_changed DESC";
                result.groups = groupRepository.get(orderBy, SpecificationUtil.and(new GroupDeleted(false), new ExcludeSystemContacGroup()));
            } else {
                String orderBy = "position";
                result.groups = groupRepository.get(orderBy, SpecificationUtil.and(new GroupDeleted(false), new ExcludeSystemContacGroup()));
            }

            return result;
        }

        @Override
        protected void onPostExecute(GroupResult result) {
            super.onPostExecute(result);

            updateGroups(result.groups);
            notifyRequestSucceed();
            mIsWorking = false;
        }

        @Override
        protected void onCancelled() {
            // Runs after cancel(true); no groups are stored, and the previous list and sparse
            // array stay in place.
            super.onCancelled();
            notifyRequestFail();
            mIsWorking = false;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            notifyRequestStart();
        }
    }
}
