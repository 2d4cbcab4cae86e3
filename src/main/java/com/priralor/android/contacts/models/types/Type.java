package com.priralor.android.contacts.models.types;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import com.priralor.android.essentialpim.EPIMBaseObject;
import com.priralor.android.essentialpim.EPIMGlobalObject;
import com.priralor.android.essentialpim.Storable;

import nl.qbusict.cupboard.annotation.Column;
import nl.qbusict.cupboard.annotation.Ignore;

import org.joda.time.DateTime;

/**
 * Abstract class for contact types, phone type, additional type and etc.
 *
 * @see PhoneType
 * @see AdditionalType
 * @see AddressType
 * @see InternetType
 *
 */
public abstract class Type<T extends EPIMBaseObject> extends EPIMGlobalObject implements
        Parcelable, Storable {
    public static final int REMOTE_SECTION_ADDITIONAL_TYPE = 0;
    public static final int REMOTE_SECTION_ADDRESS_TYPE = 7;
    public static final int REMOTE_SECTION_INTERNET_TYPE = 6;
    public static final int REMOTE_SECTION_PHONE_TYPE = 5;

    /**
     * Values repeat across names: PAGER_ID and YAHOO_ID are both 12, and OFFICE_LOCATION_ID and
     * WORK_FAX_ID are both 5. A value alone does not identify a name.
     */
    public static final int OTHER_ADDRESS_ID = 3;
    public static final int HOME_ADDRESS_ID = 1;
    public static final int WORK_ADDRESS_ID = 2;
    public static final int HOME_EMAIL_ID = 1;
    public static final int WORK_EMAIL_ID = 3;
    public static final int HOME_FAX_ID = 6;
    public static final int WORK_FAX_ID = 5;
    public static final int MOBILE_EMAIL_ID = 5;
    public static final int ICQ_ID = 14;
    public static final int JABER_ID = 13;
    public static final int MSN_ID = 11;
    public static final int PAGER_ID = 12;
    public static final int YAHOO_ID = 12;
    public static final int SKYPE_ID = 10;
    public static final int WORK_PHONE_ID = 2;
    public static final int MAIDEN_NAME_ID = 7;
    public static final int OFFICE_LOCATION_ID = 5;
    public static final int HOME2_PHONE_ID = 8;
    public static final int HOME_WEBSITE_ID = 7;
    public static final int OTHER_WEBSITE_ID = 8;
    public static final int DEPARTMENT_ID = 4;
    public static final int MOBILE_PHONE_ID = 1;
    public static final int ASSISTANT_PHONE = 9;
    public static final int COMPANY_PHONE = 10;
    public static final int BUSINESS_MOBILE = 7;
    public static final int CAR_PHONE = 11;
    public static final int OTHER_PHONE = 13;
    public static final int RADIO_PHONE = 15;
    public static final int PRIMARY_PHONE = 4;
    public static final int OTHER_EMAIL_ID = 6;
    public static final int HOME_PHONE_ID = 3;
    public static final int ANNIVERSARY_ID = 2;
    public static final int BIRTHDAY_ID = 1;
    public static final int FACEBOOK_ID = 18;
    public static final int GADU_GADU_ID = 17;
    public static final int PROFILE_ID = 15;
    public static final int AOL_ID = 16;
    public static final int LINKEDIN_ID = 20;
    public static final int TWITTER_ID = 19;
    public static final int WORK_WEBSITE_ID = 4;
    public static final int FTP_ID = 9;
    public static final int OTHER_FAX_ID = 14;
    public static final int JOB_TITLE_ID = 3;
    public static final int BLOG_ID = 6;
    public static final int WEBSITE_ID = 2;

    /**
     * Type name (HOME, MOBILE, FAX and etc.).
     */
    @Column(value="type_name")
    protected String typeName;


    /**
     * Time of last change in millis.
     */
    @Column(value="last_changed")
    protected long lastChanged;

    /**
     * The type is hidden or not.
     */
    @Column(value="hidden")
    protected boolean hidden;

    /**
     * When set, the next updateLastChanged call keeps the current lastChanged value.
     */
    @Ignore
    private boolean dontChangeLastUpdate = false;

    /**
     * Returns true only for ids above getCountStandardType(), which keeps the standard types from
     * being deleted. For PhoneType (14 standard), id 15 gives true and id 14 gives false. getId()
     * is unboxed here.
     */
    @Override
    public boolean delete() {
        return ((getId() > getCountStandardType()) ? true : false);
    }

    /**
     * Returns type lastChanged in millis.
     * @return lastChanged in millis
     */
    public long getLastChanged() {
        return lastChanged;
    }

    /**
     * Returns type name (HOME, MOBILE, FAX and etc.).
     * @return type name
     */
    public String getTypeName() {
        return typeName;
    }

    /**
     * Return the number of hidden types
     * @return count of hidden types
     */
    public abstract int getCountHiddenTypes();

    /**
     * Return the number of standard types
     * @return count
     */
    public abstract int getCountStandardType();

    /**
     * Inits contact type.
     * @param id - ID of type
     * @param globalId - global ID of type
     * @param typeName - name of type
     * @param lastUpdate - last update of type
     * @param hidden - hidden or not
     */
    protected void init(final Long id, final Long globalId, final String typeName, final long lastUpdate, final boolean hidden) {
        // Sets id and globalId before the type's own fields.
        init(id, globalId);
        this.typeName = checkStringNonNull(typeName);
        this.lastChanged = lastUpdate;
        this.hidden = hidden;
    }

    /**
     * Returns true if type is hidden, otherwise returns false.
     * @return true if type is hidden, otherwise returns false
     */
    public boolean isHidden() {
        return hidden;
    }

    /**
     * Stamps lastChanged before the row is stored.
     */
    @Override
    public boolean put() {
        updateLastChanged();
        return true;
    }

    /**
     * Sets the hidden status to this type
     * @param hidden - hidden status
     */
    public void setHidden(final boolean hidden) {
        this.hidden = hidden;
    }

    /**
     * Sets type name.
     * @param typeName - type name
     */
    public void setTypeName(final String typeName) {
        this.typeName = typeName;
    }

    /**
     * Writes the new stamp into values so the stored column matches the field.
     */
    @Override
    public boolean update(final ContentValues values) {
        updateLastChanged();
        values.put("last_changed", this.getLastChanged());
        return true;
    }


    /**
     * Updates the 'lastChanged' record
     */
    public void updateLastChanged() {
        // The flag is single-use and is cleared on every call. Only the first put or update after
        // updateLastChangedSetEarliest keeps the early value.
        if(!dontChangeLastUpdate) {
            this.lastChanged = System.currentTimeMillis();
        }
        dontChangeLastUpdate = false;
    }

    /**
     * Updates the 'lastChanged' record so it equals to the earliest date in history
     */
    public void updateLastChangedSetEarliest() {
        // A fixed early instant in the default time zone. The flag stops the next put or update
        // from overwriting it.
        this.lastChanged = new DateTime(2001, 1, 1, 0, 0).getMillis();
        dontChangeLastUpdate = true;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Written in this order: id, globalId, typeName, and hidden as 1 or 0. lastChanged is not
     * written. Type(Parcel) and AdditionalType(Parcel) read in this order.
     */
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeLong(this.id);
        dest.writeLong(this.globalId);
        dest.writeString(this.typeName);
        dest.writeInt(this.hidden ? 1 : 0);
    }

    /**
     * Any positive int read for the hidden flag counts as hidden. lastChanged starts at 0.
     */
    public Type(final Parcel in) { init(in.readLong(), in.readLong(), in.readString(), 0, (in.readInt() > 0 ? true : false)); }

    public Type() {
        init(null, null, null, 0, false);
    }

    public Type(final Long id, final Long globalId) {
        init(id, globalId, null, 0, false);
    }

    public Type(final Long id, final Long globalId, final String typeName) {
        init(id, globalId, typeName, 0, false);
    }

    public Type(final Long id, final Long globalId, final String typeName, final long lastUpdate) {
        init(id, globalId, typeName, lastUpdate, false);
    }

    public Type(final Long id, final Long globalId, final String typeName, final long lastUpdate, final boolean hidden) {
        init(id, globalId, typeName, lastUpdate, hidden);
    }


    public Type(final Long id, final Long globalId, final String typeName, final boolean hidden) {
        init(id, globalId, typeName, 0, hidden);
    }
}
