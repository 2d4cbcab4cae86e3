/*
 * Builds an SQL selection matching a category whose text column equals the title, with quotes
 * doubled, so Bob's gives text='Bob''s'.
 */
package com.priralor.android.essentialpim.specifications;

import com.priralor.android.essentialpim.Specification;

public class CategoryByTitle  implements Specification {
    private final String title;

    public CategoryByTitle(String title) {
        this.title = title.replace("'", "''");
    }

    @Override
    public String getSelection() {
        return "text='" + title + "'";
    }
}
