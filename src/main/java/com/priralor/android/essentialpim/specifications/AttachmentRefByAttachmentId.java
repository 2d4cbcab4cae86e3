/*
 * Builds an SQL selection for attachment references, either by one attachment id or by a
 * comma-separated list of ids placed inside IN.
 */
package com.priralor.android.essentialpim.specifications;

import com.priralor.android.essentialpim.Specification;
import com.google.gdata.util.common.base.StringUtil;

public final class AttachmentRefByAttachmentId implements Specification {
    private final long attachmentId;
    private final String commaSeparatedIds;

    public AttachmentRefByAttachmentId(long attachmentId) {
        this.attachmentId = attachmentId;
        this.commaSeparatedIds = null;
    }

    public AttachmentRefByAttachmentId(String commaSeparatedIds) {
        this.attachmentId = -1;
        this.commaSeparatedIds = commaSeparatedIds;
    }

    @Override
    public String getSelection() {
        // An empty list falls back to the single id, so 42 gives attachmentId=42 while "3,7" gives
        // attachmentId IN (3,7); the list constructor sets the id to -1, so an empty list gives
        // attachmentId=-1.
        if (StringUtil.isEmpty(commaSeparatedIds)) {
            return "attachmentId=" + Long.toString(attachmentId);
        } else {
            return "attachmentId IN (" + commaSeparatedIds + ")";
        }
    }
}
