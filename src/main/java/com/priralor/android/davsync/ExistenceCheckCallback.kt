/*
 * Handles the reply to an existence check. If the remote resource still exists, it is deleted with
 * the file's stored etag and DeleteResultCallback sets the flag; otherwise the flag is set at
 * once, as the file is already gone.
 */
package com.priralor.android.davsync

import at.bitfire.dav4jvm.DavResource
import com.priralor.android.essentialpim.dataBaseRoom.data.epimDB.DeletedCloudFile
import kotlin.jvm.internal.Ref
import okhttp3.Response

internal class ExistenceCheckCallback(
    private val resource: DavResource,
    private val file: DeletedCloudFile,
    private val result: Ref.BooleanRef,
) : (Response) -> Unit {
    override fun invoke(isExistResponse: Response) {
        if (isExistResponse.isSuccessful) {
            resource.delete(file.cloudEtag, DeleteResultCallback(result))
        } else {
            result.element = true
        }
    }
}
