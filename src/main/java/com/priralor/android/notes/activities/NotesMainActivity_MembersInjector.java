/*
 * Fills the notesDB and epimDB fields of a NotesMainActivity from two providers. create and the
 * constructor only store the providers. injectMembers fetches an instance from each provider on
 * every call and assigns it through the static injectNotesDB and injectEpimDB helpers, which can
 * also be called on their own. Whether repeated injections get the same database objects depends
 * on how the providers are scoped.
 */
package com.priralor.android.notes.activities;

import com.priralor.android.essentialpim.dataBaseRoom.data.EpimDB;
import com.priralor.android.essentialpim.dataBaseRoom.data.NotesDB;

import dagger.MembersInjector;
import dagger.internal.DaggerGenerated;
import dagger.internal.InjectedFieldSignature;
import dagger.internal.QualifierMetadata;

import javax.inject.Provider;

@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class NotesMainActivity_MembersInjector implements MembersInjector<NotesMainActivity> {
  private final Provider<NotesDB> notesDBProvider;

  private final Provider<EpimDB> epimDBProvider;

  public NotesMainActivity_MembersInjector(Provider<NotesDB> notesDBProvider,
      Provider<EpimDB> epimDBProvider) {
    this.notesDBProvider = notesDBProvider;
    this.epimDBProvider = epimDBProvider;
  }

  public static MembersInjector<NotesMainActivity> create(Provider<NotesDB> notesDBProvider,
      Provider<EpimDB> epimDBProvider) {
    return new NotesMainActivity_MembersInjector(notesDBProvider, epimDBProvider);
  }

  @Override
  public void injectMembers(NotesMainActivity instance) {
    // The notes database is assigned before the EPIM one, and each get() happens at injection time
    // rather than at construction.
    injectNotesDB(instance, notesDBProvider.get());
    injectEpimDB(instance, epimDBProvider.get());
  }

  @InjectedFieldSignature("com.priralor.android.notes.activities.NotesMainActivity.notesDB")
  public static void injectNotesDB(NotesMainActivity instance, NotesDB notesDB) {
    instance.notesDB = notesDB;
  }

  @InjectedFieldSignature("com.priralor.android.notes.activities.NotesMainActivity.epimDB")
  public static void injectEpimDB(NotesMainActivity instance, EpimDB epimDB) {
    instance.epimDB = epimDB;
  }
}
