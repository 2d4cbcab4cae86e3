/*
 * Base for tag search entries; each subclass supplies an integer type code and its own view
 * binding.
 */
package com.priralor.android.essentialpim.adapters.models;

import com.priralor.android.essentialpim.EPIMBaseObject;

public abstract class TagSearchObject extends EPIMBaseObject {

    public abstract int getType();

    public abstract void bindView();
}
