/*
 * Hilt entry point installed in ActivityComponent; its single method injects PassMainActivity's
 * @Inject fields, epimDB and passDB.
 */
package com.priralor.android.passwords.activities;

import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.internal.GeneratedEntryPoint;

@OriginatingElement(
    topLevelClass = PassMainActivity.class
)
@GeneratedEntryPoint
@InstallIn(ActivityComponent.class)
public interface PassMainActivity_GeneratedInjector {
  void injectPassMainActivity(PassMainActivity unusedPassMainActivity);
}
