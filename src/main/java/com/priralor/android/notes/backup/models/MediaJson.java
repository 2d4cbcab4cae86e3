/*
 * Backup JSON shape for one media item of a sheet, filled and read by SheetJsonAdapter.
 */
package com.priralor.android.notes.backup.models;

public class MediaJson {
    public Long id;
    public Long globalId;
    public String fileName;
    public String filePath;
    /**
     * Boxed so an absent value reads as null, which SheetJsonAdapter replaces with its defaults.
     */
    public Integer scale;
    public Integer rotate;

    public MediaJson(Long id, Long globalId, String fileName, String filePath, Integer scale, Integer rotate) {
        this.id = id;
        this.globalId = globalId;
        this.fileName = fileName;
        this.filePath = filePath;
        this.scale = scale;
        this.rotate = rotate;
    }
}
