/*
 * Declares no members of its own, so all behaviour comes from MonthWidgetProvider.
 */
package com.priralor.android.essentialpim.appwidget.providers;

public class MonthWidgetProvider1 extends MonthWidgetProvider
{
}
