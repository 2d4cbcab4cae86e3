/*
 * Dagger factory that builds a CalendarAttachmentsSyncManager from three providers: the context,
 * the credentials and the database. get resolves each provider once per call and passes the values
 * to newInstance, so every call yields a new manager. create is the static entry used to wire the
 * factory, and newInstance can be called directly with ready values.
 */
package com.priralor.android.davsync;

import android.content.Context;

import com.priralor.android.essentialpim.dataBaseRoom.data.EpimDB;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
public final class CalendarAttachmentsSyncManager_Factory implements Factory<CalendarAttachmentsSyncManager> {
  private final Provider<Context> mContextProvider;

  private final Provider<Credentials> mCredentialsProvider;

  private final Provider<EpimDB> mEpimDBProvider;

  public CalendarAttachmentsSyncManager_Factory(Provider<Context> mContextProvider,
      Provider<Credentials> mCredentialsProvider, Provider<EpimDB> mEpimDBProvider) {
    this.mContextProvider = mContextProvider;
    this.mCredentialsProvider = mCredentialsProvider;
    this.mEpimDBProvider = mEpimDBProvider;
  }

  @Override
  public CalendarAttachmentsSyncManager get() {
    // Providers are resolved in constructor-argument order, and each get call builds a fresh
    // instance because no scope is applied here.
    return newInstance(mContextProvider.get(), mCredentialsProvider.get(), mEpimDBProvider.get());
  }

  public static CalendarAttachmentsSyncManager_Factory create(Provider<Context> mContextProvider,
      Provider<Credentials> mCredentialsProvider, Provider<EpimDB> mEpimDBProvider) {
    return new CalendarAttachmentsSyncManager_Factory(mContextProvider, mCredentialsProvider, mEpimDBProvider);
  }

  public static CalendarAttachmentsSyncManager newInstance(Context mContext, Credentials mCredentials,
      EpimDB mEpimDB) {
    return new CalendarAttachmentsSyncManager(mContext, mCredentials, mEpimDB);
  }
}
