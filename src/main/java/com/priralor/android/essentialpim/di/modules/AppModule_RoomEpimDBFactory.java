/*
 * Provides the Room EpimDB to Dagger by calling AppModule.roomEpimDB with a Context taken from the
 * injected provider. get() asks the provider and the module again on every call and keeps no
 * instance itself. The Singleton scope in the annotations is only recorded as metadata here.
 */
package com.priralor.android.essentialpim.di.modules;

import android.content.Context;

import com.priralor.android.essentialpim.dataBaseRoom.data.EpimDB;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata("dagger.hilt.android.qualifiers.ApplicationContext")
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class AppModule_RoomEpimDBFactory implements Factory<EpimDB> {
  private final AppModule module;

  private final Provider<Context> contextProvider;

  public AppModule_RoomEpimDBFactory(AppModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public EpimDB get() {
    return roomEpimDB(module, contextProvider.get());
  }

  public static AppModule_RoomEpimDBFactory create(AppModule module,
      Provider<Context> contextProvider) {
    return new AppModule_RoomEpimDBFactory(module, contextProvider);
  }

  public static EpimDB roomEpimDB(AppModule instance, Context context) {
    // checkNotNullFromProvides throws if the module method returns null.
    return Preconditions.checkNotNullFromProvides(instance.roomEpimDB(context));
  }
}
