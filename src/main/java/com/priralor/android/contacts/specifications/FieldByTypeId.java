/*
 * Builds a selection matching the id_type column to one numeric type id written unquoted, so a
 * type id of 3 yields id_type=3.
 */
package com.priralor.android.contacts.specifications;

import com.priralor.android.essentialpim.Specification;

public class FieldByTypeId implements Specification {

    private final long typeId;

    public FieldByTypeId(long typeId) {
        this.typeId = typeId;
    }

    @Override
    public String getSelection() {

        return "id_type" +
                "=" +
                Long.toString(typeId);
    }
}
