/*
 * Wraps a depth-1 PROPFIND for resource type and ETag as a function on a DavAddressBook. Each
 * response goes, with its href relation, to the stored callback.
 */
package com.priralor.android.davsync

import at.bitfire.dav4jvm.DavAddressBook
import at.bitfire.dav4jvm.Response
import at.bitfire.dav4jvm.property.GetETag
import at.bitfire.dav4jvm.property.ResourceType

class PropfindFunction(
    private val callback: (Response, Response.HrefRelation) -> Unit,
) : (DavAddressBook) -> Unit {
    override fun invoke(addressBook: DavAddressBook) {
        addressBook.propfind(
            1,
            ResourceType.NAME,
            GetETag.NAME,
            callback = callback
        )
    }
}
