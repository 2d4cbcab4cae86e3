/*
 * Moshi adapter that pairs the Category model with its backup form CategoryJson, so categories are
 * written and read through the smaller record.
 */
package com.priralor.android.essentialpim.backup.jsonadapters;

import com.priralor.android.essentialpim.backup.models.CategoryJson;
import com.priralor.android.essentialpim.models.Category;
import com.squareup.moshi.FromJson;
import com.squareup.moshi.ToJson;

public class CategoryJsonAdapter {

    @FromJson
    Category fromJson(CategoryJson categoryJson) {
        // Arguments with no CategoryJson field get fixed values here: an empty string, false, 0L,
        // null and a trailing true. Those Category fields therefore do not survive a backup and
        // restore.
        return new Category(categoryJson.id, categoryJson.globalId, categoryJson.color, categoryJson.text, "", false, categoryJson.readOnly,
                categoryJson.showCategoryTaskInCalendar, categoryJson.showCategoryTaskInToDo, 0L, categoryJson.index, null, categoryJson.freeBusy, true);
    }

    @ToJson
    CategoryJson toJson(Category category) {
        return new CategoryJson(category.getId(), category.getGlobalId(), category.getColor(), category.getText(), category.isReadOnly(),
                category.getCalendarTaskVisibility(), category.getToDoTaskVisibility(), category.getIndex(), category.isFreeBusy());
    }
}
