/*
 * Deletes a remote resource after an existence check. If the check response succeeds, it sends a
 * delete carrying the record's cloud ETag and sets flagged once that delete succeeds. A failed
 * check sets flagged at once.
 */
package com.priralor.android.davsync

import at.bitfire.dav4jvm.DavResource
import com.priralor.android.essentialpim.dataBaseRoom.data.epimDB.DeletedCloudFile
import kotlin.jvm.internal.Ref
import okhttp3.Response

internal class ExistCheckDeleteCallback(
    private val resource: DavResource,
    private val deletedFile: DeletedCloudFile,
    private val flagged: Ref.BooleanRef
) {
    fun handleResponse(isExistResponse: Response) {
        if (isExistResponse.isSuccessful) {
            resource.delete(deletedFile.cloudEtag) { response ->
                if (response.isSuccessful) {
                    flagged.element = true
                }
            }
        } else {
            flagged.element = true
        }
    }
}
