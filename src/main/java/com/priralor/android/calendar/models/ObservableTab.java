/*
 * Lets a tab refresh now, be flagged for refresh, or report changes.
 */
package com.priralor.android.calendar.models;

public interface ObservableTab {

    public void refreshContent();

    public void setFlagToRefreshContent(boolean refresh);

    public void notifyOnContentChanged();
}
