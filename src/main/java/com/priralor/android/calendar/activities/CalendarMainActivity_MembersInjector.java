/*
 * Fills the epimDB field of a CalendarMainActivity from a Provider of EpimDB. The static create
 * factory wraps the provider, and injectMembers asks it for an instance on each call and passes
 * that to the static injectEpimDB, which writes the field.
 */
package com.priralor.android.calendar.activities;

import com.priralor.android.essentialpim.dataBaseRoom.data.EpimDB;

import dagger.MembersInjector;
import dagger.internal.DaggerGenerated;
import dagger.internal.InjectedFieldSignature;
import dagger.internal.QualifierMetadata;

import javax.inject.Provider;

@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class CalendarMainActivity_MembersInjector implements MembersInjector<CalendarMainActivity> {
  private final Provider<EpimDB> epimDBProvider;

  public CalendarMainActivity_MembersInjector(Provider<EpimDB> epimDBProvider) {
    this.epimDBProvider = epimDBProvider;
  }

  public static MembersInjector<CalendarMainActivity> create(Provider<EpimDB> epimDBProvider) {
    return new CalendarMainActivity_MembersInjector(epimDBProvider);
  }

  @Override
  public void injectMembers(CalendarMainActivity instance) {
    // get() runs on every injection, so whether activities share one database object depends on
    // how the provider is scoped.
    injectEpimDB(instance, epimDBProvider.get());
  }

  @InjectedFieldSignature("com.priralor.android.calendar.activities.CalendarMainActivity.epimDB")
  public static void injectEpimDB(CalendarMainActivity instance, EpimDB epimDB) {
    // This direct assignment needs epimDB to be non-private and visible from this package.
    instance.epimDB = epimDB;
  }
}
