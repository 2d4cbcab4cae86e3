/*
 * Holds one note row mapped by Cupboard annotations, plus fields marked @Ignore that Cupboard
 * skips: tree links (parent, children, level, haveChild), sheets, attachments and tags, filled
 * through setters and add methods. Every constructor funnels into init, which passes the title
 * through checkStringNonNull, creates empty children, sheet and attachment lists and leaves
 * tagList null. put stamps lastChanged and sets creation on the first save; update stamps
 * lastChanged, copies it into the outgoing values and drops drive_id. resolveLinkGlobalId rewrites
 * parentId and treeId through the helper's global-id lookup.
 */
package com.priralor.android.notes.models;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;

import com.priralor.android.essentialpim.EPIMGlobalObject;
import com.priralor.android.essentialpim.EPIMSQLiteOpenHelper;
import com.priralor.android.essentialpim.Storable;
import com.priralor.android.essentialpim.models.Attachment;
import com.priralor.android.essentialpim.models.Tag;
import com.priralor.android.notes.activities.NoteEditActivity;
import com.onegravity.rteditor.converter.ConverterHtmlToText;

import java.util.ArrayList;
import java.util.List;

import nl.qbusict.cupboard.annotation.Column;
import nl.qbusict.cupboard.annotation.Ignore;

public class Note extends EPIMGlobalObject implements Storable  {

    @Column("parent_id")
    private long parentId;

    @Column("tree_id")
    private long treeId;

    @Column("title")
    private String title;

    @Column("expanded")
    private boolean expanded;

    @Column("current_sheet")
    private long currentSheetId;

    @Column("position")
    protected int position;

    @Column("drive_id")
    private String driveId;

    @Column("creation")
    private long creation;

    @Column("updated")
    protected long lastChanged;

    @Column("widget_expanded")
    private boolean widgetExpanded;

    @Column("draft")
    private boolean draft;

    /**
     * Not stored by Cupboard; starts as an empty list from init and is replaced only by
     * setAttachmentList.
     */
    @Ignore
    private List<Attachment> attachmentList;

    @Ignore
    private List<Note> children;

    /**
     * Not stored and not created by init, so it stays null until setTagList is called.
     */
    @Ignore
    private List<Tag> tagList;

    @Ignore
    private List<Sheet> sheets;

    /**
     * Derived tree state that is not stored: haveChild starts false and level starts 0 on every
     * construction.
     */
    @Ignore
    private boolean haveChild;

    @Ignore
    private int level;

    /**
     * In-memory link beside the stored parentId; setParent and setParentId change them
     * independently.
     */
    @Ignore
    private Note parent;

    /**
     * Defaults: ids null, parentId, treeId, currentSheetId and position 0, title from
     * checkStringNonNull(null), expanded and widgetExpanded true, draft false.
     */
    public Note() {
        init(null, null, 0, 0, null, true, 0, 0, null, true, false);
    }

    public Note(Long primaryKey, Long globalId) {
        init(primaryKey, globalId, 0, 0, null, true, 0, 0, null, true, false);
    }

    public Note(Long primaryKey, Long globalId,
                long parentId, long treeId,
                String title, boolean expanded,
                long currentSheetId, int position,
                String driveId, boolean widgetExpanded, boolean draft ) {
        init(primaryKey, globalId, parentId, treeId, title, expanded, currentSheetId, position, driveId, widgetExpanded, draft);
    }

    public void addChildren(Note note) {
        // Relies on init having created the list; after setChildren(null) this throws
        // NullPointerException.
        children.add(note);
    }

    public void addSheet(Sheet newSheet) {
        sheets.add(newSheet);
    }

    @Override
    public Note clone() {
        // Copies only the stored fields the full constructor takes, so the copy has creation and
        // lastChanged at 0, new empty sheet and attachment lists and a null tagList.
        Note newNote = new Note(this.getId(), getGlobalId(), this.getParentId(), this.getTreeId(),
                this.getTitle(), this.isExpanded(), this.getCurrentSheetId(), this.getPosition(),
                this.getDriveId(), this.isWidgetExpanded(), this.isDraft());
        // parent and children are shared with the original, not copied
        newNote.setParent(getParent());
        newNote.setChildren(getChildren());

        return newNote;
    }

    @Override
    public boolean delete() {
        // Does no work and always reports success.
        return true;
    }

    public List<Attachment> getAttachmentList() {
        return attachmentList;
    }

    public List<Note> getChildren() {
        return children;
    }

    public long getCreation() {
        return creation;
    }

    public long getCurrentSheetId() {
        return currentSheetId;
    }

    public String getDriveId() {
        return driveId;
    }

    public long getLastChanged() {
        return lastChanged;
    }

    public int getLevel() {
        return level;
    }

    public Note getParent() {
        return parent;
    }

    public long getParentId() {
        return parentId;
    }

    public String getPlainTitle() {
        // Runs the HTML-to-text conversion on every call; nothing is cached.
        return ConverterHtmlToText.convert(title);
    }

    public int getPosition() {
        return position;
    }

    @Override
    public Intent getPreviewIntent(Context context) {
        Intent intent = new Intent(context, NoteEditActivity.class);
        // The editor receives the EDIT_NOTE operation and this note's id under the keys operation
        // and note_id.
        intent.putExtra("operation", NoteEditActivity.EDIT_NOTE);
        intent.putExtra("note_id", getId());
        return intent;
    }

    @Override
    public int getRequestCode() {
        return 23;
    }

    public List<Sheet> getSheets() {
        return sheets;
    }

    public List<Tag> getTagList() {
        return tagList;
    }

    @Override
    public int getTagRef() {
        return 2;
    }

    public String getTitle() {
        return title;
    }

    public long getTreeId() {
        return treeId;
    }


    public boolean haveChild() {
        return haveChild;
    }

    protected void init(Long primaryKey, Long globalId,
                     long parentId, long treeId,
                     String title, boolean expanded,
                     long currentSheetId, int position,
                     String driveId, boolean widgetExpanded, boolean draft) {
        init(primaryKey, globalId);
        this.parentId = parentId;
        this.treeId = treeId;
        // The title goes through checkStringNonNull while driveId is stored as passed, so the
        // default constructors leave driveId null.
        this.title = checkStringNonNull(title);
        this.expanded = expanded;
        this.currentSheetId = currentSheetId;
        this.position = position;
        this.driveId = driveId;

        // Each instance gets its own lists, so adding to one note never touches another; clone, by
        // contrast, shares the children list with its source.
        this.children = new ArrayList<Note>();
        this.sheets = new ArrayList<Sheet>();
        this.level = 0;

        this.attachmentList = new ArrayList<Attachment>();
        this.haveChild = false;

        // creation and lastChanged are not set here, so a fresh note has both at 0 until put or a
        // setter runs.
        this.widgetExpanded = widgetExpanded;

        this.draft = draft;
    }

    public boolean isDraft() {
        return draft;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public boolean isWidgetExpanded() {
        return widgetExpanded;
    }

    @Override
    public boolean put() {
        // Example: a new note with creation 0 gets both creation and lastChanged set to the
        // current time; a second put moves only lastChanged and keeps the first creation time.
        updateLastChanged();
        if (creation == 0) {
            setCreation();
        }

        return true;
    }

    @Override
    public void resolveGlobalId(EPIMSQLiteOpenHelper helper) {
        super.resolveGlobalId(helper);
    }

    public void resolveLinkGlobalId(EPIMSQLiteOpenHelper helper) {
        // One writable database handle serves both lookups.
        SQLiteDatabase db = helper.getWritableDatabase();

        // Ids of 0 or below are left unchanged, so the default parentId of 0 stays 0.
        if (parentId > 0) {
            parentId = helper.resolveGlobalId(parentId, Note.class, db);
        }

        if (treeId > 0) {
            // Looked up against the Tree class, whereas parentId is looked up against Note.
            treeId = helper.resolveGlobalId(treeId, Tree.class, db);
        }
    }

    public void setAttachmentList(List<Attachment> attachmentList) {
        this.attachmentList = attachmentList;
    }

    public void setChildren(List<Note> children) {
        this.children = children;
    }

    /**
     * Stamps creation with the current time in milliseconds; put calls this only while creation is
     * 0.
     */
    public void setCreation() {
        this.creation = System.currentTimeMillis();
    }

    public void setCreation(long creation) {
        this.creation = creation;
    }

    public void setCurrentSheetId(long currentSheetId) {
        this.currentSheetId = currentSheetId;
    }

    public void setDraft(boolean draft) {
        this.draft = draft;
    }

    public void setDriveId(@NonNull String driveId) {
        this.driveId = driveId;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public void setHaveChild(boolean haveChild) {
        this.haveChild = haveChild;
    }

    public void setLastChanged(long lastChanged) {
        this.lastChanged = lastChanged;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setParent(Note parent) {
        this.parent = parent;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setSheets(List<Sheet> sheets) {
        this.sheets = sheets;
    }

    public void setTagList(List<Tag> tagList) {
        this.tagList = tagList;
    }

    /**
     * Stored as given, without the checkStringNonNull pass that init applies.
     */
    public void setTitle(@NonNull String title) {
        this.title = title;
    }

    public void setTreeId(long treeId) {
        this.treeId = treeId;
    }

    public void setWidgetExpanded(boolean widgetExpanded) {
        this.widgetExpanded = widgetExpanded;
    }

    @Override
    public boolean update(ContentValues values) {
        // The timestamp is refreshed first so the value written under updated is the new one.
        updateLastChanged();
        values.put("updated", getLastChanged());
        // Removing drive_id means these values carry no drive id into the row update.
        values.remove("drive_id");
        return true;
    }

    public void updateLastChanged() {
        lastChanged = System.currentTimeMillis();
    }

}
