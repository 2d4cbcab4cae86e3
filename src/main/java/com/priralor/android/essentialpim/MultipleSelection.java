/*
 * Contract for reading, replacing and bulk-changing a list of selected items.
 */
package com.priralor.android.essentialpim;

import java.util.List;

public interface MultipleSelection<T> {
    public List<T> getSelected();
    public void setSelected(List<T> items);
    public void selectAll();
    public void selectNone();



}
