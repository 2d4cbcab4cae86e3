/*
 * Moshi adapters converting an internet field to and from backup JSON that holds just its type id
 * and value.
 */
package com.priralor.android.contacts.backup.jsonadapters;

import com.priralor.android.contacts.backup.models.InternetFieldJson;
import com.priralor.android.contacts.models.InternetField;
import com.squareup.moshi.FromJson;
import com.squareup.moshi.ToJson;

public class InternetFieldJsonAdapter {
    @FromJson
    InternetField fromJson(InternetFieldJson json) {
        // The first two constructor arguments are null and 0 because the JSON does not store them.
        return new InternetField(null, 0, json.idType, json.value);
    }

    @ToJson
    InternetFieldJson toJson(InternetField internetField) {
        return new InternetFieldJson(internetField.getTypeId(), internetField.getValue());
    }
}
