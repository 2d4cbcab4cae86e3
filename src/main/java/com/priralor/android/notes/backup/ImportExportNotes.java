/*
 * Writes every note tree, with its notes, sheets, media, tags and optionally attachments, to a
 * JSON file through Moshi, encrypting it when a password is given, and reads such a file back into
 * the database. Export loads each tree's notes, attaches those with parentId below 1 to the tree,
 * and fillChildNotes nests the rest recursively, loading sheets, media, tags and attachments for
 * every note. Import decrypts and parses the file, matches each tree by global id or else by
 * title, inserts or updates it, and addNote then stores each note and, recursively, its children
 * under their new database ids. Media and attachment paths are moved into the given dest and
 * attDest directories, and a file exported with a password can only be read back with the same
 * password.
 */
package com.priralor.android.notes.backup;

import android.content.Context;
import android.text.TextUtils;

import com.priralor.android.essentialpim.SQLiteBaseObjectRepository;
import com.priralor.android.essentialpim.backup.jsonadapters.AttachmentJsonAdapter;
import com.priralor.android.essentialpim.crypto.SimpleCrypto;
import com.priralor.android.essentialpim.database.DBEpimHelper;
import com.priralor.android.essentialpim.database.repository.AttachmentRepository;
import com.priralor.android.essentialpim.database.repository.TagRepository;
import com.priralor.android.essentialpim.models.Attachment;
import com.priralor.android.essentialpim.models.AttachmentRef;
import com.priralor.android.essentialpim.models.Tag;
import com.priralor.android.essentialpim.models.TagRef;
import com.priralor.android.essentialpim.specifications.AttachmentRefByObjectGlobalId;
import com.priralor.android.essentialpim.specifications.TagByValue;
import com.priralor.android.notes.backup.jsonadapters.NoteJsonAdapter;
import com.priralor.android.notes.backup.jsonadapters.SheetJsonAdapter;
import com.priralor.android.notes.backup.jsonadapters.TreeJsonAdapter;
import com.priralor.android.notes.database.DBNotesHelper;
import com.priralor.android.notes.database.repository.NoteRepository;
import com.priralor.android.notes.database.repository.SheetRepository;
import com.priralor.android.notes.database.repository.TreeRepository;
import com.priralor.android.notes.models.Media;
import com.priralor.android.notes.models.Note;
import com.priralor.android.notes.models.Sheet;
import com.priralor.android.notes.models.Tree;
import com.priralor.android.notes.specifications.MediaBySheetId;
import com.priralor.android.notes.specifications.NoteByTreeId;
import com.priralor.android.notes.specifications.SheetByNoteId;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class ImportExportNotes {

    /**
     * Written into each exported file; importFromJson does not check it.
     */
    private static final int VERSION = 1;
    private DBNotesHelper dbNotesHelper;

    private TreeRepository treeRepository;
    private NoteRepository noteRepository;
    private SheetRepository sheetRepository;
    private SQLiteBaseObjectRepository<Media> mediaRepository;

    private DBEpimHelper epimHelper;
    private TagRepository mTagRepository;
    private AttachmentRepository<Attachment> mAttachmentRepository;
    private SQLiteBaseObjectRepository<AttachmentRef> mAttachmentRefRepository;

    /**
     * Affects export only; import restores any attachments that appear in the file.
     */
    private boolean exportAttachments;

    public ImportExportNotes(Context context) {
        this(context, false);
    }

    public ImportExportNotes(Context context, boolean exportAttachments) {
        dbNotesHelper = DBNotesHelper.getInstance(context);
        treeRepository = dbNotesHelper.getTreeRepository();
        noteRepository = dbNotesHelper.getNoteRepository();
        sheetRepository = dbNotesHelper.getSheetRepository();
        mediaRepository = dbNotesHelper.getAttachmentRepository();

        epimHelper = DBEpimHelper.getInstance(context);
        mTagRepository = epimHelper.getTagRepository();
        mAttachmentRepository = epimHelper.getAttachmentRepository();
        mAttachmentRefRepository = epimHelper.getAttachmentRefRepository();

        this.exportAttachments = exportAttachments;
    }

    /**
     * Reads line by line and appends a newline after each line, so any non-empty result ends with
     * a newline. The reader uses the platform default charset.
     */
    private String convertStreamToString( InputStream is ) throws java.io.IOException{
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));

        StringBuilder sb = new StringBuilder();
        String line = null;

        while( ( line = reader.readLine() ) != null ){
            sb.append( line );
            sb.append( "\n" );
        }

        reader.close();
        return sb.toString();
    }

    /**
     * Saves one imported note under treeId and parentId, then its tags, attachments, sheets and
     * media, then its children. If resolveGlobalId throws, the id is cleared so the note is
     * inserted instead of updated. Children are saved with this note's id as read after the put or
     * update.
     */
    public void addNote( Note note, long treeId, long parentId, File dest, File attDest ) {
        try {
            note.resolveGlobalId(dbNotesHelper);
        } catch (Exception e) {
            note.setId(null);
        }

        note.setTreeId(treeId);
        note.setParentId(parentId);
        if (note.getId() == null) {
            noteRepository.put(note);
        } else {
            noteRepository.update(note);
        }

        // Tags are matched by value: an existing tag is reused, otherwise the imported tag is
        // inserted. All refs are then passed to updateObjectRef in one call.
        if (note.getTagList() != null) {
            List<TagRef> refList = new ArrayList<>();
            for (Tag tag : note.getTagList()) {
                Tag tagFromPack = mTagRepository.getFirst(new TagByValue(tag.getValue()));
                if (tagFromPack == null) {
                    mTagRepository.put(tag);

                    TagRef ref = new TagRef(
                            null,
                            tag.getId(),
                            tag.getGlobalId(),
                            note.getId(),
                            note.getGlobalId(),
                            TagRef.NOTES);

                    refList.add(ref);
                } else {
                    TagRef ref = new TagRef(
                            null,
                            tagFromPack.getId(),
                            tagFromPack.getGlobalId(),
                            note.getId(),
                            note.getGlobalId(),
                            TagRef.NOTES);

                    refList.add(ref);
                }
            }
            mTagRepository.updateObjectRef(note, TagRef.NOTES, refList);
        }

        if (note.getAttachmentList() != null) {
            // Unlike media, an attachment is saved even if no file with that name exists in
            // attDest.
            for (Attachment attachment : note.getAttachmentList()) {
                try {
                    attachment.resolveGlobalId(epimHelper);
                } catch (Exception e) {
                    attachment.setId(null);
                }
                // Only the file name is kept and joined to attDest; for example, a path ending in
                // "a.pdf" becomes attDest/a.pdf.
                File file = new File(attachment.getFilePath());
                file = new File(attDest, file.getName());
                attachment.setFilePath(file.getAbsolutePath());

                mAttachmentRepository.put(attachment);
                mAttachmentRefRepository.put(
                        new AttachmentRef(
                                null,
                                attachment.getId(),
                                attachment.getGlobalId(),
                                note.getGlobalId()));
            }
        }

        if (note.getSheets() != null ) {
            for (Sheet page : note.getSheets()) {
                try {
                    page.resolveGlobalId(dbNotesHelper);
                } catch (Exception e) {
                    page.setId(null);
                }

                // The sheet is linked to the note's id as read after the note was saved.
                page.setNoteId(note.getId());
                sheetRepository.put(page, true);

                if (page.getMediaList() != null ) {
                    for (Media media : page.getMediaList()) {
                        // The id is always cleared, so each media item is inserted as a new row,
                        // and a failing resolveGlobalId is ignored. The item is saved only when a
                        // file with its name exists in dest; otherwise it is dropped.
                        media.setId(null);
                        try {
                            media.resolveGlobalId(dbNotesHelper);
                        } catch (Exception e) {
                            // ignored
                        }

                        File file = new File(media.getFilePath());
                        file = new File(dest, file.getName());
                        if (file.exists()) {
                            media.setFilePath(file.getAbsolutePath());
                            media.setSheetId(page.getId());

                            mediaRepository.put(media);
                        }
                    }
                }
            }
        }

        if (note.getChildren() != null) {
            for ( Note n : note.getChildren() ) {
                addNote(n, treeId, note.getId(), dest, attDest);
            }
        }
    }

    /**
     * Builds a NoteData holding all trees with nested notes and writes it as JSON to destination;
     * with an empty or null pass the JSON is written unencrypted.
     */
    public void exportToJson( File destination, String pass) throws IOException {
        JsonAdapter<NoteData> adapter = new Moshi.Builder()
                .add(new TreeJsonAdapter())
                .add(new NoteJsonAdapter())
                .add(new SheetJsonAdapter())
                .add(new AttachmentJsonAdapter())
                .build()
                .adapter(NoteData.class);

        NoteData data = new NoteData();
        data.version = VERSION;

        data.trees = treeRepository.get();

        List<Note> treeNotes;
        for (Tree tree : data.trees) {
            treeNotes = noteRepository.get(new NoteByTreeId(tree.getId()));

            for (Note note : treeNotes) {
                // A parentId below 1 marks a top-level note; import writes 0 for these.
                if (note.getParentId() < 1) {
                    tree.addNote(note);

                    List<Sheet> sheets;
                    // First tries a column list that includes codedtext; if that query throws, it
                    // falls back to the list without codedtext.
                    try {
                        sheets = sheetRepository.get("indexfield ASC", "_id, global_id, updated, title, indexfield, plaintext, codedtext", new SheetByNoteId(note.getId()));
                    } catch (Exception e) {
                        sheets = sheetRepository.get("indexfield ASC", "_id, global_id, updated, title, indexfield, plaintext", new SheetByNoteId(note.getId()));
                    }

                    // If any sheet comes back without an id, the sheets are loaded again without
                    // codedtext.
                    boolean hasNullId = false;
                    for (Sheet sheet : sheets) {
                        if (sheet.getId() == null) {
                            hasNullId = true;
                            break;
                        }
                    }
                    if(hasNullId) {
                        sheets = sheetRepository.get("indexfield ASC", "_id, global_id, updated, title, indexfield, plaintext", new SheetByNoteId(note.getId()));
                    }
                    note.setSheets(sheets);
                    for (Sheet sheet : note.getSheets()) {
                        // Media are loaded by sheet id, so a sheet still without an id after the
                        // fallback gets whatever that query returns for a null id.
                        sheet.addMedia(mediaRepository.get(new MediaBySheetId(sheet.getId())));
                    }
                    note.setTagList(mTagRepository.getTagByRefObjectId(note.getId(), TagRef.NOTES));

                    if (exportAttachments) {
                        List<AttachmentRef> refs = mAttachmentRefRepository
                                .get(new AttachmentRefByObjectGlobalId(note.getGlobalId()));
                        if (refs.size() > 0) {
                            ArrayList<Long> attachIds = new ArrayList<>();
                            for (AttachmentRef ref : refs) {
                                attachIds.add(ref.getAttachmentId());
                            }
                            List<Attachment> attachmentList = mAttachmentRepository.get(attachIds);

                            note.setAttachmentList(attachmentList);
                        }
                    }

                    // Child notes come from the same per-tree list, so no extra note query is
                    // made.
                    fillChildNotes(note, treeNotes);
                }
            }
        }
        FileWriter fileWriter = new FileWriter(destination);
        String encrypted = adapter.toJson(data);
        if (!TextUtils.isEmpty(pass)) {
            encrypted = SimpleCrypto.encrypt(pass, encrypted);
        }
        fileWriter.append(encrypted);
        fileWriter.flush();
        fileWriter.close();
    }

    /**
     * Attaches to note every note in notes whose parentId equals note's id, loads the same details
     * as export does for top-level notes, and then recurses into each child. Every call scans the
     * whole list, so the work grows with the list size times the number of nested notes.
     */
    public void fillChildNotes(Note note, List<Note> notes ) {
        for ( Note n : notes ) {
            if (n.getParentId() == note.getId()) {
                note.addChildren(n);

                List<Sheet> sheets;
                try {
                    sheets = sheetRepository.get("indexfield ASC", "_id, global_id, updated, title, indexfield, plaintext, codedtext", new SheetByNoteId(n.getId()));
                } catch (Exception e) {
                    sheets = sheetRepository.get("indexfield ASC", "_id, global_id, updated, title, indexfield, plaintext", new SheetByNoteId(n.getId()));
                }
                boolean hasNullId = false;
                for (Sheet sheet : sheets) {
                    if (sheet.getId() == null) {
                        hasNullId = true;
                        break;
                    }
                }
                if(hasNullId) {
                    sheets = sheetRepository.get( "indexfield ASC", "_id, global_id, updated, title, indexfield, plaintext", new SheetByNoteId(n.getId()));
                }
                n.setSheets(sheets);

                for (Sheet sheet : n.getSheets()) {
                    sheet.addMedia(mediaRepository.get(new MediaBySheetId(sheet.getId())));
                }
                n.setTagList(mTagRepository.getTagByRefObjectId(n.getId(), TagRef.NOTES));

                if (exportAttachments) {
                    List<AttachmentRef> refs = mAttachmentRefRepository
                            .get(new AttachmentRefByObjectGlobalId(n.getGlobalId()));
                    if (refs.size() > 0) {
                        ArrayList<Long> attachIds = new ArrayList<>();
                        for (AttachmentRef ref : refs) {
                            attachIds.add(ref.getAttachmentId());
                        }
                        List<Attachment> attachs = mAttachmentRepository.get(attachIds);
                        n.setAttachmentList(attachs);
                    }
                }

                fillChildNotes(n, notes);
            }
        }
    }

    /**
     * Restores trees and notes from a file written by exportToJson, using pass when it is
     * non-empty. Media files are looked up in dest and attachment paths are pointed at attDest. It
     * always returns 0; read, decrypt and parse errors are thrown to the caller.
     */
    public int importFromJson( File source, String pass, File dest, File attDest ) throws IOException {
        JsonAdapter<NoteData> adapter = new Moshi.Builder()
                .add(new TreeJsonAdapter())
                .add(new NoteJsonAdapter())
                .add(new SheetJsonAdapter())
                .add(new AttachmentJsonAdapter())
                .build()
                .adapter(NoteData.class);

        FileInputStream inputStream = new FileInputStream( source );
        String decrypted = convertStreamToString(inputStream);
        inputStream.close();
        if (!TextUtils.isEmpty(pass)) {
            decrypted = SimpleCrypto.decrypt(pass, decrypted);
        }
        NoteData data = adapter.fromJson(decrypted);

        // The database trees are read once before the loop, so a tree inserted by this import is
        // not matched by title against later trees in the same file.
        List<Tree> dbTrees = treeRepository.get();

        if (data.trees != null ) {
            for (Tree tree : data.trees) {
                try {
                    tree.resolveGlobalId(dbNotesHelper);
                } catch (Exception e) {
                    tree.setId(null);
                }

                // Falls back to the first database tree with the same title; a title match updates
                // that tree instead of creating a duplicate.
                if (tree.getId() == null ) {
                    for ( Tree dbTree : dbTrees) {
                        if ( dbTree.getTitle().equals(tree.getTitle()) )  {
                            tree.setId(dbTree.getId());
                            break;
                        }
                    }
                }

                if (tree.getId() == null) {
                    treeRepository.put(tree);
                } else {
                    treeRepository.update(tree);
                }

                // Top-level notes are saved with parent id 0. A failure in one note is printed and
                // skipped, so the remaining notes are still processed.
                if (tree.getNotes() != null) {
                    for (Note note : tree.getNotes()) {
                        try {
                            addNote(note, tree.getId(), 0L, dest, attDest);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        return 0;
    }

    /**
     * Shape of the JSON document for both export and import; trees starts empty so export can
     * assign it and a file without trees still parses.
     */
    private static class NoteData {
        public int version;
        public List<Tree> trees = new ArrayList<>();

        public NoteData() {}
    }
}
