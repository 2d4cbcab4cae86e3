/*
 * Converts between the app's Attachment model and the flat AttachmentJson record, so Moshi can
 * call these annotated methods when it reads or writes backup JSON.
 */
package com.priralor.android.essentialpim.backup.jsonadapters;

import com.priralor.android.essentialpim.backup.models.AttachmentJson;
import com.priralor.android.essentialpim.models.Attachment;
import com.squareup.moshi.FromJson;
import com.squareup.moshi.ToJson;

public class AttachmentJsonAdapter {

    @FromJson
    public Attachment fromJson(AttachmentJson attachmentJson) {
        // Only id, globalId, file name and path come from JSON; the last two constructor arguments
        // get fixed values (0L and "") because AttachmentJson carries nothing for them.
        return new Attachment(attachmentJson.id, attachmentJson.globalId, attachmentJson.fileName, attachmentJson.filePath,0L,"");
    }

    @ToJson
    public AttachmentJson toJson(Attachment attachment) {
        return new AttachmentJson(attachment.getId(), attachment.getGlobalId(), attachment.getFilename(), attachment.getFilePath());
    }
}
