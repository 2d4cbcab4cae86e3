/*
 * Builds an SQL selection matching rows whose cloud_uid equals the given text, with single quotes
 * doubled, so u'1 gives cloud_uid='u''1'.
 */
package com.priralor.android.essentialpim.specifications;

import androidx.annotation.NonNull;

import com.priralor.android.essentialpim.Specification;

public class ObjectByCloudUid implements Specification {
    private final String cloudUid;

    public ObjectByCloudUid(@NonNull String cloudUid) {
        // Escape single quotes for the SQL literal
        this.cloudUid = cloudUid == null ? null : cloudUid.replace("'", "''");
    }

    @Override
    public String getSelection() {
        return "cloud_uid=" + "'" + cloudUid + "'";
    }
}
