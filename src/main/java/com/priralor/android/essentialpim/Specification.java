/*
 * Supplies an SQL WHERE-clause fragment used to filter repository queries.
 */
package com.priralor.android.essentialpim;

public interface Specification {
    String getSelection();
}
