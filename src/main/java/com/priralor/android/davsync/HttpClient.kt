package com.priralor.android.davsync

import android.content.Context
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

/**
 * The HTTP client of the cloud sync: an okhttp client that sends the account's basic
 * authentication with every request.
 *
 * The system property [SERVER_PROPERTY] ("scheme://host:port") sends every request to that server
 * instead of the host the URL names (path and query are kept). It is not set by default.
 */
class HttpClient private constructor(
    val okHttpClient: OkHttpClient
) {

    companion object {
        const val SERVER_PROPERTY = "davsync.server"
    }

    class Builder(
        val context: Context?,
        val credentials: Credentials?
    ) {

        fun build(): HttpClient {
            val builder = OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .writeTimeout(120, TimeUnit.SECONDS)
                .followRedirects(false)

            System.getProperty(SERVER_PROPERTY)?.toHttpUrlOrNull()?.let { server ->
                builder.addInterceptor(Interceptor { chain ->
                    val url = chain.request().url.newBuilder()
                        .scheme(server.scheme)
                        .host(server.host)
                        .port(server.port)
                        .build()
                    chain.proceed(chain.request().newBuilder().url(url).build())
                })
            }

            credentials?.let { account ->
                val authorization = okhttp3.Credentials.basic(account.userName, account.password, Charsets.UTF_8)
                builder.addInterceptor(Interceptor { chain ->
                    chain.proceed(chain.request().newBuilder()
                        .header("Authorization", authorization)
                        .build())
                })
            }

            return HttpClient(builder.build())
        }

    }

}
