/*
 * Builds an SQL WHERE clause that matches attachments whose filePath equals the given string
 * exactly; for example, it's.txt yields filePath='it''s.txt'.
 */
package com.priralor.android.essentialpim.specifications;

import com.priralor.android.essentialpim.Specification;

public class AttachmentByFilePath implements Specification {
    private final String filePath;

    public AttachmentByFilePath(String filePath) {
        // Escape single quotes for the SQL literal
        this.filePath = filePath == null ? null : filePath.replace("'", "''");
    }

    @Override
    public String getSelection() {
        return "filePath=" + "'" + filePath + "'";
    }
}
