/*
 * Converts a sheet and its media between the Sheet model and backup JSON for Moshi;
 * NoteJsonAdapter calls it for every sheet of a note. Media entries are copied one by one, and
 * missing scale and rotation values get defaults on import.
 */
package com.priralor.android.notes.backup.jsonadapters;

import com.priralor.android.notes.backup.models.MediaJson;
import com.priralor.android.notes.backup.models.SheetJson;
import com.priralor.android.notes.models.Media;
import com.priralor.android.notes.models.Sheet;
import com.squareup.moshi.FromJson;
import com.squareup.moshi.ToJson;

import java.util.ArrayList;
import java.util.List;

public class SheetJsonAdapter {

    @FromJson
    Sheet fromJson(SheetJson json) {
        // Fields that the JSON does not carry are passed as 0 or null.
        Sheet sheet = new Sheet(json.id, json.globalId, 0, json.title, json.plainText, json.index, null, json.codedText, null, null);
        if (json.mediaList != null) {
            for (MediaJson mediaJson : json.mediaList) {
                // A missing scale means 100 and a missing rotation 0, e.g. an entry with only
                // rotate 90 becomes scale 100, rotate 90.
                int scale = 100;
                if (mediaJson.scale != null) {
                    scale = mediaJson.scale;
                }
                int rotate = 0;
                if (mediaJson.rotate != null) {
                    rotate = mediaJson.rotate;
                }

                // The sheet's JSON id is passed into each Media built here.
                sheet.addMedia(new Media(mediaJson.id, mediaJson.globalId, mediaJson.fileName, mediaJson.filePath, 0, json.id, scale, rotate));
            }
        }

        return sheet;
    }

    @ToJson
    SheetJson toJson(Sheet sheet) {
        List<MediaJson> mediaList = new ArrayList<>();
        if (sheet.getMediaList() != null) {
            for (Media media : sheet.getMediaList()) {
                mediaList.add(new MediaJson(media.getId(), media.getGlobalId(), media.getFilename(),
                        media.getFilePath(), media.getScale(), media.getRotate()));
            }
        }
        return new SheetJson(sheet.getId(), sheet.getGlobalId(), sheet.getTitle(), sheet.getPlainText(), sheet.getIndex(),
                sheet.getCodedText(), mediaList, sheet.getDriveId());
    }
}
