/*
 * Binds a Note into a NoteViewHolder for list-style views. It sets the title with an italic draft
 * suffix and shows the attachment icon when any attachment reference matches the note's global id.
 * It adds one text preview per sheet and greys the row when the note's id equals the id of any
 * selected object. The preview line count is read once, in the constructor, so a later preference
 * change needs a new manager. Sheet text comes from NotesTreeViewAdapter.getSheetText, which keeps
 * these previews in step with the tree view. onCreateViewHolder inflates the row that
 * onBindViewHolder then fills on every bind.
 */
package com.priralor.android.notes.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.priralor.android.essentialpim.EPIMBaseObject;
import com.priralor.android.essentialpim.MultipleSelection;
import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.RecyclerViewUiManager;
import com.priralor.android.essentialpim.SQLiteBaseObjectRepository;
import com.priralor.android.essentialpim.database.DBEpimHelper;
import com.priralor.android.essentialpim.models.AttachmentRef;
import com.priralor.android.essentialpim.specifications.AttachmentRefByObjectGlobalId;
import com.priralor.android.notes.database.DBNotesHelper;
import com.priralor.android.notes.database.repository.SheetRepository;
import com.priralor.android.notes.models.Note;
import com.priralor.android.notes.models.Sheet;
import com.priralor.android.notes.specifications.SheetByNoteId;

import java.util.List;

public class NoteViewUiManager extends RecyclerViewUiManager<NoteViewHolder, Note> {
    private final String draftLabel;
    private final String errorLabel;
    private SQLiteBaseObjectRepository<AttachmentRef> attachmentRepository;
    /**
     * Only read during binding, to decide which rows get the selection colour.
     */
    private MultipleSelection<? extends EPIMBaseObject> selection;
    private SheetRepository sheetRepository;
    private DBNotesHelper notesHelper;
    /**
     * Maximum lines shown per sheet preview; zero or less turns previews off. Parsed from a string
     * preference with default "2", so a non-numeric stored value makes the constructor throw
     * NumberFormatException.
     */
    private int previewLines;

    public NoteViewUiManager(Context context, MultipleSelection<? extends EPIMBaseObject> selection) {
        this.selection = selection;
        previewLines = Integer.parseInt(context.getSharedPreferences("note_preference", Context.MODE_PRIVATE).getString(context.getString(R.string.nt_pref_key_preview_lines), "2"));

        notesHelper = DBNotesHelper.getInstance(context);
        sheetRepository = notesHelper.getSheetRepository();

        DBEpimHelper helper = DBEpimHelper.getInstance(context);
        attachmentRepository = helper.getAttachmentRefRepository();

        draftLabel = context.getString(R.string.note_draft_label);
        errorLabel = context.getString(R.string.note_sync_error_label);
    }

    /**
     * Appends the sync-error label in parentheses and styles only the appended part, bold italic
     * and red; for title "Plan" both spans start at index 4 and run to the end.
     */
    private SpannableString buildRedTitle(Note note) {
        SpannableString spanString = new SpannableString(note.getPlainTitle() + " (" + errorLabel + ")");
        StyleSpan boldItalic = new StyleSpan(Typeface.BOLD_ITALIC);
        ForegroundColorSpan red = new ForegroundColorSpan(Color.rgb(255, 0, 0));
        spanString.setSpan(boldItalic, note.getPlainTitle().length(), spanString.length(), 0);
        spanString.setSpan(red, note.getPlainTitle().length(), spanString.length(), 0);
        return spanString;
    }

    @Override
    public void onBindViewHolder(NoteViewHolder holder, Note item, int position) {

        // Rows are recycled, so sheet previews left by the previous note must be removed before
        // new ones are added.
        holder.noteView.removeAllViews();

        // Only the suffix starting at the end of the plain title is italic; the title itself keeps
        // the normal style.
        if (item.isDraft()) {
            SpannableString spanString = new SpannableString(item.getPlainTitle() + " (" + draftLabel + ")");
            StyleSpan italic = new StyleSpan(Typeface.ITALIC);
            spanString.setSpan(italic, item.getPlainTitle().length(), spanString.length(), 0);
            holder.descriptionView.setText(spanString);
        } else {
            holder.descriptionView.setText(item.getPlainTitle());
        }

        // Hidden by default and made visible only when at least one sheet is found below.
        holder.noteView.setVisibility(View.GONE);

        // One attachment query runs per bind; any matching reference shows the icon.
        if (attachmentRepository.get(new AttachmentRefByObjectGlobalId(item.getGlobalId())).size() == 0) {
            holder.attachment.setVisibility(View.GONE);
        } else {
            holder.attachment.setVisibility(View.VISIBLE);
        }

        if (previewLines > 0) {
            List<Sheet> sheets;

            // Reduced column list, used when the full read throws and when it returns a sheet
            // without an id.
            String projection = "_id, global_id, updated, title, indexfield, plaintext";

            // Any exception from the full read falls back to the reduced read; an exception there
            // is not caught.
            try {
                sheets = sheetRepository.get("indexfield ASC", new SheetByNoteId(item.getId()));
            } catch (Exception e) {
                sheets = sheetRepository.get("indexfield ASC", projection, new SheetByNoteId(item.getId()));
            }

            if (sheets != null && sheets.size() > 0) {
                // sheets without an id were not fully loaded, so reload them with the reduced column set
                boolean isMigration = false;
                for (Sheet sheet : sheets) {
                    if (sheet.getId() == null) {
                        isMigration = true;
                        break;
                    }
                }
                if (isMigration) {
                    sheets = sheetRepository.get("indexfield ASC", projection, new SheetByNoteId(item.getId()));
                }
            }

            if (sheets != null && sheets.size() > 0) {
                holder.noteView.setVisibility(View.VISIBLE);

                LayoutInflater inflater = LayoutInflater.from(holder.itemView.getContext());
                if (sheets.size() > 1) {
                    for (Sheet sheet : sheets) {
                        TextView sheetView = (TextView) inflater.inflate(R.layout.note_sheet_preview, holder.noteView, false);
                        SpannableString spanString = new SpannableString(sheet.getTitle() + ": " + NotesTreeViewAdapter.getSheetText(sheet));
                        spanString.setSpan(new StyleSpan(Typeface.ITALIC), 0, sheet.getTitle().length() + 1, 0);
                        sheetView.setText(spanString);
                        // Limits each preview TextView, not the whole block, so n sheets can take
                        // up to n times previewLines lines.
                        sheetView.setMaxLines(previewLines);
                        holder.noteView.addView(sheetView);
                    }
                } else {
                    TextView sheetView = (TextView) inflater.inflate(R.layout.note_sheet_preview, holder.noteView, false);

                    sheetView.setText(NotesTreeViewAdapter.getSheetText(sheets.get(0)));
                    sheetView.setMaxLines(previewLines);
                    holder.noteView.addView(sheetView);
                }
            }
        }

        // Reset first so a recycled row that showed a selected note loses the grey colour.
        holder.itemView.setBackgroundColor(Color.TRANSPARENT);

        // Linear scan over the selection on every bind, matching ids with equals.
        for (EPIMBaseObject selected : selection.getSelected()) {
            if (selected.getId().equals(item.getId())) {
                holder.itemView.setBackgroundColor(0x88888888);
                break;
            }
        }

        // The note is stored on the content view so click handling can read it back from the tag.
        holder.view.setTag(item);
    }

    @Override
    public NoteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.note_tree_row, parent, false);
        return new NoteViewHolder(view);
    }
}
