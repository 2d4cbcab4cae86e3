/*
 * Declares no members of its own, so all behaviour comes from AgendaWidgetProvider; UpdateService
 * collects its widget ids together with the base provider's.
 */
package com.priralor.android.essentialpim.appwidget.providers;

public class AgendaWidgetProvider1 extends AgendaWidgetProvider
{
}
