/*
 * Converts between the local notes database and the XML commands of a sync transfer, in both
 * directions. Incoming create, update and delete operations for note trees, notes and sheets are
 * parsed by the nested TreeData, NoteData, SheetData and MediaData classes into model objects that
 * still carry global ids. The private create, update and delete methods resolve those ids to local
 * rows and report -1 or 0, which editTrees, editNotes and editSheets turn into status XML. Export
 * is paged and stateful: exportStage, the requested lists, notesOffset and notesTotal carry over
 * between calls to allDataXML, allIdsXML and nextPortion until a portion ends FINISHED and reset
 * clears them. Sheet rich text is rewritten both ways, with checklist anchors gaining generated
 * checkbox images on export and losing them on import.
 */
package com.priralor.android.epimsync.managers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Base64;

import androidx.collection.LongSparseArray;
import androidx.core.content.ContextCompat;

import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.SQLiteBaseObjectRepository;
import com.priralor.android.essentialpim.SQLiteRepository;
import com.priralor.android.essentialpim.database.DBEpimHelper;
import com.priralor.android.essentialpim.database.repository.TagRepository;
import com.priralor.android.essentialpim.managers.FileManager;
import com.priralor.android.essentialpim.models.Attachment;
import com.priralor.android.essentialpim.models.AttachmentRef;
import com.priralor.android.essentialpim.models.Tag;
import com.priralor.android.essentialpim.models.TagRef;
import com.priralor.android.essentialpim.specifications.AttachmentRefByObjectGlobalId;
import com.priralor.android.essentialpim.specifications.TagByValue;
import com.priralor.android.notes.database.DBNotesHelper;
import com.priralor.android.notes.database.repository.NoteRepository;
import com.priralor.android.notes.database.repository.SheetRepository;
import com.priralor.android.notes.database.repository.TreeRepository;
import com.priralor.android.notes.models.Media;
import com.priralor.android.notes.models.Note;
import com.priralor.android.notes.models.Sheet;
import com.priralor.android.notes.models.Tree;
import com.priralor.android.notes.specifications.MediaBySheetId;
import com.priralor.android.notes.specifications.NoteByGlobalIdList;
import com.priralor.android.notes.specifications.SheetByGlobalId;
import com.priralor.android.notes.specifications.SheetByNoteId;
import com.google.common.io.Files;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Node;

/**
 * A paged export keeps its progress in instance fields, so every portion of one transfer has to be
 * requested from the same instance.
 */
public class NotesManager
{
    /**
     * Shared by all instances; the constructor sets it to UTC, so every updated timestamp in
     * exported XML is UTC in the form yyyy-MM-dd HH:mm:ss.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    /**
     * Placeholder index that parseSheet gives every incoming sheet before reading an index
     * element; createSheet and updateSheet take it to mean that no index was sent and keep the
     * stored index instead.
     */
    private static int unsetIndex = 9999;

    private DBNotesHelper dbNotesHelper;
    private NoteRepository noteRepository;
    private SheetRepository sheetRepository;
    private TreeRepository treeRepository;

    private DBEpimHelper dbEpimHelper;
    private SQLiteBaseObjectRepository<AttachmentRef> attachmentRefRepository;
    private SQLiteBaseObjectRepository<Media> mediaRepository;
    private TagRepository tagRepository;

    /**
     * Maps local tree ids to trees, so allNotesXML can write a tree's global id for a note's local
     * tree id. It holds every tree, not just the requested ones.
     */
    private LongSparseArray<Tree> treesById;

    /**
     * Number of notes already written in the current export. It also sets the query offset of the
     * next page.
     */
    private int notesOffset = 0;
    /**
     * -1 means the notes have not been counted yet for this export; reset puts this value back.
     */
    private long notesTotal = -1;
    /**
     * Page size for the id-only export; the full-data export pages by 50 instead.
     */
    private static int pageSize = 250;

    /**
     * Filters captured by allDataXML at stage 0; null means every record of that kind, and later
     * calls ignore their arguments.
     */
    private ArrayList<TreeData> requestedTrees;
    private ArrayList<NoteData> requestedNotes;
    private ArrayList<SheetData> requestedSheets;

    /**
     * 0 means trees come next, 1 means requested sheets or else notes, and 2 or more means notes;
     * reset returns it to 0.
     */
    int exportStage = 0;

    /**
     * Set by allIdsXML so that nextPortion continues the id-only export rather than the full-data
     * one.
     */
    private boolean idsMode;

    private Context context;
    /**
     * Repositories come from two helpers: notes, sheets, trees and media from the notes helper,
     * attachment refs and tags from the EPIM helper.
     */
    public NotesManager(Context context)
    {
        dbNotesHelper = DBNotesHelper.getInstance(context);
        noteRepository = dbNotesHelper.getNoteRepository();
        sheetRepository = dbNotesHelper.getSheetRepository();
        treeRepository = dbNotesHelper.getTreeRepository();
        // Setting the zone on the static formatter affects every instance, and it holds before any
        // export writes a date.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        dbEpimHelper = DBEpimHelper.getInstance(context);
        attachmentRefRepository = dbEpimHelper.getAttachmentRefRepository();
        // Media rows for sheet images come from the notes helper's attachment repository, not from
        // the EPIM attachments.
        mediaRepository = dbNotesHelper.getAttachmentRepository();
        tagRepository = dbEpimHelper.getTagRepository();
        this.context = context;
        idsMode = false;
    }

    /**
     * Creates note in the data base
     */
    private int createNote(NoteData noteData)
    {
        // Returns 0 when the note is stored, or -1 if resolving its links throws or put yields an
        // id below 1. Attachment refs, tag refs and placeholder sheets are written only after the
        // note row exists.
        int result = -1;

        try {
            // The note's link fields are resolved from global to local ids before the insert, and
            // a RuntimeException here aborts before anything is written.
            noteData.note.resolveLinkGlobalId(dbNotesHelper);
        } catch (RuntimeException e) {
            return result;
        }

        long id = noteRepository.put(noteData.note);
        if(id < 1)
        {
            return result;
        }

        // Attachment refs are written only when attachment sync is switched on; each attachment
        // global id is turned into a local id through the EPIM helper.
        if(CommandManager.syncAttachments && noteData.attachmentIds.size() > 0) {
            List<AttachmentRef> refs = new ArrayList<>(noteData.attachmentIds.size());

            for (Long attachmentGlobalId:noteData.attachmentIds) {
                Long attachmentId = dbEpimHelper.resolveGlobalId(attachmentGlobalId, Attachment.class, dbEpimHelper.getWritableDatabase());
                refs.add(new AttachmentRef(null, attachmentId, attachmentGlobalId, noteData.note.getGlobalId()));
            }

            attachmentRefRepository.put(refs);
        }

        // Each tag title is looked up by value. A missing tag is stored first so that it has an id
        // and global id for its ref. The new list of refs, under the type code 2 that this class
        // uses for every note tag ref, replaces the note's existing refs.
        if(noteData.tags.size()>0) {
            Tag newTag;
            List<TagRef> newTagRefs = new ArrayList<>();
            TagRef tagRef;
            for (String tagTitle:noteData.tags) {
                Tag t = tagRepository.getFirst(new TagByValue(tagTitle));
                if (t == null) {
                    newTag = new Tag(null, null, tagTitle, 0);
                    tagRepository.put(newTag);
                    tagRef = new TagRef(null, newTag.getId(), newTag.getGlobalId(), noteData.note.getId(), noteData.note.getGlobalId(), 2);
                    newTagRefs.add(tagRef);
                } else {
                    tagRef = new TagRef(null, t.getId(), t.getGlobalId(), noteData.note.getId(), noteData.note.getGlobalId(), 2);
                    newTagRefs.add(tagRef);
                }
            }

            tagRepository.updateObjectRef(noteData.note, 2, newTagRefs);
        } else {
            // No tags in the XML removes every tag ref of the note under type code 2.
            tagRepository.deleteObjectRef(noteData.note, 2);
        }

        // The order of sheetID elements sets each placeholder sheet's index, for example ids A, B,
        // C get indexes 0, 1 and 2. Each placeholder holds only its global id, the note's id and
        // the index until its content arrives.
        int i = 0;
        for(Long sheetId:noteData.sheetIDs)
        {
            Sheet sheet = new Sheet(null, sheetId);
            sheet.setNoteId(noteData.note.getId());
            sheet.setIndex(i);
            sheetRepository.put(sheet, false);

            i++;
        }

        result = 0;
        return result;
    }

    /**
     * Creates sheet in the data base
     */
    private int createSheet(SheetData sheetData)
    {
        // Returns 0 when the sheet and all its images are stored, or -1 when the note cannot be
        // resolved or an image file cannot be written.
        int result = -1;

        try {
            // The noteID sent with a sheet is a global id; it is replaced here with the local note
            // id, and a RuntimeException ends with -1.
            sheetData.sheet.setNoteId(dbNotesHelper.resolveGlobalId(sheetData.sheet.getNoteId(), Note.class, dbNotesHelper.getWritableDatabase()));
        } catch (RuntimeException e) {
            return result;
        }

        try {
            // Failure to resolve is ignored, since a sheet that is new locally has no row to find;
            // if resolution gives the sheet an id, the row is updated instead of inserted.
            sheetData.sheet.resolveGlobalId(dbNotesHelper);
        } catch (Exception ignored) {
        }

        if(sheetData.sheet.getId() != null) {
            // unsetIndex means the XML carried no index, so the stored index is kept rather than
            // overwritten with the placeholder.
            if(sheetData.sheet.getIndex() == unsetIndex) {
                Sheet sheet = sheetRepository.get(sheetData.sheet.getId());
                sheetData.sheet.setIndex(sheet.getIndex());
            }
            sheetRepository.update(sheetData.sheet);
        } else {
            sheetRepository.put(sheetData.sheet, true);
        }

        // An image with data is saved to a file first, and the file path and sheet id are set on
        // its media. If that throws, -1 is returned, but images stored before it stay in the
        // database.
        for(MediaData mediaData : sheetData.images)
        {
            if(mediaData.data != null) {
                try {
                    String file = FileManager.createNoteSheetImage(context, mediaData.data);
                    mediaData.media.setFilePath(file);
                    mediaData.media.setSheetId(sheetData.sheet.getId());
                } catch (Exception e) {
                    e.printStackTrace();
                    return result;
                }
            }

            mediaRepository.put(mediaData.media);
        }

        result = 0;
        return result;
    }

    /**
     * Creates a notes tree in the data base
     */
    private int createTree(TreeData treeData)
    {
        // put with false; a positive row id means success, anything else returns -1.
        int result = -1;

        long id = treeRepository.put(treeData.tree, false);

        if(id > 0)
            result = 0;

        return result;
    }

    /**
     * Deletes note from data base
     */
    private int deleteNote(NoteData noteData)
    {
        // Always returns 0: a failure to resolve or delete is only printed, so callers never get a
        // failure status for a note delete.
        int result = 0;

        try {
            noteData.note.resolveGlobalId(dbNotesHelper);
            noteRepository.delete(noteData.note, true, true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Deletes sheet in the data base
     */
    private int deleteSheet(SheetData sheetData)
    {
        // Returns -1 if the global id cannot be resolved or the delete removes nothing. Only after
        // a successful delete are the sheet's media rows removed, by its local id.
        int result = -1;

        try {
            sheetData.sheet.resolveGlobalId(dbNotesHelper);
        } catch (RuntimeException e) {
            return result;
        }

        long id = sheetRepository.delete(sheetData.sheet, true, true);

        if(id > 0) {
            mediaRepository.delete(new MediaBySheetId(sheetData.sheet.getId()));
            result = 0;
        }

        return result;
    }

    /**
     * Deletes a notes tree from the data base
     */
    private int deleteTree(TreeData treeData)
    {
        // Resolution here is outside any try, so an exception from it propagates to editTrees.
        int result = -1;

        treeData.tree.resolveGlobalId(dbNotesHelper);

        long id = treeRepository.delete(treeData.tree, false, true);

        if(id > 0)
            result = 0;

        return result;
    }

    /**
     * Updates note in the data base
     */
    private int updateNote(NoteData noteData)
    {
        // Returns -1 if resolving ids throws or the update touches no row. Sheets, sheet order,
        // attachments and tags are rewritten only after the note row was updated.
        int result = -1;

        try {
            noteData.note.resolveGlobalId(dbNotesHelper);
            noteData.note.resolveLinkGlobalId(dbNotesHelper);
        } catch (RuntimeException e) {
            return result;
        }

        long id = noteRepository.update(noteData.note);

        if(id > 0)
        {
            // Embedded sheet elements carry their own operation: CREATE inserts, UPDATE and DELETE
            // resolve the sheet's global id first, and NONE does nothing beyond setting the note
            // id.
            for(SheetData sheetData : noteData.sheets) {
                sheetData.sheet.setNoteId(noteData.note.getId());

                if(sheetData.operation == CommandManager.Operation.CREATE) {
                    sheetData.sheet.setNoteId(noteData.note.getId());
                    sheetRepository.put(sheetData.sheet, false);
                } else if(sheetData.operation == CommandManager.Operation.UPDATE) {
                    sheetData.sheet.resolveGlobalId(dbNotesHelper);
                    sheetRepository.update(sheetData.sheet);
                } else if(sheetData.operation == CommandManager.Operation.DELETE) {
                    sheetData.sheet.resolveGlobalId(dbNotesHelper);
                    sheetRepository.delete(sheetData.sheet, true, true);
                }
            }

            // sheetIDs give the complete order of the note's sheets: known sheets get their
            // position as new index, and unknown ids become placeholder sheets of this note, as in
            // createNote.
            int i = 0;
            for(Long sheetId:noteData.sheetIDs) {
                Sheet sheet = sheetRepository.getFirst(new SheetByGlobalId(sheetId));

                if(sheet != null) {
                    sheet.setIndex(i);
                    sheetRepository.update(sheet);
                } else {
                    sheet = new Sheet(null, sheetId);
                    sheet.setNoteId(noteData.note.getId());
                    sheet.setIndex(i);
                    sheetRepository.put(sheet, false);
                }

                i++;
            }

            // Refs are removed first and then rebuilt from the list, so an empty attachmentIDs
            // list clears them. Ids that resolve to no local attachment are skipped.
            if(CommandManager.syncAttachments) {
                attachmentRefRepository.delete(new AttachmentRefByObjectGlobalId(noteData.note.getGlobalId()));

                if (noteData.attachmentIds.size() > 0) {
                    List<AttachmentRef> refs = new ArrayList<>(noteData.attachmentIds.size());

                    for (Long attachmentGlobalId : noteData.attachmentIds) {
                        Long attachmentId = dbEpimHelper.resolveGlobalId(attachmentGlobalId, Attachment.class, dbEpimHelper.getWritableDatabase());
                        if(attachmentId != null) {
                            refs.add(new AttachmentRef(null, attachmentId, attachmentGlobalId, noteData.note.getGlobalId()));
                        }
                    }

                    attachmentRefRepository.put(refs);
                }
            }
            // Same tag handling as createNote: missing tags are created and the refs replace the
            // note's refs under type code 2, or are all deleted when no tags were sent.
            if(noteData.tags.size()>0) {
                Tag newTag;
                List<TagRef> newTagRefs = new ArrayList<>();
                TagRef tagRef;
                for (String tagTitle:noteData.tags) {
                    Tag t = tagRepository.getFirst(new TagByValue(tagTitle));
                    if (t == null) {
                        newTag = new Tag(null, null, tagTitle, 0);
                        tagRepository.put(newTag);
                        tagRef = new TagRef(null, newTag.getId(), newTag.getGlobalId(), noteData.note.getId(), noteData.note.getGlobalId(), 2);
                        newTagRefs.add(tagRef);
                    } else {
                        tagRef = new TagRef(null, t.getId(), t.getGlobalId(), noteData.note.getId(), noteData.note.getGlobalId(), 2);
                        newTagRefs.add(tagRef);
                    }
                }

                tagRepository.updateObjectRef(noteData.note, 2, newTagRefs);
            } else {
                tagRepository.deleteObjectRef(noteData.note, 2);
            }

            result = 0;
        }
        return result;
    }

    /**
     * Updates sheet in the data base
     */
    private int updateSheet(SheetData sheetData)
    {
        // Returns -1 on resolution failure, on an update that touches no row, or when an image
        // file cannot be written. Both the note id and the sheet's own global id must resolve
        // here, unlike in createSheet.
        int result = -1;

        try {
            sheetData.sheet.setNoteId(dbNotesHelper.resolveGlobalId(sheetData.sheet.getNoteId(), Note.class, dbNotesHelper.getWritableDatabase()));
            sheetData.sheet.resolveGlobalId(dbNotesHelper);
        } catch (RuntimeException e) {
            return result;
        }
        // The stored sheet supplies the fallback index and the id whose media rows are replaced
        // below.
        Sheet oldSheet = sheetRepository.get(sheetData.sheet.getId());

        if(sheetData.sheet.getIndex() == unsetIndex) {
            sheetData.sheet.setIndex(oldSheet.getIndex());
        }
        long id = sheetRepository.update(sheetData.sheet);

        if(id > 0)
        {
            // All media of the sheet are deleted and then rebuilt from the XML, so an image left
            // out of the update is removed from the database.
            mediaRepository.delete(new MediaBySheetId(oldSheet.getId()));
            for(MediaData mediaData : sheetData.images)
            {
                if(mediaData.data != null) {
                    try {
                        String file = FileManager.createNoteSheetImage(context, mediaData.data);
                        mediaData.media.setFilePath(file);
                        mediaData.media.setSheetId(sheetData.sheet.getId());
                    } catch (Exception e) {
                        e.printStackTrace();
                        return result;
                    }
                }

                mediaRepository.put(mediaData.media);
            }
            result = 0;
        }
        return result;
    }

    /**
     * Updates a notes tree in the data base
     */
    private int updateTree(TreeData treeData)
    {
        // Resolves the global id and writes the tree through put with false; a positive id counts
        // as success.
        int result = -1;

        treeData.tree.resolveGlobalId(dbNotesHelper);
        long id = treeRepository.put(treeData.tree, false);

        if(id > 0)
            result = 0;

        return result;
    }

    /**
     * Returns the next portion of trees, sheets or notes as XML
     */
    public String  allDataXML(ArrayList<TreeData> trees, ArrayList<NoteData> notes, ArrayList<SheetData> sheets)
    {
        // Arguments are captured only at stage 0, so nextPortion can pass nulls afterwards. An
        // empty tree list skips the tree stage. For example, with no trees requested and two
        // sheets: the first call writes the sheets and moves to stage 2, and the next call pages
        // notes.
        if(exportStage == 0)
        {
            requestedTrees = trees;
            requestedSheets = sheets;
            requestedNotes = notes;
            if(requestedTrees != null && requestedTrees.size() == 0)
                exportStage++;
        }

        StringBuilder result = new StringBuilder();

        if(exportStage == 0)
        {
            exportStage++;
            // The stage moves forward before the trees are written, so the next call goes on to
            // sheets or notes.
            allNoteTreesXML(result);
        }
        else if(exportStage == 1)
        {
            // With no requested sheets the stage stays at 1, and each later call writes the next
            // page of notes until allNotesXML finishes and resets.
            if(requestedSheets == null || requestedSheets.size() <= 0) {
                allNotesXML(result);
            } else if(requestedSheets.size() > 0) {
                exportStage++;
                allSheetsXML(result);
            }
        }
        else
        {
            allNotesXML(result);
        }

        return result.toString();
    }

    /**
     * Gets all note ids from  the data base
     */
    public String allIdsXML()
    {
        // The first call resets any earlier export, so the requested lists are null and every tree
        // and note is listed. Later calls page notes with pageSize and write only ids and updated
        // times, for the notes and their sheets.
        StringBuilder result = new StringBuilder();
        if(exportStage == 0)
        {
            reset();
            idsMode = true;
            allNoteTreesXML(result);
            exportStage++;
        }
        else
        {
            allNotesXML(false, result);
        }
        return result.toString();
    }

    /**
     * Gets all trees from  the data base
     */
    public void allNoteTreesXML(StringBuilder allTreesXML)
    {
        // Always ends NOT_FINISHED because notes still follow. The noteTrees element is left out
        // when the database has no trees.
        allTreesXML.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        allTreesXML.append("<command>\n");
        allTreesXML.append("\t<type>");
        allTreesXML.append(CommandManager.CommandType.TRANSFER_NOTES.ordinal());
        allTreesXML.append("</type>\n");

        List<Tree> trees = treeRepository.get();
        // Built from every tree before filtering, so notes in trees that were not requested still
        // get their tree global id.
        treesById = dbNotesHelper.getSparseArray(trees);

        if(!trees.isEmpty()) {
            allTreesXML.append("\t<noteTrees>\n");
            for(Tree tree : trees)
            {
                if(this.requestedTrees != null)
                {
                    // A non-null but empty request list stops at the first tree, leaving an empty
                    // noteTrees element.
                    if(this.requestedTrees.size() == 0)
                        break;

                    boolean found = false;
                    // A tree is written only if some requested entry's globalId matches its global
                    // id.
                    for(TreeData td : this.requestedTrees)
                    {
                        if(td.globalId == tree.getGlobalId())
                        {
                            found = true;
                            break;
                        }
                    }

                    if(!found)
                    {
                        continue;
                    }
                }

                allTreesXML.append("\t\t<noteTree>\n");

                allTreesXML.append("\t\t\t<id>");
                allTreesXML.append(tree.getGlobalId());
                allTreesXML.append("</id>\n");

                allTreesXML.append("\t\t\t<updated>");
                allTreesXML.append(dateFormat.format(new Date(tree.getLastChanged())));
                allTreesXML.append("</updated>\n");

                allTreesXML.append("\t\t\t<title>");
                // Titles pass through prepareToXML before being placed between tags, while ids and
                // indexes are written as numbers.
                allTreesXML.append(CommandManager.prepareToXML(tree.getTitle()));
                allTreesXML.append("</title>\n");

                allTreesXML.append("\t\t\t<index>");
                allTreesXML.append(tree.getIndex());
                allTreesXML.append("</index>\n");

                allTreesXML.append("\t\t</noteTree>\n");
            }

            allTreesXML.append("\t</noteTrees>\n");
        }

        allTreesXML.append("\t<id>");
        allTreesXML.append(CommandManager.TransferCommand.NOT_FINISHED.ordinal());
        allTreesXML.append("</id>\n");

        allTreesXML.append("</command>");
    }

    /**
     * Gets all notes from  the data base
     */
    public void allNotesXML(StringBuilder allNotesXML)
    {
        // Full-data variant, used by allDataXML.
        allNotesXML(true, allNotesXML);
    }
    /**
     * Writes one portion of notes: a page of 50 in full-data mode, a page of pageSize in id mode,
     * or all requested notes at once. Finishing ends with reset, so the next request starts a new
     * export.
     */
    public void allNotesXML(boolean allData, StringBuilder allNotesXML)
    {
        allNotesXML.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        allNotesXML.append("<command>\n");

        allNotesXML.append("\t<type>");
        allNotesXML.append(CommandManager.CommandType.TRANSFER_NOTES.ordinal());
        allNotesXML.append("</type>\n");

        // Counted once per export; later pages reuse the count so the finish check compares
        // against the same total.
        if(notesTotal < 0)
            notesTotal = noteRepository.getItemCount();

        List<Note> notes;

        // Requested notes are fetched in one query by a comma-separated list of global ids. The
        // total becomes the number actually found, so ids with no local note drop out and the
        // whole request ends in a single portion.
        if(requestedNotes != null)
        {
            List<Long> notesGlobalIds = new ArrayList<>(requestedNotes.size());
            for(NoteData noteData : requestedNotes)
            {
                notesGlobalIds.add(noteData.globalId);
        }

            notes = noteRepository.get(new NoteByGlobalIdList(SQLiteRepository.getCommaSeparatedIdList(notesGlobalIds)));
            notesTotal = notes.size();
        } else {
            if(allData) {
                // Pages are read by offset in _id order, so notes are neither repeated nor skipped
                // between portions while the table is unchanged.
                notes = noteRepository.get(notesOffset, 50, "_id");
            } else {
                notes = noteRepository.get(notesOffset, pageSize, "_id");
            }
        }

        // Lookup by local id for the current page, so a parent on the same page needs no extra
        // query.
        LongSparseArray<Note> noteLongSparseArray = dbNotesHelper.getSparseArray(notes);

        // The count element appears only in the first portion of an export.
        if(notesOffset == 0)
        {
            allNotesXML.append("\t<count>");
            allNotesXML.append(notesTotal);
            allNotesXML.append("</count>\n");
        }

        if(notes != null && notes.size() > 0)
        {
            allNotesXML.append("\t<notes>\n");
            for(Note note : notes)
            {
                // Each note is built in its own buffer and appended only when complete, so an
                // exception drops that one note and never leaves half an element in the output.
                StringBuilder noteSB = new StringBuilder();
                try {
                    noteSB.append("\t\t<note>\n");

                    noteSB.append("\t\t\t<id>");
                    noteSB.append(note.getGlobalId());
                    noteSB.append("</id>\n");

                    noteSB.append("\t\t\t<updated>");
                    noteSB.append(dateFormat.format(new Date(note.getLastChanged())));
                    noteSB.append("</updated>\n");

                    if(allData) {
                        // An empty or null title writes no title element.
                        if (note.getTitle() != null && !note.getTitle().isEmpty()) {
                            noteSB.append("\t\t\t<title>");
                            noteSB.append(CommandManager.prepareToXML(note.getTitle()));
                            noteSB.append("</title>\n");
                        }
                        noteSB.append("\t\t\t<index>");
                        noteSB.append(note.getPosition());
                        noteSB.append("</index>\n");

                        // A local parent id is written as the parent's global id. A parent outside
                        // this page is loaded by id, and a parent that cannot be found writes no
                        // parentId.
                        if (note.getParentId() > 0) {

                            Note parent = noteLongSparseArray.get(note.getParentId());
                            if(parent == null) {
                                parent = noteRepository.get(note.getParentId());
                            }

                            if (parent != null) {
                                noteSB.append("\t\t\t<parentId>");
                                noteSB.append(parent.getGlobalId());
                                noteSB.append("</parentId>\n");
                            }
                        }

                        if (note.getTreeId() > 0) {
                            // treesById comes from allNoteTreesXML and is built here when the
                            // trees stage did not run. A tree that is not found writes no treeId.
                            if (treesById == null)
                                treesById = dbNotesHelper.getSparseArray(treeRepository.get());
                            Tree tree = treesById.get(note.getTreeId());
                            if (tree != null) {
                                noteSB.append("\t\t\t<treeId>");
                                noteSB.append(tree.getGlobalId());
                                noteSB.append("</treeId>\n");
                            }
                        }

                        noteSB.append("\t\t\t<expanded>");
                        noteSB.append(note.isExpanded() ? 1 : 0);
                        noteSB.append("</expanded>\n");

                        // Attachment global ids are joined with commas and no trailing comma, for
                        // example refs 11 and 12 give 11,12.
                        if(CommandManager.syncAttachments) {
                            List<AttachmentRef> refs = attachmentRefRepository.get(new AttachmentRefByObjectGlobalId(note.getGlobalId()));
                            if (refs.size() > 0) {
                                noteSB.append("\t\t\t<attachmentIDs>");
                                for (int i = 0; i < refs.size() - 1; i++) {
                                    noteSB.append(refs.get(i).getAttachmentGlobalId());
                                    noteSB.append(",");
                                }
                                noteSB.append(refs.get(refs.size() - 1).getAttachmentGlobalId());
                                noteSB.append("</attachmentIDs>\n");
                            }
                        }

                        // Tag values use the same type code 2 as the import side and are joined
                        // with commas in the order the repository returns them.
                        List<Tag> tags = tagRepository.getTagByRefObjectId(note.getId(), 2);
                        if(tags.size()>0) {
                        StringBuilder sb = new StringBuilder();
                        for(int i = 0;i<tags.size();i++){
                            sb.append(tags.get(i).getValue());
                            if(i<tags.size()-1){
                                sb.append(",");
                            }
                        }
                        noteSB.append("\t\t\t<tags>");
                        noteSB.append(sb.toString()) ;
                        noteSB.append("</tags>\n");
                    }
                    }

                    // Sheets are listed only when exporting all notes; a request for specific
                    // notes leaves them out, since those come from allSheetsXML.
                    if(requestedNotes == null) {
                        noteSB.append("\t\t\t<sheets>\n");
                        List<Sheet> sheets = null;
                        try {
                            // The sheet load is tried with the codedtext column first and retried
                            // without it if that query throws.
                            sheets = sheetRepository.get("indexfield ASC", "_id, global_id, updated, title, indexfield, plaintext, codedtext", new SheetByNoteId(note.getId()));
                        } catch (Exception ex) {
                            sheets = sheetRepository.get("indexfield ASC", "_id, global_id, updated, title, indexfield, plaintext", new SheetByNoteId(note.getId()));
                        }

                        // A null id on any loaded sheet is taken as a failed load, and the list is
                        // fetched again without codedtext.
                        boolean needReload = false;
                        for(Sheet sheet: sheets)
                        {
                            if(sheet.getId() == null) {
                                needReload = true;
                                break;
                            }
                        }

                        if(needReload) {
                            sheets = sheetRepository.get("indexfield ASC", "_id, global_id, updated, title, indexfield, plaintext", new SheetByNoteId(note.getId()));
                        }

                        for(Sheet sheet: sheets)
                        {
                            noteSB.append("\t\t\t\t<sheet>\n");

                            noteSB.append("\t\t\t\t\t<id>");
                            noteSB.append(sheet.getGlobalId());
                            noteSB.append("</id>\n");

                            noteSB.append("\t\t\t\t\t<updated>");
                            noteSB.append(dateFormat.format(new Date(sheet.getLastChanged())));
                            noteSB.append("</updated>\n");

                            // In id mode a sheet carries only its id and updated time.
                            if (allData) {
                                noteSB.append("\t\t\t\t\t<title>");
                                noteSB.append(CommandManager.prepareToXML(sheet.getTitle()));
                                noteSB.append("</title>\n");

                                noteSB.append("\t\t\t\t\t<index>");
                                noteSB.append(sheet.getIndex());
                                noteSB.append("</index>\n");
                                if (sheet.getPlainText() != null && !sheet.getPlainText().isEmpty()) {
                                    noteSB.append("\t\t\t\t\t<plainText>");
                                    noteSB.append(CommandManager.prepareToXML(sheet.getPlainText()));
                                    noteSB.append("</plainText>\n");
                                }
                                if (sheet.getCodedText() != null && !sheet.getCodedText().isEmpty()) {
                                    try {
                                    // Newlines are removed before encoding, and Base64.DEFAULT
                                    // line-wraps the output, so the element text itself contains
                                    // line breaks.
                                    String codedText = sheet.getCodedText().replace("\n", "");

                                    noteSB.append("\t\t\t\t\t<codedText>");
                                    noteSB.append(Base64.encodeToString(codedText.getBytes("UTF-8"), Base64.DEFAULT));
                                    noteSB.append("</codedText>\n");
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            noteSB.append("\t\t\t\t</sheet>\n");
                        }

                        noteSB.append("\t\t\t</sheets>\n");
                    }

                    noteSB.append("\t\t</note>\n");
                    allNotesXML.append(noteSB.toString());
                }catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }

            // Advances by every fetched note, including notes dropped by the exception handler, so
            // no page is fetched twice.
            notesOffset += notes.size();
            allNotesXML.append("\t</notes>\n");
        }

        // The export is finished once the offset reaches the total or a page comes back empty.
        // For example, with 120 notes
        // the full-data pages end at offsets 50, 100 and 120, and the third is FINISHED. With no
        // notes at all, the first call is FINISHED with count 0.
        if(notesOffset < notesTotal && notes != null && notes.size() > 0)
        {
            allNotesXML.append("\t<id>");
            allNotesXML.append(CommandManager.TransferCommand.NOT_FINISHED.ordinal());
            allNotesXML.append("</id>\n");

            allNotesXML.append("</command>");
        }
        else
        {
            allNotesXML.append("\t<id>");
            allNotesXML.append(CommandManager.TransferCommand.FINISHED.ordinal());
            allNotesXML.append("</id>\n");

            allNotesXML.append("</command>");
            // reset clears the offset, total, stage and idsMode, so the next request starts a
            // fresh export.
            reset();
        }
    }

    /**
     * Writes the requested sheets with their images as XML
     */
    public String allSheetsXML(StringBuilder allSheetsXML)
    {
        // Writes each requested sheet that exists, with its text, rewritten checklist markup and
        // images. It ends FINISHED only when an empty notes list was requested; otherwise
        // NOT_FINISHED lets allDataXML page notes on the next call. The returned string equals the
        // builder's content.
        allSheetsXML.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        allSheetsXML.append("<command>\n");

        allSheetsXML.append("\t<type>");
        allSheetsXML.append(CommandManager.CommandType.TRANSFER_NOTES.ordinal());
        allSheetsXML.append("</type>\n");

        allSheetsXML.append("\t\t\t<sheets>\n");
        for(SheetData requsted:requestedSheets) {
            Sheet sheet = null;
            try {
                // A failing full load falls back to a load without codedtext, and a loaded sheet
                // with a null id is reloaded the same way; a sheet not found at all is skipped.
                sheet = sheetRepository.getFirst(new SheetByGlobalId(requsted.globalId));
            } catch (Exception e) {
                sheet = sheetRepository.getFirst(new SheetByGlobalId(requsted.globalId), "_id, global_id, updated, title, indexfield, plaintext");
            }

            if(sheet != null && sheet.getId() == null)
            {
                sheet = sheetRepository.getFirst(new SheetByGlobalId(requsted.globalId), "_id, global_id, updated, title, indexfield, plaintext");
            }

            if(sheet != null) {
             allSheetsXML.append("\t\t\t\t<sheet>\n");

             allSheetsXML.append("\t\t\t\t\t<id>");
             allSheetsXML.append(sheet.getGlobalId());
             allSheetsXML.append("</id>\n");

             allSheetsXML.append("\t\t\t\t\t<updated>");
             allSheetsXML.append(dateFormat.format(new Date(sheet.getLastChanged())));
             allSheetsXML.append("</updated>\n");

             allSheetsXML.append("\t\t\t\t\t<title>");
             allSheetsXML.append(CommandManager.prepareToXML(sheet.getTitle()));
             allSheetsXML.append("</title>\n");

             allSheetsXML.append("\t\t\t\t\t<index>");
             allSheetsXML.append(sheet.getIndex());
             allSheetsXML.append("</index>\n");
             if (sheet.getPlainText() != null && !sheet.getPlainText().isEmpty()) {
                allSheetsXML.append("\t\t\t\t\t<plainText>");
                allSheetsXML.append(CommandManager.prepareToXML(sheet.getPlainText()));
                allSheetsXML.append("</plainText>\n");
            }

             List<Media> checkboxImages = new ArrayList<>();

             if (sheet.getCodedText() != null && !sheet.getCodedText().isEmpty()) {
                // Newlines are removed first because the patterns below use '.', which does not
                // match a line break, so blocks spanning lines would otherwise be missed.
                String codedText = sheet.getCodedText().replace("\n", "");

                StringBuilder sb = new StringBuilder();
                // Pass one removes every <br/> inside each <ul> block, for example
                // <ul><li>a</li><br/><li>b</li></ul> becomes <ul><li>a</li><li>b</li></ul>. Text
                // outside the blocks is copied unchanged.
                Pattern ulPattern = Pattern.compile("(<ul>.+?</ul>)");
                Matcher ulMath = ulPattern.matcher(codedText);
                int lastPos = 0;
                while(ulMath.find())
                {
                    sb.append(codedText.substring(lastPos, ulMath.start(1)));

                    String ulText = ulMath.group();
                    Pattern brPattern = Pattern.compile("<br/>");
                    Matcher brMatch = brPattern.matcher(ulText);
                    sb.append(brMatch.replaceAll(""));

                    lastPos = ulMath.end(1);
                }

                if(lastPos < codedText.length()) {
                    sb.append(codedText.substring(lastPos));
                }

                codedText = sb.toString();

                sb = new StringBuilder();
                // Pass two drops the wrapper of each checklist <ul> styled with a checked list
                // image. Inside it, each <li> that starts with an anchor whose href ends in
                // CHECKED is reduced to its inner content, with the text between such items kept.
                Pattern checklist = Pattern.compile("(<ul style='list-style-type:none;list-style-image:.*?checked'>(.*?)</ul>)");
                ulMath = checklist.matcher(codedText);
                lastPos = 0;
                while(ulMath.find()) {
                    sb.append(codedText.substring(lastPos, ulMath.start(1)));

                    StringBuilder itemsSB = new StringBuilder();
                    String ulList = ulMath.group(2);
                    Pattern listItems = Pattern.compile("(<li>(<a href=\".*?CHECKED\"></a>.*?)</li>)");
                    Matcher liMath = listItems.matcher(ulList);
                    int liLastPos = 0;
                    while (liMath.find()){
                        itemsSB.append(ulList.substring(liLastPos, liMath.start(1)));
                        itemsSB.append(liMath.group(2));

                        liLastPos = liMath.end(1);
                    }
                    sb.append(itemsSB.toString());

                    lastPos = ulMath.end(1);
                }
                if(lastPos < codedText.length()) {
                    sb.append(codedText.substring(lastPos));
                }

                codedText = sb.toString();

                sb = new StringBuilder();
                // Pass three inserts an img tag right after the opening tag of each anchor whose
                // href ends in CHECKED, while the anchor's content and closing tag follow
                // unchanged. For example <a href="xCHECKED"></a>Milk becomes <a
                // href="xCHECKED"><img … src="id:G"></a>Milk, where G is a new media global id.
                Pattern aPattern = Pattern.compile("(<a href=\".*?CHECKED\">).*?</a>");
                Matcher aMath = aPattern.matcher(codedText);
                lastPos = 0;
                while(aMath.find())
                {
                    sb.append(codedText.substring(lastPos, aMath.start(1)));
                    sb.append(aMath.group(1));

                    Media checkImg = new Media(null, null);
                    // Any href containing UNCHECKED produces an unchecked box; every other match,
                    // which ends in CHECKED, produces a checked one. The filename records this
                    // choice for rendering below.
                    if(aMath.group(1).contains("UNCHECKED")) {
                        checkImg.setFilename("UNCHECKED");
                    } else {
                        checkImg.setFilename("CHECKED");
                    }
                    sb.append("<img width=12 height=12 hspace=1 vspace=1 src=\"id:");
                    sb.append(checkImg.getGlobalId());
                    sb.append("\">");

                    checkboxImages.add(checkImg);

                    lastPos = aMath.end(1);
                }
                if(lastPos < codedText.length()) {
                    sb.append(codedText.substring(lastPos));
                }

                codedText = sb.toString();

                allSheetsXML.append("\t\t\t\t\t<codedText>");
                allSheetsXML.append(Base64.encodeToString(codedText.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT));
                allSheetsXML.append("</codedText>\n");
            }

            // Stored images of the sheet are looked up by its local id, and the images element is
            // written only if there are checkbox or stored images.
            List<Media> images = mediaRepository.get(new MediaBySheetId(sheet.getId()));

            if(checkboxImages.size() > 0 || images.size() > 0) {
                allSheetsXML.append("\t\t\t\t<images>\n");
            }

            if(checkboxImages.size() > 0)
            {
                // checked and unchecked checkbox drawables
                Drawable d1 = ContextCompat.getDrawable(context, R.drawable.checkbox_checked_light);
                Drawable d2 = ContextCompat.getDrawable(context, R.drawable.checkbox_unchecked_light);
                for(Media media:checkboxImages) {
                    allSheetsXML.append("\t\t\t\t\t<image>\n");

                    allSheetsXML.append("\t\t\t\t\t\t<imageID>");
                    allSheetsXML.append(media.getGlobalId());
                    allSheetsXML.append("</imageID>\n");

                    allSheetsXML.append("\t\t\t\t\t\t<imageFilename>");
                    allSheetsXML.append(media.getGlobalId());
                    allSheetsXML.append("</imageFilename>\n");

                    // Each checkbox is rendered at the checked drawable's intrinsic size on white,
                    // then sent as a JPEG at quality 100 encoded in Base64. Its global id serves
                    // as both imageID and imageFilename.
                    Bitmap bmp = Bitmap.createBitmap(d1.getIntrinsicWidth(), d1.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bmp);
                    canvas.drawColor(Color.WHITE);
                    if(media.getFilename().equals("UNCHECKED")) {
                        d2.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                        d2.draw(canvas);
                    } else {
                        d1.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                        d1.draw(canvas);
                    }

                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    bmp.compress(Bitmap.CompressFormat.JPEG, 100, buffer);
                    String imageString = Base64.encodeToString(buffer.toByteArray(), Base64.DEFAULT);

                    allSheetsXML.append("\t\t\t\t\t\t<imageData>");
                    allSheetsXML.append(imageString);
                    allSheetsXML.append("</imageData>\n");
                    allSheetsXML.append("\t\t\t\t\t</image>\n");
                }
            }

            if(images.size() > 0) {
                for (Media media : images) {
                    allSheetsXML.append("\t\t\t\t\t<image>\n");
                    allSheetsXML.append("\t\t\t\t\t\t<imageID>");
                    allSheetsXML.append(media.getGlobalId());
                    allSheetsXML.append("</imageID>\n");

                    allSheetsXML.append("\t\t\t\t\t\t<imageFilename>");
                    allSheetsXML.append(media.getFilename());
                    allSheetsXML.append("</imageFilename>\n");

                    // imageData is sent only when the file path is not empty and the file exists;
                    // a read failure leaves the image element without data.
                    if (!media.getFilePath().isEmpty()) {
                        File file = new File(media.getFilePath());
                        if (file.exists()) {
                            try {
                                String imageString = Base64.encodeToString(Files.toByteArray(file), Base64.DEFAULT);

                                allSheetsXML.append("\t\t\t\t\t\t<imageData>");
                                allSheetsXML.append(imageString);
                                allSheetsXML.append("</imageData>\n");

                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    allSheetsXML.append("\t\t\t\t\t</image>\n");
                }
            }
            if(checkboxImages.size() > 0 || images.size() > 0) {
                allSheetsXML.append("\t\t\t\t</images>\n");
            }

            allSheetsXML.append("\t\t\t\t</sheet>\n");
            }
        }
        allSheetsXML.append("\t\t\t</sheets>\n");

        // An empty notes list ends the whole transfer here, while null or a non-empty list leaves
        // notes to the next portion.
        if(requestedNotes != null && requestedNotes.size() == 0) {
            reset();
            allSheetsXML.append("\t<id>");
            allSheetsXML.append(CommandManager.TransferCommand.FINISHED.ordinal());
            allSheetsXML.append("</id>\n");
        }
        else
        {
            allSheetsXML.append("\t<id>");
            allSheetsXML.append(CommandManager.TransferCommand.NOT_FINISHED.ordinal());
            allSheetsXML.append("</id>\n");
        }

        allSheetsXML.append("</command>");

        return allSheetsXML.toString();
    }

    /**
     * Edits notes in the data base and returns status values as XML
     */
    public String editNotes(ArrayList<NoteData> notes)
    {
        // Applies each note operation in order. For a Windows side version below 7.0, every
        // operation gets a status with its code, plus the note global id and the sheet global ids
        // with their indexes after a create. From 7.0 on, only operations with a negative code are
        // reported.
        int status;
        StringBuilder result = new StringBuilder();

        if (CommandManager.winVersion < 7.0F) {
            for (NoteData note : notes) {
                result.append("\t\t<status>\n");
                result.append("\t\t\t<opNum>");
                result.append(note.opNum);
                result.append("</opNum>\n");

                switch (note.operation) {
                    case CREATE:
                        status = createNote(note);
                        result.append("\t\t\t<code>");
                        result.append(status);
                        result.append("</code>\n");

                        result.append("\t\t\t<id>");
                        result.append(note.note.getGlobalId());
                        result.append("</id>\n");

                        // These sheet ids come from the parsed sheet elements, so the sender can
                        // match each sheet index to its global id.
                        for (SheetData sheet : note.sheets) {
                            result.append("\t\t\t<sheetId index=\"");
                            result.append(sheet.sheet.getIndex());
                            result.append("\">");
                            result.append(sheet.sheet.getGlobalId());
                            result.append("</sheetId>\n");
                        }

                        break;
                    case UPDATE:
                        status = updateNote(note);
                        result.append("\t\t\t<code>");
                        result.append(status);
                        result.append("</code>\n");

                        // After an update, only sheets that were newly created are reported, since
                        // the others already had known global ids.
                        for (SheetData sheet : note.sheets) {
                            if (sheet.operation == CommandManager.Operation.CREATE) {
                                result.append("\t\t\t<sheetId index=\"");
                                result.append(sheet.sheet.getIndex());
                                result.append("\">");
                                result.append(sheet.sheet.getGlobalId());
                                result.append("</sheetId>\n");
                            }
                        }

                        break;
                    case DELETE:
                        status = deleteNote(note);
                        result.append("\t\t\t<code>");
                        result.append(status);
                        result.append("</code>\n");
                        break;
                }

                result.append("\t\t</status>\n");
            }
        } else {
            // A successful operation writes nothing; deletes never appear here because deleteNote
            // always returns 0.
            for (NoteData note : notes) {
                switch (note.operation) {
                    case CREATE:
                        status = createNote(note);
                        break;
                    case UPDATE:
                        status = updateNote(note);
                        break;
                    case DELETE:
                        status = deleteNote(note);
                        break;
                    default:
                        status = 0;
                        break;
                }

                if (status < 0) {
                    result.append("\t\t<status>\n");
                    result.append("\t\t\t<opNum>");
                    result.append(note.opNum);
                    result.append("</opNum>\n");
                    result.append("\t\t\t<code>");
                    result.append(status);
                    result.append("</code>\n");
                    result.append("\t\t</status>\n");
                }
            }
        }
        return result.toString();
    }

    /**
     * Edits note sheets in the data base and returns status values as XML
     */
    public String editSheets(ArrayList<SheetData> sheets)
    {
        int status;
        StringBuilder result = new StringBuilder();
        for(SheetData sheet: sheets)
        {
            // Status starts at 0, so sheets with operation NONE and successful operations write
            // nothing; only failures are listed.
            status = 0;
            switch (sheet.operation)
            {
                case CREATE:
                    status = createSheet(sheet);
                    break;
                case UPDATE:
                    status = updateSheet(sheet);
                    break;
                case DELETE:
                    status = deleteSheet(sheet);
                    break;
            }

            if(status < 0)
            {
                result.append("\t\t<status>\n");
                result.append("\t\t\t<opNum>");
                result.append(sheet.opNum);
                result.append("</opNum>\n");
                result.append("\t\t\t<code>");
                result.append(status);
                result.append("</code>\n");
                result.append("\t\t</status>\n");
            }
        }

        return result.toString();
    }

    /**
     * Edits notes trees in the data base and returns status values as XML
     */
    public String editTrees(ArrayList<TreeData> trees)
    {
        int status;
        StringBuilder result = new StringBuilder();

        // Version below 7.0: every tree operation gets a status, with the tree's global id after a
        // create.
        if (CommandManager.winVersion < 7.0F)
        {
            for (TreeData tree : trees) {
                result.append("\t\t<status>\n");
                result.append("\t\t\t<opNum>");
                result.append(tree.opNum);
                result.append("</opNum>\n");

                switch (tree.operation) {
                    case CREATE:
                        status = createTree(tree);
                        result.append("\t\t\t<code>");
                        result.append(status);
                        result.append("</code>\n");
                        result.append("\t\t\t<id>");
                        result.append(tree.tree.getGlobalId());
                        result.append("</id>\n");

                        break;

                    case UPDATE:
                        status = updateTree(tree);
                        result.append("\t\t\t<code>");
                        result.append(status);
                        result.append("</code>\n");

                        break;

                    case DELETE:
                        status = deleteTree(tree);
                        result.append("\t\t\t<code>");
                        result.append(status);
                        result.append("</code>\n");
                        break;
                }

                result.append("\t\t</status>\n");
            }
        }
        else
        {
            // Version 7.0 and later: only operations that returned a negative code are reported.
            for(TreeData tree: trees)
            {
                status = 0;
                switch (tree.operation)
                {
                    case CREATE:
                        status = createTree(tree);
                        break;
                    case UPDATE:
                        status = updateTree(tree);
                        break;
                    case DELETE:
                        status = deleteTree(tree);
                        break;
                }

                if(status < 0)
                {
                    result.append("\t\t<status>\n");
                    result.append("\t\t\t<opNum>");
                    result.append(tree.opNum);
                    result.append("</opNum>\n");
                    result.append("\t\t\t<code>");
                    result.append(status);
                    result.append("</code>\n");
                    result.append("\t\t</status>\n");
                }
            }
        }

        return result.toString();
    }

    /**
     * Parsed from one tree element. A node without an operation fills only globalId, which is all
     * that allNoteTreesXML reads from a request.
     */
    public static class TreeData
    {
        public CommandManager.Operation operation;
        public int opNum;
        public Long globalId = null;
        public Tree tree;

        public TreeData(Node node) throws Exception
        {
            Node child = CommandManager.getChild(node, "id");
            if(child != null)
                globalId = Long.parseLong(child.getFirstChild().getNodeValue());

            child = CommandManager.getChild(node, "operation");
            if (child == null)
                return;
            // The operation element is an ordinal into CommandManager.Operation; a value outside
            // its range throws.
            operation = CommandManager.Operation.values()[Integer.parseInt(child.getFirstChild().getNodeValue())];

            child = CommandManager.getChild(node, "opNum");
            // Once an operation is present, opNum is required so that statuses can be matched to
            // their requests.
            if (child == null)
                throw new Exception("No opNum");
            opNum = Integer.parseInt(child.getFirstChild().getNodeValue());

            // The tree has no local id yet; the update and delete methods resolve it from the
            // global id.
            tree = new Tree(null, globalId);

            child = CommandManager.getChild(node, "title");
            if (child != null)
                tree.setTitle(CommandManager.getComplexValue(child));

            child = CommandManager.getChild(node, "index");
            if (child != null)
                tree.setIndex(Integer.parseInt(child.getFirstChild().getNodeValue()));
        }
    }

    /**
     * Parsed from one note element. Without an operation it holds only globalId, which is how
     * allNotesXML uses requested notes.
     */
    public static class NoteData
    {
        public CommandManager.Operation operation;
        public int opNum;
        public Long globalId = null;
        public Note note;
        public ArrayList<SheetData> sheets = new ArrayList<>();
        public ArrayList<Long> sheetIDs = new ArrayList<>();
        public ArrayList<Long> attachmentIds = new ArrayList<>();
        public ArrayList<String> tags = new ArrayList<>();

        public NoteData(Node node) throws Exception
        {
            Node child = CommandManager.getChild(node, "id");
            if(child != null)
                globalId = Long.parseLong(child.getFirstChild().getNodeValue());

            child = CommandManager.getChild(node, "operation");
            if (child == null)
                return;
            operation = CommandManager.Operation.values()[Integer.parseInt(child.getFirstChild().getNodeValue())];

            child = CommandManager.getChild(node, "opNum");
            if (child == null)
                throw new Exception("No opNum");
            opNum = Integer.parseInt(child.getFirstChild().getNodeValue());

            note = new Note(null, globalId);

            child = CommandManager.getChild(node, "title");
            if (child != null)
                note.setTitle(CommandManager.getComplexValue(child));

            // treeId and parentId keep the values sent in the XML, the same global ids that export
            // writes. resolveLinkGlobalId turns them into local ids before storing.
            child = CommandManager.getChild(node, "treeId");
            if (child != null)
                note.setTreeId(Long.parseLong(child.getFirstChild().getNodeValue()));

            child = CommandManager.getChild(node, "parentId");
            if (child != null)
                note.setParentId(Long.valueOf(child.getFirstChild().getNodeValue()));

            child = CommandManager.getChild(node, "expanded");
            // Only the text 1 means expanded; any other value stores false.
            if (child != null)
                note.setExpanded(child.getFirstChild().getNodeValue().equals("1"));

            child = CommandManager.getChild(node, "index");
            if (child != null)
                note.setPosition(Integer.parseInt(child.getFirstChild().getNodeValue()));

            child = CommandManager.getChild(node, "sheets");
            if (child != null)
            {
                // sheet children become embedded SheetData parsed with fromNote, so they need no
                // opNum. sheetID children list the note's sheet order, which createNote and
                // updateNote apply.
                for (child = child.getFirstChild(); child != null; child = child.getNextSibling())
                {
                    if (child.getNodeName().equals("sheet"))
                    {
                        SheetData sd = new SheetData(child, true);
                        sheets.add(sd);
                    }
                    else if(child.getNodeName().equals("sheetID"))
                    {
                        sheetIDs.add(Long.valueOf(child.getFirstChild().getNodeValue()));
                    }
                }
            }

            child = CommandManager.getChild(node, "attachmentIDs");
            if (child != null) {
                String value = CommandManager.getComplexValue(child);
                if(!value.isEmpty()) {
                    // Empty pieces are skipped, for example 5,,7 gives 5 and 7.
                    String[] ids = value.split(",");
                    for(String id:ids) {
                        if(id.length() > 0){
                            attachmentIds.add(Long.parseLong(id));
                        }
                    }
                }
            }
            child = CommandManager.getChild(node, "tags");
            if(child!=null) {
                String value = CommandManager.getComplexValue(child);
                if (!value.isEmpty()) {
                    // Spaces count as separators too, so a work home,urgent value gives three
                    // tags, and a title containing a space cannot arrive as one tag.
                    String[] ids = value.replace(" ", ",").split(",");
                    for (String id : ids) {
                        if (id.trim().length() > 0) {
                            tags.add(id.trim());
                        }
                    }
                }
            }
        }
    }

    /**
     * Parsed from a sheet element, either on its own or nested in a note. A missing operation
     * leaves it as NONE with only globalId set, as used for export requests.
     */
    public static class SheetData
    {
        public CommandManager.Operation operation = CommandManager.Operation.NONE;
        public int opNum;
        public Long globalId;
        public Sheet sheet;
        public List<MediaData> images;

        public SheetData(Node node) throws Exception
        {
            // A standalone sheet requires opNum.
            parseSheet(node, false);
        }

        public SheetData(Node node, boolean fromNote) throws Exception
        {
            parseSheet(node, fromNote);
        }

        private void parseSheet(Node node, boolean fromNote) throws Exception
        {
            // Reset before parsing so that an absent id leaves null rather than a value from an
            // earlier parse.
            globalId = null;
            if((CommandManager.getChildValue(node, "id")) != null)
                globalId = Long.parseLong((CommandManager.getChildValue(node, "id")));

            Node operationNode = CommandManager.getChild(node, "operation");
            if (operationNode == null)
                return;
            operation = CommandManager.Operation.values()[Integer.parseInt(operationNode.getFirstChild().getNodeValue())];

            Node opNumNode = CommandManager.getChild(node, "opNum");
            if (opNumNode == null) {
                // A sheet nested in a note may omit opNum and gets 0, while a standalone sheet
                // without one throws.
                if(!fromNote)
                    throw new Exception("No opNum");
                else
                    opNum = 0;
            } else {
                opNum = Integer.parseInt(opNumNode.getFirstChild().getNodeValue());
            }

            sheet = new Sheet(null, globalId);
            // Marks the index as not sent; an index element below overrides it.
            sheet.setIndex(unsetIndex);

            // noteID is the note's global id here; createSheet and updateSheet resolve it to a
            // local id.
            if (CommandManager.getChild(node, "noteID") != null)
                sheet.setNoteId(Long.valueOf(CommandManager.getChild(node, "noteID").getFirstChild().getNodeValue()));

            if ((CommandManager.getChild(node, "title")) != null)
                sheet.setTitle(CommandManager.getChildValue(node, "title"));

            if (CommandManager.getChild(node, "index") != null)
                sheet.setIndex(Integer.parseInt(CommandManager.getChildValue(node, "index")));

            if (CommandManager.getChild(node, "plainText") != null)
                sheet.setPlainText(CommandManager.getChildValue(node, "plainText"));

            if (CommandManager.getChild(node, "codedText") != null) {
                String codedText = CommandManager.getChildValue(node, "codedText");
                // Blank or whitespace-only coded text is ignored. Otherwise it is decoded from
                // Base64 as UTF-8 and carriage returns are removed.
                if(!(TextUtils.isEmpty(codedText) || TextUtils.isEmpty(codedText.trim()))) {
                    codedText = new String(Base64.decode(codedText, Base64.DEFAULT), "UTF-8");
                    codedText = codedText.replace("\r", "");
                    sheet.setCodedText(codedText);
                }
            }

            ArrayList<Long> checkedItems = new ArrayList<>();
            // Without coded text, it is built from the plain text, with each newline turned into
            // <br/>.
            if(TextUtils.isEmpty(sheet.getCodedText())) {
                sheet.setCodedText(sheet.getPlainText().replace("\r", "").replace("\n", "<br/>"));
            } else {
                StringBuilder sb = new StringBuilder();
                String codedText = sheet.getCodedText();
                // Undoes the export rewrite: each <div> that starts with a checkbox anchor holding
                // an image is unwrapped to its content followed by <br/>, and the image id is
                // recorded. The image tags with those ids are then removed, leaving the anchors.
                // The id must parse as a long, or the constructor throws.
                Pattern pattern = Pattern.compile("(<div>(<a href=\".*?CHECKED\"><img width=12 height=12 hspace=1 vspace=1 src=\"id:(.*?)\"></a>.*?)</div>)");
                Matcher math = pattern.matcher(sheet.getCodedText());
                int lastPos = 0;
                while(math.find()){
                    sb.append(codedText.substring(lastPos, math.start(1)));
                    sb.append(math.group(2));
                    sb.append("<br/>");
                    checkedItems.add(Long.parseLong(math.group(3)));
                    lastPos = math.end(1);
                }
                if(lastPos < codedText.length()) {
                    sb.append(codedText.substring(lastPos));
                }

                sheet.setCodedText(sb.toString());
                for(Long id:checkedItems) {
                    sheet.setCodedText(sheet.getCodedText().replace("<img width=12 height=12 hspace=1 vspace=1 src=\"id:" + id + "\">", ""));
                }
            }

            images = new ArrayList<>();

            Node imagesNode = CommandManager.getChild(node, "images");
            if(imagesNode != null)
            {
                for(Node child = imagesNode.getFirstChild(); child != null; child = child.getNextSibling()) {
                    if (!child.getNodeName().equals("image")) {
                        continue;
                    }

                    // The recorded checkbox ids make MediaData return a null media, so generated
                    // checkbox pictures are never stored as sheet images.
                    MediaData mediaData = new MediaData(child, checkedItems);
                    if(mediaData.media != null) {
                        images.add(mediaData);
                    }
                }
            }
        }
    }

    /**
     * Parsed from one image element. A null media marks an image to drop, and data holds the
     * decoded bytes when imageData has text.
     */
    public static class MediaData
    {
        public CommandManager.Operation operation = CommandManager.Operation.NONE;
        public int opNum;
        public Long imageID = null;
        public Media media;
        public byte[] data;

        public MediaData(Node node) throws Exception
        {
            // With no checkbox ids, no image is dropped.
            this(node, new ArrayList<Long>(0));
        }

        public MediaData(Node node, ArrayList<Long> checkedItems) throws Exception
        {
            if (CommandManager.getChildValue(node, "imageID") != null)
                imageID = Long.parseLong(CommandManager.getChildValue(node, "imageID"));

            // An image whose id matches a checkbox image id comes back with a null media and
            // nothing else read.
            media = new Media(null, imageID);
            for(Long itemId:checkedItems) {
                if(itemId.equals(imageID)) {
                    media = null;
                    return;
                }
            }

            if (CommandManager.getChild(node, "imageFilename") != null)
                media.setFilename(CommandManager.getChildValue(node, "imageFilename"));

            Node childNode = CommandManager.getChild(node, "imageData");
            // Only an imageData element with a text child is decoded; otherwise data stays null
            // and createSheet or updateSheet stores the media without writing a file.
            if (childNode != null && childNode.getFirstChild() != null)
                data = Base64.decode(childNode.getFirstChild().getNodeValue(), Base64.DEFAULT);
        }
    }

    /**
     * Ends the current export. requestedSheets and treesById are left as they are; allDataXML
     * replaces requestedSheets at its next stage 0.
     */
    public void reset()
    {
        requestedTrees = null;
        requestedNotes = null;
        notesOffset = 0;
        notesTotal = -1;
        exportStage = 0;
        idsMode = false;
    }

    /**
     * Continues whichever export is running: the id-only one while idsMode is set, otherwise the
     * full-data one. With exportStage at 0, the null arguments start a full export of every tree
     * and note.
     */
    public String nextPortion()
    {
        if(idsMode)
            return allIdsXML();

        return allDataXML(null, null, null);
    }
}
