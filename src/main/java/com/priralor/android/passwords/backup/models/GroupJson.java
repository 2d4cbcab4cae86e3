/*
 * Plain data holder that Moshi reads and writes for one group in a backup. Every field is a boxed
 * type so that absent keys stay null, and lastChanged holds seconds rather than milliseconds.
 */
package com.priralor.android.passwords.backup.models;

/**
 * Model that represents Group object in json file
 *
 */
public class GroupJson {
    public Long id;
    public Long globalId;
    public String name;
    public Long lastChanged;
    public Long parentId;
    public Boolean expanded;
    public Integer position;

    public GroupJson(Long id, Long globalId, String name, Long lastChanged, Long parentId,
                     Boolean expand, Integer position) {
        this.id = id;
        this.globalId = globalId;
        this.name = name;
        this.lastChanged = lastChanged;
        this.parentId = parentId;
        this.expanded = expand;
        this.position = position;
    }
}
