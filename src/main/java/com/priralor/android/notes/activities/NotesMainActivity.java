/*
 * Runs the notes module's main screen, with one tab per tree of notes shown through a view pager.
 * From here the user can select, copy, paste, move, tag, share and delete notes, and add, rename,
 * reorder and delete trees. Changes go through the note, tree, sheet, media, attachment and tag
 * repositories. Most changes then call refreshNotesList to rebuild the pager, followed by
 * syncGoogleDrive and cloudSync; because one of those returns early when a cloud login exists and
 * the other returns early when it does not, at most one sync path starts per call. The static
 * sCopyNoteList carries notes from copy to paste. The actionMode field tracks the contextual
 * selection bar. Receivers registered in onStart let other components request a refresh or a sync.
 * The sort order and the current tab index persist in shared preferences.
 */
package com.priralor.android.notes.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.priralor.android.calendar.activities.CalendarMainActivity;
import com.priralor.android.contacts.activities.ContactsMainActivity;
import com.priralor.android.contacts.managers.PictureFileManager;
import com.priralor.android.davsync.Credentials;
import com.priralor.android.davsync.HttpClient;
import com.priralor.android.davsync.NotesSyncManager;
import com.priralor.android.epim_lib.dialogs.ChangeOrderDialog;
import com.priralor.android.epim_lib.dialogs.DeleteDialog;
import com.priralor.android.epim_lib.dialogs.RenameDialog;
import com.priralor.android.epim_lib.dslv.DragSortListView;
import com.priralor.android.epim_lib.treeview.TreeViewList;
import com.priralor.android.epimsync.activities.PCSyncActivity;
import com.priralor.android.essentialpim.EPIMApplication;
import com.priralor.android.essentialpim.MultipleSelection;
import com.priralor.android.essentialpim.OnSelectionChangeListener;
import com.priralor.android.essentialpim.SQLiteBaseObjectRepository;
import com.priralor.android.essentialpim.SQLiteRepository;
import com.priralor.android.essentialpim.activities.EpimMainActivity;
import com.priralor.android.essentialpim.activities.EpimPreferenceActivity;
import com.priralor.android.essentialpim.activities.TagActivity;
import com.priralor.android.essentialpim.activities.UpgradeActivity;
import com.priralor.android.essentialpim.appwidget.providers.NotesWidgetProvider;
import com.priralor.android.essentialpim.dataBaseRoom.data.EpimDB;
import com.priralor.android.essentialpim.dataBaseRoom.data.NotesDB;
import com.priralor.android.essentialpim.database.DBEpimHelper;
import com.priralor.android.essentialpim.database.repository.AttachmentRepository;
import com.priralor.android.essentialpim.database.repository.TagRepository;
import com.priralor.android.essentialpim.dialogs.LoginEPIMCloudDialog;
import com.priralor.android.essentialpim.dialogs.TagDialogFragment;
import com.priralor.android.essentialpim.dialogs.TagDialogFragmentMultiChoice;
import com.priralor.android.essentialpim.fragments.NavigationDrawerFragment;
import com.priralor.android.essentialpim.managers.EPIMPasswordManager;
import com.priralor.android.essentialpim.managers.FileManager;
import com.priralor.android.essentialpim.managers.ProManager;
import com.priralor.android.essentialpim.managers.ThemeManager;
import com.priralor.android.essentialpim.managers.WidgetsManager;
import com.priralor.android.essentialpim.models.Attachment;
import com.priralor.android.essentialpim.models.AttachmentRef;
import com.priralor.android.essentialpim.models.Tag;
import com.priralor.android.essentialpim.models.TagRef;
import com.priralor.android.essentialpim.specifications.AttachmentRefByObjectGlobalId;
import com.priralor.android.essentialpim.specifications.TagByValue;
import com.priralor.android.notes.adapters.NotesTreeViewAdapter;
import com.priralor.android.notes.adapters.TreesPagerAdapter;
import com.priralor.android.notes.database.DBNotesHelper;
import com.priralor.android.notes.database.repository.NoteRepository;
import com.priralor.android.notes.database.repository.SheetRepository;
import com.priralor.android.notes.database.repository.TreeRepository;
import com.priralor.android.notes.dialogs.SortDialog;
import com.priralor.android.notes.models.Media;
import com.priralor.android.notes.models.Note;
import com.priralor.android.notes.models.Sheet;
import com.priralor.android.notes.models.Tree;
import com.priralor.android.notes.specifications.MediaBySheetId;
import com.priralor.android.notes.specifications.SheetByNoteId;
import com.priralor.android.notes.sync.NotesGoogleSyncTask;
import com.priralor.android.passwords.activities.PassMainActivity;
import com.priralor.android.todo.activities.ToDoMainActivity;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.priralor.android.essentialpim.R;

import dagger.hilt.android.AndroidEntryPoint;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

@AndroidEntryPoint
public class NotesMainActivity extends BaseNotesActivity implements OnSelectionChangeListener<Note>,
        NavigationDrawerFragment.NavigationDrawerCallbacks,
        TagDialogFragment.TagDialogFragmentListener,
        LoginEPIMCloudDialog.LoginDialogListener,
        TagDialogFragmentMultiChoice.TagDialogMultiChoiceFragmentListener {
	public static final String TAG = "NotesTreeActivity";
    /**
     * Broadcast action handled by contentChangedReceiver. With EXTRA_UPDATE_JUST_NOW set to false,
     * the refresh is deferred to onResume; otherwise the list refreshes at once.
     */
    public static final  String ACTION_CONTENT_CHANGED = "notes_content_changed";
    /**
     * Read with a default of true, so a broadcast that lacks this extra refreshes immediately.
     */
    public static final  String EXTRA_UPDATE_JUST_NOW = "contents_changed";
    /**
     * Broadcast action handled by syncRequestReceiver, which starts both sync paths; each returns
     * early when its login condition is not met.
     */
    public static final  String ACTION_START_SYNC = "notes_start_sync";
	/**
	 * Request code used by openNoteEditor. onActivityResult ends the action mode for it and
	 * refreshes and syncs only on RESULT_OK.
	 */
	public static final int REQUEST_NOTE_EDIT = 23;

    /**
     * Holds the sort order and the current tab index. onStop writes the tab index and onCreate
     * restores it. It is a pager position rather than a tree id, so reordering the trees changes
     * which tree opens next time.
     */
    public static final String PREF_FILE_NAME = "notes_preference";
    public static final String CURRENT_TREE = "nt_pref_key_current_tree";

    // Constants for sort order
    public static final String ORDER_BY                 = "nt_pref_key_order_by";
    /**
     * The magnitude picks the sort key and the sign picks the direction, with negative meaning
     * descending: 1 is title, 2 is last change, 3 is creation. Codes 4 and 5 have no descending
     * twin. rebuildSortingSettingsNotes moves stored codes with a magnitude above 2 one step
     * further from zero.
     */
    public static final int SORT_BY_TITLE_DESC         = -1;
    public static final int SORT_BY_TITLE_ASC          =  1;
    public static final int SORT_BY_TIME_DESC          = -2;
    public static final int SORT_BY_TIME_ASC           =  2;
    public static final int SORT_BY_CREATION_DESC      = -3;
    public static final int SORT_BY_CREATION_ASC       =  3;
    /**
     * Besides ordering, this value makes updateFabPosition shift the floating button 80 pixels to
     * the left.
     */
    public static final int SORT_MANUALLY              =  4;
    public static final int SORT_AS_IN_THE_APP         =  5;

    /**
     * Debounce delay in milliseconds between the last search keystroke and opening SearchActivity.
     */
    public static final long DELAY = 800;

    /**
     * The same object that onCreate installs as the pager adapter. The code reaches it both
     * through this field and through viewPager.getAdapter().
     */
    private TreesPagerAdapter pagerAdapter;

	public NavigationDrawerFragment mNavigationDrawerFragment;
	private DrawerLayout drawerLayout;
	private Toolbar toolbar;

    private boolean themeChanged = false;

	/**
	 * Set when a content broadcast asks to defer and consumed in onResume. It is carried across a
	 * configuration change through RetainedState.
	 */
	private boolean needsRefresh;

    /**
     * Static, so it outlives any single activity instance while the process lives. Copy fills it
     * with references to the selected notes, paste reads it, and onPrepareOptionsMenu shows Paste
     * only while it is non-empty.
     */
    public static List<Note> sCopyNoteList = new ArrayList<>();
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private FloatingActionButton fab;
	/**
	 * Non-null while the selection bar is shown. Every path that finishes the bar also sets this
	 * to null, and onDestroyActionMode clears it as well, so a null check reliably decides whether
	 * a new bar must be started.
	 */
	private ActionMode actionMode;
    /**
     * Set by onCreateContextMenu when a tab is long-pressed and set to null for note rows.
     * onContextItemSelected combines it with a null menu info to recognise tab menu items.
     */
    private Tree contextTree;
    private SmoothProgressBar progressBar;
    private ProManager proManager;
    /**
     * Used only for the search debounce. Each keystroke removes every pending callback before
     * posting a new one.
     */
    private Handler handler;
    /**
     * Taken from the launching intent. When it is set, the drawer's home item returns a result to
     * the caller instead of starting the main activity.
     */
    private boolean launchedForResult = false;

    @Inject
    public NotesDB notesDB;

    @Inject
    public EpimDB epimDB;

    private DBNotesHelper notesDbHelper;
    private NoteRepository noteRepository;
    private TreeRepository treeRepository;
    private SheetRepository sheetRepository;
    private SQLiteBaseObjectRepository<Media> mediaRepository;

    private AttachmentRepository<Attachment> attachmentRepository;
    private SQLiteBaseObjectRepository<AttachmentRef> attachmentRefRepository;

    /**
     * Either refreshes immediately or defers the refresh, depending on the broadcast's extras.
     */
    private BroadcastReceiver contentChangedReceiver = new BroadcastReceiver() {
        @SuppressWarnings("WrongConstant")
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();

            // Only an explicit false defers the refresh. Missing extras, or a missing or true
            // flag, refresh right away.
            if( extras != null && !extras.getBoolean(EXTRA_UPDATE_JUST_NOW, true) ) {
                needsRefresh = true;
        	} else {
    		    refreshNotesList();
        	}
        }
    };

    private void refreshWidgets() {
        // update widgets
        WidgetsManager.updateNoteWidgets(getApplicationContext());
    }

    /**
     * Adds a tree at index equal to the current tab count, so it lands last, then selects it. For
     * example, with 3 trees the new tree gets index 3, the suggested name uses 4, and tab 3 is
     * selected afterwards.
     */
    private void showAddTreeDialog() {
        final Activity activity = this;
        RenameDialog renameDialog = new RenameDialog(this, new RenameDialog.OnRenameListener() {
            @Override
            public void onTextSet(RenameDialog dialog, String title) {
                // An empty title shows a toast and returns without dismissing, so the dialog stays
                // open for another try.
                if (title.length() == 0) {
                    Toast.makeText(activity, R.string.notes_title_empty, Toast.LENGTH_SHORT).show();
                    return;
                }

                int pos = viewPager.getAdapter().getCount();
                Tree tree = new Tree(null, null, title, pos, null);
                treeRepository.put(tree, false);

                refreshNotesList();

                // After refreshNotesList the count includes the new tree, so count - 1 is its tab.
                setCurrentTab(viewPager.getAdapter().getCount() - 1);

                syncGoogleDrive();
                cloudSync();

                dialog.hideKeybord();
                dialog.dismiss();
            }
        });
        renameDialog.setTitle(R.string.notes_new_tree_title);
        renameDialog.setText(getString(R.string.notes_new_tree_default_name, viewPager.getAdapter().getCount() + 1));
        renameDialog.show();
    }

    /**
     * Lets the user drag trees into a new order on a copy of the adapter's list, so nothing
     * changes until OK is pressed. OK writes each tree's list position as its index and then
     * reselects the previously selected tree wherever it ended up.
     */
    private void showChangeOrderDialog() {
        // The id is captured before the dialog opens so the selection can follow that tree after
        // reordering.
        final long selectedTreeId = getTrees().get(viewPager.getCurrentItem()).getId();
        final List<Tree> trees = (List<Tree>) ((ArrayList) getTrees()).clone();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < trees.size(); i++) {
            items.add(trees.get(i).getTitle());
        }

        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.tree_order_row, R.id.tree_order_title, items);
        DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {
            @Override
            public void drop(int from, int to) {
                // Moves the tree and its title in step so row i of the adapter keeps matching
                // trees.get(i). For example, dropping from 0 to 2 turns A, B, C into B, C, A.
                Tree t = trees.get(from);
                trees.remove(from);
                trees.add(to, t);
                items.add(to, items.remove(from));
                adapter.notifyDataSetChanged();
            }
        };

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                long lastSelectedIndex = 0;

                // Writes the index of every tree, including unchanged ones. For example, after
                // that drop B gets 0, C gets 1 and A gets 2; if A was selected, lastSelectedIndex
                // becomes 2.
                for (int i = 0; i < trees.size(); i++) {
                    treeRepository.updateIndex(trees.get(i).getId(), i);

                    if (selectedTreeId == trees.get(i).getId()) {
                        lastSelectedIndex = i;
                    }
                }
                refreshNotesList();
                setCurrentTab((int)lastSelectedIndex);

                syncGoogleDrive();
                cloudSync();
            }
        };

        new ChangeOrderDialog(adapter, dropListener, listener).show(getSupportFragmentManager(), "change_order_dialog");
    }

    /**
     * Walks all descendants of parentNote depth first and removes the first entry in notesList
     * whose id matches each one. Paste uses it to keep only the topmost copied notes, because
     * copyChildNotes copies the descendants anyway. For example, copying P and its child C leaves
     * only P, and C is still reproduced under P's copy.
     */
    private void removeChildNotesFromList(Note parentNote, List<Note> notesList) {
        if( parentNote.getChildren() != null )
            for( Note n : parentNote.getChildren() ){
                // remove from notesList note and all it children
                for( Note note : notesList ){
                    if( n.getId().equals( note.getId() ) ) {
                        notesList.remove( note );
                        // Breaking right after the removal ends the inner iteration, so the loop
                        // does not continue over a list it has just changed.
                        break;
                    }
                }

                removeChildNotesFromList(n, notesList);
            }
    }

    /**
     * Below Android 10, returns true only when write access to external storage is granted.
     * Otherwise it requests read and write access with the cloud sync request code and returns
     * false; onRequestPermissionsResult then calls cloudSync again. On Android 10 and later it
     * returns true without checking.
     */
    private boolean checkStoragePermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (permission != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, EpimMainActivity.PERMISSIONS_REQUEST_READ_WRITE_EXTERNAL_FOR_SYNC_CLOUD);
                return false;
            } else {
                return true;
            }
        }
        return true;
    }

    /**
     * Does nothing when a cloud login exists. If a Google account is signed in, it first asks to
     * remove that account; answering yes goes through onRemoveGoogleAccount, which calls back here
     * and then shows the login dialog. The dialog reports back through onLoginSet.
     */
    private void requestCloudLogin() {
        if (EPIMApplication.isLoggedCloud(this)) {
            return;
        }

        if (EPIMApplication.isLoggedGoogle(this)) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.notes_confirm_remove_google_account)
                    .setNegativeButton(R.string.alert_button_no, null)
                    .setPositiveButton(R.string.alert_button_yes, (dialog, which) -> {
                        onRemoveGoogleAccount(dialog, which);
                    })
                    .show();
        } else {
            new LoginEPIMCloudDialog().show(getSupportFragmentManager(), LoginEPIMCloudDialog.class.getSimpleName());
        }
    }

    /**
     * Recursively copies the children of note, which must already be saved, under that note's id
     * in the current tab's tree. Each child gets new ids and a new global id. Its attachment
     * records are duplicated but point at the same files, its tags are re-linked, and its sheets
     * are saved as new rows with their media files duplicated. The recursion iterates the clone's
     * children, so descendants are reached as far as Note.clone carries the children list.
     */
    private void copyChildNotes(Note note) {
        if (note.getChildren() != null) {
            File dir = new File(FileManager.getNoteSheetImagePath(this));
            for (Note n : note.getChildren()) {
                Note copy = n.clone();
                // Clearing the id and drive id makes the copy a new record unlinked from Drive.
                // Later steps read copy.getId() after put for the tag and sheet references.
                copy.setId(null);
                copy.setDriveId(null);
                copy.generateNewGlobalId();
                copy.setParentId(note.getId());
                // The tree is taken from the visible page's adapter, so copies land in the tree on
                // screen rather than the source tree.
                copy.setTreeId(((TreesPagerAdapter) viewPager.getAdapter()).treeViewAdapters.get(viewPager.getCurrentItem()).getListId());

                noteRepository.put(copy);
                // copy attachments
                DBEpimHelper mDBEpimHelper = DBEpimHelper.getInstance(this);
                SQLiteRepository attachmentRepository = mDBEpimHelper.getAttachmentRepository();
                SQLiteRepository attachmentRefRepository = mDBEpimHelper.getAttachmentRefRepository();

                List<AttachmentRef> attachmentRefs = attachmentRefRepository.get(new AttachmentRefByObjectGlobalId(n.getGlobalId()));
                if( attachmentRefs.size() > 0 ) {

                    // add reference to attachments
                    List<Long> attachmentsIds = new ArrayList<>();

                    for (AttachmentRef attachmentRef: attachmentRefs){

                        attachmentsIds.add(attachmentRef.getAttachmentId());
                    }

                    List<Attachment> modelAttachments =  attachmentRepository.get(attachmentsIds);

                    // add copies of attachments for the task
                    for (Attachment attachment: modelAttachments) {
                        // The copy gets a new record but reuses the original file path, so no
                        // attachment file is duplicated here, unlike the media files below.
                        Attachment attachmentCopy = new Attachment(null, null, attachment.getFilename(), attachment.getFilePath(), 0, "");
                        attachmentRepository.put(attachmentCopy);
                        AttachmentRef newAttachmentRef = new AttachmentRef(null, attachmentCopy.getId(), attachmentCopy.getGlobalId(), copy.getGlobalId());
                        attachmentRefRepository.put(newAttachmentRef);
                    }
                }

                // copy tags
                TagRepository tagRepository = DBEpimHelper.getInstance(this).getTagRepository();
                // Tags are looked up through the original child's id and re-created as references
                // on the copy.
                List<Tag> tags = tagRepository.getTagByRefObjectId(n.getId(), TagRef.NOTES);
                List<TagRef> tagRefs = new ArrayList<>();
                for (Tag tag : tags) {
                    tagRefs.add(new TagRef(null, tag.getId(), tag.getGlobalId(), copy.getId(), copy.getGlobalId(), TagRef.NOTES));
                }
                tagRepository.updateObjectRef(copy, TagRef.NOTES, tagRefs);

                // get sheets
                for (Sheet sheet : sheetRepository.get(new SheetByNoteId(n.getId()))) {
                    List<Media> medias = mediaRepository.get(new MediaBySheetId(sheet.getId()));
                    sheet.setId(null);
                    sheet.setDriveId(null);
                    sheet.generateNewGlobalId();
                    sheet.setNoteId(copy.getId());
                    // The sheet's coded text embeds media global ids. Every occurrence of the old
                    // id's decimal text is replaced with the new id, so if media 12345 becomes
                    // 67890, each "12345" in the text becomes "67890".
                    for (Media media : medias) {
                        long globalId = media.getGlobalId();
                        media.generateNewGlobalId();
                        sheet.setCodedText(sheet.getCodedText().replace(String.valueOf(globalId), String.valueOf(media.getGlobalId())));
                    }

                    // The sheet is saved before its media so that sheet.getId() below returns the
                    // new sheet's id.
                    sheetRepository.put(sheet, false);

                    for (Media media : medias) {
                        media.setSheetId(sheet.getId());
                        media.setId(null);
                        media.setDriveId(null);
                        // Each media file is copied to a random UUID name in the sheet image
                        // folder. If the copy throws, only a stack trace is printed and the media
                        // keeps the original file path.
                        File newImageFile = new File(dir, UUID.randomUUID().toString());
                        try {
                            PictureFileManager.copyFile(new File(media.getFilePath()), newImageFile);
                            media.setFilePath(newImageFile.getAbsolutePath());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    mediaRepository.put(medias);
                }

                copyChildNotes(copy);
            }
        }
    }

    /**
     * Returns the adapter's current tree list; its positions match the tab positions.
     */
    private List<Tree> getTrees() {
        return ((TreesPagerAdapter) viewPager.getAdapter()).getTreesList();
    }

    /**
     * Starts a Google Drive sync only when there is no cloud login and an account name is stored
     * in the "note_preference" file, which is a different file from PREF_FILE_NAME. Without the
     * GET_ACCOUNTS permission it shows a snackbar and stops. Otherwise it builds an OAuth2
     * credential for the Drive scope and hands it, together with googleSyncListener, to
     * NotesGoogleSyncTask.
     */
    private void syncGoogleDrive() {
        if (EPIMApplication.isLoggedCloud(this)) {
            return;
        }

        SharedPreferences sp = getSharedPreferences("note_preference", Context.MODE_PRIVATE);
        String accountName = sp.getString("nt_pref_key_account", null);

        if( accountName != null && accountName.length() > 0 ) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED){
                showGetAccountsPermissionSnackbar();
                return;
            }

            GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(this, Collections.singleton("https://www.googleapis.com/auth/drive"));
            credential.setSelectedAccountName(accountName);

            NotesGoogleSyncTask.tryUpdateData(this, googleSyncListener, credential);
        }
    }

    /**
     * Removes the Google account, then calls requestCloudLogin again, which now goes straight to
     * the login dialog.
     */
    private void onRemoveGoogleAccount(DialogInterface dialog, int which) {
        EPIMApplication.removeGoogleAccount(NotesMainActivity.this);

        requestCloudLogin();
    }

    /**
     * Undo works because deleteNotesWithUndo removed the notes only from the adapter. Reloading
     * the list from the repository brings them back, and the snackbar callback then skips the real
     * deletion.
     */
    private void onUndoRefresh(View view) {
        refreshNotesList();
    }

    /**
     * Asks for confirmation, with a different message when the note has children. Only when delete
     * reports more than zero affected rows does the list refresh and sync start.
     */
    private void confirmDeleteNote(final Note object) {
        AlertDialog dialog = new DeleteDialog(this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (noteRepository.delete(object, true, true) > 0) {
                    refreshNotesList();

                    syncGoogleDrive();
                    cloudSync();
                }
            }
        });
        dialog.setMessage(String.format(getText(noteRepository.getChildrenCount(object) > 0 ? R.string.notes_confirm_delete_note_with_children : R.string.notes_confirm_delete_note).toString(), object.getPlainTitle()));
        dialog.show();
    }

    /**
     * Hides the notes at once and deletes them from the repository only when the snackbar closes
     * without Undo. The list is copied first because finishing the action mode below triggers
     * onDestroyActionMode, which deselects everything.
     */
    private void deleteNotesWithUndo(List<Note> noteList) {
        final List<Note> list = new ArrayList<>(noteList);

        NotesTreeViewAdapter adapter = ((TreesPagerAdapter) viewPager.getAdapter()).getAdapter(viewPager.getCurrentItem());
        for (Note note : list) {
            adapter.removeNote(note);
        }

        // finish ActionMode
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }

        // The shown count is the listed notes plus their descendants that are not themselves
        // listed, so a note and its selected child are not counted twice; see countNotesExcluding.
        Snackbar.make(findViewById(R.id.main_coordinator), getString(R.string.snackbar_items_deleted, String.valueOf(countNotesExcluding(list, list) + list.size())), Snackbar.LENGTH_LONG)
                .setAction(R.string.snackbar_action_undo, this::onUndoRefresh)
                .addCallback(new Snackbar.Callback(){
                                 @Override
                                 public void onDismissed(Snackbar snackbar, int event) {
                                     super.onDismissed(snackbar, event);

                                     // Any dismissal other than the Undo action, such as a
                                     // timeout, a swipe or being replaced by another snackbar,
                                     // commits the deletion, refreshes, syncs and updates the
                                     // widgets.
                                     if (event != Snackbar.Callback.DISMISS_EVENT_ACTION) {
                                         for (Note note : list) {
                                             noteRepository.delete(note, true, true);
                                         }
                                         refreshNotesList();

                                         syncGoogleDrive();
                                         cloudSync();
                                         refreshWidgets();
                                     }
                                 }
                             }).setDuration(5000)
                .show();
    }

    /**
     * Removes the tab right away and deletes the tree from the repository only when the snackbar
     * closes without Undo. Undo reloads the trees and returns to the tab that was shown before.
     */
    private void deleteTreeWithUndo(final Tree tree) {
        final int tab = pagerAdapter.getItemPosition(tree);
        final int oldCurrentTab = viewPager.getCurrentItem();

        ((TreesPagerAdapter) viewPager.getAdapter()).removeTree(tab);

        // set new tab
        if (tab <= oldCurrentTab) {
            // Removing a tab at or before the current one shifts the current tab left, clamped at
            // 0. For example, with current tab 2, removing tab 1 or tab 2 selects 1, while
            // removing tab 3 keeps 2.
            setCurrentTab(Math.max(0, oldCurrentTab - 1));
        } else {
            setCurrentTab(oldCurrentTab);
        }

        Snackbar.make(findViewById(R.id.main_coordinator), getString(R.string.snackbar_items_deleted, "\"" + tree.getTitle() + "\""), Snackbar.LENGTH_LONG)
                .setAction(R.string.snackbar_action_undo, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        refreshNotesList();

                        setCurrentTab(oldCurrentTab);
                    }
                })
                .addCallback(new Snackbar.Callback(){
                                 @Override
                                 public void onDismissed(Snackbar snackbar, int event) {
                                     super.onDismissed(snackbar, event);

                                     if (event != Snackbar.Callback.DISMISS_EVENT_ACTION){
                                         int result = treeRepository.delete(tree, true, true);
                                         if (result > 0) {
                                             refreshNotesList();

                                             syncGoogleDrive();
                                             cloudSync();
                                         }
                                     }
                                 }
                             }).setDuration(5000).show();
    }

    /**
     * Records the button's resting x position once, with 0 meaning not yet measured, and then
     * applies the sort-dependent offset. onResume calls it after a 50 ms delay so that the layout
     * has placed the button first.
     */
    private void initFabPosition(){
        if (fabBaseX == 0){
            fabBaseX = fab.getX();
        }
        updateFabPosition();
    }

    /**
     * Opens the notes preferences asking them to start account selection. Request code 50 makes
     * onActivityResult check whether a sync should start.
     */
    private void onSelectSyncAccount(DialogInterface dialog, int which) {
        Intent intent = new Intent(getApplicationContext(), NotesPreferenceActivity.class);
        intent.putExtra("action", "perform_select_sync_account");
        startActivityForResult(intent, 50);
    }

    /**
     * Hides the promo container.
     */
    private static void hideView(View viewContainer, View view) {
        viewContainer.setVisibility(View.GONE);
    }

    /**
     * Hides the promo container and starts the cloud login flow.
     */
    private void hideViewAndLogin(View viewContainer, View view) {
        viewContainer.setVisibility(View.GONE);

        requestCloudLogin();
    }

    /**
     * Hides the promo container and opens the link from the epim_cloud_link string in a viewer.
     */
    private void hideViewAndOpenLink(View viewContainer, View view) {
        viewContainer.setVisibility(View.GONE);

        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.epim_cloud_link))));
    }

    /**
     * Persists the chosen order and refreshes. The refresh re-reads the order and also moves the
     * floating button for manual sorting.
     */
    private void saveSortOrder(int sortOrder) {
        SharedPreferences sp = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(ORDER_BY, sortOrder);
        editor.apply();

        refreshNotesList();
    }

    /**
     * getTabAt returns null for a position out of range, in which case no tab is selected.
     */
    private void selectTab(int pos) {
        if ( tabLayout.getTabAt(pos) != null) {
            tabLayout.getTabAt(pos).select();
        }
    }

    /**
     * Moves a note and, recursively, its children to another tree by copying them with new ids and
     * then deleting the original. needCopyChildren is true only for the top-level call, which
     * detaches the copy with parent -1. Each child's parent id is set to the new copy's id before
     * its own recursive call, so the copied hierarchy matches the original.
     */
    private void copyNoteToTree(Note note, long treeId, boolean needCopyChildren){
        Note noteCopy = note.clone();
        noteCopy.setId(null);
        noteCopy.generateNewGlobalId();
        noteCopy.setTreeId(treeId);
        noteCopy.setDriveId(null);
        noteCopy.setCreation(note.getCreation());
        if (needCopyChildren) {
            noteCopy.setParentId(-1);
        }

        noteRepository.put(noteCopy);

        // get tags for copy
        TagRepository tagRepository = DBEpimHelper.getInstance(this).getTagRepository();
        List<Tag> tags = tagRepository.getTagByRefObjectId(note.getId(), TagRef.NOTES);
        List<TagRef> tagRefs = new ArrayList<>();
        for (Tag tag : tags) {
            tagRefs.add(new TagRef(null, tag.getId(), tag.getGlobalId(), noteCopy.getId(), noteCopy.getGlobalId(), TagRef.NOTES));
        }
        tagRepository.updateObjectRef(noteCopy, TagRef.NOTES, tagRefs);

        // copy attachments
        SQLiteRepository attachmentRepository = DBEpimHelper.getInstance(this).getAttachmentRepository();
        SQLiteRepository attachmentRefRepository = DBEpimHelper.getInstance(this).getAttachmentRefRepository();

        List<AttachmentRef> attachmentRefs = attachmentRefRepository.get(new AttachmentRefByObjectGlobalId(note.getGlobalId()));
        if( attachmentRefs.size() > 0 ){

            // add reference to attachments
            List<Long> attachmentsIds = new ArrayList<>();

            for (AttachmentRef attachmentRef: attachmentRefs){

                attachmentsIds.add(attachmentRef.getAttachmentId());
            }

            List<Attachment> modelAttachments =  attachmentRepository.get(attachmentsIds);

            // add copies of attachments for the task
            for (Attachment attachment: modelAttachments) {
                Attachment attachmentCopy = new Attachment(null, null, attachment.getFilename(), attachment.getFilePath(), 0, "");
                attachmentRepository.put(attachmentCopy);
                AttachmentRef newAttachmentRef = new AttachmentRef(null, attachmentCopy.getId(), attachmentCopy.getGlobalId(), noteCopy.getGlobalId());
                attachmentRefRepository.put(newAttachmentRef);
            }
        }

        // The first query only sizes the list; the loop runs the same query again.
        List<Sheet> newSheets = new ArrayList<>(sheetRepository.get(new SheetByNoteId(note.getId())).size());
        for (Sheet sheet : sheetRepository.get(new SheetByNoteId(note.getId()))) {
            List<Media> medias = mediaRepository.get(new MediaBySheetId(sheet.getId()));

            // The clone keeps the original sheet's id, so updateGoogleId clears the drive id on
            // that id before put saves the clone with the new note id and global id. Media global
            // ids and the coded text are then changed on the in-memory objects after that save,
            // and no media row is written here.
            newSheets.add(sheet.clone());
            newSheets.get(newSheets.size() - 1).generateNewGlobalId();
            newSheets.get(newSheets.size() - 1).setNoteId(noteCopy.getId());

            sheetRepository.updateGoogleId(newSheets.get(newSheets.size() - 1).getId(),null);
            sheetRepository.put(newSheets.get(newSheets.size() - 1), false);

            for (Media media : medias) {
                long globalId = media.getGlobalId();
                media.generateNewGlobalId();
                newSheets.get(newSheets.size() - 1).setCodedText(newSheets.get(newSheets.size() - 1).getCodedText().replace(String.valueOf(globalId), String.valueOf(media.getGlobalId())));
            }
        }
        noteCopy.setSheets(newSheets);

        if (note.getChildren() != null && !note.getChildren().isEmpty()) {
            for (int i = 0; i < note.getChildren().size(); i++){
                Note child = note.getChildren().get(i);
                child.setParentId(noteCopy.getId());
                copyNoteToTree(child, treeId, false);
            }
        }

        // The original is deleted last, after its copy, tags, attachments and sheets have been
        // written.
        noteRepository.delete(note, false, true);
    }

    /**
     * Lists all trees with a marker on the current one. Choosing the current tree does nothing,
     * because moveNotesToTree returns early, but the dialog still closes.
     */
    private void showMoveToTreeDialog(final List<Note> noteList) {
        final List<Tree> trees = pagerAdapter.getTreesList();
        final String[] names = new String[trees.size()];
        for (int i = 0; i < trees.size(); i++) {
            names[i] = trees.get(i).getTitle();
        }
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.tree_choice_row, R.id.text, names) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView textView = view.findViewById(R.id.text);
                textView.setText(names[position]);
                View markerView = view.findViewById(R.id.tree_current_marker);
                markerView.setVisibility(viewPager.getCurrentItem() == position ? View.VISIBLE : View.INVISIBLE);
                return view;
            }
        };

        final DialogInterface.OnClickListener listener = (dialog, which) -> moveNotesToTree(noteList, trees, dialog, which);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.notes_move_to_tree_title);
        builder.setAdapter(adapter, listener);
        builder.setCancelable(true);
        builder.setNegativeButton(R.string.alert_button_cancel, null);
        builder.show();
    }

    /**
     * Copies each selected note into the chosen tree and deletes the originals. Afterwards it
     * switches to the target tab unless the stay-after-move preference is set. It is reached only
     * from the action mode, which is why it finishes that mode.
     */
    private void moveNotesToTree(List noteList, List trees, DialogInterface dialog, int which) {
        if (viewPager.getCurrentItem() == which) {
            return;
        }
        for (Iterator iterator = noteList.iterator(); iterator.hasNext();) {
            Note note = (Note) iterator.next();
            copyNoteToTree(note, ((Tree) trees.get(which)).getId(), true);
        }

        actionMode.finish();
        actionMode = null;
        refreshNotesList();
        SharedPreferences sp = getSharedPreferences("note_preference", Context.MODE_PRIVATE);
        if (!sp.getBoolean(getString(R.string.nt_pref_key_stay_after_move), false))
        {
            viewPager.setCurrentItem(which);
        }

        syncGoogleDrive();
        cloudSync();
        refreshWidgets();
    }

    /**
     * Child 0 of the TabLayout is its tab strip. Each tab view is registered so that a long press
     * opens the tab menu, which onCreateContextMenu recognises by the view being a LinearLayout.
     */
    private void registerTabContextMenus() {
        if (tabLayout != null) {
            LinearLayout tabStrip = (LinearLayout) tabLayout.getChildAt(0);
            for( int i = 0; i < tabStrip.getChildCount(); i++ ) {
                registerForContextMenu(tabStrip.getChildAt(i));
            }
        }
    }

    /**
     * Renames the tree object taken from the adapter's list, saves it, refreshes and reselects the
     * tab that is currently selected. An empty title keeps the dialog open.
     */
    private void showRenameTreeDialog(final Tree tree) {
        final Activity activity = this;
        RenameDialog renameDialog = new RenameDialog(this, new RenameDialog.OnRenameListener() {
            @Override
            public void onTextSet(RenameDialog dialog, String title) {
                if (title.length() == 0) {
                    Toast.makeText(activity, R.string.notes_title_empty, Toast.LENGTH_SHORT).show();
                    return;
                }

                tree.setTitle(title);

                treeRepository.put(tree, false);

                refreshNotesList();

                setCurrentTab(tabLayout.getSelectedTabPosition());

                syncGoogleDrive();
                cloudSync();

                dialog.hideKeybord();
                dialog.dismiss();
            }
        });
        renameDialog.setTitle(R.string.notes_rename_tree_title);
        renameDialog.setText(tree.getTitle());
        renameDialog.show();
    }

	/**
	 * Carries needsRefresh across a configuration change through
	 * onRetainCustomNonConfigurationInstance and getLastCustomNonConfigurationInstance.
	 */
	private class RetainedState {
    	boolean needsUpdate;

    	public RetainedState(boolean flagToUpdate) {
    		this.needsUpdate = flagToUpdate;
    	}
    }

	/**
	 * Drives the progress bar and page status text for NotesGoogleSyncTask. A Play services
	 * problem opens the services error dialog, an authorisation problem launches the intent
	 * carried by the exception with request code 1001, other errors show their message, and a null
	 * exception is reported as cancelled.
	 */
	private NotesGoogleSyncTask.ProcessListener googleSyncListener = new NotesGoogleSyncTask.ProcessListener() {
        @Override
        public void onError(Exception exception) {
            progressBar.setVisibility(View.GONE);

            if (exception != null) {
                if (exception instanceof GooglePlayServicesAvailabilityIOException) {
                    showGooglePlayServicesAvailabilityErrorDialog(((GooglePlayServicesAvailabilityIOException) exception).getConnectionStatusCode());
                } else if (exception instanceof UserRecoverableAuthIOException) {
                    startActivityForResult(((UserRecoverableAuthIOException) exception).getIntent(), 1001);
                } else {
                    Toast.makeText(NotesMainActivity.this, exception.getMessage(), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(NotesMainActivity.this, "Request cancelled", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onStart() {
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }

            // Each pager page is treated as a LinearLayout whose child at index 1, when present,
            // is a TextView used for the sync status.
            for (int i = 0; i < viewPager.getChildCount(); i++) {
                LinearLayout tab = (LinearLayout)viewPager.getChildAt(i);
                TextView textView = (TextView)tab.getChildAt(1);

                if (textView != null) {
                    textView.setText(getString(R.string.notes_sync_in_progress));
                }
            }
        }

        @Override
        public void onStop(Boolean result) {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }

            for (int i = 0; i < viewPager.getChildCount(); i++) {
                LinearLayout tab = (LinearLayout)viewPager.getChildAt(i);
                TextView textView = (TextView)tab.getChildAt(1);

                if (textView != null) {
                    textView.setText(getString(R.string.notes_sync_done));
                }
            }

            // The selected tree's id is captured before refreshNotesList so that the same tree can
            // be found again if the sync reordered the trees.
            final int selectedTabPosition = tabLayout.getSelectedTabPosition();
            final long selectedTreeId = getAdapterTrees().get(selectedTabPosition).getId();

            refreshNotesList();

            boolean needSelectTreeById = false;
            int positionTab = selectedTabPosition;
            for (int i = 0; i < getAdapterTrees().size(); i++) {
                if (getAdapterTrees().get(i).getId() == selectedTreeId) {
                    needSelectTreeById = true;
                    positionTab = i;
                    break;
                }
            }
            // If the tree vanished, the tab to the left of the old position is chosen, never below
            // 0. For example, from position 2 the code selects 1; from 0 it selects 0.
            if (!needSelectTreeById) {
                positionTab = Math.max(0, Math.min(getAdapterTrees().size(), selectedTabPosition - 1));
            }
            setCurrentTab(positionTab);

            refreshWidgets();
        }
    };

    /**
     * Progress and refresh handling for NotesSyncManager. A failure with an empty message hides
     * the progress bar without showing a toast.
     */
    private NotesSyncManager.ProcessListener cloudSyncListener = new NotesSyncManager.ProcessListener() {
        @Override
        public void onStart() {
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onStop() {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }

            refreshNotesList();
        }

        @Override
        public void onFailure(@NonNull String errorMsg) {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }

            if (!errorMsg.isEmpty()) {
                Toast.makeText(NotesMainActivity.this, errorMsg, Toast.LENGTH_LONG).show();
            }
        }
    };

	/**
	 * Action mode for the notes selected in the current tree.
	 */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // The selection is read fresh from the visible page on each click. onSelectChange
            // starts this mode only while at least one note is selected, so the last element
            // exists.
            List<Note> checkedList = ((TreesPagerAdapter) viewPager.getAdapter()).getSelectedTask(viewPager.getCurrentItem());
            MultipleSelection adapter = ((TreesPagerAdapter) viewPager.getAdapter()).treeViewAdapters.get(viewPager.getCurrentItem());
            if (item.getItemId() == R.id.mode_add_child) {
                Note taskModel = checkedList.get(checkedList.size() - 1);

                // The parent is expanded in storage before the editor opens, so the new child is
                // visible when the list reloads.
                if (!taskModel.isExpanded()) {
                    noteRepository.updateExpanded(taskModel.getId(), true);
                }

                openNoteEditor(NoteEditActivity.ADD_NOTE, taskModel.getTreeId(), 0, taskModel.getId());
                return true;
            } else if (item.getItemId() == R.id.mode_add_sibling) {
                Note taskModel = checkedList.get(checkedList.size() - 1);

                // A parent id of 0 or below means the note is top level, so its sibling is added
                // with parent 0.
                openNoteEditor(NoteEditActivity.ADD_NOTE, taskModel.getTreeId(), 0, taskModel.getParentId() > 0 ? taskModel.getParentId() : 0);
                return true;
            } else if (item.getItemId() == R.id.mode_delete) {
                deleteNotesWithUndo(checkedList);
                return true;
            } else if (item.getItemId() == R.id.mode_select_all) {
                adapter.selectAll();
                return true;
            } else if (item.getItemId() == R.id.mode_select_none) {
                adapter.selectNone();
                return true;
            } else if (item.getItemId() == R.id.mode_share) {
                // Sharing falls through to the final return false; shareNotes finishes the action
                // mode itself.
                shareNotes(checkedList);
            } else if (item.getItemId() == R.id.mode_move_to_tree) {
                showMoveToTreeDialog(checkedList);
                return true;
            } else if (item.getItemId() == R.id.mode_copy) {
                // Only references to the selected notes are stored; the copies are written at
                // paste time, so edits made between copy and paste are included.
                sCopyNoteList.clear();
                sCopyNoteList.addAll(checkedList);

                actionMode.finish();
                actionMode = null;

                return true;
            } else if (item.getItemId() == R.id.mode_set_tags) {
                showTagDialog(checkedList);
                return true;
            }

            return false;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.notes_action_mode_menu, menu);
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
            // Clearing the selection when the bar closes keeps the adapter and the bar consistent.
            // Nulling the field lets onSelectChange start a new bar next time.
            MultipleSelection<Note> adapter = (MultipleSelection<Note>) ((TreesPagerAdapter) viewPager.getAdapter()).treeViewAdapters.get(viewPager.getCurrentItem());
            adapter.selectNone();

            actionMode = null;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false leaves the inflated menu unchanged whenever the mode is invalidated.
			return false;
		}
	};

    /**
     * On a page change, the selection logic is rerun with the new page's data, so the bar's count
     * follows the visible tree or the bar closes.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {

            //отображение mActionBar при перелистывании
            NotesMainActivity.this.onSelectChange(((TreesPagerAdapter) viewPager.getAdapter()).getSelectedTask(position), ((TreesPagerAdapter) viewPager.getAdapter()).getTask(position));
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * Counts every note in targetList and in all their descendants, skipping notes whose id
     * appears in excludeList. For a tree with P, whose children are C1 and C2, excluding [P, C1]
     * gives 1 (only C2), and excluding nothing gives 3. onSelectChange uses an empty exclusion
     * list to get the total.
     */
    int countNotesExcluding(List<Note> targetList, List<Note> excludeList) {
        int count = 0;

        for (Note note : targetList) {
            count++;

            for (Note excludeNote : excludeList) {
                if (excludeNote.getId().equals(note.getId())) {
                    count--;
                    break;
                }
            }

            count += countNotesExcluding(note.getChildren(), excludeList);
        }
        return count;
    }

    /**
     * This module's drawer position. onResume highlights the same index and
     * onNavigationDrawerItemSelected ignores it.
     */
    @Override
    public int getNavigationDrawerPosition() {
        return 3;
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (data != null) {
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                // After a theme or language change, themeChanged makes
                // onRetainCustomNonConfigurationInstance return null, and recreate is posted with
                // a 1 ms delay so that it runs after this callback returns.
                if (bundle.getBoolean("theme_changed", false) || bundle.getBoolean("language_changed", false)) {
                    this.themeChanged = true;
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            NotesMainActivity.this.recreate();
                        }
                    }, 1);
                }
            }
        }

        switch (requestCode) {
            case REQUEST_NOTE_EDIT:
                if (actionMode != null) {
                    actionMode.finish();
                    actionMode = null;
                }

                if (resultCode == RESULT_OK) {
                    refreshNotesList();

                    syncGoogleDrive();
                    cloudSync();
                }
                break;
            // Codes 50 and 112 both follow a settings screen. A Drive sync starts when an account
            // is stored but no previous sync account is recorded, that is, the first time one is
            // picked. A cloud sync starts when a cloud user name is stored.
            case 50:
            case 112:
                SharedPreferences sp = getSharedPreferences("note_preference", Context.MODE_PRIVATE);
                String lastAccount = sp.getString("nt_pref_key_last_sync_account", null);
                String account = sp.getString("nt_pref_key_account", null);
                if (account != null && (lastAccount == null || lastAccount.equals(""))) {
                    syncGoogleDrive();
                }

                String epimCloudName = sp.getString("nt_pref_key_epim_cloud_name", null);
                if (epimCloudName != null && !epimCloudName.equals("")) {
                    cloudSync();
                }

                break;
        }
	}

    @Override
    public void onBackPressed() {
        // Closing the drawer with Back also triggers a cloud sync, which returns early without a
        // cloud login.
        if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            cloudSync();
            drawerLayout.closeDrawers();
            return;
        }
        super.onBackPressed();
    }

	/**
	 * Cancelling the login dialog needs no action.
	 */
	@Override
	public void onCancel() {

	}

    @Override
	public boolean onContextItemSelected(MenuItem item) {
        ContextMenu.ContextMenuInfo info = item.getMenuInfo();
        // Tab menus are identified by a null menu info together with the tree set in
        // onCreateContextMenu. Note rows carry AdapterContextMenuInfo, and their view tag holds
        // the Note.
        if (info == null && contextTree != null) {
            if (item.getItemId() == R.id.tab_ctx_rename_tree) {
                showRenameTreeDialog(contextTree);
            } else if (item.getItemId() == R.id.tab_ctx_add_tree) {
                showAddTreeDialog();
            } else if (item.getItemId() == R.id.tab_ctx_reorder_trees) {
                showChangeOrderDialog();
            } else if (item.getItemId() == R.id.tab_ctx_delete_tree) {
                deleteTreeWithUndo(contextTree);
            }
            return true;
        }
        else if (info instanceof AdapterView.AdapterContextMenuInfo) {
            AdapterView.AdapterContextMenuInfo adapterInfo = (AdapterView.AdapterContextMenuInfo)info;
            Tree tree = getTrees().get(viewPager.getCurrentItem());
            Note note = (Note) adapterInfo.targetView.getTag();

            if (item.getItemId() == R.id.note_ctx_add_note) {
                openNoteEditor(NoteEditActivity.ADD_NOTE, tree.getId(), 0, 0);
            } else if (item.getItemId() == R.id.note_ctx_add_child){
                if (!note.isExpanded()) {
                    note.setExpanded(true);
                    noteRepository.updateExpanded(note.getId(), note.isExpanded());
                }
                openNoteEditor(NoteEditActivity.ADD_NOTE, tree.getId(), 0, note.getId());
            } else if (item.getItemId() == R.id.note_ctx_add_sibling) {
                openNoteEditor(NoteEditActivity.ADD_NOTE, tree.getId(), 0, note.getParentId() > 0 ? note.getParentId() : 0);
            } else if (item.getItemId() == R.id.note_ctx_edit) {
                openNoteEditor(NoteEditActivity.EDIT_NOTE, 0, note.getId(), 0);
            } else if (item.getItemId() == R.id.note_ctx_delete) {
                confirmDeleteNote(note);
            }

            // Cleared so that a later menu with a null menu info is not mistaken for a tab menu.
            contextTree = null;
            return true;
        }

        return super.onContextItemSelected(item);
	}

    /**
     * Applies the theme to the promo box and wires its three buttons. Each button hides the box;
     * two of them go on to the login flow or the external link.
     */
    private void setupPromoButtons(){
        View promoContainerView = findViewById(R.id.notes_promo_container);
        EPIMApplication.updateThemePromo(promoContainerView);
        findViewById(R.id.notes_promo_dismiss_button).setOnClickListener(view -> hideView(promoContainerView, view));
        findViewById(R.id.notes_promo_login_button).setOnClickListener(view -> hideViewAndLogin(promoContainerView, view));
        findViewById(R.id.notes_promo_details_button).setOnClickListener(view -> hideViewAndOpenLink(promoContainerView, view));
    }

    /**
     * Resting x position of the floating button, measured once by initFabPosition; 0 means not
     * measured yet.
     */
    private float fabBaseX = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so that every inflated view
        // uses it.
        setTheme(ThemeManager.getNoActionBarThemeRes());

        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null){
            launchedForResult = intent.getBooleanExtra("LAUNCH_FOR_RESULT_FROM_MAIN", false);
        }

		setContentView(R.layout.notes_main_activity);
        setTitle(R.string.notes_share_title);

        notesDbHelper = DBNotesHelper.getInstance(this);
        noteRepository = notesDbHelper.getNoteRepository();
        treeRepository = notesDbHelper.getTreeRepository();
        sheetRepository = notesDbHelper.getSheetRepository();
        mediaRepository = notesDbHelper.getAttachmentRepository();

        handler = new Handler();

        DBEpimHelper mDBEpimHelper = DBEpimHelper.getInstance(this);
        attachmentRepository = mDBEpimHelper.getAttachmentRepository();
        attachmentRefRepository = mDBEpimHelper.getAttachmentRefRepository();

        // Both branches build a fresh adapter. Only needsRefresh is taken from the retained state
        // after a configuration change.
        RetainedState retainedState = (RetainedState)getLastCustomNonConfigurationInstance();
    	if (retainedState != null) {
        	pagerAdapter = new TreesPagerAdapter(this);
        	this.needsRefresh = retainedState.needsUpdate;
    	} else {
    		pagerAdapter = new TreesPagerAdapter(this);
    		this.needsRefresh = false;
    	}

    	pagerAdapter.setOnSelectionChangeListener(this);

		toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mNavigationDrawerFragment = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.notes_navigation_drawer);


		drawerLayout = findViewById(R.id.notes_drawer_layout);
        mNavigationDrawerFragment.setUp(R.id.notes_navigation_drawer, drawerLayout, toolbar);
		tabLayout = findViewById(R.id.main_tab_layout);
		viewPager = findViewById(R.id.main_view_pager);
        progressBar = findViewById(R.id.notes_progress_bar);

        // The adapter is attached before the tabs are linked to the pager, so the tabs can be
        // built from its pages, and only then are their context menus registered.
        viewPager.setAdapter(pagerAdapter);
		tabLayout.setupWithViewPager(viewPager);
        registerTabContextMenus();

        fab = findViewById(R.id.notes_fab);
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Tree tree = getTrees().get(viewPager.getCurrentItem());
				openNoteEditor(NoteEditActivity.ADD_NOTE, tree.getId(), 0, 0);
			}
		});

        SharedPreferences sp = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        // Restores the tab saved in onStop by position.
        viewPager.setCurrentItem(sp.getInt(CURRENT_TREE, 0));

        // A sync is started only on a fresh start, not on recreation. It is posted so that it runs
        // after the pager's first layout.
        if (savedInstanceState == null) {
            viewPager.post(new Runnable() {
                @Override
                public void run() {
                    syncGoogleDrive();
                    cloudSync();
                }
            });
        }

        proManager = ProManager.getInstanse(getApplicationContext());

        viewPager.addOnPageChangeListener(pageChangeListener);
	}

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        MenuInflater inflater = getMenuInflater();

        // Tab views are LinearLayouts. Delete and reorder are hidden when there is only one tree.
        // The pressed tab's index is found by scanning the strip for the same view, and that index
        // selects the tree kept in contextTree.
        if (view instanceof LinearLayout ) {

            inflater.inflate(R.menu.notes_tab_context_menu, menu);

            menu.findItem(R.id.tab_ctx_delete_tree).setVisible(viewPager.getAdapter().getCount()>1);
            menu.findItem(R.id.tab_ctx_reorder_trees).setVisible(viewPager.getAdapter().getCount()>1);

            // find the position of the pressed tab
            LinearLayout tabStrip = (LinearLayout) tabLayout.getChildAt(0);
            int tabPosition = 0;

            for( ; tabPosition < tabStrip.getChildCount() && view != tabStrip.getChildAt(tabPosition); tabPosition++ ) {
            }
            menu.setHeaderTitle(pagerAdapter.getPageTitle(tabPosition));

            contextTree = getTrees().get(tabPosition);
        } else if (view.getId() == R.id.treeViewList) {
            inflater.inflate(R.menu.note_context_menu, menu);
            Note taskModel = (Note) ((AdapterView.AdapterContextMenuInfo) menuInfo).targetView.getTag();

            menu.setHeaderTitle(taskModel.getPlainTitle());

            contextTree = null;
        }
    }

    @Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.notes_main_menu, menu);
        super.onCreateOptionsMenu(menu);

		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

		final MenuItem searchItem = menu.findItem(R.id.search);

		SearchView searchView = (SearchView) searchItem.getActionView();
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
		searchView.setIconifiedByDefault(false);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(final String newText) {
                // Each keystroke cancels any pending search, so SearchActivity opens only after
                // typing pauses for DELAY ms and only for non-blank text.
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed( new Runnable() {
                    @Override
                    public void run(){
                        if (newText.trim().length() != 0) {
                            Intent intent = new Intent(NotesMainActivity.this, SearchActivity.class);
                            intent.putExtra(SearchManager.QUERY, newText);

                            searchItem.collapseActionView();
                            intent.setAction(Intent.ACTION_SEARCH);
                            startActivity(intent);
                        }
                    }
                }, DELAY);

                // Returning false lets SearchView keep its default handling.
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false after collapsing lets SearchView run its default submit, which
                // launches a search through the searchable info set above.
                searchItem.collapseActionView();
                return false;
            }
        });


        AutoCompleteTextView textView = searchView.findViewById(androidx.appcompat.R.id.search_src_text);
        try
        {
            // Sets the cursor drawable through a private TextView field by reflection. Any
            // exception is ignored, leaving the default cursor.
            Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            mCursorDrawableRes.setAccessible(true);
            mCursorDrawableRes.set(textView, R.drawable.search_text_cursor);
        }
        catch(Exception e)
        {

        }
		return true;
	}

    @Override
    protected void onDestroy() {
        // Both receivers are registered in onStart and removed here.
        unregisterReceiver(contentChangedReceiver);
        unregisterReceiver(syncRequestReceiver);

        pagerAdapter.setOnSelectionChangeListener(null);
        viewPager.clearOnPageChangeListeners();

        super.onDestroy();
    }

    @Override
    public void onLoginSet(String login, String pwd) {
        // Stores the entered cloud credentials and starts a sync with them.
        EPIMApplication.setLoginCloud(this, login, pwd);

        cloudSync();
    }

    @Override
    public void onNavigationDrawerHeaderClick() {
        onBackPressed();
    }

    @Override
	public void onNavigationDrawerItemSelected(int position) {
        // Position 0 is home. When this screen was launched for a result, it finishes with
        // homeClicked; otherwise it brings the main activity forward, clearing the activities
        // above it.
        if (position == 0){
            if (launchedForResult){
                Intent data = new Intent();
                data.putExtra("homeClicked", true);
                setResult(RESULT_OK, data);
                finish();
            } else {
                Intent intent = new Intent(this, EpimMainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
            return;
        }

        Intent intent = null;

        if (position == 1){
            intent = new Intent(this, CalendarMainActivity.class);
        } else if (position == 2) {
            intent = new Intent(this, ToDoMainActivity.class);
        } else if (position == 3){
        }
        else if (position == 4){
            intent = new Intent(this, ContactsMainActivity.class);
        }
        else if (position == 5){
            intent = new Intent(this, PassMainActivity.class);
        }
        else if (position == 6){
            intent = new Intent(this, PCSyncActivity.class);
        }
        else if (position == 7){ //Premium
            Intent go2FreeOrPremium = new Intent(this, UpgradeActivity.class);
            startActivity(go2FreeOrPremium);
        }
        else if (position == 8){
            Intent preferences = new Intent(this, NotesPreferenceActivity.class);
            // Request code 50 makes onActivityResult check whether a sync should start after the
            // settings screen closes.
            startActivityForResult(preferences,50);
        }
        else if (position == 9){
            // Exits by restarting the main activity in a new task with the Exit flag and resetting
            // the password manager before finishing.
            Intent login = new Intent(this, EpimMainActivity.class);
            login.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    |Intent.FLAG_ACTIVITY_CLEAR_TASK);
            login.putExtra("Exit",true);
            startActivity(login);
            EPIMPasswordManager.reset();
            onBackPressed();
            finish();
            return;
        }

        // Switching modules starts the target, clears EPIMApplication.sTerminateMainActivity
        // first, and finishes this screen.
        if (intent != null){
            EPIMApplication.sTerminateMainActivity = false;
            startActivity(intent);
            onBackPressed();
            finish();
        }


	}

    @Override
    public void onNavigationDrawerLoginSet() {
        cloudSync();
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // The current tree is read up front for the tree-specific items below; this assumes at
        // least one tree exists.
        Tree tree = getTrees().get(viewPager.getCurrentItem());

		if (item.getItemId() == R.id.google_drive_sync){ // google google_sync
            syncGoogleDrive();
            return true;
        } else if (item.getItemId() == R.id.menu_cloud_sync) { // epim cloud sync
            SharedPreferences sharedPreferences = getSharedPreferences("note_preference", Context.MODE_PRIVATE);
            // Without a stored cloud user name and password, the general preferences open instead
            // of starting a sync.
            if (sharedPreferences.getString("nt_pref_key_epim_cloud_name", "").isEmpty()
                || sharedPreferences.getString("nt_pref_key_epim_cloud_password", "").isEmpty()){
                Intent intent = new Intent(getApplicationContext(), EpimPreferenceActivity.class);
                startActivity(intent);
            } else {
                cloudSync();
            }

            return true;
        } else if (item.getItemId() == R.id.pass_sync_account){
            Intent intent = new Intent(getApplicationContext(), NotesPreferenceActivity.class);
            intent.putExtra("action", "perform_select_sync_account");
            startActivityForResult(intent, 50);
            return true;
		} else if (item.getItemId() == R.id.menu_add_tree) {
            showAddTreeDialog();
            return true;
        } else if (item.getItemId() == R.id.menu_rename_tree) {
            showRenameTreeDialog(tree);
            return true;
        } else if (item.getItemId() == R.id.menu_reorder_trees) {
            showChangeOrderDialog();
            return true;
        } else if( item.getItemId() == R.id.menu_sort_notes ){
            showSortDialog();
            return true;
        } else if( item.getItemId() == R.id.menu_delete_tree ){
            deleteTreeWithUndo(tree);
            return true;
        } else if( item.getItemId() == R.id.menu_collapse_all ){
            noteRepository.collapseAll(tree.getId());
            refreshNotesList();
            return true;
        } else if( item.getItemId() == R.id.menu_expand_all ){
            noteRepository.expandAll(tree.getId());
            refreshNotesList();
            return true;
        } else if (item.getItemId() == R.id.menu_module_settings) {
            startActivityForResult(new Intent(this, NotesPreferenceActivity.class), 50);
            return true;
        } else if( item.getItemId() == R.id.menu_upgrade ){
            Intent intent = new Intent(this, UpgradeActivity.class);
            startActivity(intent);
            return true;
        } else if (item.getItemId() == R.id.menu_manage_tags) {
            startActivityForResult(new Intent(this, TagActivity.class), 1);
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            Intent intent = new Intent(this, EpimMainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            onBackPressed();
            return true;
        } else if( item.getItemId() == R.id.menu_paste){

            // Pasted media files are copied into this folder, so it is created first if missing.
            File dir = new File(FileManager.getNoteSheetImagePath(this));
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // remove from the list the notes whose parent notes are also in the list
            List<Note> filteredList = new ArrayList<>(sCopyNoteList);
            // The loop reads the original list and removes from the separate filtered copy, so
            // removals do not disturb the iteration. The result replaces sCopyNoteList, so a later
            // paste reuses the filtered list.
            for (int i = sCopyNoteList.size() - 1; i >= 0; i--){
                Note note = sCopyNoteList.get(i);
                removeChildNotesFromList(note, filteredList);
            }

            sCopyNoteList = filteredList;


            for (Note parentNote: filteredList){
                Note copy = parentNote.clone();
                copy.setId(null);
                copy.setDriveId(null);
                copy.generateNewGlobalId();
                // Each pasted root becomes top level, with parent 0, in the visible tree. Its
                // descendants are then copied beneath it by copyChildNotes.
                copy.setParentId(0);
                copy.setTreeId(((TreesPagerAdapter) viewPager.getAdapter()).treeViewAdapters.get(viewPager.getCurrentItem()).getListId());

                noteRepository.put(copy);

                // copy attachments
                DBEpimHelper mDBEpimHelper = DBEpimHelper.getInstance(this);
                SQLiteRepository attachmentRepository = mDBEpimHelper.getAttachmentRepository();
                SQLiteRepository attachmentRefRepository = mDBEpimHelper.getAttachmentRefRepository();

                List<AttachmentRef> attachmentRefs = attachmentRefRepository.get(new AttachmentRefByObjectGlobalId(parentNote.getGlobalId()));
                if( attachmentRefs.size() > 0 ) {

                    // add reference to attachments
                    List<Long> attachmentsIds = new ArrayList<>();

                    for (AttachmentRef attachmentRef: attachmentRefs){

                        attachmentsIds.add(attachmentRef.getAttachmentId());
                    }

                    List<Attachment> modelAttachments =  attachmentRepository.get(attachmentsIds);

                    // add copies of attachments for the task
                    for (Attachment attachment: modelAttachments) {
                        Attachment attachmentCopy = new Attachment(null, null, attachment.getFilename(), attachment.getFilePath(), 0, "");
                        attachmentRepository.put(attachmentCopy);
                        AttachmentRef newAttachmentRef = new AttachmentRef(null, attachmentCopy.getId(), attachmentCopy.getGlobalId(), copy.getGlobalId());
                        attachmentRefRepository.put(newAttachmentRef);
                    }
                }

                // copy tags
                TagRepository tagRepository = DBEpimHelper.getInstance(this).getTagRepository();
                List<Tag> tags = tagRepository.getTagByRefObjectId(parentNote.getId(), TagRef.NOTES);
                List<TagRef> tagRefs = new ArrayList<>();
                for (Tag tag : tags) {
                    tagRefs.add(new TagRef(null, tag.getId(), tag.getGlobalId(), copy.getId(), copy.getGlobalId(), TagRef.NOTES));
                }
                tagRepository.updateObjectRef(copy, TagRef.NOTES, tagRefs);

                for (Sheet sheet : sheetRepository.get(new SheetByNoteId(parentNote.getId()))) {
                    List<Media> medias = mediaRepository.get(new MediaBySheetId(sheet.getId()));
                    sheet.setId(null);
                    sheet.setDriveId(null);
                    sheet.generateNewGlobalId();
                    sheet.setNoteId(copy.getId());
                    for (Media media : medias) {
                        long globalId = media.getGlobalId();
                        media.generateNewGlobalId();
                        sheet.setCodedText(sheet.getCodedText().replace(String.valueOf(globalId), String.valueOf(media.getGlobalId())));
                    }

                    sheetRepository.put(sheet, false);

                    for (Media media : medias) {
                        media.setSheetId(sheet.getId());
                        media.setId(null);
                        media.setDriveId(null);
                        File newImageFile = new File(dir, UUID.randomUUID().toString());
                        try {
                            PictureFileManager.copyFile(new File(media.getFilePath()), newImageFile);
                            media.setFilePath(newImageFile.getAbsolutePath());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    mediaRepository.put(medias);
                }

                copyChildNotes(copy);
            }

            refreshNotesList();

            syncGoogleDrive();
            cloudSync();

            return true;
        }

        return false;
	}

	@Override
    public boolean onPrepareOptionsMenu (final Menu menu) {
        // Delete and reorder stay hidden with a single tree, Upgrade is hidden for Pro users, and
        // Drive sync and account selection are shown depending on whether a Google account name is
        // stored.
        menu.findItem(R.id.menu_delete_tree).setVisible(viewPager.getAdapter().getCount()>1);
        menu.findItem(R.id.menu_reorder_trees).setVisible(viewPager.getAdapter().getCount()>1);

        menu.findItem(R.id.menu_upgrade).setVisible(!proManager.isPro());
        String acc= getSharedPreferences("note_preference", MODE_PRIVATE).getString("nt_pref_key_account", null);

        menu.findItem(R.id.google_drive_sync).setVisible(acc !=null && acc.length() >0);
        menu.findItem(R.id.pass_sync_account).setVisible(acc ==null||acc.length() <= 0);
        menu.findItem(R.id.menu_paste).setVisible(sCopyNoteList.size()>0);

        // A NullPointerException while reading the current page's sorted list is swallowed and
        // leaves the collapse and expand items as they were.
        try {
            boolean kids = pagerAdapter.getSortedNotesList(viewPager.getCurrentItem()).containsChildren();
            menu.findItem(R.id.menu_collapse_all).setVisible(kids);
            menu.findItem(R.id.menu_expand_all).setVisible(kids);
        } catch (NullPointerException npe){}
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode){
            // If the system would show a rationale, the snackbar asks again. If access was denied
            // without a rationale, as after "don't ask again", the snackbar opens the app
            // settings. In every other case the cloud sync is retried.
            case EpimMainActivity.PERMISSIONS_REQUEST_READ_WRITE_EXTERNAL_FOR_SYNC_CLOUD:{
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                    showPermissionSnackbar(requestCode);
                } else if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) { // if user select "Deny & Don't ask again"
                    showPermissionSnackbar(null);
                } else {
                    cloudSync();
                }
                break;
            }

        }
    }

    @Override
	protected void onResume() {
        // Applies a refresh deferred by a content broadcast received while the screen was not in
        // front.
        if (needsRefresh) {
            this.needsRefresh = false;
            refreshNotesList();
        }

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                initFabPosition();
            }
        }, 50);

        final SharedPreferences sp = getSharedPreferences("note_preference", Context.MODE_PRIVATE);
        boolean flagAccountSelected = sp.getBoolean("nt_pref_key_google_sync_flag", false);
        String accountName = sp.getString("nt_pref_key_account", null);
        // The account-choice prompt appears only while no sync flag, no Google account and no
        // cloud login exist. The flag is saved right away, so the prompt is shown once even if it
        // is dismissed.
        if (!flagAccountSelected && TextUtils.isEmpty(accountName) && !EPIMApplication.isLoggedCloud(this)) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this)
                    .setTitle(R.string.sync_choose_account_title)
                    .setMessage(R.string.notes_choose_account_message)
                    .setCancelable(true)
                    .setPositiveButton(R.string.alert_button_yes, (dialog, which) -> onSelectSyncAccount(dialog, which))

                    .setNegativeButton(R.string.alert_button_no, null);
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
            sp.edit().putBoolean("nt_pref_key_google_sync_flag", true).apply();
        }

        // Reattaches this screen's listener to a Google sync that is still running, because onStop
        // detached it.
        if (NotesGoogleSyncTask.getAsyncStatus() == AsyncTask.Status.RUNNING) {
            progressBar.setVisibility(View.VISIBLE);
            NotesGoogleSyncTask.setListener(googleSyncListener);
        }

        super.onResume();

        mNavigationDrawerFragment.selectItemExt(3);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
        // Nothing is retained after a theme or language change, so the recreated screen starts
        // with needsRefresh false.
        return themeChanged ? null : new RetainedState(needsRefresh);
	}

	@Override
	public void onSelectChange(List<Note> selectedTasks, List<Note> treeViewNotes) {
        if (selectedTasks.size() > 0) {

            if (actionMode == null) {
                actionMode = toolbar.startActionMode(actionModeCallback);
            }
            // The title reads selected/total, where total counts every note in the tree including
            // descendants; for example, one selection in a tree of two notes with one child each
            // shows "1/4". An empty selection finishes the bar, and onDestroyActionMode then nulls
            // the field.
            actionMode.setTitle(String.format("%d/%d", selectedTasks.size(), countNotesExcluding(treeViewNotes, new ArrayList<Note>())));
        } else {
            if (actionMode != null) {
                actionMode.finish();
            }
        }
    }

    @Override
    protected void onStart() {
        // Receivers are registered here so that broadcasts arriving while the screen is started
        // can refresh it or start a sync.
        setupPromoButtons();
        registerReceiver(contentChangedReceiver, new IntentFilter(ACTION_CONTENT_CHANGED));
        registerReceiver(syncRequestReceiver, new IntentFilter(ACTION_START_SYNC));
        super.onStart();
    }

    @Override
	protected void onStop() {
        // Detaching the listener stops the sync task from updating a stopped screen; onResume
        // reattaches it if the task is still running. The current tab index is saved for onCreate.
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        NotesGoogleSyncTask.setListener(null);

        SharedPreferences.Editor editor = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE).edit();
        editor.putInt(CURRENT_TREE, viewPager.getCurrentItem());
        editor.apply();

		super.onStop();
	}

    @Override
    public void onTagAdded(List<Tag> checkedTags, List<Tag> partiallyUncheckedTags) {
        // Reopens the multi-choice tag dialog with the selections it reported, keeping the checked
        // and partly checked tags.
        TagDialogFragmentMultiChoice multiChoice = new TagDialogFragmentMultiChoice();
        multiChoice.setTagDialogFragmentListener(this);
        multiChoice.setTagDialogFragmentMultiChoiceListener(this);
        if (checkedTags != null) {
            multiChoice.setSelectedTagList(checkedTags, partiallyUncheckedTags);
        }
        multiChoice.show(getSupportFragmentManager(),"TagDialogFragment");
    }

    @Override
    public void onTagSelected(List<Tag> checkedList, List<Tag> partiallyCheckedList) {
        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        if (imm.isActive()) {
            imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        }

        List<Note> list = ((TreesPagerAdapter) viewPager.getAdapter()).getSelectedTask(viewPager.getCurrentItem());
        if (checkedList != null) {
            TagRepository tagRepository = DBEpimHelper.getInstance(this).getTagRepository();
            // Each selected note gets every fully checked tag, plus those partly checked tags it
            // already had. For example, if A has x and y and B has y, the dialog offers y as
            // checked and x as partly checked; A keeps y and x, and B keeps only y.
            if (list.size() > 0) {
                for (Note note : list) {
                    List<Tag> newTagList = new ArrayList<>(checkedList);

                    if (partiallyCheckedList.size() > 0) {
                        List<Tag> objectTags = tagRepository.getTagByRefObjectId(note.getId(), TagRef.NOTES);
                        for (Tag partlyTag : partiallyCheckedList) {
                            for (Tag oldTag : objectTags) {
                                if (oldTag.getValue().equals(partlyTag.getValue())) {
                                    newTagList.add(partlyTag);
                                    break;
                                }
                            }
                        }
                    }

                    note.setTagList(newTagList);

                    List<TagRef> tagRefs = new ArrayList<>();
                    for (Tag tag : note.getTagList()) {
                        // Tags are matched by value. A value not yet stored is saved as a new tag
                        // before it is referenced.
                        Tag t = tagRepository.getFirst(new TagByValue(tag.getValue()));
                        if (t == null) {
                            tagRepository.put(tag);
                            tagRefs.add(new TagRef(null, tag.getId(), tag.getGlobalId(), note.getId(), note.getGlobalId(), TagRef.NOTES));
                        } else {
                            tagRefs.add(new TagRef(null, t.getId(), t.getGlobalId(), note.getId(), note.getGlobalId(), TagRef.NOTES));
                        }
                    }
                    tagRepository.updateObjectRef(note, TagRef.NOTES, tagRefs);

                    note.updateLastChanged();
                    noteRepository.update(note);
                }
                refreshNotesList();

                syncGoogleDrive();
                cloudSync();
                refreshWidgets();
            }

            // A null checkedList skips both the tagging and the finishing of the action mode.
            actionMode.finish();
            actionMode = null;
        }
    }

    private void showTagDialog(List<Note> list) {
        TagDialogFragmentMultiChoice multiChoice = new TagDialogFragmentMultiChoice();
        multiChoice.setTagDialogFragmentListener(this);
        multiChoice.setTagDialogFragmentMultiChoiceListener(this);

        List<Tag> checkedList = new ArrayList<>();
        List<Tag> partiallyCheckedList = new ArrayList<>();
        TagRepository tagRepository = DBEpimHelper.getInstance(this).getTagRepository();

        // Counts how many selected notes carry each tag value. A value on every note is shown as
        // checked and a value on only some as partly checked; for example, with 3 notes, a tag on
        // 3 is checked and a tag on 2 is partial. mapTags keeps the first Tag object seen for each
        // value.
        Map<String, Integer> usageCount = new HashMap<>();
        Map<String, Tag> mapTags = new HashMap<>();
        for (int i = 0; i < list.size(); i++) {
            List<Tag> tags = tagRepository.getTagByRefObjectId(list.get(i).getId(), TagRef.NOTES);
            for (Tag tag : tags) {
                if (usageCount.containsKey(tag.getValue())) {
                    usageCount.put(tag.getValue(), usageCount.get(tag.getValue()) + 1);
                } else {
                    usageCount.put(tag.getValue(), 1);
                    mapTags.put(tag.getValue(), tag);
                }
            }
        }

        Iterator<String> iterator = usageCount.keySet().iterator();
        while(iterator.hasNext()) {
            String key = iterator.next();
            if (usageCount.get(key) == list.size()) {
                checkedList.add(mapTags.get(key));
            } else {
                partiallyCheckedList.add(mapTags.get(key));
            }
        }
        multiChoice.setSelectedTagList(checkedList, partiallyCheckedList);
        multiChoice.show(getSupportFragmentManager(),"TagDialogFragment");
    }

    /**
     * Moves stored sort codes with a magnitude above 2 one step further from zero, both for the
     * module and for every notes widget: 3 becomes 4, -3 becomes -4 and 4 becomes 5, while codes
     * 1, 2, -1 and -2 stay. Each call shifts again.
     */
    public static void rebuildSortingSettingsNotes(Context context){
        SharedPreferences preferences = context.getSharedPreferences(NotesMainActivity.PREF_FILE_NAME, Context.MODE_PRIVATE);
        int currentSortOrder = preferences.getInt(NotesMainActivity.ORDER_BY, SORT_BY_TITLE_ASC);
        if (Math.abs(currentSortOrder) > 2) {
            preferences.edit().putInt(NotesMainActivity.ORDER_BY, currentSortOrder > 0 ? currentSortOrder + 1 : currentSortOrder - 1).apply();
        }

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, NotesWidgetProvider.class));

        SharedPreferences widgetPreferences = context.getSharedPreferences("notes_widget_preference", Context.MODE_PRIVATE);
        for(int widgetId: appWidgetIds){
            currentSortOrder = widgetPreferences.getInt("id_" + String.valueOf(widgetId) + "_widget_pref_key_sort_by", SORT_BY_TITLE_ASC); //setting title asc by default

            if (Math.abs(currentSortOrder) > 2) {

                widgetPreferences.edit().putInt("id_" + String.valueOf(widgetId) + "_widget_pref_key_sort_by",
                        currentSortOrder > 0 ? currentSortOrder + 1 : currentSortOrder - 1).apply();
            }
        }
    }

    //share notes as a text

    private void shareNotes(List<Note> noteList){

        // Builds a plain-text body from each note's title and its sheets, read by indexfield with
        // only the listed columns, and collects content URIs for sheet media and attached files.
        // It then opens a chooser and finishes the action mode.
        DBNotesHelper noteDBHelper = DBNotesHelper.getInstance(this);
        SheetRepository mSheetRepository = noteDBHelper.getSheetRepository();
        StringBuilder body = new StringBuilder();
        List<Sheet> sheets;
        List<Uri> uris = new ArrayList<>();
        for (Note note: noteList){

            sheets = mSheetRepository.get("indexfield ASC", "_id, global_id, updated, title, indexfield, plaintext", new SheetByNoteId(note.getId()));

            body.append(String.format(getString(R.string.notes_share_note_title) , note.getPlainTitle()));
            body.append("\n"); //the next string will be on a new line
            List<Attachment> attachments;
            for (Sheet s: sheets ){
                body.append(String.format(getString(R.string.notes_share_sheet_title) , s.getTitle()));
                body.append(String.format(getString(R.string.notes_share_sheet_text) , s.getPlainText()));

                List<Media> mediaAttachments = mediaRepository.get(new MediaBySheetId(s.getId()));
                for (Media media: mediaAttachments ){
                    Uri phUri = FileProvider.getUriForFile(this, "com.priralor.android.essentialpim.provider",
                            new File(media.getFilePath()));
                    uris.add(phUri);
                }
            }

            List<AttachmentRef> refs = attachmentRefRepository.get(new AttachmentRefByObjectGlobalId(note.getGlobalId()));
            if (refs.size() > 0) {
                List<Long> longRefs = new ArrayList<>();
                for (AttachmentRef ref : refs) {
                    longRefs.add(ref.getAttachmentId());
                }
                attachments = attachmentRepository.get(longRefs);
            }
            else{
                attachments = new ArrayList<>();
            }
            if (!attachments.isEmpty()) {
                for (Attachment attachment : attachments) {
                    Uri phUri = FileProvider.getUriForFile(this, "com.priralor.android.essentialpim.provider",
                            new File(attachment.getFilePath()));
                    uris.add(phUri);
                }
            }
            body.append("\n\n"); //to have a blank line (two lines) between notes
        }
        if (noteList.size() > 0) {
            // Removes the final "\n\n" added after the last note.
            body.deleteCharAt(body.length() - 1);
            body.deleteCharAt(body.length() - 1);
        }

        Intent sendIntent;
        // Two or more files use ACTION_SEND_MULTIPLE; a single file goes in EXTRA_STREAM of a
        // plain ACTION_SEND, and no files sends text only.
        if (uris.size() > 1){
            sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, (ArrayList<? extends Parcelable>) uris);

        }
        else {
            sendIntent = new Intent(Intent.ACTION_SEND);
            if (uris.size() == 1) {
                sendIntent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
            }
        }

        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, body.toString());

        try {
            startActivity(Intent.createChooser(sendIntent,null));
        } catch (RuntimeException e) {
            Toast.makeText(this, R.string.notes_share_no_app, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
        }


        actionMode.finish();
        actionMode = null;
    }

    private void showPermissionSnackbar(final Integer requestCode){
        final Activity activity = this;
        Snackbar.make(findViewById(R.id.main_coordinator), R.string.storage_permission_needed, Snackbar.LENGTH_LONG)
                .setAction(R.string.alert_button_ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // With a request code, the button asks for permission again. Without one,
                        // it opens the app's system settings page, since the system would not ask
                        // again.
                        if (requestCode != null){
                            ActivityCompat.requestPermissions( activity,
                                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    requestCode);
                        } else {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
                            startActivityForResult(intent, -1);
                        }
                    }
                })
                .show();
    }

    /**
     * Opens the sort dialog preselected with the stored order, defaulting to title ascending, and
     * saves the user's choice through saveSortOrder.
     */
    private void showSortDialog(){
        SharedPreferences sp = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        int sortOrder = sp.getInt(ORDER_BY, SORT_BY_TITLE_ASC);

        new SortDialog(this, sortOrderValue -> saveSortOrder(sortOrderValue), sortOrder).show();
    }

    /**
     * Editing passes only the note id. Adding passes the tree id and the parent id, where 0 means
     * a top-level note. Results come back through onActivityResult under REQUEST_NOTE_EDIT.
     */
    private void openNoteEditor(int operation, long treeId, long objectId, long parentObjectId) {
        Intent intent = new Intent(this, NoteEditActivity.class);
        intent.putExtra("operation", operation);
        if (operation == NoteEditActivity.EDIT_NOTE) {
            intent.putExtra("note_id", objectId);
        } else {
            intent.putExtra("tree_id", treeId);
            intent.putExtra("parent_id", parentObjectId);
        }

        startActivityForResult(intent, REQUEST_NOTE_EDIT);
    }

    private void refreshNotesList() {
        int scrollPosition = 0;
        int scrollOffset = 0;

        // save scroll position
        TreeViewList treeViewList = findViewById(R.id.treeViewList);
        // The scroll position and the top row's pixel offset of the list found by id are saved
        // before the pager rebuilds and restored afterwards, so a refresh does not jump to the
        // top.
        if( treeViewList     != null ) {
            scrollPosition  = treeViewList.getFirstVisiblePosition();
            View topView    = treeViewList.getChildAt(0);
            scrollOffset    = topView == null ? 0 : topView.getTop();
        }

        pagerAdapter.notifyDataSetChanged();
        // Rebuilding can recreate the tab views, so their context menus are registered again.
        registerTabContextMenus();

        // restore scroll
        treeViewList = findViewById(R.id.treeViewList);
        if( treeViewList != null ) {
            treeViewList.setSelectionFromTop(scrollPosition, scrollOffset);
        }

        updateFabPosition();
    }

    private void updateFabPosition(){
        SharedPreferences sp = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        int sortOrder = sp.getInt(ORDER_BY, SORT_BY_TITLE_ASC);

        // Manual sorting moves the button 80 pixels left of its resting x; for example, a base of
        // 900 gives 820. Any other order puts it back at the base.
        if (sortOrder == SORT_MANUALLY){
            fab.setX(fabBaseX - 80);
        } else {
            fab.setX(fabBaseX);
        }
    }

    /**
     * Reselects a tab after the trees changed. Old tab views are unregistered from context menus,
     * and page listeners are removed, which also drops the one the TabLayout added, so that
     * relinking and jumping without animation do not fire onPageSelected. The tab is selected
     * after layout, then menus and this screen's page listener are restored.
     */
    private void setCurrentTab(final int pos) {
        // unregister tab context menus
        if (tabLayout != null) {
            LinearLayout tabStrip = (LinearLayout) tabLayout.getChildAt(0);

            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                unregisterForContextMenu(tabStrip.getChildAt(i));
            }
        }

        viewPager.clearOnPageChangeListeners();
        tabLayout.setupWithViewPager(viewPager);
        viewPager.setCurrentItem( pos, false);
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                selectTab(pos);
            }
        });
        registerTabContextMenus();
        viewPager.addOnPageChangeListener(pageChangeListener);
    }

    /**
     * Starts a cloud sync only with a cloud login, without a Google login, and with storage access
     * on older Android versions. If Credentials rejects the stored name or password with
     * IllegalArgumentException, nothing starts. Each call builds a new HTTP client and sync
     * manager that report through cloudSyncListener.
     */
    public void cloudSync() {
        if (!EPIMApplication.isLoggedCloud(this)) {
            return;
        }

        if (EPIMApplication.isLoggedGoogle(this)) {
            return;
        }

        if (!checkStoragePermission()) {
            return;
        }

        SharedPreferences sharedPreferences = getSharedPreferences("note_preference", Context.MODE_PRIVATE);

        Credentials credentials;
        try {
             credentials = new Credentials(sharedPreferences.getString("nt_pref_key_epim_cloud_name", ""), sharedPreferences.getString("nt_pref_key_epim_cloud_password", ""));
        } catch (IllegalArgumentException e) {
            return;
        }

        HttpClient httpClient = new HttpClient.Builder(this, credentials).build();

        NotesSyncManager syncManager = new NotesSyncManager(notesDB, epimDB, httpClient, credentials, this);
        syncManager.tryUpdateData(cloudSyncListener);
    }

    private BroadcastReceiver syncRequestReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Both calls return early unless their own login condition is met, so at most one sync
            // starts.
            syncGoogleDrive();
            cloudSync();
        }

    };

    /**
     * Same list as getTrees, read directly from the field instead of through the pager.
     */
    private List<Tree> getAdapterTrees(){
	    return pagerAdapter.getTreesList();
    }

    //GMS
    public void showGooglePlayServicesAvailabilityErrorDialog(final int connectionStatusCode) {
        // Shows the Play services error dialog for the given status code with request code 1002.
        final int REQUEST_GOOGLE_PLAY_SERVICES = 1002;
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        Dialog dialog = apiAvailability.getErrorDialog(NotesMainActivity.this, connectionStatusCode, REQUEST_GOOGLE_PLAY_SERVICES);
        dialog.show();
    }

    /**
     * Explains that the accounts permission is missing and offers a button that opens this app's
     * system settings page.
     */
    void showGetAccountsPermissionSnackbar(){
        Snackbar.make(findViewById(R.id.main_coordinator), R.string.notes_accounts_permission_denied, Snackbar.LENGTH_LONG)
                .setAction(R.string.snackbar_action_settings, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                    }
                })
                .show();
    }
}
