/*
 * Moshi adapters converting an address and its nested additional address fields to and from backup
 * JSON. fromJson builds each nested field itself. toJson hands each one to
 * AdditionalFieldJsonAdapter.toJson, which accepts it as an AdditionalField and keeps only the
 * type id and value.
 */
package com.priralor.android.contacts.backup.jsonadapters;

import com.priralor.android.contacts.backup.models.AdditionalFieldJson;
import com.priralor.android.contacts.backup.models.AddressJson;
import com.priralor.android.contacts.models.AdditionalAddressField;
import com.priralor.android.contacts.models.AdditionalField;
import com.priralor.android.contacts.models.Address;
import com.squareup.moshi.FromJson;
import com.squareup.moshi.ToJson;

import java.util.ArrayList;
import java.util.List;

public class AddressJsonAdapter {
    @FromJson
    Address fromJson(AddressJson json) {
        List<AdditionalAddressField> additionalFieldList = new ArrayList<>();
        // A missing additionalFields list throws NullPointerException here. An empty list yields
        // an address with no extra fields.
        for (AdditionalFieldJson additionalFieldJson : json.additionalFields) {
            // Each nested field gets null and 0 as its leading arguments and 0 as its last,
            // because the JSON holds only the type id and value.
            additionalFieldList.add(new AdditionalAddressField(null, 0, additionalFieldJson.idType, additionalFieldJson.value, 0));
        }
        Address address = new Address(null, 0, json.idType, json.address, json.city, json.state, json.postal, json.country);
        // The Address constructor called here takes no field list, so the nested fields are
        // attached afterwards.
        address.setAdditionalAddressFieldList(additionalFieldList);
        return address;
    }

    @ToJson
    AddressJson toJson(Address address) {
        List<AdditionalFieldJson> additionalFieldsList = new ArrayList<>();
        // The size check only skips creating the delegate adapter. An empty list still writes an
        // empty additionalFields array.
        if (address.getAdditionalAddressFieldList().size() > 0) {
            AdditionalFieldJsonAdapter additionalFieldJsonAdapter = new AdditionalFieldJsonAdapter();
            for (AdditionalField additionalField : address.getAdditionalAddressFieldList()) {
                additionalFieldsList.add(additionalFieldJsonAdapter.toJson(additionalField));
            }
        }

        return new AddressJson(address.getTypeId(), address.getAddress(), address.getCity(), address.getState(),
                address.getPostal(), address.getCountry(), additionalFieldsList);
    }
}
