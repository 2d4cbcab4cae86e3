/*
 * Pairs a type id with a text value for one internet field of a contact.
 */
package com.priralor.android.contacts.backup.models;

public class InternetFieldJson {
    public Long idType;
    public String value;

    public InternetFieldJson(Long idType, String value)
    {
        this.idType = idType;
        this.value = value;
    }
}
