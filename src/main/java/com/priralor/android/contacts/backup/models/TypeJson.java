/*
 * Describes one field type: its local and global ids, type name, numeric content type, parent id
 * and the name of its parent section.
 */
package com.priralor.android.contacts.backup.models;

public class TypeJson {
    public Long id;
    public Long globalId;
    public String typeName;
    public Integer contentType;
    public Long parentId;
    public String parentSection;

    public TypeJson(Long id, Long globalId, String typeName, Integer contentType, Long parentId, String parentSection)
    {
        this.id = id;
        this.globalId = globalId;
        this.typeName = typeName;
        this.contentType = contentType;
        this.parentId = parentId;
        this.parentSection = parentSection;
    }
}
