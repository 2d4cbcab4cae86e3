/*
 * Maps a contact together with its phone numbers, internet fields, addresses, additional fields,
 * address sub-fields and group ids onto one ContactContainer, building it from the child
 * repositories on read and writing it back through them on save. Writes go through put, which
 * sends containers that already have an id to update. Update rewrites the child rows by deleting
 * all of them for the contact and inserting the current lists again. Saving also copies the
 * primary phone and email onto the contact row and rebuilds the calendar events made from
 * date-typed additional fields, whose ids are stored on the contact. Plain delete overloads throw,
 * so callers must use the ones that take deleteEvent.
 */
package com.priralor.android.contacts.database.repository;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import androidx.collection.LongSparseArray;

import com.priralor.android.calendar.database.DBCalendarHelper;
import com.priralor.android.calendar.models.CRecurrence;
import com.priralor.android.calendar.models.CReminder;
import com.priralor.android.calendar.models.EEvent;
import com.priralor.android.calendar.models.EEventReminder;
import com.priralor.android.contacts.models.AdditionalAddressField;
import com.priralor.android.contacts.models.AdditionalField;
import com.priralor.android.contacts.models.Address;
import com.priralor.android.contacts.models.Contact;
import com.priralor.android.contacts.models.ContactContainer;
import com.priralor.android.contacts.models.InternetField;
import com.priralor.android.contacts.models.PhoneNumber;
import com.priralor.android.contacts.models.types.AdditionalType;
import com.priralor.android.contacts.specifications.AdditionalAddressByParentId;
import com.priralor.android.contacts.specifications.ContactDeleted;
import com.priralor.android.contacts.specifications.FieldByContactId;
import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.SQLiteBaseObjectRepository;
import com.priralor.android.essentialpim.SQLiteRepository;
import com.priralor.android.essentialpim.Specification;
import com.priralor.android.essentialpim.models.Category;
import com.priralor.android.essentialpim.models.Priority;
import com.google.gdata.util.common.base.StringUtil;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import nl.qbusict.cupboard.Cupboard;

public class ContactRootRepository extends SQLiteRepository<ContactContainer> {
    protected final ContactRepository contactRepository;
    protected final SQLiteBaseObjectRepository<PhoneNumber> phoneNumberRepository;
    protected final SQLiteBaseObjectRepository<InternetField> internetFieldsRepository;
    protected final SQLiteBaseObjectRepository<Address> addressRepository;
    protected final SQLiteBaseObjectRepository<AdditionalField> additionalFieldRepository;
    protected final SQLiteBaseObjectRepository<AdditionalAddressField> additionalAddressFieldRepository;
    /**
     * Used to delete old calendar event series and add new ones for a contact's date fields.
     */
    protected final DBCalendarHelper calendarHelper;
    /**
     * Supplies the type metadata that decides which additional fields hold dates.
     */
    protected final FieldTypeRepository<AdditionalType> additionalTypeRepository;

    public ContactRootRepository(Context context, SQLiteDatabase sqLiteDatabase, Cupboard cupboard,
                                 ContactRepository contactRepository,
                                 SQLiteBaseObjectRepository<PhoneNumber> phoneNumberRepository,
                                 SQLiteBaseObjectRepository<InternetField> internetFieldsRepository,
                                 SQLiteBaseObjectRepository<Address> addressRepository,
                                 SQLiteBaseObjectRepository<AdditionalField> additionalFieldRepository,
                                 SQLiteBaseObjectRepository<AdditionalAddressField> additionalAddressFieldRepository,
                                 DBCalendarHelper calendarHelper,
                                 FieldTypeRepository<AdditionalType> additionalTypeRepository) {
        super(context, ContactContainer.class, sqLiteDatabase, cupboard);

        this.contactRepository = contactRepository;
        this.phoneNumberRepository = phoneNumberRepository;
        this.internetFieldsRepository = internetFieldsRepository;
        this.addressRepository = addressRepository;
        this.additionalFieldRepository = additionalFieldRepository;
        this.additionalAddressFieldRepository = additionalAddressFieldRepository;
        this.calendarHelper = calendarHelper;
        this.additionalTypeRepository = additionalTypeRepository;
    }

    /**
     * Rebuilds calendar events for a contact's date fields when the preference allows it. It first
     * deletes the series listed in the contact's eventIds, then adds one event for each date field
     * that parses, and writes the new ids back to the contact. It must run before the contact row
     * is written so that the ids are stored with it.
     */
    private void createDateEvents(Contact contact, ArrayList<AdditionalField> additionalFields) {
        // The preference is read under a key taken from a string resource and defaults to true
        // when unset.
        boolean isDateEventsEnable = mContext.getSharedPreferences("contacts_preference", Context.MODE_PRIVATE).
                getBoolean(mContext.getString(R.string.contact_field_event), true);
        FieldTypeRepository<AdditionalType> typeRepository = additionalTypeRepository;
        // Built from the non-full type list, so hidden types that no field uses are absent here,
        // and their fields return null from the lookup and are skipped.
        LongSparseArray<AdditionalType> typeArray = typeRepository.getSparseArray(typeRepository.get(false));
        ArrayList<Long> eventIds=new ArrayList<>();
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        if (isDateEventsEnable) {
            // Ids are separated by ";". Parts that do not parse as a long are ignored, so a
            // damaged list cannot stop the rebuild.
            if(!TextUtils.isEmpty(contact.getEventIds())){
                for (String s:contact.getEventIds().split(";")){
                    try {
                        long eventId=Long.parseLong(s.replace(";",""));
                        calendarHelper.deleteSeries(eventId, true);
                    } catch (NumberFormatException nfe) {
                    }
                }
            }
            boolean oldDateFormat;
            for(AdditionalField field:additionalFields) {
                AdditionalType type = typeArray.get(field.getTypeId());
                // Only fields whose type has DATE_CONTENT become events, and an empty value is
                // skipped.
                if(type != null && type.getContentType() == AdditionalType.DATE_CONTENT) {
                    if (!StringUtil.isEmpty(field.getValue())) {
                        GregorianCalendar gc = new GregorianCalendar();
                        // Parse the date value; a value without a year starts with "--"
                        try {
                            // Full values like "1990-03-15" parse directly with the US-locale
                            // yyyy-MM-dd format and set the flag to true.
                            gc.setTime(dateFormat.parse(field.getValue()));
                            oldDateFormat = true;
                        } catch (ParseException e) {
                            // A value that fails the full format and does not start with "--" is
                            // skipped without creating an event.
                            if (field.getValue().startsWith("--") == false) {
                                continue;
                            }
                            // gc still holds the current time, so its year fills the gap:
                            // "--03-15" becomes "<current year>-03-15" after substring(1) drops
                            // one dash.
                            String date = String.valueOf(gc.get(Calendar.YEAR)) + field.getValue().substring(1);
                            try {
                                gc.setTime(dateFormat.parse(date));
                            } catch (Exception e1) {
                                e1.printStackTrace();
                                continue;
                            }
                            oldDateFormat = false;
                        }

                        String desc="";
                        // Type ids 1 and 2 use resource labels, and every other type uses its own
                        // type name. A birthday parsed from a full date gets an extra " (0)"
                        // suffix.
                        if (field.getTypeId() == 1L) {
                            if(oldDateFormat){
                                desc= String.format("%s. %s (0)", contact.getFullName(), mContext.getString(R.string.contact_event_birthday));
                            }else {
                                desc= String.format("%s. %s", contact.getFullName(), mContext.getString(R.string.contact_event_birthday));
                            }
                        } else if (field.getTypeId() == 2L) {
                            desc= String.format("%s. %s", contact.getFullName(), mContext.getString(R.string.contact_event_anniversary));
                        } else {
                            desc= String.format("%s. %s", contact.getFullName(), type.getTypeName());
                        }
                        // Each event gets a single reminder of CReminder.NONE.
                        List<EEventReminder> reminders = new ArrayList<>();
                        reminders.add(new EEventReminder(CReminder.NONE, null));

                        EEvent event = new EEvent(null, null,
                                1, -1L,
                                desc, gc, gc,
                                true, (byte) 0, Priority.MEDIUM, new Category(9L, null),
                                null, reminders, null, new CRecurrence(7, gc, CRecurrence.RangeType.RANGE_NO_END_DATE,
                                10, new GregorianCalendar(2025, 12, 32)), null, 0L,
                                null, false, true, false,
                                null, null, null, null, false, null);
                        // The same calendar object serves as both start and end, and the event
                        // uses a recurrence with no end date. The id returned by addTask is
                        // collected for the contact.
                        eventIds.add(calendarHelper.addTask(event, new ArrayList<>()));
                    }
                }
            }
            // Joins the ids with ";" and drops the last separator, so ids 12 and 15 give "12;15".
            // If no event was created, eventIds keeps its previous value.
            String ids="";
            for(int i=0;i<eventIds.size();i++){
                ids+=eventIds.get(i)+";";
            }
            if(ids.length()>0){
                contact.setEventIds(ids.substring(0, ids.length() - 1));
            }
        }
    }

    /**
     * Copies the contact's id onto every additional field, address, phone and internet field. It
     * must run after the contact row exists, because the id is read from the contact at that
     * point.
     */
    private void setContactIdOnFields(ContactContainer contactContainer) {
        Long contactId = (contactContainer.contact.getId());
        //setting contactId
        for (AdditionalField field : contactContainer.additionalFields) {
            field.setContactID(contactId);
        }

        for (Address address : contactContainer.addresses) {
            address.setContactID(contactId);
        }

        for (PhoneNumber phone : contactContainer.phoneNumbers) {
            phone.setContactID(contactId);
        }

        for (InternetField internetField : contactContainer.internetFields) {
            internetField.setContactID(contactId);
        }
    }

    /**
     * Sets the contact's primary phone to the first phone number, and its email to the first
     * internet field whose type id is 1, 3, 5 or 6. Either one is cleared to null when there is no
     * match.
     */
    private void syncPrimaryFields(ContactContainer contactContainer) {
        contactContainer.contact.setPhone(null);
        if(contactContainer.getPhoneNumbers()!=null && contactContainer.getPhoneNumbers().size()>0){
            contactContainer.contact.setPhone(contactContainer.getPhoneNumbers().get(0).getPhoneNumber());
        }

        contactContainer.contact.setEmail(null);
        if(contactContainer.getInternetFields()!=null && contactContainer.getInternetFields().size()>0){
            long typeID;
            for(InternetField emailField:contactContainer.getInternetFields()){
                typeID=emailField.getTypeId();
                if(typeID==1L ||
                        typeID==3L ||
                        typeID==5L ||
                        typeID==6L){
                    contactContainer.contact.setEmail(emailField.getValue());
                    break;
                }
            }
        }
    }

    /**
     * Blocked on purpose, so that deletion always goes through an overload that states whether
     * calendar events are removed.
     */
    @Override
    public synchronized int delete(long id) {
        throw new UnsupportedOperationException();
    }

    /**
     * Removes the child rows first and the contact row last. The return value is the result of
     * deleting the contact row.
     */
    public synchronized int delete(long id, boolean deleteEvent) {
        FieldByContactId fieldByContactId = new FieldByContactId(id);

        phoneNumberRepository.delete(fieldByContactId);
        internetFieldsRepository.delete(fieldByContactId);
        additionalAddressFieldRepository.delete(fieldByContactId);
        addressRepository.delete(fieldByContactId);
        additionalFieldRepository.delete(fieldByContactId);
        return contactRepository.delete(id, deleteEvent);
    }

    public synchronized int delete(Contact contact, boolean deleteEvent) {
        return delete(contact.getId().longValue(), deleteEvent);
    }

    @Override
    public synchronized int delete(ContactContainer item) {
        throw new UnsupportedOperationException();
    }

    public synchronized int delete(ContactContainer contactContainer, boolean deleteEvent) {
        return delete(contactContainer.contact, deleteEvent);
    }

    @Override
    public synchronized int delete(Specification specification) {
        throw new UnsupportedOperationException();
    }

    /**
     * Resolves the specification against contacts and deletes each match with its children. The
     * count returned is the number of matches, not the sum of the rows deleted.
     */
    public synchronized int delete(Specification specification, boolean deleteEvent) {
        List<Contact> items = contactRepository.get(specification);
        for(Contact contact:items) {
            delete(contact, deleteEvent);
        }

        return items.size();
    }

    /**
     * Walks every contact _id with a cursor and runs the full per-contact delete for each. It
     * returns the cursor's row count, which is 0 for an empty table. The cursor is closed in
     * finally even if a delete throws.
     */
    public synchronized int deleteAll(boolean deleteEvent) {
        final Cursor cursor = mDatabaseCompartment.query(Contact.class).withProjection("_id").getCursor();
        int count = 0;
        try {
            if (cursor.moveToFirst()) {
                count = cursor.getCount();
                int index = cursor.getColumnIndex("_id");
                do {
                    delete(cursor.getLong(index), deleteEvent);
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        return count;
    }

    @Override
    public synchronized void deleteAll() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ContactContainer get(long id) {
        return getFullContact(contactRepository.get(id));
    }

    @Override
    public List<ContactContainer> get() {
        // Returns only contacts that match ContactDeleted(false).
        return getFullContact(contactRepository.get(new ContactDeleted(false)));
    }

    @Override
    public List<ContactContainer> get(int offset, int limit, String orderBy) {
        return getFullContact(contactRepository.get(offset, limit, orderBy));
    }

    @Override
    public List<ContactContainer> get(int offset, int limit, String orderBy, Specification specification) {
        return getFullContact(contactRepository.get(offset, limit, orderBy, specification));
    }

    @Override
    public List<ContactContainer> get(Specification specification) {
        return getFullContact(contactRepository.get(specification));
    }

    @Override
    public List<ContactContainer> get(String orderBy) {
        return getFullContact(contactRepository.get(orderBy));
    }

    public SQLiteBaseObjectRepository<AdditionalField> getAdditionalFieldRepository() {
        return additionalFieldRepository;
    }

    public SQLiteBaseObjectRepository<Address> getAddressRepository() {
        return addressRepository;
    }

    public List<ContactContainer> getByGroupId(long groupId) {
        return getFullContact(contactRepository.getByGroupId(groupId));
    }

    public ContactRepository getContactRepository() {
        return contactRepository;
    }

    @Override
    public ContactContainer getFirst(Specification specification) {
        return getFullContact(contactRepository.getFirst(specification));
    }

    /**
     * Returns null for a null contact. Otherwise it loads each child list by contact id along with
     * the group ids. Each address then gets its additional address fields, looked up by the
     * address's own id.
     */
    public ContactContainer getFullContact(Contact contact) {
        if(contact == null) {
            return null;
        }
        ContactContainer container = null;
        FieldByContactId fieldByContactId = new FieldByContactId(contact.getId());
        container = new ContactContainer(contact,
                phoneNumberRepository.get(fieldByContactId),
                internetFieldsRepository.get(fieldByContactId),
                addressRepository.get(fieldByContactId),
                additionalFieldRepository.get(fieldByContactId),
                contactRepository.getGroupsId(contact.getId().longValue()));

        for (Address address : container.addresses) {
            address.setAdditionalAddressFieldList(additionalAddressFieldRepository.get(new AdditionalAddressByParentId(address.getId().longValue())));
        }

        return container;
    }

    /**
     * Loads one full container per contact and keeps the input order.
     */
    public List<ContactContainer> getFullContact(List<Contact> contactList) {
        List<ContactContainer> result = new ArrayList<>(contactList.size());
        for (Contact contact : contactList) {
            result.add(getFullContact(contact));
        }
        return result;
    }

    public SQLiteBaseObjectRepository<InternetField> getInternetFieldsRepository() {
        return internetFieldsRepository;
    }

    public SQLiteBaseObjectRepository<PhoneNumber> getPhoneNumberRepository() {
        return phoneNumberRepository;
    }

    @Override
    public synchronized long put(ContactContainer contactContainer) {
        // A contact that already has an id is treated as existing and handed to update.
        boolean update_flag = contactContainer.contact.getId() != null;
        if (update_flag) {
            return update(contactContainer);
        }

        syncPrimaryFields(contactContainer);
        // additionalFields must really be an ArrayList, or the cast throws ClassCastException.
        createDateEvents(contactContainer.contact, (ArrayList<AdditionalField>) contactContainer.additionalFields);
        long res = contactRepository.put(contactContainer.contact);
        // When the insert fails, it returns -1 before any child row or membership is written, but
        // any calendar events created above remain.
        if(res < 1) {
            return -1;
        }

        setContactIdOnFields(contactContainer);

        // Addresses are put before their sub-fields, because the loop below reads each address's
        // id to link the sub-fields.
        additionalFieldRepository.put(contactContainer.additionalFields);
        addressRepository.put(contactContainer.addresses);
        phoneNumberRepository.put(contactContainer.phoneNumbers);
        internetFieldsRepository.put(contactContainer.internetFields);
        for (Address address : contactContainer.addresses) {
            for (AdditionalAddressField field : address.getAdditionalAddressFieldList()) {
                field.setIdAddress(address.getId());
                field.setContactID(address.getContactID());
            }
            additionalAddressFieldRepository.put(address.getAdditionalAddressFieldList());
        }
        // Writes group membership last, once the contact has its id.
        contactRepository.updateMembership(contactContainer);

        return 1;
    }

    @Override
    public synchronized void put(List<ContactContainer> items) {
        for (ContactContainer item : items) {
            put(item);
        }
    }

    @Override
    public synchronized int update(ContentValues contentValues) {
        return contactRepository.update(contentValues);
    }

    @Override
    public synchronized int update(ContentValues contentValues, Specification specification) {
        throw new UnsupportedOperationException();
    }


    @Override
    public int update(ContactContainer contactContainer) {
        syncPrimaryFields(contactContainer);

        // Only one branch runs. A stored eventId is tried first, then eventId2. When eventIds in
        // memory is empty, the stored row is read and every id in it is deleted. Otherwise the
        // in-memory list is deleted.
        if (contactContainer.contact.getEventId() > 0) {
            calendarHelper.deleteSeries(contactContainer.contact.getEventId(), true);
        } else
        if (contactContainer.contact.getEventId2() > 0) {
            calendarHelper.deleteSeries(contactContainer.contact.getEventId2(), true);
        } else
        if (TextUtils.isEmpty(contactContainer.contact.getEventIds())) {
            // The selection puts the container id directly into the SQL text.
            final Cursor cursor = mDatabaseCompartment.query(Contact.class)
                    .withProjection("event_id", "event_id2", "event_ids")
                    .withSelection("_id="+contactContainer.getId())
                    .getCursor();
            try {
                if (cursor.moveToFirst()) {
                    long eventId = cursor.getLong(cursor.getColumnIndex("event_id"));
                    if (eventId > 0){
                        calendarHelper.deleteSeries(eventId, true);
                    }
                    long eventId2=cursor.getLong(cursor.getColumnIndex("event_id2"));
                    if (eventId2 > 0){
                        calendarHelper.deleteSeries(eventId2, true);
                    }
                    String eventIds=cursor.getString(cursor.getColumnIndex("event_ids"));
                    if(!TextUtils.isEmpty(eventIds)) {
                        for (String s:eventIds.split(";")){
                            try {
                                long id=Long.parseLong(s.replace(";",""));
                                calendarHelper.deleteSeries(id, true);
                            } catch (NumberFormatException nfe) {
                            }
                        }
                    }
                }else{
                    // No stored row for this id means there is nothing to update. The method
                    // returns -1 before any event is recreated or any row is changed.
                    return -1;
                }
            } finally {
                cursor.close();
            }
        } else {
            for (String s:contactContainer.contact.getEventIds().split(";")){
                try{
                    long eventId=Long.parseLong(s.replace(";",""));
                    calendarHelper.deleteSeries(eventId, true);
                } catch (NumberFormatException nfe) {
                }
            }
        }
        // createDateEvents deletes the series in eventIds a second time before adding the new
        // events.
        createDateEvents(contactContainer.contact, (ArrayList<AdditionalField>) contactContainer.additionalFields);
        // When the contact row update fails, it returns -1, and the child rows stay as they were.
        if(contactRepository.update(contactContainer.contact) < 1) {
            return -1;
        }

        // Replaces all child rows. Every field, address, sub-field, phone and internet row for the
        // contact is deleted, and the current lists are then inserted again.
        FieldByContactId fieldByContactId = new FieldByContactId(contactContainer.contact.getId());
        additionalFieldRepository.delete(fieldByContactId);
        additionalAddressFieldRepository.delete(fieldByContactId);
        addressRepository.delete(fieldByContactId);
        phoneNumberRepository.delete(fieldByContactId);
        internetFieldsRepository.delete(fieldByContactId);

        setContactIdOnFields(contactContainer);

        additionalFieldRepository.put(contactContainer.additionalFields);
        addressRepository.put(contactContainer.addresses);
        phoneNumberRepository.put(contactContainer.phoneNumbers);
        internetFieldsRepository.put(contactContainer.internetFields);
        // As in put, sub-fields are linked to each address only after the addresses are written,
        // using the ids read back from them.
        for (Address address : contactContainer.addresses) {
            for (AdditionalAddressField field : address.getAdditionalAddressFieldList()) {
                field.setIdAddress(address.getId());
                field.setContactID(address.getContactID());
            }
            additionalAddressFieldRepository.put(address.getAdditionalAddressFieldList());
        }


        contactRepository.updateMembership(contactContainer);
        return 1;
    }
}
