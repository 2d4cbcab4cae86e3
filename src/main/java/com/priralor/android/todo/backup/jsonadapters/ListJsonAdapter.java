/*
 * Moshi adapter between a task list and its backup JSON record, copying id, global id, title and
 * index.
 */
package com.priralor.android.todo.backup.jsonadapters;

import com.priralor.android.todo.backup.models.ListJson;
import com.priralor.android.todo.models.EList;
import com.squareup.moshi.FromJson;
import com.squareup.moshi.ToJson;

public class ListJsonAdapter {

    @FromJson
    EList fromJson(ListJson listJson) {
        // The fifth constructor argument has no JSON counterpart and is always an empty string on
        // restore.
        return new EList(listJson.id, listJson.globalId, listJson.title, listJson.index, "");
    }

    @ToJson
    ListJson toJson(EList list) {
        return new ListJson(list.getId(), list.getGlobalId(), list.getTitle(), list.getIndex());
    }

}
