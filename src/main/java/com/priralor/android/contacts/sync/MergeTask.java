/*
 * Merges groups of duplicate contacts on a background AsyncTask, and a static slot lets only one
 * run at a time. tryUpdateData starts the task. onPreExecute then notifies the listener and
 * fetches the repositories from the helper singletons. doInBackground reloads each group's
 * contacts and passes them to mergeDuplicates. That method builds one merged contact from a clone
 * of the group's first contact and saves it as a new record. It then points task refs, attachments
 * and tags at the new record and deletes every original in the group. onPostExecute or onCancelled
 * reports the outcome to the static ProcessListener.
 */
package com.priralor.android.contacts.sync;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.collection.LongSparseArray;

import com.priralor.android.contacts.database.DBContactsHelper;
import com.priralor.android.contacts.database.repository.EPIMAccountRepository;
import com.priralor.android.contacts.database.repository.FieldTypeRepository;
import com.priralor.android.contacts.models.AdditionalField;
import com.priralor.android.contacts.models.Address;
import com.priralor.android.contacts.models.Contact;
import com.priralor.android.contacts.models.ContactContainer;
import com.priralor.android.contacts.models.ContactRef;
import com.priralor.android.contacts.models.InternetField;
import com.priralor.android.contacts.models.PhoneNumber;
import com.priralor.android.contacts.models.SuggestionForMerge;
import com.priralor.android.contacts.models.types.AdditionalType;
import com.priralor.android.contacts.models.types.AddressType;
import com.priralor.android.contacts.models.types.PhoneType;
import com.priralor.android.contacts.specifications.ContactRefByContactId;
import com.priralor.android.contacts.specifications.PhoneTypeByName;
import com.priralor.android.essentialpim.SQLiteBaseObjectRepository;
import com.priralor.android.essentialpim.SQLiteRepository;
import com.priralor.android.essentialpim.database.DBEpimHelper;
import com.priralor.android.essentialpim.database.repository.TagRepository;
import com.priralor.android.essentialpim.models.AttachmentRef;
import com.priralor.android.essentialpim.models.Tag;
import com.priralor.android.essentialpim.models.TagRef;
import com.priralor.android.essentialpim.specifications.AttachmentRefByObjectGlobalId;
import com.priralor.android.todo.database.DBTasksHelper;
import com.google.gdata.util.common.base.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Merging contact duplicates in the database
 */
public class MergeTask extends AsyncTask<Void, String, Boolean> {

    /**
     * Used only in onPreExecute to obtain the database helper singletons.
     */
    Context context;
    /**
     * Each entry is one group of duplicates; the first contact of a group becomes the base of the
     * merged record.
     */
    List<SuggestionForMerge> suggestions;

    /**
     * Only tryUpdateData assigns this, so getAsyncStatus and the one-at-a-time guard see only
     * tasks started there.
     */
    private static MergeTask runningTask = null;
    /**
     * Static and shared by all instances: the constructor and setProcessListener both overwrite
     * it, so the newest listener receives the callbacks of whatever task is running.
     */
    private static ProcessListener processListener; // Listener notified when the task starts and stops

    /**
     * These repositories stay null until onPreExecute fills them, so mergeDuplicates must not be
     * called on a task that has not been executed.
     */
    private FieldTypeRepository<AddressType> addressTypeRepository;
    /**
     * Also re-fetched from contactsHelper inside the phone loop of mergeDuplicates.
     */
    private FieldTypeRepository<PhoneType> phoneTypeRepository;
    private FieldTypeRepository<AdditionalType> additionalTypeRepository;
    private SQLiteBaseObjectRepository<AttachmentRef> attachmentRefRepository;
    private EPIMAccountRepository accountRepository;
    private TagRepository tagRepository;
    private DBContactsHelper contactsHelper;
    private DBTasksHelper tasksHelper;

    /**
     * Writes the static listener, not a per-task one, so constructing a task replaces the listener
     * of a task already running.
     */
    public MergeTask(Context context, List<SuggestionForMerge> resultListSuggestions, ProcessListener processListener) {
        this.suggestions = resultListSuggestions;
        this.context = context;
        this.processListener = processListener;
    }

    /**
     * Get merge task status
     * @return status of the AsyncTask, null if the task never executed
     */
    public static Status getAsyncStatus() {
        // Reports the last task started through tryUpdateData, and stays null until the first such
        // start.
        if (runningTask != null) {
            return runningTask.getStatus();
        } else {
            return null;
        }
    }

    /**
     * Update a status listener reference.
     * @param listener an instance of listener
     */
    public static void setProcessListener(ProcessListener listener) {
        processListener = listener;
    }

    /**
     * Start merging if no merge task is running
     * @param context application context
     * @param resultListSuggestions a list of found duplicate contacts
     * @param newProcessListener listener notified when the task starts and stops
     */
    public static void tryUpdateData(@NonNull Context context, List<SuggestionForMerge> resultListSuggestions, ProcessListener newProcessListener) {
        // A PENDING or RUNNING task makes this call a no-op, so the new suggestions are dropped
        // rather than queued.
        if (runningTask == null || runningTask.getStatus() == Status.FINISHED) {
            runningTask = new MergeTask(context, resultListSuggestions, newProcessListener);
            // AsyncTask requires execute to be called on the main thread; it runs onPreExecute
            // there before doInBackground starts on a worker thread.
            runningTask.execute();
        }
    }

    @Override
    protected Boolean doInBackground(Void... arrayPlaceHolder) {
        try {
            // Groups are merged one after another, each committed on its own, so a failure in
            // group 3 leaves groups 1 and 2 already merged.
            for (int x = 0; x < suggestions.size(); x++) {
                ArrayList<ContactContainer> duplicateContacts = new ArrayList<>();
                // Only ids are taken from the suggestion; each contact is reloaded as a full
                // container with its phones, addresses and other child rows.
                for (Contact contactItem : suggestions.get(x).getContacts())
                    duplicateContacts.add(accountRepository.get(contactItem.getId()));
                // The reloaded list keeps suggestion order, so index 0 becomes the base for the
                // clone.
                mergeDuplicates(duplicateContacts);
            }
        } catch (Exception e) {
            // Any exception stops the whole run, and groups merged before it stay merged. Since
            // cancel(true) is called, AsyncTask delivers the result to onCancelled instead of
            // onPostExecute, which also notifies the listener's onStop.
            e.printStackTrace();
            cancel(true);
            return false;
        }
        return true;
    }

    /**
     * Incoming list of duplicates with replacement and transfer of necessary information
     */
    public void mergeDuplicates(ArrayList<ContactContainer> duplicateContacts) {

        // The loop below also visits this first contact, so its own phones, web fields, addresses
        // and extra fields reach the merged record through the same rules as the others.
        Contact ModifiedContact = (Contact) duplicateContacts.get(0).contact.clone(); // main contact
        ContactContainer ModifiedContactCont = new ContactContainer(ModifiedContact);
        // Holds the lastChanged value of the duplicate that last supplied each single-valued
        // field. It starts at 0, so the base's own values count as oldest and any differing
        // non-empty value from another duplicate replaces them.
        HashMap<String, Long> isDateSet = new HashMap<>();
        isDateSet.put("Company", 0L);
        isDateSet.put("Thumbnail", 0L);
        isDateSet.put("FullSizePicturePath", 0L);
        isDateSet.put("Notes", 0L);
        isDateSet.put("NickName", 0L);

        // matching groups and tags
        Set<Long> allGroupIds = new LinkedHashSet<>();
        // LinkedHashSet drops repeats, as judged by Tag.equals, while keeping first-seen order.
        Set<Tag> allTags = new LinkedHashSet<>();

        //matching phones
        HashMap<Long, PhoneNumber> hashMapPhoneNumbers = new HashMap<>();

        //matching web
        HashMap<Long, InternetField> hashMapInternetFields = new HashMap<>();

        //matching specific data
        HashMap<AdditionalType, AdditionalField> hashMapAdditionalFields = new HashMap<>();
        HashMap<AdditionalType, Long> hashMapAdditionalFieldsTime = new HashMap<>();

        // Addresses and extra fields keep one entry per type, taken from the most recently changed
        // contact. The companion Time maps hold that contact's lastChanged for comparison.
        HashMap<AddressType, Address> hashMapAddresses = new HashMap<>();
        HashMap<AddressType, Long> hashMapAddressesTime = new HashMap<>();

        // Both lookups map a type id to its type object, so the maps below are keyed by the type
        // itself.
        LongSparseArray<AdditionalType> additionalTypeSparseArray = additionalTypeRepository.getSparseArray(additionalTypeRepository.get(false));
        LongSparseArray<AddressType> addressTypeSparseArray = addressTypeRepository.getSparseArray(addressTypeRepository.get(false));

        // Scalar example: base company A. A duplicate with company B and lastChanged 100 replaces
        // it and stamps 100. A later duplicate with C and lastChanged 50 loses, since 50 < 100, so
        // B stays. Nickname, picture path and notes follow the same newest-non-empty rule.
        for (ContactContainer contactCont: duplicateContacts) {

            // getting parameters from other duplicates
            if (!ModifiedContactCont.contact.getCompany().equals(contactCont.contact.getCompany()) &&
                contactCont.contact.hasOrganization() &&
                (!ModifiedContactCont.contact.hasOrganization() || isDateSet.get("Company") < contactCont.contact.getLastChanged())) {
                    ModifiedContactCont.contact.setCompany(contactCont.contact.getCompany());
                    isDateSet.put("Company",contactCont.contact.getLastChanged());
            }

            if (!ModifiedContactCont.contact.getNickName().equals(contactCont.contact.getNickName()) &&
                contactCont.contact.hasNickName() &&
                (!ModifiedContactCont.contact.hasNickName() || isDateSet.get("NickName") < contactCont.contact.getLastChanged())) {
                    ModifiedContactCont.contact.setNickName(contactCont.contact.getNickName());
                    isDateSet.put("NickName",contactCont.contact.getLastChanged());
            }

            // A picture is taken unconditionally when the base has none; otherwise only from a
            // source newer than the current stamp.
            if (ModifiedContactCont.contact.getFullSizePicturePath() == null) {
                if (contactCont.contact.getFullSizePicturePath() != null) {
                    ModifiedContactCont.contact.setFullSizePictureUri(contactCont.contact.getFullSizePicturePath());
                    isDateSet.put("FullSizePicturePath", contactCont.contact.getLastChanged());
                }
            } else {
                if (contactCont.contact.getFullSizePicturePath() != null && isDateSet.get("FullSizePicturePath") < contactCont.contact.getLastChanged()) {
                    ModifiedContactCont.contact.setFullSizePictureUri(contactCont.contact.getFullSizePicturePath());
                    isDateSet.put("FullSizePicturePath",contactCont.contact.getLastChanged());
                }
            }

            // Notes use TextUtils.isEmpty, so an empty string in the base counts as no notes and
            // is always overwritten.
            if (!ModifiedContactCont.contact.getNotes().equals(contactCont.contact.getNotes()) &&
                !TextUtils.isEmpty(contactCont.contact.getNotes()) &&
                (TextUtils.isEmpty(ModifiedContactCont.contact.getNotes()) || isDateSet.get("Notes") < contactCont.contact.getLastChanged())) {
                    ModifiedContactCont.contact.setNotes(contactCont.contact.getNotes());
                    isDateSet.put("Notes",contactCont.contact.getLastChanged());
            }

            // getting numbers and types of other duplicates
            if (contactCont.getPhoneNumbers() != null) {
                for (PhoneNumber phoneNumber : contactCont.getPhoneNumbers()) {
                    // Empty numbers are skipped so they never occupy a type slot.
                    if (phoneNumber.getPhoneNumber().equals("")) continue;

                    boolean isPhoneExist = false;
                    // Only the type's name matters below: every phone type with that name is
                    // tried, so same-named types from different rows are treated as
                    // interchangeable slots.
                    PhoneType oldPhoneType = (PhoneType) contactsHelper.getType(PhoneType.class.getSimpleName(),phoneNumber.getTypeId());

                    phoneTypeRepository = contactsHelper.getPhoneTypeRepository();
                    // Each type id holds at most one number. The number goes into the first
                    // same-named slot that is empty or already holds an identicalForMerge match;
                    // in the match case the duplicate number is dropped.
                    for (PhoneType phoneTypeItem : phoneTypeRepository.get(new PhoneTypeByName(oldPhoneType.getTypeName()))) {
                        if (hashMapPhoneNumbers.get(phoneTypeItem.getId()) == null ||
                            hashMapPhoneNumbers.get(phoneTypeItem.getId()).identicalForMerge(phoneNumber)) {
                                isPhoneExist = true;
                                if (hashMapPhoneNumbers.get(phoneTypeItem.getId()) == null) {
                                    hashMapPhoneNumbers.put(phoneTypeItem.getId(), phoneNumber);
                                    ModifiedContactCont.getPhoneNumbers().add(phoneNumber);
                                    ModifiedContactCont.getPhoneNumbers().get(ModifiedContactCont.getPhoneNumbers().size() - 1)
                                            .setContactID(ModifiedContactCont.getId());
                                }
                                break;
                        }
                    }
                    // Reached when every same-named slot holds a different number. Example: two
                    // different Mobile numbers; the second one finds slot 5 taken, so a new Mobile
                    // type is created and keyed by its own id.
                    if (!isPhoneExist) {
                        // no matching phone type: add a new one with the same name
                        PhoneType typeNumberedphone = new PhoneType(null, null, oldPhoneType.getTypeName());
                        phoneTypeRepository.put(typeNumberedphone);
                        // The number is re-typed to the new type, so it stays distinct from the
                        // numbers already in the other same-named slots.
                        phoneNumber.setType(typeNumberedphone.getId());
                        hashMapPhoneNumbers.put(typeNumberedphone.getId(), phoneNumber);
                        ModifiedContactCont.getPhoneNumbers().add(phoneNumber);
                        ModifiedContactCont.getPhoneNumbers().get(ModifiedContactCont.getPhoneNumbers().size() - 1)
                                .setContactID(ModifiedContactCont.getId());
                    }
                }
            }

            if (contactCont.getInternetFields() != null) {
                for (InternetField webItem : contactCont.getInternetFields()) {
                    // Blank web values are skipped entirely.
                    if (webItem.getValue().equals("")) continue;
                    // The first value of each web type becomes the merged field. Later values of
                    // that type are appended to it rather than added as separate fields.
                    if (hashMapInternetFields.get(webItem.getTypeId()) == null) {
                        hashMapInternetFields.put(webItem.getTypeId(), webItem);
                        ModifiedContactCont.getInternetFields().add(webItem);
                        ModifiedContactCont.getInternetFields().get(ModifiedContactCont.getInternetFields().size() - 1)
                                .setContactID(ModifiedContactCont.getId());
                    } else {
                        StringBuilder ending = new StringBuilder();
                        ending.append(hashMapInternetFields.get(webItem.getTypeId()).getValue());
                        if (ending.indexOf(webItem.getValue()) == -1) {
                            ending.append(", ").append(webItem.getValue());
                            ModifiedContactCont.getInternetFields().get(ModifiedContactCont.getInternetFields().
                                    indexOf(hashMapInternetFields.get(webItem.getTypeId()))).setValue(ending.toString());
                        }
                    }
                }
            }

            for (Address addr: contactCont.getAddresses()){
                // An address counts only when at least one of its five parts is non-empty.
                if (!StringUtil.isEmpty(addr.getAddress()) || !StringUtil.isEmpty(addr.getCity()) ||
                    !StringUtil.isEmpty(addr.getState()) || !StringUtil.isEmpty(addr.getPostal()) ||
                    !StringUtil.isEmpty(addr.getCountry())) {
                    AddressType curType = addressTypeSparseArray.get(addr.getTypeId());

                    // Strict less-than means a tie in lastChanged keeps the address seen first.
                    if (hashMapAddressesTime.get(curType) == null) {
                        hashMapAddressesTime.put(curType, contactCont.contact.getLastChanged());
                        hashMapAddresses.put(curType, addr);
                    } else if (hashMapAddressesTime.get(curType) < contactCont.contact.getLastChanged()) {
                        hashMapAddressesTime.put(curType, contactCont.contact.getLastChanged());
                        hashMapAddresses.put(curType, addr);
                    }
                }
            }

            for (AdditionalField itemAdditionalCar: contactCont.getAdditionalFields()) {
                // Blank extra fields are skipped, so they cannot displace a filled one of the same
                // type.
                if (StringUtil.isEmpty(itemAdditionalCar.getValue())) continue;
                AdditionalType curType = additionalTypeSparseArray.get(itemAdditionalCar.getTypeId());

                // Same rule as addresses: the newest contact wins per type, and ties keep the
                // first seen.
                if (hashMapAdditionalFieldsTime.get(curType) == null) {
                        hashMapAdditionalFieldsTime.put(curType, contactCont.contact.getLastChanged());
                        hashMapAdditionalFields.put(curType, itemAdditionalCar);
                } else if (hashMapAdditionalFieldsTime.get(curType) < contactCont.contact.getLastChanged()) {
                        hashMapAdditionalFieldsTime.put(curType, contactCont.contact.getLastChanged());
                        hashMapAdditionalFields.put(curType, itemAdditionalCar);
                }
            }

            // Groups and tags are unioned across all duplicates rather than picked by recency.
            allGroupIds.addAll(contactCont.getGroupsID());
            // The code 3 is the same one used below when writing and deleting tag refs.
            allTags.addAll(tagRepository.getTagByRefObjectId(contactCont.getId(), 3));
        }

        //write ContactContainer to the database
        ModifiedContactCont.contact.updateLastChanged();

        // Clearing the id and Google id, zeroing the raw contact id and generating a new global id
        // make the clone a separate record from the base. The base is then deleted with the other
        // duplicates in the final loop.
        ModifiedContactCont.setId(null);
        ModifiedContactCont.contact.generateNewGlobalId();
        ModifiedContactCont.contact.setGoogleId(null);
        ModifiedContactCont.contact.setRawContactId(0L);
        accountRepository.put(ModifiedContactCont);

        // write groups and tags to the database
        ModifiedContactCont.setGroupsID(new ArrayList<>(allGroupIds));
        // Tag refs need the merged contact's new id and global id, so they are built only after
        // put.
        List<Tag> tags = new ArrayList<Tag>(allTags);
        List<TagRef> tagRefs = new ArrayList<>();
        for (Tag tag : tags) {
            tagRefs.add(new TagRef(null, tag.getId(), tag.getGlobalId(), ModifiedContactCont.getId(),
                    ModifiedContactCont.getGlobalId(), 3));
        }
        // Replaces the merged contact's tag refs with the union collected from every duplicate.
        tagRepository.updateObjectRef(ModifiedContactCont.contact, 3, tagRefs);

        // add additional fields and addresses
        for(AdditionalField item : hashMapAdditionalFields.values()){
            // Extra fields, addresses and groups are attached after put, and the update call at
            // the end is the one made after they are in place.
            ModifiedContactCont.getAdditionalFields().add(item);
            ModifiedContactCont.getAdditionalFields().get(ModifiedContactCont.getAdditionalFields().size()-1).setContactID(ModifiedContactCont.getId());
        }

        for(Address item : hashMapAddresses.values()){
            ModifiedContactCont.getAddresses().add(item);
            ModifiedContactCont.getAddresses().get(ModifiedContactCont.getAddresses().size()-1).setContactID(ModifiedContactCont.getId());
        }

        // copy the picture file for the new contact
        if (ModifiedContactCont.contact.getFullSizePicturePath() != null) {
            FileInputStream is = null;
            FileOutputStream os = null;

            File inputFile = new File(ModifiedContactCont.contact.getFullSizePicturePath());
            // The copy goes next to the source picture under a name built from the new id, so id
            // 42 gives contact_photo_42.jpg. Copy errors are logged, and the path is switched
            // to the new file only when the copy succeeded.
            File outputFile = new File(inputFile.getParent(),"contact_photo_"+ ModifiedContactCont.getId() +".jpg");
            boolean copied = false;
            try {
                is = new FileInputStream(inputFile);
                os = new FileOutputStream(outputFile);
                byte[] buffer = new byte[1024];
                int length;
                // read returns -1 at end of stream, which ends the loop; each chunk writes only
                // the bytes actually read.
                while ((length = is.read(buffer)) > 0) {
                    os.write(buffer, 0, length);
                }
                copied = true;
            } catch (Exception e){
                e.printStackTrace();
            }finally {
                try {
                    if (os != null) os.close();
                    if (is != null) is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    // A failed close may leave the copy incomplete, so it counts as a failed copy
                    // and the output file is deleted below.
                    copied = false;
                }
            }
            if (copied) {
                ModifiedContactCont.contact.setFullSizePictureUri(outputFile.getAbsolutePath());
            } else {
                outputFile.delete();
            }
        }

        // Saves the final state of the merged contact: groups, fields, addresses and possibly the
        // new picture path.
        accountRepository.update(ModifiedContactCont);

        // replacing refs and delete duplicates from the db
        for (ContactContainer cont: duplicateContacts) {
            // This loop runs only after the merged contact is fully saved. If anything throws
            // earlier, every original stays in place alongside the new record.
            SQLiteRepository<ContactRef> contactRefRepository = contactsHelper.getContactRefRepository();
            // Includes the base contact, since it is the first entry of duplicateContacts.
            List<ContactRef> contactRefs = contactRefRepository.get(new ContactRefByContactId(cont.getId()));
            ArrayList<ContactRef> insertList = new ArrayList<>();
            for (ContactRef contactRef: contactRefs) {
                contactRef.setContactId(ModifiedContactCont.getId());
                // A fresh ref with a null id is built for each old one, pointing the same target
                // and module at the merged contact.
                ContactRef item = new ContactRef(null, contactRef.getTargetId(),
                                                ModifiedContactCont.getId(), contactRef.getModule());
                insertList.add(item);
                //update target object
                if (item.getModule() == 1) {
                    // For module 1 the target id is read as a task id, and that task is reloaded
                    // and updated.
                    tasksHelper.updateTask(tasksHelper.getTask(item.getTargetId()), true);
                }
            }
            contactRefRepository.put(insertList);

            // Attachments are linked by global id, so they are re-pointed to the merged contact's
            // new global id and written back.
            List<AttachmentRef> attachmentRefs = attachmentRefRepository.get(new AttachmentRefByObjectGlobalId(cont.getGlobalId()));
            if (attachmentRefs.size() > 0) {
                for (AttachmentRef ref : attachmentRefs) {
                    ref.setObjectGlobalId(ModifiedContactCont.getGlobalId());
                }
            }

            attachmentRefRepository.put(attachmentRefs);
            // Removes this duplicate's tag refs; the merged contact already holds the union
            // written above.
            tagRepository.deleteObjectRef(cont.contact, 3);
            // Deletes the duplicate itself, the base included, so only the merged record remains.
            accountRepository.delete(cont, false);
        }

    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        // Runs on the main thread with true only when every group merged without an exception.
        super.onPostExecute(aBoolean);
        if (processListener != null)
            processListener.onStop(aBoolean);
    }

    @Override
    protected void onCancelled(Boolean aBoolean) {
        // Reached after doInBackground calls cancel(true). A null result is reported as false, so
        // the listener always receives a definite outcome.
        super.onCancelled(aBoolean);
        if (processListener != null)
            processListener.onStop(aBoolean != null && aBoolean);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The listener hears onStart before the repositories are fetched, on the main thread,
        // before any background work begins.
        if (processListener != null)
            processListener.onStart();
        // Every repository mergeDuplicates uses is fetched here, before doInBackground runs.
        contactsHelper = DBContactsHelper.getInstance(context);
        additionalTypeRepository = contactsHelper.getAdditionalTypeRepository();
        addressTypeRepository = contactsHelper.getAddressTypeRepository();
        phoneTypeRepository = contactsHelper.getPhoneTypeRepository();
        accountRepository = contactsHelper.getEPIMAccountRepository();
        DBEpimHelper dbEpimHelper = DBEpimHelper.getInstance(context);
        attachmentRefRepository = dbEpimHelper.getAttachmentRefRepository();
        tagRepository = dbEpimHelper.getTagRepository();
        tasksHelper = DBTasksHelper.getInstance(context);
    }

    /**
     * Control interface for merge task UI
     */
    public interface ProcessListener {
        /**
         * Called from onPreExecute on the main thread.
         */
        void onStart();
        /**
         * Receives true only after a full successful run, and false after any exception.
         */
        void onStop(Boolean result);
    }
}
