/*
 * Drives the notes module through Robolectric activities and checks what each job leaves in the
 * notes and main databases. openNotes starts from the home screen. writeNote and save fill in the
 * editor and hand its result back to the caller, as a real return would. select, actionItem and
 * rename work the tree list's long press, its action mode and the rename dialog. Every test reads
 * results through the two database singletons, and dropSingletons nulls their static instances
 * after each test. After almost every UI step, idle() runs the work the activities posted to the
 * main looper. Several helpers are public static, which lets code outside this class call them.
 */
package com.priralor.android.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import android.view.ActionMode;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;
import androidx.viewpager.widget.ViewPager;

import com.onegravity.rteditor.RTEditText;
import com.onegravity.rteditor.spans.AbsoluteSizeSpan;
import com.onegravity.rteditor.spans.BulletSpan;
import com.onegravity.rteditor.spans.CheckboxSpan;
import com.onegravity.rteditor.spans.ImageSpan;
import com.onegravity.rteditor.spans.SearchHighlightSpan;
import com.priralor.android.epim_lib.treeview.TreeViewList;
import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.activities.EpimMainActivity;
import com.priralor.android.essentialpim.AppSingletons;
import com.priralor.android.essentialpim.database.DBEpimHelper;
import com.priralor.android.essentialpim.managers.FileManager;
import com.priralor.android.essentialpim.models.Tag;
import com.priralor.android.notes.activities.NoteEditActivity;
import com.priralor.android.notes.activities.NotesMainActivity;
import com.priralor.android.notes.activities.NotesPreferenceActivity;
import com.priralor.android.notes.activities.SearchActivity;
import com.priralor.android.notes.database.DBNotesHelper;
import com.priralor.android.notes.models.Media;
import com.priralor.android.notes.models.Note;
import com.priralor.android.notes.models.Sheet;
import com.priralor.android.notes.models.Tree;
import com.priralor.android.notes.specifications.SheetByNoteId;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The jobs of the notes: from the home screen's notes button, on notes typed into the editor,
 * asserting what they leave in the notes database.
 */
@RunWith(RobolectricTestRunner.class)
public class NotesJobsTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * getInstance would otherwise hand the next test a helper built on this test's application and
     * database, so its rows would leak across tests.
     */
    @After
    public void dropSingletons() {
        ReflectionHelpers.setStaticField(DBNotesHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(DBEpimHelper.class, "instance", null);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Calls getInstance on every use, so after dropSingletons the first call builds a fresh
     * helper.
     */
    private static DBNotesHelper db() {
        return DBNotesHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Scans every note in repository order and returns the first one with the title, or null.
     * After a paste duplicates a title, which copy comes back depends on that order.
     */
    private static Note note(String title) {
        for (Note note : db().getNoteRepository().get()) {
            if (title.equals(note.getTitle())) {
                return note;
            }
        }
        return null;
    }

    /** The home screen's notes button, and the notes screen it starts. */
    public static NotesMainActivity openNotes() {
        // setup() takes the activity through create, start and resume. The click only records the
        // start intent, so the notes screen is built from that intent by hand.
        EpimMainActivity home = Robolectric.buildActivity(EpimMainActivity.class).setup().get();
        home.findViewById(R.id.button_notes).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(NotesMainActivity.class.getName(), intent.getComponent().getClassName());
        NotesMainActivity notes = Robolectric.buildActivity(NotesMainActivity.class, intent).setup().get();
        idle();
        return notes;
    }

    /**
     * The pager tags each sheet's editor with its index, so this returns null for a sheet whose
     * page the pager has not created.
     */
    private static RTEditText page(NoteEditActivity editor, int index) {
        ViewPager pager = editor.findViewById(R.id.note_sheet_pager);
        return pager.findViewWithTag(index);
    }

    private static NoteEditActivity startEditor(Intent intent) {
        NoteEditActivity editor = Robolectric.buildActivity(NoteEditActivity.class, intent).setup().get();
        idle();
        return editor;
    }

    /** Saves with the check mark and hands the editor's result back to the screen that started it. */
    private static void save(Activity caller, Intent intent, NoteEditActivity editor) {
        // clickMenuItem returns false when no item with that id was handled, which would otherwise
        // let the save silently not happen.
        assertTrue(shadowOf(editor).clickMenuItem(R.id.done));
        idle();
        // The result code and intent are read only after finish(), so the caller receives exactly
        // what the editor set while saving.
        editor.finish();
        shadowOf(caller).receiveResult(intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        idle();
    }

    /** The editor the caller started last: title and first sheet typed in, then saved. */
    public static void writeNote(Activity caller, String title, String text) {
        // getNextStartedActivityForResult takes the intent off the queue, so this must follow
        // exactly one click that started the editor.
        Intent intent = shadowOf(caller).getNextStartedActivityForResult().intent;
        NoteEditActivity editor = startEditor(intent);
        ((EditText) editor.findViewById(R.id.title)).setText(title);
        page(editor, 0).getText().append(text);
        save(caller, intent, editor);
    }

    /**
     * The pager holds several notebook pages at once. The list whose adapter is the one the pager
     * adapter gives for the current tab is the one on screen. The findViewById fallback covers the
     * case where none matches.
     */
    private static TreeViewList treeList(NotesMainActivity notes) {
        ViewPager pager = notes.findViewById(R.id.main_view_pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            TreeViewList list = pager.getChildAt(i).findViewById(R.id.treeViewList);
            if (list != null && list.getAdapter() == ((com.priralor.android.notes.adapters.TreesPagerAdapter) pager.getAdapter()).getAdapter(pager.getCurrentItem())) {
                return list;
            }
        }
        return notes.findViewById(R.id.treeViewList);
    }

    /**
     * The first loop scrolls each matching position into view, so the last match wins. The second
     * loop then finds the row among the attached children by its Note tag. The error reports how
     * many rows are attached against how many the adapter holds.
     */
    private static View row(NotesMainActivity notes, String title) {
        TreeViewList list = treeList(notes);
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(((Note) list.getItemAtPosition(i)).getTitle())) {
                list.setSelection(i); // brings the row on screen
                idle();
            }
        }
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            Note note = (Note) row.getTag();
            if (note != null && title.equals(note.getTitle())) {
                return row;
            }
        }
        throw new AssertionError("no row for " + title + " among " + list.getChildCount() + " of " + list.getCount());
    }

    /** Long-presses the row of the note, which selects it and opens the action mode. */
    private static void select(NotesMainActivity notes, String title) {
        TreeViewList list = treeList(notes);
        View row = row(notes, title);
        // The long-click listener is called directly with the row's position and id, as a real
        // long press would call it.
        int position = list.getPositionForView(row);
        list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
        idle();
    }

    private static void actionItem(NotesMainActivity notes, int id) {
        // actionMode is a private field, read reflectively. It is null when no selection mode is
        // open, and then the assertion fails.
        ActionMode mode = ReflectionHelpers.getField(notes, "actionMode");
        assertNotNull(mode);
        mode.getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /** Types into the latest RenameDialog (an AndroidX AlertDialog) and presses OK. */
    private static void rename(String text) {
        // The dialog's private editText field is filled reflectively before OK is pressed.
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((EditText) ReflectionHelpers.getField(dialog, "editText")).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void dismissSnackbar() {
        // Advances the looper clock by six seconds. The tests rely on that being past the
        // snackbar's display time, so the work that runs once it goes away takes place.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        idle();
    }

    @Test
    public void notebookTabShowsTheNoteTreeThatCollapsesAndExpands() {
        NotesMainActivity notes = openNotes();
        // The FAB starts the editor for a new top-level note, and writeNote consumes that start.
        notes.findViewById(R.id.notes_fab).performClick();
        writeNote(notes, "Trip", "Things to pack");
        select(notes, "Trip");
        // Adding a child from the action mode makes the next note's parentId the selected note's
        // id.
        actionItem(notes, R.id.mode_add_child);
        writeNote(notes, "Tickets", "Train at nine");

        Note parent = note("Trip");
        assertEquals(parent.getId().longValue(), note("Tickets").getParentId());
        // Two rows means the child is shown under its expanded parent.
        assertEquals(2, treeList(notes).getCount());

        // one note, by its indicator
        row(notes, "Trip").findViewById(R.id.icon).performClick();
        idle();
        assertFalse(note("Trip").isExpanded());
        assertEquals(1, treeList(notes).getCount());
        row(notes, "Trip").findViewById(R.id.icon).performClick();
        idle();
        assertTrue(note("Trip").isExpanded());

        // all notes, from the menu
        shadowOf(notes).clickMenuItem(R.id.menu_collapse_all);
        idle();
        assertFalse(note("Trip").isExpanded());
        assertEquals(1, treeList(notes).getCount());

        shadowOf(notes).clickMenuItem(R.id.menu_expand_all);
        idle();
        assertTrue(note("Trip").isExpanded());
        assertEquals(2, treeList(notes).getCount());
    }

    @Test
    public void notesAreWrittenEditedCopiedMovedTaggedSharedAndDeleted() {
        NotesMainActivity notes = openNotes();
        notes.findViewById(R.id.notes_fab).performClick();
        writeNote(notes, "Groceries", "Milk");
        select(notes, "Groceries");
        actionItem(notes, R.id.mode_add_sibling);
        writeNote(notes, "Recipes", "Soup");
        // A sibling of a top-level note is top level too, and top level is stored as parentId 0.
        assertEquals(0, note("Recipes").getParentId());

        // open by a tap and edit
        TreeViewList list = treeList(notes);
        // Groceries is at position 0 here, so a tap on the first row opens it for editing.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        Intent open = shadowOf(notes).getNextStartedActivityForResult().intent;
        NoteEditActivity editor = startEditor(open);
        page(editor, 0).getText().append(" and bread");
        save(notes, open, editor);
        Note groceries = note("Groceries");
        // Sorting by "indexfield ASC" puts the note's first sheet at index 0.
        List<Sheet> sheets = db().getSheetRepository().get("indexfield ASC", new SheetByNoteId(groceries.getId()));
        assertEquals("Milk and bread", sheets.get(0).getPlainText().trim());

        // tag, share, copy and paste
        long tagId = DBEpimHelper.getInstance(app).getTagRepository().put(new Tag(null, null, "home", 0L));
        select(notes, "Groceries");
        actionItem(notes, R.id.mode_set_tags);
        // The tag picker's callback is called directly with the one chosen tag and an empty second
        // list, without the dialog.
        notes.onTagSelected(Collections.singletonList(DBEpimHelper.getInstance(app).getTagRepository().get(tagId)), new ArrayList<>());
        idle();
        assertEquals("home", DBEpimHelper.getInstance(app).getTagRepository().getTagByRefObjectId(groceries.getId(), 2).get(0).getValue());

        select(notes, "Groceries");
        actionItem(notes, R.id.mode_share);
        Intent share = shadowOf(notes).getNextStartedActivity();
        // A chooser intent wraps the real send intent in EXTRA_INTENT. The fallback reads the text
        // from the outer intent when there is no wrapper.
        Intent sent = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue((sent != null ? sent : share).getStringExtra(Intent.EXTRA_TEXT).contains("Milk and bread"));

        select(notes, "Groceries");
        actionItem(notes, R.id.mode_copy);
        shadowOf(notes).clickMenuItem(R.id.menu_paste);
        idle();
        // Copy and paste adds a second note with the same title, so exactly two "Groceries" are
        // expected.
        int copies = 0;
        for (Note n : db().getNoteRepository().get()) {
            copies += "Groceries".equals(n.getTitle()) ? 1 : 0;
        }
        assertEquals(2, copies);

        // move to a second notebook
        db().getTreeRepository().put(new Tree(null, null, "Work", 1, null), false);
        // The broadcast makes the screen reload its notebooks, so the "Work" tab exists before the
        // move dialog lists them.
        notes.sendBroadcast(new Intent("notes_content_changed"));
        idle();
        select(notes, "Recipes");
        actionItem(notes, R.id.mode_move_to_tree);
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 is taken as the second notebook, the same one the repository lists at index 1,
        // which is "Work" here.
        shadowOf(chooser).clickOnItem(1);
        idle();
        long workId = db().getTreeRepository().get().get(1).getId();
        assertEquals(workId, note("Recipes").getTreeId());

        // delete with confirmation from the editor
        Intent edit = new Intent(app, NoteEditActivity.class)
                .putExtra(NoteEditActivity.OPERATION, NoteEditActivity.EDIT_NOTE)
                .putExtra(NoteEditActivity.NOTE_ID, note("Recipes").getId());
        NoteEditActivity recipes = startEditor(edit);
        shadowOf(recipes).clickMenuItem(R.id.action_delete);
        // After the dialog's negative button is pressed, the test expects the note to be gone from
        // the database.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(null, note("Recipes"));

        // delete the selection: undo keeps the notes, a snackbar that goes deletes them
        ((ViewPager) notes.findViewById(R.id.main_view_pager)).setCurrentItem(0);
        idle();
        select(notes, "Groceries");
        actionItem(notes, R.id.mode_select_all);
        actionItem(notes, R.id.mode_delete);
        // The snackbar's action undoes the deletion. After the snackbar goes, the notes are still
        // there.
        notes.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        dismissSnackbar();
        assertNotNull(note("Groceries"));
        select(notes, "Groceries");
        actionItem(notes, R.id.mode_select_all);
        actionItem(notes, R.id.mode_delete);
        // Without undo, the pending deletion takes effect once the snackbar goes.
        dismissSnackbar();
        assertEquals(null, note("Groceries"));
    }

    @Test
    public void notebooksAreAddedRenamedReorderedSortedAndDeleted() {
        NotesMainActivity notes = openNotes();

        // Adding a notebook opens the rename dialog for its title, and the new tree is stored
        // last.
        shadowOf(notes).clickMenuItem(R.id.menu_add_tree);
        rename("Projects");
        List<Tree> trees = db().getTreeRepository().get();
        assertEquals("Projects", trees.get(trees.size() - 1).getTitle());

        shadowOf(notes).clickMenuItem(R.id.menu_rename_tree);
        rename("Ideas");
        // Renaming acts on the notebook now shown, which the test expects to be the second tree.
        assertEquals("Ideas", db().getTreeRepository().get().get(1).getTitle());

        // sort: the third row sorts by creation time, the first by title
        notes.findViewById(R.id.notes_fab).performClick();
        writeNote(notes, "b second", "x");
        // Two seconds pass between the two notes, so their creation times differ and the sort
        // order is decided.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        notes.findViewById(R.id.notes_fab).performClick();
        writeNote(notes, "a first", "y");
        shadowOf(notes).clickMenuItem(R.id.menu_sort_notes);
        ListView rows = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // The stored order value is the chosen row plus one: row 2 stores 3, creation time, so "b
        // second", written first, comes first. Row 0 stores 1, title, which puts "a first" first.
        rows.performItemClick(null, 2, 2);
        idle();
        assertEquals(3, notes.getSharedPreferences("notes_preference", Context.MODE_PRIVATE).getInt("nt_pref_key_order_by", 0));
        assertEquals("b second", ((Note) treeList(notes).getItemAtPosition(0)).getTitle());
        shadowOf(notes).clickMenuItem(R.id.menu_sort_notes);
        rows = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        rows.performItemClick(null, 0, 0);
        idle();
        assertEquals(1, notes.getSharedPreferences("notes_preference", Context.MODE_PRIVATE).getInt("nt_pref_key_order_by", 0));
        assertEquals("a first", ((Note) treeList(notes).getItemAtPosition(0)).getTitle());

        // delete the shown notebook; undo is not pressed
        int before = db().getTreeRepository().get().size();
        shadowOf(notes).clickMenuItem(R.id.menu_delete_tree);
        dismissSnackbar();
        assertEquals(before - 1, db().getTreeRepository().get().size());
    }

    @Test
    public void searchFindsNotesAndTheEditorHighlightsTheMatches() {
        NotesMainActivity notes = openNotes();
        notes.findViewById(R.id.notes_fab).performClick();
        writeNote(notes, "Garden", "Plant tulips\nWater the tulips");
        notes.findViewById(R.id.notes_fab).performClick();
        writeNote(notes, "Books", "Read more");

        Intent search = new Intent(app, SearchActivity.class).setAction(Intent.ACTION_SEARCH)
                .putExtra(SearchManager.QUERY, "tulips");
        // The search screen gets a standard ACTION_SEARCH intent with the query in
        // SearchManager.QUERY.
        SearchActivity found = Robolectric.buildActivity(SearchActivity.class, search).setup().get();
        ListView results = found.findViewById(R.id.notes_search_list);
        // "Garden" matches twice but is listed once, and "Books" does not match.
        assertEquals(1, results.getCount());
        assertEquals("Garden", ((Note) results.getItemAtPosition(0)).getTitle());

        results.performItemClick(results.getChildAt(0), 0, 0);
        Intent open = shadowOf(found).getNextStartedActivityForResult().intent;
        // The query travels to the editor in SEARCH_STRING so that the editor can highlight it.
        assertEquals("tulips", open.getStringExtra(NoteEditActivity.SEARCH_STRING));
        NoteEditActivity editor = startEditor(open);
        // The highlighting is done after a delay on the looper, so one second of looper time
        // passes before the spans are counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        RTEditText text = page(editor, 0);
        // One highlight span for each of the two occurrences of "tulips" in the sheet.
        assertEquals(2, text.getText().getSpans(0, text.length(), SearchHighlightSpan.class).length);
    }

    @Test
    public void sheetsPicturesAttachmentsAndSharedContentAreKeptWithTheNote() throws Exception {
        NotesMainActivity notes = openNotes();
        notes.findViewById(R.id.notes_fab).performClick();
        Intent intent = shadowOf(notes).getNextStartedActivityForResult().intent;
        NoteEditActivity editor = startEditor(intent);
        ((EditText) editor.findViewById(R.id.title)).setText("Holiday");
        page(editor, 0).getText().append("Beach");

        // add and rename a sheet
        shadowOf(editor).clickMenuItem(R.id.add_sheet_menu);
        rename("Photos");
        shadowOf(editor).clickMenuItem(R.id.rename_sheet_menu);
        rename("Pictures");

        // a picture from the gallery goes into the second sheet
        ViewPager pager = editor.findViewById(R.id.note_sheet_pager);
        pager.setCurrentItem(1);
        // The picture goes into the sheet that has focus, so the second page is shown and focused
        // first.
        page(editor, 1).requestFocus();
        File picture = new File(app.getCacheDir(), "sea.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        // The gallery button asks for storage permission first, and granting it up front lets the
        // button go straight to the picker.
        shadowOf(editor.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        editor.findViewById(R.id.rte_gallery_item).performClick();
        idle();
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The picker's answer is a file URI to a 4×4 PNG written just before.
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        idle();
        assertEquals(1, page(editor, 1).getText().getSpans(0, page(editor, 1).length(), ImageSpan.class).length);
        save(notes, intent, editor);

        Note holiday = note("Holiday");
        List<Sheet> sheets = db().getSheetRepository().get("indexfield ASC", new SheetByNoteId(holiday.getId()));
        assertEquals(2, sheets.size());
        assertEquals("Pictures", sheets.get(1).getTitle());
        List<Media> media = db().getAttachmentRepository().get();
        assertEquals(1, media.size());
        // The sheet's stored text refers to the attachment by its global id after "id:".
        assertTrue(sheets.get(1).getCodedText().contains("id:" + media.get(0).getGlobalId()));

        // delete the first sheet: it goes on the next save once the snackbar has gone
        Intent edit = new Intent(app, NoteEditActivity.class)
                .putExtra(NoteEditActivity.OPERATION, NoteEditActivity.EDIT_NOTE)
                .putExtra(NoteEditActivity.NOTE_ID, holiday.getId());
        editor = startEditor(edit);
        ((ViewPager) editor.findViewById(R.id.note_sheet_pager)).setCurrentItem(0);
        shadowOf(editor).clickMenuItem(R.id.delete_sheet_menu);
        // Deleting a sheet is undoable. Once the snackbar has gone, the next save removes it,
        // leaving only "Pictures".
        dismissSnackbar();
        save(notes, edit, editor);
        sheets = db().getSheetRepository().get("indexfield ASC", new SheetByNoteId(holiday.getId()));
        assertEquals(1, sheets.size());
        assertEquals("Pictures", sheets.get(0).getTitle());

        // a text shared from another app becomes a note
        Intent shared = new Intent(app, NoteEditActivity.class).setAction(Intent.ACTION_SEND)
                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Call the plumber");
        boolean handled = false;
        // Checks that the editor resolves for an image ACTION_SEND, which only the declared intent
        // filters decide.
        for (android.content.pm.ResolveInfo info : app.getPackageManager().queryIntentActivities(
                new Intent(Intent.ACTION_SEND).setType("image/png"), 0)) {
            handled |= NoteEditActivity.class.getName().equals(info.activityInfo.name);
        }
        assertTrue(handled);
        NoteEditActivity fromShare = startEditor(shared);
        shadowOf(fromShare).clickMenuItem(R.id.done);
        idle();
        // A shared plain text with no title becomes a note titled by that text.
        assertNotNull(note("Call the plumber"));
    }

    @Test
    public void settingsScreenHostsTheNotesPreferences() {
        NotesMainActivity notes = openNotes();
        shadowOf(notes).clickMenuItem(R.id.menu_module_settings);
        Intent intent = shadowOf(notes).getNextStartedActivityForResult().intent;
        assertEquals(NotesPreferenceActivity.class.getName(), intent.getComponent().getClassName());

        NotesPreferenceActivity settings = Robolectric.buildActivity(NotesPreferenceActivity.class, intent).setup().get();
        idle();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentByTag("NotesPreferenceFragment");
        SwitchPreferenceCompat account = fragment.findPreference(app.getString(R.string.nt_pref_key_account));
        assertFalse(account.isChecked());

        // turning Google sync off forgets the account
        app.getSharedPreferences("note_preference", Context.MODE_PRIVATE).edit()
                .putString("nt_pref_key_account", "anna@example.com").commit();
        // Calling the listener directly with false runs the sign-out path without changing the
        // switch's own state.
        account.getOnPreferenceChangeListener().onPreferenceChange(account, false);
        assertEquals(null, app.getSharedPreferences("note_preference", Context.MODE_PRIVATE)
                .getString("nt_pref_key_account", null));
    }

    @Test
    public void draggingANoteInManualOrderStoresItsNewPlace() {
        NotesMainActivity notes = openNotes();
        // The promo bar is dismissed first because, while it is shown, the list has no room for
        // the rows the drag needs.
        notes.findViewById(R.id.notes_promo_dismiss_button).performClick(); // the promo bar leaves the list no room
        for (String title : new String[]{"Alpha", "Beta", "Gamma"}) {
            notes.findViewById(R.id.notes_fab).performClick();
            writeNote(notes, title, "x");
        }
        shadowOf(notes).clickMenuItem(R.id.menu_sort_notes);
        ListView rows = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // Row 3 stores order 4, the manual order, in which the newest note, "Gamma", comes first.
        rows.performItemClick(null, 3, 3);
        idle();
        assertEquals(4, notes.getSharedPreferences("notes_preference", Context.MODE_PRIVATE).getInt("nt_pref_key_order_by", 0));
        assertEquals("Gamma", ((Note) treeList(notes).getItemAtPosition(0)).getTitle());

        // Gamma, on top, held by its handle and dropped on the last row.
        com.priralor.android.todo.ToDoJobsTest.dragHandle(notes, row(notes, "Gamma"), row(notes, "Alpha"));
        List<String> stored = new ArrayList<>();
        // Reading by "position ASC" gives the stored manual order, which should now be Beta,
        // Alpha, Gamma, all still top level.
        for (Note n : db().getNoteRepository().get("position ASC")) {
            stored.add(n.getTitle() + "|" + n.getParentId());
        }
        assertEquals(List.of("Beta|0", "Alpha|0", "Gamma|0"), stored);
    }

    @Test
    public void aFontSizeABulletedListAndAChecklistStayWhenTheNoteIsSavedAndReopened() {
        NotesMainActivity notes = openNotes();
        notes.findViewById(R.id.notes_fab).performClick();
        writeNote(notes, "Camping", "x");
        // the sheet as the syncs bring it: a bulleted list, and check boxes as anchors before their lines
        Sheet sheet = db().getSheetRepository().get(new SheetByNoteId(note("Camping").getId())).get(0);
        // Written straight into the sheet and bypassing the editor: a 14pt "Pack", a two-item
        // bulleted list, and two check boxes as empty anchors before their lines.
        sheet.setCodedText("<font style=\"font-size:14pt\">Pack</font><br/><ul><li>Tent</li><br/><li>Stove</li></ul><a href=\"CHECKED\"></a>Tickets<br/><a href=\"UNCHECKED\"></a>Map");
        db().getSheetRepository().update(sheet);

        // Round 0 checks how the HTML is parsed and appends "s". Round 1 checks the same spans
        // after that save and reload, with the text now ending "Maps".
        for (int round = 0; round < 2; round++) {
            TreeViewList list = treeList(notes);
            list.performItemClick(row(notes, "Camping"), 0, list.getItemIdAtPosition(0));
            Intent open = shadowOf(notes).getNextStartedActivityForResult().intent;
            NoteEditActivity editor = startEditor(open);
            RTEditText text = page(editor, 0);
            assertEquals("Pack\nTent\nStove\nTickets\nMap" + (round == 0 ? "" : "s"), text.getText().toString());
            BulletSpan[] bullets = text.getText().getSpans(0, text.length(), BulletSpan.class);
            assertEquals(2, bullets.length);
            CheckboxSpan[] boxes = text.getText().getSpans(0, text.length(), CheckboxSpan.class);
            assertEquals(2, boxes.length);
            // Each checkbox span covers its whole line, newline included. The first one is checked
            // and the second is not.
            assertEquals("Tickets\n", text.getText().subSequence(text.getText().getSpanStart(boxes[0]), text.getText().getSpanEnd(boxes[0])).toString());
            assertTrue(boxes[0].getValue() && !boxes[1].getValue());
            AbsoluteSizeSpan[] sizes = text.getText().getSpans(0, text.length(), AbsoluteSizeSpan.class);
            assertEquals(1, sizes.length);
            assertEquals("Pack", text.getText().subSequence(text.getText().getSpanStart(sizes[0]), text.getText().getSpanEnd(sizes[0])).toString());
            text.getText().append(round == 0 ? "s" : "");
            save(notes, open, editor);
        }
        // The saved HTML keeps the font, writes each bullet item with a trailing break, and turns
        // each checkbox line into its own list styled checked or unchecked.
        String html = db().getSheetRepository().get(new SheetByNoteId(note("Camping").getId())).get(0).getCodedText();
        assertTrue(html, html.contains("<font style=\"font-size:14pt\">Pack</font>"));
        assertTrue(html, html.contains("<ul><li>Tent<br/></li><li>Stove<br/></li></ul>"));
        assertTrue(html, html.contains("<ul style='list-style-type:none;list-style-image:checked'><li><a href=\"CHECKED\"></a>Tickets<br/></li></ul>"
                + "<ul style='list-style-type:none;list-style-image:unchecked'><li><a href=\"UNCHECKED\"></a>Maps</li></ul>"));
    }

    @Test
    public void aCameraPictureGoesIntoTheNoteAndTheEditorsSendAndTheListsShareHandItOn() throws Exception {
        // Clears the app's shared singletons, so this test does not reuse objects from an earlier
        // one.
        AppSingletons.forget();
        NotesMainActivity notes = openNotes();
        notes.findViewById(R.id.notes_fab).performClick();
        Intent intent = shadowOf(notes).getNextStartedActivityForResult().intent;
        NoteEditActivity editor = startEditor(intent);
        ((EditText) editor.findViewById(R.id.title)).setText("Garden");
        page(editor, 0).requestFocus();
        shadowOf(editor.getApplication()).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        editor.findViewById(R.id.rte_camera_item).performClick();
        idle();
        Intent capture = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // the camera writes the picture through the provider's address
        try (OutputStream out = app.getContentResolver().openOutputStream(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(editor).receiveResult(capture, Activity.RESULT_OK, null);
        idle();
        assertEquals(1, page(editor, 0).getText().getSpans(0, page(editor, 0).length(), ImageSpan.class).length);

        save(notes, intent, editor);

        select(notes, "Garden");
        actionItem(notes, R.id.mode_share);
        Intent shared = shadowOf(notes).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri picture = shared.getParcelableExtra(Intent.EXTRA_STREAM);
        // The list's share hands on a readable content URI for the picture.
        assertTrue(app.getContentResolver().openInputStream(picture).readAllBytes().length > 0);

        // the editor's Send, on the note opened again
        Intent edit = new Intent(app, NoteEditActivity.class)
                .putExtra(NoteEditActivity.OPERATION, NoteEditActivity.EDIT_NOTE)
                .putExtra(NoteEditActivity.NOTE_ID, note("Garden").getId());
        editor = startEditor(edit);
        shadowOf(editor).clickMenuItem(R.id.send);
        idle();
        Intent sent = shadowOf(editor).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The editor's Send attaches the same picture URI as the list's share.
        assertEquals(picture, sent.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /** Answers the file chooser that the screen opened last with a file "plan.txt" that holds "agenda". */
    public static void choosePlan(Activity screen) throws Exception {
        // Writes "agenda" into a cache file, then answers the most recent start-for-result with
        // its file URI.
        File plan = new File(screen.getCacheDir(), "plan.txt");
        Files.write(plan.toPath(), "agenda".getBytes());
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(plan)));
        idle();
    }

    /** Opens, shares and saves the attachment that choosePlan gave, by the screen's three views. */
    public static void openShareAndSavePlan(Activity screen, View open, View share, View save) throws Exception {
        open.performClick();
        // The open view starts an ACTION_VIEW whose data must be readable through the content
        // resolver.
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("agenda", new String(screen.getContentResolver().openInputStream(view.getData()).readAllBytes()));
        share.performClick();
        Intent sent = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Sharing sends the same URI that opening viewed.
        assertEquals(view.getData(), sent.getParcelableExtra(Intent.EXTRA_STREAM));
        save.performClick();
        idle();
        // Saving writes a copy into Download/ under the external files directory.
        assertEquals("agenda", new String(Files.readAllBytes(new File(screen.getExternalFilesDir(null), "Download/plan.txt").toPath())));
    }

    @Test
    public void anAttachmentInThePrivateFolderOpensSavesAndShares() throws Exception {
        AppSingletons.forget();
        // AsyncTasks then run synchronously on the calling thread, so the import has finished when
        // choosePlan returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        NotesMainActivity notes = openNotes();
        notes.findViewById(R.id.notes_fab).performClick();
        NoteEditActivity editor = startEditor(shadowOf(notes).getNextStartedActivityForResult().intent);
        shadowOf(editor).clickMenuItem(R.id.import_file);
        choosePlan(editor);
        // with external storage not mounted the copy lies in the app's private folder
        assertEquals(app.getDir("attachments", Context.MODE_PRIVATE), FileManager.getAttachmentPath(app).getParentFile());
        View row = ((LinearLayout) editor.findViewById(R.id.attachment_layout)).getChildAt(0);
        openShareAndSavePlan(editor, row, row.findViewById(R.id.note_share_button), row.findViewById(R.id.note_download_button));
    }

    @Test
    public void aCancelledCameraPermissionRequestLeavesTheEditorAskingAgain() {
        NotesMainActivity notes = openNotes();
        notes.findViewById(R.id.notes_fab).performClick();
        NoteEditActivity editor = startEditor(shadowOf(notes).getNextStartedActivityForResult().intent);
        editor.findViewById(R.id.rte_camera_item).performClick();
        // The first camera click has to request a permission, and asked holds that request.
        Object asked = shadowOf(editor).getLastRequestedPermission();
        // a cancelled request answers with empty arrays
        editor.onRequestPermissionsResult(82, new String[0], new int[0]);
        // The second click must ask again, which shows as a different last-requested permission
        // object.
        editor.findViewById(R.id.rte_camera_item).performClick();
        assertTrue(asked != null && asked != shadowOf(editor).getLastRequestedPermission());
    }

    @Test
    public void theChildCopiesOfAPastedNoteTakeNoDriveIdOfTheirSource() {
        NotesMainActivity notes = openNotes();
        notes.findViewById(R.id.notes_fab).performClick();
        writeNote(notes, "Trip", "Plan");
        select(notes, "Trip");
        actionItem(notes, R.id.mode_add_child);
        writeNote(notes, "Packing", "Socks");
        // Gives the child a Drive id, and the broadcast then makes the list reload before the
        // copy.
        db().getNoteRepository().updateGoogleId(note("Packing").getId(), "drive-packing");
        notes.sendBroadcast(new Intent("notes_content_changed"));
        idle();
        select(notes, "Trip");
        actionItem(notes, R.id.mode_copy);
        shadowOf(notes).clickMenuItem(R.id.menu_paste);
        idle();
        List<String> driveIds = new ArrayList<>();
        for (Note n : db().getNoteRepository().get()) {
            if ("Packing".equals(n.getTitle())) {
                driveIds.add(n.getDriveId());
            }
        }
        // Pasting the parent copies its child as well, giving two "Packing" notes. Only the
        // original keeps "drive-packing".
        assertEquals(2, driveIds.size());
        assertEquals(1, Collections.frequency(driveIds, "drive-packing"));
    }

    @Test
    public void purgingMoreThan500NotesRemovesTheAttachmentRefsOfEveryNote() {
        List<com.priralor.android.essentialpim.models.AttachmentRef> refs = new ArrayList<>();
        // 501 notes, one more than 500, each with one attachment ref pointing at its global id.
        for (int i = 0; i < 501; i++) {
            Note note = new Note(null, null);
            db().getNoteRepository().put(note);
            refs.add(new com.priralor.android.essentialpim.models.AttachmentRef(null, 1, 2, note.getGlobalId()));
        }
        DBEpimHelper.getInstance(app).getAttachmentRefRepository().put(refs);

        // Only the fourth flag is set. All 501 refs must be gone afterwards, not only the first
        // 500.
        com.priralor.android.essentialpim.activities.EpimPreferenceActivity.purgeData(app, false, false, true, false, false, false);
        assertEquals(0, DBEpimHelper.getInstance(app).getAttachmentRefRepository().get().size());
    }
}
