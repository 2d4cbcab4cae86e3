/*
 * Moshi adapter that converts a task's additional field to and from its backup JSON form, keeping
 * only the field's type id and value.
 */
package com.priralor.android.todo.backup.jsonadapters;

import com.priralor.android.todo.backup.models.AdditionalFieldJson;
import com.priralor.android.todo.models.AdditionalField;
import com.squareup.moshi.FromJson;
import com.squareup.moshi.ToJson;

public class AdditionalFieldJsonAdapter {

    @FromJson
    AdditionalField fromJson(AdditionalFieldJson additionalFieldJson) {
        // Only the type id and value come from JSON; the first three constructor arguments are
        // always null, null and 0.
        return new AdditionalField(null, null, 0, additionalFieldJson.idType, additionalFieldJson.value);
    }

    @ToJson
    AdditionalFieldJson toJson(AdditionalField additionalField) {
        return new AdditionalFieldJson(additionalField.getTypeId(), additionalField.getValue());
    }

}
