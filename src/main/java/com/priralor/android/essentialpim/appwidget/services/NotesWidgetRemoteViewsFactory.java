/*
 * Builds the rows of a home-screen list widget that shows a notes tree, one RemoteViews per
 * visible note. onDataSetChanged reloads the notes of the widget's selected list in the configured
 * sort order and keeps the root notes. Through addChildNotes it inserts the children of expanded
 * notes right after their parent in depth-first order, setting each note's level and child flag.
 * getViewAt reads that flattened list and the shared hasChildNotes flag to pick each row's indent,
 * title styling, attachment icon, sheet previews and expand/collapse control. Theme, line limit
 * and sort order come from per-widget preferences read at construction and on each refresh.
 */
package com.priralor.android.essentialpim.appwidget.services;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.SQLiteBaseObjectRepository;
import com.priralor.android.essentialpim.appwidget.activities.NotesWidgetConfigureActivity;
import com.priralor.android.essentialpim.database.DBEpimHelper;
import com.priralor.android.essentialpim.models.AttachmentRef;
import com.priralor.android.essentialpim.specifications.AttachmentRefByObjectGlobalId;
import com.priralor.android.notes.activities.NotesMainActivity;
import com.priralor.android.notes.adapters.NotesTreeViewAdapter;
import com.priralor.android.notes.database.DBNotesHelper;
import com.priralor.android.notes.database.repository.NoteRepository;
import com.priralor.android.notes.database.repository.SheetRepository;
import com.priralor.android.notes.models.Note;
import com.priralor.android.notes.models.Sheet;
import com.priralor.android.notes.specifications.SheetByNoteId;

import java.util.ArrayList;
import java.util.List;

/**
 *  RemoteViewsFactory that builds the rows of the notes widget list.
 */
class NotesWidgetRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory
{
    /**
     * Deepest level with its own indent step; getViewAt clamps deeper notes to this value, so a
     * note at level 6 is drawn like one at level 4.
     */
    public static final int MAX_INDENT_LEVEL = 4;
    /**
     * The icon pairs are crossed by name: the dark-named drawable is used on the light theme and
     * the light-named one on the dark theme.
     */
    private static final int ATTACHMENT_ICON_LIGHT_THEME = R.drawable.ic_paperclip_dark;
    private static final int ATTACHMENT_ICON_DARK_THEME = R.drawable.ic_paperclip_light;
    private static final int EXPANDED_ICON_LIGHT_THEME = R.drawable.ic_expanded_nav_dark;
    private static final int EXPANDED_ICON_DARK_THEME = R.drawable.ic_expanded_nav_light;
    private static final int COLLAPSED_ICON_LIGHT_THEME = R.drawable.ic_collapsed_nav_dark;
    private static final int COLLAPSED_ICON_DARK_THEME = R.drawable.ic_collapsed_nav_light;
    private Context context;
    private int appWidgetId;
    private int maxLines;
    /**
     * Set to true once any loaded note has a child, even a child under a collapsed parent; in
     * getViewAt it shifts every indent one step left and turns on the expand/collapse column.
     */
    private boolean hasChildNotes;
    private boolean darkTheme = true;
    /**
     * Flattened rows in display order; the positions passed to getViewAt and getItemId index this
     * list.
     */
    private List<Note> notes;
    private long selectedListId;
    private int sortOrder;
    private final String draftSuffix;

    private final NoteRepository noteRepository;
    private final DBNotesHelper notesHelper;
    private final SheetRepository sheetRepository;
    private SQLiteBaseObjectRepository<AttachmentRef> attachmentRepository;

    public NotesWidgetRemoteViewsFactory(Context context, Intent intent)
    {
        this.context = context;
        // A missing extra yields INVALID_APPWIDGET_ID, and the preference loads below then use
        // that id.
        appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        sortOrder = NotesWidgetConfigureActivity.loadSortByPref(context, appWidgetId);
        maxLines = NotesWidgetConfigureActivity.loadMaxLinesPref(context, appWidgetId);
        hasChildNotes = false;
        draftSuffix = context.getString(R.string.txt_nt_draft);

        // The application theme is stored as a string, and its default "0" makes a missing value
        // select the dark theme below.
        int theme = Integer.parseInt(context.getSharedPreferences("epim_preference", Context.MODE_PRIVATE)
                .getString(context.getString(R.string.pref_screen_key_application_theme), "0"));
        // A per-widget theme setting overrides the application theme and falls back to it when the
        // widget has none.
        theme = NotesWidgetConfigureActivity.loadPref(context, appWidgetId, "_widget_pref_key_theme", theme);
        darkTheme = theme == 0;
        attachmentRepository = DBEpimHelper.getInstance(context).getAttachmentRefRepository();

        notes = new ArrayList<>();
        notesHelper = DBNotesHelper.getInstance(context);
        noteRepository = notesHelper.getNoteRepository();
        sheetRepository = notesHelper.getSheetRepository();
    }

    /**
     * Scans the whole list for notes whose parent id matches parent, so each call is linear in
     * list size. Every match marks the parent as having a child and gets a level. It is added and
     * recursed into only when the parent is expanded, so descendants of a collapsed note stay
     * hidden while the parent still shows its expand control.
     */
    private void addChildNotes(Note parent, List<Note> childNotes, int indentLevel) {
        for (Note note : childNotes) {
            if (note.getParentId() == parent.getId()) {
                hasChildNotes = true;
                note.setLevel(indentLevel);
                parent.setHaveChild(true);
                // Reset here because the recursive call sets it back to true if this note has
                // children of its own.
                note.setHaveChild(false);
                if (parent.isWidgetExpanded()) {
                    notes.add(note);
                    addChildNotes(note, childNotes, indentLevel + 1);
                }
            }
        }
    }

    @Override
    public int getCount() {
        return notes.size();
    }

    @Override
    public long getItemId(int position) {
        // An out-of-range position yields -1 instead of throwing.
        if (notes.size() > position) {
            return notes.get(position).getId();
        }
        return -1;
    }

    @Override
    public RemoteViews getLoadingView() {
        // You can create a custom loading view (for instance when getViewAt() is slow.) If you
        // return null here, you will get the default loading view.
        return new RemoteViews(context.getPackageName(), R.layout.widget_nt_item);
    }

    @Override
    public RemoteViews getViewAt(int position) {
        RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.widget_nt_item);
        if (notes.size() > position) {
            Note note = notes.get(position);
            // Empties the indent container so that at most one indent layout is added below.
            row.removeAllViews(R.id.ntwl_indent_linear);
            // When hasChildNotes is true, each level uses the next smaller indent layout. Level 2
            // gets indent_1 instead of indent_2, level 0 gets no indent, and a clamped level 4
            // gets indent_3. Without child notes, level 4 gets no indent at all.
            switch (Math.min(MAX_INDENT_LEVEL, note.getLevel())) {
                case 0:
                    if (!hasChildNotes) {
                        row.addView(R.id.ntwl_indent_linear, new RemoteViews(context.getPackageName(), R.layout.widget_nt_indent_0_layout));
                    }
                    break;
                case 1:
                    if (!hasChildNotes) {
                        row.addView(R.id.ntwl_indent_linear, new RemoteViews(context.getPackageName(), R.layout.widget_nt_indent_1_layout));
                    } else {
                        row.addView(R.id.ntwl_indent_linear, new RemoteViews(context.getPackageName(), R.layout.widget_nt_indent_0_layout));
                    }
                    break;
                case 2:
                    if (!hasChildNotes) {
                        row.addView(R.id.ntwl_indent_linear, new RemoteViews(context.getPackageName(), R.layout.widget_nt_indent_2_layout));
                    } else {
                        row.addView(R.id.ntwl_indent_linear, new RemoteViews(context.getPackageName(), R.layout.widget_nt_indent_1_layout));
                    }
                    break;
                case 3:
                    if (!hasChildNotes) {
                        row.addView(R.id.ntwl_indent_linear, new RemoteViews(context.getPackageName(), R.layout.widget_nt_indent_3_layout));
                    } else {
                        row.addView(R.id.ntwl_indent_linear, new RemoteViews(context.getPackageName(), R.layout.widget_nt_indent_2_layout));
                    }
                    break;
                case MAX_INDENT_LEVEL:
                    if (hasChildNotes) {
                        row.addView(R.id.ntwl_indent_linear, new RemoteViews(context.getPackageName(), R.layout.widget_nt_indent_3_layout));
                    }
                    break;
            }

            // Set the note text
            if (note.isDraft()) {
                // view  draft title in different color
                SpannableString draftTitle = new SpannableString(note.getPlainTitle() + " (" + draftSuffix + ")");
                ForegroundColorSpan foregroundSpan = new ForegroundColorSpan(Color.rgb(155, 45, 48));

                //Set italic
                StyleSpan styleSpan = new StyleSpan(Typeface.ITALIC);
                // Both spans start at the end of the plain title, so only the appended " (suffix)"
                // part, leading space included, is italic and red; for the title "Plan" they cover
                // offset 4 to the end.
                draftTitle.setSpan(styleSpan, note.getPlainTitle().length(), draftTitle.length(), 0);
                draftTitle.setSpan(foregroundSpan, note.getPlainTitle().length(), draftTitle.length(), 0);
                row.setTextViewText(R.id.ntw_title_text_view, draftTitle);
                row.setTextColor(R.id.ntw_title_text_view, darkTheme ? Color.WHITE : Color.parseColor("#333333"));
            } else {
                row.setTextViewText(R.id.ntw_title_text_view, note.getPlainTitle());
                row.setTextColor(R.id.ntw_title_text_view, darkTheme ? Color.WHITE : Color.parseColor("#333333"));
            }

            // Set the attachment icon
            List<? extends AttachmentRef> attachmentRefs = attachmentRepository.get(new AttachmentRefByObjectGlobalId(note.getGlobalId()));
            if (attachmentRefs.size() == 0) {
                row.setViewVisibility(R.id.ntw_attachment_image_view, View.GONE);
            } else {
                row.setViewVisibility(R.id.ntw_attachment_image_view, View.VISIBLE);
                int attachmentIconId = darkTheme ? ATTACHMENT_ICON_DARK_THEME : ATTACHMENT_ICON_LIGHT_THEME;
                row.setImageViewResource(R.id.ntw_attachment_image_view, attachmentIconId);
            }

            // Set the sheet texts
            row.removeAllViews(R.id.ntw_sheets_layout);
            // Hidden by default, so notes without sheets, or a maxLines of 0, leave no empty
            // block.
            row.setViewVisibility(R.id.ntw_sheets_layout, View.GONE);
            if (maxLines > 0) {
                List<Sheet> sheets = null;
                // The first query loads sheets with the repository's default columns; if it
                // throws, the same query runs again with an explicit column list.
                try {
                    sheets = sheetRepository.get("indexfield ASC", new SheetByNoteId(note.getId()));
                } catch (Exception e) {
                    // retry with an explicit column list
                    sheets = sheetRepository.get("indexfield ASC", "_id, global_id, updated, title, indexfield, plaintext", new SheetByNoteId(note.getId()));
                }

                // Ends true only when some sheet has a null id, because the loop overwrites the
                // flag for each sheet and stops at the first null id; an empty or null list leaves
                // it false.
                boolean need2Update = sheets != null && sheets.size() > 0;
                if (sheets != null) {
                    for (Sheet s : sheets) {
                        need2Update = s.getId() == null;
                        if (need2Update) break;
                    }
                }
                if (need2Update) {
                    // reload with an explicit column list when a sheet came back without an id
                    sheets = sheetRepository.get("indexfield ASC", "_id, global_id, updated, title, indexfield, plaintext", new SheetByNoteId(note.getId()));
                }

                if (sheets != null && sheets.size() > 0) {
                    row.setViewVisibility(R.id.ntw_sheets_layout, View.VISIBLE);
                    //add all textviews

                    if (sheets.size() > 1) {
                        // prefix each sheet text with its title when the note has several sheets
                        for (Sheet sheet : sheets) {
                            RemoteViews sheetView = new RemoteViews(context.getPackageName(), R.layout.widget_nt_sheet_layout);
                            SpannableString spannableString = new SpannableString( sheet.getTitle() + ": " + NotesTreeViewAdapter.getSheetText(sheet));

                            //Set italic
                            spannableString.setSpan(new StyleSpan(Typeface.ITALIC), 0, sheet.getTitle().length() + 1, 0);

                            sheetView.setTextViewText(R.id.ntw_sheet_text_view, spannableString);
                            // RemoteViews calls setMaxLines on the TextView by name, which limits
                            // each sheet preview to the configured line count.
                            sheetView.setInt(R.id.ntw_sheet_text_view, "setMaxLines", maxLines);
                            sheetView.setTextColor(R.id.ntw_sheet_text_view, darkTheme ? Color.parseColor("#bbbbbb") : Color.parseColor("#737373"));
                            row.addView(R.id.ntw_sheets_layout, sheetView);
                        }

                    } else {
                        // A single sheet is shown without its title prefix.
                        Sheet sheet = sheets.get(0);
                        RemoteViews sheetView = new RemoteViews(context.getPackageName(), R.layout.widget_nt_sheet_layout);
                        sheetView.setTextViewText(R.id.ntw_sheet_text_view, NotesTreeViewAdapter.getSheetText(sheet));
                        sheetView.setInt(R.id.ntw_sheet_text_view, "setMaxLines", maxLines);
                        sheetView.setTextColor(R.id.ntw_sheet_text_view, darkTheme ? Color.parseColor("#bbbbbb") : Color.parseColor("#737373"));
                        row.addView(R.id.ntw_sheets_layout, sheetView);
                    }

                }
            }

            // Set the expand image
            if (note.isWidgetExpanded()) {
                int expandedIconId = darkTheme ? EXPANDED_ICON_DARK_THEME : EXPANDED_ICON_LIGHT_THEME;
                row.setImageViewResource(R.id.ntw_expand_collapse_image_view, expandedIconId);
            } else {
                int collapsedIconId = darkTheme ? COLLAPSED_ICON_DARK_THEME : COLLAPSED_ICON_LIGHT_THEME;
                row.setImageViewResource(R.id.ntw_expand_collapse_image_view, collapsedIconId);
            }

            // Set the item click intent
            final Intent launchIntent = new Intent();
            // The host merges this fill-in intent with the list's pending-intent template;
            // operation 100 and the note id identify the tapped note.
            launchIntent.putExtra("operation", 100);
            launchIntent.putExtra("note_id", note.getId());
            row.setOnClickFillInIntent(R.id.note_title_linear, launchIntent);

            // Set the expand/collapse click intent
            if (hasChildNotes) {
                if (note.haveChild()) {
                    row.setViewVisibility(R.id.ntw_expand_collapse_image_view, View.VISIBLE);
                } else {
                    row.setViewVisibility(R.id.ntw_expand_collapse_image_view, View.INVISIBLE);
                }
                final Intent expandCollapseIntent = new Intent();
                // Operation 103 is attached only to the expand/collapse icon, so it is kept apart
                // from the title tap.
                expandCollapseIntent.putExtra("operation", 103);
                expandCollapseIntent.putExtra("note_id", note.getId());
                row.setOnClickFillInIntent(R.id.ntw_expand_collapse_image_view, expandCollapseIntent);
            } else {
                row.setViewVisibility(R.id.ntw_expand_collapse_image_view, View.GONE);
            }
        }
        return row;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        // The ids are note ids from getItemId, which lets the host match rows across refreshes.
        return true;
    }

    @Override
    public void onCreate() {
        // Only resets the list; the notes are loaded in onDataSetChanged, which the host calls
        // after onCreate.
        notes = new ArrayList<>();

    }

    @Override
    public void onDataSetChanged() {
        // Preferences are reread on every refresh, so configuration changes apply without
        // recreating the factory.
        selectedListId = NotesWidgetConfigureActivity.loadSelectedListIdPref(context, appWidgetId);
        sortOrder = NotesWidgetConfigureActivity.loadSortByPref(context, appWidgetId);
        // 5: follow the sort order chosen in the notes module
        if (sortOrder == NotesMainActivity.SORT_AS_IN_THE_APP) {
            SharedPreferences settings = context.getSharedPreferences("notes_preference", Context.MODE_PRIVATE);
            // Falls back to title ascending when the notes module has stored no order.
            sortOrder = settings.getInt("nt_pref_key_order_by", NotesMainActivity.SORT_BY_TITLE_ASC);
        }
        // Clearing in place keeps the same list instance that getCount and getViewAt read.
        notes.clear();
        List<Note> allNotes = noteRepository.getByTreeId(selectedListId, sortOrder);
        // Reset before rebuilding, since addChildNotes only ever sets it to true.
        hasChildNotes = false;


        for (Note note : allNotes) {
            // Any parent id of zero or below counts as a root; roots keep the repository order,
            // each followed by its expanded descendants.
            if (note.getParentId() <= 0) {
                note.setHaveChild(false);
                note.setLevel(0);
                notes.add(note);
                addChildNotes(note, allNotes, 1);
            }
        }
    }

    @Override
    public void onDestroy() {
        notes.clear();
    }
}
