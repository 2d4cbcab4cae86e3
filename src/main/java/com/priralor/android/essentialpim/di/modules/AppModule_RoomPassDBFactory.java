/*
 * Provides the Room PassDB to Dagger: get() takes a Context from the provider and delegates to the
 * static roomPassDB, which calls AppModule.roomPassDB. No instance is held by the factory, so
 * every get() builds through the module. The scope and qualifier appear only as annotation
 * metadata.
 */
package com.priralor.android.essentialpim.di.modules;

import android.content.Context;

import com.priralor.android.essentialpim.dataBaseRoom.data.PassDB;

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
public final class AppModule_RoomPassDBFactory implements Factory<PassDB> {
  private final AppModule module;

  private final Provider<Context> contextProvider;

  public AppModule_RoomPassDBFactory(AppModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public PassDB get() {
    return roomPassDB(module, contextProvider.get());
  }

  public static AppModule_RoomPassDBFactory create(AppModule module,
      Provider<Context> contextProvider) {
    return new AppModule_RoomPassDBFactory(module, contextProvider);
  }

  public static PassDB roomPassDB(AppModule instance, Context context) {
    // A null return from the module method causes an exception here.
    return Preconditions.checkNotNullFromProvides(instance.roomPassDB(context));
  }
}
