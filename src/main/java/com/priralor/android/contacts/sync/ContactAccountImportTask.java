/*
 * Imports contacts from the Android contacts provider into the application's own database on a
 * background thread. The task reads raw contacts from three sources in a fixed order: the chosen
 * accounts, then SIM account types, then a list of phone-local account types. For each source,
 * provider groups are first mapped to application groups. Each raw contact's data rows are then
 * turned into a ContactContainer, checked for a duplicate, and either stored with its photo or
 * only has its group membership updated. A static current task and a static listener are shared by
 * every instance, so at most one import is started at a time and progress goes to whichever
 * listener is set last.
 */
package com.priralor.android.contacts.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import androidx.collection.LongSparseArray;

import com.priralor.android.contacts.database.DBContactsHelper;
import com.priralor.android.contacts.database.repository.EPIMAccountRepository;
import com.priralor.android.contacts.database.repository.FieldTypeRepository;
import com.priralor.android.contacts.database.repository.GroupRepository;
import com.priralor.android.contacts.managers.PictureFileManager;
import com.priralor.android.contacts.models.AdditionalField;
import com.priralor.android.contacts.models.Address;
import com.priralor.android.contacts.models.Contact;
import com.priralor.android.contacts.models.ContactContainer;
import com.priralor.android.contacts.models.Group;
import com.priralor.android.contacts.models.InternetField;
import com.priralor.android.contacts.models.PhoneNumber;
import com.priralor.android.contacts.models.types.AdditionalType;
import com.priralor.android.contacts.specifications.AdditionalTypeByName;
import com.priralor.android.contacts.specifications.GroupByTitle;
import com.priralor.android.contacts.specifications.GroupDeleted;
import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.SpecificationUtil;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.List;

/**
 * Takes three execute arguments in order: a List of Account, a Boolean for SIM import and a
 * Boolean for phone-local import. Progress is published as ProgressInfo and there is no result
 * value.
 */
public class ContactAccountImportTask extends AsyncTask<Object, ContactAccountImportTask.ProgressInfo, Void> {

    private static final String TAG = "ContactImport";

    /**
     * Static so that a screen created again can attach with setProcessListener while the task
     * keeps running. Every callback reads this field at the moment it fires.
     */
    private static ProcessListener listener;

    private Context context;
    private ContentResolver resolver;

    /**
     * Taken from the same context as resolver. Group and raw contact queries use this field, while
     * photo and SIM queries use resolver.
     */
    private ContentResolver contentResolver = null;
    private DBContactsHelper dbHelper;
    private EPIMAccountRepository accountRepository;
    private GroupRepository groupRepository;
    private FieldTypeRepository<AdditionalType> additionalTypeRepository;
    /**
     * The most recently started task. tryUpdateData reads it to refuse a second start, and
     * getAsyncStatus reports its status.
     */
    private static ContactAccountImportTask currentTask;

    /**
     * Account types searched by importPhoneLocalContacts, one pass per entry. Each string is
     * placed verbatim inside quotes in a selection, and an entry with no matching groups or
     * contacts simply yields empty cursors.
     */
    public static final String[] PHONE_LOCAL = {"com.htc.android.pcsc"
            , "com.sonyericsson.localcontacts"
            , "com.mobileleader.sync"
            , "vnd.sec.contact.phone"
            , "com.motorola.blur.contacts.UNCONNECTED_ACCOUNT"
            , "com.android.acersync"
            , "com.android.huawei.phone"
            , "com.lge.sync"
            , "Local Phone Account"
            , "asus.local.phone"
            , "com.coolpad.contacts"
            , "sprd.com.android.account.phone"
            , "com.android.localphone"
            , "com.oppo.contacts.device"
            , "com.xiaomi"
    };

    /**
     * Import progress info
     */
    public static class ProgressInfo {

        public int count; // total count of contacts
        public int progress; // counter
        public String title;

        /**
         * count is the row count of the cursor being imported, not a total across sources.
         * progress restarts at 0 for each account, SIM pass or phone-local type, and title names
         * that source.
         */
        public ProgressInfo(int cnt, int prog, String title) {
            count = cnt;
            progress = prog;
            this.title = title;
        }
    }

    /**
     * All three callbacks are delivered through the AsyncTask hooks. onStart runs before
     * doInBackground, onProgressUpdate runs once per source start and once per processed contact,
     * and onStop runs after every source is done.
     */
    public interface ProcessListener {
        public void onStart();
        public void onProgressUpdate(ProgressInfo prog);
        public void onStop();
    }

    /**
     * Also replaces the static listener with the one given here. The task that is already running
     * would then report to it as well.
     */
    public ContactAccountImportTask(Context context, ProcessListener listener) {
        contentResolver = context.getContentResolver();
        dbHelper = DBContactsHelper.getInstance(context);
        accountRepository = dbHelper.getEPIMAccountRepository();

        // Binds the repository to the first account of the application's own type, if one exists.
        // A SecurityException from the account lookup is swallowed, and the repository then keeps
        // whatever account it had.
        try {
            AccountManager accountManager = AccountManager.get(context);
            Account[] accList = accountManager.getAccountsByType(context.getString(R.string.account_type));
            if (accList.length > 0) {
                accountRepository.setAccount(accList[0]);
            }
        } catch (SecurityException e) {
        }

        groupRepository = dbHelper.getGroupRepository();
        additionalTypeRepository = dbHelper.getAdditionalTypeRepository();
        resolver = context.getContentResolver();

        ContactAccountImportTask.listener = listener;
        this.context = context;
    }

    /**
     * Get contact photo from phone
     * @param contactId - account contact ID
     * @return the file with the photo from the contact
     */
    private String loadContactPhoto(long contactId) {
        // contactId here is an aggregate contact id. The import loops pass the raw contact's
        // CONTACT_ID column, not the raw contact id.
        Uri uri = ContentUris.withAppendedId(Contacts.CONTENT_URI,  contactId);
        Uri photoUri = Uri.withAppendedPath(uri, Contacts.Photo.DISPLAY_PHOTO);
        // Two sources are tried. The full-size display photo is read as a file first, and the
        // photo data directory's stored thumbnail blob is used only when no file descriptor was
        // obtained.
        Uri photoUri1 = Uri.withAppendedPath(uri, Contacts.Photo.CONTENT_DIRECTORY);

        String filename = null;
        try {
            AssetFileDescriptor fd = null;
            try {
                // A missing display photo throws FileNotFoundException. That is caught here only
                // so the code falls through to the blob query with fd still null.
                fd = resolver.openAssetFileDescriptor(photoUri, "r");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            if (fd != null) {
                // create file from big thumbnail
                FileInputStream inputStream = fd.createInputStream();
                // Every contact's photo is written under the same temporary name
                // "contact_photo_temp". The import loops rename it to an id-based name right after
                // the contact is stored, before the next contact reuses that name.
                filename = PictureFileManager.copyPictureFile(context, "contact_photo_temp", inputStream.getChannel());
            } else {
                // The fallback path returns null when there is no cursor or the blob is null, and
                // it leaves filename null when the cursor has no rows.
                Cursor cursor = resolver.query(photoUri1, new String[] {ContactsContract.CommonDataKinds.Photo.PHOTO}, null, null, null);
                if (cursor == null) {
                    return null;
                }
                try {
                    if (cursor.moveToFirst()) {
                        byte[] bytes = cursor.getBlob(0);
                        if (bytes == null) {
                            return null;
                        }
                        // create file from byte array with bitmap data
                        ByteArrayInputStream is = new ByteArrayInputStream(bytes);
                        filename = PictureFileManager.createPictureFile(context, "contact_photo_temp", is);
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            // Any failure while copying or querying turns into a missing photo rather than an
            // aborted import.
            return null;
        }
        return filename;
    }

    /**
     * Query all groups on the given account
     * @param account - specified account
     * @return all found groups
     */
    private Cursor queryGroupsByAccount(Account account) {
        // Each returned row gives the group row id at index 0 and the title at index 1. These are
        // the only columns the import reads.
        Uri uri = ContactsContract.Groups.CONTENT_URI;
        String[] projection = new String[]{
                ContactsContract.Groups._ID,
                ContactsContract.Groups.TITLE,
                ContactsContract.Groups.NOTES,
                ContactsContract.Groups.SYSTEM_ID,
                ContactsContract.Groups.ACCOUNT_NAME,
                ContactsContract.Groups.ACCOUNT_TYPE
        };
        // Excludes groups flagged as deleted and matches both the account type and the account
        // name, bound as the two selection arguments in that order.
        String selection = ContactsContract.Groups.DELETED + "<>1 AND " +
                ContactsContract.Groups.ACCOUNT_TYPE + "=? AND " +
                ContactsContract.Groups.ACCOUNT_NAME + "=?";

        // The result can be null if the provider query fails. The caller calls getCount on it
        // directly.
        return contentResolver.query(uri, projection, selection, new String[]{account.type, account.name}, null);
    }

    /**
     * Query all phone local (on the phone) groups
     * @return all found groups
     */
    private Cursor queryGroupsByAccountType(String accountType) {
        // Same projection and column order as queryGroupsByAccount, so callers read index 0 and
        // index 1 the same way.
        Uri uri = ContactsContract.Groups.CONTENT_URI;
        String[] projection = new String[]{
                ContactsContract.Groups._ID,
                ContactsContract.Groups.TITLE,
                ContactsContract.Groups.NOTES,
                ContactsContract.Groups.SYSTEM_ID,
                ContactsContract.Groups.ACCOUNT_NAME,
                ContactsContract.Groups.ACCOUNT_TYPE
        };
        // Matches on account type alone, with the type written into the selection rather than
        // bound. All accounts of that type are therefore merged into one pass.
        String selection = ContactsContract.Groups.DELETED + "<>1 AND " +
                ContactsContract.Groups.ACCOUNT_TYPE + "='" + accountType + "'";
        return contentResolver.query(uri, projection, selection, null, null);
    }

    /**
     * Converting contact to the application format
     * @param contactId - contact ID
     * @param groupsMap - map of account groups
     * @return contact in application format
     */
    private ContactContainer buildContactContainer(long contactId, LongSparseArray<Long> groupsMap) {

        // Fields are only set when the provider has a non-empty value. A raw contact with no
        // usable rows still returns an empty container rather than null.
        ContactContainer contact = new ContactContainer(new Contact());

        // contactId is a raw contact id. The entity directory returns one row per data item of
        // that raw contact, each row carrying its MIME type and generic DATA columns.
        Uri rawContactUri = ContentUris.withAppendedId(RawContacts.CONTENT_URI, contactId);
        Uri entityUri = Uri.withAppendedPath(rawContactUri, RawContacts.Entity.CONTENT_DIRECTORY);
        // column indexes below follow this projection
        String[] projection = new String[]{
                RawContacts.SOURCE_ID,
                RawContacts.Entity.DATA_ID,
                RawContacts.Entity.MIMETYPE,
                RawContacts.Entity.DATA1,
                RawContacts.Entity.DATA2,
                RawContacts.Entity.DATA3,
                RawContacts.Entity.DATA4,
                RawContacts.Entity.DATA5,
                RawContacts.Entity.DATA6,
                RawContacts.Entity.DATA7,
                RawContacts.Entity.DATA8,
                RawContacts.Entity.DATA9,
                RawContacts.Entity.DATA10,
                RawContacts.Entity.DATA11,
                RawContacts.Entity.DATA12,
                RawContacts.Entity.DATA_VERSION
        };

        // Index map for the projection: 1 is DATA_ID, 2 is MIMETYPE, 3 to 14 are DATA1 to DATA12,
        // and 15 is DATA_VERSION. The meaning of each DATAn column depends on the row's MIME type.
        Cursor cursor = contentResolver.query(entityUri, projection, null, null, null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        // A raw contact with no data rows still yields one entity row with a null
                        // DATA_ID, and such rows are skipped. Inside a do-while, continue jumps to
                        // the moveToNext condition, so the cursor still advances.
                        if (cursor.isNull(1)) {
                            continue;
                        }

                        String mimeType = cursor.getString(2);

                        // general name
                        if (mimeType.equals(CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)) {
                            // For structured names, index 4 is DATA2 (given name), index 5 is
                            // DATA3 (family name) and index 7 is DATA5 (middle name). A later name
                            // row overwrites values set by an earlier one.
                            String fName = cursor.getString(4);
                            String lName = cursor.getString(5);
                            String mName = cursor.getString(7);
                            if (fName != null && fName.length() > 0) {
                                contact.contact.setFirstName(fName);
                            }
                            if (lName != null && lName.length() > 0) {
                                contact.contact.setLastName(lName);
                            }
                            if (mName != null && mName.length() > 0) {
                                contact.contact.setMiddleName(mName);
                            }
                        } else if (mimeType.equals(CommonDataKinds.Organization.CONTENT_ITEM_TYPE)) {
                            // Index 4 is DATA2 and index 3 is DATA1. Only organization rows whose
                            // DATA2 reads 1 set the company, and the last such row wins.
                            int isPrimary = cursor.getInt(4);
                            if (isPrimary == 1) {
                                String company = cursor.getString(3);
                                if (company != null && company.length() > 0) {
                                    contact.contact.setCompany(company);
                                }
                            }

                        // append contact notes
                        } else if (mimeType.equals(CommonDataKinds.Note.CONTENT_ITEM_TYPE)) {
                            String notes = cursor.getString(3);
                            if (notes != null && notes.length() > 0) {
                                contact.contact.setNotes(notes);
                            }

                        // append email
                        } else if (mimeType.equals(CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
                            String email = cursor.getString(3);
                            // DATA2 holds the provider's email type constant. It is translated to
                            // an application type id, with unknown types falling to the same id as
                            // home and other.
                            int contactsType = cursor.getInt(4);
                            Long id;
                            if (email != null && email.length() > 0) {
                                // Worked case: an email row of TYPE_WORK gives id 3, TYPE_MOBILE
                                // gives 5, and TYPE_HOME, TYPE_OTHER or a custom type all give 1.
                                switch (contactsType) {
                                    case CommonDataKinds.Email.TYPE_HOME:
                                        id = 1L;
                                        break;
                                    case CommonDataKinds.Email.TYPE_WORK:
                                        id = 3L;
                                        break;
                                    case CommonDataKinds.Email.TYPE_OTHER:
                                        id = 1L;
                                        break;
                                    case CommonDataKinds.Email.TYPE_MOBILE:
                                        id = 5L;
                                        break;
                                    default:
                                        id = 1L;
                                        break;
                                }

                                contact.addInternetField(new InternetField(null, 0, id, email));
                            }
                        // append address
                        } else if (mimeType.equals(CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)) {
                            // For postal rows, index 3 to 12 map to DATA1 to DATA10: formatted
                            // address, type, label, street, PO box, neighborhood, city, region,
                            // postcode and country.
                            String formatAddress = cursor.getString(3);
                            int contactsType = cursor.getInt(4);
                            String label = cursor.getString(5);

                            String street = cursor.getString(6);
                            String pobox = cursor.getString(7);
                            String neighborhood = cursor.getString(8);
                            String locality = cursor.getString(9);
                            String region = cursor.getString(10);
                            String postal = cursor.getString(11);
                            String country = cursor.getString(12);

                            Address address = new Address();
                            Long addrId;

                            // Home and any type not listed share id 1, work gives 2, and other
                            // gives 3.
                            switch (contactsType) {
                                case CommonDataKinds.StructuredPostal.TYPE_HOME:
                                    addrId = 1L;
                                    break;
                                case CommonDataKinds.StructuredPostal.TYPE_WORK:
                                    addrId = 2L;
                                    break;
                                case CommonDataKinds.StructuredPostal.TYPE_OTHER:
                                    addrId = 3L;
                                    break;
                                default:
                                    addrId = 1L;
                                    break;
                            }

                            // Only street, city, region, postcode and country are copied. An
                            // address row is added even if all of them are empty, in which case
                            // only the type is set.
                            if (!TextUtils.isEmpty(street)) {
                                address.setAddress(street);
                            }
                            if (!TextUtils.isEmpty(locality)) {
                                address.setCity(locality);
                            }
                            if (!TextUtils.isEmpty(region)) {
                                address.setState(region);
                            }
                            if (!TextUtils.isEmpty(postal)) {
                                address.setPostal(postal);
                            }
                            if (!TextUtils.isEmpty(country)) {
                                address.setCountry(country);
                            }
                            address.setType(addrId);

                            contact.addAddress(address);

                            // append phone numbers
                        } else if (mimeType.equals(CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
                            // Empty or null numbers are skipped. Otherwise DATA2 selects the
                            // application type id, and any provider type not listed below falls
                            // back to 4, the same id as TYPE_MAIN.
                            String phoneNumber = cursor.getString(3);
                            int contactsType = cursor.getInt(4);
                            Long id;

                            if (phoneNumber != null && phoneNumber.length() > 0) {
                                // Several provider types collapse to id 13, including custom,
                                // other, callback, ISDN, telex, TTY/TDD, work pager and MMS. For
                                // example, a TYPE_WORK_MOBILE number becomes id 7 and a TYPE_CAR
                                // number becomes id 11.
                                switch (contactsType) {
                                    case CommonDataKinds.Phone.TYPE_CUSTOM:
                                        id = 13L;
                                        break;
                                    case CommonDataKinds.Phone.TYPE_HOME:
                                        id = 3L;
                                        break;
                                    case CommonDataKinds.Phone.TYPE_MOBILE:
                                        id = 1L;
                                        break;
                                    case CommonDataKinds.Phone.TYPE_WORK:
                                        id = 2L;
                                        break;
                                    case CommonDataKinds.Phone.TYPE_FAX_WORK:
                                        id = 5L;
                                        break;
                                    case CommonDataKinds.Phone.TYPE_FAX_HOME:
                                        id = 6L;
                                        break;
                                    case CommonDataKinds.Phone.TYPE_PAGER:
                                        id = 12L;
                                        break;
                                    case CommonDataKinds.Phone.TYPE_OTHER:
                                        id = 13L;
                                        break;
                                    case CommonDataKinds.Phone.TYPE_CALLBACK:
                                        id = 13L;
                                        break;
                                    case CommonDataKinds.Phone.TYPE_CAR:
                                        id = 11L;
                                        break;
                                    case CommonDataKinds.Phone.TYPE_COMPANY_MAIN:
                                        id = 10L;
                                        break;
                                    case CommonDataKinds.Phone.TYPE_ISDN:
                                        id = 13L;
                                        break;
                                    case CommonDataKinds.Phone.TYPE_MAIN:
                                        id = 4L;
                                        break;
                                    case CommonDataKinds.Phone.TYPE_OTHER_FAX:
                                        id = 14L;
                                        break;
                                    case CommonDataKinds.Phone.TYPE_RADIO:
                                        id = 15L;
                                        break;
                                    case CommonDataKinds.Phone.TYPE_TELEX:
                                        id = 13L;
                                        break;
                                    case CommonDataKinds.Phone.TYPE_TTY_TDD:
                                        id = 13L;
                                        break;
                                    case CommonDataKinds.Phone.TYPE_WORK_MOBILE:
                                        id = 7L;
                                        break;
                                    case CommonDataKinds.Phone.TYPE_WORK_PAGER:
                                        id = 13L;
                                        break;
                                    case CommonDataKinds.Phone.TYPE_ASSISTANT:
                                        id = 9L;
                                        break;
                                    case CommonDataKinds.Phone.TYPE_MMS:
                                        id = 13L;
                                        break;
                                    default:
                                        id = 4L;
                                        break;

                                }
                                contact.addPhoneNumber(new PhoneNumber(null, 0, id, phoneNumber));
                            }
                            // append IM
                        } else if (mimeType.equals(CommonDataKinds.Im.CONTENT_ITEM_TYPE)) {
                            String imTitle = cursor.getString(3);
                            // Index 7 is DATA5, the IM protocol. The handle itself is DATA1 at
                            // index 3.
                            int protocol = cursor.getInt(7);

                            Long id;
                            if (imTitle != null && imTitle.length() > 0) {
                                switch (protocol) {
                                    case CommonDataKinds.Im.PROTOCOL_MSN:
                                        id = 11L;
                                        break;
                                    case CommonDataKinds.Im.PROTOCOL_YAHOO:
                                        id = 12L;
                                        break;
                                    case CommonDataKinds.Im.PROTOCOL_SKYPE:
                                        id = 10L;
                                        break;
                                    case CommonDataKinds.Im.PROTOCOL_ICQ:
                                        id = 14L;
                                        break;
                                    case CommonDataKinds.Im.PROTOCOL_JABBER:
                                        id = 13L;
                                        break;
                                    default:
                                        // IM entries with any other protocol, including custom
                                        // ones, are dropped. The continue moves on to the next
                                        // cursor row.
                                        continue;
                                }

                                contact.addInternetField(new InternetField(null, 0, id, imTitle));
                            }
                            // append Website
                        } else if (mimeType.equals(CommonDataKinds.Website.CONTENT_ITEM_TYPE)) {
                            String website = cursor.getString(3);
                            int urlType = cursor.getInt(4);
                            Long id;

                            if (website != null && website.length() > 0) {

                                // Most website types map to id 2. Only TYPE_HOME (id 7) and
                                // TYPE_FTP (id 9) differ.
                                switch (urlType) {
                                    case CommonDataKinds.Website.TYPE_HOMEPAGE:
                                        id = 2L;
                                        break;
                                    case CommonDataKinds.Website.TYPE_BLOG:
                                        id = 2L;
                                        break;
                                    case CommonDataKinds.Website.TYPE_PROFILE:
                                        id = 2L;
                                        break;
                                    case CommonDataKinds.Website.TYPE_HOME:
                                        id = 7L;
                                        break;
                                    case CommonDataKinds.Website.TYPE_WORK:
                                        id = 2L;
                                        break;
                                    case CommonDataKinds.Website.TYPE_FTP:
                                        id = 9L;
                                        break;
                                    case CommonDataKinds.Website.TYPE_OTHER:
                                        id = 2L;
                                        break;
                                    default:
                                        id = 2L;
                                        break;
                                }

                                contact.addInternetField(new InternetField(null, 0, id, website));
                            }

                        } else if (mimeType.equals(CommonDataKinds.Event.CONTENT_ITEM_TYPE)) {
                            String dateString = cursor.getString(3);
                            int eventType = cursor.getInt(4);
                            Long id;

                            if (dateString != null && dateString.length() > 0) {

                                // The date string is kept exactly as the provider stores it.
                                // Anniversary gives additional type id 2, and birthday, other and
                                // unknown types give id 1.
                                switch (eventType) {
                                    case CommonDataKinds.Event.TYPE_ANNIVERSARY:
                                        id = 2L;
                                        break;
                                    case CommonDataKinds.Event.TYPE_OTHER:
                                        id = 1L;
                                        break;
                                    case CommonDataKinds.Event.TYPE_BIRTHDAY:
                                        id = 1L;
                                        break;
                                    default:
                                        id = 1L;
                                        break;
                                }

                                contact.addAdditionalField(new AdditionalField(null, 0, id, dateString));
                            }
                        } else if (mimeType.equals(CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE)) {
                            // Index 3 is the provider group row id, which is looked up in the map
                            // built by the caller. Memberships in groups that are missing from the
                            // map, or any membership when the map is null as in the SIM import,
                            // are ignored.
                            if (groupsMap != null && groupsMap.indexOfKey(cursor.getLong(3)) >= 0) {
                                contact.addGroupID(groupsMap.get(cursor.getLong(3)));
                            }
                        //append user defined field
                        } else if (mimeType.equals("vnd.com.google.cursor.item/contact_user_defined_field")) {
                            // For this custom MIME type, index 3 holds the field label and index 4
                            // holds the value. Both must be non-empty.
                            String fieldName = cursor.getString(3);
                            String fieldValue = cursor.getString(4);

                            if (!TextUtils.isEmpty(fieldName) && !TextUtils.isEmpty(fieldValue)) {
                                // User-defined labels become application additional types matched
                                // by name. A label seen for the first time creates a text type,
                                // and later contacts with the same label then find that type and
                                // reuse it.
                                AdditionalType type = (AdditionalType) additionalTypeRepository.getFirst(new AdditionalTypeByName(fieldName));
                                if (type == null) {
                                    type = new AdditionalType(null, null, fieldName, false, AdditionalType.TEXT_CONTENT, 0L, AdditionalType.SECTION_NONE);
                                    additionalTypeRepository.put(type);
                                }
                                // Relies on put having assigned an id to a newly created type,
                                // since type.getId() is stored in the field.
                                contact.addAdditionalField(new AdditionalField(null, 0, type.getId(), fieldValue));
                            }
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }
        return contact;
    }

    /**
     * Found contacts on phone, which belong to the  account
     * @param account - some account
     */
    private void importAccountContacts(Account account) {
        Uri uri = ContactsContract.RawContacts.CONTENT_URI;
        String[] projection = new String[]{
                ContactsContract.RawContacts._ID,
                ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY,
                ContactsContract.RawContacts.VERSION,
                ContactsContract.RawContacts.CONTACT_ID,
                ContactsContract.RawContacts.ACCOUNT_NAME,
                ContactsContract.RawContacts.ACCOUNT_TYPE
        };
        String selection;
        long rawContactId;
        long id;

        // Builds groupsMap from provider group row id to application group id before any contacts
        // are read. buildContactContainer needs the map to translate membership rows.
        Cursor cursor = queryGroupsByAccount(account);
        LongSparseArray<Long> groupsMap = new LongSparseArray();
        try {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    long rawGroupId = cursor.getLong(0);
                    String name = cursor.getString(1);

                    // Groups are matched by title among non-deleted application groups. Two
                    // provider groups with the same title therefore map to one application group,
                    // and a missing title leads to a new group being created.
                    Group group = groupRepository.getFirst(SpecificationUtil.and(new GroupByTitle(name), new GroupDeleted(false)));
                    if (group == null) {
                        // The map value is the id returned by put. Example: provider group 17 with
                        // a title not yet known is stored, and if put returns 5 the map gets the
                        // entry 17 → 5.
                        id = groupRepository.put(new Group(null, null, 0L, name, null, false, null, false, null, 0, null, null, null, false));
                        groupsMap.append(rawGroupId, id);
                    } else {
                        groupsMap.append(rawGroupId, group.getId());
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }

        // The constants come from Groups, but they resolve to the same deleted, account_type and
        // account_name column names that the raw contacts table has. Raw contacts flagged as
        // deleted are left out.
        selection = ContactsContract.Groups.DELETED + "<>1 AND " +
                ContactsContract.Groups.ACCOUNT_TYPE + "=? AND " +
                ContactsContract.Groups.ACCOUNT_NAME + "=?";

        cursor = contentResolver.query(uri, projection, selection, new String[]{account.type, account.name}, null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {

                    // Published once before the loop so the listener sees the total for this
                    // account at progress 0.
                    ProgressInfo info = new ProgressInfo(cursor.getCount(), 0, account.name);
                    publishProgress(info);

                    do {
                        // Index 3 is CONTACT_ID, the aggregate contact id that loadContactPhoto
                        // expects, not a photo row id.
                        Long photoId = cursor.getLong(3);
                        ContactContainer contactContainer;
                        rawContactId = cursor.getLong(0);

                        // Passes the raw contact id (index 0) so that only this account's data
                        // rows are read, not the merged data of the aggregate contact.
                        contactContainer = buildContactContainer(rawContactId, groupsMap);

                        // Account contacts that belong to no mapped group are not imported at all,
                        // though they still count toward progress.
                        if (contactContainer.getGroupsID().size() > 0) {
                            // A result of 0 means no matching contact exists. Any other value is
                            // the id of the existing contact, and that contact is then only given
                            // this contact's group memberships.
                            long duplicateId = dbHelper.duplicateContact(contactContainer);
                            if (duplicateId == 0) {
                                contactContainer.contact.setFullSizePictureUri(loadContactPhoto(photoId));
                                contactContainer.contact.setThumbnail((byte[]) null); // don't generate a thumbnail here
                                // Contacts from the application's own account type keep their raw
                                // contact id and are stored with putLocal. Contacts from every
                                // other account go through put.
                                if (account.type.equals(context.getString(R.string.account_type))) {
                                    contactContainer.contact.setRawContactId(rawContactId);
                                    accountRepository.putLocal(contactContainer);
                                } else {
                                    accountRepository.put(contactContainer);
                                }

                                // The rename needs the id that put or putLocal assigned, so it can
                                // only run after the store. Example: a stored contact with id 42
                                // gets its temporary photo renamed to "contact_photo_42", and that
                                // URI is saved.
                                if (!TextUtils.isEmpty(contactContainer.contact.getFullSizePicturePath())) {
                                    Uri newPhotoUri = PictureFileManager.renamePictureFile(context, contactContainer.contact.getFullSizePicturePath(),
                                            "contact_photo_" + contactContainer.getId());

                                    accountRepository.getContactRepository().updatePhotoUri(contactContainer.getId(), newPhotoUri);
                                }

                            } else {
                                // The duplicate's id is set on the freshly built container so that
                                // updateMembership targets the existing row. No photo is loaded on
                                // this path.
                                contactContainer.setId(duplicateId);
                                accountRepository.getContactRepository().updateMembership(contactContainer);
                            }
                        }
                        info.progress++;
                        publishProgress(info);
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Found contacts on phone, which belong to phone local account
     */
    private void importPhoneLocalContacts() {
        Uri uri = ContactsContract.RawContacts.CONTENT_URI;
        String[] projection = new String[]{
                ContactsContract.RawContacts._ID,
                ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY,
                ContactsContract.RawContacts.VERSION,
                ContactsContract.RawContacts.CONTACT_ID,
                ContactsContract.RawContacts.ACCOUNT_NAME,
                ContactsContract.RawContacts.ACCOUNT_TYPE
        };
        String selection;
        long rawContactId;
        long id;

        // Each phone-local account type gets its own group map and its own progress cycle titled
        // "Phone". Group ids from one type are therefore never used for another.
        for (String str : PHONE_LOCAL) {
            Cursor cursor = queryGroupsByAccountType(str);
            LongSparseArray<Long> groupsMap = new LongSparseArray();
            try {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    do {
                        long rawGroupId = cursor.getLong(0);
                        String name = cursor.getString(1);
                        // Unlike the account import, groups with an empty title are skipped here,
                        // so memberships in them are dropped.
                        if (!TextUtils.isEmpty(name)) {
                            Group group = groupRepository.getFirst(SpecificationUtil.and(new GroupByTitle(name), new GroupDeleted(false)));
                            if (group == null) {
                                id = groupRepository.put(new Group(null, null, 0L, name, null, false, null, false, null, 0, null, null, null, false));
                                groupsMap.append(rawGroupId, id);
                            } else {
                                groupsMap.append(rawGroupId, group.getId());
                            }
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }

            // Same column-name reuse as in importAccountContacts, but filtered only by the inlined
            // account type.
            selection = ContactsContract.Groups.DELETED + "<>1 AND " +
                    ContactsContract.Groups.ACCOUNT_TYPE + "='" + str + "'";

            cursor = contentResolver.query(uri, projection, selection, null, null);

            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {

                        // A new ProgressInfo is created for every type that has contacts. The
                        // listener sees count and progress restart for each such type.
                        ProgressInfo info = new ProgressInfo(cursor.getCount(), 0, "Phone");
                        publishProgress(info);

                        do {
                            Long photoId = cursor.getLong(3);
                            ContactContainer contactContainer;
                            rawContactId = cursor.getLong(0);

                            // Contacts are imported whether or not they have any group membership.
                            // This is the difference from the account import's group check.
                            contactContainer = buildContactContainer(rawContactId, groupsMap);

                            // A result of 0 means no match and the contact is stored with its
                            // photo. A non-zero id only updates that contact's memberships.
                            long duplicateId = dbHelper.duplicateContact(contactContainer);
                            if (duplicateId == 0) {
                                contactContainer.contact.setFullSizePictureUri(loadContactPhoto(photoId));
                                contactContainer.contact.setThumbnail((byte[]) null); // don't generate a thumbnail here
                                // Always uses put, never putLocal, and sets no raw contact id.
                                accountRepository.put(contactContainer);
                                if (!TextUtils.isEmpty(contactContainer.contact.getFullSizePicturePath())) {
                                    Uri newPhotoUri = PictureFileManager.renamePictureFile(context, contactContainer.contact.getFullSizePicturePath(),
                                            "contact_photo_" + contactContainer.getId());

                                    accountRepository.getContactRepository().updatePhotoUri(contactContainer.getId(), newPhotoUri);
                                }

                            } else {
                                contactContainer.setId(duplicateId);
                                accountRepository.getContactRepository().updateMembership(contactContainer);
                            }

                            info.progress++;
                            publishProgress(info);
                        } while (cursor.moveToNext());
                    }
                } finally {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Loads contacts from sim-cards
     */
    private void importSimContacts(Uri uri) {
        String message = "importFromSim: " + uri.toString();

        String[] projection = new String[]{
                ContactsContract.RawContacts._ID,
                ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY,
                ContactsContract.RawContacts.VERSION,
                ContactsContract.RawContacts.CONTACT_ID,
                ContactsContract.RawContacts.ACCOUNT_NAME,
                ContactsContract.RawContacts.ACCOUNT_TYPE
        };

        // Selects raw contacts by a fixed set of SIM account types. The query goes to the raw
        // contacts table, not to the uri parameter.
        Cursor cursor = resolver.query(ContactsContract.RawContacts.CONTENT_URI, projection,
                ContactsContract.RawContacts.ACCOUNT_TYPE + " == 'com.android.contacts.sim' OR "
                        + ContactsContract.RawContacts.ACCOUNT_TYPE + " == 'com.anddroid.contacts.sim' OR "
                        + ContactsContract.RawContacts.ACCOUNT_TYPE + " == 'vnd.sec.contact.sim' OR "
                        + ContactsContract.RawContacts.ACCOUNT_TYPE + " == 'USIM Account' "

                , null, null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    String countMessage = "importFromSim: " + cursor.getCount();
                    long rawContactId;
                    // Progress is published under the title "SIM Card" with the row count of this
                    // one query.
                    ProgressInfo info = new ProgressInfo(cursor.getCount(), 0, "SIM Card");
                    publishProgress(info);


                    do {
                        ContactContainer contactContainer;
                        rawContactId = cursor.getLong(0);

                        // A null group map makes every membership row be ignored, so SIM contacts
                        // come in with no groups.
                        contactContainer = buildContactContainer(rawContactId, null);
                        // Non-duplicates are stored without a photo. Duplicates are left
                        // unchanged, with no membership update.
                        long duplicateId = dbHelper.duplicateContact(contactContainer);
                        if (duplicateId == 0) {
                            accountRepository.put(contactContainer);
                            String resultMessage = "importFromSim: add " + contactContainer.contact.getFullName();
                        } else {
                            String resultMessage = "importFromSim: duplicate " + contactContainer.contact.getFullName();
                        }
                        info.progress++;
                        publishProgress(info);
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Get the state of the asynchronous task
     */
    public static Status getAsyncStatus() {
        // Returns null until the first tryUpdateData call has created a task.
        if (currentTask != null) {
            return currentTask.getStatus();
        } else {
            return null;
        }
    }

    /**
     * Lets a new screen take over callbacks from a task that is already running, since
     * tryUpdateData ignores its listener while a task is active.
     */
    public static void setProcessListener(ProcessListener listener) {
        ContactAccountImportTask.listener = listener;
    }

    /**
     * Check the current task and run the import of contacts (where the parameter)
     * @param context - application context
     * @param listener - callback
     */
    public static void tryUpdateData(Context context, ProcessListener listener, List<Account> accounts, boolean needSimContacts, boolean needPhoneLocalContacts) {
        // A new task starts only when none exists or the last one has finished. A call during a
        // pending or running task is ignored, including its listener and options.
        if (currentTask == null || currentTask.getStatus() == Status.FINISHED) {
            currentTask = new ContactAccountImportTask(context.getApplicationContext(), listener);
            currentTask.execute(accounts, needSimContacts, needPhoneLocalContacts);
        }
    }

    @Override
    protected Void doInBackground(Object... objects) {
        // The casts and unboxing assume the argument order used by tryUpdateData. A null Boolean
        // would throw NullPointerException on unboxing.
        List<Account> accounts = (List<Account>) objects[0];
        boolean needSimContacts = (Boolean) objects[1];
        boolean needPhoneLocalContacts = (Boolean) objects[2];
        // Sources are processed one after another on this background thread: all accounts first,
        // then SIM, then phone-local. A contact found as a duplicate by an earlier source is only
        // matched, not re-added, later.
        for (Account acc : accounts) {
            importAccountContacts(acc);
        }

        if (needSimContacts) {
            importSimContacts(Uri.parse("content://icc/adn"));
        }

        if (needPhoneLocalContacts) {
            importPhoneLocalContacts();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // Reads the static listener on the main thread after doInBackground returns. The listener
        // set most recently receives onStop.
        if (listener != null) {
            listener.onStop();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (listener != null) {
            listener.onStart();
        }
    }

    @Override
    protected void onProgressUpdate(ProgressInfo... values) {
        super.onProgressUpdate(values);
        if (listener != null) {
            // Only the first value is forwarded. It is the same ProgressInfo instance that the
            // background loop keeps incrementing, so its fields may already be ahead of the
            // publish that triggered this call.
            listener.onProgressUpdate(values[0]);
        }
    }

}
