/*
 * Supplies the application's dependency-injection component and injects the application object
 * during startup. The component manager builds the singleton component from a supplier that hands
 * it this application as context. onCreate runs injection before the framework's own onCreate, so
 * subclass code that calls super.onCreate first finds its fields already set.
 */
package com.priralor.android.essentialpim;

import android.app.Application;

import androidx.annotation.CallSuper;

import dagger.hilt.android.internal.managers.ApplicationComponentManager;
import dagger.hilt.android.internal.managers.ComponentSupplier;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

/**
 * Superclass for the Hilt application class.
 */
abstract class EPIMApplicationBase extends Application implements GeneratedComponentManagerHolder {
  /** The lazy component holder. */
  private final ApplicationComponentManager componentManager =
      new ApplicationComponentManager(
          new ComponentSupplier() {
            @Override
            public Object get() {
              // Called by the component manager when the component is first needed. The context
              // module wraps this very application instance.
              return DaggerEPIMApplication_HiltComponents_SingletonC.builder()
                  .applicationContextModule(new ApplicationContextModule(EPIMApplicationBase.this))
                  .build();
            }
          });

  @Override
  public final ApplicationComponentManager componentManager() {
    return componentManager;
  }

  @Override
  public final Object generatedComponent() {
    return componentManager().generatedComponent();
  }

  protected void hiltInternalInject() {
    // The injected flag makes injection happen at most once, even if this method is called again.
    if (!injected) {
      injected = true;
      ((EPIMApplication_GeneratedInjector) generatedComponent())
          .injectEPIMApplication(UnsafeCasts.<EPIMApplication>unsafeCast(this));
    }
  }

  private boolean injected = false;

  @CallSuper
  @Override
  public void onCreate() {
    hiltInternalInject();
    super.onCreate();
  }
}
