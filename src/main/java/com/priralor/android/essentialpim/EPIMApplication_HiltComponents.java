/*
 * Declares the Dagger component tree behind the app's dependency injection. SingletonC is the
 * root. It can build service and activity-retained components, the activity-retained component
 * builds activity and view-model components, the activity component builds fragment and view
 * components, and the fragment component builds view-with-fragment components. Each @Module here
 * names one child subcomponent and binds that child's builder to the matching Hilt builder
 * interface, so listing the module in a parent's annotation is what makes the child reachable from
 * that parent. The entry-point interfaces each component implements let Hilt's component managers
 * pull those builders, and the application and activity injectors, out of the component instances.
 */
package com.priralor.android.essentialpim;

import com.priralor.android.calendar.activities.CalendarMainActivity_GeneratedInjector;
import com.priralor.android.essentialpim.di.modules.AppModule;
import com.priralor.android.notes.activities.NotesMainActivity_GeneratedInjector;
import com.priralor.android.passwords.activities.PassMainActivity_GeneratedInjector;
import com.priralor.android.todo.activities.ToDoMainActivity_GeneratedInjector;

import dagger.Binds;
import dagger.Component;
import dagger.Module;
import dagger.Subcomponent;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.android.components.ViewComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.components.ViewWithFragmentComponent;
import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.flags.HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_DefaultViewModelFactories_ActivityModule;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ViewModelModule;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_LifecycleModule;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.HiltWrapper_ActivityModule;
import dagger.hilt.android.scopes.ActivityRetainedScoped;
import dagger.hilt.android.scopes.ActivityScoped;
import dagger.hilt.android.scopes.FragmentScoped;
import dagger.hilt.android.scopes.ServiceScoped;
import dagger.hilt.android.scopes.ViewModelScoped;
import dagger.hilt.android.scopes.ViewScoped;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedComponent;
import dagger.hilt.migration.DisableInstallInCheck;

import javax.inject.Singleton;

public final class EPIMApplication_HiltComponents {
  /**
   * Private constructor: the class only groups the nested component types and is never
   * instantiated.
   */
  private EPIMApplication_HiltComponents() {
  }

  @Component(
      modules = {
          ApplicationContextModule.class,
          HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule.class,
          AppModule.class,
          ServiceModule.class,
          ActivityRetainedBuilderModule.class
      }
  )
  @Singleton
  public abstract static class SingletonC implements EPIMApplication_GeneratedInjector,
      FragmentGetContextFix.FragmentGetContextFixEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint,
      ServiceComponentManager.ServiceComponentBuilderEntryPoint,
      SingletonComponent,
      GeneratedComponent {
  }

  @Module(subcomponents = FragmentC.class)
  @DisableInstallInCheck
  interface FragmentModule {
    @Binds
    FragmentComponentBuilder bindFragmentBuilder(FragmentC.FragmentBuilder builder);
  }

  /**
   * Listed in SingletonC, so service components hang directly off the application, not off any
   * activity.
   */
  @Module(subcomponents = ServiceC.class)
  @DisableInstallInCheck
  interface ServiceModule {
    @Binds
    ServiceComponentBuilder bindServiceBuilder(ServiceC.ServiceBuilder builder);
  }

  /**
   * Listed in ActivityRetainedC, making each activity component a child of the retained component
   * and able to use its retained-scope bindings.
   */
  @Module(subcomponents = ActivityC.class)
  @DisableInstallInCheck
  interface ActivityBuilderModule {
    @Binds
    ActivityComponentBuilder bindActivityBuilder(ActivityC.ActivityBuilder builder);
  }

  /**
   * Listed in FragmentC only, so views that need fragment bindings get them through this path.
   */
  @Module(subcomponents = ViewWithFragmentC.class)
  @DisableInstallInCheck
  interface ViewWithFragmentModule {
    @Binds
    ViewWithFragmentComponentBuilder bindViewWithFragmentBuilder(
        ViewWithFragmentC.ViewWithFragmentBuilder builder);
  }

  /**
   * Listed in ActivityC, giving plain views activity bindings but no fragment bindings.
   */
  @Module(subcomponents = ViewC.class)
  @DisableInstallInCheck
  interface ViewModule {
    @Binds
    ViewComponentBuilder bindViewBuilder(ViewC.ViewBuilder builder);
  }

  /**
   * Listed in SingletonC, so the retained component is the application's direct child.
   */
  @Module(subcomponents = ActivityRetainedC.class)
  @DisableInstallInCheck
  interface ActivityRetainedBuilderModule {
    @Binds
    ActivityRetainedComponentBuilder bindActivityRetainedBuilder(
        ActivityRetainedC.ActivityRetainedBuilder builder);
  }

  /**
   * Middle layer between the application and each activity; it owns the activity and view-model
   * builders and, through the lifecycle module and entry point, exposes the retained lifecycle.
   */
  @Subcomponent(
      modules = {
          ActivityBuilderModule.class,
          ViewModelModule.class,
          HiltWrapper_ActivityRetainedComponentManager_LifecycleModule.class
      }
  )
  @ActivityRetainedScoped
  public abstract static class ActivityRetainedC implements ActivityRetainedComponent,
      ActivityComponentManager.ActivityComponentBuilderEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint,
      GeneratedComponent {
    // Empty because every builder method is inherited from the Hilt builder interface; Dagger
    // implements it.
    @Subcomponent.Builder
    interface ActivityRetainedBuilder extends ActivityRetainedComponentBuilder {
    }
  }

  /**
   * Listed in ActivityRetainedC, so view-model components are children of the retained component
   * rather than of one activity component.
   */
  @Module(subcomponents = ViewModelC.class)
  @DisableInstallInCheck
  interface ViewModelModule {
    @Binds
    ViewModelComponentBuilder bindViewModelBuilder(ViewModelC.ViewModelBuilder builder);
  }

  /**
   * No modules, so a service component creates no further children.
   */
  @Subcomponent
  @ServiceScoped
  public abstract static class ServiceC implements ServiceComponent, GeneratedComponent {
    @Subcomponent.Builder
    interface ServiceBuilder extends ServiceComponentBuilder {
    }
  }

  /**
   * Injects the calendar, notes, passwords and to-do main activities, and exposes entry points for
   * default view-model factories and for fragment and view builders.
   */
  @Subcomponent(
      modules = {
          FragmentModule.class,
          ViewModule.class,
          HiltWrapper_ActivityModule.class,
          HiltWrapper_DefaultViewModelFactories_ActivityModule.class
      }
  )
  @ActivityScoped
  public abstract static class ActivityC implements CalendarMainActivity_GeneratedInjector,
      NotesMainActivity_GeneratedInjector,
      PassMainActivity_GeneratedInjector,
      ToDoMainActivity_GeneratedInjector,
      ActivityComponent,
      DefaultViewModelFactories.ActivityEntryPoint,
      HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint,
      FragmentComponentManager.FragmentComponentBuilderEntryPoint,
      ViewComponentManager.ViewComponentBuilderEntryPoint,
      GeneratedComponent {
    @Subcomponent.Builder
    interface ActivityBuilder extends ActivityComponentBuilder {
    }
  }

  /**
   * Leaf component without modules, reachable only from ActivityC.
   */
  @Subcomponent
  @ViewScoped
  public abstract static class ViewC implements ViewComponent, GeneratedComponent {
    @Subcomponent.Builder
    interface ViewBuilder extends ViewComponentBuilder {
    }
  }

  @Subcomponent
  @ViewScoped
  public abstract static class ViewWithFragmentC implements ViewWithFragmentComponent,
      GeneratedComponent {
    @Subcomponent.Builder
    interface ViewWithFragmentBuilder extends ViewWithFragmentComponentBuilder {
    }
  }

  /**
   * The HiltViewModelFactory module and entry point let the view-model factory look up the
   * view-model providers bound in this component.
   */
  @Subcomponent(modules = HiltWrapper_HiltViewModelFactory_ViewModelModule.class)
  @ViewModelScoped
  public abstract static class ViewModelC implements ViewModelComponent,
      HiltViewModelFactory.ViewModelFactoriesEntryPoint,
      GeneratedComponent {
    @Subcomponent.Builder
    interface ViewModelBuilder extends ViewModelComponentBuilder {
    }
  }

  /**
   * Parent of view-with-fragment components, and exposes the fragment default view-model factory
   * entry point.
   */
  @Subcomponent(modules = ViewWithFragmentModule.class)
  @FragmentScoped
  public abstract static class FragmentC implements FragmentComponent,
      DefaultViewModelFactories.FragmentEntryPoint,
      ViewComponentManager.ViewWithFragmentComponentBuilderEntryPoint,
      GeneratedComponent {
    @Subcomponent.Builder
    interface FragmentBuilder extends FragmentComponentBuilder {
    }
  }
}
