package com.priralor.android.davsync

import at.bitfire.dav4jvm.exception.ServiceUnavailableException
import at.bitfire.dav4jvm.property.ResourceType
import com.priralor.android.davsync.logger.Logger
import java.io.InterruptedIOException
import java.util.logging.Level
import javax.net.ssl.SSLHandshakeException
import okhttp3.HttpUrl

object SyncFailureLogger {
    /**
     * Interruptions are rethrown. SSL handshake and 503 failures are logged as warnings, and
     * any other throwable is logged and rethrown.
     */
    fun handleFailure(e: Throwable, type: ResourceType?, url: HttpUrl?) {
        // Rethrowing lets the caller see the interruption instead of the sync carrying on.
        if(e is InterruptedException || e is InterruptedIOException) {
            // interruption is passed on to the caller
            throw e
        } else if (e is SSLHandshakeException) {
            Logger.log.log(Level.WARNING, "SSL handshake failed", e)
        } else if (e is ServiceUnavailableException) {
            Logger.log.log(Level.WARNING, "Got 503 Service unavailable, trying again later", e)
        } else {
            Logger.log.log(Level.SEVERE, "Couldn't sync $type at $url", e)
            throw e
        }
    }
}
