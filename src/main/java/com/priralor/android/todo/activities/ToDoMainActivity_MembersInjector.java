package com.priralor.android.todo.activities;

import com.priralor.android.essentialpim.dataBaseRoom.data.EpimDB;

import dagger.MembersInjector;
import dagger.internal.DaggerGenerated;
import dagger.internal.InjectedFieldSignature;
import dagger.internal.QualifierMetadata;

import javax.inject.Provider;

@QualifierMetadata
@DaggerGenerated
public final class ToDoMainActivity_MembersInjector implements MembersInjector<ToDoMainActivity> {
  private final Provider<EpimDB> epimDBProvider;

  public ToDoMainActivity_MembersInjector(Provider<EpimDB> epimDBProvider) {
    this.epimDBProvider = epimDBProvider;
  }

  public static MembersInjector<ToDoMainActivity> create(Provider<EpimDB> epimDBProvider) {
    return new ToDoMainActivity_MembersInjector(epimDBProvider);
  }

  @Override
  public void injectMembers(ToDoMainActivity instance) {
    // Asks the provider on each call, so whether the same EpimDB comes back depends on the
    // provider's scope.
    injectEpimDB(instance, epimDBProvider.get());
  }

  @InjectedFieldSignature("com.priralor.android.todo.activities.ToDoMainActivity.epimDB")
  public static void injectEpimDB(ToDoMainActivity instance, EpimDB epimDB) {
    // Writes the field directly, so epimDB must stay non-private and visible within this package.
    instance.epimDB = epimDB;
  }
}
