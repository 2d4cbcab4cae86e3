/*
 * Dagger factory for TaskListsSyncManager, which needs no database, only the context, an HTTP
 * client and credentials. get resolves all three providers on every call and passes them to
 * newInstance, which returns a new manager each time. create builds the factory from its
 * providers.
 */
package com.priralor.android.davsync;

import android.content.Context;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
public final class TaskListsSyncManager_Factory implements Factory<TaskListsSyncManager> {
  private final Provider<Context> mContextProvider;

  private final Provider<HttpClient> mHttpClientProvider;

  private final Provider<Credentials> mCredentialsProvider;

  public TaskListsSyncManager_Factory(Provider<Context> mContextProvider,
      Provider<HttpClient> mHttpClientProvider, Provider<Credentials> mCredentialsProvider) {
    this.mContextProvider = mContextProvider;
    this.mHttpClientProvider = mHttpClientProvider;
    this.mCredentialsProvider = mCredentialsProvider;
  }

  @Override
  public TaskListsSyncManager get() {
    // Here the HTTP client comes before the credentials, the reverse of the attachment factories,
    // to match this manager's constructor; swapping them would not compile.
    return newInstance(mContextProvider.get(), mHttpClientProvider.get(), mCredentialsProvider.get());
  }

  public static TaskListsSyncManager_Factory create(Provider<Context> mContextProvider,
      Provider<HttpClient> mHttpClientProvider, Provider<Credentials> mCredentialsProvider) {
    return new TaskListsSyncManager_Factory(mContextProvider, mHttpClientProvider, mCredentialsProvider);
  }

  public static TaskListsSyncManager newInstance(Context mContext, HttpClient mHttpClient,
      Credentials mCredentials) {
    return new TaskListsSyncManager(mContext, mHttpClient, mCredentials);
  }
}
