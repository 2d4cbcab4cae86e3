/*
 * Declares the Hilt entry point, installed in the activity component, whose single method that
 * component implements to inject dependencies into a CalendarMainActivity.
 */
package com.priralor.android.calendar.activities;

import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.internal.GeneratedEntryPoint;

@OriginatingElement(
    topLevelClass = CalendarMainActivity.class
)
@GeneratedEntryPoint
@InstallIn(ActivityComponent.class)
public interface CalendarMainActivity_GeneratedInjector {
  void injectCalendarMainActivity(CalendarMainActivity calendarMainActivity);
}
