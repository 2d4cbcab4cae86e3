/*
 * Builds a type_name selection with the name quoted and single quotes doubled, so Mom's becomes
 * type_name='Mom''s'; a null name throws during construction.
 */
package com.priralor.android.contacts.specifications;

import androidx.annotation.NonNull;

import com.priralor.android.essentialpim.Specification;

public class PhoneTypeByName implements Specification {
    private final String typeName;

    public PhoneTypeByName(@NonNull String typeName) {
        this.typeName = typeName.replace("'", "''");

    }

    @Override
    public String getSelection() {
        return "type_name" + "='" + typeName + "'";
    }
}
