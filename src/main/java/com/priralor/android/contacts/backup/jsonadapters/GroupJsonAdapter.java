/*
 * Moshi adapters converting a group's id, global id, parent id, name, expanded flag and position
 * to and from backup JSON.
 */
package com.priralor.android.contacts.backup.jsonadapters;

import com.priralor.android.contacts.backup.models.GroupJson;
import com.priralor.android.contacts.models.Group;
import com.squareup.moshi.FromJson;
import com.squareup.moshi.ToJson;

public class GroupJsonAdapter {
    @FromJson
    Group fromJson(GroupJson json) {
        // Constructor arguments with no JSON counterpart get null, 0 or false.
        Group group = new Group(json.id, json.globalId, json.parentId, json.name, null,
                json.expanded, null, 0, false, 0, false, null, json.position,
                null, null, null, false);

        return group;
    }


    @ToJson
    GroupJson toJson(Group group) {
        // Name precedes parent id in this argument list, while fromJson passes parentId before
        // name to Group.
        return new GroupJson(group.getId(), group.getGlobalId(), group.getName(), group.getParentID(), group.getExpanded(), group.getPosition());
    }
}
