/*
 * Extends the additional-field model with the id of the address the field belongs to, stored in
 * the id_address column. Every constructor funnels into the five-argument init, which sets the
 * four inherited values through the parent init and then the address id. writeToParcel writes the
 * same five values in the order the Parcel constructor reads them back.
 */
package com.priralor.android.contacts.models;

import android.os.Parcel;
import android.os.Parcelable;

import nl.qbusict.cupboard.annotation.Column;

/**
 * Represent one additional field that belongs to an address.
 */
public class AdditionalAddressField extends AdditionalField implements Parcelable {
    @Column("id_address")
    private long idAddress;

    /**
     * Rebuilds instances through the Parcel constructor, so the read order there must stay in step
     * with writeToParcel.
     */
    public static final Parcelable.Creator<AdditionalAddressField> CREATOR = new Parcelable.Creator<AdditionalAddressField>() {
        @Override
        public AdditionalAddressField createFromParcel(Parcel source) {
            return new AdditionalAddressField(source);
        }

        @Override
        public AdditionalAddressField[] newArray(int size) {
            return new AdditionalAddressField[size];
        }
    };

    public AdditionalAddressField() {
        init(null, 0, 0, null, 0);
    }

    /**
     * The implicit parent constructor first sets defaults; the reads below then overwrite them in
     * written order: id, contact, type, value, address.
     */
    public AdditionalAddressField(Parcel source) {
        init(source.readLong(), source.readLong(), source.readLong(), source.readString(), source.readLong());
    }

    public AdditionalAddressField(Long id) {
        init(id, 0, 0, null, 0);
    }

    public AdditionalAddressField(Long id, long contactId, long typeId, String value, long addressId) {
        init(id, contactId, typeId, value, addressId);
    }

    public long getIdAddress() {
        return idAddress;
    }

    protected void init(Long id, long contactId, long typeId, String value, long addressId) {
        super.init(id, contactId, typeId, value);
        idAddress = addressId;
    }

    public void setIdAddress(long idAddress) {
        this.idAddress = idAddress;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(idContact);
        dest.writeLong(idType);
        dest.writeString(value);
        dest.writeLong(idAddress);
    }
}
