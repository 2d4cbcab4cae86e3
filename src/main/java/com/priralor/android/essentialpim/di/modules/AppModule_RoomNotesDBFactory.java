/*
 * Provides the Room NotesDB to Dagger through AppModule.roomNotesDB, passing the Context that the
 * provider gives at call time. The factory caches nothing, so each get() reaches the module method
 * again. The Singleton scope and the application-context qualifier are annotation metadata only.
 */
package com.priralor.android.essentialpim.di.modules;

import android.content.Context;

import com.priralor.android.essentialpim.dataBaseRoom.data.NotesDB;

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
public final class AppModule_RoomNotesDBFactory implements Factory<NotesDB> {
  private final AppModule module;

  private final Provider<Context> contextProvider;

  public AppModule_RoomNotesDBFactory(AppModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public NotesDB get() {
    return roomNotesDB(module, contextProvider.get());
  }

  public static AppModule_RoomNotesDBFactory create(AppModule module,
      Provider<Context> contextProvider) {
    return new AppModule_RoomNotesDBFactory(module, contextProvider);
  }

  public static NotesDB roomNotesDB(AppModule instance, Context context) {
    // Fails with an exception instead of handing a null NotesDB to injection sites.
    return Preconditions.checkNotNullFromProvides(instance.roomNotesDB(context));
  }
}
