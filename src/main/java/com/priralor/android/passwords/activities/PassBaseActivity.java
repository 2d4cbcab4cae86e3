/*
 * Wires a Hilt activity component into the password activities. The constructor registers a
 * listener, so once a context is available inject() asks the lazily built ActivityComponentManager
 * for its component. That component then fills in this activity's fields as a PassMainActivity.
 * The manager is built at most once, under a lock, and is shared by componentManager(),
 * generatedComponent() and the view-model factory lookup.
 */
package com.priralor.android.passwords.activities;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;
import androidx.lifecycle.ViewModelProvider;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

/**
 * Base class for password activity.
 */
abstract class PassBaseActivity extends LockableActivity implements GeneratedComponentManagerHolder{

    /**
     * Volatile so that the unlocked null test in componentManager() sees a fully built manager set
     * by another thread.
     */
    private volatile ActivityComponentManager componentManager;
    private final Object componentManagerLock = new Object();
    private boolean injected = false;

    PassBaseActivity() {
        super();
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
        // Double-checked locking: the outer test skips the lock once the manager exists, and the
        // inner test stops two threads that both saw null from building two managers.
        if (componentManager == null) {
            synchronized (componentManagerLock) {
                if (componentManager == null) {
                    componentManager = createComponentManager();
                }
            }
        }
        return componentManager;
    }
    /**
     * Subclasses may override this to supply another manager; the locking in componentManager()
     * lets it run at most once per instance.
     */
    protected ActivityComponentManager createComponentManager() {
        return new ActivityComponentManager(this);
    }

    @Override
    public final Object generatedComponent() {
        return componentManager().generatedComponent();
    }

    @Override
    public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        // Wraps the superclass factory so that Hilt can supply view models for this activity.
        return
                DefaultViewModelFactories.getActivityFactory(
                        this, super.getDefaultViewModelProviderFactory());
    }

    protected void inject() {
        // The flag makes injection happen once even if the context-available listener fires again
        // later.
        if (!injected) {
            injected = true;
            ((PassMainActivity_GeneratedInjector) generatedComponent()).injectPassMainActivity(UnsafeCasts.unsafeCast(this)
            );
        }
    }
}
