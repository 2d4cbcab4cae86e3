/*
 * Stand-in for dav4jvm's DavResource (the WebDAV client library is not served by a registry).
 * A small replacement written for this project over okhttp, with only the members the project
 * calls: GET, PUT and DELETE of one resource. Every answer, whatever its status, is handed to the
 * callback (the callers test response.isSuccessful); network failures throw IOException.
 */
package at.bitfire.dav4jvm

import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import java.io.IOException

open class DavResource(
    val httpClient: OkHttpClient,
    var location: HttpUrl
) {

    /** GET with the given Accept header. */
    @Throws(IOException::class)
    fun get(accept: String, callback: (Response) -> Unit) {
        execute(Request.Builder()
            .get()
            .url(location)
            .header("Accept", accept)
            .build(), callback)
    }

    /**
     * PUT of [body]. [ifMatchETag] sends If-Match; [ifNoneMatch] sends "If-None-Match: *", so
     * that only a new resource is created.
     */
    @Throws(IOException::class)
    fun put(body: RequestBody, ifMatchETag: String?, ifNoneMatch: Boolean, callback: (Response) -> Unit) {
        val builder = Request.Builder()
            .put(body)
            .url(location)
        if (ifMatchETag != null)
            builder.header("If-Match", quotedETag(ifMatchETag))
        if (ifNoneMatch)
            builder.header("If-None-Match", "*")
        execute(builder.build(), callback)
    }

    /** DELETE, conditional on [ifMatchETag] when it is given (an empty one counts as none). */
    @Throws(IOException::class)
    fun delete(ifMatchETag: String? = null, callback: (Response) -> Unit) {
        val builder = Request.Builder()
            .delete()
            .url(location)
        if (!ifMatchETag.isNullOrEmpty())
            builder.header("If-Match", quotedETag(ifMatchETag))
        execute(builder.build(), callback)
    }

    private fun quotedETag(eTag: String) =
        if (eTag.startsWith("\"") || eTag.startsWith("W/")) eTag else "\"$eTag\""

    private fun execute(request: Request, callback: (Response) -> Unit) {
        httpClient.newCall(request).execute().use { response ->
            callback(response)
        }
    }

    override fun toString() = location.toString()

}
