/*
 * Moshi adapters between a phone type and the shared type JSON, carrying only the id, global id
 * and type name.
 */
package com.priralor.android.contacts.backup.jsonadapters;

import com.priralor.android.contacts.backup.models.TypeJson;
import com.priralor.android.contacts.models.types.PhoneType;
import com.squareup.moshi.FromJson;
import com.squareup.moshi.ToJson;

public class PhoneTypeJsonAdapter {
    @FromJson
    PhoneType fromJson(TypeJson json) {
        PhoneType phoneType = new PhoneType(json.id, json.globalId, json.typeName);
        phoneType.setTypeName(json.typeName);

        return phoneType;
    }

    @ToJson
    TypeJson toJson(PhoneType phoneNumberCategory) {
        // Content type, parent id and parent section are written as null, matching the other
        // simple type adapters.
        return new TypeJson(phoneNumberCategory.getId(), phoneNumberCategory.getGlobalId(),
                phoneNumberCategory.getTypeName(), null, null, null);
    }
}
