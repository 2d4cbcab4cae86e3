/*
 * Selects groups whose system_id is NULL or differs from Contacts; the IS NULL branch is needed
 * because SQL's != is never true for a NULL column.
 */
package com.priralor.android.contacts.specifications;

import com.priralor.android.essentialpim.Specification;

public class ExcludeSystemContacGroup implements Specification {
    //SystemId for system group 'My contacts'
    private final static String SYSTEM_ID_MY_CONTACTS = "Contacts";

    @Override
    public String getSelection() {
        return "(" + "system_id" + " IS NULL" + " OR " + "system_id" + "!='" + SYSTEM_ID_MY_CONTACTS + "'" + ")";
    }
}
