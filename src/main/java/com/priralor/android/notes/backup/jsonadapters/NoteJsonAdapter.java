/*
 * Converts between the Note model and its backup JSON form for Moshi, in both directions. Each
 * direction walks one note recursively through its child notes. Each sheet goes to
 * SheetJsonAdapter and each attachment to AttachmentJsonAdapter. Tags are mapped to and from their
 * plain string values. Null lists on the JSON side become empty lists.
 */
package com.priralor.android.notes.backup.jsonadapters;

import com.priralor.android.essentialpim.backup.jsonadapters.AttachmentJsonAdapter;
import com.priralor.android.essentialpim.backup.models.AttachmentJson;
import com.priralor.android.essentialpim.models.Attachment;
import com.priralor.android.essentialpim.models.Tag;
import com.priralor.android.notes.backup.models.NoteJson;
import com.priralor.android.notes.backup.models.SheetJson;
import com.priralor.android.notes.models.Note;
import com.priralor.android.notes.models.Sheet;
import com.squareup.moshi.FromJson;
import com.squareup.moshi.ToJson;

import java.util.ArrayList;
import java.util.List;

public class NoteJsonAdapter {

    @FromJson
    Note fromJson(NoteJson json) {
        // Only id, global id, title, expanded and position come from the JSON; the other
        // constructor arguments are fixed values.
        Note note = new Note(json.id, json.globalId, 0, 0, json.title, json.expanded,
                0, json.position, null, true, false);
        List<Sheet> sheets = new ArrayList<>();
        if (json.sheets != null) {
            SheetJsonAdapter sheetJsonAdapter = new SheetJsonAdapter();
            for (SheetJson sheetJson : json.sheets) {
                sheets.add(sheetJsonAdapter.fromJson(sheetJson));
            }
        }

        List<Note> children = new ArrayList<>();
        if (json.children != null) {
            for (NoteJson noteJson : json.children) {
                // Recursion follows the JSON nesting, so a child's own children are rebuilt before
                // it is added here.
                children.add(fromJson(noteJson));
            }
        }
        ArrayList<Tag> tags = new ArrayList<>();
        if (json.tags != null) {
            for (String tagJson : json.tags) {
                // A tag is saved as its value string alone, so it comes back as a new Tag whose
                // other arguments are null or 0.
                tags.add(new Tag(null, null, tagJson, 0));
            }
        }

        ArrayList<Attachment> attachments = new ArrayList<>();
        if (json.attachments != null && json.attachments.size() > 0) {
            AttachmentJsonAdapter attachmentJsonAdapter = new AttachmentJsonAdapter();
            for (AttachmentJson attachmentJson : json.attachments) {
                attachments.add(attachmentJsonAdapter.fromJson(attachmentJson));
            }
        }

        // Each list passed here is non-null, possibly empty, whatever the JSON held.
        note.setChildren(children);
        note.setSheets(sheets);
        note.setTagList(tags);
        note.setAttachmentList(attachments);
        return note;
    }

    @ToJson
    NoteJson toJson(Note note) {
        List<NoteJson> children = new ArrayList<>();
        List<SheetJson> sheets = new ArrayList<>();

        if (note.getChildren() != null) {
            for (Note child : note.getChildren()) {
                // Children are serialized depth-first through this same method, mirroring
                // fromJson.
                NoteJson jObject = toJson(child);
                children.add(jObject);
            }
        }

        if (note.getSheets() != null) {
            SheetJsonAdapter sheetJsonAdapter = new SheetJsonAdapter();
            for (Sheet sheet : note.getSheets()) {
                SheetJson jObject = sheetJsonAdapter.toJson(sheet);
                sheets.add(jObject);
            }
        }

        List<String> tags = new ArrayList<>();
        if (note.getTagList() != null) {
            for (Tag tag : note.getTagList()) {
                // Only getValue() of each tag is written, and fromJson turns that string back into
                // a Tag.
                tags.add(tag.getValue());
            }
        }

        List<AttachmentJson> attachments = new ArrayList<>();
        if (note.getAttachmentList().size() > 0) {
            AttachmentJsonAdapter attachmentJsonAdapter = new AttachmentJsonAdapter();
            for (Attachment attachment : note.getAttachmentList()) {
                AttachmentJson jObject = attachmentJsonAdapter.toJson(attachment);
                attachments.add(jObject);
            }
        }

        // The note's drive id goes into the googleId slot of NoteJson.
        return new NoteJson(note.getId(), note.getGlobalId(), note.getTitle(),
                note.isExpanded(), note.getPosition(), children, sheets, tags, note.getDriveId(), attachments);
    }
}
