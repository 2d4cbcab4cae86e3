package com.priralor.android.contacts.models.types;

import android.os.Parcel;

/**
 * Contact Phone Type.
 *
 */
public class PhoneType extends Type<PhoneType> {
    public static final Creator<Type> CREATOR = new Creator<Type>() {

        @Override
        public Type createFromParcel(final Parcel parcel) {
            return new PhoneType(parcel);
        }

        @Override
        public Type[] newArray(final int count) {
            return new Type[count];
        }

    };

    /**
     * Used by delete(). Ids 1 to 14 are standard and delete() returns false for them; from id 15
     * it returns true.
     */
    public static final int COUNT_HIDDEN_PHONE_TYPES = 1;
    public static final int COUNT_STANDARD_PHONE_TYPES = 14;

    /**
     * Constructor from Parcel.
     * @see Parcel
     * @param parcel - parcel for contact
     */
    public PhoneType(final Parcel parcel) {
        // The parcel must begin with the four base fields written by Type.writeToParcel.
        super(parcel);
    }

    public PhoneType() {
        super();
    }

    /**
     * Contact Phone Type.
     * @param id - type ID
     * @param globalId - global ID
     */
    public PhoneType(final Long id, final Long globalId) {
        super(id, globalId);
    }

    /**
     * Contact Phone Type.
     * @param id - type ID
     * @param globalId - global ID
     * @param typeName - type name (HOME, MOBILE, FAX and etc.)
     */
    public PhoneType(final Long id, final Long globalId, final String typeName) {
       super(id, globalId, typeName);
    }

    /**
     * Contact Phone Type.
     * @param id - type ID
     * @param globalId - global ID
     * @param typeName - type name (HOME, MOBILE, FAX and etc.)
     * @param hidden - hidden or not
     */
    public PhoneType(final Long id, final Long globalId, final String typeName, final boolean hidden) {
        super(id, globalId, typeName, hidden);
    }

    /**
     * Ids are compared only when both are non-null. The global id, name and hidden flag must
     * match.
     */
    @Override
    public boolean equals(final Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof PhoneType)) {
            return false;
        }
        final PhoneType type = (PhoneType) object;
        if (type.getId() != null && this.getId() != null && type.getId().longValue() != this.getId().longValue()) {
            return false;
        }
        if (type.getGlobalId() != this.getGlobalId()) {
            return false;
        }
        if (!type.getTypeName().equals(this.getTypeName())) {
            return false;
        }
        if(type.isHidden() != this.isHidden()) {
            return false;
        }
        return true;
    }

    @Override
    public int getCountHiddenTypes() {
        return COUNT_HIDDEN_PHONE_TYPES;
    }

    @Override
    public int getCountStandardType() {
        return COUNT_STANDARD_PHONE_TYPES;
    }


    /**
     * The next put or update replaces this with the current time, unless
     * updateLastChangedSetEarliest was called just before.
     */
    public void setLastChanged(final long lastUpdate) {
        this.lastChanged = lastUpdate;
    }
}
