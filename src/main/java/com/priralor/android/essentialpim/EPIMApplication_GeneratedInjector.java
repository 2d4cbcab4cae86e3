/*
 * Hilt entry point installed in the singleton component; the singleton component's
 * injectEPIMApplication override has an empty body, so no application fields are injected.
 */
package com.priralor.android.essentialpim;

import dagger.hilt.InstallIn;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedEntryPoint;

@InstallIn(SingletonComponent.class)
@OriginatingElement(
    topLevelClass = EPIMApplication.class
)
@GeneratedEntryPoint
public interface EPIMApplication_GeneratedInjector {
  void injectEPIMApplication(EPIMApplication ePIMApplication);
}
