/*
 * Sets up Hilt field injection for the calendar main activity on top of EpimActivity. The
 * constructor registers a context-available listener, so inject() runs when the activity's context
 * becomes available. inject() asks componentManager() for the activity component and passes this
 * activity to that component's injector method. The component manager is built lazily on first use
 * and then shared by every later call. The default ViewModel factory is wrapped by Hilt so
 * ViewModels can be created through the default provider.
 */
package com.priralor.android.calendar.activities;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;
import androidx.lifecycle.ViewModelProvider;

import com.priralor.android.essentialpim.activities.EpimActivity;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

abstract class HiltInjectableActivity extends EpimActivity implements GeneratedComponentManagerHolder {

    /**
     * Volatile so the unsynchronized first read in componentManager() sees a fully published
     * instance that another thread built.
     */
    private volatile ActivityComponentManager activityComponentManager;
    private final Object componentLock = new Object();
    private boolean injected = false;

    HiltInjectableActivity() {
        registerContextListener();
    }

    private void registerContextListener() {
        addOnContextAvailableListener(new OnContextAvailableListener() {

            @Override
            public void onContextAvailable(Context context) {
                inject();
            }
        });
    }

    @Override
    public final ActivityComponentManager componentManager() {
        if (activityComponentManager == null) {
            synchronized (componentLock) {
                // Checked again under the lock so two racing threads never build two managers.
                if (activityComponentManager == null) {
                    activityComponentManager = createComponentManager();
                }
            }
        }
        return activityComponentManager;
    }

    protected ActivityComponentManager createComponentManager() {
        return new ActivityComponentManager(this);
    }

    @Override
    public final Object generatedComponent() {
        return componentManager().generatedComponent();
    }

    @Override
    public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        // Hilt wraps the inherited factory, so ViewModels obtained through the default provider
        // can receive injected dependencies.
        return DefaultViewModelFactories.getActivityFactory(
                this, super.getDefaultViewModelProviderFactory());
    }

    protected void inject() {
        // The flag makes injection happen at most once, even if the listener fires again or a
        // subclass calls inject() itself.
        if (injected) {
            return;
        }
        injected = true;
        ((CalendarMainActivity_GeneratedInjector) generatedComponent())
                .injectCalendarMainActivity(UnsafeCasts.unsafeCast(this));
    }
}
