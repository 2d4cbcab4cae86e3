package com.priralor.android.contacts.models.types;

import android.os.Parcel;

/**
 * Contact Address Type.
 *
 */
public class AddressType extends Type<AddressType> {

    public static final Creator<Type> CREATOR = new Creator<Type>() {

        @Override
        public Type createFromParcel(final Parcel parcel) {
            return new AddressType(parcel);
        }

        @Override
        public Type[] newArray(final int count) {
            return new Type[count];
        }

    };

    /**
     * Used by delete(). Ids 1 to 3 are standard and delete() returns false for them; from id 4 it
     * returns true. There are no hidden address types.
     */
    public static final int COUNT_HIDDEN_ADDRESS_TYPES = 0;    //if no hiidnen types then return 0
    public static final int COUNT_STANDARD_ADDRESS_TYPES = 3;

    /**
     * Constructor from Parcel.
     * @see Parcel
     * @param parcel - parcel for contact
     */
    public AddressType(final Parcel parcel) {
        // The parcel must begin with the four base fields written by Type.writeToParcel.
        super(parcel);
    }

    public AddressType() {
    }

    /**
     * Constructor for contact address type.
     * @param id - ID of type
     * @param globalId - global Id of type
     */
    public AddressType(final Long id, final Long globalId) {
       super(id, globalId);
    }

    /**
     * Constructor for contact address type.
     * @param id - ID of type
     * @param globalId - global Id of type
     * @param typeName - name of type
     */
    public AddressType(final Long id, final Long globalId, final String typeName) {
        super(id, globalId, typeName, false);
    }

    /**
     * Constructor for contact address type.
     * @param id - ID of type
     * @param globalId - global Id of type
     * @param typeName - name of type
     * @param hidden - is type hidden or not
     */
    public AddressType(final Long id, final Long globalId, final String typeName, final boolean hidden) {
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
        if (!(object instanceof AddressType)) {
            return false;
        }
        final AddressType type = (AddressType) object;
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
        return COUNT_HIDDEN_ADDRESS_TYPES;
    }

    @Override
    public int getCountStandardType() {
        return COUNT_STANDARD_ADDRESS_TYPES;
    }


    /**
     * The next put or update replaces this with the current time, unless
     * updateLastChangedSetEarliest was called just before.
     */
    public void setLastChanged(final long lastUpdate) {
        this.lastChanged = lastUpdate;
    }

}
