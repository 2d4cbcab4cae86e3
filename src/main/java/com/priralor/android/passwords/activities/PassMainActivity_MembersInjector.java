/*
 * Assigns the two database fields of a PassMainActivity. injectMembers pulls one PassDB and one
 * EpimDB from their providers and writes them through the static helpers, which callers can also
 * use directly with ready values.
 */
package com.priralor.android.passwords.activities;

import com.priralor.android.essentialpim.dataBaseRoom.data.EpimDB;
import com.priralor.android.essentialpim.dataBaseRoom.data.PassDB;

import dagger.MembersInjector;
import dagger.internal.DaggerGenerated;
import dagger.internal.InjectedFieldSignature;
import dagger.internal.QualifierMetadata;

import javax.inject.Provider;

@QualifierMetadata
@DaggerGenerated
public final class PassMainActivity_MembersInjector implements MembersInjector<PassMainActivity> {
  private final Provider<PassDB> passDBProvider;

  private final Provider<EpimDB> epimDBProvider;

  public PassMainActivity_MembersInjector(Provider<PassDB> passDBProvider,
      Provider<EpimDB> epimDBProvider) {
    this.passDBProvider = passDBProvider;
    this.epimDBProvider = epimDBProvider;
  }

  public static MembersInjector<PassMainActivity> create(Provider<PassDB> passDBProvider,
      Provider<EpimDB> epimDBProvider) {
    return new PassMainActivity_MembersInjector(passDBProvider, epimDBProvider);
  }

  @Override
  public void injectMembers(PassMainActivity instance) {
    // The providers are asked on every injection, PassDB first and then EpimDB; whether the same
    // database object comes back each time is up to the provider.
    injectPassDB(instance, passDBProvider.get());
    injectEpimDB(instance, epimDBProvider.get());
  }

  @InjectedFieldSignature("com.priralor.android.passwords.activities.PassMainActivity.passDB")
  public static void injectPassDB(PassMainActivity instance, PassDB passDB) {
    // Writes the field directly, which the language only allows because passDB is not private.
    instance.passDB = passDB;
  }

  @InjectedFieldSignature("com.priralor.android.passwords.activities.PassMainActivity.epimDB")
  public static void injectEpimDB(PassMainActivity instance, EpimDB epimDB) {
    // Same direct write as injectPassDB, so epimDB must also stay visible to this package.
    instance.epimDB = epimDB;
  }
}
