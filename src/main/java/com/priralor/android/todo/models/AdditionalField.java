/*
 * Describes one additional field attached to a task: the task id, the field type id and the text
 * value, with database column names given by Cupboard annotations. Every constructor, including
 * the Parcel one, goes through the private init, which sets the base ids and passes the value
 * through checkStringNonNull. Instances travel between Android components as Parcelables, so
 * writeToParcel and the Parcel constructor must keep the same field order.
 */
package com.priralor.android.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.priralor.android.essentialpim.EPIMGlobalObject;

import nl.qbusict.cupboard.annotation.Column;

/**
 * This class contain information about additionalField of ETask
 *
 */
@SuppressWarnings("UnusedDeclaration")
public class AdditionalField extends EPIMGlobalObject implements Parcelable {
    @Column("id_todo")
    private long idTodo;
    @Column("id_type")
    private long idType;
    @Column("value")
    private String value;

    public AdditionalField() {
        init(null, null, 0, 0, null);
    }

    public AdditionalField(Long id, Long globalId) {
        init(id, globalId, 0, 0, null);
    }

    public AdditionalField(Long id, Long globalId, long idTodo, long idType, String value) {
        init(id, globalId, idTodo, idType, value);
    }

    private void init(Long id, Long globalId, long idTodo, long idType, String value) {
        init(id, globalId);

        this.idTodo = idTodo;
        this.idType = idType;
        this.value = checkStringNonNull(value);
    }

    /**
     * Builds a fresh instance from the five fields instead of calling super.clone, so no
     * CloneNotSupportedException is actually raised here.
     */
    public Object clone() throws CloneNotSupportedException {
        return new AdditionalField(this.id, this.globalId, this.idTodo, this.idType, this.value);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // instanceof also accepts subclasses, so a subclass instance can compare equal when these
        // fields match.
        if (!(obj instanceof AdditionalField))
            return false;

        AdditionalField additionalField = (AdditionalField) obj;

        // Ids are compared only when both sides have one, so an unsaved field with a null id can
        // equal a stored one whose other fields match.
        if (additionalField.getId() != null && getId() != null) {
            if (additionalField.getId().longValue() != getId().longValue())
                return false;
        }

        if(additionalField.getGlobalId() != getGlobalId()){
            return false;
        }

        if(additionalField.getToDoID() != getToDoID()){
            return false;
        }

        if(additionalField.getTypeId() != getTypeId()){
            return false;
        }

        // A null value equals only another null value; otherwise String.equals decides.
        if(additionalField.getValue() == null ? getValue() != null : !additionalField.getValue().equals(getValue())){
            return false;
        }

        return true;
    }

    public long getToDoID() {
        return idTodo;
    }

    public long getTypeId() {
        return idType;
    }

    public String getValue() {
        return value;
    }

    public void setToDoID(long idTask) {
        idTodo = idTask;
    }

    public void setType(long idType) {
        this.idType = idType;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public static final Parcelable.Creator<AdditionalField> CREATOR = new Parcelable.Creator<AdditionalField>() {
        public AdditionalField createFromParcel(Parcel in) {
            return new AdditionalField(in);
        }

        public AdditionalField[] newArray(int size) {
            return new AdditionalField[size];
        }
    };

    /**
     * Reads id, globalId, idTodo, idType and value in exactly the order writeToParcel writes them;
     * reordering either side shifts every field.
     */
    public AdditionalField(Parcel in) {
        init(in.readLong(), in.readLong(), in.readLong(), in.readLong(), in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(globalId);
        dest.writeLong(idTodo);
        dest.writeLong(idType);
        dest.writeString(value);
    }
}
