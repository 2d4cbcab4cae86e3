/*
 * Moshi adapter that maps an additional field type to and from its backup JSON record, copying id,
 * global id and type name one-to-one in both directions so a round trip keeps all three.
 */
package com.priralor.android.todo.backup.jsonadapters;

import com.priralor.android.todo.backup.models.TypeJson;
import com.priralor.android.todo.models.AdditionalFieldType;
import com.squareup.moshi.FromJson;
import com.squareup.moshi.ToJson;

public class AdditionalTypeJsonAdapter {

    @FromJson
    AdditionalFieldType fromJson(TypeJson typeJson) {
        return new AdditionalFieldType(typeJson.id, typeJson.globalId, typeJson.typeName);
    }

    @ToJson
    TypeJson toJson(AdditionalFieldType additionalFieldType) {
        return new TypeJson(additionalFieldType.getId(), additionalFieldType.getGlobalId(), additionalFieldType
                .getTypeName());
    }
}
