/*
 * Models one internet entry of a contact, a value with a contact id and a type id, mapped to the
 * value, id_contact and id_type columns. All constructors go through the private init, which sets
 * the base id and passes the value through checkStringNonNull. The four values are parcelled in a
 * fixed order and rebuilt through CREATOR. Unlike AdditionalField, getTypeId returns the stored
 * type unchanged.
 */
package com.priralor.android.contacts.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.priralor.android.essentialpim.EPIMBaseObject;

import nl.qbusict.cupboard.annotation.Column;

/**
 * Represent one internet field.
 *
 */
public class InternetField extends EPIMBaseObject implements Parcelable {

    @Column("value")
    private String value;
    @Column("id_contact")
    private long idContact;
    @Column("id_type")
    private long idType;

    public InternetField() {
        init(null, 0, 0, null);
    }

    public InternetField(Long id) {
        init(id, 0, 0, null);
    }

    public InternetField(Long id, long contactId, long typeId, String value) {
        init(id, contactId, typeId, value);
    }

    public InternetField(Parcel source) {
        init(source.readLong(), source.readLong(), source.readLong(), source.readString());
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return new InternetField(this.id, this.idContact, this.idType, this.value);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Ids take part only when both sides have one, so an unsaved entry equals a stored one with
     * the same contact, type and value. Types are compared as stored, so 0 and 1 differ here.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object) return true;

        if (!(object instanceof InternetField)) return false;
        InternetField internetField = (InternetField) object;

        if (internetField.getId() != null && this.getId() != null) {
            if (internetField.getId().longValue() != this.getId().longValue()) {
                return false;
            }
        }

        if (internetField.getContactID() != this.getContactID()) return false;

        if (internetField.getTypeId() != this.getTypeId()) return false;

        if (!internetField.getValue().equals(this.getValue())) return false;

        return true;
    }

    public long getContactID() {
        return idContact;
    }

    /**
     * Returned as stored with no fallback; ContactContainer.hasEmailAddresses tests this value
     * against its list of e-mail types.
     */
    public long getTypeId() {
        return idType;
    }

    public String getValue() {
        return value;
    }

    private void init(Long id, long contactId, long typeId, String value) {
        init(id);
        this.idContact = contactId;
        this.idType = typeId;
        this.value = checkStringNonNull(value);
    }

    public void setContactID(long idcontact) {
        idContact = idcontact;
    }

    public void setType(long idtype) {
        idType = idtype;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // Null and empty values both print as "".
        return TextUtils.isEmpty(this.value) ? "" : "" + this.value;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match the Parcel constructor's reads: id, contact, type, value.
        dest.writeLong(id);
        dest.writeLong(idContact);
        dest.writeLong(idType);
        dest.writeString(value);
    }

    /**
     * createFromParcel delegates to the Parcel constructor; newArray gives the platform a typed
     * array of the requested size.
     */
    public static final Parcelable.Creator<InternetField> CREATOR = new Parcelable.Creator<InternetField>() {

        public InternetField createFromParcel(Parcel in) {
            return new InternetField(in);
        }

        public InternetField[] newArray(int size) {
            return new InternetField[size];
        }

    };
}
