/*
 * Builds a selection clause that matches rows whose id_password equals the given id; for example,
 * 42 gives "id_password=42".
 */
package com.priralor.android.passwords.specifications;

import com.priralor.android.essentialpim.Specification;

public class FieldByPasswordId implements Specification {
    private final long passwordId;

    public FieldByPasswordId(long passwordId) {
        this.passwordId = passwordId;
    }

    @Override
    public String getSelection() {
        return "id_password=" + Long.toString(passwordId);
    }
}
