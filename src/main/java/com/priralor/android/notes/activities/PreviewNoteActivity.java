/*
 * Shows one note read-only as swipeable pages, one per sheet, each with a tab, and lets the user
 * add, rename, delete and reorder sheets, share the note's text, delete the note or open it for
 * editing. Sheets are loaded from the sheet repository in onCreate. After that, the list held by
 * the pager's adapter is the working list: each change is written to the repository, then the
 * adapter is notified and a page is reselected through selectPage. The modified flag records any
 * stored change, survives configuration changes and decides whether finish reports RESULT_OK. The
 * current sheet is stored on the note in onStop and before editing, and it is selected again in
 * onStart.
 */
package com.priralor.android.notes.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.priralor.android.epim_lib.dialogs.ChangeOrderDialog;
import com.priralor.android.epim_lib.dialogs.DeleteDialog;
import com.priralor.android.epim_lib.dialogs.RenameDialog;
import com.priralor.android.epim_lib.dslv.DragSortListView;
import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.SQLiteBaseObjectRepository;
import com.priralor.android.essentialpim.activities.EpimActivity;
import com.priralor.android.essentialpim.managers.LanguageManager;
import com.priralor.android.essentialpim.managers.ThemeManager;
import com.priralor.android.notes.NoteMediaFactoryImpl;
import com.priralor.android.notes.adapters.SheetsPagerAdapter;
import com.priralor.android.notes.database.DBNotesHelper;
import com.priralor.android.notes.database.repository.NoteRepository;
import com.priralor.android.notes.database.repository.SheetRepository;
import com.priralor.android.notes.models.Media;
import com.priralor.android.notes.models.Note;
import com.priralor.android.notes.models.Sheet;
import com.priralor.android.notes.specifications.SheetByNoteId;
import com.google.analytics.tracking.android.EasyTracker;
import com.onegravity.rteditor.RTManager;
import com.onegravity.rteditor.api.RTApi;
import com.onegravity.rteditor.api.RTProxyImpl;

import java.util.ArrayList;
import java.util.List;

public class PreviewNoteActivity extends EpimActivity {
    public static final String TAG = "PreviewNoteActivity";

    public static final String PREF_FILE_NAME = "note_preference";
    /**
     * Intent extra key for the id of the note to show; NoteEditActivity gets the same key.
     */
    public static final String NOTE_ID = "note_id";

    /** The pager widget, which shows the sheets of the note and allows swiping between them. */
    private ViewPager pager;

    /** The pagerAdapter, which provides the pages to the view pager. */
    private SheetsPagerAdapter pagerAdapter;

    private TabLayout tabLayout;

    /** request code for the note edit activity */
    public static final int REQUEST_PREVIEW_NOTE = 7;

    private Note note;

    private NoteRepository noteRepository;
    private SheetRepository sheetRepository;
    private SQLiteBaseObjectRepository<Media> attachmentRepository;
    private DBNotesHelper dbHelper;

    /**
     * True once a sheet or the note has been changed in storage, or the editor returned RESULT_OK;
     * finish turns it into the activity result.
     */
    private boolean modified;

    /**
     * The pager may later get a new adapter built from a reordered copy, so the rest of the code
     * reads sheets through getSheets rather than this field.
     */
    private List<Sheet> sheets;

    private List<Media> attachments;
    private RTManager rtManager;

    /**
     * Set by onCreateContextMenu to the sheet whose tab was long-pressed, then read by
     * onContextItemSelected.
     */
    private Sheet selectedSheet;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Language and theme are applied before super.onCreate and setContentView so the inflated
        // layout uses them.
        LanguageManager.updateLanguage(getApplicationContext(), null);
        setTheme(ThemeManager.getNoActionBarThemeRes());

        super.onCreate(savedInstanceState);
        setContentView(R.layout.nt_preview_note);

        // get toolbar and set it instead of action bar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        dbHelper = DBNotesHelper.getInstance(this);
        noteRepository = dbHelper.getNoteRepository();
        sheetRepository = dbHelper.getSheetRepository();
        attachmentRepository = dbHelper.getAttachmentRepository();

        Bundle extras = getIntent().getExtras();
        long noteId = extras.getLong(NOTE_ID);
        note = noteRepository.get(noteId);
        setTitle(note.getTitle());

        // modified is restored from the value returned by onRetainCustomNonConfigurationInstance,
        // so a rotation does not lose a pending RESULT_OK.
        if (getLastCustomNonConfigurationInstance() != null) {
            modified = (Boolean) getLastCustomNonConfigurationInstance();
        } else {
            modified = false;
        }

        // init rtManager
        RTApi api = new RTApi(this, new RTProxyImpl(this), new NoteMediaFactoryImpl(this, true));
        // The manager receives the saved state here and writes it back in onSaveInstanceState.
        rtManager = new RTManager(api, savedInstanceState);

        attachments = attachmentRepository.get();

        tabLayout = (TabLayout) findViewById(R.id.tab_layout);

        pager = (ViewPager) findViewById(R.id.pager);
        // Sorted by indexfield so the pager shows sheets in their stored order. addSheet gives a
        // new sheet an index above every existing one.
        sheets = sheetRepository.get("indexfield ASC", new SheetByNoteId(note.getId()));
        pagerAdapter = new SheetsPagerAdapter(this, sheets, R.layout.nt_preview_note_sheet_tab_content,
                rtManager, attachments, false);
        pager.setAdapter(pagerAdapter);

        tabLayout.setupWithViewPager(pager);
        registerTabContextMenus();
    }

    /**
     * Tab views are rebuilt whenever the tabs are linked to the pager again, so every call to
     * setupWithViewPager is followed by this method to register the new views for the context
     * menu.
     */
    private void registerTabContextMenus() {
        if (tabLayout != null) {
            LinearLayout tabStrip = (LinearLayout) tabLayout.getChildAt(0);
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                registerForContextMenu(tabStrip.getChildAt(i));
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        rtManager.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // isFinishing tells the rich-text manager whether the activity is ending for good or only
        // being recreated.
        rtManager.onDestroy(isFinishing());
    }

    //tab context menu
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getMenuInflater().inflate(R.menu.nt_tab_context_menu, menu);

        //hide delete and change order items if only 1 sheet
        boolean firstVisible = pager.getAdapter().getCount() > 1;
        menu.findItem(R.id.nt_cmenu_delete).setVisible(firstVisible);
        menu.findItem(R.id.nt_cmenu_change).setVisible(firstVisible);

        //get selected tab index
        int index = 0;
        LinearLayout tabStrip = ((LinearLayout)tabLayout.getChildAt(0));
        // Finds the pressed tab by matching the view against the tab strip's children; its
        // position is also the sheet's position in the pager list.
        while (index < tabStrip.getChildCount() && v != tabStrip.getChildAt(index)) {
            index++;
        }

        menu.setHeaderTitle(pagerAdapter.getPageTitle(index));
        selectedSheet = getSheets().get(index);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean result = false;
        // Only items without menu info are handled here, and only once a tab's menu has set
        // selectedSheet; everything else goes to the base class.
        if (menuItem.getMenuInfo() == null && selectedSheet != null) {
            if (menuItem.getItemId() == R.id.nt_cmenu_rename) {
                renameSheet(selectedSheet);
            } else if (menuItem.getItemId() == R.id.nt_cmenu_add) {
                addSheet();
            } else if (menuItem.getItemId() == R.id.nt_cmenu_change) {
                changeSheetOrder();
            } else if (menuItem.getItemId() == R.id.nt_cmenu_delete) {
                deleteSheet(selectedSheet);
            }

            // Any handled branch consumes the click, even when the item id matches none of the
            // four.
            result = true;
        } else {
            result = super.onContextItemSelected(menuItem);
        }

        return result;
    }

    /**
     * Opens a name dialog prefilled with a default name numbered one past the current page count,
     * e.g. three pages give 4. An empty name shows a toast and keeps the dialog open; otherwise
     * the sheet is appended, stored and shown as the last page.
     */
    private void addSheet() {
        final PreviewNoteActivity activity = this;
        final Sheet newSheet = new Sheet(null, null);
        newSheet.setNoteId(note.getId());

        RenameDialog nameDialog = new RenameDialog(this, new RenameDialog.OnRenameListener() {
            @Override
            public void onTextSet(RenameDialog dialog, String text) {
                if (text.length() == 0) {
                    Toast.makeText(activity, R.string.nt_tree_name_empty,
                            Toast.LENGTH_SHORT).show();
                } else {
                    newSheet.setTitle(text);
                    // The new index is one above the highest existing index, and the new page
                    // is selected as the last one.
                    newSheet.setIndex(nextSheetIndex());
                    getSheets().add(newSheet);
                    sheetRepository.put(newSheet);

                    modified = true;

                    notifyPagesChanged();
                    selectPage(pager.getAdapter().getCount() - 1);
                    dialog.hideKeybord();
                    dialog.dismiss();
                }
            }
        });
        nameDialog.setTitle(R.string.nt_edit_name);
        nameDialog.setText(getString(R.string.nt_new_sheet_format,
                (pager.getAdapter().getCount() + 1)));
        nameDialog.show();
    }

    /**
     * Returns one more than the highest stored index, or 0 for no sheets. Example with indexes 0,
     * 3, 1: 0 gives next 1, 3 gives next 4, and 1 is below 4, so the result is 4.
     */
    private int nextSheetIndex() {
        int next = 0;
        for (Sheet s : getSheets()) {
            if (s.getIndex() >= next) {
                next = (int) (s.getIndex() + 1);
            }
        }
        return next;
    }

    /**
     * Like addSheet, an empty name is refused with a toast. On success the title is stored and the
     * previously selected tab is reselected, because refreshing the pages relinks the tabs.
     */
    private void renameSheet(final Sheet sheet) {
        final PreviewNoteActivity activity = this;
        RenameDialog renameDialog = new RenameDialog(this, new RenameDialog.OnRenameListener() {
            @Override
            public void onTextSet(RenameDialog dialog, String text) {
                if (text.length() == 0) {
                    Toast.makeText(activity, R.string.nt_tree_name_empty,
                            Toast.LENGTH_SHORT).show();
                } else {
                    sheet.setTitle(text);
                    sheetRepository.put(sheet);
                    modified = true;

                    // Read before notifyPagesChanged so the same page can be restored after the
                    // tabs are rebuilt.
                    int curTab = tabLayout.getSelectedTabPosition();
                    notifyPagesChanged();
                    selectPage(curTab);
                    dialog.hideKeybord();
                    dialog.dismiss();
                }
            }
        });
        renameDialog.setTitle(R.string.nt_edit_name);
        renameDialog.setText(sheet.getTitle());
        renameDialog.show();
    }

    private void deleteSheet(Sheet sheet) {
        // get index of viewpager
        int sIndex = getSheets().indexOf(sheet);
        getSheets().remove(sheet);
        // Only a sheet with a positive id is deleted from the repository and marks the note as
        // modified.
        if (sheet.getId() > 0) {
            sheetRepository.delete(sheet, true, true);
            modified = true;
        }

        int cIndex = pager.getCurrentItem();

        //refresh adapter
        notifyPagesChanged();

        // Deleting the current page or one to its left moves the selection one step left, never
        // below 0. Example with pages A, B, C and C current at 2: deleting A gives sIndex 0 ≤ 2,
        // so page 1 is selected, which is C again. Deleting C while A is current at 0 gives sIndex
        // 2 > 0, so page 0 stays selected.
        if (sIndex <= cIndex) {
            //we should shift focus to left
            selectPage(Math.max(0, cIndex - 1));
        } else {
            //current still selected
            selectPage(cIndex);
        }
    }

    private void changeSheetOrder() {
        // The id, not the position, identifies the current sheet, because its position changes as
        // the user reorders.
        long selectedSheetId = getSheets().get(pager.getCurrentItem()).getId();

        @SuppressWarnings("unchecked")
        final ArrayList<Sheet> sheetsCopy = (ArrayList<Sheet>) ((ArrayList<Sheet>) getSheets()).clone();

        // fill the list
        final ArrayList<String> sNames = new ArrayList<>();
        for (int i = 0; i < sheetsCopy.size(); i++) {
            sNames.add(sheetsCopy.get(i).getTitle());
        }

        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                R.layout.list_item1, R.id.text1, sNames);

        // Each drop moves the item in both the sheet copy and the name list, keeping the two
        // aligned position by position.
        DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
            @Override
            public void drop(int from, int to) {
                Sheet item = sheetsCopy.get(from);

                sheetsCopy.remove(from);
                sheetsCopy.add(to, item);

                String sName = sNames.remove(from);
                sNames.add(to, sName);
                adapter.notifyDataSetChanged();
            }
        };

        DialogInterface.OnClickListener lstnr = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Gives each sheet its new position as its index, storing only sheets whose index
                // changed, and notes where the formerly current sheet ended up so it can be
                // selected again.
                int itemIndex = 0;
                for (int i = 0; i < sheetsCopy.size(); i++) {
                    Sheet sheet = sheetsCopy.get(i);
                    if (sheet.getIndex() != i) {
                        sheet.setIndex(i);
                        sheetRepository.put(sheet);
                    }
                    itemIndex = (selectedSheetId == sheetsCopy.get(i).getId()) ? i : itemIndex;
                }
                // A new adapter is built on the reordered copy, which replaces the list that
                // getSheets returns from now on.
                pagerAdapter = new SheetsPagerAdapter(PreviewNoteActivity.this, sheetsCopy,
                        R.layout.nt_preview_note_sheet_tab_content, rtManager, attachments, false);
                pager.setAdapter(pagerAdapter);
                notifyPagesChanged();
                selectPage(itemIndex);
            }
        };

        ChangeOrderDialog cod = new ChangeOrderDialog(adapter, onDrop, lstnr);
        cod.show(getSupportFragmentManager(), "change_order_dialog");
    }

    // returns the list of sheets shown by the pager
    private List<Sheet> getSheets() {
        return ((SheetsPagerAdapter) pager.getAdapter()).getSheetsList();
    }

    private void notifyPagesChanged() {
        pager.getAdapter().notifyDataSetChanged();
    }

    /**
     * Listeners are cleared before the page is set, so the jump happens without animation and is
     * not reported to the old tab links; the tabs are then linked to the pager again.
     */
    private void selectPage(int index) {
        pager.clearOnPageChangeListeners();
        tabLayout.setOnTabSelectedListener(null);
        pager.setCurrentItem(index, false);
        tabLayout.setupWithViewPager(pager);
        registerTabContextMenus();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // select the note's current sheet
        pager.setCurrentItem(findSheetIndex(note.getCurrentSheetId()));

        EasyTracker.getInstance(this).activityStart(this);
    }

    /**
     * Linear search by id; returns the first match, or 0 when none matches or the list is empty.
     */
    private int findSheetIndex(long sheetId) {
        int result = 0;
        List<Sheet> sheets = getSheets();
        for (int i = 0; i < sheets.size(); i++) {
            if (sheets.get(i).getId() == sheetId) {
                result = i;
                break;
            }
        }

        return result;
    }

    //OPTIONS MENU
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.nt_menu_preview_note, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        //hide Delete Sheet and Change Order items if only 1 sheet
        boolean firstVisible = pager.getAdapter().getCount() > 1;
        menu.findItem(R.id.nt_menu_delete_sheet).setVisible(firstVisible);
        menu.findItem(R.id.nt_menu_change_order).setVisible(firstVisible);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean result;
        if (menuItem.getItemId() == android.R.id.home) {
            onBackPressed();

            result = true;
        } else if (menuItem.getItemId() == R.id.menu_edit) {
            if (getSheets().size() > 0) {
                // Stores the shown sheet as the note's current sheet so the editor can open on it;
                // this is skipped when there are no sheets.
                noteRepository.updateCurrentSheet(note, getSheets().get(pager.getCurrentItem()).getId());
            }

            Intent NoteEditActivityViewIntent = new Intent(this, NoteEditActivity.class);
            // Opened for its result; onActivityResult then closes this screen.
            NoteEditActivityViewIntent.putExtra("operation", 1);
            NoteEditActivityViewIntent.putExtra(NOTE_ID, note.getId());
            startActivityForResult(NoteEditActivityViewIntent, REQUEST_PREVIEW_NOTE);

            result = true;
        } else if (menuItem.getItemId() == R.id.menu_delete) {
            deleteNote(note);

            result = true;
        } else if (menuItem.getItemId() == R.id.nt_menu_add_sheet) {
            addSheet();

            result = true;
        } else if (menuItem.getItemId() == R.id.nt_menu_rename_sheet) {
            renameSheet(getSheets().get(pager.getCurrentItem()));

            result = true;
        } else if (menuItem.getItemId() == R.id.nt_menu_delete_sheet) {
            deleteSheet(getSheets().get(pager.getCurrentItem()));

            result = true;
        } else if (menuItem.getItemId() == R.id.nt_menu_change_order) {
            changeSheetOrder();

            result = true;
        } else if (menuItem.getItemId() == R.id.nt_menu_share_note) {
            shareNote();

            result = true;
        } else {
            result = super.onOptionsItemSelected(menuItem);
        }

        return result;
    }

    /**
     * Builds plain text from the note title and, for each sheet in pager order, its title and
     * plain text, each piece formatted from a string resource, and hands it to a share chooser
     * with no title.
     */
    private void shareNote() {
        String note_text = String.format(getString(R.string.nt_share_title), note.getTitle());
        for (Sheet sheet : getSheets()) {
            note_text += String.format(getString(R.string.nt_share_sheet), sheet.getTitle());
            note_text += String.format(getString(R.string.nt_share_text), sheet.getPlainText());
        }

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, note_text );
        startActivity(Intent.createChooser(sendIntent, null));
    }

    /**
     * The confirmation message depends on whether the note has children. Confirming deletes the
     * note, sets modified and finishes, so the caller receives RESULT_OK.
     */
    private void deleteNote(final Note note) {
        DeleteDialog dialog = new DeleteDialog(this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                noteRepository.delete(note, true, true);

                modified = true;

                finish();
            }
        });
        int resource = noteRepository.getChildrenCount(note) > 0
                                ? R.string.nt_sure_delete_note_with
                                            : R.string.nt_sure_delete_note;
        dialog.setMessage(String.format(getText(resource).toString(), note.getTitle()));
        dialog.show();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return modified;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Whatever the edit result, this screen closes; an OK result from the editor is passed on
        // as OK.
        if (requestCode == REQUEST_PREVIEW_NOTE) {
            if (resultCode == RESULT_OK) {
                modified = true;
            }

            finish();
        }
    }

    @Override
    public void finish() {
        // Every exit path goes through here, so the caller always gets RESULT_OK after any change
        // and RESULT_CANCELED otherwise.
        setResult(modified ? RESULT_OK : RESULT_CANCELED);
        super.finish();
    }

    @Override
    protected void onStop() {
        // Remembers the shown sheet on the note, so onStart can open the same sheet next time;
        // this is skipped when the sheet or note has no id.
        if (getSheets().size() > 0) {
            Long sheetId = getSheets().get(pager.getCurrentItem()).getId();
            if (sheetId != null && note.getId() != null) {
                noteRepository.updateCurrentSheet(note, sheetId);
            }
        }

        super.onStop();

        EasyTracker.getInstance(this).activityStop(this);
    }
}
