/*
 * Loads contacts on a background task in pages of 200 and keeps them across configuration changes
 * in a sparse map keyed by page number, together with the total count and the section list.
 * requestDataPage either answers from a cached page by signalling success at once or starts a
 * LoadContactsTask. While a task runs, a request for another page is remembered, keeping only the
 * latest, and started when the task finishes. When the data is marked invalid, the next load
 * rereads the sort preference and replaces the whole cache, the count and the sections. A
 * repository observer invalidates the data on each change to the contacts; deletions and
 * membership updates run as their own background tasks.
 */
package com.priralor.android.contacts.fragments;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.AsyncTask;

import androidx.annotation.NonNull;
import androidx.collection.SparseArrayCompat;

import com.priralor.android.contacts.database.DBContactsHelper;
import com.priralor.android.contacts.database.repository.ContactRepository;
import com.priralor.android.contacts.database.repository.EPIMAccountRepository;
import com.priralor.android.contacts.database.repository.GroupRepository;
import com.priralor.android.contacts.models.Contact;
import com.priralor.android.contacts.models.ContactContainer;
import com.priralor.android.contacts.models.Group;
import com.priralor.android.contacts.specifications.ContactDeleted;
import com.priralor.android.essentialpim.EPIMRetainedFragment;
import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.SQLiteRepository;

import java.util.ArrayList;
import java.util.List;

public class RetainedContactFragment extends EPIMRetainedFragment {
    public static final String RETAINED_CONTACT_FRAGMENT = "retained_contact_fragment";
    /**
     * Page size; page n starts at offset n * 200, e.g. page 3 starts at 600.
     */
    public static final int RECORD_LIMIT = 200;
    private LoadContactsTask loadTask;

    public EPIMAccountRepository mContactRepository;
    private DBContactsHelper dbHelper;
    private GroupRepository groupRepository;

    /**
     * Every repository change marks the cached pages invalid.
     */
    protected SQLiteRepository.RepositoryDataObserver mDataObserver = new SQLiteRepository.RepositoryDataObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            invalidate();
        }
    };

    private SparseArrayCompat<List<Contact>> contactPages = new SparseArrayCompat<>();
    private int contactsCount = 0;
    private int sortBy = 0;
    /**
     * 0 loads all contacts page by page; a positive id loads all members of that group in one
     * result.
     */
    private long groupId = 0L;
    private List<ContactRepository.Section> sections = new ArrayList<>();
    private int currentPage = 0;

    /**
     * Only one pending page is kept; a newer request overwrites an older one.
     */
    private int pendingPage = 0;
    private boolean hasPendingRequest = false;
    /**
     * Copied from mInvalidData when a task starts so storePageResult knows whether that task was a
     * full reload.
     */
    private boolean fullReloadRunning = false;

    class PageResult {
        List<Contact> contacts;
        List<ContactRepository.Section> sections;
        int count;
    }

    /**
     * With no arguments every contact is deleted; otherwise each given contact is deleted in turn.
     */
    private class DeleteContactsTask extends AsyncTask<Contact, Void, Void> {
        public DeleteContactsTask() {
        }

        @Override
        protected Void doInBackground(Contact... args) {
            if (args.length == 0) {
                mContactRepository.deleteAll(true);
            } else {
                for (Contact contact : args) {
                    mContactRepository.delete(contact, true);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    /**
     * Expects a contact list in args[0] and a group list in args[1]; a group without an id is
     * stored first and the id returned by put is used.
     */
    private class MembershipUpdateTask extends AsyncTask <Object, Void, Void> {
        public MembershipUpdateTask() {
        }

        @Override
        protected Void doInBackground(Object... args) {
            List<Contact> contacts;
            List<Group> groups;
            ContactContainer removeGroupRequested;
            contacts = (List<Contact>) args[0];
            groups = (List<Group>) args[1];

            for (Contact contact : contacts) {
                // Each contact gets a fresh container holding the whole list of group ids, and it
                // is passed to updateMembership.
                removeGroupRequested = new ContactContainer(contact);

                for(Group group : groups) {
                    if (group.getId() == null) {
                        removeGroupRequested.addGroupID(groupRepository.put(group));
                    } else {
                        removeGroupRequested.addGroupID(group.getId());
                    }
                }

                mContactRepository.getContactRepository().updateMembership(removeGroupRequested);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

    }

    /**
     * Arguments are, in order: group id, offset, limit, sort index and full-reload flag.
     */
    private class LoadContactsTask extends AsyncTask<Long, Void, PageResult> {
        private String orderBy;

        public LoadContactsTask(int sortBy) {
            this.orderBy = ContactRepository.getOrderBy(sortBy);
        }

        @Override
        protected PageResult doInBackground(Long... args) {
            PageResult result = new PageResult();
            ContactRepository contactRepository = DBContactsHelper.getInstance(getContext()).getContactRepository();
            // With fewer than four arguments the result keeps null contacts, and onPostExecute
            // then stores nothing.
            if (args.length >= 4) {
                if (args[0] > 0) {
                    // A group load ignores offset and limit and takes its count from the list
                    // size.
                    result.contacts = contactRepository.getByGroupId(args[0]);
                    result.count = result.contacts.size();
                } else {
                    result.contacts = contactRepository.get(args[1].intValue(), args[2].intValue(), orderBy, new ContactDeleted(false));
                    // Count and sections are only queried on a full reload; a plain page sets
                    // count 0, which storePageResult ignores outside a full reload.
                    if (args.length >= 5) {
                        if (args[4].intValue() == 1) {
                            result.count = mContactRepository.getContactRepository().getItemCount(new ContactDeleted(false));
                            result.sections = mContactRepository.getContactRepository().getSections(args[3].intValue());
                        } else {
                            result.count = 0;
                        }
                    }
                }

                // A null list becomes empty so the page still counts as loaded and is not fetched
                // again.
                if (result.contacts == null) {
                    result.contacts = new ArrayList<>(0);
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(PageResult result) {
            super.onPostExecute(result);

            if (result.contacts != null) {
                storePageResult(result.contacts, result.count, result.sections);
            }

            // mIsWorking is cleared only after success is signalled, so a request made from a
            // success callback is queued as pending (if it is for another page) rather than run at
            // once.
            notifyRequestSucceed();
            mIsWorking = false;
            if (hasPendingRequest) {
                hasPendingRequest = false;
                requestDataPage(pendingPage);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            notifyRequestStart();
        }

        /**
         * A cancelled load signals failure and stores nothing.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            notifyRequestFail();
            mIsWorking = false;
        }
    }

    public static RetainedContactFragment newInstance() {
        return new RetainedContactFragment();
    }

    /**
     * Only a task that is running and not yet finished is cancelled.
     */
    @Override
    public void cancel() {
        if (mIsWorking) {
            if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
                loadTask.cancel(true);
            }
        }
    }

    /**
     * The cache and count are emptied at once, before the background delete runs.
     */
    public void deleteAllContacts() {
        contactPages.clear();
        contactsCount = 0;
        new DeleteContactsTask().execute();
    }

    /**
     * Each contact is removed from the first cached page that holds an equal one, and the count
     * drops by the list size whether or not it was found.
     */
    public void deleteContacts(List<Contact> contacts) {
        for (Contact contact : contacts) {
            for(int i = 0; i < contactPages.size(); i++) {
                if (contactPages.get(contactPages.keyAt(i)).remove(contact)) {
                    break;
                }
            }
        }

        contactsCount -= contacts.size();
        new DeleteContactsTask().execute(contacts.toArray(new Contact[contacts.size()]));
    }

    /**
     * Returns the live map, so callers see later page stores; after a full reload it is a new map
     * object.
     */
    public SparseArrayCompat<List<Contact>> getContacts() {
        return contactPages;
    }

    public int getContactsCount() {
        return contactsCount;
    }

    public List<ContactRepository.Section> getSections() {
        return sections;
    }

    @Override
    protected void onCreate() {
        dbHelper = DBContactsHelper.getInstance(getContext());
        mContactRepository = dbHelper.getEPIMAccountRepository();

        try {
            // The first account of the app's type is used. Without permission, the
            // SecurityException leaves no account set.
            Account accounts[] = AccountManager.get(getContext()).getAccountsByType(getString(R.string.account_type));
            if (accounts.length > 0) {
                mContactRepository.setAccount(accounts[0]);
            }
        } catch (SecurityException e) {
        }

        groupRepository = dbHelper.getGroupRepository();
    }

    @Override
    protected void registerRepositoryObservers() {
        mContactRepository.getContactRepository().registerRepositoryDataObserver(mDataObserver);
    }

    @Override
    public void requestData() {
        requestDataPage(0);
    }

    public void requestDataPage(int pageNumber) {
        if (!mIsWorking) {

            // The sort preference is reread only when a full reload is about to start.
            if (mInvalidData && getContext() != null) {
                sortBy = getContext().getSharedPreferences("contacts_preference", Context.MODE_PRIVATE).getInt("cn_pref_key_sort_by", 0);
            }

            // A load starts when the data is invalid or the page is not yet cached; otherwise
            // success is signalled with the cached data.
            if (mInvalidData || contactPages.indexOfKey(pageNumber) < 0) {
                mIsWorking = true;
                loadTask = new LoadContactsTask(sortBy);
                currentPage = pageNumber;
                fullReloadRunning = mInvalidData;
                // E.g. page 2 sends offset 400 and limit 200; the last argument is 1 for a full
                // reload and 0 otherwise.
                loadTask.execute(groupId, currentPage * (long) RECORD_LIMIT, (long) RECORD_LIMIT, (long)sortBy, mInvalidData? 1l: 0l);
            } else {
                notifyRequestSucceed();
            }
        } else {
            // A request for the page already loading is dropped, since that load will deliver it.
            if (pageNumber != currentPage) {
                hasPendingRequest = true;
                pendingPage = pageNumber;
            }
        }
    }

    /**
     * Ignored while a load runs; the cached pages are not cleared, so the new group takes effect
     * on the next load.
     */
    public void setGroup(long groupId) {
        if (!mIsWorking) {
            this.groupId = groupId;
        }
    }

    @Override
    protected void unregisterRepositoryObservers() {
        mContactRepository.getContactRepository().unregisterRepositoryDataObserver(mDataObserver);
    }

    public void updateMembership(@NonNull List<Contact> contacts, @NonNull List<Group> groups) {
        new MembershipUpdateTask().execute(contacts, groups);
    }

    /**
     * A full reload starts a new map, so pages from the old data are dropped, and only then are
     * count and sections replaced and the data marked valid; a plain page is just added to the
     * existing map.
     */
    private void storePageResult(List<Contact> contacts, int count, List<ContactRepository.Section> sections) {
        if (fullReloadRunning) {
            contactPages = new SparseArrayCompat<>();
        }
        contactPages.put(currentPage, contacts);

        if (fullReloadRunning) {
            contactsCount = count;
            if (sections != null) {
                this.sections = sections;
            } else {
                this.sections = new ArrayList<>();
            }
            mInvalidData = false;
        }
    }
}
