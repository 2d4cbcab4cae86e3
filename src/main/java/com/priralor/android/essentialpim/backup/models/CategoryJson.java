/*
 * Public-field record of a category as stored in backup JSON; CategoryJsonAdapter fills it from a
 * Category and builds a Category back from it.
 */
package com.priralor.android.essentialpim.backup.models;

public class CategoryJson {

    public Long id;
    public Long globalId;
    public int color;
    public String text;
    public boolean readOnly;
    public boolean showCategoryTaskInCalendar;
    public boolean showCategoryTaskInToDo;
    public int index;
    public boolean freeBusy;

    /**
     * Parameter order matches the call in CategoryJsonAdapter.toJson, so adding a field means
     * changing both places.
     */
    public CategoryJson(Long id, Long globalId, int color, String text, boolean readOnly, boolean showCategoryTaskInCalendar, boolean showCategoryTaskInToDo, int index, boolean freeBusy) {
        this.id = id;
        this.globalId = globalId;
        this.color = color;
        this.text = text;
        this.readOnly = readOnly;
        this.showCategoryTaskInCalendar = showCategoryTaskInCalendar;
        this.showCategoryTaskInToDo = showCategoryTaskInToDo;
        this.index = index;
        this.freeBusy = freeBusy;
    }
}
