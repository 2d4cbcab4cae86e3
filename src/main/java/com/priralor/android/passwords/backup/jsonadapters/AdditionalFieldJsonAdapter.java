/*
 * Moshi adapter methods that convert an AdditionalField to and from its backup JSON form, which
 * carries only the type id and the value.
 */
package com.priralor.android.passwords.backup.jsonadapters;

import com.priralor.android.passwords.backup.models.AdditionalFieldJson;
import com.priralor.android.passwords.models.AdditionalField;
import com.squareup.moshi.FromJson;
import com.squareup.moshi.ToJson;

/**
 * JSON adapter for a AdditionalField object
 *
 */
public class AdditionalFieldJsonAdapter {
    @FromJson
    AdditionalField fromJson(AdditionalFieldJson additionalFieldJson){
        // Only idType and value come from JSON; the first three constructor arguments are fixed to
        // null, null and 0, so a backup never restores them.
        return new AdditionalField(null, null, 0, additionalFieldJson.idType, additionalFieldJson.value);
    }

    @ToJson
    AdditionalFieldJson toJson(AdditionalField additionalField){
        return new AdditionalFieldJson(additionalField.getTypeId(), additionalField.getValue());
    }
}
