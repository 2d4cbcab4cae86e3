/*
 * Holds one extra task field for backup as a type id paired with its text value.
 */
package com.priralor.android.todo.backup.models;

public class AdditionalFieldJson {
    public Long idType;
    public String value;

    public AdditionalFieldJson(long idType, String value) {
        this.idType = idType;
        this.value = value;
    }
}
