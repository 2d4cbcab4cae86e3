/*
 * Selects rows whose deleted value is strictly below the given time; time 500 gives deleted<500,
 * which excludes rows at exactly 500.
 */
package com.priralor.android.notes.specifications;

import com.priralor.android.essentialpim.Specification;

public final class TrashByTime implements Specification {

    private final long time;

    public TrashByTime(long time){
        this.time = time;
    }

    @Override
    public String getSelection() {
        return "deleted<" + Long.toString(time);
    }
}
