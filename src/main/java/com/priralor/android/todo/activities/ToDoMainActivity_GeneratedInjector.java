package com.priralor.android.todo.activities;

import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.internal.GeneratedEntryPoint;

@GeneratedEntryPoint
@InstallIn(ActivityComponent.class)
@OriginatingElement(
    topLevelClass = ToDoMainActivity.class
)
public interface ToDoMainActivity_GeneratedInjector {
  void injectToDoMainActivity(ToDoMainActivity toDoMainActivity);
}
