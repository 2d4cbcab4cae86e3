package com.priralor.android.contacts.models.types;

import android.os.Parcel;

/**
 * Contact Internet Type.
 *
 */
public class InternetType extends Type<InternetType> {

    public static final Creator<Type> CREATOR = new Creator<Type>() {

        @Override
        public Type createFromParcel(final Parcel parcel) {
            return new InternetType(parcel);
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
    public static final int COUNT_HIDDEN_INTERNET_TYPES = 6;
    public static final int COUNT_STANDARD_INTERNET_TYPES = 14;

    /**
     * Constructor from Parcel.
     * @see Parcel
     * @param parcel - parcel for contact internet type
     */
    public InternetType(final Parcel parcel) {
        // The parcel must begin with the four base fields written by Type.writeToParcel.
        super(parcel);
    }

    public InternetType() {
    }

    /**
     * Constructor for contact Internet type.
     * @param id - ID of type
     * @param globalId - global Id of type
     */
    public InternetType(final Long id, final Long globalId) {
       super(id, globalId);
    }

    /**
     * Constructor for contact Internet type.
     * @param id - ID of type
     * @param globalId - global Id of type
     * @param typeName - name of internet type
     */
    public InternetType(final Long id, final Long globalId, final String typeName) {
        super(id, globalId, typeName);
    }

    /**
     * Constructor for contact Internet type.
     * @param id - ID of type
     * @param globalId - global Id of type
     * @param typeName - name of internet type
     * @param hidden - hidden or not
     */
    public InternetType(final Long id, final Long globalId, final String typeName, final boolean hidden) {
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
        if (!(object instanceof InternetType)) {
            return false;
        }
        final InternetType type = (InternetType) object;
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
        return COUNT_HIDDEN_INTERNET_TYPES;
    }

    @Override
    public int getCountStandardType() {
        return COUNT_STANDARD_INTERNET_TYPES;
    }


    /**
     * The next put or update replaces this with the current time, unless
     * updateLastChangedSetEarliest was called just before.
     */
    public void setLastChanged(final long lastUpdate) {
        this.lastChanged = lastUpdate;
    }

}
