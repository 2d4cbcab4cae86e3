/*
 * Persisted record holding one extra string value for a password entry, tagged with a type id,
 * with each field mapped to its table column by @Column.
 */
package com.priralor.android.passwords.models;

import com.priralor.android.essentialpim.EPIMGlobalObject;

import nl.qbusict.cupboard.annotation.Column;

@SuppressWarnings({"unused", "WeakerAccess"})
public class AdditionalField extends EPIMGlobalObject {

    @Column("id_password")
    private long idPassword;
    @Column("id_type")
    private long idType;
    @Column("value")
    private String value;

    public AdditionalField() {
        super();
        init(null, null, 0, 0, null);
    }

    public AdditionalField(Long id, Long globalID) {
        super();
        init(id, globalID, 0, 0, null);
    }

    public AdditionalField(Long id, Long globalID, long passwordID, long typeID, String value) {
        super();
        init(id, globalID, passwordID, typeID, value);
    }

    // Every constructor ends here. The ids go to the base init, and the value passes through
    // checkStringNonNull, which setValue does not.
    private void init(Long id, Long globalID, long passwordID, long typeID, String value) {
        init(id, globalID);
        idPassword = passwordID;
        idType = typeID;
        this.value = checkStringNonNull(value);
    }

    // Builds a new instance through the full constructor, copying the ids as well as the data.
    @Override
    public Object clone() {
        return new AdditionalField(getId(), getGlobalId(), idPassword, idType, value);
    }

    // Local ids are compared only when both are set, so an unsaved copy can equal its stored
    // original. Global id, password id, type id and value must all match.
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AdditionalField)) return false;

        AdditionalField additionalField = (AdditionalField) o;

        if (additionalField.getId() != null && getId() != null) {
            if (additionalField.getId().longValue() != getId().longValue()) {
                return false;
            }
        }

        if (additionalField.getGlobalId() != getGlobalId()) {
            return false;
        }

        if (additionalField.getPasswordID() != getPasswordID()) {
            return false;
        }

        if (additionalField.getTypeId() != getTypeId()) {
            return false;
        }

        if (!additionalField.getValue().equals(getValue())) {
            return false;
        }

        return true;
    }

    public long getPasswordID() {
        return idPassword;
    }

    public long getTypeId() {
        return idType;
    }

    public String getValue() {
        return value;
    }

    public void setPasswordID(long passwordID) {
        this.idPassword = passwordID;
    }

    public void setType(long typeID) {
        this.idType = typeID;
    }

    public void setValue(String value) {
        this.value = value;
    }

}
