/*
 * Builds a cloud_uid selection with the uid as a quoted literal, doubling single quotes first so
 * that x'y becomes cloud_uid='x''y'.
 */
package com.priralor.android.contacts.specifications;

import androidx.annotation.NonNull;

import com.priralor.android.essentialpim.Specification;

public class GroupByUid implements Specification {

    private final String uid;

    public GroupByUid(@NonNull String uid) {
        this.uid = uid != null ? uid.replace("'", "''") : null;
    }

    @Override
    public String getSelection() {
        return "cloud_uid" + "='" + uid + "'";
    }
}
