/*
 * Named type for additional password fields, built on the shared Type base and recreated from
 * Android parcels through CREATOR.
 */
package com.priralor.android.passwords.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.priralor.android.contacts.models.types.Type;

@SuppressWarnings({"unused", "WeakerAccess"})
public class AdditionalFieldType extends Type<AdditionalFieldType> {

    // Typed to the Type base, so newArray returns a Type[] rather than an AdditionalFieldType[].
    public static final Parcelable.Creator<Type> CREATOR = new Parcelable.Creator<Type>() {

        @Override
        public Type createFromParcel(Parcel parcel) {
            return new AdditionalFieldType(parcel);
        }

        @Override
        public Type[] newArray(int size) {
            return new Type[size];
        }
    };

    public AdditionalFieldType() {
        super();
    }

    public AdditionalFieldType(Parcel parcel) {
        super(parcel);
    }

    public AdditionalFieldType(Long id, Long globalId) {
        super(id, globalId);
    }

    public AdditionalFieldType(Long id, Long globalId, String fieldName) {
        super(id, globalId, fieldName);
    }

    // Zero here and in getCountStandardType: this type kind declares no hidden or standard
    // entries.
    @Override
    public int getCountHiddenTypes() {
        return 0;
    }

    @Override
    public int getCountStandardType() {
        return 0;
    }

    @Override
    public long getLastChanged() {
        return lastChanged;
    }

    @Override
    public String getTypeName() {
        return typeName;
    }

    // Sets the inherited typeName and lastChanged. The name passes through checkStringNonNull,
    // while setTypeName stores it as given.
    protected void init(Long id, Long globalId, String typeName, long lastChanged) {
        init(id, globalId);
        this.typeName = checkStringNonNull(typeName);
        this.lastChanged = lastChanged;
    }

    @Override
    public void setTypeName(String fieldName) {
        typeName = fieldName;
    }

    @Override
    public void updateLastChanged() {
        this.lastChanged = System.currentTimeMillis();
    }

}
