/*
 * Describes one contact group with its local and global ids, name, parent id, expanded flag and
 * position. All of its fields are nullable wrappers.
 */
package com.priralor.android.contacts.backup.models;

public class GroupJson {
    public Long id;
    public Long globalId;
    public String name;
    public Long parentId;
    public Boolean expanded;
    public Integer position;

    public GroupJson(Long id, Long globalId, String name, Long parentId, Boolean expanded, Integer position)
    {
        this.id = id;
        this.globalId = globalId;
        this.name = name;
        this.parentId = parentId;
        this.expanded = expanded;
        this.position = position;
    }
}
