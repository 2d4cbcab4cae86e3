/*
 * Keeps the app's contacts mirrored into the Android Contacts provider under a single app account,
 * on top of the local SQLite storage handled by the parent repository. put writes to the provider
 * first and then saves locally. update and delete change the local row first and touch the
 * provider only when a local row was affected. A new contact gets a raw contact inserted directly
 * with aggregation disabled, and its data rows go in one applyBatch; an existing one has its data
 * rows deleted and re-inserted one resolver call at a time. Phone and address types without a
 * fixed provider constant are written as custom labels looked up in the two type repositories.
 * setAccount must be called before any provider write, since every provider path returns early
 * while the account is null and createAccount does not store it.
 */
package com.priralor.android.contacts.database.repository;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;

import com.priralor.android.calendar.database.DBCalendarHelper;
import com.priralor.android.contacts.models.AdditionalAddressField;
import com.priralor.android.contacts.models.AdditionalField;
import com.priralor.android.contacts.models.Address;
import com.priralor.android.contacts.models.Contact;
import com.priralor.android.contacts.models.ContactContainer;
import com.priralor.android.contacts.models.InternetField;
import com.priralor.android.contacts.models.PhoneNumber;
import com.priralor.android.contacts.models.types.AdditionalType;
import com.priralor.android.contacts.models.types.AddressType;
import com.priralor.android.contacts.models.types.PhoneType;
import com.priralor.android.contacts.models.types.Type;
import com.priralor.android.contacts.sync.ContactAccountImportTask;
import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.SQLiteBaseObjectRepository;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import nl.qbusict.cupboard.Cupboard;

/**
 * put, putLocal, update, delete and the two private provider writers are synchronized on this
 * instance, so a local save and its provider mirror don't interleave with another caller's.
 * setAccount, getAccount, deleteAccount and the public createContactWithData are not synchronized;
 * createContactWithData only runs under the lock when reached through put.
 */
public class EPIMAccountRepository extends ContactRootRepository {
    /**
     * Target account for every provider write; it stays null until setAccount is called and is
     * reset to null by deleteAccount, and while null all provider writes are skipped.
     */
    private Account account;

    /**
     * Resolver taken from the constructor's context and used for every query, insert, delete and
     * batch against the Contacts provider.
     */
    private ContentResolver contentResolver;

    /**
     * Supplies the label text for phone numbers whose type id has no matching provider Phone.TYPE
     * constant.
     */
    private FieldTypeRepository<PhoneType> phoneTypeRepository;

    /**
     * Supplies the label text for addresses whose type id is not home, work or other.
     */
    private FieldTypeRepository<AddressType> addressTypeRepository;

    /**
     * Passes the shared local repositories to the parent and keeps only the phone and address type
     * repositories here, because they are needed only to build provider custom labels.
     */
    public EPIMAccountRepository(
            Context context,
            SQLiteDatabase sqLiteDatabase,
            Cupboard cupboard,
            ContactRepository contactRepository,
            SQLiteBaseObjectRepository<PhoneNumber> phones,
            SQLiteBaseObjectRepository<InternetField> internetFields,
            SQLiteBaseObjectRepository<Address> addresses,
            SQLiteBaseObjectRepository<AdditionalField> additionalFields,
            FieldTypeRepository<PhoneType> phoneTypeRepository,
            FieldTypeRepository<AddressType> addressTypeRepository,
            SQLiteBaseObjectRepository<AdditionalAddressField> additionalAddressFields,
            DBCalendarHelper calendarHelper,
            FieldTypeRepository<AdditionalType> additionalFieldTypeRepository) {
        super(context, sqLiteDatabase, cupboard, contactRepository, phones, internetFields, addresses,
                additionalFields, additionalAddressFields, calendarHelper, additionalFieldTypeRepository);
        // Taken once, so each later call goes through the same resolver instance.
        this.contentResolver = context.getContentResolver();
        this.phoneTypeRepository = phoneTypeRepository;
        this.addressTypeRepository = addressTypeRepository;
    }

    /**
     * Removes the provider copy of a contact after its local row is gone; called only from delete,
     * and only when the local delete reported at least one row.
     */
    private synchronized void deleteRawContact(Contact contact) {
        // Without an account there is nothing to match the account-scoped delete below against, so
        // the provider is left untouched.
        if (account == null) {
            return;
        }

        // A null or non-positive raw id means the contact was never mirrored, as happens with
        // putLocal, so there is no provider row to remove.
        if (contact.getRawContactId() != null && contact.getRawContactId() > 0) {
            Uri rawContactUri = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, contact.getRawContactId());
            Long contactId = null;
            // The aggregate contact id must be read before the raw contact is deleted; once the
            // row is gone this query would return nothing and the second delete could not find its
            // siblings.
            Cursor c = contentResolver.query(rawContactUri, new String[]{ContactsContract.RawContacts.CONTACT_ID}, null, null, null);
            if (c != null) {
                try {
                    // An empty cursor leaves contactId null, which skips the sibling delete below
                    // and removes only the raw contact itself.
                    if (c.moveToFirst()) {
                        contactId = c.getLong(0);
                    }
                } finally {
                    // Closed in finally so the cursor is released even if getLong throws.
                    c.close();
                }
            }

            // Deletes the raw contact by its own URI; this runs even when the aggregate id could
            // not be read.
            contentResolver.delete(rawContactUri, null, null);

            // The aggregate id is placed in the selection as a number while account type and name
            // are bound as arguments; a 0 or missing id skips this step.
            if (contactId != null && contactId > 0) {
                // Removes the raw contacts of this app's account that the provider joined into the
                // same aggregate contact. Raw contacts of other accounts are kept.
                contentResolver.delete(ContactsContract.RawContacts.CONTENT_URI,
                        ContactsContract.RawContacts.CONTACT_ID + "=" + contactId + " AND " +
                                ContactsContract.RawContacts.ACCOUNT_TYPE + "=? AND " +
                                ContactsContract.RawContacts.ACCOUNT_NAME + "=?",
                        new String[]{account.type, account.name});
            }
        }
    }


    /**
     * Rewrites the provider rows of an existing raw contact. It first deletes the name, email,
     * phone, photo, organization, note, address, IM, website and event rows, then inserts rows
     * from the container. Each delete
     * and insert goes straight to the resolver, not in a batch, so a failure partway leaves the
     * rows written so far. Returns without writing if WRITE_CONTACTS is not granted, no account is
     * set, or the raw contact id is null or 0.
     */
    private synchronized void updateRawContactData(ContactContainer contactContainer) throws RemoteException, OperationApplicationException {
        // Without WRITE_CONTACTS the provider is left as it was, yet callers such as update still
        // return the local row count, so the local and provider copies can differ.
        if (ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // Both checks precede the deletes, so a contact that was never mirrored or has no account
        // keeps its provider rows untouched instead of having them cleared.
        if (account == null ||
                contactContainer.contact.getRawContactId() == null ||
                contactContainer.contact.getRawContactId() == 0) {
            return;
        }

        //name
        contentResolver.delete(ContactsContract.Data.CONTENT_URI, ContactsContract.Data.RAW_CONTACT_ID + " = " + contactContainer.contact.getRawContactId() + " AND " +
                ContactsContract.Data.MIMETYPE + " = \"" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE +
                "\"", null);

        //email
        contentResolver.delete(ContactsContract.Data.CONTENT_URI, ContactsContract.Data.RAW_CONTACT_ID + " = " + contactContainer.contact.getRawContactId() + " AND " +
                ContactsContract.Data.MIMETYPE + " = \"" + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE +
                "\"", null);

        //phones
        contentResolver.delete(ContactsContract.Data.CONTENT_URI, ContactsContract.Data.RAW_CONTACT_ID + " = " + contactContainer.contact.getRawContactId() + " AND " +
                ContactsContract.Data.MIMETYPE + " = \"" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE +
                "\"", null);

        //photo
        contentResolver.delete(ContactsContract.Data.CONTENT_URI, ContactsContract.Data.RAW_CONTACT_ID + " = " + contactContainer.contact.getRawContactId() + " AND " +
                ContactsContract.Data.MIMETYPE + " = \"" + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE +
                "\"", null);

        //company
        contentResolver.delete(ContactsContract.Data.CONTENT_URI, ContactsContract.Data.RAW_CONTACT_ID + " = " + contactContainer.contact.getRawContactId() + " AND " +
                ContactsContract.Data.MIMETYPE + " = \"" + ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE +
                "\"", null);

        //notes
        contentResolver.delete(ContactsContract.Data.CONTENT_URI, ContactsContract.Data.RAW_CONTACT_ID + " = " + contactContainer.contact.getRawContactId() + " AND " +
                ContactsContract.Data.MIMETYPE + " = \"" + ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE +
                "\"", null);

        //addresses
        contentResolver.delete(ContactsContract.Data.CONTENT_URI, ContactsContract.Data.RAW_CONTACT_ID + " = " + contactContainer.contact.getRawContactId() + " AND " +
                ContactsContract.Data.MIMETYPE + " = \"" + ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE +
                "\"", null);

        //im
        contentResolver.delete(ContactsContract.Data.CONTENT_URI, ContactsContract.Data.RAW_CONTACT_ID + " = " + contactContainer.contact.getRawContactId() + " AND " +
                ContactsContract.Data.MIMETYPE + " = \"" + ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE +
                "\"", null);

        //web sites
        contentResolver.delete(ContactsContract.Data.CONTENT_URI, ContactsContract.Data.RAW_CONTACT_ID + " = " + contactContainer.contact.getRawContactId() + " AND " +
                ContactsContract.Data.MIMETYPE + " = \"" + ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE +
                "\"", null);

        //events
        contentResolver.delete(ContactsContract.Data.CONTENT_URI, ContactsContract.Data.RAW_CONTACT_ID + " = " + contactContainer.contact.getRawContactId() + " AND " +
                ContactsContract.Data.MIMETYPE + " = \"" + ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE +
                "\"", null);

        //Add Name
        ContentValues values = new ContentValues();
        // One ContentValues object is reused for every row in this method; each later block clears
        // it first so keys from the previous kind, such as PROTOCOL or LABEL, are not carried into
        // the next row.
        values.put(ContactsContract.Data.RAW_CONTACT_ID, contactContainer.contact.getRawContactId());
        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        // The name row is always inserted after the deletes, even when first, last and middle
        // names are all null, so every updated raw contact keeps a StructuredName row.
        values.put(StructuredName.GIVEN_NAME, contactContainer.contact.getFirstName());
        values.put(StructuredName.FAMILY_NAME, contactContainer.contact.getLastName());
        values.put(StructuredName.MIDDLE_NAME, contactContainer.contact.getMiddleName());
        contentResolver.insert(ContactsContract.Data.CONTENT_URI, values);

        //add company
        if (!TextUtils.isEmpty(contactContainer.contact.getCompany())) {
            // Company is skipped for both null and empty strings, so clearing the company leaves
            // the contact with no Organization row after the delete above.
            values.clear();
            values.put(ContactsContract.Data.RAW_CONTACT_ID, contactContainer.contact.getRawContactId());
            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
            values.put(ContactsContract.CommonDataKinds.Organization.COMPANY, contactContainer.contact.getCompany());
            // The company is always stored as a work organization; no other Organization type is
            // written.
            values.put(ContactsContract.CommonDataKinds.Organization.TYPE, ContactsContract.CommonDataKinds.Organization.TYPE_WORK);
            contentResolver.insert(ContactsContract.Data.CONTENT_URI, values);
        }

        //add note
        if (contactContainer.contact.getNotes() != null) {
            // Only null skips the note; an empty string still produces a Note row with empty text.
            values.clear();
            values.put(ContactsContract.Data.RAW_CONTACT_ID, contactContainer.contact.getRawContactId());
            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE);
            // Notes are stored locally as HTML and converted to plain text here, e.g.
            // "<b>Call</b><br>later" becomes "Call" then a line break then "later".
            values.put(ContactsContract.CommonDataKinds.Note.NOTE, HtmlCompat.fromHtml(contactContainer.contact.getNotes(), HtmlCompat.FROM_HTML_MODE_LEGACY).toString());
            contentResolver.insert(ContactsContract.Data.CONTENT_URI, values);
        }

        //add emails
        for (InternetField field : contactContainer.getInternetFields()) {
            // Internet fields are walked three times: as emails here, then as IMs, then as
            // websites; each pass inserts only the fields whose type id it recognises, and a field
            // no pass recognises gets no provider row.
            values.clear();
            values.put(ContactsContract.Data.RAW_CONTACT_ID, contactContainer.contact.getRawContactId());
            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
            values.put(ContactsContract.CommonDataKinds.Email.ADDRESS, field.getValue());
            // Only the home, work, mobile and other email ids insert a row; any other type id
            // leaves this pass without an insert.
            if (field.getTypeId() == Type.HOME_EMAIL_ID) {
                values.put(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_HOME);
                contentResolver.insert(ContactsContract.Data.CONTENT_URI, values);
            } else if (field.getTypeId() == Type.WORK_EMAIL_ID) {
                values.put(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK);
                contentResolver.insert(ContactsContract.Data.CONTENT_URI, values);
            } else if (field.getTypeId() == Type.MOBILE_EMAIL_ID) {
                values.put(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_MOBILE);
                contentResolver.insert(ContactsContract.Data.CONTENT_URI, values);
            } else if (field.getTypeId() == Type.OTHER_EMAIL_ID) {
                values.put(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_OTHER);
                contentResolver.insert(ContactsContract.Data.CONTENT_URI, values);
            }
        }

        //add addresses
        for (Address field : contactContainer.getAddresses()) {
            // Each address gets its own StructuredPostal row with street, city, region, postcode
            // and country taken straight from the model.
            values.clear();
            values.put(ContactsContract.Data.RAW_CONTACT_ID, contactContainer.contact.getRawContactId());
            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
            // Home, work and other map to fixed provider types; every other type id is treated as
            // a user-defined type and written as a custom label.
            if (field.getTypeId() == Type.HOME_ADDRESS_ID) {
                values.put(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME);
            } else if (field.getTypeId() == Type.WORK_ADDRESS_ID) {
                values.put(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK);
            } else if (field.getTypeId() == Type.OTHER_ADDRESS_ID) {
                values.put(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER);
            } else {
                // Looks up the custom type name; when it is null or empty the address is skipped
                // entirely rather than written as a custom type with no label.
                String type = addressTypeRepository.get(field.getTypeId()).getTypeName();
                if (TextUtils.isEmpty(type)) {
                    continue;
                }
                values.put(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM);
                values.put(StructuredPostal.LABEL, type);
            }
            // These columns are put even when null, so missing parts are stored as null columns
            // rather than left out.
            values.put(StructuredPostal.STREET, field.getAddress());
            values.put(StructuredPostal.CITY, field.getCity());
            values.put(StructuredPostal.REGION, field.getState());
            values.put(StructuredPostal.POSTCODE, field.getPostal());
            values.put(StructuredPostal.COUNTRY, field.getCountry());
            // A NullPointerException from the insert is swallowed, so that address is simply
            // missing and the loop goes on to the next one.
            try {
                contentResolver.insert(ContactsContract.Data.CONTENT_URI, values);
            } catch (NullPointerException ignored) {
            }
        }

        //add phones
        for (PhoneNumber phoneNumber : contactContainer.getPhoneNumbers()) {
            // Unlike emails, every phone number produces a row; the type chain below only decides
            // TYPE and, for the fallback, LABEL.
            values.clear();
            values.put(ContactsContract.Data.RAW_CONTACT_ID, contactContainer.contact.getRawContactId());
            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
            values.put(Phone.NUMBER, phoneNumber.getPhoneNumber());
            // Each known phone type id maps to one provider Phone.TYPE constant; the first
            // matching branch wins.
            if (phoneNumber.getTypeId() == Type.MOBILE_PHONE_ID) {
                values.put(ContactsContract.CommonDataKinds.Phone.TYPE, Phone.TYPE_MOBILE);
            } else if (phoneNumber.getTypeId() == Type.WORK_PHONE_ID) {
                values.put(ContactsContract.CommonDataKinds.Phone.TYPE, Phone.TYPE_WORK);
            } else if (phoneNumber.getTypeId() == Type.HOME_PHONE_ID) {
                values.put(ContactsContract.CommonDataKinds.Phone.TYPE, Phone.TYPE_HOME);
            } else if (phoneNumber.getTypeId() == Type.PRIMARY_PHONE) {
                values.put(ContactsContract.CommonDataKinds.Phone.TYPE, Phone.TYPE_MAIN);
            } else if (phoneNumber.getTypeId() == Type.WORK_FAX_ID) {
                values.put(ContactsContract.CommonDataKinds.Phone.TYPE, Phone.TYPE_FAX_WORK);
            } else if (phoneNumber.getTypeId() == Type.HOME_FAX_ID) {
                values.put(ContactsContract.CommonDataKinds.Phone.TYPE, Phone.TYPE_FAX_HOME);
            } else if (phoneNumber.getTypeId() == Type.BUSINESS_MOBILE) {
                values.put(ContactsContract.CommonDataKinds.Phone.TYPE, Phone.TYPE_WORK_MOBILE);
            } else if (phoneNumber.getTypeId() == Type.HOME2_PHONE_ID) {
                // HOME2_PHONE_ID is written as TYPE_HOME, the same as HOME_PHONE_ID, so the
                // provider keeps no distinction between the two.
                values.put(ContactsContract.CommonDataKinds.Phone.TYPE, Phone.TYPE_HOME);
            } else if (phoneNumber.getTypeId() == Type.ASSISTANT_PHONE) {
                values.put(ContactsContract.CommonDataKinds.Phone.TYPE, Phone.TYPE_ASSISTANT);
            } else if (phoneNumber.getTypeId() == Type.COMPANY_PHONE) {
                values.put(ContactsContract.CommonDataKinds.Phone.TYPE, Phone.TYPE_COMPANY_MAIN);
            } else if (phoneNumber.getTypeId() == Type.CAR_PHONE) {
                values.put(ContactsContract.CommonDataKinds.Phone.TYPE, Phone.TYPE_CAR);
            } else if (phoneNumber.getTypeId() == Type.PAGER_ID) {
                values.put(ContactsContract.CommonDataKinds.Phone.TYPE, Phone.TYPE_PAGER);
            } else if (phoneNumber.getTypeId() == Type.OTHER_PHONE) {
                values.put(ContactsContract.CommonDataKinds.Phone.TYPE, Phone.TYPE_OTHER);
            } else if (phoneNumber.getTypeId() == Type.OTHER_FAX_ID) {
                values.put(ContactsContract.CommonDataKinds.Phone.TYPE, Phone.TYPE_OTHER_FAX);
            } else if (phoneNumber.getTypeId() == Type.RADIO_PHONE) {
                values.put(ContactsContract.CommonDataKinds.Phone.TYPE, Phone.TYPE_RADIO);
            } else {
                // Any phone type id not listed above becomes TYPE_CUSTOM with the label read from
                // the phone type repository.
                values.put(ContactsContract.CommonDataKinds.Phone.TYPE, Phone.TYPE_CUSTOM);
                values.put(ContactsContract.CommonDataKinds.Phone.LABEL, phoneTypeRepository.get(phoneNumber.getTypeId()).getTypeName());
            }
            // The insert runs for every phone, whichever branch set the type.
            contentResolver.insert(ContactsContract.Data.CONTENT_URI, values);
        }

        //add im
        for (InternetField field : contactContainer.getInternetFields()) {
            // Second pass over the same internet fields, this time producing IM rows with Im.DATA
            // holding the field value.
            values.clear();
            values.put(ContactsContract.Data.RAW_CONTACT_ID, contactContainer.contact.getRawContactId());
            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE);
            values.put(Im.DATA, field.getValue());
            // The TYPE chosen here is only stored if the protocol chain below also matches; a
            // field typed with an email or website id goes no further here unless that id is also
            // one of the protocol ids.
            if (field.getTypeId() == Type.WORK_EMAIL_ID || field.getTypeId() == Type.WORK_WEBSITE_ID) {
                values.put(ContactsContract.CommonDataKinds.Im.TYPE, ContactsContract.CommonDataKinds.Im.TYPE_WORK);
            } else if (field.getTypeId() == Type.MOBILE_EMAIL_ID || field.getTypeId() == Type.OTHER_EMAIL_ID || field.getTypeId() == Type.OTHER_WEBSITE_ID) {
                values.put(ContactsContract.CommonDataKinds.Im.TYPE, ContactsContract.CommonDataKinds.Im.TYPE_OTHER);
            } else {
                values.put(ContactsContract.CommonDataKinds.Im.TYPE, ContactsContract.CommonDataKinds.Im.TYPE_HOME);
            }
            // Only the five protocol ids insert a row; e.g. a SKYPE_ID field whose id matches none
            // of the work or other ids tested above is stored with TYPE_HOME and PROTOCOL_SKYPE.
            if (field.getTypeId() == Type.MSN_ID) {
                values.put(ContactsContract.CommonDataKinds.Im.PROTOCOL, Im.PROTOCOL_MSN);
                contentResolver.insert(ContactsContract.Data.CONTENT_URI, values);
            } else if (field.getTypeId() == Type.YAHOO_ID) {
                values.put(ContactsContract.CommonDataKinds.Im.PROTOCOL, Im.PROTOCOL_YAHOO);
                contentResolver.insert(ContactsContract.Data.CONTENT_URI, values);
            } else if (field.getTypeId() == Type.SKYPE_ID) {
                values.put(ContactsContract.CommonDataKinds.Im.PROTOCOL, Im.PROTOCOL_SKYPE);
                contentResolver.insert(ContactsContract.Data.CONTENT_URI, values);
            } else if (field.getTypeId() == Type.ICQ_ID) {
                values.put(ContactsContract.CommonDataKinds.Im.PROTOCOL, Im.PROTOCOL_ICQ);
                contentResolver.insert(ContactsContract.Data.CONTENT_URI, values);
            } else if (field.getTypeId() == Type.JABER_ID) {
                values.put(ContactsContract.CommonDataKinds.Im.PROTOCOL, Im.PROTOCOL_JABBER);
                contentResolver.insert(ContactsContract.Data.CONTENT_URI, values);
            }
        }

        //add web sites
        for (InternetField field : contactContainer.getInternetFields()) {
            // Third pass over the internet fields, producing Website rows with the field value as
            // the URL.
            values.clear();
            values.put(ContactsContract.Data.RAW_CONTACT_ID, contactContainer.contact.getRawContactId());
            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
            values.put(Website.URL, field.getValue());
            // WEBSITE_ID maps to TYPE_HOME while HOME_WEBSITE_ID maps to TYPE_HOMEPAGE, so the two
            // ids stay distinct in the provider.
            if (field.getTypeId() == Type.WEBSITE_ID) {
                values.put(ContactsContract.CommonDataKinds.Website.TYPE, ContactsContract.CommonDataKinds.Website.TYPE_HOME);
                contentResolver.insert(ContactsContract.Data.CONTENT_URI, values);
            } else if (field.getTypeId() == Type.WORK_WEBSITE_ID) {
                values.put(ContactsContract.CommonDataKinds.Website.TYPE, ContactsContract.CommonDataKinds.Website.TYPE_WORK);
                contentResolver.insert(ContactsContract.Data.CONTENT_URI, values);
            } else if (field.getTypeId() == Type.OTHER_WEBSITE_ID) {
                values.put(ContactsContract.CommonDataKinds.Website.TYPE, ContactsContract.CommonDataKinds.Website.TYPE_OTHER);
                contentResolver.insert(ContactsContract.Data.CONTENT_URI, values);
            } else if (field.getTypeId() == Type.HOME_WEBSITE_ID) {
                values.put(ContactsContract.CommonDataKinds.Website.TYPE, ContactsContract.CommonDataKinds.Website.TYPE_HOMEPAGE);
                contentResolver.insert(ContactsContract.Data.CONTENT_URI, values);
            } else if (field.getTypeId() == Type.PROFILE_ID) {
                values.put(ContactsContract.CommonDataKinds.Website.TYPE, ContactsContract.CommonDataKinds.Website.TYPE_PROFILE);
                contentResolver.insert(ContactsContract.Data.CONTENT_URI, values);
            } else if (field.getTypeId() == Type.FTP_ID) {
                values.put(ContactsContract.CommonDataKinds.Website.TYPE, ContactsContract.CommonDataKinds.Website.TYPE_FTP);
                contentResolver.insert(ContactsContract.Data.CONTENT_URI, values);
            }
        }

        // add additional fields
        for (AdditionalField field : contactContainer.getAdditionalFields()) {
            // Additional fields become Event rows whose START_DATE is the stored value, unchanged.
            values.clear();
            values.put(ContactsContract.Data.RAW_CONTACT_ID, contactContainer.contact.getRawContactId());
            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE);
            values.put(ContactsContract.CommonDataKinds.Event.START_DATE, field.getValue());
            // Only birthday and anniversary ids insert an event; other additional field types are
            // not mirrored.
            if (field.getTypeId() == Type.BIRTHDAY_ID) {
                values.put(ContactsContract.CommonDataKinds.Event.TYPE, ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY);
                contentResolver.insert(ContactsContract.Data.CONTENT_URI, values);
            } else if (field.getTypeId() == Type.ANNIVERSARY_ID) {
                values.put(ContactsContract.CommonDataKinds.Event.TYPE, ContactsContract.CommonDataKinds.Event.TYPE_ANNIVERSARY);
                contentResolver.insert(ContactsContract.Data.CONTENT_URI, values);
            }
        }

        //add photo
        if (!TextUtils.isEmpty(contactContainer.contact.getFullSizePicturePath())) {
            // The photo is re-read from the full-size picture file on every update; an empty or
            // null path leaves the contact without a photo row, since the old one was already
            // deleted.
            values.clear();
            values.put(ContactsContract.Data.RAW_CONTACT_ID, contactContainer.contact.getRawContactId());
            values.put(Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
            // For a missing file File.length() returns 0 and the FileInputStream constructor
            // throws, so the catch below runs and no photo row is written.
            File f = new File(contactContainer.contact.getFullSizePicturePath());
            // The array is sized from the file length cast to int, so the whole file is held in
            // memory as one blob.
            byte[] photo = new byte[(int) f.length()];
            try {
                BufferedInputStream bis = new BufferedInputStream(new FileInputStream(f));
                // A single read call fills the buffer with what it returns in one go; the result
                // is stored as the photo blob.
                bis.read(photo, 0, photo.length);
                bis.close();
                values.put(ContactsContract.CommonDataKinds.Photo.PHOTO, photo);
                contentResolver.insert(ContactsContract.Data.CONTENT_URI, values);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Registers the app account with AccountManager and returns an Account built from the name and
     * type string resources; the returned value is not stored, so callers must pass it to
     * setAccount before provider writes take effect.
     */
    public Account createAccount(AccountManager accountManager, Context context) {
        // create account
        Account account = new Account(context.getString(R.string.account_name), context.getString(R.string.account_type));
        // An empty password and no user data are passed; the call returns false when the account
        // cannot be added, for example when it already exists, which sends control to the else
        // branch.
        if (accountManager.addAccountExplicitly(account, "", null)) {
            // make ungrouped contacts of the account visible
            ContentProviderClient client = context.getContentResolver().acquireContentProviderClient(ContactsContract.AUTHORITY_URI);
            ContentValues values = new ContentValues();
            values.put(ContactsContract.Settings.ACCOUNT_NAME, account.name);
            values.put(ContactsContract.Settings.ACCOUNT_TYPE, account.type);
            // Marks contacts of this account that belong to no group as visible, so mirrored
            // contacts show up in contact lists.
            values.put(ContactsContract.Settings.UNGROUPED_VISIBLE, true);
            try {
                // The insert is sent as a sync adapter call through the CALLER_IS_SYNCADAPTER
                // query parameter; a RemoteException is printed and the account is still returned.
                client.insert(ContactsContract.Settings.CONTENT_URI.buildUpon()
                        .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
                        .build(), values);
            } catch (RemoteException e) {
                e.printStackTrace();
            } finally {
                client.release();
            }
        } else {
            // When the account was not newly added, the first account of this type is passed alone
            // to ContactAccountImportTask.tryUpdateData with null and two false flags.
            Account[] accounts = accountManager.getAccountsByType(context.getString(R.string.account_type));
            if (accounts.length > 0) {
                List<Account> accountList = new ArrayList<>();
                accountList.add(accounts[0]);
                ContactAccountImportTask.tryUpdateData(context, null, accountList, false, false);
            }
        }
        // Both branches return the freshly built Account rather than the one from
        // getAccountsByType; since Account equality is by name and type, the two match when the
        // resource values are the same.
        return account;
    }

    /**
     * Creates a new raw contact for the container and writes all its data rows in one batch, then
     * stores the new raw id on the contact; put calls it before saving locally so the local row
     * keeps that id.
     */
    public void createContactWithData(ContactContainer contactContainer) throws RemoteException, OperationApplicationException {
        // Without WRITE_CONTACTS nothing is written and the contact keeps its current raw id, so a
        // later put takes this path again.
        if (ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // With no account set the contact stays unmirrored, and its raw id is left unchanged.
        if (account == null) {
            return;
        }
        // Collects the data-row inserts so they reach the provider in a single applyBatch call
        // below.
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();

        ContentValues values = new ContentValues();
        String accountType = account.type;
        String accountName = account.name;
        values.put(RawContacts.ACCOUNT_TYPE, accountType);
        values.put(RawContacts.ACCOUNT_NAME, accountName);
        // Aggregation is disabled for the new raw contact, so the provider does not join it with
        // contacts from other accounts.
        values.put(RawContacts.AGGREGATION_MODE, RawContacts.AGGREGATION_MODE_DISABLED);
        // The raw contact is inserted outside the batch so its id is known and can be written into
        // every data row below as a plain value.
        Uri insertUri = contentResolver.insert(RawContacts.CONTENT_URI, values);
        // parseId reads the trailing id from the returned URI, e.g. ".../raw_contacts/57" gives
        // 57.
        long rawContactId = ContentUris.parseId(insertUri);

        //Add Mime-type = name
        values.clear();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        values.put(StructuredName.GIVEN_NAME, contactContainer.contact.getFirstName());
        values.put(StructuredName.FAMILY_NAME, contactContainer.contact.getLastName());
        values.put(StructuredName.MIDDLE_NAME, contactContainer.contact.getMiddleName());
        // The name insert is always queued, so ops holds at least one operation by the time the
        // batch is applied.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValues(values).build());

        //Add Mime-type = company
        if (!TextUtils.isEmpty(contactContainer.contact.getCompany())) {

            values.clear();
            values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
            values.put(ContactsContract.CommonDataKinds.Organization.COMPANY, contactContainer.contact.getCompany());
            values.put(ContactsContract.CommonDataKinds.Organization.TYPE, ContactsContract.CommonDataKinds.Organization.TYPE_WORK);
            // Same rule as on update: a null or empty company queues no Organization row.
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValues(values).build());
        }

        //Add Mime-type = note
        if (contactContainer.contact.getNotes() != null) {
            values.clear();
            values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE);
            values.put(ContactsContract.CommonDataKinds.Note.NOTE, HtmlCompat.fromHtml(contactContainer.contact.getNotes(), HtmlCompat.FROM_HTML_MODE_LEGACY).toString());
            // Notes are converted from HTML to plain text here too; only a null note is skipped.
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValues(values).build());
        }

        //Add Mime-type = email
        for (InternetField field : contactContainer.getInternetFields()) {
            values.clear();
            values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
            values.put(ContactsContract.CommonDataKinds.Email.ADDRESS, field.getValue());
            // Only the four email type ids queue a row; other internet fields are left to the IM
            // and website passes below.
            if (field.getTypeId() == Type.HOME_EMAIL_ID) {
                values.put(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_HOME);
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValues(values).build());
            } else if (field.getTypeId() == Type.WORK_EMAIL_ID) {
                values.put(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK);
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValues(values).build());
            } else if (field.getTypeId() == Type.MOBILE_EMAIL_ID) {
                values.put(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_MOBILE);
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValues(values).build());
            } else if (field.getTypeId() == Type.OTHER_EMAIL_ID) {
                values.put(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_OTHER);
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValues(values).build());
            }
        }

        //Add address
        for (Address field : contactContainer.getAddresses()) {
            values.clear();
            values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
            // Home, work and other map to fixed postal types; anything else becomes a custom type.
            if (field.getTypeId() == Type.HOME_ADDRESS_ID) {
                values.put(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME);
            } else if (field.getTypeId() == Type.WORK_ADDRESS_ID) {
                values.put(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK);
            } else if (field.getTypeId() == Type.OTHER_ADDRESS_ID) {
                values.put(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER);
            } else {
                values.put(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM);
                // Unlike the update path, there is no empty-label check here, so a custom address
                // is queued even when its type name is empty.
                values.put(StructuredPostal.LABEL, addressTypeRepository.get(field.getTypeId()).getTypeName());
            }
            values.put(StructuredPostal.STREET, field.getAddress());
            values.put(StructuredPostal.CITY, field.getCity());
            values.put(StructuredPostal.REGION, field.getState());
            values.put(StructuredPostal.POSTCODE, field.getPostal());
            values.put(StructuredPostal.COUNTRY, field.getCountry());
            // Every address reaching this line is queued, whatever its type.
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValues(values).build());
        }

        //Add Mime-type -- phones
        for (PhoneNumber phoneNumber : contactContainer.getPhoneNumbers()) {
            values.clear();
            values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
            values.put(Phone.NUMBER, phoneNumber.getPhoneNumber());
            // Same mapping as the update path: each known phone type id becomes one Phone.TYPE
            // constant, and HOME2_PHONE_ID also becomes TYPE_HOME.
            if (phoneNumber.getTypeId() == Type.MOBILE_PHONE_ID) {
                values.put(ContactsContract.CommonDataKinds.Phone.TYPE, Phone.TYPE_MOBILE);
            } else if (phoneNumber.getTypeId() == Type.WORK_PHONE_ID) {
                values.put(ContactsContract.CommonDataKinds.Phone.TYPE, Phone.TYPE_WORK);
            } else if (phoneNumber.getTypeId() == Type.HOME_PHONE_ID) {
                values.put(ContactsContract.CommonDataKinds.Phone.TYPE, Phone.TYPE_HOME);
            } else if (phoneNumber.getTypeId() == Type.PRIMARY_PHONE) {
                values.put(ContactsContract.CommonDataKinds.Phone.TYPE, Phone.TYPE_MAIN);
            } else if (phoneNumber.getTypeId() == Type.WORK_FAX_ID) {
                values.put(ContactsContract.CommonDataKinds.Phone.TYPE, Phone.TYPE_FAX_WORK);
            } else if (phoneNumber.getTypeId() == Type.HOME_FAX_ID) {
                values.put(ContactsContract.CommonDataKinds.Phone.TYPE, Phone.TYPE_FAX_HOME);
            } else if (phoneNumber.getTypeId() == Type.BUSINESS_MOBILE) {
                values.put(ContactsContract.CommonDataKinds.Phone.TYPE, Phone.TYPE_WORK_MOBILE);
            } else if (phoneNumber.getTypeId() == Type.HOME2_PHONE_ID) {
                values.put(ContactsContract.CommonDataKinds.Phone.TYPE, Phone.TYPE_HOME);
            } else if (phoneNumber.getTypeId() == Type.ASSISTANT_PHONE) {
                values.put(ContactsContract.CommonDataKinds.Phone.TYPE, Phone.TYPE_ASSISTANT);
            } else if (phoneNumber.getTypeId() == Type.COMPANY_PHONE) {
                values.put(ContactsContract.CommonDataKinds.Phone.TYPE, Phone.TYPE_COMPANY_MAIN);
            } else if (phoneNumber.getTypeId() == Type.CAR_PHONE) {
                values.put(ContactsContract.CommonDataKinds.Phone.TYPE, Phone.TYPE_CAR);
            } else if (phoneNumber.getTypeId() == Type.PAGER_ID) {
                values.put(ContactsContract.CommonDataKinds.Phone.TYPE, Phone.TYPE_PAGER);
            } else if (phoneNumber.getTypeId() == Type.OTHER_PHONE) {
                values.put(ContactsContract.CommonDataKinds.Phone.TYPE, Phone.TYPE_OTHER);
            } else if (phoneNumber.getTypeId() == Type.OTHER_FAX_ID) {
                values.put(ContactsContract.CommonDataKinds.Phone.TYPE, Phone.TYPE_OTHER_FAX);
            } else if (phoneNumber.getTypeId() == Type.RADIO_PHONE) {
                values.put(ContactsContract.CommonDataKinds.Phone.TYPE, Phone.TYPE_RADIO);
            } else {
                values.put(ContactsContract.CommonDataKinds.Phone.TYPE, Phone.TYPE_CUSTOM);
                // Unmapped phone types are stored as TYPE_CUSTOM, labelled with the name from the
                // phone type repository.
                values.put(ContactsContract.CommonDataKinds.Phone.LABEL, phoneTypeRepository.get(phoneNumber.getTypeId()).getTypeName());
            }
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValues(values).build());
        }

        //Add Mime-type -- im
        for (InternetField field : contactContainer.getInternetFields()) {
            values.clear();
            values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE);
            values.put(Im.DATA, field.getValue());
            // As on update, TYPE is computed for every field but a row is queued only when the
            // protocol chain below matches one of the five IM ids.
            if (field.getTypeId() == Type.WORK_EMAIL_ID || field.getTypeId() == Type.WORK_WEBSITE_ID) {
                values.put(ContactsContract.CommonDataKinds.Im.TYPE, ContactsContract.CommonDataKinds.Im.TYPE_WORK);
            } else if (field.getTypeId() == Type.MOBILE_EMAIL_ID || field.getTypeId() == Type.OTHER_EMAIL_ID || field.getTypeId() == Type.OTHER_WEBSITE_ID) {
                values.put(ContactsContract.CommonDataKinds.Im.TYPE, ContactsContract.CommonDataKinds.Im.TYPE_OTHER);
            } else {
                values.put(ContactsContract.CommonDataKinds.Im.TYPE, ContactsContract.CommonDataKinds.Im.TYPE_HOME);
            }
            if (field.getTypeId() == Type.MSN_ID) {
                values.put(ContactsContract.CommonDataKinds.Im.PROTOCOL, Im.PROTOCOL_MSN);
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValues(values).build());
            } else if (field.getTypeId() == Type.YAHOO_ID) {
                values.put(ContactsContract.CommonDataKinds.Im.PROTOCOL, Im.PROTOCOL_YAHOO);
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValues(values).build());
            } else if (field.getTypeId() == Type.SKYPE_ID) {
                values.put(ContactsContract.CommonDataKinds.Im.PROTOCOL, Im.PROTOCOL_SKYPE);
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValues(values).build());
            } else if (field.getTypeId() == Type.ICQ_ID) {
                values.put(ContactsContract.CommonDataKinds.Im.PROTOCOL, Im.PROTOCOL_ICQ);
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValues(values).build());
            } else if (field.getTypeId() == Type.JABER_ID) {
                values.put(ContactsContract.CommonDataKinds.Im.PROTOCOL, Im.PROTOCOL_JABBER);
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValues(values).build());
            }
        }

        //Add Mime-type -- web site
        for (InternetField field : contactContainer.getInternetFields()) {
            values.clear();
            values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
            values.put(Website.URL, field.getValue());
            // WEBSITE_ID becomes TYPE_HOME and HOME_WEBSITE_ID becomes TYPE_HOMEPAGE; fields with
            // other ids queue no website row.
            if (field.getTypeId() == Type.WEBSITE_ID) {
                values.put(ContactsContract.CommonDataKinds.Website.TYPE, ContactsContract.CommonDataKinds.Website.TYPE_HOME);
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValues(values).build());
            } else if (field.getTypeId() == Type.WORK_WEBSITE_ID) {
                values.put(ContactsContract.CommonDataKinds.Website.TYPE, ContactsContract.CommonDataKinds.Website.TYPE_WORK);
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValues(values).build());
            } else if (field.getTypeId() == Type.OTHER_WEBSITE_ID) {
                values.put(ContactsContract.CommonDataKinds.Website.TYPE, ContactsContract.CommonDataKinds.Website.TYPE_OTHER);
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValues(values).build());
            } else if (field.getTypeId() == Type.HOME_WEBSITE_ID) {
                values.put(ContactsContract.CommonDataKinds.Website.TYPE, ContactsContract.CommonDataKinds.Website.TYPE_HOMEPAGE);
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValues(values).build());
            } else if (field.getTypeId() == Type.PROFILE_ID) {
                values.put(ContactsContract.CommonDataKinds.Website.TYPE, ContactsContract.CommonDataKinds.Website.TYPE_PROFILE);
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValues(values).build());
            } else if (field.getTypeId() == Type.FTP_ID) {
                values.put(ContactsContract.CommonDataKinds.Website.TYPE, ContactsContract.CommonDataKinds.Website.TYPE_FTP);
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValues(values).build());
            }
        }

        // add additional fields
        for (AdditionalField field : contactContainer.getAdditionalFields()) {
            values.clear();
            values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE);
            values.put(ContactsContract.CommonDataKinds.Event.START_DATE, field.getValue());
            // Only birthday and anniversary values are queued as events, with START_DATE set to
            // the stored string.
            if (field.getTypeId() == Type.BIRTHDAY_ID) {
                values.put(ContactsContract.CommonDataKinds.Event.TYPE, ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY);
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValues(values).build());
            } else if (field.getTypeId() == Type.ANNIVERSARY_ID) {
                values.put(ContactsContract.CommonDataKinds.Event.TYPE, ContactsContract.CommonDataKinds.Event.TYPE_ANNIVERSARY);
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValues(values).build());
            }
        }

        //Add Mime-type -- photo
        if (!TextUtils.isEmpty(contactContainer.contact.getFullSizePicturePath())) {
            values.clear();
            values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
            values.put(Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
            File f = new File(contactContainer.contact.getFullSizePicturePath());
            // The file is read fully into one array sized by its length; a missing file throws in
            // the stream constructor, the error is printed, and the batch is sent without a photo.
            byte[] photo = new byte[(int) f.length()];
            try {
                BufferedInputStream bis = new BufferedInputStream(new FileInputStream(f));
                bis.read(photo, 0, photo.length);
                bis.close();
                values.put(ContactsContract.CommonDataKinds.Photo.PHOTO, photo);
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValues(values).build());
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // apply operations in batch
        if (ops.size() > 0) {
            // The batch runs as one call; if it throws, the exception leaves before the raw id is
            // stored on the contact, while the raw contact inserted above stays in the provider.
            contentResolver.applyBatch(ContactsContract.AUTHORITY, ops);
        }
        // Setting the id after the batch lets put's following super.put save it, and later puts
        // take the update path instead of creating another raw contact.
        contactContainer.contact.setRawContactId(rawContactId);
    }

    /**
     * Deletes the local row first and removes the provider copy only when at least one local row
     * was deleted, so a missing local contact leaves the provider unchanged.
     */
    @Override
    public synchronized int delete(Contact object, boolean clean) {
        // The clean flag is passed through untouched; only the parent's return count decides
        // whether the provider is touched.
        int count = super.delete(object, clean);
        if (count > 0) {
            deleteRawContact(object);
        }
        return count;
    }

    /**
     * Removes the account from AccountManager and clears the field, so afterwards every provider
     * write returns early until setAccount is called again.
     */
    public void deleteAccount(AccountManager accountManager) {
        accountManager.removeAccountExplicitly(account);
        account = null;
    }

    /**
     * Returns null before setAccount is called and after deleteAccount.
     */
    public Account getAccount() {
        return account;
    }

    /**
     * Mirrors to the provider first, then saves locally; provider exceptions are printed and
     * swallowed so the local save always runs and its result is returned.
     */
    @Override
    public synchronized long put(ContactContainer contactContainer) {
        // A non-null local id marks an existing contact, but only one with a positive raw id is
        // updated in place; one saved earlier through putLocal gets a new raw contact instead.
        boolean isUpdate = contactContainer.contact.getId() != null;

        if (isUpdate && (contactContainer.contact.getRawContactId() != null && contactContainer.contact.getRawContactId() > 0)) {
            try {
                // Rewrites the provider rows of an already mirrored contact; failures here do not
                // stop the local save below.
                updateRawContactData(contactContainer);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (OperationApplicationException e) {
                e.printStackTrace();
            }
        } else {
            try {
                // Creates the raw contact and, when it succeeds, stores its id on the contact; a
                // NullPointerException is also printed and ignored on this path.
                createContactWithData(contactContainer);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (OperationApplicationException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
        // Runs after the provider step so the raw id set by createContactWithData is included in
        // the local save.
        return super.put(contactContainer);
    }

    /**
     * Saves only the local copy, holding the same lock as put; the contact keeps whatever raw id
     * it already had and the provider is not touched.
     */
    public synchronized long putLocal(ContactContainer contactContainer) {
        return super.put(contactContainer);
    }

    /**
     * Must be called before put, update or delete can reach the provider; createAccount's result
     * is the usual value to pass.
     */
    public void setAccount(Account account) {
        this.account = account;
    }

    /**
     * Updates the local row first and rewrites the provider rows only when the local update
     * changed at least one row.
     */
    @Override
    public synchronized int update(ContactContainer object) {
        // A count of 0 means no local row matched, so the provider is left as it was.
        int count = super.update(object);
        if (count > 0) {
            try {
                // Provider failures are printed and ignored; the returned count reflects only the
                // local update.
                updateRawContactData(object);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (OperationApplicationException e) {
                e.printStackTrace();
            }
        }
        return count;
    }

}
