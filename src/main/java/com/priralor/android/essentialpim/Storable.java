/*
 * Per-entity hooks the repository calls before writing; a false return cancels the write.
 */
package com.priralor.android.essentialpim;

import android.content.ContentValues;

public interface Storable {
    boolean put();
    boolean update(ContentValues values);
    boolean delete();
}
