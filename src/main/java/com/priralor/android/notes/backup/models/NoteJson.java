/*
 * Backup JSON shape for one note, nesting its child notes, sheets, tag values and attachments, as
 * read and written by NoteJsonAdapter.
 */
package com.priralor.android.notes.backup.models;

import com.priralor.android.essentialpim.backup.models.AttachmentJson;

import java.util.List;

public class NoteJson {
        public Long id;
        public Long globalId;
        public String title;
        public boolean expanded;
        public int position;
        /**
         * Recursive: each child carries its own children, so the whole subtree sits under its top
         * note.
         */
        public List<NoteJson> children;
        public List<SheetJson> sheets;
        public List<String> tags;
        /**
         * Written from the note's drive id; NoteJsonAdapter.fromJson does not read it.
         */
        public String googleId;
        public List<AttachmentJson> attachments;

    public NoteJson(Long id, Long globalId, String title, boolean expanded, int position,
                    List<NoteJson> children, List<SheetJson> sheets, List<String> tags,
                    String googleId, List<AttachmentJson> attachments) {
            this.id = id;
            this.globalId = globalId;
            this.title = title;
            this.expanded = expanded;
            this.position = position;
            this.children = children;
            this.sheets = sheets;
            this.tags = tags;
            this.googleId = googleId;
            this.attachments = attachments;
        }
    }
