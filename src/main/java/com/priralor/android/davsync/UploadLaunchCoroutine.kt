/*
 * Starts one coroutine in the given scope for each CloudContact in the map. Each coroutine builds
 * a DavResource at the collection URL extended by the contact's cloudFileName. Inside
 * manager.useRemote it then runs the same counter and ETag handling as RetryUploadResourceHandler.
 * launchUploads returns once every coroutine has been launched and does not wait for them, so the
 * counter can still change after it returns.
 */
package com.priralor.android.davsync

import at.bitfire.dav4jvm.DavResource
import at.bitfire.dav4jvm.Error
import at.bitfire.dav4jvm.exception.ConflictException
import at.bitfire.dav4jvm.exception.ForbiddenException
import at.bitfire.dav4jvm.exception.PreconditionFailedException
import com.priralor.android.davsync.logger.Logger
import com.priralor.android.davsync.model.vcard.CloudContact
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Response
import java.util.logging.Level

class UploadLaunchCoroutine(
    private val scope: CoroutineScope,
    private val contacts: HashMap<String, CloudContact>,
    private val manager: ContactsSyncManager,
    private val counter: Ref.IntRef
){
    fun launchUploads() {

        for (c in contacts.values) {

            // Each contact gets its own coroutine, and anything thrown inside it is handled under
            // the scope's rules, not by launchUploads.
            scope.launch {
                val ourCardDavResource = DavResource(manager.httpClient.okHttpClient,
                    "https://cloud.example/app/remote.php/dav/files/user1/ContAttachments.csv".toHttpUrl()
                )

                // cloudFileName must not be null, or the !! throws NullPointerException inside
                // that contact's coroutine. For example, a collection ending in /book/ plus
                // alice.vcf gives /book/alice.vcf, because addPathSegment replaces the trailing
                // empty segment.
                manager.useRemote(DavResource(manager.httpClient.okHttpClient,
                    manager.collectionURL.newBuilder().addPathSegment(c.cloudFileName!!).build()
                )
                ) { lRemote ->
                    val eTag = Ref.ObjectRef<String?>()
                    val eTagHeaderReaderCopy = { response: Response ->
                        response.header("ETag")?.let { eTag.element = at.bitfire.dav4jvm.property.GetETag(it).eTag }
                    }
                    try {
                        // The counter goes up by one for each contact whose coroutine reaches this
                        // point.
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

                    // This check runs after the try block, so each contact that gets here logs
                    // exactly one of the two fine-level messages, including after a swallowed
                    // conflict, precondition or permission error.
                    if (eTag.element != null) {

                        Logger.log.fine("Received new ETag=${eTag.element} after uploading")
                    } else {
                        Logger.log.fine("Didn't receive new ETag after uploading, setting to null")
                    }
                }
            }

        }


    }
}
