package com.priralor.android.contacts.backup.jsonadapters;

import com.priralor.android.contacts.backup.models.TypeJson;
import com.priralor.android.contacts.models.types.AddressType;
import com.squareup.moshi.FromJson;
import com.squareup.moshi.ToJson;

public class AddressTypeJsonAdapter {
    @FromJson
    AddressType fromJson(TypeJson json) {
        return new AddressType(json.id, json.globalId, json.typeName);

    }

    /**
     * Only id, globalId and name are written; the content type, parent id and section slots stay
     * null.
     */
    @ToJson
    TypeJson toJson(AddressType addressType) {
        AddressType addressCategory = addressType;

        return new TypeJson(addressCategory.getId(), addressCategory.getGlobalId(), addressCategory.getTypeName(),
                null, null, null);
    }
}
