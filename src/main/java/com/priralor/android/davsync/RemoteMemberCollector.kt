/*
 * Walks the responses of a multistatus callback and, for each successful member that is not a
 * collection, launches a coroutine in the given scope that queues its href and then bumps a shared
 * counter. The outer scope and the manager are only passed on to enqueueMemberHref.
 */
package com.priralor.android.davsync

import at.bitfire.dav4jvm.Response
import at.bitfire.dav4jvm.property.ResourceType
import com.priralor.android.davsync.logger.Logger
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import okhttp3.HttpUrl

class RemoteMemberCollector(
    private val memberCollector: ((Response, Response.HrefRelation) -> Unit) -> Unit,
    private val count: AtomicInteger,
    private val queue: LinkedBlockingQueue<HttpUrl>,
    private val outerScope: CoroutineScope,
    private val manager: ContactsSyncManager
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Only MEMBER hrefs go on; SELF and other relations return from the callback and are
        // skipped.
        memberCollector { response, relation ->
            if (relation != Response.HrefRelation.MEMBER) {
                return@memberCollector
            }

            // A response with no ResourceType property counts as a plain resource and is kept.
            response[ResourceType::class.java]?.let { type ->
                if (type.types.contains(ResourceType.COLLECTION)) {
                    return@memberCollector
                }
            }

            val name = response.hrefName()

            if (response.isSuccess()) {
                Logger.log.fine("Found remote resource: $name")
                scope.launch {
                    enqueueMemberHref(queue, outerScope, manager, response.href)
                    // The counter rises only after enqueueMemberHref returns, one step per
                    // successful member.
                    count.incrementAndGet()
                }
            } else if (response.status?.code == 404) {
                scope.launch {
                }
            }
        }
    }
}
