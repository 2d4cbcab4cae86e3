/*
 * Moshi adapter methods that convert a Group to and from GroupJson, where the JSON stores the
 * change time in seconds and the model stores it in milliseconds.
 */
package com.priralor.android.passwords.backup.jsonadapters;

import com.priralor.android.passwords.backup.models.GroupJson;
import com.priralor.android.passwords.models.Group;
import com.squareup.moshi.FromJson;
import com.squareup.moshi.ToJson;

/**
 * JSON adapter for a Group object
 *
 */
public class GroupJsonAdapter {
    /**
     * Creates Group object using json data
     */
    @FromJson
    Group fromJson(GroupJson groupJson) {
        // Keys missing from the JSON arrive as null and default here to 0, 0, false and 0.
        Long lastChanged = groupJson.lastChanged != null ? groupJson.lastChanged : 0;
        Long parentId = groupJson.parentId != null ? groupJson.parentId : 0;
        boolean expand = groupJson.expanded != null ? groupJson.expanded : false;
        int position = groupJson.position != null ? groupJson.position : 0;
        return new Group(groupJson.id, groupJson.globalId, groupJson.name, lastChanged * 1000, parentId,
                expand, position);
    }

    /**
     * Creates json object using group object
     */
    @ToJson
    GroupJson toJson(Group group) {
        // Integer division drops the sub-second part: 1500 ms is written as 1 and read back as
        // 1000 ms.
        return new GroupJson(group.getId(), group.getGlobalId(), group.getName(),
                group.getLastChanged() / 1000, group.getParentID(), group.getExpanded(), group.getPosition());
    }
}
