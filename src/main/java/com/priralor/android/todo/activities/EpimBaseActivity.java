/*
 * Base for the to-do main activity that wires Hilt field injection into the activity lifecycle.
 * The constructor registers a context-available listener, so inject() runs when the activity's
 * context first becomes available. inject() reaches the activity component through
 * componentManager(), which builds it lazily, and hands the activity to that component's injector.
 * getDefaultViewModelProviderFactory wraps the default factory with Hilt's, so view models come
 * from the same component.
 */
package com.priralor.android.todo.activities;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;
import androidx.lifecycle.ViewModelProvider;

import com.priralor.android.essentialpim.activities.EpimActivity;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

abstract class EpimBaseActivity extends EpimActivity implements GeneratedComponentManagerHolder {

    /**
     * Set once under componentManagerLock; volatile so the unlocked first check in
     * componentManager() sees a fully built manager.
     */
    private volatile ActivityComponentManager activityComponentManager;
    private final Object componentManagerLock = new Object();
    private boolean injected = false;

    EpimBaseActivity() {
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
            synchronized (componentManagerLock) {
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
        return DefaultViewModelFactories.getActivityFactory(this, super.getDefaultViewModelProviderFactory());
    }

    protected void inject() {
        if (!injected) {
            injected = true;
            ToDoMainActivity_GeneratedInjector injector = ((ToDoMainActivity_GeneratedInjector) generatedComponent());
            ToDoMainActivity activity = UnsafeCasts.unsafeCast(this);
            injector.injectToDoMainActivity(activity);
        }
    }
}
