/*
 * Carries one named type in backup form, with its local id and global id.
 */
package com.priralor.android.todo.backup.models;

public class TypeJson {
    public Long id;
    public Long globalId;
    public String typeName;

    public TypeJson(Long id, Long globalId, String typeName) {
        this.id = id;
        this.globalId = globalId;
        this.typeName = typeName;
    }
}
