/*
 * Runs the editing screen for one note split into sheets, each a ViewPager page with its own
 * rich-text editor and tab. onCreate builds the session from a share intent, extras for a new
 * note, the database for a stored note, or a RetainedState after a configuration change, keeping
 * sheet clones in savedSheets as the baseline for change checks and undo. Edits set unsavedChanges
 * and changed; onPause writes a draft through saveNote, while back, done and send do a full save
 * of note, sheets, media, deletions and tag links. Sheet add, rename, reorder and delete change
 * the adapter's live list, then setupPager rebinds tabs and listeners.
 */
package com.priralor.android.notes.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.Layout;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.collection.LongSparseArray;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.MenuItemCompat;
import androidx.viewpager.widget.ViewPager;

import com.priralor.android.epim_lib.dialogs.ChangeOrderDialog;
import com.priralor.android.epim_lib.dialogs.DeleteDialog;
import com.priralor.android.epim_lib.dialogs.RenameDialog;
import com.priralor.android.epim_lib.dslv.DragSortListView;
import com.priralor.android.essentialpim.CustomNestedScrollView;
import com.priralor.android.essentialpim.EPIMApplication;
import com.priralor.android.essentialpim.EPIMBaseObject;
import com.priralor.android.essentialpim.ImportAttachmentAsyncTask;
import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.SQLiteBaseObjectRepository;
import com.priralor.android.essentialpim.SQLiteRepository;
import com.priralor.android.essentialpim.activities.TagActivity;
import com.priralor.android.essentialpim.database.DBEpimHelper;
import com.priralor.android.essentialpim.database.repository.AttachmentRepository;
import com.priralor.android.essentialpim.database.repository.TagRepository;
import com.priralor.android.essentialpim.dialogs.TagDialogFragmentMultiChoice2;
import com.priralor.android.essentialpim.managers.FileManager;
import com.priralor.android.essentialpim.managers.ThemeManager;
import com.priralor.android.essentialpim.managers.WidgetsManager;
import com.priralor.android.essentialpim.models.Attachment;
import com.priralor.android.essentialpim.models.AttachmentRef;
import com.priralor.android.essentialpim.models.DeletedCloudFile;
import com.priralor.android.essentialpim.models.Tag;
import com.priralor.android.essentialpim.models.TagRef;
import com.priralor.android.essentialpim.specifications.AttachmentRefByObjectGlobalId;
import com.priralor.android.essentialpim.specifications.TagByValue;
import com.priralor.android.notes.NoteMediaFactoryImpl;
import com.priralor.android.notes.adapters.SheetsPagerAdapter;
import com.priralor.android.notes.database.DBNotesHelper;
import com.priralor.android.notes.database.repository.NoteRepository;
import com.priralor.android.notes.database.repository.SheetRepository;
import com.priralor.android.notes.database.repository.TreeRepository;
import com.priralor.android.notes.models.Media;
import com.priralor.android.notes.models.Note;
import com.priralor.android.notes.models.Sheet;
import com.priralor.android.notes.specifications.MediaBySheetId;
import com.priralor.android.notes.specifications.SheetByNoteId;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.onegravity.rteditor.RTEditText;
import com.onegravity.rteditor.RTManager;
import com.onegravity.rteditor.api.RTApi;
import com.onegravity.rteditor.api.RTProxyImpl;
import com.onegravity.rteditor.api.format.RTFormat;
import com.onegravity.rteditor.converter.ConverterHtmlToText;
import com.onegravity.rteditor.spans.CheckboxSpan;
import com.onegravity.rteditor.toolbar.HorizontalRTToolbar;
import com.onegravity.rteditor.utils.Constants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The activity is its own listener for several sources. It is the focus listener of the title and
 * every sheet editor, the text watcher of the sheet editors, the receiver of attachment import
 * callbacks and the receiver of the multi-choice tag dialog result. The tab-selection and click
 * callbacks it implements have empty bodies.
 */
public class NoteEditActivity extends BaseNoteEditActivity implements View.OnFocusChangeListener, ImportAttachmentAsyncTask.ProcessListener,
        TextWatcher, TagDialogFragmentMultiChoice2.TagDialogMultiChoice2FragmentListener, TabLayout.OnTabSelectedListener, View.OnClickListener {

    public static final String TAG = "NoteEditActivity";
    /**
     * Intent extra keys read in onCreate. OPERATION is only consulted when the launching intent is
     * not an ACTION_SEND share, and it selects ADD_NOTE or EDIT_NOTE.
     */
    public static final String OPERATION = "operation";
    public static final String NOTE_ID = "note_id";
    public static final String TREE_ID = "tree_id";
    public static final String PARENT_ID = "parent_id";
    /**
     * Optional query, read only on the EDIT_NOTE path. When present, onPrepareOptionsMenu posts
     * applySearchQuery, which opens the search view on the first sheet containing the text.
     */
    public static final String SEARCH_STRING = "search_string";

    public static final int ADD_NOTE = 0;
    public static final int EDIT_NOTE = 1;

    /**
     * Request code shared by the import_file menu action and onRequestPermissionsResult, which
     * opens the file chooser once the first requested permission is granted.
     */
    public static final int PERMISSIONS_REQUEST_READ_WRITE_EXTERNAL = 101;
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL = 102;

    /**
     * Word-joining limit for generated titles. A word is appended while the current title length
     * plus the word length is at most 25; the joining space is not counted, so a title can reach
     * 26 characters, and a long first word is never cut.
     */
    public static final int MAX_LENGTH_AUTO_TITLE = 25;

    public static final long DELAY = 800L;

    /**
     * ADD_NOTE or EDIT_NOTE. It chooses the window title, whether saveNote inserts or updates the
     * note, whether the creation time is stamped, and how an empty note is treated on save.
     */
    private int operation;
    private DBNotesHelper notesHelper;
    private TreeRepository treeRepository;
    private NoteRepository noteRepository;
    private ViewGroup rootLayout;
    private HorizontalRTToolbar rtToolbar;
    /**
     * Owns the rich-text editors and the formatting toolbar. It is created with savedInstanceState
     * so it can restore its own state, and it is told in onDestroy whether the activity is
     * finishing.
     */
    RTManager rtManager;

    /**
     * Set by any edit of sheet text or title. It makes onPause write a draft and makes back
     * perform a save. It is cleared only by a non-draft save or by discardChanges.
     */
    private boolean unsavedChanges;
    /**
     * Set by structural edits (sheets, tags, attachments) and by saveNote whenever it writes note
     * rows. It is cleared again at the end of a non-draft save, and it feeds the activity result
     * and rtManager.onDestroy.
     */
    private boolean changed;
    /**
     * Becomes true once a non-draft save has written changes. finish relies on it to keep the
     * result RESULT_OK after changed has been cleared.
     */
    private boolean saved;
    private Note note;
    private List<Attachment> attachments;
    /**
     * Sheet whose tab opened the context menu. It is set in onCreateContextMenu and read by
     * onContextItemSelected.
     */
    private Sheet contextSheet;

    private SQLiteBaseObjectRepository<Media> mediaRepository;
    private EditText titleEdit;
    /**
     * True once an import has added attachments, and false again when the last attachment is
     * removed. It lets a note with attachments but no title or text still be saved, with "***" as
     * its title.
     */
    private boolean hasAttachments;

    /**
     * Stored sheets the user removed without pressing undo. A non-empty list alone makes saveNote
     * treat the sheets as changed, and saveNote deletes every entry from the database.
     */
    private ArrayList<Sheet> sheetsToDelete;
    /**
     * Each page's editor carries its page position as view tag, which is why
     * pager.findViewWithTag(pager.getCurrentItem()) is cast to RTEditText throughout the search
     * code.
     */
    ViewPager pager;
    private SheetsPagerAdapter pagerAdapter;
    private TabLayout tabLayout;
    private SheetRepository sheetRepository;
    private AppBarLayout appBarLayout;
    /**
     * Baseline clones used by saveNote, through Sheet.equals, to find changed sheets, and by
     * discardChanges to restore text. Keys are sheet ids; a sheet without an id is keyed by minus
     * its index, so the first sheet of a new note uses key 0.
     */
    private LongSparseArray<Sheet> savedSheets;

    /**
     * Media rows loaded from mediaRepository. They are handed to each SheetsPagerAdapter, and
     * shareNote scans them for images belonging to each sheet.
     */
    private List<Media> mediaList;

    /**
     * Stays null until the first onPrepareOptionsMenu. That null check makes the menu setup run
     * once, and the handlers that toggle items dereference it afterwards.
     */
    private Menu optionsMenu;
    private boolean shouldSend;

    /**
     * The live tag list. The same object is passed to every SheetsPagerAdapter built here, and
     * after setup it is only changed in place (clear then addAll, remove, setValue) so the adapter
     * and the activity keep seeing the same list.
     */
    private List<Tag> currentTags;
    /**
     * Copy of the tags as of the last save. discardChanges copies it back into currentTags.
     */
    private List<Tag> savedTags;

    /**
     * Page to select in onResume. A value of -1, set when a stored note is opened, means "look up
     * the note's current sheet id instead". onPause records the visible page here.
     */
    private int pagerPosition;

    /**
     * Raised after a restore from RetainedState. The title watcher then skips marking
     * unsavedChanges exactly once and lowers the flag on that call.
     */
    private boolean suppressTextChange = false;
    private String searchQuery;
    /**
     * Index into searchMatches of the highlighted match. At -1 the first "next" step lands on
     * match 0, and "previous" does nothing until the index is above 0.
     */
    int searchIndex = -1;
    private TagRepository tagRepository;
    private float fontScale;
    /**
     * Filled by rtManager.onSearch. Its entries are used as line numbers of the editor's Layout
     * when scrolling to a match.
     */
    List<Integer> searchMatches;
    private AttachmentRepository<Attachment> attachmentRepository;
    private SQLiteRepository<DeletedCloudFile> deletedCloudFileRepository;
    private SQLiteBaseObjectRepository<AttachmentRef> attachmentRefRepository;
    /**
     * Static progress dialog shared by the DownloadAttachmentTask callbacks. It is created in
     * onPreExecute and dismissed and nulled when the task completes or is cancelled.
     */
    private static ProgressDialog downloadDialog;

    Handler handler;

    /**
     * Watches the title field only. It is added in onStart and removed in onStop, so the setText
     * calls made in onCreate never reach it.
     */
    private TextWatcher titleWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Any title change, typed or programmatic, clears the tag. The sheet watcher keeps
            // regenerating the title only while the tag still equals the current page index, so
            // typing in the title stops auto-titling.
            titleEdit.setTag(null);
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // While suppressTextChange is raised, one change is ignored and the flag is lowered.
            // Otherwise a title edit marks the note as unsaved.
            if (!suppressTextChange) {
                unsavedChanges = true;
            } else {
                suppressTextChange = false;
            }
        }
    };

    /**
     * Sheet editors report here through pagerAdapter.setTextWatcher(this). Any keystroke marks the
     * note dirty so onPause writes a draft.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        unsavedChanges = true;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count) {
        // Collapses the app bar while the user types so more of the sheet stays visible above the
        // keyboard.
        appBarLayout.setExpanded(false);

        //set autoTitle for note
        if (TextUtils.isEmpty(note.getPlainTitle()) && ((TextUtils.isEmpty(titleEdit.getText())) ||
                                                        (titleEdit.getTag() != null && titleEdit.getTag().equals(pager.getCurrentItem())))) {
            // Auto-titling runs only while the stored title is empty and the title field is empty
            // or still holds a title generated from this same page. Example: typing "Buy milk and
            // eggs tomorrow morning" gives "Buy milk and eggs tomorrow". "tomorrow" fits because
            // 17 + 8 = 25, and "morning" stops the loop because 26 + 7 > 25.
            String noteText = String.valueOf(text);
            String[] textWords = noteText.replace("\n", " ").split(" ");
            // When the text consists only of spaces or line breaks, split yields no elements and
            // the title is left untouched.
            if (textWords.length > 0) {
                String autoTitle = textWords[0];

                for (int wordIndex = 1; wordIndex < textWords.length; ++wordIndex) {
                    String word = textWords[wordIndex];
                    if (autoTitle.length() + word.length() <= MAX_LENGTH_AUTO_TITLE) {
                        autoTitle += " " + word;
                    } else {
                        break;
                    }
                }
                // setText fires the title watcher, which clears the tag. Setting the tag
                // afterwards re-links the title to this page, so the next keystroke in the same
                // sheet can refresh it.
                titleEdit.setText(autoTitle);
                titleEdit.setTag(pager.getCurrentItem());
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so the inflated views pick
        // it up.
        setTheme(ThemeManager.getNoActionBarThemeRes());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notes_activity_edit);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        String action;
        String mime;
        String sheetText = "";
        Intent intent = getIntent();
        action = intent.getAction();
        mime = intent.getType();
        Bundle extras = intent.getExtras();

        // Set when a shared image was stored successfully. For a new note its negation is passed
        // to SheetsPagerAdapter.
        boolean isPhotoImported = false;

        notesHelper = DBNotesHelper.getInstance(this);
        treeRepository = notesHelper.getTreeRepository();
        noteRepository = notesHelper.getNoteRepository();
        sheetRepository = notesHelper.getSheetRepository();
        mediaRepository = notesHelper.getAttachmentRepository();
        DBEpimHelper attachmentDB = DBEpimHelper.getInstance(this);
        attachmentRepository = attachmentDB.getAttachmentRepository();
        deletedCloudFileRepository = attachmentDB.getDeletedCloudFileRepository();
        attachmentRefRepository = attachmentDB.getAttachmentRefRepository();
        tagRepository = DBEpimHelper.getInstance(this).getTagRepository();

        handler = new Handler();

        // Shared plain text becomes the first sheet's text. A shared image is copied through
        // FileManager and embedded as an img tag with scale 70 and rotate 0, the same
        // src/scale/rotate order that saveNote's second pattern parses. If copying fails the sheet
        // stays empty. Another shared MIME type leaves operation at its default 0, which equals
        // ADD_NOTE.
        if (Intent.ACTION_SEND.equals(action) && mime != null) {
            if ("text/plain".equals(mime)) {
                operation = ADD_NOTE;
                sheetText = checkStringNonNull(intent.getStringExtra(Intent.EXTRA_TEXT));
            } else if (mime.startsWith("image/")) {
                operation = ADD_NOTE;
                Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);

                if (uri != null) {
                    String newSheetImagePath;
                    try {
                        newSheetImagePath = new File(FileManager.createNoteSheetImage(this, uri)).getAbsolutePath();
                        sheetText += "<font style=\"font-size:11pt\">" +
                                     "<img src=\"" + newSheetImagePath + "\" scale=\"70\" rotate=\"0\">" +
                                     "</font>";
                        isPhotoImported = true;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            // A launch that is not a share must carry extras. Bundle.getInt returns 0 (ADD_NOTE)
            // when OPERATION is missing.
            operation = extras.getInt(OPERATION);
        }

        if (operation == ADD_NOTE) {
            setTitle(R.string.create_note);
        } else {
            setTitle(R.string.edit_note);
        }

        notesHelper = DBNotesHelper.getInstance(this);
        treeRepository = notesHelper.getTreeRepository();
        noteRepository = notesHelper.getNoteRepository();
        sheetRepository = notesHelper.getSheetRepository();
        mediaRepository = notesHelper.getAttachmentRepository();

        tabLayout = findViewById(R.id.tab_layout);
        appBarLayout = findViewById(R.id.appbar);
        titleEdit = findViewById(R.id.title);
        pager = findViewById(R.id.note_sheet_pager);

        // Zero is the start page for new and restored notes. The stored-note path below replaces
        // it with -1.
        pagerPosition = 0;

        // Stored so that a later rotation can tell whether the system font scale changed. If it
        // did, the sheets are re-read from the database instead of reusing the retained ones.
        fontScale = getResources().getConfiguration().fontScale;

        // The editor API is assembled from a proxy bound to this activity and the notes media
        // factory. The RTManager built on it is then bound to the toolbar below.
        RTApi rtApi = new RTApi(this, new RTProxyImpl(this), new NoteMediaFactoryImpl(this, true));

        rtManager = new RTManager(rtApi, savedInstanceState);
        rootLayout = findViewById(R.id.root_view);
        // The colour, format and "more" toolbar items are hidden, so only the remaining toolbar
        // buttons are offered.
        rootLayout.findViewById(R.id.rte_color_item).setVisibility(View.GONE);
        rootLayout.findViewById(R.id.rte_format_item).setVisibility(View.GONE);
        rootLayout.findViewById(R.id.rte_more_item).setVisibility(View.GONE);

        rtToolbar = findViewById(R.id.rte_toolbar);
        if (rtToolbar != null) {
            rtManager.registerToolbar(rootLayout, rtToolbar);
        }
        // Gallery and camera buttons go through the permission checks in onGalleryClickChecked and
        // onCameraClickChecked. The toolbar's own handler runs only when checkPermissions returns
        // false.
        rootLayout.findViewById(R.id.rte_gallery_item).setOnClickListener(this::onGalleryClickChecked);
        rootLayout.findViewById(R.id.rte_camera_item).setOnClickListener(this::onCameraClickChecked);

        // Non-null only when the activity is being recreated after a configuration change. It
        // holds the object returned by onRetainCustomNonConfigurationInstance.
        RetainedState state = (RetainedState) getLastCustomNonConfigurationInstance();

        if (state != null) {
            // restore state on rotation
            this.note = state.note;
            mediaList = state.mediaList;

            titleEdit.setText(state.title);
            sheetsToDelete = state.sheetsForDeleting;
            currentTags = state.tagList;

            // After a font-scale change, sheets come fresh from the database ordered by
            // indexfield. A placeholder sheet is added when the note has none, and the baseline is
            // rebuilt the same way as on first open.
            if (getResources().getConfiguration().fontScale != state.fontScale) {
                List<Sheet> sheetList;

                sheetList = sheetRepository.get("indexfield ASC", new SheetByNoteId(note.getId()));
                boolean isEmpty = sheetList.size() == 0;
                if (isEmpty) {
                    Sheet sheet = new Sheet(null, null);
                    sheet.setTitle(getString(R.string.sheet_default_title, 1));
                    sheetList.add(sheet);
                }
                pagerAdapter = new SheetsPagerAdapter(this, sheetList, R.layout.notes_sheet_edit, rtManager, mediaList, false, tagRepository, currentTags);

                if (!isEmpty) {
                    this.savedSheets = new LongSparseArray<>(sheetList.size());
                    for (Sheet sheet : sheetList) {
                        Sheet savedSheet = sheet.clone();
                        // For a draft, earlier draft saves have already written the unconfirmed
                        // text into the main columns. The baseline therefore takes the undo
                        // columns, which hold the text as of the last non-draft save.
                        if (note.isDraft()) {
                            savedSheet.setPlainText(checkStringNonNull(sheet.getUndoPlainText()));
                            savedSheet.setCodedText(checkStringNonNull(sheet.getUndoCodedText()));
                        }
                        this.savedSheets.put(sheet.getId(), savedSheet);
                    }
                } else {
                    // The placeholder has no id. Its index is presumably 0, and discardChanges
                    // looks it up as key -1 × index, which gives 0.
                    this.savedSheets = new LongSparseArray<>(1);
                    this.savedSheets.put(0, sheetList.get(0).clone());
                }
            } else {
                // Same font scale: the retained note's in-memory sheets, already refreshed from
                // the editors by collectSheetsState, are reused together with the retained
                // baseline.
                pagerAdapter = new SheetsPagerAdapter(this, note.getSheets(), R.layout.notes_sheet_edit, rtManager, mediaList, false, tagRepository, currentTags);
                pagerAdapter.setRTManager(rtManager);

                titleEdit.setText(state.title);
                sheetsToDelete = state.sheetsForDeleting;
                this.savedSheets = state.sheetsCopy;
            }

            savedTags = state.tagListCopy;

            changed = state.changed;
            saved = state.changeSaved;
            unsavedChanges = state.textChanged;
            // The restored title will not trigger the watcher here, but the next title change is
            // ignored once (see titleWatcher).
            suppressTextChange = true;

            hasAttachments = state.haveAttachment;
            attachments = state.attachmentList;
        } else {
            mediaList = mediaRepository.get();
            if (operation == ADD_NOTE) {
                // The tree comes from the TREE_ID extra, otherwise from the position stored in the
                // "notes_preference" preferences. A stored position past the end falls back to the
                // first tree; with three trees and position 5, tree 0 is used. At least one tree
                // must exist.
                long treeId = -1;
                if (extras != null) {
                    treeId = extras.getLong(TREE_ID, -1);
                }
                if (treeId < 0) {
                    int treePosition = getSharedPreferences("notes_preference", Context.MODE_PRIVATE).getInt("nt_pref_key_current_tree", 0);
                    if (treePosition >= treeRepository.get().size()) {
                        treeId = treeRepository.get().get(0).getId();
                    } else {
                        treeId = treeRepository.get().get(treePosition).getId();
                    }
                }
                note = new Note(null, null);
                note.setTreeId(treeId);

                long parentId = 0;
                if (extras != null) {
                    parentId = extras.getLong(PARENT_ID, 0);
                }
                note.setParentId(parentId);

                List<Sheet> sheetList = new ArrayList<>();
                Sheet sheet = new Sheet(null, null);

                sheet.setTitle(getString(R.string.sheet_default_title, 1));
                sheetList.add(sheet);

                // Shared text is normalised to HTML: trimmed, carriage returns dropped and line
                // feeds turned into br tags. Example: " a\r\nb " becomes "a<br/>b". The plain text
                // is then derived from that HTML.
                sheetText = sheetText.trim().replace("\r", "").replace("\n", "<br/>");
                sheet.setPlainText(ConverterHtmlToText.convert(sheetText));
                sheet.setCodedText(sheetText);

                currentTags = new ArrayList<>();
                savedTags = new ArrayList<>();

                pagerAdapter = new SheetsPagerAdapter(this, sheetList, R.layout.notes_sheet_edit, rtManager, mediaList, !isPhotoImported, tagRepository, currentTags);
                // The single unsaved sheet is recorded under key 0, matching discardChanges'
                // lookup of -1 × index for a sheet without id.
                this.savedSheets = new LongSparseArray<>(1);
                this.savedSheets.put(0, sheetList.get(0).clone());

                attachments = new ArrayList<>();
            } else {
                long noteId = extras.getLong(NOTE_ID);
                note = noteRepository.get(noteId);
                List<Sheet> sheetList;
                try {
                    // If the full read throws, the read is retried with an explicit column list
                    // that omits the coded-text column.
                    sheetList = sheetRepository.get("indexfield ASC", new SheetByNoteId(noteId));
                } catch (Exception e) {
                    // fall back to a projection without the coded text
                    sheetList = sheetRepository.get("indexfield ASC", "_id, global_id, updated, title, indexfield, plaintext", new SheetByNoteId(noteId));
                }
                boolean isEmpty = sheetList.size() == 0;
                if (isEmpty) {
                    Sheet sheet = new Sheet(null, null);
                    sheet.setTitle(getString(R.string.sheet_default_title, 1));
                    sheetList.add(sheet);
                }

                // The tags linked to this note are loaded once. savedTags gets its own list so
                // that later in-place edits of currentTags leave it unchanged.
                currentTags = tagRepository.getTagByRefObjectId(note.getId(), TagRef.NOTES);
                savedTags = new ArrayList<>(currentTags);


                if (!isEmpty) {
                    // If any loaded sheet lacks an id, the list is read again with the narrower
                    // column list.
                    boolean isNullIdPresent = false;
                    for (Sheet sheet: sheetList) {
                        if (sheet.getId() == null) {
                            isNullIdPresent = true;
                            break;
                        }
                    }

                    if (isNullIdPresent) {
                        // reload without the coded text
                        sheetList = sheetRepository.get("indexfield ASC", "_id, global_id, updated, title, indexfield, plaintext", new SheetByNoteId(noteId));
                    }
                }

                pagerAdapter = new SheetsPagerAdapter(this, sheetList, R.layout.notes_sheet_edit, rtManager, mediaList, false, tagRepository, currentTags);

                // The baseline is keyed by the database id of each sheet. For drafts the texts are
                // swapped for the undo copies, as in the restore branch.
                if (!isEmpty) {
                    this.savedSheets = new LongSparseArray<>(sheetList.size());
                    for (Sheet sheet : sheetList) {
                        Sheet savedSheet = sheet.clone();
                        if (note.isDraft()) {
                            savedSheet.setPlainText(checkStringNonNull(sheet.getUndoPlainText()));
                            savedSheet.setCodedText(checkStringNonNull(sheet.getUndoCodedText()));
                        }
                        this.savedSheets.put(sheet.getId(), savedSheet);
                    }
                } else {
                    this.savedSheets = new LongSparseArray<>(1);
                    this.savedSheets.put(0, sheetList.get(0).clone());
                }

                // -1 defers page selection to onResume, which selects the sheet stored as the
                // note's current sheet.
                pagerPosition = -1;

                // Attachments are linked through reference rows keyed by the note's global id.
                // Their attachment ids are collected and then loaded in one repository call.
                List<AttachmentRef> attachmentRefs = attachmentRefRepository.get(new AttachmentRefByObjectGlobalId(note.getGlobalId()));
                if (attachmentRefs.size() > 0) {
                    List<Long> attachmentIds = new ArrayList<>();
                    for (AttachmentRef attachmentRef: attachmentRefs) {
                        attachmentIds.add(attachmentRef.getAttachmentId());
                    }

                    attachments = attachmentRepository.get(attachmentIds);
                } else {
                    attachments = new ArrayList<>();
                }
                searchQuery = extras.getString(SEARCH_STRING, null);
            }

            // The watcher is attached only in onStart, so filling the stored title here does not
            // mark the note as unsaved.
            titleEdit.setText(note.getPlainTitle());

            // With a title already present, focus is parked on the description view and the layout
            // holding the rich-text toolbar is hidden. An untitled note instead opens with the
            // soft keyboard visible.
            if (note.getPlainTitle() != null && note.getPlainTitle().length() > 0) {
                findViewById(R.id.description).requestFocus();
                rootLayout.setVisibility(View.GONE);
            } else {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            }

            sheetsToDelete = new ArrayList<>();

            changed = false;
            unsavedChanges = false;
            saved = false;

            hasAttachments = false;
        }

        // Up to 100 pages on each side stay created. saveNote, collectSheetsState and the sync
        // loops read each sheet's text from its editor in mRTEditTextList, and saveNote uses an
        // empty string for a sheet whose editor is absent.
        pager.setOffscreenPageLimit(100);
        pager.setAdapter(pagerAdapter);
        pagerAdapter.setTextWatcher(this);

        pager.setCurrentItem(0);

        searchMatches = new ArrayList<>();

        if (operation == ADD_NOTE) {
            // Focus is requested after layout has run, so the editor of the first page exists when
            // it is asked to take focus.
            pager.post(this::focusPager);
        }

        // Give the TabLayout the ViewPager
        tabLayout.setupWithViewPager(pager);

        // Must follow setupWithViewPager, because that call creates the tab views that are being
        // registered.
        registerTabContextMenu();

        setPagerChangeListener();

        updateAttachmentView();
    }

    private void focusPager() {
        pager.requestFocus();
    }

    /**
     * The TabLayout's first child is the strip holding one view per tab, and each tab view is
     * registered for a context menu. Tabs are recreated whenever the pager is rebound, so
     * setupPager and the done and edit actions call this again.
     */
    private void registerTabContextMenu() {
        if (tabLayout != null) {
            LinearLayout tabStrip = (LinearLayout) tabLayout.getChildAt(0);
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                registerForContextMenu(tabStrip.getChildAt(i));
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // In read-only mode no items are added. Delete and change order appear only when more than
        // one sheet exists. The long-pressed tab is located by identity among the strip's
        // children, and that index picks both the header title and contextSheet.
        if (!pagerAdapter.mReadOnly) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.notes_pager_context_menu, menu);
            boolean showContextMenuChoices = pager.getAdapter().getCount() > 1;
            menu.findItem(R.id.notes_mi_delete_sheet).setVisible(showContextMenuChoices);
            menu.findItem(R.id.notes_mi_change_order).setVisible(showContextMenuChoices);

            int selectedSheet = 0;
            LinearLayout tabStrip = (LinearLayout) tabLayout.getChildAt(0);
            for (; selectedSheet < tabStrip.getChildCount(); selectedSheet++) {
                if (v == tabStrip.getChildAt(selectedSheet)) {
                    break;
                }
            }
            menu.setHeaderTitle(pagerAdapter.getPageTitle(selectedSheet));
            contextSheet = getSheets().get(selectedSheet);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Handled here only when the item carries no menu info and a tab's sheet was recorded;
        // other items go to the base class.
        if (item.getMenuInfo() == null && contextSheet != null) {
            if (item.getItemId() == R.id.notes_mi_rename_sheet) {
                showRenameDialog(contextSheet);
            } else if (item.getItemId() == R.id.notes_mi_add_sheet) {
                showAddSheetDialog();
            } else if (item.getItemId() == R.id.notes_mi_change_order) {
                showChangeOrderDialog();
            } else if (item.getItemId() == R.id.notes_mi_delete_sheet) {
                deleteSheet(contextSheet);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.notes_edit_menu, menu);
        // The layout holding the match and up buttons is inserted into the search view's first
        // child.
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.search));
        LinearLayout lay = (LinearLayout) searchView.getChildAt(0);
        lay.addView(getLayoutInflater().inflate(R.layout.notes_search_item, searchView, false));

        // While search is open, the tag item is hidden, done and edit move to the overflow and
        // searchIndex resets. The visible editor also gets 60 dp of extra bottom padding, which is
        // removed again on collapse. At density 2.0 that is ceil(120.0) = 120 px.
        searchView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
                menu.findItem(R.id.tag).setVisible(false);
                menu.findItem(R.id.done).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                menu.findItem(R.id.edit).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

                searchIndex = -1;

                int offset = (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics()));

                RTEditText editText = pager.findViewWithTag(pager.getCurrentItem());
                editText.setPadding(editText.getPaddingLeft(),
                        editText.getPaddingTop(),
                        editText.getPaddingRight(),
                        editText.getPaddingBottom() + offset);
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                // Search is shown only when done is hidden, and tag only when done is visible, so
                // each returns to the state that matches edit or view mode.
                menu.findItem(R.id.search).setVisible(!menu.findItem(R.id.done).isVisible());
                menu.findItem(R.id.tag).setVisible(menu.findItem(R.id.done).isVisible());
                menu.findItem(R.id.done).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                menu.findItem(R.id.edit).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

                int offset = (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics()));

                RTEditText editText = pager.findViewWithTag(pager.getCurrentItem());
                editText.setPadding(editText.getPaddingLeft(),
                        editText.getPaddingTop(),
                        editText.getPaddingRight(),
                        editText.getPaddingBottom() - offset);
            }
        });

        // The match button steps to the next match and the up button to the previous one. Both
        // read the query from this SearchView.
        lay.findViewById(R.id.match).setOnClickListener(view -> onSearchNextClick(searchView, view));
        lay.findViewById(com.github.clans.fab.R.id.up).setOnClickListener(view -> findPreviousMatch(searchView, view));

        // Query changes are handled by SearchQueryListener, which receives this activity, the
        // search view and the menu.
        searchView.setOnQueryTextListener(new SearchQueryListener(this, searchView, menu));
        super.onCreateOptionsMenu(menu);

        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Listeners are attached in onStart and detached in onStop, so the adapter and title field
        // do not call back into a stopped activity. In read-only mode, tapping the title does not
        // raise the keyboard.
        pagerAdapter.setOnFocusChangeListener(this);
        pagerAdapter.setTextWatcher(this);
        pagerAdapter.setOnTagSearchClickListener(view -> showTagDialog(view));
        titleEdit.setOnFocusChangeListener(this);
        titleEdit.addTextChangedListener(titleWatcher);
        titleEdit.setOnClickListener(this);

        if (pagerAdapter.mReadOnly) {
            titleEdit.setShowSoftInputOnFocus(false);
        }
    }

    @Override
    public void onStartImportAttachment() {
    }

    @Override
    protected void onStop() {
        // Listeners are detached before the current page's sheet id is stored through
        // updateCurrentSheet. A new sheet or an unsaved note has no id yet and is skipped.
        pagerAdapter.setOnFocusChangeListener(null);
        pagerAdapter.setOnTagSearchClickListener(null);
        pagerAdapter.setTextWatcher(null);
        titleEdit.setOnFocusChangeListener(null);
        titleEdit.removeTextChangedListener(titleWatcher);
        List<Sheet> sheets = getSheets();
        if (sheets.size() > 0) {
            Long currentSheetId = sheets.get(pager.getCurrentItem()).getId();
            if (currentSheetId != null && note.getId() != null) {
                noteRepository.updateCurrentSheet(note, currentSheetId);
            }
        }
        super.onStop();
    }

    @Override
    protected void onPause() {
        // Import callbacks are detached while paused and re-attached in onResume. The visible page
        // is remembered, the editor text is copied into the sheets, and a dirty note is written as
        // a draft without a toast and without touching the undo columns.
        ImportAttachmentAsyncTask.getInstance(this).onDetach();
        pagerPosition = pager.getCurrentItem();
        collectSheetsState();
        if (unsavedChanges) {
            saveNote(true, false);
            updateWidgets();
        }
        super.onPause();
    }

    /**
     * Copies each editor's plain and HTML text into its Sheet, skipping sheets without a created
     * editor, editors not using rich-text formatting, and read-only mode. It then records the
     * visible sheet's id on the note and hands the live list to note.setSheets.
     */
    private void collectSheetsState() {
        List<Sheet> sheets = getSheets();

        for (int i = 0; i < sheets.size(); ++i) {
            Sheet sheet = sheets.get(i);
            RTEditText rtEditText = pagerAdapter.mRTEditTextList.get(sheet.getGlobalId());
            if (rtEditText != null && rtEditText.usesRTFormatting() && !pagerAdapter.mReadOnly) {
                sheet.setPlainText(rtEditText.getText(RTFormat.PLAIN_TEXT, true));
                sheet.setCodedText(rtEditText.getText(RTFormat.HTML, true));
            }
        }

        if (getSheets().size() > 0) {
            Sheet currentSheet = getSheets().get(pager.getCurrentItem());
            Long currentSheetId = currentSheet.getId();
            if (currentSheetId != null && note.getId() != null) {
                note.setCurrentSheetId(currentSheetId);
            }
        }

        note.setSheets(sheets);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ImportAttachmentAsyncTask.getInstance(this).onAttach(this, this);

        // indexOfSheetId returns 0 when the stored sheet is not among the sheets, so the first
        // page is the fallback.
        if (pagerPosition < 0) {
            pagerPosition = indexOfSheetId(note.getCurrentSheetId());
        }
        pager.setCurrentItem(pagerPosition);
    }

    @Override
    public void onDestroy() {
        // When the activity is finishing, rtManager is told whether anything was saved or changed.
        // During a configuration change the media are kept, since the editing session continues in
        // the new instance.
        if (isFinishing()) {
            rtManager.onDestroy(changed || saved);
        } else {
            rtManager.onDestroyKeepMedia();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Detects tag edits by comparing the database links with currentTags, first by count and
        // then by value. Example: database {work, home} against current {work, travel} has equal
        // counts, but "home" is not found, so changed becomes true. For a note without id, any tag
        // counts as a change.
        if (note.getId() != null) {
            List<Tag> tagsFromDb = tagRepository.getTagByRefObjectId(note.getId(), TagRef.NOTES);

            if (tagsFromDb.size() != currentTags.size()) {
                changed = true;
            } else {
                outerloop:
                for (Tag tagFromDb : tagsFromDb) {
                    boolean tagIsFound = false;
                    for (Tag currentTag : currentTags) {
                        if (tagFromDb.getValue().equals(currentTag.getValue())) {
                            tagIsFound = true;
                        }
                    }
                    if (!tagIsFound) {
                        changed = true;
                        break outerloop;
                    }
                }
            }

        } else {
            if (currentTags.size() > 0) {
                changed = true;
            }
        }

        // If saveNote refuses (stored note with no title and no text), the activity stays open. An
        // empty new note saves nothing but returns true, so the activity closes.
        if (unsavedChanges || changed || hasAttachments) {
            if (saveNote(false, false)) {
                optionsMenu.findItem(R.id.done).setVisible(false);
                updateWidgets();
                hideKeyboard();
                finish();
            }
        } else {
            hideKeyboard();
            finish();
        }
    }

    @Override
    public void finish() {
        // RESULT_OK is reported if anything was saved, changed or attached during the session.
        setResult(saved || changed || hasAttachments ? RESULT_OK : RESULT_CANCELED);
        super.finish();
    }

    @Override
    protected void onGalleryClick() {
        // A programmatic click on the toolbar button runs through onGalleryClickChecked, so the
        // permission check also applies here.
        rootLayout.findViewById(R.id.rte_gallery_item).callOnClick();
    }

    private void onGalleryClickChecked(View view) {
        if (!checkPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_GALLERY)) {
            rtToolbar.onClick(view);
        }
    }

    @Override
    protected void onCameraClick() {
        // Same as onGalleryClick, for the camera button.
        rootLayout.findViewById(R.id.rte_camera_item).callOnClick();
    }

    private void onCameraClickChecked(View view) {
        if (!checkPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_CAMERA)) {
            rtToolbar.onClick(view);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        rtManager.onSaveInstanceState(outState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Editor text is copied into the sheets first, so the retained note carries what is on
        // screen. The retained object holds references to the live lists and the note, not copies.
        collectSheetsState();
        return new RetainedState(note, titleEdit.getText().toString(), sheetsToDelete, savedSheets, changed,
                mediaList, currentTags, hasAttachments, attachments, pagerPosition, saved, savedTags, unsavedChanges, fontScale);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The one-time setup is guarded by the null optionsMenu. In read-only mode every editing
        // item is hidden and only delete remains, for stored notes. A note counts as new when it
        // is being added or is still a draft, and delete and change order need more than one
        // sheet.
        if (optionsMenu == null) {
            boolean showContextMenuChoices = this.pager.getAdapter().getCount() > 1;
            boolean isNew = operation == ADD_NOTE || note.isDraft();

            if (pagerAdapter.mReadOnly) {
                menu.findItem(R.id.add_sheet_menu).setVisible(false);
                menu.findItem(R.id.rename_sheet_menu).setVisible(false);
                menu.findItem(R.id.import_file).setVisible(false);
                menu.findItem(R.id.delete_sheet_menu).setVisible(false);
                menu.findItem(R.id.change_order_sheet_menu).setVisible(false);

                menu.findItem(R.id.done).setVisible(false);
                menu.findItem(R.id.edit).setVisible(false);
                menu.findItem(R.id.search).setVisible(false);
                menu.findItem(R.id.tag).setVisible(false);
                menu.findItem(R.id.action_delete).setVisible(!isNew);
            } else {
                menu.findItem(R.id.delete_sheet_menu).setVisible(showContextMenuChoices);
                menu.findItem(R.id.change_order_sheet_menu).setVisible(showContextMenuChoices);
                menu.findItem(R.id.done).setVisible(isNew);
                menu.findItem(R.id.edit).setVisible(isNew);
                menu.findItem(R.id.search).setVisible(isNew);
                menu.findItem(R.id.tag).setVisible(!isNew);
                menu.findItem(R.id.search).setVisible(!isNew);
                menu.findItem(R.id.action_delete).setVisible(!isNew);
            }
            this.optionsMenu = menu;

            // For a new note, the tag control in the adapter is enabled from the start.
            if (operation == ADD_NOTE) {
                pagerAdapter.setTagsEnable(true);
            }

            // Restore pending search request here, when options menu is ready.
            if (searchQuery != null && !pagerAdapter.mReadOnly) {
                // Posting on the visible editor delays the search until that editor has been laid
                // out.
                RTEditText rtEditText = this.pager.findViewWithTag(this.pager.getCurrentItem());
                rtEditText.post(this::applySearchQuery);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Selects the first sheet whose plain text contains the query, ignoring case. When no sheet
     * matches, the page stays where it was. Either way the search view is then expanded and its
     * text field filled with the query.
     */
    private void applySearchQuery() {
        for (int i = 0; i < getSheets().size(); ++i) {
            String text = getSheets().get(i).getPlainText();
            if (text.toLowerCase().contains(searchQuery.toLowerCase())) {
                pagerPosition = i;
                this.pager.setCurrentItem(i);
                break;
            }
        }

        optionsMenu.findItem(R.id.search).expandActionView();
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(optionsMenu.findItem(R.id.search));
        int searchTextViewId = com.priralor.android.essentialpim.R.id.search_src_text;
        TextView searchTextView = searchView.findViewById(searchTextViewId);
        searchTextView.setText(searchQuery);
        searchView.requestFocusFromTouch();
    }

    /**
     * Suggestion adapter for tags. Each row shows the "value" column in a one-line dropdown item,
     * and the same column is the string inserted when a row is chosen.
     */
    public static class TagCursorAdapter extends CursorAdapter {
        private TagRepository tagRepository;

        public TagCursorAdapter(Context context, Cursor c, boolean autoRequery, TagRepository repository) {
            super(context, c, autoRequery);
            this.tagRepository = repository;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            int tag_value_index = cursor.getColumnIndex("value");
            String value = cursor.getString(tag_value_index);

            ((TextView) view.findViewById(android.R.id.text1)).setText(value);

        }

        @Override
        public CharSequence convertToString(Cursor cursor) {
            int tag_value_index = cursor.getColumnIndex("value");
            return cursor.getString(tag_value_index);

        }


        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            return inflater.inflate(R.layout.simple_dropdown_item_1line, parent, false);
        }

        @Override
        public Cursor runQueryOnBackgroundThread(CharSequence constraint) {

            // Queries go to tagRepository.findTag with the typed text. A null constraint yields no
            // cursor.
            if (constraint != null) {
                String incomingText = constraint.toString();

                return tagRepository.findTag(incomingText);
            }
            return null;
        }
    }

    /**
     * Carries the editing session across a configuration change. Every field is a reference handed
     * over from the old instance, so the new instance continues with the very same note, lists and
     * flags.
     */
    private class RetainedState {
        Note note;
        String title;
        ArrayList<Sheet> sheetsForDeleting;
        LongSparseArray<Sheet> sheetsCopy;
        boolean changed;
        List<Media> mediaList;
        List<Tag> tagList;
        List<Tag> tagListCopy;
        boolean haveAttachment;
        List<Attachment> attachmentList;
        int pagerItem;
        boolean changeSaved;
        boolean textChanged;
        float fontScale;

        public RetainedState(Note note, String title, ArrayList<Sheet> sheetsForDeleting, LongSparseArray<Sheet> sheetsCopy,
                      boolean changed, List<Media> mediaList, List<Tag> tagList, boolean haveAttachment,
                      List<Attachment> attachmentList, int pagerItem, boolean changeSaved, List<Tag> copyTagList,
                      boolean textChanged, float fontScale) {
            this.note = note;
            this.title = title;
            this.sheetsForDeleting = sheetsForDeleting;
            this.sheetsCopy = sheetsCopy;
            this.changed = changed;
            this.mediaList = mediaList;
            this.tagList = tagList;
            this.tagListCopy = copyTagList;
            this.haveAttachment = haveAttachment;
            this.attachmentList = attachmentList;
            this.pagerItem = pagerItem;
            this.changeSaved = changeSaved;
            this.textChanged = textChanged;
            this.fontScale = fontScale;
        }
    }

    /**
     * Runs the search again with the current index so the highlight moves, then scrolls so that
     * the top of the match's line is at the top of the view.
     */
    private void scrollToMatch(SearchView searchView, RTEditText rtEditText, CustomNestedScrollView scrollView, Layout layout) {
        String query = searchView.getQuery().toString();
        rtManager.onSearch(query, searchMatches, rtEditText, searchIndex);
        scrollView.scrollTo(0, layout.getLineTop(searchMatches.get(searchIndex)));
    }

    private void onSearchNextClick(SearchView searchView, View view) {
        findNextMatch(searchView);
    }

    final void findNextMatch(SearchView searchView) {
        RTEditText rtEditText = pager.findViewWithTag(pager.getCurrentItem());

        Layout layout = rtEditText.getLayout();
        View parentView = rtEditText;
        while (!(parentView instanceof CustomNestedScrollView)) {
            parentView = (View) parentView.getParent();
        }
        CustomNestedScrollView scrollView = (CustomNestedScrollView) parentView;

        // Before stepping, focus is moved to the description view, the keyboard is hidden and
        // pending scrolling is cancelled. The scroll itself is posted to run after these changes.
        if (searchIndex < searchMatches.size() - 1) {
            findViewById(R.id.description).requestFocus();
            hideCurrentFocusKeyboard();
            searchIndex++;
            scrollView.cancelScroll();
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    String query = searchView.getQuery().toString().toLowerCase();
                    rtManager.onSearch(query, searchMatches, rtEditText, searchIndex);
                    if (layout.getLineCount() - 1 == searchMatches.get(searchIndex)) {
                        scrollView.scrollTo(0, layout.getLineTop(searchMatches.get(searchIndex)) + 100);
                    } else {
                        scrollView.scrollTo(0, layout.getLineTop(searchMatches.get(searchIndex)));
                    }
                }
            });
        }
    }

    private void findPreviousMatch(SearchView searchView, View view) {
        RTEditText rtEditText = pager.findViewWithTag(pager.getCurrentItem());
        Layout layout = rtEditText.getLayout();
        View parentView = rtEditText;
        while (!(parentView instanceof CustomNestedScrollView)) {
            parentView = (View) parentView.getParent();
        }
        CustomNestedScrollView scrollView = (CustomNestedScrollView) parentView;

        // Mirrors findNextMatch but steps back, and only while the index is above 0. The posted
        // scroll is done by scrollToMatch.
        if (searchIndex > 0) {
            findViewById(R.id.description).requestFocus();
            hideCurrentFocusKeyboard();
            searchIndex--;
            scrollView.cancelScroll();
            scrollView.post(() -> scrollToMatch(searchView, rtEditText, scrollView, layout));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // user has clicked 'back'. Sync & save text content to db
                hideKeyboard();
                onBackPressed();
                return true;
            case R.id.add_sheet_menu:
                showAddSheetDialog();
                return true;
            case R.id.import_file:
                // Below Android 10 both storage permissions are required before the file chooser
                // opens. A rationale snackbar is shown when the system asks for one, and otherwise
                // the permissions are requested directly. From Android 10 on, the chooser opens
                // straight away.
                if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) &&
                    ((ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) ||
                    (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED))) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        showExternalStorageExplanation(PERMISSIONS_REQUEST_READ_WRITE_EXTERNAL);
                    } else {
                        ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE,
                                                                              Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_READ_WRITE_EXTERNAL);
                    }
                } else {
                    ImportAttachmentAsyncTask.startFileChooserActivity(this);
                }
                return true;
            case R.id.change_order_sheet_menu:
                showChangeOrderDialog();
                return true;
            case R.id.action_delete:
                showDeleteNoteDialog();
                return true;
            case R.id.delete_sheet_menu:
                deleteSheet(getSheets().get(pager.getCurrentItem()));
                return true;
            case R.id.done:
                // user has clicked 'checkmark'. Sync & save content to db
                if (saveNote(false, false)) {
                    findViewById(R.id.description).requestFocus();
                    optionsMenu.findItem(R.id.done).setVisible(false);
                    optionsMenu.findItem(R.id.edit).setVisible(false);
                    optionsMenu.findItem(R.id.search).setVisible(true);
                    optionsMenu.findItem(R.id.tag).setVisible(false);

                    rtManager.clearUrlSpan();

                    pagerAdapter.updateMediaList(mediaRepository.get());

                    Iterator<Sheet> sheetIterator = getSheets().iterator();

                    while (sheetIterator.hasNext()) {
                        Sheet currentSheet = sheetIterator.next();
                        pagerAdapter.mRTEditTextList.get(currentSheet.getGlobalId()).exitEditMode();
                    }

                    pagerAdapter.setTagsEnable(false);
                    updateWidgets();
                    hideKeyboard();
                    registerTabContextMenu();
                }
                pager.getAdapter().notifyDataSetChanged();
                return true;
            case R.id.rename_sheet_menu:
                showRenameDialog(getSheets().get(pager.getCurrentItem()));
                return true;
            case R.id.edit:
                // discard all changes since last save
                findViewById(R.id.description).requestFocus();
                rtManager.clearUrlSpan();
                // The menu returns to view mode before discardChanges restores the saved title,
                // texts and tags.
                optionsMenu.findItem(R.id.done).setVisible(false);
                optionsMenu.findItem(R.id.edit).setVisible(false);
                optionsMenu.findItem(R.id.search).setVisible(true);
                optionsMenu.findItem(R.id.tag).setVisible(false);
                pagerAdapter.setTagsEnable(false);
                hideKeyboard();
                discardChanges();
                registerTabContextMenu();
                return true;
            case R.id.tag:
                // Opens the search view from the tag item.
                optionsMenu.findItem(R.id.search).setVisible(true);
                optionsMenu.findItem(R.id.search).expandActionView();
                return true;
            case R.id.send:
                // An untouched new note has nothing to share and shows the empty-item toast. Any
                // pending change is first written as a draft. saveNote clears shouldSend when it
                // meets an empty new note, which also ends in the toast. An unchanged stored note
                // is shared without saving.
                shouldSend = true;
                if (!unsavedChanges && !changed && !hasAttachments) {
                    if (operation == ADD_NOTE) {
                        shouldSend = false;
                    }
                } else {
                    saveNote(true, false);
                    updateWidgets();
                }

                if (shouldSend) {
                    shareNote();
                } else {
                    Toast.makeText(this, R.string.toast_empty_item, Toast.LENGTH_SHORT).show();
                }
                return true;
            default:
                return false;
        }
    }

    @Override
    public void showExternalStorageExplanation(final int requestCode) {
        // The indefinite snackbar stays until the user taps OK, which requests both storage
        // permissions with the given code.
        Snackbar.make( getWindow().getDecorView().getRootView(), R.string.settings_read_storage_permission_explanation, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.ok, view -> {
                    requestStoragePermissions(requestCode, view);
                })
                .show();
    }

    private void requestStoragePermissions(int requestCode, View view) {
        // The callback method gets the result of the request.
        ActivityCompat.requestPermissions(this, new String[] {
                                                      Manifest.permission.READ_EXTERNAL_STORAGE,
                                                      Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                          requestCode);
    }

    /**
     * Opens the system details screen for this package, where the user can grant the permissions
     * by hand.
     */
    private void openAppSettings(View view) {
        Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    private void showSettingsSnackbar() {
        Snackbar.make( getWindow().getDecorView().getRootView(), R.string.settings_read_storage_permission_explanation, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.settings, view -> {
                    openAppSettings(view);
                })
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Make sure it's our storage permission request
        if (requestCode == PERMISSIONS_REQUEST_READ_WRITE_EXTERNAL) {
            // Only the first result, for the read permission, is checked. A denial leaves a
            // snackbar pointing to the app settings, and any other request code is passed to the
            // base class.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                ImportAttachmentAsyncTask.startFileChooserActivity(this);
            } else {
                showSettingsSnackbar();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void removeAttachment(final Attachment attachment, final LinearLayout attachmentView, final View view, DialogInterface dialog, int which) {
        // The attachment is trashed through the note repository and its row deleted. A
        // DeletedCloudFile entry records its file name, entity tag and global id under the
        // note-attachment type.
        noteRepository.trashAttachment(attachment);
        attachmentRepository.delete(attachment);
        deletedCloudFileRepository.put(new DeletedCloudFile(null, attachment.getFilename(), attachment.getETag(), String.valueOf(attachment.getGlobalId()), DeletedCloudFile.CLOUD_OBJECT_TYPE_NOTE_ATTACH));

        attachments.remove(attachment);

        // The clicked button sits inside the attachment's row, so the row is the button's parent.
        attachmentView.removeView((View) view.getParent());

        // When the last attachment goes, the panel is hidden and the pager's bottom margin shrinks
        // by the 48 dp that updateAttachmentView added for it.
        if (attachments.size() == 0) {
            findViewById(R.id.al_attachment).setVisibility(View.GONE);
            hasAttachments = false;

            int attachmentHeight = (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics()));

            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) pager.getLayoutParams();
            params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin - attachmentHeight);
            pager.setLayoutParams(params);
        }

        // Only the note's "updated" column is rewritten, with a fresh last-changed time. The
        // activity result later reports the change through changed.
        ContentValues cv = new ContentValues(2);
        note.updateLastChanged();
        cv.put("_id", note.getId());
        cv.put("updated", note.getLastChanged());
        noteRepository.update(cv);

        changed = true;
    }

    /**
     * Copies an attachment into a Downloads folder: the app's external files directory from
     * Android 10 on, otherwise the directory given by EPIMApplication.getExternalStorageDirectory.
     * A file with the same name is overwritten. The result is true only when the channel transfer
     * returns without an exception.
     */
    private class DownloadAttachmentTask extends AsyncTask<Uri, Void, Boolean> {
        private Attachment attachment;

        public DownloadAttachmentTask(Attachment attachment) {
            this.attachment = attachment;
        }

        @Override
        protected Boolean doInBackground(Uri... params) {
            try {
                File downloadDirectory;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    downloadDirectory = new File(getApplicationContext().getExternalFilesDir(null), Environment.DIRECTORY_DOWNLOADS);
                } else {
                    downloadDirectory = new File(EPIMApplication.getExternalStorageDirectory(getApplicationContext()), Environment.DIRECTORY_DOWNLOADS);
                }
                if (!downloadDirectory.exists()) {
                    downloadDirectory.mkdirs();
                }
                // The stream from the content resolver is cast to FileInputStream to obtain a
                // FileChannel, so the URI must resolve to a file-backed stream.
                FileChannel srcChannel = ((FileInputStream) getContentResolver().openInputStream(params[0])).getChannel();
                FileChannel dstChannel = null;
                try {
                    dstChannel = new FileOutputStream(new File(downloadDirectory, attachment.getFilename())).getChannel();
                    srcChannel.transferTo(0, srcChannel.size(), dstChannel);
                    return true;
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                } finally {
                    if (srcChannel != null) {
                        srcChannel.close();
                    }
                    if (dstChannel != null) {
                        dstChannel.close();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onCancelled(Boolean isDownloaded) {
            super.onCancelled(isDownloaded);
            downloadDialog.dismiss();
            downloadDialog = null;

            Toast.makeText(NoteEditActivity.this, getString(R.string.toast_error_download_file), Toast.LENGTH_SHORT).show();
        }

        @Override
        protected void onPostExecute(Boolean isDownloaded) {
            super.onPostExecute(isDownloaded);
            // The shared dialog is dismissed and cleared before the result toast is shown.
            downloadDialog.dismiss();
            downloadDialog = null;

            if (isDownloaded) {
                Toast.makeText(NoteEditActivity.this, getString(R.string.toast_success_download_file, "Download"), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(NoteEditActivity.this, getString(R.string.toast_error_download_file), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            downloadDialog = new ProgressDialog(NoteEditActivity.this);
            downloadDialog.setMessage(getString(R.string.toast_loading_file));
            downloadDialog.setCanceledOnTouchOutside(false);
            downloadDialog.show();
        }
    }

    private void discardChanges() {
        // Discard all changes
        changed = false;
        hideKeyboard();
        rtManager.clearSearch();
        optionsMenu.findItem(R.id.search).collapseActionView();
        titleEdit.setText(note.getPlainTitle());
        List<Sheet> sheets = getSheets();

        // restore sheet texts from the saved copies
        if (!note.isDraft()) {
            for (Sheet sheet : sheets) {
                Sheet savedSheet;
                // Lookup keys match how the baselines were stored: the database id, or minus the
                // sheet index for sheets not yet saved. Example: a second sheet added in this
                // session has index 1 and is found under key -1.
                if (sheet.getId() != null){
                    savedSheet = this.savedSheets.get(sheet.getId());
                } else {
                    savedSheet = this.savedSheets.get(-1 * sheet.getIndex());
                }

                if (savedSheet != null) {
                    sheet.setCodedText(checkStringNonNull(savedSheet.getCodedText()));
                    sheet.setPlainText(checkStringNonNull(savedSheet.getPlainText()));
                }
            }
        } else {
            // For drafts, the undo fields of the baseline hold the text as of the last non-draft
            // save, and that text is restored.
            for (Sheet sheet : sheets) {
                Sheet savedSheet;
                if (sheet.getId() != null){
                    savedSheet = this.savedSheets.get(sheet.getId());
                } else {
                    savedSheet = this.savedSheets.get(-1 * sheet.getIndex());
                }
                if (savedSheet != null) {
                    sheet.setCodedText(checkStringNonNull(savedSheet.getUndoCodedText()));
                    sheet.setPlainText(checkStringNonNull(savedSheet.getUndoPlainText()));
                }
            }
        }
        // The list is refilled in place so the adapter sees the restored tags.
        currentTags.clear();
        currentTags.addAll(savedTags);

        pagerAdapter.notifyDataSetChanged();
        // A draft has already written the discarded text to the database. It is saved again with
        // undoPressed, which rewrites every sheet from the restored values.
        if (note.isDraft()) {
            saveNote(false, true);
        }
        unsavedChanges = false;
    }

    /**
     * Turns null into an empty string so that text setters never receive null.
     */
    protected String checkStringNonNull(String value) {
        if (value == null) {
            value = "";
        }
        return value;
    }

    /**
     * Returns false only when a stored note would be left with no title and no text. isDraft marks
     * the autosave from onPause and the send action: no toast, no menu changes, undo columns
     * untouched, flags kept. undoPressed forces every sheet to be written back.
     */
    private boolean saveNote(boolean isDraft, boolean undoPressed) {
        if (!isDraft) {
            rtManager.clearSearch();
            optionsMenu.findItem(R.id.search).collapseActionView();
        }
        List<Media> noteMediaList;
        String enteredTitle = titleEdit.getText().toString();

        List<Sheet> sheets = getSheets();

        // p captures the body of each img tag without its closing ">". p1 then needs src, scale
        // and rotate in exactly that order, separated by single spaces. Example: the body img
        // src="/a/b.jpg" scale="70" rotate="0" yields /a/b.jpg, 70 and 0.
        Pattern p = Pattern.compile("(img .*?)>");
        Pattern p1 = Pattern.compile("src=\"(\\S+)\" scale=\"(\\S+)\" rotate=\"(\\S+)\"");

        // A new note has no stored title, and String.equals(null) is false, so its title always
        // counts as changed.
        boolean titleChanged = !enteredTitle.equals(note.getPlainTitle());

        boolean isEmptyTitle = enteredTitle.trim().length() == 0;
        boolean sheetChanged = sheetsToDelete.size() > 0;
        // New Media objects for each sheet are collected under the sheet's global id. They are
        // stored only after the sheets have been written and have ids.
        LongSparseArray<List<Media>> noteMedia = new LongSparseArray<>();

        String autoTitle = "";

        for (int sheetIndex = 0; sheetIndex < sheets.size(); sheetIndex++) {
            noteMediaList = new ArrayList<>();
            Sheet currentSheet = sheets.get(sheetIndex);
            List<Media> sheetMediaList = new ArrayList<>();
            if (currentSheet.getId() != null) {
                sheetMediaList = mediaRepository.get(new MediaBySheetId(currentSheet.getId()));
            }

            RTEditText editText = this.pagerAdapter.mRTEditTextList.get(currentSheet.getGlobalId());
            String codedText = "";
            // A sheet whose editor was never created is processed with an empty HTML string.
            if (editText != null) {
                codedText = editText.getText(RTFormat.HTML, true);
            }
            Matcher m = p.matcher(codedText);

            while (m.find()) {
                String foundGroup = m.group(1); //img src=... scale=... rotate=...

                Matcher m1 = p1.matcher(foundGroup);

                if (m1.find()) {
                    String imagePath = m1.group(1);
                    String scaleValue = m1.group(2);
                    String rotateValue = m1.group(3);
                    int counter = 0;
                    // An image whose path matches a stored media row of this sheet is rewritten to
                    // point at that row's global id, and the row's scale and rotate are updated
                    // from the tag.
                    for (Media mediaItem : sheetMediaList) {
                        if (mediaItem.getFilePath().equals(imagePath)) {
                            foundGroup = foundGroup.replace(imagePath, "id:" + mediaItem.getGlobalId());
                            if (!TextUtils.isEmpty(scaleValue)) {
                                mediaItem.setScale(Integer.parseInt(scaleValue));
                            }
                            if (!TextUtils.isEmpty(rotateValue)) {
                                mediaItem.setRotate(Integer.parseInt(rotateValue));
                            }
                            mediaRepository.update(mediaItem);
                            counter = 1;
                            break;
                        }
                    }
                    // An unknown path becomes a new Media object (size 0, scale 100, rotate 0,
                    // then the tag's values) that is stored after the sheets are written. The tag
                    // is rewritten with the global id the object reports now.
                    if (counter == 0) {
                        File file = new File(imagePath);
                        long fileSize = 0;
                        Media currentMedia = new Media(null, null, file.getName(), imagePath, fileSize, 0L, 100, 0);
                        if (!TextUtils.isEmpty(scaleValue)) {
                            currentMedia.setScale(Integer.parseInt(scaleValue));
                        }

                        if (!TextUtils.isEmpty(rotateValue)) {
                            currentMedia.setRotate(Integer.parseInt(rotateValue));
                        }

                        noteMediaList.add(currentMedia);

                        foundGroup = foundGroup.replace(imagePath, "id:" + currentMedia.getGlobalId());
                    }

                    // The scale and rotate attributes are removed, so the stored tag keeps only
                    // src="id:" followed by the global id. String.replace rewrites every identical
                    // tag body in the sheet at once.
                    foundGroup = foundGroup.replaceFirst(" scale=\"" + scaleValue + "\"", "");
                    foundGroup = foundGroup.replaceFirst(" rotate=\"" + rotateValue + "\"", "");

                    codedText = codedText.replace(m.group(1), foundGroup);
                }
            }

            // Removes a closing font tag followed by two opening font tags and an immediate
            // closing tag, which leaves no content behind.
            codedText = codedText.replaceAll("</font><font .*?\"><font .*?\"></font>", "");
            noteMedia.put(currentSheet.getGlobalId(), noteMediaList);
            String currentSheetText;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                currentSheetText = Html.fromHtml(codedText, Html.FROM_HTML_MODE_COMPACT).toString();
            } else {
                currentSheetText = Html.fromHtml(codedText).toString();
            }
            // The plain text is derived from the rewritten HTML, in compact mode on Android 7.0
            // and later.
            currentSheet.setPlainText(currentSheetText);
            currentSheet.setCodedText(codedText);

            // Only a confirmed save moves the current text into the undo fields. A draft leaves
            // the last confirmed version there for discardChanges to restore.
            if (!isDraft) {
                currentSheet.setUndoPlainText(currentSheet.getPlainText());
                currentSheet.setUndoCodedText(currentSheet.getCodedText());
            }

            // A sheet counts as changed when it has no id or differs from its baseline clone. Once
            // any sheet has changed, the flag stays true for the rest of the loop.
            boolean itemChanged = currentSheet.getId() == null || !currentSheet.equals(this.savedSheets.get(currentSheet.getId()));
            if (!sheetChanged && !itemChanged) {
                sheetChanged = false;
            } else {
                sheetChanged = true;
            }
            // calc NoteTitle for auto filling Title
            if (autoTitle.length() == 0 && isEmptyTitle && currentSheet.getPlainText() != null && currentSheet.getPlainText().length() > 0) {
                autoTitle = buildAutoTitle(currentSheet.getPlainText());
            }
        }

        // Blank title and no text anywhere: a note with attachments is titled "***". A new note
        // saves nothing, clears shouldSend and still returns true. A stored note returns false and
        // keeps the activity open. Drafts skip the toasts.
        if (isEmptyTitle && autoTitle.length() == 0) {
            if (!hasAttachments) {
                if (operation == ADD_NOTE) {
                    if (!isDraft) {
                        Toast.makeText(this, R.string.toast_empty_note, Toast.LENGTH_SHORT).show();
                    }
                    shouldSend = false;
                    return true;
                } else {
                    if (!isDraft) {
                        Toast.makeText(this, R.string.toast_empty_title, Toast.LENGTH_SHORT).show();
                    }
                    return false;
                }
            } else {
                autoTitle = "***";
            }
        }

        // Note rows are written only when the note is new, its title changed, a sheet changed or a
        // deletion is pending, or undo asked for it. The title itself is replaced only for a new
        // note or a changed title.
        if (operation == ADD_NOTE || titleChanged || sheetChanged || undoPressed) {
            if (operation == ADD_NOTE || titleChanged) {
                if (isEmptyTitle) {
                    note.setTitle(autoTitle);
                } else {
                    note.setTitle(enteredTitle);
                }
            }

            // save note
            note.setDraft(isDraft);
            // After the first draft insert the note has an id, so later saves of the same new note
            // update that row instead of inserting again.
            if (operation == ADD_NOTE && note.getId() == null) {
                noteRepository.put(note);
            } else {
                noteRepository.update(note);
            }

            // after note is saved and has an id, save sheets
            if (sheetChanged || undoPressed) {
                for (int sheetIndex = 0; sheetIndex < sheets.size(); sheetIndex++) {
                    Sheet currentSheet = sheets.get(sheetIndex);
                    noteMediaList = noteMedia.get(currentSheet.getGlobalId());
                    // A sheet without a note id is new: it is linked to this note and inserted. A
                    // stored sheet is updated only if it differs from its baseline or undo asked
                    // for it. Its id is then copied onto the media found in it.
                    if (currentSheet.getNoteId() < 1) {
                        // new sheet
                        currentSheet.setNoteId(note.getId());
                        sheetRepository.put(currentSheet);
                    } else if (!currentSheet.equals(this.savedSheets.get(currentSheet.getId())) || undoPressed) {
                        sheetRepository.update(currentSheet);
                    }

                    for (Media m : noteMediaList) {
                        m.setSheetId(currentSheet.getId());
                    }
                    mediaRepository.put(noteMediaList);
                }
            }
            for (int i = 0; i < sheetsToDelete.size(); ++i) {
                Sheet sheetToDelete = sheetsToDelete.get(i);
                sheetRepository.delete(sheetToDelete, true, true);
            }

            changed = true;

            // The baseline is rebuilt from the written sheets, which now carry their database ids
            // as keys.
            savedSheets = new LongSparseArray<>(sheets.size());
            for (Sheet sheet : sheets) {
                savedSheets.put(sheet.getId(), sheet.clone());
            }
        }

        // Save tags manually;
        List<TagRef> refs= new ArrayList<>();
        // Each tag is matched by value against the database. Unknown tags are inserted first, then
        // all links of this note are replaced by the collected references, on every save.
        for (Tag tag : currentTags) {
            Tag dbTag = tagRepository.getFirst(new TagByValue(tag.getValue()));

            if (dbTag == null) {
                tagRepository.put(tag);
                TagRef ref = new TagRef(null, tag.getId(), tag.getGlobalId(), note.getId(), note.getGlobalId(), TagRef.NOTES);
                refs.add(ref);
            } else {
                TagRef ref = new TagRef(null, dbTag.getId(), dbTag.getGlobalId(), note.getId(), note.getGlobalId(), TagRef.NOTES);
                refs.add(ref);
            }
        }

        tagRepository.updateObjectRef(note, TagRef.NOTES, refs);

        savedTags = new ArrayList<>(currentTags);

        // update note change time
        ContentValues cv = new ContentValues(2);
        note.updateLastChanged();
        cv.put("_id", note.getId());
        cv.put("updated", note.getLastChanged());
        if (operation == ADD_NOTE) {
            note.setCreation();
            cv.put("creation", note.getCreation());
        }
        noteRepository.update(cv);

        // A confirmed save that wrote something reports RESULT_OK, marks the session saved and
        // broadcasts "notes_content_changed"; the toast is skipped for undo. Only confirmed saves
        // clear the flags, so a draft still leads to a full save on back.
        if (!isDraft) {
            if (changed) {
                if (!undoPressed) {
                    Toast.makeText(this, R.string.toast_item_changed, Toast.LENGTH_SHORT).show();
                }
                setResult(RESULT_OK);
                saved = true;
                sendBroadcast(new Intent("notes_content_changed"));
            }
            changed = false;
            unsavedChanges = false;
        }
        return true;
    }

    /**
     * Applies the same 25-character joining rule as the live auto-title. "***" remains only when
     * splitting yields no words. Example: a sheet whose plain text is "\n" becomes " ", splits
     * into an empty array, and gets the title "***".
     */
    private String buildAutoTitle(String text) {
        String autoTitle = "***";
        String[] textWords = text.replace("\n", " ").split(" ");
        if (textWords.length > 0) {
            autoTitle = textWords[0];
            for (int i = 1; i < textWords.length; ++i) {
                String word = textWords[i];
                if (autoTitle.length() + word.length() <= MAX_LENGTH_AUTO_TITLE) {
                    autoTitle += " " + word;
                } else {
                    break;
                }
            }
        }

        return autoTitle;
    }

    private void shareNote() {
        // The shared text is the note header followed by a header and a text line for each sheet.
        // Images whose media sheet id matches the sheet, and all attachments when any exist, are
        // added as FileProvider content URIs.
        String text = String.format(getString(R.string.note_share_header), note.getPlainTitle());
        ArrayList<Uri> contentUris = new ArrayList<>();

        for (Sheet sheet : getSheets()) {
            text = text.concat(String.format(getString(R.string.note_share_sheet_header), sheet.getTitle()))
                       .concat(String.format(getString(R.string.note_share_text_line), sheet.getPlainText()));

            for (Media media : mediaList) {
                if (media.getSheetId() == sheet.getId()) {
                    File file = new File(media.getFilePath());
                    Uri mediaUri = FileProvider.getUriForFile(this,
                            "com.priralor.android.essentialpim.provider",
                            file);
                    contentUris.add(mediaUri);
                }
            }
        }

        if (hasAttachments) {
            for (Attachment attachment : attachments) {
                File file = new File(attachment.getFilePath());
                Uri mediaUri = FileProvider.getUriForFile(this,
                        "com.priralor.android.essentialpim.provider",
                        file);

                contentUris.add(mediaUri);
            }
        }

        Intent intent;
        // Two or more files need ACTION_SEND_MULTIPLE with a URI list. Otherwise ACTION_SEND
        // carries at most one stream. The text is always added as EXTRA_TEXT.
        if (contentUris.size() > 1) {
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, contentUris);
        } else {
            intent = new Intent(Intent.ACTION_SEND);
            if (contentUris.size() == 1) {
                intent.putExtra(Intent.EXTRA_STREAM, contentUris.get(0));
            }
        }

        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);

        try {
            startActivity(Intent.createChooser(intent, null));
        } catch (RuntimeException e) {
            Toast.makeText(this, R.string.toast_item_intent_error, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void syncSheetTexts() {
        // Collapses search, then copies each editor's text into its sheet, so pages rebuilt by the
        // following notifyDataSetChanged show the current text.
        MenuItemCompat.collapseActionView(optionsMenu.findItem(R.id.search));
        List<Sheet> sheets= getSheets();

        for (int i = 0; i < sheets.size(); i++) {
            Sheet currentSheet = sheets.get(i);
            RTEditText editText = this.pagerAdapter.mRTEditTextList.get(currentSheet.getGlobalId());

            if (editText != null) {
                currentSheet.setPlainText(editText.getText(RTFormat.PLAIN_TEXT, true));
                currentSheet.setCodedText(editText.getText(RTFormat.HTML, true));
            }
        }
        pager.getAdapter().notifyDataSetChanged();
    }

    private void setupPager(int currentItem) {
        // Clearing the page listeners also drops the search listener, which setPagerChangeListener
        // adds back once the tabs are rebuilt. The page is selected before setupWithViewPager, so
        // the rebuilt tabs select the matching tab. New tab views then need their context menus
        // registered again.
        pager.clearOnPageChangeListeners();
        tabLayout.addOnTabSelectedListener(this);
        pager.setCurrentItem(currentItem, false);

        tabLayout.setupWithViewPager(pager);
        setPagerChangeListener();
        registerTabContextMenu();
    }

    private void updateWidgets() {
        WidgetsManager.updateNoteWidgets(getApplicationContext());
    }

    // ----- Sheets handling [add, delete, change order] section -----

    private void showAddSheetDialog() {
        final Context context = this;
        Sheet newSheet = new Sheet(null, null);
        // An empty title keeps the dialog open with a toast. Otherwise the new sheet is appended,
        // its baseline recorded, editor text synced, and the pager moved to the last page with
        // focus. The suggested title numbers the sheet after the current count.
        RenameDialog renameDialog = new RenameDialog(this, new RenameDialog.OnRenameListener() {
            @Override
            public void onTextSet(RenameDialog dialog, String text) {
                if (text.length() == 0) {
                    Toast.makeText(context, R.string.toast_empty_sheet_title, Toast.LENGTH_SHORT).show();
                } else {
                    newSheet.setTitle(text);
                    // The new sheet takes the index one above the highest and the key minus that
                    // index. A worked example: with sheets 0-2 it gets index 3, key -3, and the
                    // suggested title uses number 4.
                    newSheet.setIndex(nextSheetIndex());
                    getSheets().add(newSheet);
                    savedSheets.put(-1 * newSheet.getIndex(), newSheet.clone());
                    syncSheetTexts();
                    setupPager(pager.getAdapter().getCount() - 1);
                    pager.post(() -> pager.requestFocus());
                    changed = true;
                    dialog.dismiss();
                }
            }
        });

        renameDialog.setTitle(R.string.notes_rename_sheet_title);
        renameDialog.setText(context.getString(R.string.sheet_default_title, pager.getAdapter().getCount() + 1));
        renameDialog.show();
    }

    private void showRenameDialog(final Sheet sheet) {
        final Context context = this;
        // Renaming keeps the selected tab: its position is read before setupPager rebuilds the
        // tabs.
        RenameDialog renameDialog = new RenameDialog(this, (dialog, text) -> {
            renameSheet(context, sheet, dialog, text);
        });

        renameDialog.setTitle(R.string.notes_rename_sheet_title);
        renameDialog.setText(sheet.getTitle());
        renameDialog.show();
    }


    private void renameSheet(final Context context, Sheet sheetToRename, RenameDialog dialog, String newName) {
        // An empty name is rejected with a toast and the dialog stays open.
        if (newName.length() == 0) {
            Toast.makeText(context, R.string.toast_empty_sheet_title, Toast.LENGTH_SHORT).show();
        } else {
            sheetToRename.setTitle(newName);
            int currentItem = tabLayout.getSelectedTabPosition();
            syncSheetTexts();
            setupPager(currentItem);
            changed = true;

            dialog.hideKeybord();
            dialog.dismiss();
        }
    }

    private void showChangeOrderDialog() {
        float currentScale = getResources().getConfiguration().fontScale;
        // The current sheet is remembered by global id so it can be reselected after reordering.
        // Drags act on a shallow copy of the list, so the pager is untouched until the dialog is
        // confirmed. The copy relies on getSheetsList returning an ArrayList.
        long currentSheetGlobalId = getSheets().get(pager.getCurrentItem()).getGlobalId();
        final ArrayList<Sheet> sheets = (ArrayList<Sheet>) ((ArrayList<Sheet>) getSheets()).clone();

        ArrayList<String> sheetsTitles = new ArrayList<>();
        for (int sheetIndex = 0; sheetIndex < sheets.size(); sheetIndex++) {
            sheetsTitles.add(sheets.get(sheetIndex).getTitle());
        }

        ArrayAdapter<String> changeOrderAdapter = new ArrayAdapter<>(this, R.layout.notes_item_sheets, R.id.sheetCaption, sheetsTitles);

        DragSortListView.DropListener dragListener = (from, to) -> moveSheet(sheets, sheetsTitles, changeOrderAdapter, from, to);

        DialogInterface.OnClickListener dialogListener = (dialog, which) -> applySheetOrder(sheets,
                                                                                            currentSheetGlobalId, dialog, which);

        new ChangeOrderDialog(changeOrderAdapter, dragListener, dialogListener).show(getSupportFragmentManager(), "change_order_dialog");
    }

    /**
     * Moves the sheet and its title in parallel so the dialog rows stay aligned with the copied
     * list. Example: [A, B, C] from 0 to 2 first becomes [B, C], then [B, C, A].
     */
    private static void moveSheet(ArrayList<Sheet> sheets, ArrayList<String> sheetsTitles, ArrayAdapter<String> changeOrderAdapter, int from, int to) {
        Sheet sheet = sheets.get(from);
        sheets.remove(from);
        sheets.add(to, sheet);

        sheetsTitles.add(to, sheetsTitles.remove(from));
        changeOrderAdapter.notifyDataSetChanged();
    }

    private void applySheetOrder(ArrayList<Sheet> sheets, long currentSheetGlobalId, DialogInterface dialog, int which) {
        // renumber sheets in their new order and keep the current sheet selected
        int newCurrentSheetPosition = 0;
        // Indexes are rewritten as 0..n-1 in the new order, and the remembered sheet's new
        // position is found. Example: current sheet C in [B, C, A] ends at position 1 with index
        // 1.
        for (int i = 0; i < sheets.size(); i++) {
            sheets.get(i).setIndex(i);
            if (currentSheetGlobalId == sheets.get(i).getGlobalId()) {
                newCurrentSheetPosition = i;
            }
        }

        // Text is read from the old adapter's editors before that adapter is replaced.
        for (int i = 0; i < sheets.size(); i++) {
            Sheet currentSheet = sheets.get(i);
            RTEditText editText = this.pagerAdapter.mRTEditTextList.get(currentSheet.getGlobalId());

            if (editText != null) {
                currentSheet.setPlainText(editText.getText(RTFormat.PLAIN_TEXT, true));
                currentSheet.setCodedText(editText.getText(RTFormat.HTML, true));
            }
        }

        // The reordered copy becomes the pager's sheet list through a new adapter. The listeners
        // that onStart would attach are attached to it here because onStart does not run again.
        pagerAdapter = new SheetsPagerAdapter(this, sheets, R.layout.notes_sheet_edit, rtManager, mediaList, false, tagRepository, currentTags);
        pager.setAdapter(pagerAdapter);
        pagerAdapter.setTextWatcher(this);
        pagerAdapter.setOnFocusChangeListener(this);
        pagerAdapter.setOnTagSearchClickListener(view -> showTagDialog(view));
        syncSheetTexts();
        setupPager(newCurrentSheetPosition);

        changed = true;
    }

    private void showDeleteNoteDialog() {
        AlertDialog dialog = new DeleteDialog(this, (dialog1, which) -> deleteNote(dialog1, which));

        // The dialog warns differently when the note has child notes.
        int msgId = noteRepository.getChildrenCount(note) > 0 ? R.string.lb_dlg_delete_message_folder : R.string.lb_dlg_delete_message_note;

        String text = String.format(getText(msgId).toString(), note.getPlainTitle());
        dialog.setMessage(text);
        dialog.show();
    }

    private void deleteNote(DialogInterface dialog, int which) {
        // delete note from db and report the change to the calling activity
        noteRepository.delete(note, true, true);
        changed = true;
        setResult(RESULT_OK);

        // update home screen widget
        updateWidgets();
        hideKeyboard();
        finish();
    }

    /**
     * Returns one above the highest index in use, so gaps are not refilled. Example: indexes [0,
     * 1, 4] give 5; no sheets give 0.
     */
    private int nextSheetIndex() {
        int next = 0;
        for (Sheet sheet : getSheets()) {
            next = Math.max(next, sheet.getIndex() + 1);
        }
        return next;
    }

    // Removes the sheet; the snackbar offers to restore it, otherwise it is marked for deletion on save.
    private void deleteSheet(final Sheet sheet) {
        // List index, adapter position and current page are taken before the sheet is removed, so
        // undo can put it back at the same place.
        final int sheetDeleteIndex = getSheets().indexOf(sheet);
        final int sheetDeletePos = pagerAdapter.getItemPosition(sheet);
        final int currentPage = pager.getCurrentItem();

        //save current sheets text
        for (Sheet currentSheet : getSheets()) {
            RTEditText editText = this.pagerAdapter.mRTEditTextList.get(currentSheet.getGlobalId());

            if (editText != null) {
                currentSheet.setPlainText(editText.getText(RTFormat.PLAIN_TEXT, true));
                currentSheet.setCodedText(editText.getText(RTFormat.HTML, true));
            }
        }

        getSheets().remove(sheet);

        pager.getAdapter().notifyDataSetChanged();

        // Deleting the page at or before the current one steps the selection back one, never below
        // 0. Example: current page 2 with page 1 deleted selects 1, while deleting page 3 keeps 2.
        if (sheetDeletePos <= currentPage) {
            setupPager(Math.max(0, currentPage - 1));
        } else {
            setupPager(currentPage);
        }

        // The snackbar stays for 5000 ms, overriding LENGTH_LONG. Only sheets with a positive
        // database id are queued for deletion; unsaved sheets simply disappear.
        Snackbar.make(findViewById(R.id.main_content), getString(R.string.snack_bar_sheet_deleted,
                                                                                     "\"" + sheet.getTitle() + "\""), Snackbar.LENGTH_LONG)
                .setAction(R.string.cm_undo, view -> restoreSheet(sheetDeleteIndex, sheet, currentPage, view))
                .addCallback(new Snackbar.Callback() {
                    @Override
                    public void onDismissed(Snackbar snackbar, int event) {
                        super.onDismissed(snackbar, event);

                        // if undo action is not pressed, mark the stored sheet for deletion
                        if (event != Snackbar.Callback.DISMISS_EVENT_ACTION) {
                            if (sheet.getId() != null && sheet.getId() > 0) {
                                sheetsToDelete.add(sheet);
                            }
                        }
                    }
                })
                .setDuration(5000)
                .show();

        changed = true;
    }

    private void restoreSheet(int sheetDeleteIndex, Sheet sheet, int currentPage, View view) {
        // The sheet goes back at its old list index and the pager returns to the page that was
        // visible when it was deleted.
        getSheets().add(sheetDeleteIndex, sheet);
        pager.getAdapter().notifyDataSetChanged();

        setupPager(currentPage);
    }

    private void showTagDialog(View view) {
        // The tag dialog is preselected with the live tag list. Its result arrives in
        // onTagSelected.
        TagDialogFragmentMultiChoice2 multiChoiceDialog = new TagDialogFragmentMultiChoice2();
        multiChoiceDialog.setTagDialogMultiChoice2FragmentListener(this);

        if (currentTags != null) {
            multiChoiceDialog.setSelectedTagList(currentTags);
        }
        multiChoiceDialog.show(getSupportFragmentManager(), "TagDialogFragment");
    }

    private int indexOfSheetId(long sheetId) {
        List<Sheet> sheets = getSheets();
        for (int i = 0; i < sheets.size(); ++i) {
            // The Long id is unboxed, so values are compared and not references. A missing id
            // gives 0, the first page.
            if (sheets.get(i).getId() != null && sheets.get(i).getId() == sheetId) {
                return i;
            }
        }
        return 0;
    }

    // ----- short-hand methods section -----

    /**
     *
     * @return the sheets shown by the pager
     */
    private List<Sheet> getSheets() {
        // Always reads from the adapter currently on the pager, so it follows the adapter
        // replacement in applySheetOrder.
        return ((SheetsPagerAdapter) pager.getAdapter()).getSheetsList();
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Any view attached to the window supplies a valid token; the title field is always
        // present.
        imm.hideSoftInputFromWindow(titleEdit.getWindowToken(), 0);
    }

    private void hideCurrentFocusKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the focused view's token, so some view must hold focus when this is called.
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
    }

    private void downloadAttachment(View view) {
        // Each attachment row carries its Attachment as view tag, and the download, share and
        // delete buttons reach it through their parent.
        Attachment attachment = (Attachment) ((View) view.getParent()).getTag();
        File file = new File(attachment.getFilePath());
        Uri mediaUri = FileProvider.getUriForFile(this,
                "com.priralor.android.essentialpim.provider",
                file);

        DownloadAttachmentTask task = new DownloadAttachmentTask(attachment);
        task.execute(mediaUri);
    }

    private void shareAttachment(View view) {
        Attachment attachment = (Attachment) ((View) view.getParent()).getTag();
        File file = new File(attachment.getFilePath());

        Uri mediaUri = FileProvider.getUriForFile(this,
                "com.priralor.android.essentialpim.provider",
                file);

        // Only the file is shared, as the single EXTRA_STREAM of a text/plain intent, through a
        // chooser.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, mediaUri);
        intent.setType("text/plain");

        startActivity(Intent.createChooser(intent, null));
    }

    private void confirmDeleteAttachment(final LinearLayout attachmentView, final View view) {
        final Attachment attachment = (Attachment) ((View) view.getParent()).getTag();
        // The attachment is removed only after confirmation, through removeAttachment.
        AlertDialog dialog = new DeleteDialog(this, (dialogInterface, which) -> removeAttachment(attachment, attachmentView, view, dialogInterface, which));
        dialog.setMessage(getResources().getString(R.string.confirm_delete_attachment));
        dialog.show();
    }

    private void openAttachment(View view) {
        Attachment attachment = (Attachment) view.getTag();
        File file = new File(attachment.getFilePath());
        Uri mediaUri = FileProvider.getUriForFile(this,
                                                  "com.priralor.android.essentialpim.provider",
                                                  file);

        // The MIME type comes from the content resolver for the FileProvider URI. Read access to
        // the URI is granted to the viewer, and a missing viewer ends in a toast.
        String type = getContentResolver().getType(mediaUri);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(mediaUri, type);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "No handler for this type of file.", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onStopImportAttachment(final ArrayList<Attachment> incomeAttachments) {
        // The imported attachments are appended. hasAttachments reflects whether this batch added
        // any, and the panel is rebuilt.
        attachments.addAll(incomeAttachments);

        changed = true;
        hasAttachments = (incomeAttachments.size() > 0);
        updateAttachmentView();
    }

    @Override
    public void onErrorImportAttachment(Exception e) {
        Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            // In read-only mode, focus is refused and a toast explains why.
            if (checkReadOnly()) {
                view.clearFocus();
                return;
            }

            if (view instanceof RTEditText) {
                RTEditText editText = (RTEditText) view;

                // When the caret lands at the start of a line holding a checkbox, the caret is
                // hidden and focus moved away. The caret is shown again 100 ms later, and the note
                // is marked as unsaved.
                if (editText.getText().getSpans(editText.getSelectionStart(), editText.getSelectionStart(), CheckboxSpan.class).length > 0) {
                    if (editText.getSelectionStart() == 0 ||
                        editText.getText().charAt(editText.getSelectionStart() - 1) == '\n') {
                        unsavedChanges = true;
                        editText.setCursorVisible(false);
                        findViewById(R.id.description).requestFocus();
                        editText.postDelayed( () -> showCursor(editText), 100 );
                    }

                }
            }
            // Gaining focus switches the menu to edit mode: done and edit are shown, search is
            // hidden, and tags are enabled in the adapter.
            if (optionsMenu != null && !pagerAdapter.mReadOnly) {
                optionsMenu.findItem(R.id.done).setVisible(true);
                optionsMenu.findItem(R.id.edit).setVisible(true);
                optionsMenu.findItem(R.id.search).setVisible(false);
                optionsMenu.findItem(R.id.tag).setVisible(true);
                pagerAdapter.setTagsEnable(true);
            }
        }

        if (view instanceof RTEditText) {
            // Focus on an editor adds 40 dp to the pager's bottom margin and losing it removes the
            // same amount, except in read-only mode. At density 3.0 that is ceil(120.0) = 120 px.
            int heightPx = (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics()));

            if (hasFocus) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) pager.getLayoutParams();
                params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin + heightPx);

                pager.setLayoutParams(params);
            } else if (!pagerAdapter.mReadOnly) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) pager.getLayoutParams();
                params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin - heightPx);
                pager.setLayoutParams(params);
            }
        }
    }

    private static void showCursor(RTEditText editText) {
        editText.setCursorVisible(true);
    }

    private boolean checkReadOnly() {
        // Shows the toast and returns true when the adapter is read-only, otherwise returns false.
        if (pagerAdapter.mReadOnly) {
            Toast.makeText(this, getString(R.string.toast_cant_edit), Toast.LENGTH_LONG).show();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After tag management returns OK, tags deleted there are removed from currentTags and
        // renamed ones take their new value, both matched by id. The removal loops count down so
        // removing an item does not skip the next one.
        if (requestCode == TagActivity.TAG_ACTIVITY) {
            if (resultCode == Activity.RESULT_OK) {

                EPIMBaseObject tag = null;

                for (Tag deletedTag : TagActivity.sDeletedTagList) {
                    tag = deletedTag;
                    for (int i = currentTags.size() - 1; i >= 0; i--) {
                        if (tag.getId().equals(currentTags.get(i).getId())) {
                            currentTags.remove(i);
                        }

                    }

                }

                for (Tag renamedTag : TagActivity.sRenamedTagList) {
                    tag = renamedTag;
                    for (int i = currentTags.size() - 1; i >= 0; i--) {
                        if (tag.getId().equals(currentTags.get(i).getId())) {
                            currentTags.get(i).setValue(renamedTag.getValue());
                        }

                    }

                }
            }

            //update tag string;
            pagerAdapter.notifyDataSetChanged();
            // The tag display is refreshed and the note marked as changed even when the tag screen
            // was cancelled.
            pagerAdapter.setTagsEnable(true);
            changed = true;
            return;
        }

        Constants.MediaAction.PICK_PICTURE.requestCode();
        super.onActivityResult(requestCode, resultCode, data);

        // Other results go to the base class and to the import task, which links imported files to
        // this note's global id.
        ImportAttachmentAsyncTask.onActivityResult(requestCode, resultCode, data, this, note.getGlobalId(), this);
    }

    public void addAttachmentView(final LinearLayout attachmentView, Attachment attachment) {
        LayoutInflater inflater = getLayoutInflater();
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.item_attachment_notes_edit, attachmentView, false);
        ((TextView) layout.findViewById(R.id.attach_file_name)).setText(attachment.getFilename());
        layout.findViewById(R.id.note_download_button).setOnClickListener(view -> downloadAttachment(view));
        layout.findViewById(R.id.note_share_button).setOnClickListener(view -> shareAttachment(view));

        // In read-only mode the delete button is hidden, though its listener is still set.
        if (pagerAdapter.mReadOnly) {
            layout.findViewById(R.id.delete_attachment).setVisibility(View.GONE);
        }

        layout.findViewById(R.id.delete_attachment).setOnClickListener(view -> confirmDeleteAttachment(attachmentView, view));
        // The attachment is stored as the row's tag so the row and button handlers can retrieve
        // it.
        layout.setTag(attachment);
        layout.setOnClickListener(view -> openAttachment(view));
        attachmentView.addView(layout);
    }

    public void updateAttachmentView() {
        // With no attachments, the panel is hidden and the pager's bottom margin reduced by 48 dp.
        if (attachments.size() == 0) {
            findViewById(R.id.al_attachment).setVisibility(View.GONE);

            int attachmentHeight = (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics()));

            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) pager.getLayoutParams();
            params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin - attachmentHeight);

            pager.setLayoutParams(params);
        } else {
            findViewById(R.id.al_attachment).setVisibility(View.VISIBLE);

            int attachmentHeight = (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics()));

            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) pager.getLayoutParams();

            // The 48 dp margin is added only while the margin is still below it, so repeated calls
            // do not stack. Example at density 2.0 (96 px): a margin of 0 becomes 96, and a second
            // call sees 96, which is not below 95, and leaves it.
            if (params.bottomMargin < attachmentHeight - 1) {
                params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin + attachmentHeight);
                pager.setLayoutParams(params);
            }

            // All rows are removed and rebuilt from the attachments list.
            LinearLayout attachmentView = findViewById(R.id.attachment_layout);
            attachmentView.removeAllViews();
            for (Attachment attachment: attachments) {
                addAttachmentView(attachmentView, attachment);
            }
        }
    }

    @Override
    public void onTagSelected(List<Tag> tagList) {
        // The list is refilled in place so the adapter, which shares it, sees the new tags. Editor
        // text is copied into the sheets before the adapter refresh rebuilds the pages.
        currentTags.clear();
        currentTags.addAll(tagList);

        List<Sheet> sheets = getSheets();

        for (int i = 0; i < sheets.size(); i++) {
            Sheet currentSheet = sheets.get(i);
            RTEditText editText = this.pagerAdapter.mRTEditTextList.get(currentSheet.getGlobalId());

            if (editText != null) {
                currentSheet.setPlainText(editText.getText(RTFormat.PLAIN_TEXT, true));
                currentSheet.setCodedText(editText.getText(RTFormat.HTML, true));
            }
        }
        pagerAdapter.notifyDataSetChanged();
        pagerAdapter.setTagsEnable(true);
        changed = true;
    }

    public void setPagerChangeListener() {
        // Re-run the active search on the newly selected sheet
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
            @Override
            public void onPageScrollStateChanged(int state) {}

            @Override
            public void onPageSelected(int position) {
                // Highlights and the match index from the previous sheet are dropped before
                // searching the new one.
                rtManager.clearSearch();
                searchIndex = -1;

                if (optionsMenu != null) {
                    int searchTextViewId = com.priralor.android.essentialpim.R.id.search_src_text;
                    SearchView searchView = (SearchView) MenuItemCompat.getActionView(optionsMenu.findItem(R.id.search));
                    if (!searchView.isIconified()) {
                        String query = String.valueOf(searchView.getQuery());
                        RTEditText rtEditText = pager.findViewWithTag(pager.getCurrentItem());

                        // An expanded search runs again on the newly shown editor. The field turns
                        // red when a non-empty query finds nothing, and the match and up buttons
                        // appear only when matches exist.
                        boolean result = rtManager.onSearch(query, searchMatches, rtEditText, -1);
                        if (!result && !TextUtils.isEmpty(query)) {
                            searchView.findViewById(searchTextViewId).setBackgroundColor(Color.RED);
                        } else {
                            searchView.findViewById(searchTextViewId).setBackgroundColor(Color.TRANSPARENT);
                        }
                        if (!TextUtils.isEmpty(query) && result) {
                            searchView.findViewById(R.id.match).setVisibility(View.VISIBLE);
                            searchView.findViewById(com.github.clans.fab.R.id.up).setVisibility(View.VISIBLE);
                        } else {
                            searchView.findViewById(R.id.match).setVisibility(View.GONE);
                            searchView.findViewById(com.github.clans.fab.R.id.up).setVisibility(View.GONE);
                        }
                    }
                }
            }
        });
    }

}
