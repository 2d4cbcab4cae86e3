/*
 * Moshi adapter methods that map AdditionalFieldType to and from TypeJson, copying id, global id
 * and type name unchanged in both directions, so a round trip keeps all three values.
 */
package com.priralor.android.passwords.backup.jsonadapters;

import com.priralor.android.passwords.backup.models.TypeJson;
import com.priralor.android.passwords.models.AdditionalFieldType;
import com.squareup.moshi.FromJson;
import com.squareup.moshi.ToJson;

/**
 * JSON adapter for a AdditionalFieldType object
 *
 */
public class AdditionalTypeJsonAdapter {
    @FromJson
    AdditionalFieldType fromJson(TypeJson typeJson) {
        return new AdditionalFieldType(typeJson.id, typeJson.globalId, typeJson.typeName);
    }

    @ToJson
    TypeJson toJson(AdditionalFieldType type) {
        return new TypeJson(type.getId(), type.getGlobalId(), type.getTypeName());
    }
}
