/*
 * Turns an address-book multiget into a function value. Given a DavAddressBook, it requests all
 * stored URLs in one call, asking for vCard 4 or not as manager.useVCard4 says. Each response is
 * handled inside manager.useRemote and passed to manager.processResource with the name taken from
 * the href, the ETag, the vCard text and the manager's downloader. The property list that multiget
 * returns goes back to the caller.
 */
package com.priralor.android.davsync

import at.bitfire.dav4jvm.DavAddressBook
import at.bitfire.dav4jvm.Property
import at.bitfire.dav4jvm.Response
import at.bitfire.dav4jvm.exception.DavException
import at.bitfire.dav4jvm.property.AddressData
import at.bitfire.dav4jvm.property.GetETag
import com.priralor.android.davsync.logger.Logger
import okhttp3.HttpUrl
import java.io.StringReader

class MultigetFunction(
    private val urls: List<HttpUrl>,
    private val manager: ContactsSyncManager,
) : (DavAddressBook) -> List<Property> {

    override fun invoke(addressBook: DavAddressBook): List<Property> {
        return addressBook.multiget(
            urls,
            manager.useVCard4
        ) { response, _ ->
            manager.useRemote(response) {
                // Failed entries are logged and skipped, so the other responses in the batch are
                // still processed.
                if (!response.isSuccess()) {
                    Logger.log.warning("Received non-successful multiget response for ${response.href}")
                    return@useRemote
                }
                // A successful response must carry both an ETag and address data, or DavException
                // is thrown from inside the callback.
                val eTag = response[GetETag::class.java]?.eTag
                    ?: throw DavException("Received multi-get response without ETag")
                val vCard = response[AddressData::class.java]?.vCard
                    ?: throw DavException("Received multi-get response without address data")
                val name = DavUtils.lastSegmentOfUrl(response.href)
                manager.processResource(name, eTag, StringReader(vCard), manager.resourceDownloader)
            }
        }
    }
}
