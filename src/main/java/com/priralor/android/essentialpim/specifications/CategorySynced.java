/*
 * Builds an SQL selection on google_id: synced means a non-null, non-empty id, while unsynced
 * treats both NULL and the empty string as having no id.
 */
package com.priralor.android.essentialpim.specifications;

import com.priralor.android.essentialpim.Specification;

public final class CategorySynced implements Specification {
    private final boolean synced;

    public CategorySynced(boolean synced) {
        this.synced = synced;
    }

    @Override
    public String getSelection() {
        return (synced) ? "google_id IS NOT NULL AND google_id!=''" : "google_id IS NULL OR google_id=''";
    }
}
