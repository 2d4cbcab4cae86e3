package com.priralor.android.contacts.models.types;

import android.os.Parcel;

import com.priralor.android.contacts.database.DBContactsHelper;

import nl.qbusict.cupboard.annotation.Column;

/**
 * Class for store additional type of contact into database.
 * @see Contact
 * @see Type
 *
 */

public class AdditionalType extends Type<AdditionalType> {

    /**
     * createFromParcel reads the fields in the order writeToParcel writes them.
     */
    public static final Creator<Type> CREATOR = new Creator<Type>() {

        @Override
        public Type createFromParcel(final Parcel parcel) {
            return new AdditionalType(parcel);
        }

        @Override
        public Type[] newArray(final int count) {
            return new Type[count];
        }

    };

    /**
     * Any string content.
     */
    public static final int TEXT_CONTENT = 0;

    /**
     * Date content.
     */
    public static final int DATE_CONTENT = 1;

    /**
     * Values stored in parentSection. SECTION_NONE (0) is what a null section becomes in init, and
     * resolveParentId leaves it alone.
     */
    public static final int SECTION_NONE = 0;
    public static final int SECTION_PHONE = 1;
    public static final int SECTION_INTERNET = 2;
    public static final int SECTION_ADDRESS = 3;
    public static final int SECTION_ADDITIONAL = 4;



    //standard types
    public static final int COUNT_STANDARD_ADDITIONAL_TYPES = 5;


    //Hidden standard type
    public static final int COUNT_HIDDEN_ADDITIONAL_TYPES = 2;

    /**
     * Content type of additional type.
     */
    @Column(value="content_type")
    private int contentType;

    /**
     * Parent section of additional type.
     * Must contains one of sections IDs:
     * SECTION_PHONE
     * SECTION_INTERNET
     * SECTION_ADDRESS
     * SECTION_ADDITIONAL
     * @see {@link PhoneType}
     * @see {@link InternetType}
     * @see {@link AddressType}
     * @see {@link AdditionalType}
     */
    @Column(value="parent_section")
    protected int parentSection;

    /**
     * Parent ID of this additional type. Depending on the parent section
     * may contain one of parents IDs:
     * {@link PhoneType}
     * {@link InternetType}
     * {@link AddressType}
     * {@link AdditionalType}
     */
    @Column(value="parent_id")
    protected long parentId;

    /**
     * Type's no-argument constructor has already run by now. This call also zeroes the content,
     * parent and section fields.
     */
    public AdditionalType() {
        init(null, null, null, 0, false, 0, 0L, 0);
    }

    public AdditionalType(final Long id, final Long globalId) {
        init(id, globalId, null, 0, false, 0, 0L, 0);
    }

    /**
     * lastUpdate is 0 and the type is not hidden.
     */
    public AdditionalType(final Long id, final Long globalId, final String typeName, final int contentType, final Long parentId,
            final Integer parentSection) {
        init(id, globalId, typeName, 0, false, contentType, parentId, parentSection);
    }

    /**
     * Additional type constructor.
     * @param id - ID of type
     * @param globalId - global ID of type
     * @param typeName - name of type
     * @param hidden - indicator or type is hidden
     * @param contentType - content type (TEXT_CONTENT or DATE_CONTENT)
     * @param parentId - parent ID (ID or address type, phone type, urls type or additional type)
     * @param parentSection - parent section (section ID in account model)
     */
    public AdditionalType(final Long id, final Long globalId, final String typeName, final boolean hidden, final int contentType,
            final Long parentId, final Integer parentSection) {
        init(id, globalId, typeName, 0, hidden, contentType, parentId, parentSection);
    }

    /**
     * Inits additional type.
     * @param id - ID of type
     * @param globalId - global ID of type
     * @param typeName - name of type
     * @param lastUpdate - time of last change of type
     * @param hidden - indicator or type is hidden
     * @param contentType - content type (TEXT_CONTENT or DATE_CONTENT)
     * @param parentId - parent ID (ID or address type, phone type, urls type or additional type)
     * @param parentSection - parent section (section ID in account model)
     */
    protected void init(final Long id, final Long globalId, final String typeName, final long lastUpdate,
            final boolean hidden, final int contentType, final Long parentId, final Integer parentSection) {
        // Base fields are set first. The parent and content fields below are specific to this
        // class.
        super.init(id, globalId, typeName, lastUpdate, hidden);
        // A null parentId or parentSection becomes 0, so the primitive columns never receive null.
        if (parentId != null) {
            this.parentId = parentId;
        } else {
            this.parentId = 0;
        }

        if (parentSection != null) {
            this.parentSection = parentSection;
        } else {
            this.parentSection = 0;
        }
        this.contentType = contentType;
    }

    /**
     * Constructor from Parcel.
     * @param parcel - to parcel for contact type
     */
    public AdditionalType(final Parcel parcel) {
        // The read order must match writeToParcel: id, globalId, name, hidden flag, then
        // contentType, parentId, parentSection. Any positive int counts as hidden. lastChanged is
        // not parceled and comes back as 0.
        init(parcel.readLong(), parcel.readLong(), parcel.readString(), 0, parcel.readInt() > 0,
                parcel.readInt(), parcel.readLong(), parcel.readInt());
    }

    /**
     * IDs are compared only when both sides have one. An object without an id can therefore equal
     * a stored one if every other field matches.
     */
    @Override
    public boolean equals(final Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof AdditionalType)) {
            return false;
        }
        final AdditionalType type = (AdditionalType) object;
        if (type.getId() != null && this.getId() != null && type.getId().longValue() != this.getId().longValue()) {
            return false;
        }
        if (type.getGlobalId() != this.getGlobalId()) {
            return false;
        }
        if (!type.getTypeName().equals(this.getTypeName())) {
            return false;
        }
        if (type.isHidden() != this.isHidden()) {
            return false;
        }

        if (type.getContentType() != this.getContentType()) {
            return false;
        }
        if (type.getParentSection() != this.getParentSection()) {
            return false;
        }
        if (type.getParentId() != this.getParentId()) {
            return false;
        }
        return true;
    }

    /**
     * Returns content type of additional type.
     * @return content type of additional type
     */
    public int getContentType() {
        return contentType;
    }


    @Override
    public int getCountHiddenTypes() {
        return COUNT_HIDDEN_ADDITIONAL_TYPES;
    }

    @Override
    public int getCountStandardType() {
        return COUNT_STANDARD_ADDITIONAL_TYPES;
    }


    /**
     * Returns parent ID of additional type.
     * @return parent ID of additional type
     */
    public long getParentId() {
        return parentId;
    }

    /**
     * Returns parent section of additional type.
     * @return parent section of additional type
     */
    public int getParentSection() {
        return parentSection;
    }

    /**
     * Only a positive parentId in one of the four known sections goes through resolveGlobalId,
     * using that section's type class. Zero, negative ids and SECTION_NONE stay as they are. Each
     * branch requests the writable database.
     */
    public void resolveParentId(DBContactsHelper databaseHelper) {
        if(this.parentId > 0) {
            if(this.parentSection == SECTION_ADDRESS) {
                this.parentId = databaseHelper.resolveGlobalId(this.parentId, AddressType.class, databaseHelper.getWritableDatabase());
            } else if(this.parentSection == SECTION_PHONE) {
                this.parentId = databaseHelper.resolveGlobalId(this.parentId, PhoneType.class, databaseHelper.getWritableDatabase());
            } else if(this.parentSection == SECTION_INTERNET) {
                this.parentId = databaseHelper.resolveGlobalId(this.parentId, InternetType.class, databaseHelper.getWritableDatabase());
            } else if(this.parentSection == SECTION_ADDITIONAL) {
                this.parentId = databaseHelper.resolveGlobalId(this.parentId, AdditionalType.class, databaseHelper.getWritableDatabase());
            }
        }
    }

    /**
     * Sets content type of additional type.
     * @param contentType - content type of additional type
     */
    public void setContentType(final int contentType) {
        this.contentType = contentType;
    }

    /**
     * Sets last changes time for additional type.
     * @param lastUpdate - last contact change time in millis
     */
    public void setLastChanged(final long lastUpdate) {
        // The value lasts only until the next put or update, which stamp the current time. The
        // exception is a put or update that directly follows updateLastChangedSetEarliest.
        this.lastChanged = lastUpdate;
    }

    /**
     * Sets parent ID of additional type.
     * @param parentId - parent ID of additional type
     */
    public void setParentId(final long parentId) {
        this.parentId = parentId;
    }

    /**
     * Sets parent section of additional type.
     * @param parentSection - parent section of additional type
     */
    public void setParentSection(final int parentSection) {
        this.parentSection = parentSection;
    }

    /**
     * The extra fields follow the base ones, and the parcel constructor reads them in exactly this
     * order.
     */
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(contentType);
        dest.writeLong(parentId);
        dest.writeInt(parentSection);
    }
}
