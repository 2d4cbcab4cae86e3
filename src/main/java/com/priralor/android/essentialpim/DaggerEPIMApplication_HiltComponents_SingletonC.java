/*
 * Wires the Hilt dependency graph for the application as a tree of components. The root singleton
 * component lazily creates the three Room databases and caches them. The child components
 * (activity-retained, activity, fragment, view, view-with-fragment, view-model, service) each keep
 * references to their ancestors. Control flows downward through builders: the singleton hands out
 * retained and service builders, the retained component hands out activity builders, and the
 * activity hands out fragment, view and view-model builders. The only field injection puts the
 * database instances into the four main activities, each taken from the singleton's shared
 * providers. Every builder except the retained one needs its seed object set before build.
 */
package com.priralor.android.essentialpim;

import android.app.Activity;
import android.app.Service;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.SavedStateHandle;
import androidx.lifecycle.ViewModel;

import com.priralor.android.calendar.activities.CalendarMainActivity;
import com.priralor.android.calendar.activities.CalendarMainActivity_MembersInjector;
import com.priralor.android.essentialpim.dataBaseRoom.data.EpimDB;
import com.priralor.android.essentialpim.dataBaseRoom.data.NotesDB;
import com.priralor.android.essentialpim.dataBaseRoom.data.PassDB;
import com.priralor.android.essentialpim.di.modules.AppModule;
import com.priralor.android.essentialpim.di.modules.AppModule_RoomEpimDBFactory;
import com.priralor.android.essentialpim.di.modules.AppModule_RoomNotesDBFactory;
import com.priralor.android.essentialpim.di.modules.AppModule_RoomPassDBFactory;
import com.priralor.android.notes.activities.NotesMainActivity;
import com.priralor.android.notes.activities.NotesMainActivity_MembersInjector;
import com.priralor.android.passwords.activities.PassMainActivity;
import com.priralor.android.passwords.activities.PassMainActivity_MembersInjector;
import com.priralor.android.todo.activities.ToDoMainActivity;
import com.priralor.android.todo.activities.ToDoMainActivity_MembersInjector;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.errorprone.annotations.CanIgnoreReturnValue;

import dagger.hilt.android.ActivityRetainedLifecycle;
import dagger.hilt.android.flags.HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories_InternalFactoryFactory_Factory;
import dagger.hilt.android.internal.managers.ActivityRetainedComponentManager_Lifecycle_Factory;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideApplicationFactory;
import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideContextFactory;
import dagger.internal.DaggerGenerated;
import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import java.util.Map;
import java.util.Set;

import javax.inject.Provider;

@DaggerGenerated
public final class DaggerEPIMApplication_HiltComponents_SingletonC {
  /**
   * The constructor is private, so the class is never instantiated; the static builder() is the
   * only entry point.
   */
  private DaggerEPIMApplication_HiltComponents_SingletonC() {
  }

  /**
   * Each call returns a new Builder, and each built graph has its own providers and its own cached
   * database instances.
   */
  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    /**
     * This module is optional; build() puts in a default AppModule when none was supplied.
     */
    private AppModule appModule;

    /**
     * This module is required; build() fails if it was never set.
     */
    private ApplicationContextModule applicationContextModule;

    private Builder() {
    }

    public Builder appModule(AppModule appModule) {
      // checkNotNull throws at once on null, so passing null cannot be used to ask for the default
      // module.
      this.appModule = Preconditions.checkNotNull(appModule);
      return this;
    }

    /**
     * @deprecated This module is declared, but an instance is not used in the component. This method is a no-op.
     */
    @Deprecated
    public Builder hiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule(
        HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule hiltWrapper_FragmentGetContextFixModule) {
      // The argument is only null-checked and then discarded; the builder's state does not change.
      Preconditions.checkNotNull(hiltWrapper_FragmentGetContextFixModule);
      return this;
    }

    public Builder applicationContextModule(ApplicationContextModule applicationContextModule) {
      this.applicationContextModule = Preconditions.checkNotNull(applicationContextModule);
      return this;
    }

    public EPIMApplication_HiltComponents.SingletonC build() {
      // The default module is filled in before the requirement check, so omitting appModule alone
      // never makes build() fail.
      if(appModule == null) {
        this.appModule = new AppModule();
      }
      // For example, builder().appModule(m).build() without a context module throws here and never
      // constructs the singleton.
      Preconditions.checkBuilderRequirement(applicationContextModule, ApplicationContextModule.class);
      return new SingletonComponentImpl(appModule, applicationContextModule);
    }
  }

  /**
   * Needs no seed object; each build() creates a new retained component that shares the one
   * singleton passed in at construction.
   */
  private static final class ActivityRetainedCBuilder implements EPIMApplication_HiltComponents.ActivityRetainedC.ActivityRetainedBuilder {
    private final SingletonComponentImpl singletonCImpl;

    private ActivityRetainedCBuilder(SingletonComponentImpl singletonCImpl) {
      this.singletonCImpl = singletonCImpl;
    }

    @Override
    public EPIMApplication_HiltComponents.ActivityRetainedC build() {
      return new ActivityRetainedComponentImpl(singletonCImpl);
    }
  }

  /**
   * Carries the singleton and retained parents so the activity component it builds can reach the
   * shared database providers.
   */
  private static final class ActivityCBuilder implements EPIMApplication_HiltComponents.ActivityC.ActivityBuilder {
    private final SingletonComponentImpl singletonCImpl;

    private final ActivityRetainedComponentImpl activityRetainedCImpl;

    private Activity activity;

    private ActivityCBuilder(SingletonComponentImpl singletonCImpl,
        ActivityRetainedComponentImpl activityRetainedCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
    }

    @Override
    public ActivityCBuilder activity(Activity activity) {
      this.activity = Preconditions.checkNotNull(activity);
      return this;
    }

    @Override
    public EPIMApplication_HiltComponents.ActivityC build() {
      // build() fails unless activity(...) was called first with a non-null Activity.
      Preconditions.checkBuilderRequirement(activity, Activity.class);
      return new ActivityComponentImpl(singletonCImpl, activityRetainedCImpl, activity);
    }
  }

  /**
   * Created per activity component and carries all three ancestors down into each fragment
   * component.
   */
  private static final class FragmentCBuilder implements EPIMApplication_HiltComponents.FragmentC.FragmentBuilder {
    private final SingletonComponentImpl singletonCImpl;

    private final ActivityRetainedComponentImpl activityRetainedCImpl;

    private final ActivityComponentImpl activityCImpl;

    private Fragment fragment;

    private FragmentCBuilder(SingletonComponentImpl singletonCImpl,
        ActivityRetainedComponentImpl activityRetainedCImpl, ActivityComponentImpl activityCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
    }

    @Override
    public FragmentCBuilder fragment(Fragment fragment) {
      this.fragment = Preconditions.checkNotNull(fragment);
      return this;
    }

    @Override
    public EPIMApplication_HiltComponents.FragmentC build() {
      // build() fails unless fragment(...) was called first.
      Preconditions.checkBuilderRequirement(fragment, Fragment.class);
      return new FragmentComponentImpl(singletonCImpl, activityRetainedCImpl, activityCImpl, fragment);
    }
  }

  /**
   * Builder for view components attached under a fragment; it carries all four ancestors.
   */
  private static final class ViewWithFragmentCBuilder implements EPIMApplication_HiltComponents.ViewWithFragmentC.ViewWithFragmentBuilder {
    private final SingletonComponentImpl singletonCImpl;

    private final ActivityRetainedComponentImpl activityRetainedCImpl;

    private final ActivityComponentImpl activityCImpl;

    private final FragmentComponentImpl fragmentCImpl;

    private View view;

    private ViewWithFragmentCBuilder(SingletonComponentImpl singletonCImpl,
        ActivityRetainedComponentImpl activityRetainedCImpl, ActivityComponentImpl activityCImpl,
        FragmentComponentImpl fragmentCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
      this.fragmentCImpl = fragmentCImpl;
    }

    @Override
    public ViewWithFragmentCBuilder view(View view) {
      this.view = Preconditions.checkNotNull(view);
      return this;
    }

    @Override
    public EPIMApplication_HiltComponents.ViewWithFragmentC build() {
      // build() fails unless view(...) was called first.
      Preconditions.checkBuilderRequirement(view, View.class);
      return new ViewWithFragmentComponentImpl(singletonCImpl, activityRetainedCImpl, activityCImpl, fragmentCImpl, view);
    }
  }

  /**
   * Builder for view components attached directly under an activity, with no fragment in the
   * chain.
   */
  private static final class ViewCBuilder implements EPIMApplication_HiltComponents.ViewC.ViewBuilder {
    private final SingletonComponentImpl singletonCImpl;

    private final ActivityRetainedComponentImpl activityRetainedCImpl;

    private final ActivityComponentImpl activityCImpl;

    private View view;

    private ViewCBuilder(SingletonComponentImpl singletonCImpl,
        ActivityRetainedComponentImpl activityRetainedCImpl, ActivityComponentImpl activityCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
    }

    @Override
    public ViewCBuilder view(View view) {
      this.view = Preconditions.checkNotNull(view);
      return this;
    }

    @Override
    public EPIMApplication_HiltComponents.ViewC build() {
      // Same precondition as the fragment-scoped view builder: view(...) must be called first.
      Preconditions.checkBuilderRequirement(view, View.class);
      return new ViewComponentImpl(singletonCImpl, activityRetainedCImpl, activityCImpl, view);
    }
  }

  /**
   * Builder for view-model components; it is tied to the retained component, not to an activity
   * instance.
   */
  private static final class ViewModelCBuilder implements EPIMApplication_HiltComponents.ViewModelC.ViewModelBuilder {
    private final SingletonComponentImpl singletonCImpl;

    private final ActivityRetainedComponentImpl activityRetainedCImpl;

    private SavedStateHandle savedStateHandle;

    private ViewModelCBuilder(SingletonComponentImpl singletonCImpl,
        ActivityRetainedComponentImpl activityRetainedCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
    }

    @Override
    public ViewModelCBuilder savedStateHandle(SavedStateHandle handle) {
      this.savedStateHandle = Preconditions.checkNotNull(handle);
      return this;
    }

    @Override
    public EPIMApplication_HiltComponents.ViewModelC build() {
      // build() fails unless a SavedStateHandle was supplied.
      Preconditions.checkBuilderRequirement(savedStateHandle, SavedStateHandle.class);
      return new ViewModelComponentImpl(singletonCImpl, activityRetainedCImpl, savedStateHandle);
    }
  }

  /**
   * Service components hang directly off the singleton and skip the activity chain entirely.
   */
  private static final class ServiceCBuilder implements EPIMApplication_HiltComponents.ServiceC.ServiceBuilder {
    private final SingletonComponentImpl singletonCImpl;

    private Service service;

    private ServiceCBuilder(SingletonComponentImpl singletonCImpl) {
      this.singletonCImpl = singletonCImpl;
    }

    @Override
    public ServiceCBuilder service(Service service) {
      this.service = Preconditions.checkNotNull(service);
      return this;
    }

    @Override
    public EPIMApplication_HiltComponents.ServiceC build() {
      // build() fails unless service(...) was called first.
      Preconditions.checkBuilderRequirement(service, Service.class);
      return new ServiceComponentImpl(singletonCImpl, service);
    }
  }

  /**
   * Leaf component for a view inside a fragment; it holds references to all four enclosing
   * components.
   */
  private static final class ViewWithFragmentComponentImpl extends EPIMApplication_HiltComponents.ViewWithFragmentC {
    private final SingletonComponentImpl singletonCImpl;

    private final ActivityRetainedComponentImpl activityRetainedCImpl;

    private final ActivityComponentImpl activityCImpl;

    private final FragmentComponentImpl fragmentCImpl;

    private final ViewWithFragmentComponentImpl viewWithFragmentCImpl = this;

    private ViewWithFragmentComponentImpl(SingletonComponentImpl singletonCImpl,
        ActivityRetainedComponentImpl activityRetainedCImpl, ActivityComponentImpl activityCImpl,
        FragmentComponentImpl fragmentCImpl, View viewParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
      this.fragmentCImpl = fragmentCImpl;


    }
  }

  /**
   * Fragment-level component; it delegates view-model factory lookup to its activity and creates
   * builders for views inside the fragment.
   */
  private static final class FragmentComponentImpl extends EPIMApplication_HiltComponents.FragmentC {
    private final SingletonComponentImpl singletonCImpl;

    private final ActivityRetainedComponentImpl activityRetainedCImpl;

    private final ActivityComponentImpl activityCImpl;

    /**
     * Self-reference handed to child builders as their fragment parent.
     */
    private final FragmentComponentImpl fragmentCImpl = this;

    private FragmentComponentImpl(SingletonComponentImpl singletonCImpl,
        ActivityRetainedComponentImpl activityRetainedCImpl, ActivityComponentImpl activityCImpl,
        Fragment fragmentParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;


    }

    /**
     * Delegates to the activity component, so fragments get a factory built the same way as the
     * activity's.
     */
    @Override
    public DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
      return activityCImpl.getHiltInternalFactoryFactory();
    }

    @Override
    public ViewWithFragmentComponentBuilder viewWithFragmentComponentBuilder() {
      // Each call returns a new builder carrying the full ancestor chain plus this fragment.
      return new ViewWithFragmentCBuilder(singletonCImpl, activityRetainedCImpl, activityCImpl, fragmentCImpl);
    }
  }

  private static final class ViewComponentImpl extends EPIMApplication_HiltComponents.ViewC {
    private final SingletonComponentImpl singletonCImpl;

    private final ActivityRetainedComponentImpl activityRetainedCImpl;

    private final ActivityComponentImpl activityCImpl;

    private final ViewComponentImpl viewCImpl = this;

    private ViewComponentImpl(SingletonComponentImpl singletonCImpl,
        ActivityRetainedComponentImpl activityRetainedCImpl, ActivityComponentImpl activityCImpl,
        View viewParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;


    }
  }

  /**
   * Activity-level component; it performs the field injection into the four main activities and
   * creates builders for fragments, views and view models.
   */
  private static final class ActivityComponentImpl extends EPIMApplication_HiltComponents.ActivityC {
    private final SingletonComponentImpl singletonCImpl;

    private final ActivityRetainedComponentImpl activityRetainedCImpl;

    /**
     * Self-reference handed to fragment and view builders as their activity parent.
     */
    private final ActivityComponentImpl activityCImpl = this;

    private ActivityComponentImpl(SingletonComponentImpl singletonCImpl,
        ActivityRetainedComponentImpl activityRetainedCImpl, Activity activityParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;


    }

    @Override
    public void injectCalendarMainActivity(CalendarMainActivity calendarMainActivity) {
      // Public injection entry points forward to private helpers that set the fields and return
      // the same instance.
      injectCalendarMainActivity2(calendarMainActivity);
    }

    @Override
    public void injectNotesMainActivity(NotesMainActivity notesMainActivity) {
      injectNotesMainActivity2(notesMainActivity);
    }

    @Override
    public void injectPassMainActivity(PassMainActivity passMainActivity) {
      injectPassMainActivity2(passMainActivity);
    }

    @Override
    public void injectToDoMainActivity(ToDoMainActivity toDoMainActivity) {
      injectToDoMainActivity2(toDoMainActivity);
    }

    @Override
    public DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
      // A new factory object is built on every call from the Application, an empty key set and a
      // new view-model builder. The empty set means that no Hilt view-model keys are registered.
      return DefaultViewModelFactories_InternalFactoryFactory_Factory.newInstance(ApplicationContextModule_ProvideApplicationFactory.provideApplication(singletonCImpl.applicationContextModule), ImmutableSet.<String>of(), new ViewModelCBuilder(singletonCImpl, activityRetainedCImpl));
    }

    @Override
    public ViewModelComponentBuilder getViewModelComponentBuilder() {
      // Each call returns a new builder, so every view-model component gets its own instance.
      return new ViewModelCBuilder(singletonCImpl, activityRetainedCImpl);
    }

    @Override
    public FragmentComponentBuilder fragmentComponentBuilder() {
      return new FragmentCBuilder(singletonCImpl, activityRetainedCImpl, activityCImpl);
    }

    @Override
    public ViewComponentBuilder viewComponentBuilder() {
      return new ViewCBuilder(singletonCImpl, activityRetainedCImpl, activityCImpl);
    }

    @Override
    public Set<String> getViewModelKeys() {
      // Empty, which matches the empty key set passed to the factory above.
      return ImmutableSet.<String>of();
    }

    @CanIgnoreReturnValue
    private CalendarMainActivity injectCalendarMainActivity2(CalendarMainActivity instance) {
      // The first get() on the shared provider opens the database through AppModule; later calls
      // return the same cached instance.
      CalendarMainActivity_MembersInjector.injectEpimDB(instance, singletonCImpl.epimDBProvider.get());
      return instance;
    }

    @CanIgnoreReturnValue
    private NotesMainActivity injectNotesMainActivity2(NotesMainActivity instance) {
      // Two databases are injected here. Whichever provider is touched first for the first time in
      // the app triggers that database's creation.
      NotesMainActivity_MembersInjector.injectNotesDB(instance, singletonCImpl.notesDBProvider.get());
      NotesMainActivity_MembersInjector.injectEpimDB(instance, singletonCImpl.epimDBProvider.get());
      return instance;
    }

    @CanIgnoreReturnValue
    private PassMainActivity injectPassMainActivity2(PassMainActivity instance) {
      // The passwords screen receives its own PassDB plus the shared EpimDB.
      PassMainActivity_MembersInjector.injectPassDB(instance, singletonCImpl.passDBProvider.get());
      PassMainActivity_MembersInjector.injectEpimDB(instance, singletonCImpl.epimDBProvider.get());
      return instance;
    }

    @CanIgnoreReturnValue
    private ToDoMainActivity injectToDoMainActivity2(ToDoMainActivity instance) {
      ToDoMainActivity_MembersInjector.injectEpimDB(instance, singletonCImpl.epimDBProvider.get());
      return instance;
    }
  }

  /**
   * View-model component; it exposes only an empty view-model map.
   */
  private static final class ViewModelComponentImpl extends EPIMApplication_HiltComponents.ViewModelC {
    private final SingletonComponentImpl singletonCImpl;

    private final ActivityRetainedComponentImpl activityRetainedCImpl;

    private final ViewModelComponentImpl viewModelCImpl = this;

    private ViewModelComponentImpl(SingletonComponentImpl singletonCImpl,
        ActivityRetainedComponentImpl activityRetainedCImpl, SavedStateHandle savedStateHandleParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;


    }

    @Override
    public Map<String, Provider<ViewModel>> getHiltViewModelMap() {
      // Empty map: a lookup of any Hilt view model by key finds no provider here.
      return ImmutableMap.<String, Provider<ViewModel>>of();
    }
  }

  private static final class ServiceComponentImpl extends EPIMApplication_HiltComponents.ServiceC {
    private final SingletonComponentImpl singletonCImpl;

    private final ServiceComponentImpl serviceCImpl = this;

    private ServiceComponentImpl(SingletonComponentImpl singletonCImpl, Service serviceParam) {
      this.singletonCImpl = singletonCImpl;


    }
  }

  /**
   * Component that spans an activity's retained lifecycle; it owns the lifecycle object and
   * creates activity builders.
   */
  private static final class ActivityRetainedComponentImpl extends EPIMApplication_HiltComponents.ActivityRetainedC {
    private final SingletonComponentImpl singletonCImpl;

    private final ActivityRetainedComponentImpl activityRetainedCImpl = this;

    private Provider<ActivityRetainedLifecycle> lifecycleProvider;

    private ActivityRetainedComponentImpl(SingletonComponentImpl singletonCImpl) {
      this.singletonCImpl = singletonCImpl;

      // initialize() must run inside the constructor, so lifecycleProvider is set before
      // getActivityRetainedLifecycle can be called.
      initialize();

    }

    @SuppressWarnings("unchecked")
    private void initialize() {
      // The DoubleCheck wrapper makes provider id 0 run once, so each retained component gets
      // exactly one lifecycle instance.
      this.lifecycleProvider = DoubleCheck.provider(new SwitchingProvider<ActivityRetainedLifecycle>(singletonCImpl, activityRetainedCImpl, 0));
    }

    @Override
    public ActivityComponentBuilder activityComponentBuilder() {
      // Each call creates a new activity builder bound to this retained component.
      return new ActivityCBuilder(singletonCImpl, activityRetainedCImpl);
    }

    @Override
    public ActivityRetainedLifecycle getActivityRetainedLifecycle() {
      // The first call creates the lifecycle, and every later call on this component returns that
      // same object.
      return lifecycleProvider.get();
    }

    /**
     * Maps an integer id to one binding; the only valid id for this component is 0.
     */
    private static final class SwitchingProvider<T> implements Provider<T> {
      private final SingletonComponentImpl singletonCImpl;

      private final ActivityRetainedComponentImpl activityRetainedCImpl;

      private final int id;

      SwitchingProvider(SingletonComponentImpl singletonCImpl,
          ActivityRetainedComponentImpl activityRetainedCImpl, int id) {
        this.singletonCImpl = singletonCImpl;
        this.activityRetainedCImpl = activityRetainedCImpl;
        this.id = id;
      }

      @SuppressWarnings("unchecked")
      @Override
      public T get() {
        switch (id) {
          case 0: // dagger.hilt.android.ActivityRetainedLifecycle 
          return (T) ActivityRetainedComponentManager_Lifecycle_Factory.newInstance();

          // Any id other than 0 is a wiring error and throws AssertionError carrying that id.
          default: throw new AssertionError(id);
        }
      }
    }
  }

  /**
   * Root component; it holds the two modules and the three lazily created, cached database
   * providers that every activity injection reads.
   */
  private static final class SingletonComponentImpl extends EPIMApplication_HiltComponents.SingletonC {
    private final ApplicationContextModule applicationContextModule;

    private final AppModule appModule;

    private final SingletonComponentImpl singletonCImpl = this;

    /**
     * Null until initialize() runs in the constructor; the activity injectors read this field
     * directly.
     */
    private Provider<EpimDB> epimDBProvider;

    private Provider<NotesDB> notesDBProvider;

    private Provider<PassDB> passDBProvider;

    private SingletonComponentImpl(AppModule appModuleParam,
        ApplicationContextModule applicationContextModuleParam) {
      this.applicationContextModule = applicationContextModuleParam;
      this.appModule = appModuleParam;
      // Both module fields are assigned before initialize(), and the providers later read
      // singletonCImpl.appModule and applicationContextModule through this instance.
      initialize(appModuleParam, applicationContextModuleParam);

    }

    private void initialize(final AppModule appModuleParam,
        final ApplicationContextModule applicationContextModuleParam) {
      // Ids 0, 1 and 2 must match the cases in SwitchingProvider.get(); a mismatch would create
      // the wrong database type or throw AssertionError.
      this.epimDBProvider = DoubleCheck.provider(new SwitchingProvider<EpimDB>(singletonCImpl, 0));
      this.notesDBProvider = DoubleCheck.provider(new SwitchingProvider<NotesDB>(singletonCImpl, 1));
      this.passDBProvider = DoubleCheck.provider(new SwitchingProvider<PassDB>(singletonCImpl, 2));
    }

    /**
     * The body is empty, so injecting the application sets no fields.
     */
    @Override
    public void injectEPIMApplication(EPIMApplication ePIMApplication) {
    }

    @Override
    public Set<Boolean> getDisableFragmentGetContextFix() {
      // An empty set: no values are contributed for this flag in the graph.
      return ImmutableSet.<Boolean>of();
    }

    @Override
    public ActivityRetainedComponentBuilder retainedComponentBuilder() {
      // Each call returns a new retained-component builder tied to this singleton.
      return new ActivityRetainedCBuilder(singletonCImpl);
    }

    @Override
    public ServiceComponentBuilder serviceComponentBuilder() {
      // Each call returns a new service builder tied to this singleton.
      return new ServiceCBuilder(singletonCImpl);
    }

    /**
     * Dispatches by id to the AppModule factory method for one database. Each id is wrapped in
     * DoubleCheck, so a given id's case runs at most once per singleton component.
     */
    private static final class SwitchingProvider<T> implements Provider<T> {
      private final SingletonComponentImpl singletonCImpl;

      private final int id;

      SwitchingProvider(SingletonComponentImpl singletonCImpl, int id) {
        this.singletonCImpl = singletonCImpl;
        this.id = id;
      }

      @SuppressWarnings("unchecked")
      @Override
      public T get() {
        switch (id) {
          case 0: // com.priralor.android.essentialpim.dataBaseRoom.data.EpimDB 
          // Passes the AppModule instance and the application Context taken from the context
          // module into the module's database factory.
          return (T) AppModule_RoomEpimDBFactory.roomEpimDB(singletonCImpl.appModule, ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 1: // com.priralor.android.essentialpim.dataBaseRoom.data.NotesDB 
          return (T) AppModule_RoomNotesDBFactory.roomNotesDB(singletonCImpl.appModule, ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 2: // com.priralor.android.essentialpim.dataBaseRoom.data.PassDB 
          return (T) AppModule_RoomPassDBFactory.roomPassDB(singletonCImpl.appModule, ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          // Only ids 0 to 2 are assigned in initialize(); any other id throws AssertionError.
          default: throw new AssertionError(id);
        }
      }
    }
  }
}
