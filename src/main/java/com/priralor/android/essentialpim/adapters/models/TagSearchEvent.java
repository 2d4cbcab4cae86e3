/*
 * Tag search entry that reports type code 0 and binds no view.
 */
package com.priralor.android.essentialpim.adapters.models;

public class TagSearchEvent extends TagSearchObject {
    @Override
    public int getType() {
        return 0;
    }

    @Override
    public void bindView() {

    }
}
