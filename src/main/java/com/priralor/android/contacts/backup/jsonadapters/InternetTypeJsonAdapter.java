/*
 * Moshi adapters between an internet type and the shared type JSON, keeping only the id, global id
 * and type name.
 */
package com.priralor.android.contacts.backup.jsonadapters;

import com.priralor.android.contacts.backup.models.TypeJson;
import com.priralor.android.contacts.models.types.InternetType;
import com.squareup.moshi.FromJson;
import com.squareup.moshi.ToJson;

public class InternetTypeJsonAdapter {
    @FromJson
    InternetType fromJson(TypeJson json) {
        return new InternetType(json.id, json.globalId, json.typeName);

    }

    @ToJson
    TypeJson toJson(InternetType internetCategory) {
        InternetType phoneNumberCategory = internetCategory;

        // The three trailing fields, content type, parent id and parent section, are always
        // written as null for internet types.
        return new TypeJson(phoneNumberCategory.getId(), phoneNumberCategory.getGlobalId(),
                phoneNumberCategory.getTypeName(), null, null, null);
    }
}
