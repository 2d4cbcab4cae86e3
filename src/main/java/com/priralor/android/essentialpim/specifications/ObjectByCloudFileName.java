/*
 * Builds an SQL selection matching rows whose cloud_filename equals the given name exactly, quoted
 * as a string literal with single quotes doubled, so o'k.txt gives cloud_filename='o''k.txt'.
 */
package com.priralor.android.essentialpim.specifications;

import androidx.annotation.NonNull;

import com.priralor.android.essentialpim.Specification;

public class ObjectByCloudFileName implements Specification {
    private final String cloudFileName;

    public ObjectByCloudFileName(@NonNull String cloudFileName) {
        // Escape single quotes for the SQL literal
        this.cloudFileName = cloudFileName == null ? null : cloudFileName.replace("'", "''");
    }

    @Override
    public String getSelection() {
        return "cloud_filename=" + "'" + cloudFileName + "'";
    }
}
