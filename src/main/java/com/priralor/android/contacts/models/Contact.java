/*
 * Holds one address-book contact as a single object that serves several roles. Cupboard
 * annotations map its fields to database columns. It can be passed between Android components as a
 * Parcel. It carries the cloud sync state: uid, vCard file name, its MD5 and the ETag. Every
 * constructor, including the Parcel one, funnels through the long init, which overwrites every
 * field it takes, so values set before init survive only if they are passed back into it. put and
 * update stamp last_changed before storage writes, and equals, compareTo and getMainText drive
 * matching, sorting and display.
 */
package com.priralor.android.contacts.models;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.priralor.android.contacts.activities.ContactPreviewActivity;
import com.priralor.android.davsync.ContactsSyncManager2;
import com.priralor.android.davsync.model.CloudObject;
import com.priralor.android.essentialpim.EPIMGlobalObject;
import com.priralor.android.essentialpim.Storable;
import com.google.gdata.util.common.base.StringUtil;

import java.io.ByteArrayOutputStream;
import java.util.Objects;
import java.util.UUID;

import nl.qbusict.cupboard.annotation.Column;
import nl.qbusict.cupboard.annotation.Ignore;

public class Contact extends EPIMGlobalObject implements Comparable<Object>, Parcelable, Storable, CloudObject {

    @Column("first_name")
    protected String firstName;

    @Column("last_name")
    protected String lastName;

    @Column("middle_name")
    protected String middleName;

    @Column("nick_name")
    protected String nickName;

    @Column("company")
    protected String company;

    /**
     * The Ignore annotation keeps Cupboard from mapping this array to a column. It travels only
     * through the constructors, the setters, clone and the Parcel.
     */
    @Ignore
    protected byte[] thumbnail;

    @Column("picture_uri")
    protected String pictureUri;

    @Column("notes")
    protected String notes;

    @Column("google_id")
    protected String googleID;

    /**
     * Milliseconds from System.currentTimeMillis, written by updateLastChanged through put and
     * update. The Parcel and the shorter constructors reset it to 0.
     */
    @Column("last_changed")
    protected long lastChanged;

    @Column("deleted")
    protected boolean deleted;

    /**
     * Stored boxed so a database null can be held, but getEventId and getEventId2 report null as
     * 0. init always stores a boxed value here.
     */
    @Column("event_id")
    protected Long eventId;

    @Column("event_id2")
    protected Long eventId2;

    @Column("event_ids")
    protected String eventIds;

    /**
     * init takes a primitive long, so after any constructor this holds a value (0 when none was
     * given) rather than null.
     */
    @Column("raw_contact_id")
    protected Long rawContactId;

    @Column("cloud_filename")
    protected String carddavFileName;

    /**
     * Never computed in this class. Callers supply it through a constructor or
     * setCloudFileNameMd5.
     */
    @Column("cloud_filename_md5")
    protected String carddavFileNameMd5;

    @Column("cloud_etag")
    protected String eTag;

    @Column("cloud_uid")
    protected String uid;

    @Column("cloud_exist")
    protected boolean remotelyPresent;

    /**
     * Email and phone are not set by init and are not written to the Parcel, so a parcelled copy
     * or a clone has them null.
     */
    @Column("email")
    protected String email;

    @Column("phone")
    protected String phone;

    public Contact() {
        // An empty contact with null ids and empty strings. The name, notes, nickname and eventIds
        // are given as "" rather than null, so the equals checks on them can call methods on them.
        init(null, null, "", "", "", "", null, null, "", "", 0, false, 0, 0, 0, "", "", null, null, null, false, null);
    }

    public Contact(Long id, Long globalId) {
        Long md5Hash;
        // Without a global id a fresh UID is assigned and the global id is derived from it
        if (globalId == null) {
            // This must run before init. It fills uid and carddavFileName, and init then receives
            // both again. Without passing them back, init would overwrite them with null.
            assignNameAndUID();
            // The global id is derived from the new uid's MD5, so the same uid always yields the
            // same global id.
            md5Hash = ContactsSyncManager2.Companion.getMd5Hash(uid);
        } else {
            md5Hash = globalId;
        }
        init(id, md5Hash, "", "", "", "", null, null, "", "", 0, false, 0, 0, 0, "", "", carddavFileName, null, uid,
                false, null);
    }

    public Contact(Long id, Long globalId, String firstName, String lastName, String middleName, String company,
                   byte[] thumbnail, String fullSizePictureUri, String notes, String googleId, long eventId,
                   long eventId2, String eventIds, String nickName, String carddavFileName, String eTag, String uid,
                   boolean remotelyPresent, String carddavFileNameMd5) {
        // This overload has no lastChanged, deleted or rawContactId, so those start as 0, false
        // and 0.
        init(id, globalId, firstName, lastName, middleName, company, thumbnail, fullSizePictureUri,
                notes, googleId, 0, false, eventId, eventId2, 0, eventIds, nickName, carddavFileName,
                eTag, uid, remotelyPresent, carddavFileNameMd5);
    }

    public Contact(Long id, Long globalId, String firstName, String lastName, String middleName, String company,
                   byte[] thumbnail, String fullSizePictureUri, String notes, String googleId,
                   long lastChanged, boolean deleted, long eventId, long eventId2, String eventIds, String nickName,
                   String carddavFileName, String eTag, String uid, boolean remotelyPresent, String carddavFileNameMd5) {
        init(id, globalId, firstName, lastName, middleName, company, thumbnail, fullSizePictureUri, notes, googleId,
             lastChanged, deleted, eventId, eventId2, 0, eventIds, nickName, carddavFileName, eTag, uid, remotelyPresent,
                carddavFileNameMd5);
    }

    public Contact(Long id, Long globalId, String firstName, String lastName, String middleName, String company,
                   byte[] thumbnail, String fullSizePictureUri, String notes, String googleId, long lastChanged, boolean deleted,
                   long eventId, long eventId2, long rawContactId, String eventIds, String nickName,
                   String carddavFileName, String eTag, String uid, boolean remotelyPresent, String carddavFileNameMd5) {
        init(id, globalId, firstName, lastName, middleName, company, thumbnail, fullSizePictureUri, notes, googleId,
             lastChanged, deleted, eventId, eventId2, rawContactId, eventIds, nickName, carddavFileName, eTag, uid,
                remotelyPresent, carddavFileNameMd5);
    }

    protected void init(Long id, Long globalId, String firstName, String lastName, String middleName, String company,
                        byte[] thumbnail, String fullSizePictureUri, String notes, String googleId, long lastChanged, boolean deleted,
                        long eventId, long eventId2, long rawContactId, String eventIds, String nickName,
                        String carddavFileName, String eTag, String uid, boolean remotelyPresent, String carddavFileNameMd5) {
        // The superclass init is called first, with the local and global ids. The rest of this
        // method then assigns every field of this class except email and phone.
        init(id, globalId);

        this.firstName = checkStringNonNull(firstName);
        this.lastName = checkStringNonNull(lastName);
        this.middleName = checkStringNonNull(middleName);
        this.company = checkStringNonNull(company);
        this.thumbnail = thumbnail;
        this.pictureUri = fullSizePictureUri;
        this.notes = checkStringNonNull(notes);
        this.googleID = googleId;
        this.lastChanged = lastChanged;
        this.deleted = deleted;
        this.eventId = eventId;
        this.eventId2 = eventId2;
        this.rawContactId = rawContactId;
        this.nickName = checkStringNonNull(nickName);
        this.eventIds = checkStringNonNull(eventIds);
        this.carddavFileName = carddavFileName;
        this.eTag = eTag;
        this.uid = uid;
        this.remotelyPresent = remotelyPresent;
        this.carddavFileNameMd5 = carddavFileNameMd5;
    }

    public static String preparePhoneNumber(String phoneNumber) {
        if (phoneNumber != null) {
            // Removes every character that is neither a digit nor '+'. For example "+1 (555)
            // 010-2000" becomes "+15550102000". Letters and extension markers are dropped as well.
            String phoneNumberNew = phoneNumber.replaceAll("[^\\p{Digit}\\+]", "");

            return phoneNumberNew;
        } else {
            // A null number is passed back as null.
            return phoneNumber;
        }
    }

    @Override
    public boolean delete() {
        return true;
    }

    @Override
    public boolean put() {
        // Only refreshes the timestamp. The actual write happens in whatever storage code called
        // put.
        updateLastChanged();
        return true;
    }

    /**
     * Stamps a fresh last_changed into the values. google_id is removed, so an update through this
     * path never overwrites that column.
     */
    @Override
    public boolean update(ContentValues cv) {
        // The field is refreshed first so that getLastChanged on the next line reports the new
        // time.
        updateLastChanged();

        cv.put("last_changed", getLastChanged());
        cv.remove("google_id");

        return true;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public String getCompany() {
        return company;
    }

    public byte[] getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(byte[] thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getFullSizePicturePath() {
        return pictureUri;
    }

    public String getNotes() {
        return notes;
    }

    public String getGoogleId() {
        return googleID;
    }

    public long getLastChanged() {
        return lastChanged;
    }

    public long getEventId() {
        return eventId == null ? 0 : eventId;
    }

    public long getEventId2() {
        return eventId2 == null ? 0 : eventId2;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public String getEventIds() {
        return eventIds;
    }

    public Long getRawContactId() {
        return rawContactId;
    }

    public void setFirstName(String newValue) {
        firstName = newValue;
    }

    public void setLastName(String newValue) {
        lastName = newValue;
    }

    public void setMiddleName(String newValue) {
        middleName = newValue;
    }

    public void setCompany(String newValue) {
        company = newValue;
    }

    public void setFullSizePictureUri(Uri newValue) {
        pictureUri = newValue.getPath();
    }

    public void setFullSizePictureUri(String newValue) {
        pictureUri = newValue;
    }

    public void setNotes(String newValue) {
        notes = newValue;
    }

    public void setGoogleId(String newValue) {
        googleID = newValue;
    }

    public void setLastChanged(long newValue) {
        lastChanged = newValue;
    }

    public void setDeleted(boolean value) {
        deleted = value;
    }

    public void setThumbnail(Bitmap bitmap) {
        // Converts the bitmap through getBitmapAsByteArray, so a null bitmap clears the thumbnail.
        this.thumbnail = Contact.getBitmapAsByteArray(bitmap);
    }

    public void setEventIds(String value) {
        eventIds = value;
    }

    public void setRawContactId(long newValue) {
        rawContactId = newValue;
    }

    public static byte[] getBitmapAsByteArray(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        // PNG is lossless, so Android ignores the quality argument of 0 and the image is not
        // degraded.
        bitmap.compress(Bitmap.CompressFormat.PNG, 0, outputStream);
        return outputStream.toByteArray();
    }

    public static Bitmap getByteArrayAsBitmap(byte[] array) {
        if (array == null) {
            return null;
        }

        Bitmap bitmap;
        try {
            // decodeByteArray returns null for bytes it cannot decode, so callers must handle a
            // null bitmap even when the array is non-null.
            bitmap = BitmapFactory.decodeByteArray(array, 0, array.length);
        } catch (OutOfMemoryError e) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // On out-of-memory the decode is retried at a quarter of the width and height, one
            // sixteenth of the pixels. For example 4000x3000 becomes 1000x750. A second
            // OutOfMemoryError is not caught.
            options.inSampleSize = 4;
            bitmap = BitmapFactory.decodeByteArray(array, 0, array.length, options);
        }
        return bitmap;
    }

    /**
     * Joins first, middle and last names with single spaces, adding a space only when something
     * precedes. For example first "Ann", middle "" and last "Lee" give "Ann Lee". With all three
     * empty the result is "", which is what hasFullName tests.
     */
    public String getFullName() {
        String mResult = "";

        if (hasFirstName()) {
            mResult += firstName;
        }

        if (hasMiddleName()) {
            if (mResult.length() > 0) {
                mResult += " ";
            }
            mResult += middleName;
        }

        if (hasLastName()) {
            if (mResult.length() > 0) {
                mResult += " ";
            }
            mResult += lastName;
        }

        return mResult;
    }

    public boolean hasFullName() {
        return !getFullName().isEmpty();
    }

    public boolean hasFirstName() {
        return !StringUtil.isEmpty(getFirstName());
    }

    public boolean hasLastName() {
        return !StringUtil.isEmpty(getLastName());
    }

    public boolean hasMiddleName() {
        return !StringUtil.isEmpty(getMiddleName());
    }

    public boolean hasNickName() {
        return !StringUtil.isEmpty(getNickName());
    }

    public boolean fromGoogle() {
        // Any non-empty googleID counts, whatever its content.
        return (googleID != null && googleID.length() > 0);
    }

    public boolean hasOrganization() {
        return !StringUtil.isEmpty(getCompany());
    }

    public String getNickName() {
        // Null is reported as "", so callers and equals can call methods on the result.
        return nickName == null ? "" : nickName;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setNickName(String newValue) {
        nickName = newValue;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in Contact(Parcel) exactly, because
        // Parcel fields carry no names. Reordering or adding a field on one side only shifts every
        // later value.
        dest.writeLong(id);
        dest.writeLong(globalId);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(middleName);
        dest.writeString(company);
        // The length goes first because the reader must allocate an array of exactly this size
        // before readByteArray.
        // A missing thumbnail is written as length -1.
        dest.writeInt(thumbnail == null ? -1 : thumbnail.length);
        // Parcel.writeByteArray writes its own length before the bytes, or -1 for null. The reader
        // relies on that inner prefix too.
        dest.writeByteArray(thumbnail);
        dest.writeString(pictureUri);
        dest.writeString(notes);
        dest.writeString(googleID);
        // Null event ids and a null rawContactId travel as 0, so they come back as 0, not null.
        // lastChanged, deleted, email and phone are not written at all.
        dest.writeLong(getEventId());
        dest.writeLong(getEventId2());
        dest.writeLong(rawContactId == null ? 0 : rawContactId);
        dest.writeString(nickName);
        dest.writeString(eventIds);
        dest.writeString(carddavFileName);
        dest.writeString(eTag);
        dest.writeString(uid);
        dest.writeByte((byte) (remotelyPresent ? 1 : 0));
        dest.writeString(carddavFileNameMd5);
    }

    protected Contact(Parcel in) {

        Long id = in.readLong();
        Long globalId = in.readLong();
        String firstName = in.readString();
        String lastName = in.readString();
        String middleName = in.readString();
        String company = in.readString();
        int length = in.readInt();
        // For a negative length, createByteArray consumes the -1 written by writeByteArray and
        // returns null. Otherwise an array of the announced size is allocated, because
        // readByteArray requires its length to match the stored one.
        byte[] thumbnail = length < 0 ? in.createByteArray() : new byte[length];
        if (length >= 0) {
            in.readByteArray(thumbnail);
        }
        String naturalSizePictureUri = in.readString();
        String notes = in.readString();
        String googleId = in.readString();
        long eventId = in.readLong();
        long eventId2 = in.readLong();
        long rawContactId = in.readLong();
        String nickName = in.readString();
        String eventIds = in.readString();
        String carddavFileName = in.readString();
        String eTag = in.readString();
        String uid = in.readString();
        boolean remotelyPresent = in.readByte() > 0;
        String carddavFileNameMd5 = in.readString();

        // lastChanged and deleted are not in the Parcel, so they are rebuilt as 0 and false.
        init(id, globalId, firstName, lastName, middleName, company, thumbnail, naturalSizePictureUri, notes, googleId,
                0, false, eventId, eventId2, rawContactId, eventIds, nickName, carddavFileName, eTag, uid, remotelyPresent,
                carddavFileNameMd5);
    }
    /**
     * Android uses this creator to rebuild contacts, and arrays of them, from a Parcel.
     */
    public static final Parcelable.Creator<Contact> CREATOR = new Parcelable.Creator<Contact>() {
        @Override
        public Contact createFromParcel(Parcel in) {
            return new Contact(in);
        }

        @Override
        public Contact[] newArray(int size) {
            return new Contact[size];
        }
    };

    @Override
    public void assignNameAndUID() {
        // A random UUID gives a new uid, and the file name follows it. For example uid "abc" gives
        // "abc.vcf". The global id and carddavFileNameMd5 are not touched here.
        this.uid = UUID.randomUUID().toString();
        this.carddavFileName = uid + ".vcf";
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    @Override
    public boolean isRemotelyPresent() {
        return remotelyPresent;
    }

    @Override
    public String getCloudFileName() {
        return carddavFileName;
    }

    public void setCloudFileName(String carddavFileName) {
        this.carddavFileName = carddavFileName;
    }

    @Nullable
    @Override
    public String getCloudFileNameMd5() {
        return carddavFileNameMd5;
    }

    public void setCloudFileNameMd5(String fileNameMd5) {
        this.carddavFileNameMd5 = fileNameMd5;
    }

    @Override
    public String getETag() {
        return eTag;
    }

    @Override
    public void setETag(String eTag) {
        this.eTag = eTag;
    }

    @Override
    public void setRemotelyPresent() {
        // There is no way here to clear the flag. Only a constructor can set it back to false.
        this.remotelyPresent = true;
    }

    @Override
    public int getRequestCode() {
        return 12;
    }

    @Override
    public Object clone() {
        // Goes through the 19-argument constructor. The copy therefore has lastChanged 0, deleted
        // false, rawContactId 0, and null email and phone. It shares the same thumbnail array
        // rather than a copy.
        return new Contact(id, globalId, firstName, lastName, middleName, company, thumbnail, pictureUri, notes, googleID,
                (eventId == null) ? 0 : eventId, (eventId2 == null) ? 0 : eventId2, eventIds, nickName, carddavFileName, eTag, uid, remotelyPresent, carddavFileNameMd5);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof Contact)) {
            return false;
        }

        Contact contact = (Contact) obj;

        // Local ids are compared only when both are set. A contact with no id yet can still equal
        // a stored one if everything else matches.
        if ((contact.getId() != null && getId() != null) && !(contact.getId().longValue() == getId().longValue())) {
            return false;
        }
        if (contact.getGlobalId() != getGlobalId()) {
            return false;
        }

        if (!contact.getFirstName().equals(getFirstName())) {
            return false;
        }

        if (!contact.getLastName().equals(getLastName())) {
            return false;
        }

        if (!contact.getMiddleName().equals(getMiddleName())) {
            return false;
        }

        if (!contact.getNickName().equals(getNickName())) {
            return false;
        }

        if (!contact.getCompany().equals(getCompany())) {
            return false;
        }

        if (!contact.getNotes().equals(getNotes())) {
            return false;
        }

        if (contact.getEventId() != getEventId()) {
            return false;
        }

        if (contact.getEventId2() != getEventId2()) {
            return false;
        }

        // Raw contact ids must either both be null or both be set to the same value. One null and
        // one set makes the contacts unequal.
        if ((contact.getRawContactId() != null) && (getRawContactId() != null)) {
            if (!(contact.getRawContactId() == getRawContactId().longValue())) {
                return false;
            }
        } else if (!((contact.getRawContactId() == null) && (getRawContactId() == null))) {
            return false;
        }


        // Objects.equals tolerates nulls here. Thumbnail, picture, googleID, eventIds,
        // lastChanged, deleted, remotelyPresent, the MD5, email and phone are never compared.
        if (!Objects.equals(contact.getCloudFileName(), getCloudFileName())) {
            return false;
        }

        if (!Objects.equals(contact.getETag(), getETag())) {
            return false;
        }

        if (!Objects.equals(contact.getUid(), getUid())) {
            return false;
        }

        return true;
    }

    @Override
    public int compareTo(Object another) {
        // The argument is cast without a check, so a non-Contact throws ClassCastException.
        Contact contact = (Contact) another;
        // Sorting is by first name, then last name, then local id. String.compareTo is
        // case-sensitive, so "Zed" sorts before "ann" because upper-case letters have lower
        // character codes.
        if (this.getFirstName().compareTo(contact.getFirstName()) != 0) {
            return this.getFirstName().compareTo(contact.getFirstName());
        } else if (this.getLastName().compareTo(contact.getLastName()) != 0) {
            return this.getLastName().compareTo(contact.getLastName());
        } else if (this.getId() < contact.getId()) {
            return -1;
        } else if (this.getId() > contact.getId()) {
            return 1;
        }

        return 0;
    }

    public void updateLastChanged() {
        lastChanged = System.currentTimeMillis();
    }

    @Override
    public int getTagRef() {
        return 3;
    }

    @Override
    public String toString() {
        // Lists each non-empty name, company and notes field as "label: value" on its own line. A
        // contact with none of them set yields "".
        String result = "";

        if (!TextUtils.isEmpty(firstName)) {
            result += "firstName: " + firstName + "\n";
        }
        if (!TextUtils.isEmpty(middleName)) {
            result += "middleName: " + middleName + "\n";
        }
        if (!TextUtils.isEmpty(lastName)) {
            result += "lastName: " + lastName + "\n";
        }
        if (!TextUtils.isEmpty(nickName)) {
            result += "nickName: " + nickName + "\n";
        }
        if (!TextUtils.isEmpty(company)) {
            result += "company: " + company + "\n";
        }
        if (!TextUtils.isEmpty(notes)) {
            result += "notes: " + notes + "\n";
        }

        return result;
    }


    /**
     * Builds the display title, falling back from the full name to the nickname and then to the
     * company. For example, empty names, an empty nickname and company "Northwind" give
     * "Northwind". If all are empty, the company value is returned as is.
     */
    public String getMainText() {
        StringBuilder nameBuilder = new StringBuilder();

        if (!TextUtils.isEmpty(getFirstName())) {
            nameBuilder.append(getFirstName());
            nameBuilder.append(" ");
        }
        if (!TextUtils.isEmpty(getMiddleName())) {
            nameBuilder.append(getMiddleName());
            nameBuilder.append(" ");
        }
        if (!TextUtils.isEmpty(getLastName())) {
            nameBuilder.append(getLastName());
        }

        // Trimming removes the trailing space left when the last name is empty, so "Ann " becomes
        // "Ann".
        String result = nameBuilder.toString().trim();

        if (TextUtils.isEmpty(result)) {
            result = getNickName();
        }
        if (TextUtils.isEmpty(result)) {
            result = getCompany();
        }

        return result;
    }

    @Override
    public Intent getPreviewIntent(Context ctx) {
        Intent intent = new Intent(ctx, ContactPreviewActivity.class);
        // The preview screen receives the local database id, not the global id or uid.
        intent.putExtra("contact_id", getId());
        return intent;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public int hashCode() {
        // The hash depends only on globalId. Since equals rejects contacts with differing global
        // ids, contacts that are equal get equal hashes. The cast keeps only the low 32 bits.
        return (int) globalId;
    }
}
