/*
 * Iterates over the values of the supplied contacts map from a suspending function.
 */
package com.priralor.android.davsync

import com.priralor.android.davsync.model.vcard.CloudContact

class ContactsScanCoroutine(
    private val contacts: HashMap<String, CloudContact>
) {
    suspend fun scan() {
        for (contact in contacts.values) {
        }
    }
}
