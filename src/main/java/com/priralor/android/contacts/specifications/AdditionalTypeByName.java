/*
 * Builds a selection matching type_name against a quoted literal, with single quotes doubled first
 * so O'Neil becomes type_name='O''Neil' as one literal.
 */
package com.priralor.android.contacts.specifications;

import androidx.annotation.NonNull;

import com.priralor.android.essentialpim.Specification;

public class AdditionalTypeByName implements Specification {

    private final String typeName;

    public AdditionalTypeByName(@NonNull String typeName) {
        this.typeName = typeName.replace("'", "''");
    }

    @Override
    public String getSelection() {
        return "type_name" + "='" + typeName + "'";
    }
}
