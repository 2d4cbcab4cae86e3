/*
 * Shows a paged, sortable contact list, either all contacts or one group's members, whose data
 * lives in a retained fragment that the adapter asks for pages through a DataSource callback.
 * Requests go out from onResume, update() and onDataInvalidate, and replies come back through
 * dataObserver.onRequestSucceed, which fills the adapter. The observer is registered in onResume
 * and unregistered in onPause, along with the adapter's click listeners. Long-press selection
 * starts a toolbar action mode offering grouping, tagging, delete with undo and copy. Copied
 * contacts sit in a static list that the paste menu item duplicates, including attachments, tags
 * and photo. Edits report back to the host activity through OnContactsListContentChangedListener.
 */
package com.priralor.android.contacts.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.collection.LongSparseArray;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.priralor.android.contacts.activities.ContactEditActivity;
import com.priralor.android.contacts.activities.ContactPreviewActivity;
import com.priralor.android.contacts.activities.ContactsMainActivity;
import com.priralor.android.contacts.activities.GroupPreviewActivity;
import com.priralor.android.contacts.adapters.ContactListAdapter2;
import com.priralor.android.contacts.adapters.ContactsFragmentPagerAdapter;
import com.priralor.android.contacts.database.DBContactsHelper;
import com.priralor.android.contacts.dialogs.SortDialogFragment;
import com.priralor.android.contacts.models.AdditionalAddressField;
import com.priralor.android.contacts.models.AdditionalField;
import com.priralor.android.contacts.models.Address;
import com.priralor.android.contacts.models.Contact;
import com.priralor.android.contacts.models.ContactContainer;
import com.priralor.android.contacts.models.Group;
import com.priralor.android.contacts.models.InternetField;
import com.priralor.android.contacts.models.PhoneNumber;
import com.priralor.android.contacts.specifications.ContactDeleted;
import com.priralor.android.contacts.sync.ContactsGoogleSyncTask;
import com.priralor.android.epim_lib.dialogs.RenameDialog;
import com.priralor.android.essentialpim.EPIMApplication;
import com.priralor.android.essentialpim.EPIMBaseObject;
import com.priralor.android.essentialpim.EPIMRetainedFragment;
import com.priralor.android.essentialpim.OnSelectionChangeListener2;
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
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import xyz.danoz.recyclerviewfastscroller.sectionindicator.title.SectionTitleIndicator;
import xyz.danoz.recyclerviewfastscroller.vertical.VerticalRecyclerViewFastScroller;

/**
 * The pager adapter calls update() to reload, and the adapter and tag dialogs call back into the
 * selection and tag methods below.
 */
public class ContactsListFragment extends Fragment implements ContactsFragmentPagerAdapter.Updateable, OnSelectionChangeListener2<Contact>,
        TagDialogFragment.TagDialogFragmentListener, TagDialogFragmentMultiChoice.TagDialogMultiChoiceFragmentListener {
    /**
     * Argument key. When true, tapping a contact ends the host activity with that contact's id
     * instead of opening its preview.
     */
    public static final String SELECT_CONTACT_ARG = "select_contact";
    /**
     * Argument key, also sent to the edit activity. Zero, the value when absent, means the whole
     * list. Any other value scopes the retained data through setGroup and is added to pasted
     * copies.
     */
    public static final String GROUP_ID = "group_id";
    /**
     * Static, so it is shared by every instance of this fragment in the process. The copy action
     * replaces it and paste reads it without clearing it, so the same contacts can be pasted
     * again.
     */
    public static List<Contact> sCopyContactList = new ArrayList<>();
    /**
     * Id for the sort item that onPrepareOptionsMenu adds in code, so it does not clash with ids
     * from menu resources.
     */
    private static final int SORT_MENU_ITEM_ID = 123123;

    /**
     * Matched in onRequestPermissionsResult to decide whether to show the settings snackbar.
     */
    private final static int PERMISSION_REQUEST_CODE = 86;
    /**
     * Holds the loaded pages, total count, sections and contact repository. It is looked up in
     * onActivityCreated, so it is null before then.
     */
    private RetainedContactFragment retainedContactFragment;
    /**
     * Supplies the group list used by the group dialog and by the default name for a new group.
     */
    private RetainedGroupFragment retainedGroupFragment;
    /**
     * Created once in onCreate. Its first fully visible position picks which page to request.
     */
    private LinearLayoutManager layoutManager;
    private View emptyView;
    private RecyclerView recyclerView;
    private VerticalRecyclerViewFastScroller fastScroller;
    private Toolbar toolbar;
    private OnContactsListContentChangedListener contentChangedListener;
    private ContactListAdapter2 contactListAdapter;
    /**
     * The list handed to the adapter in onCreate. onResume re-reports selection only when it is
     * non-empty.
     */
    private List<Contact> contacts;
    /**
     * Non-null while the selection action mode is shown. Every path that finishes the mode also
     * sets it back to null.
     */
    private ActionMode actionMode;
    private boolean selectContact;
    /**
     * Records whether the fast scroller was faded in by a drag, so it is hidden only when that
     * same drag settles to idle.
     */
    private int fastScrollState = RecyclerView.SCROLL_STATE_IDLE;
    private long groupId;


    /**
     * The hosting activity must implement this; onAttach casts to it. It fires after edits,
     * deletes, pastes are not included, but tag, group and preview changes are.
     */
    public interface OnContactsListContentChangedListener {
        void onContactsListContentChanged();
    }

    public ContactsListFragment() {
    }

    /**
     * Operation 0 starts the editor for a new contact in the current group. The null contact is
     * never read because only operation 1 uses it.
     */
    public void addContact() {
        startEditActivity(0, groupId, null);
    }

    /**
     * Both retained fragments must already be in the fragment manager under these tags. Otherwise
     * the setGroup call below throws a NullPointerException, and so do later calls on either
     * field.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);

        FragmentManager fragmentManager = getFragmentManager();
        retainedContactFragment = (RetainedContactFragment) fragmentManager.findFragmentByTag("retained_contact_fragment");
        retainedGroupFragment = (RetainedGroupFragment) fragmentManager.findFragmentByTag("retained_group_fragment");
        // The selection action mode is started on this toolbar in onSelectChange.
        toolbar = getActivity().findViewById(R.id.toolbar);

        // groupId was read from the arguments in onCreate, which runs before this, so the retained
        // data is scoped before the first page request in onResume.
        retainedContactFragment.setGroup(groupId);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ContactEditActivity.REQUEST_CONTACT_EDIT) { //contact edited
            if (resultCode == Activity.RESULT_OK) {
                notifyOnContentChanged();
            }
        } else if (requestCode == 12) {
            if (resultCode == Activity.RESULT_OK) {
                notifyOnContentChanged();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The cast is on getActivity(). A host that does not implement the interface fails here
        // with a ClassCastException.
        try {
            contentChangedListener = (OnContactsListContentChangedListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnContentChangedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Missing arguments leave groupId at 0 (whole list) and selectContact false.
        Bundle args = getArguments();
        groupId = 0;
        if (args != null) {
            if (args.containsKey(GROUP_ID)) {
                groupId = args.getLong(GROUP_ID);
            }
            selectContact = args.getBoolean(SELECT_CONTACT_ARG, false);
        }

        contacts = new ArrayList<>();

        // Pages the adapter asks for are requested from the retained fragment. The answer arrives
        // asynchronously through dataObserver.onRequestSucceed. The callback dereferences
        // retainedContactFragment, so it only works after onActivityCreated.
        contactListAdapter = new ContactListAdapter2(getContext(), contacts, new ContactListAdapter2.DataSource() {
            @Override
            public void get(int npage) {
                retainedContactFragment.requestDataPage(npage);
            }
        });
        layoutManager = new LinearLayoutManager(getContext());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.global_recycler_view_layout, container, false);

        final SwipeRefreshLayout swipeRefreshLayout = view.findViewById(R.id.swipeContainer);
        // Pull-to-refresh is enabled only when the user is logged in to cloud or Google sync.
        swipeRefreshLayout.setEnabled(EPIMApplication.isLoggedCloud(view.getContext()) ||
                EPIMApplication.isLoggedGoogle(view.getContext()));

        // A refresh only broadcasts the sync request and stops the spinner at once; it does not
        // wait for the sync.
        swipeRefreshLayout.setOnRefreshListener(() -> startSyncAndStopRefresh(container, swipeRefreshLayout));

        recyclerView = view.findViewById(R.id.list_view);
        layoutManager.setSmoothScrollbarEnabled(false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(contactListAdapter);

        // The fast scroller starts GONE. The listeners below show it only once the list is longer
        // than the rows on screen.
        fastScroller = view.findViewById(R.id.fastscroller);
        fastScroller.setRecyclerView(recyclerView);
        fastScroller.setVisibility(View.GONE);
        recyclerView.addOnScrollListener(fastScroller.getOnScrollListener());
        SectionTitleIndicator sectionIndicator = view.findViewById(R.id.fastscroller_section_title_indicator);
        fastScroller.setSectionIndicator(sectionIndicator);
        emptyView = view.findViewById(R.id.empty_view);

        // Second scroll listener, added after the fast scroller's own, that fades the scroller in
        // on a drag and hides it when scrolling stops.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // The drag that revealed the scroller has ended, so it is hidden and the state
                // resets for the next drag.
                if (fastScrollState == RecyclerView.SCROLL_STATE_DRAGGING && newState == RecyclerView.SCROLL_STATE_IDLE) {
                    fastScroller.hide();
                    fastScrollState = RecyclerView.SCROLL_STATE_IDLE;
                } else if (fastScrollState == RecyclerView.SCROLL_STATE_IDLE && newState == RecyclerView.SCROLL_STATE_DRAGGING &&
                        retainedContactFragment.getContactsCount() > 0 && retainedContactFragment.getContactsCount() > layoutManager.getChildCount()) {
                    // The scroller appears only when the total count exceeds the child views on
                    // screen. Example: 40 contacts with 12 rows shown fades it in; 8 contacts with
                    // 8 rows leaves it hidden.
                    fastScroller.animateAlpha(1);
                    fastScrollState = RecyclerView.SCROLL_STATE_DRAGGING;
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                if (retainedContactFragment.getContactsCount() > 0 && retainedContactFragment.getContactsCount() > layoutManager.getChildCount()) {
                    // Posted so the visibility change runs after the current scroll pass. It is
                    // made VISIBLE and then hide() is called right away, so it only shows once a
                    // drag fades it in.
                    fastScroller.post(new Runnable() {
                        @Override
                        public void run() {
                            if (fastScroller.getVisibility() != View.VISIBLE) {
                                fastScroller.setVisibility(View.VISIBLE);
                                fastScroller.hide();
                            }
                        }
                    });
                } else {
                    // Everything fits on screen, so the scroller is removed from layout.
                    fastScroller.setVisibility(View.GONE);
                }
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        // This also removes the fast scroller's listener, since both were added to this
        // RecyclerView.
        recyclerView.clearOnScrollListeners();
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == SORT_MENU_ITEM_ID) {
            // The sort choice is stored in contacts_preference under cn_pref_key_sort_by and
            // defaults to 0. The dialog opens with the current choice preselected.
            final SharedPreferences preferences = getContext().getSharedPreferences("contacts_preference", Context.MODE_PRIVATE);
            final int sortBy = preferences.getInt("cn_pref_key_sort_by", 0);

            SortDialogFragment d = new SortDialogFragment(new SortDialogFragment.ResultListener() {
                @Override
                public void sortBy(int which) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putInt("cn_pref_key_sort_by", which);
                    // commit() writes the choice synchronously before the adapter is told the new
                    // order and the retained data is invalidated.
                    editor.commit();
                    contactListAdapter.setSortBy(which);
                    retainedContactFragment.invalidate();
                }
            }, R.array.task_sort_by, sortBy);
            d.show(getActivity().getSupportFragmentManager(), "sort_by_dialog");

            return true;
        } else if (item.getItemId() == R.id.contact_menu_copy_paste) {
            for (Contact contact : sCopyContactList) {
                ContactContainer contactContainer = retainedContactFragment.mContactRepository.get(contact.getId());
                contactContainer.setId(null);
                contactContainer.contact.setRawContactId(0);
                contactContainer.contact.generateNewGlobalId();
                contactContainer.contact.setGoogleId(null);
                // When pasting into a group's list, the copy is added to that group unless it is
                // already a member.
                if (groupId > 0 && !contactContainer.groupsID.contains(groupId)) {
                    contactContainer.addGroupID(groupId);
                }
                for (PhoneNumber pn : contactContainer.phoneNumbers) {
                    pn.setId(null);
                }
                for (InternetField internetField : contactContainer.internetFields) {
                    internetField.setId(null);
                }
                for (Address contactAddress : contactContainer.addresses) {
                    contactAddress.setId(null);
                    for (AdditionalAddressField addressField : contactAddress.getAdditionalAddressFieldList()) {
                        addressField.setId(null);
                    }
                }
                for (AdditionalField contactExtraField : contactContainer.additionalFields) {
                    contactExtraField.setId(null);
                }
                // The code below reads contactContainer.getId() after this call, for the tag refs
                // and the photo file name.
                retainedContactFragment.mContactRepository.put(contactContainer);

                DBEpimHelper helper = DBEpimHelper.getInstance(getContext());
                SQLiteRepository<Attachment> attachmentRepository = helper.getAttachmentRepository();
                SQLiteRepository<AttachmentRef> attachmentRefRepository = helper.getAttachmentRefRepository();
                // Attachments are found by the source contact's global id. New attachment records
                // are made with the same filename and path, and each is linked to the copy's
                // global id.
                List<AttachmentRef> attachmentRefList = attachmentRefRepository.get(new AttachmentRefByObjectGlobalId(contact.getGlobalId()));
                if (attachmentRefList.size() > 0) {
                    ArrayList<Long> attachmentIds = new ArrayList<>();
                    for (AttachmentRef attachmentRef : attachmentRefList) {
                        attachmentIds.add(attachmentRef.getAttachmentId());
                    }
                    List<Attachment> attachmentList = attachmentRepository.get(attachmentIds);
                    for (Attachment attachment : attachmentList) {
                        Attachment newAttachment = new Attachment(null, null, attachment.getFilename(), attachment.getFilePath(), 0, "");
                        attachmentRepository.put(newAttachment);
                        attachmentRefRepository.put(new AttachmentRef(null, newAttachment.getId(), newAttachment.getGlobalId(),
                                contactContainer.getGlobalId()));
                    }
                }

                TagRepository tagRepository = DBEpimHelper.getInstance(getContext()).getTagRepository();
                // Tags are looked up by the source contact's id with object type 3, the same type
                // this file uses for every contact tag lookup. They are then re-linked to the
                // copy.
                List<Tag> tags = tagRepository.getTagByRefObjectId(contact.getId(), 3);
                List<TagRef> tagRef = new ArrayList<>();
                for (Tag tag : tags) {
                    tagRef.add(new TagRef(null, tag.getId(), tag.getGlobalId(), contactContainer.getId(), contactContainer.getGlobalId(), 3));
                }
                tagRepository.updateObjectRef(contactContainer, 3, tagRef);

                // The full-size photo is copied in 1024-byte chunks into the same directory as
                // contact_photo_<copyId>.jpg. Errors are only printed; the path and URI updates
                // after the block run either way.
                if (contact.getFullSizePicturePath() != null) {
                    File pictureFile = new File(contact.getFullSizePicturePath());
                    File newPictureFile = new File(pictureFile.getParent(), "contact_photo_" + contactContainer.getId() + ".jpg");

                    InputStream in = null;
                    OutputStream out = null;
                    try {
                        in = new FileInputStream(pictureFile);
                        out = new FileOutputStream(newPictureFile);

                        byte[] buf = new byte[1024];
                        int len;
                        // read() returns -1 at end of file, which ends the loop.
                        while ((len = in.read(buf)) > 0) {
                            out.write(buf, 0, len);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            if (out != null) {
                                out.close();
                            }
                            if (in != null) {
                                in.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    contactContainer.contact.setFullSizePictureUri(newPictureFile.getAbsolutePath());
                    // The new photo's path is set on the in-memory copy, and its file URI is
                    // stored in the repository for the copy's id.
                    retainedContactFragment.mContactRepository.getContactRepository().updatePhotoUri(contactContainer.getId(), Uri.fromFile(newPictureFile));
                }

            }
            // One invalidation after all copies reloads the list. The paste item stays visible
            // because sCopyContactList is not cleared.
            retainedContactFragment.invalidate();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        // Guards against a retained fragment that was never found. Listeners are dropped so no
        // selection or click callbacks reach a paused fragment; onResume sets them again.
        if (retainedContactFragment != null) {
            retainedContactFragment.unregisterDataObserver(dataObserver);
        }

        contactListAdapter.setOnSelectionChangeListener(null);
        contactListAdapter.setOnItemLongClickListener(null);
        contactListAdapter.setOnItemClickListener(null);

        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The sort item is added only once, even though this runs every time the menu is prepared.
        // It has order 3, is always shown as an action and uses a down-arrow icon.
        if (menu.findItem(SORT_MENU_ITEM_ID) == null) {
            menu.add(0, SORT_MENU_ITEM_ID, 3, R.string.menu_sort_by);
            menu.findItem(SORT_MENU_ITEM_ID).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menu.findItem(SORT_MENU_ITEM_ID).setIcon(R.drawable.arrow_down);
        }

        // The menu must already contain the paste item. It is shown only while a copy list exists.
        menu.findItem(R.id.contact_menu_copy_paste).setVisible(sCopyContactList.size() > 0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // An empty result (a cancelled request) or a denial both show the snackbar that links
            // to app settings.
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                showPermissionSnackbar();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Page index is the first fully visible position divided by RECORD_LIMIT, with integer
        // division. If RECORD_LIMIT were 50, position 120 would give page 2. An empty list reports
        // -1, which truncates to page 0 whenever RECORD_LIMIT is above 1.
        int npage = layoutManager.findFirstCompletelyVisibleItemPosition() / RetainedContactFragment.RECORD_LIMIT;

        // The observer is registered before the request so the reply reaches onRequestSucceed.
        retainedContactFragment.registerDataObserver(dataObserver);
        retainedContactFragment.requestDataPage(npage);
        retainedGroupFragment.requestData();

        // With a non-empty list this calls onSelectChange, which starts the action mode if none is
        // active and sets its count title.
        if (contacts != null && contacts.size() > 0) {
            onSelectChange(contacts, retainedContactFragment.getContactsCount(), contactListAdapter.isSelectAll());
        }

        contactListAdapter.setOnSelectionChangeListener(this);
        // Long-press selection is wired only in these two activities. Anywhere else a tap can only
        // open or return a contact.
        if (getActivity() instanceof ContactsMainActivity || (getActivity() instanceof GroupPreviewActivity)) {
            contactListAdapter.setOnItemLongClickListener(longClickListener);
        }
        contactListAdapter.setOnItemClickListener(clickListener);
    }

    /**
     * The title reads selected/total. Example: 3 selected of 120 gives "3/120". Select-all shows
     * "120/120" because it counts pages not yet loaded. An empty selection finishes the mode, and
     * onDestroyActionMode then nulls the field.
     */
    @Override
    public void onSelectChange(List<Contact> selectedContacts, int totalCount, boolean isSelectAll) {
        if (selectedContacts.size() > 0) {
            if (actionMode == null) {
                actionMode = toolbar.startActionMode(actionModeCallback);
            }
            if (isSelectAll) {
                actionMode.setTitle(String.format("%d/%d", totalCount, totalCount));
            } else {
                actionMode.setTitle(String.format("%d/%d", selectedContacts.size(), totalCount));
            }
        } else {
            if (actionMode != null) {
                actionMode.finish();
            }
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
    public void onTagAdded(List<Tag> selectedItems, List<Tag> ignoreTagList) {
        // Opens a fresh multi-choice tag dialog with the lists it was handed. A null selection
        // opens it without presets. It is shown on the child fragment manager.
        TagDialogFragmentMultiChoice tagDialogFragment = new TagDialogFragmentMultiChoice();
        tagDialogFragment.setTagDialogFragmentListener(this);
        tagDialogFragment.setTagDialogFragmentMultiChoiceListener(this);
        if (selectedItems != null) {
            tagDialogFragment.setSelectedTagList(selectedItems, ignoreTagList);
        }
        tagDialogFragment.show(getChildFragmentManager(), "TagDialogFragment");
    }

    @Override
    public void onTagSelected(List<Tag> selectedTagList, List<Tag> ignoreTagList) {
        List<Contact> selectedContacts = contactListAdapter.getSelected();
        // A null tag list changes nothing and leaves the action mode open. Otherwise ignoreTagList
        // must be non-null, and the action mode must be active for the finish call below.
        if (selectedTagList != null) {
            TagRepository tagRepository = DBEpimHelper.getInstance(getContext()).getTagRepository();
            if (selectedContacts.size() > 0) {
                for (Contact contact : selectedContacts) {
                    List<Tag> tags = new ArrayList<>(selectedTagList);
                    // Partial tags, shown in the dialog but not on every contact, are kept only on
                    // contacts that already carry one with the same value. Example: A has work and
                    // B has work and home. Choosing work plus a new vip gives A work and vip, and
                    // gives B work, vip and home.
                    if (ignoreTagList.size() > 0) {
                        List<Tag> contactTags = tagRepository.getTagByRefObjectId(contact.getId(), 3);
                        for (Tag ignoreTag : ignoreTagList) {
                            for (Tag contactTag : contactTags) {
                                if (contactTag.getValue().equals(ignoreTag.getValue())) {
                                    tags.add(ignoreTag);
                                    break;
                                }
                            }
                        }
                    }
                    List<TagRef> newTagRef = new ArrayList<>();
                    //process tags
                    for (Tag selectedTag : tags) {
                        // Tags are matched by value. A value not yet stored is put first, and the
                        // id it gets is used for the ref. A later contact in the same loop then
                        // finds it through getFirst instead of storing it twice.
                        Tag repositoryTag = tagRepository.getFirst(new TagByValue(selectedTag.getValue()));
                        if (repositoryTag == null) {
                            tagRepository.put(selectedTag);
                            newTagRef.add(new TagRef(null, selectedTag.getId(), selectedTag.getGlobalId(),
                                    contact.getId(), contact.getGlobalId(), 3));
                        } else {
                            newTagRef.add(new TagRef(null, repositoryTag.getId(), repositoryTag.getGlobalId(),
                                    contact.getId(), contact.getGlobalId(), 3));
                        }
                    }
                    //update object ref with new tag list
                    tagRepository.updateObjectRef(contact, 3, newTagRef);
                }
                notifyOnContentChanged();
            }
            actionMode.finish();
            actionMode = null;
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Leaving this pager page closes any open selection action mode.
        if (!isVisibleToUser) {
            if (actionMode != null) {
                actionMode.finish();
                actionMode = null;
            }
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void update() {
        updateFragment();
    }

    public void updateFragment() {
        // Reloads the page that holds the first fully visible row, using the same computation as
        // onResume.
        int npage = layoutManager.findFirstCompletelyVisibleItemPosition() / RetainedContactFragment.RECORD_LIMIT;
        retainedContactFragment.requestDataPage(npage);
    }

    /**
     * Shows a snackbar with an action that opens the app's settings page.
     */
    /*package*/
    void showPermissionSnackbar() {
        // The action opens this app's system details screen, addressed by a package: URI built
        // from the activity's package name.
        Snackbar.make(getView(), R.string.contacts_permission_request, Snackbar.LENGTH_LONG)
                .setAction(R.string.action_settings, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent();
                        intent.setAction(
                                android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                    }
                }).show();
    }

    /**
     * Receives the retained fragment's request events between onResume and onPause.
     */
    final private EPIMRetainedFragment.DataObserver dataObserver = new EPIMRetainedFragment.DataObserver() {

        @Override
        public void onRequestStart() {
        }

        @Override
        public void onDataInvalidate() {
            // Reloads are skipped while the Google sync task is running.
            if (ContactsGoogleSyncTask.getAsyncStatus() != AsyncTask.Status.RUNNING) {
                int npage = layoutManager.findFirstCompletelyVisibleItemPosition() / RetainedContactFragment.RECORD_LIMIT;
                retainedContactFragment.requestDataPage(npage);
            }
        }

        @Override
        public void onRequestSucceed() {
            // Sections are set before the contacts so the adapter's section titles match the new
            // data. The total count lets the adapter size the list beyond the loaded pages.
            contactListAdapter.setSections(retainedContactFragment.getSections());
            contactListAdapter.setContacts(retainedContactFragment.getContacts(), retainedContactFragment.getContactsCount());

            if (contactListAdapter.getItemCount() > 0) {
                emptyView.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onRequestFail() {
        }
    };

    /**
     * A null item at the tapped position is ignored. In picking mode the tap returns the contact's
     * id as the activity result and finishes the activity. Otherwise, with nothing selected, it
     * opens the preview under request 12; with a selection active, it toggles selection like a
     * long press.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            EPIMBaseObject contact = contactListAdapter.getItem(recyclerView.getChildAdapterPosition(v));

            if (contact != null) {
                if (!selectContact) {
                    if (contactListAdapter.selectedItem.size() == 0) {
                        Intent intent = new Intent(getActivity(), ContactPreviewActivity.class);
                        intent.putExtra("contact_id", contact.getId());
                        startActivityForResult(intent, 12);
                    } else {
                        longClickListener.onLongClick(v);
                    }
                } else {
                    Intent data = new Intent();
                    data.putExtra("contact_id", contact.getId());
                    getActivity().setResult(Activity.RESULT_OK, data);
                    getActivity().finish();
                }
            }
        }
    };
    /**
     * Toggles the item's selection. The selected list is searched by id; a match is cleared by its
     * index in that list and its theme's selectable background is restored. No match selects the
     * adapter position and paints it semi-transparent grey. Either way, selection is reported with
     * isSelectAll false.
     */
    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            int pos = recyclerView.getChildAdapterPosition(v);
            EPIMBaseObject contact = contactListAdapter.getItem(pos);
            boolean selectItem = true;
            View viewById = v.findViewById(R.id.item_short_view);

            for (int i = 0; i < contactListAdapter.selectedItem.size(); i++) {
                if (contactListAdapter.selectedItem.get(i).getId().equals(contact.getId())) {
                    contactListAdapter.clearItemSelection(i);
                    selectItem = false;

                    TypedValue outValue = new TypedValue();
                    getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
                    viewById.setBackground(ContextCompat.getDrawable(getContext(), outValue.resourceId));
                    break;
                }
            }

            if (selectItem) {
                contactListAdapter.selectItem(pos);
                viewById.setBackgroundColor(0x88888888); //semi-transparent grey
            }

            onSelectChange(contactListAdapter.selectedItem, retainedContactFragment.getContactsCount(), false);

            return true;
        }
    };

    /**
     * Drives the toolbar action mode started in onSelectChange. Its menu comes from
     * contacts_action_mode.
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.contacts_action_mode, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // The adapter's selection, which under select-all may hold only loaded contacts. The
            // group and delete actions therefore also receive isSelectAll to cover the rest.
            List<Contact> contacts = contactListAdapter.getSelected();

            if (item.getItemId() == R.id.contact_menu_group) {
                showGroupDialog(contacts, contactListAdapter.isSelectAll());
                return true;
            } else if (item.getItemId() == R.id.contact_menu_delete) {
                deleteContactsWithUndo(contacts, contactListAdapter.isSelectAll());
                return true;
            } else if (item.getItemId() == R.id.contact_menu_select_all) {
                contactListAdapter.selectAll();
                return true;
            } else if (item.getItemId() == R.id.contact_menu_select_none) {
                contactListAdapter.selectNone();
                return true;
            } else if (item.getItemId() == R.id.contact_menu_copy) {
                // Copy replaces any earlier copy list and closes the mode. Invalidating the
                // options menu makes onPrepareOptionsMenu show the paste item.
                sCopyContactList.clear();
                sCopyContactList.addAll(contacts);
                actionMode.finish();
                actionMode = null;
                if (getActivity() != null) {
                    getActivity().invalidateOptionsMenu();
                }
                return true;
            } else if (item.getItemId() == R.id.contact_menu_tag) {
                showTagDialog(contacts);
                return true;
            }

            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Ending the mode, whether by back, done or any action above, clears the adapter's
            // selection.
            contactListAdapter.selectNone();
            actionMode.finish();
            actionMode = null;
        }
    };

    /**
     * Counts each tag value over the selected contacts. Values on every contact become the
     * dialog's checked tags; the rest become its partial list. Example: with 3 contacts, work on
     * all 3 is checked and home on 1 is partial. The Tag kept for a value is the first one seen.
     * No selection gives two empty lists.
     */
    private void showTagDialog(List<Contact> selectedContacts) {
        TagDialogFragmentMultiChoice tagDialogFragment = new TagDialogFragmentMultiChoice();
        tagDialogFragment.setTagDialogFragmentListener(this);
        tagDialogFragment.setTagDialogFragmentMultiChoiceListener(this);

        List<Tag> contactCommonTags = new ArrayList<>();
        List<Tag> contactTags = new ArrayList<>();

        TagRepository tagRepository = DBEpimHelper.getInstance(getContext()).getTagRepository();

        Map<String, Integer> common = new HashMap<>();
        Map<String, Tag> all = new HashMap<>();

        for (int i = 0; i < selectedContacts.size(); i++) {
            List<Tag> tags = tagRepository.getTagByRefObjectId(selectedContacts.get(i).getId(), 3);
            for (Tag t : tags) {
                if (common.containsKey(t.getValue())) {
                    common.put(t.getValue(), common.get(t.getValue()) + 1);
                } else {
                    common.put(t.getValue(), 1);
                    all.put(t.getValue(), t);
                }
            }
        }

        for (String key : common.keySet()) {
            if (common.get(key) == selectedContacts.size()) {
                contactCommonTags.add(all.get(key));
            } else {
                contactTags.add(all.get(key));
            }
        }

        tagDialogFragment.setSelectedTagList(contactCommonTags, contactTags);
        tagDialogFragment.show(getFragmentManager(), "TagDialogFragment");
    }

    private void deleteContactsWithUndo(final List<Contact> contactList, final boolean selectAll) {
        // A snapshot, so later adapter changes cannot alter what is deleted when the snackbar
        // closes.
        final List<Contact> deletedContacts = new ArrayList<>(contactList);

        // Rows disappear from the adapter at once and the count drops by one per contact. Storage
        // is only touched when the snackbar is dismissed without undo.
        if (selectAll) {
            contactListAdapter.clear();
            contactListAdapter.setContactsCount(0);
        } else {
            for (Contact contact : deletedContacts) {
                contactListAdapter.remove(contact);
                contactListAdapter.setContactsCount(contactListAdapter.getContactsCount() - 1);
            }
        }
        actionMode.finish();
        actionMode = null;

        // The activity must contain a CoordinatorLayout with id main_container, or this cast
        // fails.
        Snackbar.make((CoordinatorLayout) getActivity().findViewById(R.id.main_container),
                getString(R.string.contact_deleted, String.valueOf(deletedContacts.size())), Snackbar.LENGTH_LONG)
                .setAction(R.string.undo, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Undo only reloads from storage, which still holds every contact because
                        // nothing was deleted yet.
                        retainedContactFragment.invalidate();
                    }
                })
                .addCallback(new Snackbar.Callback() {
                    @Override
                   public void onDismissed(Snackbar transientBottomBar, int event) {
                        super.onDismissed(transientBottomBar, event);
                        // Timeout, swipe, replacement by another snackbar or any other non-action
                        // dismissal carries out the deletion after the 5000 ms display.
                        if (event != DISMISS_EVENT_ACTION) {
                            // Only the whole list deletes every contact; a group's list holds all
                            // of its members, which are deleted one by one.
                            if (selectAll && groupId == 0) {
                                retainedContactFragment.deleteAllContacts();
                            } else {
                                retainedContactFragment.deleteContacts(deletedContacts);
                            }
                            notifyOnContentChanged();
                        }
                    }
                })
                .setDuration(5000)
                .show();
    }

    private void showGroupDialog(final List<Contact> contactList, boolean selectAll) {
        // Select-all in the whole list also stands for the pages not loaded yet, so every listed
        // contact is read; a group's list is loaded whole.
        final List<Contact> contacts = selectAll && groupId == 0 ? DBContactsHelper.getInstance(getContext())
                .getContactRepository().get(new ContactDeleted(false)) : contactList;
        // With no groups, or no group data, the user goes straight to naming a new group.
        final LongSparseArray<Group> groupsSparseArray = retainedGroupFragment.getGroupsSparseArray();

        if (groupsSparseArray == null || groupsSparseArray.size() == 0) {
            addGroup(contacts);
        } else {
            int size = groupsSparseArray.size();
            String[] groups = new String[size];

            for (int i = 0; i < groupsSparseArray.size(); i++) {
                groups[i] = groupsSparseArray.valueAt(i).getName();
            }

            final boolean[] checkedItems = new boolean[groupsSparseArray.size()];
            List<Long> contactIds = new ArrayList<>(contacts.size());
            for (Contact contact : contacts) {
                contactIds.add(contact.getId());
            }
            // A group starts checked when any of the contacts belongs to it. Example: A in Family
            // and B in none leaves Family checked.
            List<Group> contactGroups = DBContactsHelper.getInstance(getContext()).getGroupRepository().getGroupByContactId(contactIds);

            for (int i = 0; i < groupsSparseArray.size(); i++) {
                Group group = groupsSparseArray.valueAt(i);
                boolean isChecked = false;
                for (Group contactGroup : contactGroups) {
                    if (group.getId().equals(contactGroup.getId())) {
                        isChecked = true;
                        break;
                    }
                }
                checkedItems[i] = isChecked;
            }

            if (size > 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                // Checkbox changes only update checkedItems. Nothing is saved until the dialog is
                // cancelled.
                builder.setMultiChoiceItems(groups, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        checkedItems[which] = isChecked;
                    }
                });
                // Add opens new-group naming for the same contacts. The checked choices are not
                // applied on that path.
                builder.setNeutralButton(R.string.add, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        addGroup(contacts);
                    }
                });
                // Membership is applied when the dialog is cancelled, by back or an outside touch,
                // since the dialog has no positive button. checkedItems indexes follow the sparse
                // array order, so keyAt(i) matches the names shown.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        ArrayList<Group> groupArrayList = new ArrayList<>();
                        for (int i = 0; i < checkedItems.length; i++) {
                            if (checkedItems[i]) {
                                groupArrayList.add(groupsSparseArray.get(groupsSparseArray.keyAt(i)));
                            }
                        }
                        List<Contact> selectedContacts = new ArrayList<>(contacts.size());
                        selectedContacts.addAll(contacts);
                        // Passes a fresh copy of the contacts. The action mode must still be
                        // active for the finish that follows.
                        retainedContactFragment.updateMembership(selectedContacts, groupArrayList);
                        actionMode.finish();
                        actionMode = null;
                        notifyOnContentChanged();
                    }
                });

                builder.setTitle(getString(R.string.select_group));
                builder.show();
            } else {
                addGroup(contacts);
            }
        }
    }

    private void addGroup(final List<Contact> contacts) {
        final Activity activity = getActivity();
        // An empty name shows a toast and keeps the dialog open. Otherwise a new unsaved Group
        // with null ids is handed to updateMembership with a copy of the contacts, and then the
        // mode ends, the host is notified and the dialog closes.
        RenameDialog renameDialog = new RenameDialog(activity, new RenameDialog.OnRenameListener() {
            @Override
            public void onTextSet(RenameDialog dialog, String text) {
                if (text.length() == 0) {
                    Toast.makeText(activity, R.string.group_empty_name, Toast.LENGTH_SHORT).show();
                } else {
                    Group g = new Group(null, null);
                    g.setName(text);
                    List<Group> groupList = new ArrayList<>(1);
                    groupList.add(g);
                    List<Contact> selectedContacts = new ArrayList<>(contacts.size());
                    selectedContacts.addAll(contacts);
                    retainedContactFragment.updateMembership(selectedContacts, groupList);
                    actionMode.finish();
                    actionMode = null;
                    notifyOnContentChanged();
                    dialog.hideKeybord();
                    dialog.dismiss();
                }
            }
        });
        renameDialog.setTitle(R.string.contact_menu_group);
        LongSparseArray<Group> groups = retainedGroupFragment.getGroupsSparseArray();
        // The default name is numbered one past the current group count. Example: 2 groups
        // suggests number 3; no group data suggests 1.
        renameDialog.setText(getString(R.string.my_group_name, (groups != null) ? groups.size() + 1 : 1));
        renameDialog.show();
    }

    private void notifyOnContentChanged() {
        // The listener is set in onAttach, so this guard only matters before attachment.
        if (contentChangedListener != null) {
            contentChangedListener.onContactsListContentChanged();
        }
    }


    /**
     * Asks for a sync by broadcast and stops the refresh indicator.
     */
    private static void startSyncAndStopRefresh(ViewGroup container, SwipeRefreshLayout swipeRefreshLayout) {

        container.getContext().sendBroadcast(new Intent("start_sync"));
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Operation 1 sends the contact's id and needs a non-null contact. Any other value sends the
     * group id instead. The result comes back under REQUEST_CONTACT_EDIT, where OK triggers
     * notifyOnContentChanged.
     */
    private void startEditActivity(int operation, long groupId, Contact contact) {
        Intent intent = new Intent(getActivity(), ContactEditActivity.class);
        if (operation == 1) {
            intent.putExtra("contact_id", contact.getId());
        } else {
            intent.putExtra(GROUP_ID, groupId);
        }
        intent.putExtra("operation", operation);
        startActivityForResult(intent, ContactEditActivity.REQUEST_CONTACT_EDIT);
    }

    /**
     * Only the pick flag is set, so an instance made here lists all contacts, with groupId left at
     * 0.
     */
    public static ContactsListFragment newInstance(boolean isSelectContact) {
        ContactsListFragment fragment = new ContactsListFragment();
        Bundle args = new Bundle();
        args.putBoolean(SELECT_CONTACT_ARG, isSelectContact);
        fragment.setArguments(args);
        return fragment;
    }
}
