/*
 * Callback that receives two selection lists whenever the selection changes.
 */
package com.priralor.android.essentialpim;

import java.util.List;

public interface OnSelectionChangeListener<T> {
    public void onSelectChange(List<T> starSelected, List<T> earSelected);
}
