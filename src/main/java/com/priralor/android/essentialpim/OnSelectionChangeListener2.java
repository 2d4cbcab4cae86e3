/*
 * Callback with the selected items, an action code and an all-selected flag.
 */
package com.priralor.android.essentialpim;

import java.util.List;

public interface OnSelectionChangeListener2<T> {
    public void onSelectChange(List<T> selected, int actionCode, boolean isAll);
}
