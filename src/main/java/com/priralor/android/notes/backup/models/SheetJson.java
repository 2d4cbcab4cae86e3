/*
 * Backup JSON shape for one sheet with its media list, as read and written by SheetJsonAdapter.
 */
package com.priralor.android.notes.backup.models;

import java.util.List;

public class SheetJson {
    public Long id;
    public Long globalId;
    public String title;
    public String plainText;
    public int index;
    public String codedText;
    public List<MediaJson> mediaList;
    /**
     * Written from the sheet's drive id; SheetJsonAdapter.fromJson does not read it.
     */
    public String googleId;

    public SheetJson(Long id, Long globalId, String title, String plainText, int index, String codedText, List<MediaJson> mediaList, String googleId) {
        this.id = id;
        this.globalId = globalId;
        this.title = title;
        this.plainText = plainText;
        this.index = index;
        this.codedText = codedText;
        this.mediaList = mediaList;
        this.googleId = googleId;
    }
}
