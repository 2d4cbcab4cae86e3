/*
 * Models one phone number of a contact as a database row and as an Android Parcel. All
 * constructors go through the private init, which links the number to a contact and a phone type
 * and stores the number text through checkStringNonNull. The class has two comparisons: equals for
 * full identity and identicalForMerge for spotting the same number on another contact. The two
 * default flags mark the number used for calls or for SMS.
 */
package com.priralor.android.contacts.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.priralor.android.essentialpim.EPIMBaseObject;

import nl.qbusict.cupboard.annotation.Column;

public class PhoneNumber extends EPIMBaseObject implements Parcelable
{
    @Column("id_contact")
    private long idContact;

    @Column("id_type")
    private long idType;

    @Column("phone")
    private String phone;

    @Column("default_for_call")
    private boolean isDefaultForCall;

    @Column("default_for_sms")
    private boolean isDefaultForSMS;

    public PhoneNumber()
    {
        this.init(null, 0, 0, null, false, false);
    }

    public PhoneNumber(Long id)
    {
        this.init(id, 0, 0, null, false, false);
    }

    public PhoneNumber(Long id, long contactID, long typeID, String phone)
    {
        this.init(id, contactID, typeID, phone, false, false);
    }

    public PhoneNumber(Long id, long contactID, long typeID, String phone, boolean isDefaultForCall, boolean isDefaultForSMS)
    {
        this.init(id, contactID, typeID, phone, isDefaultForCall, isDefaultForSMS);
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        // Copies every field, including both default flags, into a new instance.
        return new PhoneNumber(id, idContact, idType, phone, isDefaultForCall, isDefaultForSMS);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (!(obj instanceof PhoneNumber))
            return false;

        PhoneNumber newPhoneNumber = (PhoneNumber) obj;

        // The ids are compared only when both are set, so an unsaved copy can equal its stored
        // row.
        if ((newPhoneNumber.getId() != null) && (this.getId() != null)) {
            if (newPhoneNumber.getId().longValue() != this.getId().longValue())
                return false;
        }

        if (newPhoneNumber.getContactID() != this.getContactID())
            return false;

        if (newPhoneNumber.getTypeId() != this.getTypeId())
            return false;

        // The default-for-call and default-for-SMS flags are not compared, so two numbers that
        // differ only in those flags are equal.
        if (!newPhoneNumber.getPhoneNumber().equals(this.getPhoneNumber()))
            return false;


        return true;
    }

    public long getContactID()
    {
        return this.idContact;
    }

    public String getPhoneNumber()
    {
        return this.phone;
    }

    public long getTypeId()
    {
        return this.idType;
    }
    
    /**
     * Ignores id and owning contact and looks only at type and number text. For example, a mobile
     * "123" on one contact matches a mobile "123" on another, but not a home "123".
     */
    public boolean identicalForMerge(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof PhoneNumber))
            return false;

        PhoneNumber newPhoneNumber = (PhoneNumber)obj;

        if (newPhoneNumber.getTypeId() != this.getTypeId())
            return false;

        if (!newPhoneNumber.getPhoneNumber().equals(this.getPhoneNumber()))
            return false;

        return true;
    }

    public boolean isDefaultForCall()
    {
        return isDefaultForCall;
    }

    public boolean isDefaultForSMS()
    {
        return isDefaultForSMS;
    }

    private void init(Long id, long contactID, long typeID, String phone, boolean isDefaultForCall, boolean isDefaultForSMS) {
        this.init(id);
        this.idContact = contactID;
        this.idType = typeID;
        this.phone = checkStringNonNull(phone);
        this.isDefaultForCall = isDefaultForCall;
        this.isDefaultForSMS = isDefaultForSMS;
    }

    public void setContactID(long newContactID)
    {
        idContact = newContactID;
    }

    public void setIsDefaultForCall(boolean defaultForCall)
    {
        isDefaultForCall = defaultForCall;
    }

    public void setIsDefaultForSMS(boolean defaultForSMS)
    {
        isDefaultForSMS = defaultForSMS;
    }

    public void setPhoneNumber(String newPhone)
    {
        // Assigns directly, unlike init, which passes the number through checkStringNonNull.
        phone = newPhone;
    }

    public void setType(long newTypeID)
    {
        idType = newTypeID;
    }
    
    /**
     * Returns the phone number string of this PhoneNumber as its String representation.
     */
    @Override
    public String toString()
    {
        // Gives an empty string when the number is null or empty, otherwise the number text
        // itself.
        String result = "";
        if (!TextUtils.isEmpty(this.phone)) {
            result += this.phone;
        }
        return result;
    }

    //region parcelable
    public PhoneNumber(Parcel in){
        // Java evaluates arguments left to right, so the reads run in the same order writeToParcel
        // used: id, contact, type, number, then the two flags as ints where 1 means true.
        this.init(in.readLong(), in.readLong(), in.readLong(), in.readString(), in.readInt() == 1, in.readInt() == 1);
    }

    public static final Creator<PhoneNumber> CREATOR = new Creator<PhoneNumber>()
    {
        @Override
        public PhoneNumber createFromParcel(Parcel in)
        {
            return new PhoneNumber(in);
        }

        @Override
        public PhoneNumber[] newArray(int size)
        {
            return new PhoneNumber[size];
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int i)
    {
        parcel.writeLong(id);
        parcel.writeLong(idContact);
        parcel.writeLong(idType);
        parcel.writeString(phone);
        parcel.writeInt(isDefaultForCall ? 1 : 0);
        parcel.writeInt(isDefaultForSMS ? 1 : 0);
    }
    //endregion
}
