/*
 * Launches one coroutine per contact in the map, each building a DavResource for the contact's
 * cloud file name under the manager's collection URL and passing it to useRemote with a
 * RetryUploadResourceHandler.
 */
package com.priralor.android.davsync

import at.bitfire.dav4jvm.DavResource
import com.priralor.android.davsync.model.vcard.CloudContact
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class LaunchPerContactSync(
    private val contacts: HashMap<String, CloudContact>,
    private val manager: ContactsSyncManager,
    private val ref: Ref.IntRef) {

    suspend operator fun invoke(scope: CoroutineScope){
        for(contact in contacts.values) {
            scope.launch {
                // Every handler shares the same counter ref, and cloudFileName is force-unwrapped,
                // so a contact without one throws inside its coroutine.
                manager.useRemote(DavResource(manager.httpClient.okHttpClient, manager.collectionURL.newBuilder().addPathSegment(contact.cloudFileName!!).build()), RetryUploadResourceHandler(ref))
            }
        }
    }
}
