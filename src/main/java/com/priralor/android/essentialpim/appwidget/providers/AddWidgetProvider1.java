/*
 * Draws the same quick-add widget with the 5x5 layout, swapping layoutId in the constructor before
 * any onUpdate call.
 */
package com.priralor.android.essentialpim.appwidget.providers;

import com.priralor.android.essentialpim.R;

public class AddWidgetProvider1 extends AddWidgetProvider
{
    public AddWidgetProvider1()
    {
        layoutId = R.layout.widget_add_5x5;
    }
}
