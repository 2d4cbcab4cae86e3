/*
 * Tree adapter for notes that renders each node as a row, keeps a list of selected notes, and
 * writes expand state and drag reordering through the note repository. updateView fills a row much
 * like NoteViewUiManager, but it reads the preview line count on each call, colours the draft
 * suffix and shows the drag handle when dragging is enabled. decorateItem then paints the
 * selection bar. Selection changes are reported to an optional listener, together with the note
 * list given to the constructor. The static getSheetText turns list markup in a sheet's coded text
 * into numbered or bulleted plain lines and is shared with the list binder.
 */
package com.priralor.android.notes.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priralor.android.epim_lib.treeview.AbstractTreeViewAdapter;
import com.priralor.android.epim_lib.treeview.NodeNotInTreeException;
import com.priralor.android.epim_lib.treeview.TreeNodeInfo;
import com.priralor.android.epim_lib.treeview.TreeStateManager;
import com.priralor.android.essentialpim.MultipleSelection;
import com.priralor.android.essentialpim.OnSelectionChangeListener;
import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.SQLiteBaseObjectRepository;
import com.priralor.android.essentialpim.database.DBEpimHelper;
import com.priralor.android.essentialpim.models.AttachmentRef;
import com.priralor.android.essentialpim.specifications.AttachmentRefByObjectGlobalId;
import com.priralor.android.notes.database.DBNotesHelper;
import com.priralor.android.notes.database.repository.NoteRepository;
import com.priralor.android.notes.database.repository.SheetRepository;
import com.priralor.android.notes.models.Note;
import com.priralor.android.notes.models.Sheet;
import com.priralor.android.notes.specifications.SheetByNoteId;

import java.util.List;

public class NotesTreeViewAdapter extends AbstractTreeViewAdapter<Note> implements MultipleSelection<Note> {

    /**
     * Optional; each selection change checks it for null before calling it.
     */
    private OnSelectionChangeListener<Note> selectionListener;
    private DBNotesHelper mDBNotesHelper;
    private NoteRepository mNoteRepository;
    private SharedPreferences preferences;
    private List<Note> noteList;
    private SheetRepository sheetRepository;
    private SQLiteBaseObjectRepository<AttachmentRef> attachmentRepository;
    /**
     * Caller-supplied list of selected notes; selectAll and selectNone change it in place, while
     * setSelected replaces the reference.
     */
    public List<Note> selectedItem;
    private long treeId;
    /**
     * When false, indentation is zero and each row shows its padding view instead.
     */
    private boolean hasChildren = true;
    /**
     * Set once from the constructor and read by updateView to show or hide each row's drag handle.
     */
    private boolean dragEnabled = false;


    public NotesTreeViewAdapter(Activity activity, TreeStateManager<Note> treeStateManager,
                                int numberOfLevels, boolean enableDrag, long treeId, List<Note> tasks,
                                List<Note> selected){

        super(activity, treeStateManager, numberOfLevels);

        mDBNotesHelper = DBNotesHelper.getInstance(activity);
        sheetRepository = mDBNotesHelper.getSheetRepository();
        mNoteRepository = mDBNotesHelper.getNoteRepository();
        dragEnabled = enableDrag;
        preferences = activity.getSharedPreferences("note_preference", Context.MODE_PRIVATE);
        noteList = tasks;
        selectedItem = selected;
        this.treeId = treeId;

        DBEpimHelper helper = DBEpimHelper.getInstance(activity);
        attachmentRepository = helper.getAttachmentRefRepository();
    }

    /**
     * Appends the sync-error label in parentheses and styles only that suffix bold italic red,
     * starting at the plain title's length.
     */
    private SpannableString buildErrorTitle(Note item) {
        SpannableString spanString = new SpannableString(item.getPlainTitle() + " (" + getActivity().getString(R.string.note_sync_error_label) + ")");
        final StyleSpan boldItalic = new StyleSpan(Typeface.BOLD_ITALIC);
        final ForegroundColorSpan red = new ForegroundColorSpan(Color.rgb(255, 0, 0));
        spanString.setSpan(boldItalic, item.getPlainTitle().length(), spanString.length(), 0);
        spanString.setSpan(red, item.getPlainTitle().length(), spanString.length(), 0);
        return spanString;
    }

    /**
     * Walks back from the end over newlines and zero-width spaces and cuts there; a text made only
     * of these becomes empty, and null also gives an empty string.
     */
    private static String trimTrailingBreaks(String text) {
        String result = "";

        if (text != null) {
            int i = text.length();
            while (i > 0 && (text.charAt(i - 1) == '\n' || text.charAt(i - 1) == '\u200b')) {
                i--;
            }
            result = text.substring(0, i);
        }
        return result;
    }

    /**
     * The list branch runs only when the coded text contains an opening ol or ul tag. It then
     * splits the coded text on <br/> and the plain text on any line break, and pairs lines by
     * index. A plain line is examined only when the coded line at the same index contains its
     * trimmed text. Other sheets return their plain text, trimmed at the end like the list result.
     * The list branch needs non-null plain text.
     */
    static public String getSheetText(Sheet sheet) {
        String sheetText;

        if (!TextUtils.isEmpty(sheet.getCodedText())
                && (sheet.getCodedText().contains("<ol>") || sheet.getCodedText().contains("<ul>"))) {
            int olHead = -1;
            int olTail = -1;
            int ulHead = -1;
            int ulTail = -1;
            boolean isNumber = false;
            // A single counter for the whole sheet, starting at 1 and increased on each numbered
            // line.
            int num = 1;
            boolean isOpeningUl = false;
            String text = sheet.getCodedText();
            String[] codedLines = text.split("<br/>");

            String[] strings = sheet.getPlainText().split("\\r\\n|\\n|\\r");
            sheetText = "";
            for (int i = 0; i < strings.length; i++) {
                // Plain lines with no coded line at the same index, or whose text is not found in
                // it, are copied unchanged.
                if (codedLines.length > i && codedLines[i].contains(strings[i].trim())) {
                    olHead = codedLines[i].indexOf("<ol>");
                    olTail = codedLines[i].indexOf("</ol>");

                    ulHead = codedLines[i].indexOf("<ul>");
                    ulTail = codedLines[i].indexOf("</ul>");

                    // Position of the line's text inside its coded line, compared with the tag
                    // positions to tell whether the text sits inside a list.
                    int head = codedLines[i].indexOf(strings[i].trim());

                    // A line with an opening ol tag is numbered when its text comes after that tag
                    // and before any closing tag on the same line; this also starts numbering for
                    // later lines. Example: coded lines "<ol><li>a</li>" and "<li>b</li></ol>"
                    // with plain lines "a" and "b" give head 8 after olHead 0, so "1. a". Then
                    // head 4 before olTail 10 gives "2. b".
                    if (olHead >= 0) {
                        if (head > olHead && (head < olTail || olTail < 0)) {
                            strings[i] = String.valueOf(num) + ". " + strings[i];
                            num++;
                            isNumber = true;
                        }
                    } else if (isNumber && (head < olTail || olTail < 0)) {
                        strings[i] = String.valueOf(num) + ". " + strings[i];
                        num++;
                    }

                    // A closing tag on this line stops numbering for the lines after it, once this
                    // line has been handled.
                    if (olTail >= 0) {
                        isNumber = false;
                    }

                    // Bullets follow the same rule with a bullet and a space. Bullets are added
                    // after numbering, so a line matching both gets the bullet in front of the
                    // number.
                    if (ulHead >= 0) {
                        if (head > ulHead && (head < ulTail || ulTail < 0)) {
                            strings[i] = "\u2022 " + strings[i];
                            isOpeningUl = true;
                        }
                    } else if (isOpeningUl && (head < ulTail || ulTail < 0)) {
                        strings[i] = "\u2022 " + strings[i];
                    }

                    if (ulTail >= 0) {
                        isOpeningUl = false;
                    }

                }

                // Joins the processed lines with single newlines, whatever line breaks the plain
                // text used.
                sheetText += (i > 0 ? "\n" : "") + strings[i];
            }
        } else {
            sheetText = sheet.getPlainText();
        }

        // Trailing newlines and zero-width spaces are removed in both branches.
        return trimTrailingBreaks(sheetText);
    }

    @Override
    protected int calculateIndentation(TreeNodeInfo<Note> info) {
        // A tree marked as having no children is drawn flat, with no indentation.
        if (hasChildren) {
            return super.calculateIndentation(info);
        }
        return 0;
    }

    @Override
    public void decorateItem(View root, TreeNodeInfo<Note> treeNodeInfo) {
        // The base decoration runs first; the selection colour is applied on top of it.
        super.decorateItem(root, treeNodeInfo);

        View selectRow = root.findViewById(R.id.selection_bar);

        if (selectRow != null) {
            // Reset before the scan so a row whose note is no longer selected loses the grey
            // colour.
            selectRow.setBackgroundColor(Color.TRANSPARENT);
            for (Note selectedNote : selectedItem) {
                // Matches by note id, so a selected note object equal by id but not the same
                // instance still counts.
                if (selectedNote.getId().equals(treeNodeInfo.getId().getId())) {
                    selectRow.setBackgroundColor(0x88888888);
                    break;
                }
            }
        }
    }

    @Override
    public long getItemId(final int position) {
        // The adapter item id is the note's own id, not its position.
        return getTreeId(position).getId();
    }

    public long getListId() {
        return treeId;
    }

    @Override
    public View getNewChildView(final TreeNodeInfo<Note> treeNodeInfo) {
        final LinearLayout ll = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.note_tree_row, null);
        // A fresh row is filled through the same updateView logic used for every row.
        return updateView(ll, treeNodeInfo);
    }

    @Override
    public List<Note> getSelected() {
        return selectedItem;
    }

    public List<Note> getTaskList() {
        return noteList;
    }

    @Override
    public void handleItemClick(final View view, final Object id) {
        super.handleItemClick(view, id);
    }

    public boolean isHasChildren() {
        return hasChildren;
    }

    /**
     * Collapse and expand set the flag on the note and write it to the repository by note id, so
     * the stored expand state follows the tree.
     */
    @Override
    public void onCollapsed(TreeNodeInfo<Note> info) {
        Note note = info.getId();
        note.setExpanded(false);
        mNoteRepository.updateExpanded(note.getId(), note.isExpanded());
    }

    @Override
    public void onExpanded(TreeNodeInfo<Note> info) {
        Note note = info.getId();
        note.setExpanded(true);
        mNoteRepository.updateExpanded(note.getId(), note.isExpanded());
    }
    /**
     * Removes the note from the list and, with all its descendants, from the tree; a note that is
     * not in the tree is still removed from the list.
     */
    public void removeNote(Note note) {
        noteList.remove(note);
        try {
            treeStateManager.removeNodeRecursively(note);
        } catch (NodeNotInTreeException ignored) {
            // the note is not in the tree
        }
    }

    @Override
    public void selectAll() {
        // Clears, then adds every listed note and, depth first, all their descendants before
        // refreshing the tree and notifying the listener.
        selectedItem.clear();
        selectedItem.addAll(noteList);
        for (Note task : noteList) {
               selectAllSubItem(task);
        }
        treeStateManager.refresh();
        if (selectionListener != null) selectionListener.onSelectChange(selectedItem, noteList);
    }

    /**
     * Recursively adds the children of every level below the given note; the note itself is not
     * added here.
     */
    public void selectAllSubItem(Note item) {
        selectedItem.addAll(item.getChildren());
        for (Note note : item.getChildren()) {
            selectAllSubItem(note);
        }
    }

    @Override
    public void selectNone() {
        // Clears in place, so any holder of the same list reference sees the empty selection too.
        selectedItem.clear();
        treeStateManager.refresh();
        if (selectionListener != null) selectionListener.onSelectChange(selectedItem, noteList);
    }

    public void setHasChildren(boolean mHasChildren) {
        hasChildren = mHasChildren;
    }

    public void setOnSelectionChangeListener(OnSelectionChangeListener listener) {
        selectionListener = listener;
    }

    /**
     * Adopts the given list as the selection and notifies the listener; unlike selectAll and
     * selectNone it does not refresh the tree.
     */
    @Override
    public void setSelected(List<Note> list) {
        selectedItem = list;
        if (selectionListener != null) selectionListener.onSelectChange(list, noteList);
    }

    @Override
    public void swapElements(int firstIndex, int secondIndex, int firstTop, boolean needMakeChild) {
        Note item1 = getTreeId(firstIndex);
        Note item2 = getTreeId(secondIndex);

        if (needMakeChild) {
            Note parent = item1.getParent();

            if (parent != null) {
                parent.getChildren().remove(item1);
            }

            item2.getChildren().add(item1);

            item1.setParent(item2);
            item1.setParentId(item2.getId());
            setHasChildren(true);
        } else {
            if (item1.getParentId() != item2.getParentId()) {
                Note parent = item1.getParent();
                Note parent2 = item2.getParent();

                if (parent != null) {
                    parent.getChildren().remove(item1);
                }

                if (parent2 != null){
                    parent2.getChildren().add(item1);
                }
                // Set even when item2 has no parent object, so item1 then has no parent object
                // either.
                item1.setParent(parent2);
            }

            item1.setParentId(item2.getParentId());
        }

        item1.setPosition(secondIndex);
        item2.setPosition(firstIndex);

        mNoteRepository.updatePosition(item1.getId(), secondIndex, item1.getParentId());
        mNoteRepository.updatePosition(item2.getId(), firstIndex, item2.getParentId());

        super.swapElements(firstIndex, secondIndex, firstTop, needMakeChild);
    }

    @Override
    public LinearLayout updateView(final View root, final TreeNodeInfo<Note> treeNodeInfo) {
        // Places the expand indicator at the top right of every row.
        setIndicatorGravity(Gravity.TOP|Gravity.RIGHT);

        LinearLayout ll = (LinearLayout) root;
        Note item = treeNodeInfo.getId();
        // The note is kept on the row so click handling can read it from the tag.
        ll.setTag(item);
        // Padding is shown only in a flat tree, taking the place of the missing indentation.
        ll.findViewById(R.id.note_row_padding).setVisibility(hasChildren ? View.GONE : View.VISIBLE);

        TextView tv = ll.findViewById(R.id.row_title_text);
        // For drafts only the suffix after the plain title is italic and dark red; the title stays
        // plain.
        if (item.isDraft()) {
            SpannableString spanString = new SpannableString(item.getPlainTitle() + " (" + getActivity().getString(R.string.note_draft_label) + ")");
            final StyleSpan italic = new StyleSpan(Typeface.ITALIC);
            final ForegroundColorSpan draftColor = new ForegroundColorSpan(Color.rgb(155, 45, 48));
            spanString.setSpan(italic, item.getPlainTitle().length(), spanString.length(), 0);
            spanString.setSpan(draftColor, item.getPlainTitle().length(), spanString.length(), 0);
            tv.setText(spanString);
        } else {
            tv.setText(item.getPlainTitle());
        }

        ImageView attachment = ll.findViewById(R.id.row_attachment_icon);
        // One attachment query runs per row update; any reference matching the global id shows the
        // icon.
        if (attachmentRepository.get(new AttachmentRefByObjectGlobalId(item.getGlobalId())).size() == 0) {
            attachment.setVisibility(View.GONE);
        } else {
            attachment.setVisibility(View.VISIBLE);
        }

        LinearLayout noteView = ll.findViewById(R.id.note_row_sheets);
        // Old previews are cleared and the block hidden, so the row shows previews only if sheets
        // are found below.
        noteView.removeAllViews();
        noteView.setVisibility(View.GONE);

        // Read on every update, so a changed preference applies on the next redraw; a non-numeric
        // value throws NumberFormatException.
        int previewLines = Integer.parseInt(preferences.getString(getActivity().getString(R.string.nt_pref_key_preview_lines), "2"));

        if (previewLines > 0) {
            List<Sheet> sheets;

            String projection = "_id, global_id, updated, title, indexfield, plaintext";

            // Any exception from the full read falls back to the reduced column set; a failure
            // there is not caught.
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
                noteView.setVisibility(View.VISIBLE);

                LayoutInflater inflater = getActivity().getLayoutInflater();
                if (sheets.size() > 1) {
                    for (Sheet sheet : sheets) {
                        TextView sheetView = (TextView) inflater.inflate(R.layout.note_sheet_preview, noteView, false);
                        // In multi-sheet rows a sheet without a title shows an empty preview;
                        // otherwise the title and colon are italic.
                        if (sheet.getTitle() != null) {
                            SpannableString spanString = new SpannableString(sheet.getTitle() + ": " + getSheetText(sheet));
                            spanString.setSpan(new StyleSpan(Typeface.ITALIC), 0, sheet.getTitle().length() + 1, 0);
                            sheetView.setText(spanString);
                        } else {
                            sheetView.setText("");
                        }
                        sheetView.setMaxLines(previewLines);
                        noteView.addView(sheetView);
                    }
                } else {
                    // A single sheet shows only its text, with no title prefix.
                    TextView sheetView = (TextView) inflater.inflate(R.layout.note_sheet_preview, noteView, false);

                    sheetView.setText(getSheetText(sheets.get(0)));
                    sheetView.setMaxLines(previewLines);
                    noteView.addView(sheetView);
                }
            }
        }

        ImageView dragHandle = ll.findViewById(R.id.note_row_drag_handle);

        // Set on every update so a reused row follows the adapter's drag setting.
        if (dragEnabled) {
            dragHandle.setVisibility(View.VISIBLE);
        } else {
            dragHandle.setVisibility(View.GONE);
        }

        return ll;
    }
}
