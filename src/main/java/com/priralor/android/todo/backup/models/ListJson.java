/*
 * Carries one task list in backup form: its local id, global id, title and sort index.
 */
package com.priralor.android.todo.backup.models;

public class ListJson {
    public Long id;
    public Long globalId;
    public String title;
    public int index;

    public ListJson(Long id, Long globalId, String title, int index) {
        this.id = id;
        this.globalId = globalId;
        this.title = title;
        this.index = index;
    }
}
