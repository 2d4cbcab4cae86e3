/*
 * Dagger factory for TaskAttachmentsSyncManager, holding providers for the context, credentials,
 * HTTP client and database. Unlike the calendar attachment factory, it also injects an HttpClient.
 * get pulls one value from each provider per call and hands them to newInstance, so each call
 * creates a separate manager. create wraps the four providers into a factory for the generated
 * component.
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
public final class TaskAttachmentsSyncManager_Factory implements Factory<TaskAttachmentsSyncManager> {
  private final Provider<Context> mContextProvider;

  private final Provider<Credentials> mCredentialsProvider;

  private final Provider<HttpClient> mHttpClientProvider;

  private final Provider<EpimDB> mEpimDBProvider;

  public TaskAttachmentsSyncManager_Factory(Provider<Context> mContextProvider,
      Provider<Credentials> mCredentialsProvider, Provider<HttpClient> mHttpClientProvider,
      Provider<EpimDB> mEpimDBProvider) {
    this.mContextProvider = mContextProvider;
    this.mCredentialsProvider = mCredentialsProvider;
    this.mHttpClientProvider = mHttpClientProvider;
    this.mEpimDBProvider = mEpimDBProvider;
  }

  @Override
  public TaskAttachmentsSyncManager get() {
    // Argument order must match the manager constructor: context, credentials, HTTP client, then
    // database.
    return newInstance(mContextProvider.get(), mCredentialsProvider.get(), mHttpClientProvider.get(), mEpimDBProvider.get());
  }

  public static TaskAttachmentsSyncManager_Factory create(Provider<Context> mContextProvider,
      Provider<Credentials> mCredentialsProvider, Provider<HttpClient> mHttpClientProvider,
      Provider<EpimDB> mEpimDBProvider) {
    return new TaskAttachmentsSyncManager_Factory(mContextProvider, mCredentialsProvider, mHttpClientProvider, mEpimDBProvider);
  }

  /**
   * Lets code that already holds the four values build a manager without going through providers.
   */
  public static TaskAttachmentsSyncManager newInstance(Context mContext, Credentials mCredentials,
      HttpClient mHttpClient, EpimDB mEpimDB) {
    return new TaskAttachmentsSyncManager(mContext, mCredentials, mHttpClient, mEpimDB);
  }
}
