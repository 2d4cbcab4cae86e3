/*
 * Builds an SQL selection matching rows whose cloud_filename_md5 equals the given text, quoted as
 * a string literal with any single quotes doubled, e.g. abc gives cloud_filename_md5='abc'.
 */
package com.priralor.android.essentialpim.specifications;

import androidx.annotation.NonNull;

import com.priralor.android.essentialpim.Specification;

public class ObjectByCloudFileNameMd5 implements Specification {
    private final String cloudFileNameMd5;

    public ObjectByCloudFileNameMd5(@NonNull String cloudFileNameMd5) {
        // Escape single quotes for the SQL literal
        this.cloudFileNameMd5 = cloudFileNameMd5 == null ? null : cloudFileNameMd5.replace("'", "''");
    }

    @Override
    public String getSelection() {
        return "cloud_filename_md5=" + "'" + cloudFileNameMd5 + "'";
    }
}
