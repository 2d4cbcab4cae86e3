/*
 * Builds an SQL selection that splits categories on read_only: true matches any positive value,
 * false matches zero or below, so together the two cover every non-null value.
 */
package com.priralor.android.essentialpim.specifications;

import com.priralor.android.essentialpim.Specification;

public class CategoryReadOnly implements Specification {
	private boolean readOnly;
	
	public CategoryReadOnly(final boolean readOnly){
        super();
        this.readOnly = readOnly;
    }

    @Override
    public String getSelection() {
        String selection;
        if (readOnly) {
            selection = "read_only>0";
        } else {
            selection = "read_only<=0";
        }

        return selection;
	}
}
