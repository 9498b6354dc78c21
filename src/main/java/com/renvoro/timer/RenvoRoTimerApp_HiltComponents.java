/*
 * Declares, through annotations only, the tree of Dagger components that Hilt builds for the app:
 * SingletonC at the root, ActivityRetainedC and ServiceC below it, ActivityC and ViewModelC below
 * ActivityRetainedC, FragmentC and ViewC below ActivityC, and ViewWithFragmentC below FragmentC.
 * Each parent-child link is made by a small builder module that names the child in its
 * subcomponents list and is installed in the parent's modules list. Each component also implements
 * the injector and entry-point interfaces that let Hilt's component managers reach it, so a child
 * can only be built once its parent exists.
 */
package com.renvoro.timer;

import androidx.hilt.work.HiltWrapper_WorkerFactoryModule;

import com.renvoro.timer.di.AppModule;
import com.renvoro.timer.di.WorkerModule;
import com.renvoro.timer.service.AlarmKeepAliveWorker_HiltModule;
import com.renvoro.timer.service.HighFrequencyCheckWorker_HiltModule;
import com.renvoro.timer.service.ServiceStartWorker_HiltModule;
import com.renvoro.timer.service.UnifiedTimerService_GeneratedInjector;
import com.renvoro.timer.ui.main.MainActivity_GeneratedInjector;
import com.renvoro.timer.ui.main.MainViewModel_HiltModules;
import com.renvoro.timer.ui.main.MyFragment_GeneratedInjector;
import com.renvoro.timer.ui.main.TimerFragment_GeneratedInjector;
import com.renvoro.timer.ui.settings.SettingsViewModel_HiltModules;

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
import dagger.hilt.android.internal.managers.HiltWrapper_SavedStateHandleModule;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.HiltWrapper_ActivityModule;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedComponent;

import javax.inject.Singleton;

/**
 * A class containing all components that extend from other component roots and subcomponents that
 * are scoped to those roots as well.
 *
 * <p>This class is a generated class with no code. It exists to hold annotations to components.
 */
public final class RenvoRoTimerApp_HiltComponents {
  /**
   * Only the nested types and their annotations are used; the private constructor keeps the holder
   * itself from being instantiated.
   */
  private RenvoRoTimerApp_HiltComponents() {
  }

  /**
   * A component whose lifetime is the life of the application.
   */
  @SuppressWarnings("unused")
  @Singleton
  @Component(
      modules = {
          AlarmKeepAliveWorker_HiltModule.class,
          AppModule.class,
          ApplicationContextModule.class,
          HighFrequencyCheckWorker_HiltModule.class,
          HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule.class,
          HiltWrapper_WorkerFactoryModule.class,
          RenvoRoTimerApp_HiltComponents.ActivityRetainedCBuilderModule.class,
          RenvoRoTimerApp_HiltComponents.ServiceCBuilderModule.class,
          ServiceStartWorker_HiltModule.class,
          WorkerModule.class
      }
  )
  public abstract static class SingletonC implements RenvoRoTimerApp_GeneratedInjector,
      FragmentGetContextFix.FragmentGetContextFixEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint,
      ServiceComponentManager.ServiceComponentBuilderEntryPoint,
      SingletonComponent,
      GeneratedComponent {
  }

  /**
   * A component whose lifetime is the life of the service.
   */
  @Subcomponent
  public abstract static class ServiceC implements UnifiedTimerService_GeneratedInjector,
      ServiceComponent,
      GeneratedComponent {
    /**
     * A Builder of {@link ServiceC}.
     */
    @Subcomponent.Builder
    interface Builder extends ServiceComponentBuilder {
    }
  }

  /**
   * A component whose lifetime is the life of an activity retained instance.
   */
  @Subcomponent(
      modules = {
          HiltWrapper_ActivityRetainedComponentManager_LifecycleModule.class,
          HiltWrapper_SavedStateHandleModule.class,
          RenvoRoTimerApp_HiltComponents.ActivityCBuilderModule.class,
          RenvoRoTimerApp_HiltComponents.ViewModelCBuilderModule.class,
          MainViewModel_HiltModules.KeyModule.class,
          SettingsViewModel_HiltModules.KeyModule.class
      }
  )
  public abstract static class ActivityRetainedC implements ActivityRetainedComponent,
      ActivityComponentManager.ActivityComponentBuilderEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint,
      GeneratedComponent {
    /**
     * A Builder of {@link ActivityRetainedC}.
     */
    @Subcomponent.Builder
    interface Builder extends ActivityRetainedComponentBuilder {
    }
  }

  /**
   * A component whose lifetime is the life of an activity.
   */
  @Subcomponent(
      modules = {
          HiltWrapper_ActivityModule.class,
          HiltWrapper_DefaultViewModelFactories_ActivityModule.class,
          RenvoRoTimerApp_HiltComponents.FragmentCBuilderModule.class,
          RenvoRoTimerApp_HiltComponents.ViewCBuilderModule.class
      }
  )
  public abstract static class ActivityC implements MainActivity_GeneratedInjector,
      ActivityComponent,
      DefaultViewModelFactories.ActivityEntryPoint,
      HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint,
      FragmentComponentManager.FragmentComponentBuilderEntryPoint,
      ViewComponentManager.ViewComponentBuilderEntryPoint,
      GeneratedComponent {
    /**
     * A Builder of {@link ActivityC}.
     */
    @Subcomponent.Builder
    interface Builder extends ActivityComponentBuilder {
    }
  }

  /**
   * A component whose lifetime is a ViewModel.
   */
  @Subcomponent(
      modules = {
          HiltWrapper_HiltViewModelFactory_ViewModelModule.class,
          MainViewModel_HiltModules.BindsModule.class,
          SettingsViewModel_HiltModules.BindsModule.class
      }
  )
  public abstract static class ViewModelC implements ViewModelComponent,
      HiltViewModelFactory.ViewModelFactoriesEntryPoint,
      GeneratedComponent {
    /**
     * A Builder of {@link ViewModelC}.
     */
    @Subcomponent.Builder
    interface Builder extends ViewModelComponentBuilder {
    }
  }

  /**
   * A component whose lifetime is a view.
   */
  @Subcomponent
  public abstract static class ViewC implements ViewComponent, GeneratedComponent {
    /**
     * A Builder of {@link ViewC}.
     */
    @Subcomponent.Builder
    interface Builder extends ViewComponentBuilder {
    }
  }

  /**
   * A component whose lifetime is a fragment.
   */
  @Subcomponent(
      modules = RenvoRoTimerApp_HiltComponents.ViewWithFragmentCBuilderModule.class
  )
  public abstract static class FragmentC implements MyFragment_GeneratedInjector,
      TimerFragment_GeneratedInjector,
      FragmentComponent,
      DefaultViewModelFactories.FragmentEntryPoint,
      ViewComponentManager.ViewWithFragmentComponentBuilderEntryPoint,
      GeneratedComponent {
    /**
     * A Builder of {@link FragmentC}.
     */
    @Subcomponent.Builder
    interface Builder extends FragmentComponentBuilder {
    }
  }

  /**
   * A component whose lifetime is a fragment's view.
   */
  @Subcomponent
  public abstract static class ViewWithFragmentC implements ViewWithFragmentComponent,
      GeneratedComponent {
    /**
     * A Builder of {@link ViewWithFragmentC}.
     */
    @Subcomponent.Builder
    interface Builder extends ViewWithFragmentComponentBuilder {
    }
  }

  /**
   * Installed only in FragmentC's modules, so ViewWithFragmentC becomes a child of FragmentC and
   * resolves against the bindings of FragmentC and all of its ancestors.
   */
  @Module(
      subcomponents = RenvoRoTimerApp_HiltComponents.ViewWithFragmentC.class
  )
  interface ViewWithFragmentCBuilderModule {
    /**
     * Aliases the generic ViewWithFragmentComponentBuilder type to the generated
     * ViewWithFragmentC.Builder, so a request inside FragmentC for the generic builder yields a
     * builder of this exact subcomponent; without it that generic type has no binding in
     * FragmentC.
     */
    @Binds
    ViewWithFragmentComponentBuilder bind(RenvoRoTimerApp_HiltComponents.ViewWithFragmentC.Builder builder);
  }

  /**
   * Installed in ActivityC, so FragmentC, which injects both MyFragment and TimerFragment, is a
   * child of the activity component; a fragment's component therefore needs its host activity's
   * component first.
   */
  @Module(
      subcomponents = RenvoRoTimerApp_HiltComponents.FragmentC.class
  )
  interface FragmentCBuilderModule {
    /**
     * Same aliasing pattern as above, here letting ActivityC supply a FragmentComponentBuilder
     * that creates FragmentC instances.
     */
    @Binds
    FragmentComponentBuilder bind(RenvoRoTimerApp_HiltComponents.FragmentC.Builder builder);
  }

  /**
   * Also installed in ActivityC, making ViewC a sibling of FragmentC; ViewC lists no modules and
   * implements no generated injector.
   */
  @Module(
      subcomponents = RenvoRoTimerApp_HiltComponents.ViewC.class
  )
  interface ViewCBuilderModule {
    /**
     * Binds ViewComponentBuilder to ViewC.Builder within ActivityC; because the two view builder
     * types stay distinct, a ViewC never sees fragment bindings while a ViewWithFragmentC does.
     */
    @Binds
    ViewComponentBuilder bind(RenvoRoTimerApp_HiltComponents.ViewC.Builder builder);
  }

  /**
   * Installed in ActivityRetainedC, so every ViewModelC shares that retained parent. Each view
   * model is split across the tree: its KeyModule sits in ActivityRetainedC and its BindsModule in
   * ViewModelC, so adding or removing a view model means touching both lists.
   */
  @Module(
      subcomponents = RenvoRoTimerApp_HiltComponents.ViewModelC.class
  )
  interface ViewModelCBuilderModule {
    /**
     * Supplies ViewModelComponentBuilder inside ActivityRetainedC as ViewModelC.Builder, so each
     * new ViewModelC is created under the retained component and can use the bindings of the
     * saved-state and lifecycle modules installed there.
     */
    @Binds
    ViewModelComponentBuilder bind(RenvoRoTimerApp_HiltComponents.ViewModelC.Builder builder);
  }

  /**
   * Installed in ActivityRetainedC rather than SingletonC, so ActivityC, which injects
   * MainActivity, always sits below an activity-retained component and can reach the view-model
   * key bindings held there.
   */
  @Module(
      subcomponents = RenvoRoTimerApp_HiltComponents.ActivityC.class
  )
  interface ActivityCBuilderModule {
    /**
     * Supplies ActivityComponentBuilder as ActivityC.Builder within ActivityRetainedC, so an
     * activity component can only be built from an existing retained component.
     */
    @Binds
    ActivityComponentBuilder bind(RenvoRoTimerApp_HiltComponents.ActivityC.Builder builder);
  }

  /**
   * Installed in SingletonC, making ActivityRetainedC the link between application scope and every
   * activity-related component below it.
   */
  @Module(
      subcomponents = RenvoRoTimerApp_HiltComponents.ActivityRetainedC.class
  )
  interface ActivityRetainedCBuilderModule {
    /**
     * Supplies ActivityRetainedComponentBuilder as ActivityRetainedC.Builder inside the
     * application graph; SingletonC also implements the builder entry point named for this type.
     */
    @Binds
    ActivityRetainedComponentBuilder bind(RenvoRoTimerApp_HiltComponents.ActivityRetainedC.Builder builder);
  }

  /**
   * Installed in SingletonC, so ServiceC, which injects UnifiedTimerService, hangs directly off
   * the application component and skips the activity branch; the service sees singleton bindings
   * such as those from AppModule and WorkerModule.
   */
  @Module(
      subcomponents = RenvoRoTimerApp_HiltComponents.ServiceC.class
  )
  interface ServiceCBuilderModule {
    /**
     * Supplies ServiceComponentBuilder as ServiceC.Builder in the application graph, giving the
     * service component the same creation path as the other children: parent first, then its
     * builder.
     */
    @Binds
    ServiceComponentBuilder bind(RenvoRoTimerApp_HiltComponents.ServiceC.Builder builder);
  }
}
