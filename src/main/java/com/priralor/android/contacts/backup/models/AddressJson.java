package com.priralor.android.contacts.backup.models;

import java.util.List;

/**
 * One address of a contact in a JSON backup: its type id, the five address parts and the
 * additional fields stored under it.
 */
public class AddressJson {
    public Long idType;
    public String address;
    public String city;
    public String state;
    public String postal;
    public String country;
    public List<AdditionalFieldJson> additionalFields;

    public AddressJson(long idType, String address, String city, String state, String postal,
                       String country, List<AdditionalFieldJson> additionalFields)
    {
        this.idType = idType;
        this.address = address;
        this.city = city;
        this.state = state;
        this.postal = postal;
        this.country = country;
        this.additionalFields = additionalFields;
    }
}
