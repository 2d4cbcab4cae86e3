/*
 * Moshi adapters converting an additional field to and from backup JSON that holds only its type
 * id and value.
 */
package com.priralor.android.contacts.backup.jsonadapters;

import com.priralor.android.contacts.backup.models.AdditionalFieldJson;
import com.priralor.android.contacts.models.AdditionalField;
import com.squareup.moshi.FromJson;
import com.squareup.moshi.ToJson;

public class AdditionalFieldJsonAdapter {
    @FromJson
    AdditionalField fromJson(AdditionalFieldJson json) {
        // The first two constructor arguments are null and 0, since the JSON stores neither.
        return new AdditionalField(null, 0, json.idType, json.value);
    }

    @ToJson
    AdditionalFieldJson toJson(AdditionalField field) {
        return new AdditionalFieldJson(field.getTypeId(), field.getValue());
    }
}
