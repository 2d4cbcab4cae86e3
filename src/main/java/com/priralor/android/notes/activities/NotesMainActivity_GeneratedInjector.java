/*
 * Hilt entry point installed in the activity component, through which NotesMainActivity receives
 * its injected fields.
 */
package com.priralor.android.notes.activities;

import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.internal.GeneratedEntryPoint;

@OriginatingElement(
    topLevelClass = NotesMainActivity.class
)
@GeneratedEntryPoint
@InstallIn(ActivityComponent.class)
public interface NotesMainActivity_GeneratedInjector {
  void injectNotesMainActivity(NotesMainActivity notesMainActivity);
}
