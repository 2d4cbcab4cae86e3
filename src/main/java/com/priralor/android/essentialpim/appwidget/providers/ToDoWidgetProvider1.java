package com.priralor.android.essentialpim.appwidget.providers;

public class ToDoWidgetProvider1 extends ToDoWidgetProvider {
}
