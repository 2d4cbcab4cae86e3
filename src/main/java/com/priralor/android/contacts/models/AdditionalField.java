/*
 * Models one extra contact value tagged with a contact id and a type id, mapped to the id_contact,
 * id_type and value columns. Construction always goes through init, which sets the base id and
 * passes the value through checkStringNonNull. The same four values travel through a Parcel in a
 * fixed order and are rebuilt by CREATOR. isDate checks whether the value reads as a yyyy-MM-dd
 * date.
 */
package com.priralor.android.contacts.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.priralor.android.essentialpim.EPIMBaseObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import nl.qbusict.cupboard.annotation.Column;

/**
 * Represent one additional field.
 */
public class AdditionalField extends EPIMBaseObject implements Parcelable {

    /**
     * Shared by every instance; isDate works on a clone so it can switch off leniency without
     * changing this shared formatter.
     */
    protected static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    @Column("id_contact")
    protected long idContact;
    @Column("id_type")
    protected long idType;
    @Column("value")
    protected String value;

    public AdditionalField() {
        this.init(null, 0, 0, null);
    }

    public AdditionalField(Parcel source) {
        this.init(source.readLong(), source.readLong(), source.readLong(), source.readString());
    }

    public AdditionalField(Long id, long contactId, long typeId, String value) {
        this.init(id, contactId, typeId, value);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return new AdditionalField(this.id, this.idContact, this.idType, this.value);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Ids are compared only when both sides have one, so an unsaved field with no id can equal a
     * stored one with the same contact, type and value. Types are compared through getTypeId, so
     * stored types 0 and 1 both read as 1 and match.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object) return true;

        if (!(object instanceof AdditionalField)) return false;

        AdditionalField field = (AdditionalField) object;

        if (field.getId() != null && this.getId() != null) {
            if (field.getId().longValue() != this.getId().longValue()) {
                return false;
            }
        }

        if (field.getContactID() != this.getContactID()) return false;

        if (field.getTypeId() != this.getTypeId()) return false;

        if (!field.getValue().equals(this.getValue())) return false;

        return true;
    }

    public long getContactID() {
        return idContact;
    }

    public long getTypeId() {
        // non-positive types fall back to type 1
        if (idType <= 0) {
            return 1;
        }
        return idType;
    }

    public String getValue() {
        return value;
    }

    protected void init(Long id, long contactId, long typeId, String value) {
        init(id);
        this.idContact = contactId;
        this.idType = typeId;
        this.value = checkStringNonNull(value);
    }

    /**
     * A date without a year, written as --MM-dd, gets the leap year 0004 first: --03-15 is checked as
     * 0004-03-15. Trailing text after a valid date still returns true, since parse(String) only
     * needs the start to match.
     */
    public boolean isDate() {
        String strDate = value;
        if (value.contains("--")) {
            strDate = value.replace("--", "0004-");
        }

        try {
            // Cloning leaves the shared formatter's lenient setting untouched; with leniency off,
            // 0004-02-30 fails instead of rolling over to 0004-03-01.
            SimpleDateFormat strictFormat = (SimpleDateFormat) dateFormat.clone();
            strictFormat.setLenient(false);
            strictFormat.parse(strDate);
            return true;

        } catch (ParseException ex) {
            return false;
        }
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
        // Write order must match the Parcel constructor's read order: id, contact, type, value.
        dest.writeLong(id);
        dest.writeLong(idContact);
        dest.writeLong(idType);
        dest.writeString(value);
    }

    public static final Parcelable.Creator<AdditionalField> CREATOR = new Parcelable.Creator<AdditionalField>() {
        public AdditionalField createFromParcel(Parcel in) {
            return new AdditionalField(in);
        }

        public AdditionalField[] newArray(int size) {
            return new AdditionalField[size];
        }

    };
}
