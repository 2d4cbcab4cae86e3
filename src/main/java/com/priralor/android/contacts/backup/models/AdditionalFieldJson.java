/*
 * Carries one extra contact field as a type id and its text value.
 */
package com.priralor.android.contacts.backup.models;

public class AdditionalFieldJson {
    public Long idType;
    public String value;

    public AdditionalFieldJson(long idType, String value)
    {
        this.idType = idType;
        this.value = value;
    }
}
