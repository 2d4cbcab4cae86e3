/*
 * Builds an SQL selection matching a tag whose value column equals the text, with quotes doubled,
 * so it's gives value='it''s'.
 */
package com.priralor.android.essentialpim.specifications;

import com.priralor.android.essentialpim.Specification;

public class TagByValue  implements Specification {
    private final String value;

    public TagByValue(String value) {
        this.value = value.replace("'", "''");
    }

    @Override
    public String getSelection() {
        return "value='" + value + "'";
    }
}
