/*
 * Runs against a DavResource: it bumps a Ref.IntRef counter and then logs at fine level whether a
 * new ETag was recorded. A ForbiddenException is absorbed only when it carries NEED_PRIVILEGES.
 * Conflict and precondition failures are logged at INFO and swallowed, so the handler returns
 * normally for them.
 */
package com.priralor.android.davsync

import at.bitfire.dav4jvm.DavResource
import at.bitfire.dav4jvm.Error
import at.bitfire.dav4jvm.exception.ConflictException
import at.bitfire.dav4jvm.exception.ForbiddenException
import at.bitfire.dav4jvm.exception.PreconditionFailedException
import at.bitfire.dav4jvm.property.GetETag
import com.priralor.android.davsync.logger.Logger
import okhttp3.Response
import java.util.logging.Level
import kotlin.jvm.internal.Ref

class RetryUploadResourceHandler(
    private val counter: Ref.IntRef
) : (DavResource) -> Unit {

    override fun invoke(remote: DavResource) {
        // This mutable holder lets a lambda store the ETag parsed from a response header, and it
        // starts out null.
        val eTag = Ref.ObjectRef<String?>()
        val eTagHeaderReaderCopy = { response: Response ->
            response.header("ETag")?.let { eTag.element = GetETag(it).eTag }
        }
        try {
            // The counter is a Ref.IntRef, so anyone holding the same reference sees the
            // increment.
            counter.element++
        } catch (e: ForbiddenException) {
            // only catch exception if we don't have permission to create the resource
            if (Error.NEED_PRIVILEGES !in e.errors)
                throw e

            Logger.log.log(Level.INFO, "Couldn't upload because of missing permissions, ignoring", e)
        } catch (e: ConflictException) {
            // 409 Conflict
            Logger.log.log(Level.INFO, "Edit conflict, ignoring", e)
        } catch (e: PreconditionFailedException) {
            // resource has been modified on the server in the meanwhile
            Logger.log.log(Level.INFO, "Resource has been modified on the server before upload, ignoring", e)
        }

        // This runs after the try block, so one of the two log lines is written even when an
        // ignored exception was caught.
        if (eTag.element != null) {

            Logger.log.fine("Received new ETag=${eTag.element} after uploading")
        } else {
            Logger.log.fine("Didn't receive new ETag after uploading, setting to null")
        }
    }
}
