/*
 * Builds a selection matching the name column as a quoted literal; single quotes in the title are
 * doubled, so Bob's becomes name='Bob''s', and a null title is treated as empty.
 */
package com.priralor.android.contacts.specifications;

import androidx.annotation.NonNull;

import com.priralor.android.essentialpim.Specification;

public class GroupByTitle implements Specification{
    private final String title;

    public GroupByTitle(@NonNull String groupName) {
        if (groupName != null) {
            title = groupName.replace("'", "''");
        } else {
            title = "";
        }
    }

    @Override
    public String getSelection() {
        return "name" + "='" + title + "'";
    }
}
