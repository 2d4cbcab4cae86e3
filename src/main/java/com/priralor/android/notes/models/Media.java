/*
 * An attachment tied to a sheet by sheetId (0 unless given), with a scale and rotation that
 * default to 100 and 0; delete removes the file at its path, then returns the base delete's
 * result.
 */
package com.priralor.android.notes.models;

import com.priralor.android.essentialpim.managers.FileManager;
import com.priralor.android.essentialpim.models.Attachment;

public class Media extends Attachment {

    /**
     * Set only by the full constructor or by setSheetId.
     */
    private long sheetId;
    private int scale;
    private int rotate;

    public Media() {
        super();
        scale = 100;
        rotate = 0;
    }

    public Media(Long primaryKey, Long globalId) {
        super(primaryKey, globalId);
        scale = 100;
        rotate = 0;
    }

    public Media(Long primaryKey, Long globalId,
                    String photoName, String filePath, long lastChanged,
                    long sheetId, int scale, int rotate) {
        // Passes an empty string as the base class's final argument.
        super(primaryKey, globalId, photoName, filePath, lastChanged, "");
        this.sheetId = sheetId;
        this.scale = scale;
        this.rotate = rotate;
    }

    @Override
    public boolean delete() {
        FileManager.deleteFile(getFilePath());
        return super.delete();
    }

    public int getRotate() {
        return rotate;
    }

    public int getScale() {
        return scale;
    }

    public long getSheetId() {
        return sheetId;
    }

    public void setRotate(int rotate) {
        this.rotate = rotate;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public void setSheetId(long sheetId) {
        this.sheetId = sheetId;
    }

}
