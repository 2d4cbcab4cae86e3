/*
 * Models a user-defined additional-field type for tasks on top of the shared Type base, adding two
 * strings: the list of allowed values and the kind of field. Parceling writes the base Type data
 * first through super and then appends fieldValues and fieldType, and the Parcel constructor reads
 * them back in that same order. The hidden and standard type counts are both fixed at zero.
 */
package com.priralor.android.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.priralor.android.contacts.models.types.Type;

public class AdditionalFieldType extends Type<AdditionalFieldType> {
    /**
     * Defaults are an empty value list and type "0". Only the Parcel constructor assigns these fields.
     */
    private String fieldValues = "";
    private String fieldType = "0";

    public AdditionalFieldType() {
        super();
    }

    public AdditionalFieldType(Long id, Long globalId) {
        super(id, globalId);
    }

    public AdditionalFieldType(Long id, Long globalId, String typeName) {
        super(id, globalId, typeName);
    }

    public AdditionalFieldType(Long id, Long globalId, String typeName, long lastChanged) {
        super(id, globalId, typeName, lastChanged);
    }

    protected void init(Long id, Long globalId, String typeName, long lastChanged) {
        init(id, globalId);

        this.typeName = checkStringNonNull(typeName);
        this.lastChanged = lastChanged;
    }

    public String getFieldType() {
        return fieldType;
    }

    public String getFieldValues() {
        return fieldValues;
    }

    @Override
    public long getLastChanged() {
        return lastChanged;
    }

    @Override
    public int getCountHiddenTypes() {
        return 0;
    }

    @Override
    public int getCountStandardType() {
        return 0;
    }

    @Override
    public String getTypeName() {
        return typeName;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public void setFieldValues(String fieldValue) {
        this.fieldValues = fieldValue;
    }

    /**
     * The id can be assigned only once: if an id is already present, later calls are ignored, so
     * setId(5) followed by setId(9) leaves 5.
     */
    public void setId(long id) {
        if (this.id == null) {
            this.id = id;
        }
    }

    public void setLastChanged(Long lastChanged) {
        this.lastChanged = lastChanged;
    }

    @Override
    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    /**
     * Stamps the type with the current wall-clock time in milliseconds since the epoch.
     */
    @Override
    public void updateLastChanged() {
        this.lastChanged = System.currentTimeMillis();
    }

    /**
     * Declared over the base Type, so createFromParcel yields a Type that is actually an
     * AdditionalFieldType and newArray allocates a Type array.
     */
    public static final Parcelable.Creator<Type> CREATOR = new Parcelable.Creator<Type>() {
        public Type createFromParcel(Parcel in) {
            return new AdditionalFieldType(in);
        }

        public Type[] newArray(int size) {
            return new Type[size];
        }
    };

    /**
     * super(in) must consume the base fields before the two strings are read, mirroring the order
     * in writeToParcel.
     */
    public AdditionalFieldType(Parcel in) {
        super(in);
        fieldValues = in.readString();
        fieldType = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(fieldValues);
        dest.writeString(fieldType);
    }
}
