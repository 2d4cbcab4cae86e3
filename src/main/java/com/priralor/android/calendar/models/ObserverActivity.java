/*
 * Implemented by the host activity so tabs can set its title bar, share scroll position and the
 * current day, switch tabs by tag, and report content changes.
 */
package com.priralor.android.calendar.models;

import android.view.View;

import androidx.appcompat.app.ActionBar;

import java.util.GregorianCalendar;

public interface ObserverActivity {

    public void setTitle(String title);
    public void setSubTitle(String subTitle);
    public void setOnTitleClickListener(View.OnClickListener listener);
    public void onTabContentChanged(String tag);

    public int getScrollY();
    public void setScrollY(int y);

    public GregorianCalendar getCurrentDay();
    public void setCurrentDay(GregorianCalendar day);

    public void setCurrentTabByTag(String tag, boolean notCreate);
    public String getCurrentTabTag();

    public ActionBar getActivityActionBar();

}
