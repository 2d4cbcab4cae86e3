/*
 * Tag search entry that reports type code 3 and binds no view.
 */
package com.priralor.android.essentialpim.adapters.models;

public class TagSearchTask extends TagSearchObject {
    @Override
    public int getType() {
        return 3;
    }

    @Override
    public void bindView() {

    }
}
