package com.priralor.android.todo.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.priralor.android.calendar.activities.CalendarMainActivity;
import com.priralor.android.calendar.activities.CategoriesManagerActivity;
import com.priralor.android.calendar.dialogs.FilterDialog;
import com.priralor.android.calendar.dialogs.FilterPriorityDialog;
import com.priralor.android.calendar.models.PlaceReminder;
import com.priralor.android.contacts.activities.ContactsMainActivity;
import com.priralor.android.contacts.database.DBContactsHelper;
import com.priralor.android.contacts.models.ContactRef;
import com.priralor.android.contacts.specifications.ContactRefByTaskId;
import com.priralor.android.davsync.Credentials;
import com.priralor.android.davsync.HttpClient;
import com.priralor.android.davsync.TaskAttachmentsSyncManager;
import com.priralor.android.epim_lib.dialogs.ChangeOrderDialog;
import com.priralor.android.epim_lib.dialogs.DeleteDialog;
import com.priralor.android.epim_lib.dialogs.RenameDialog;
import com.priralor.android.epim_lib.dslv.DragSortListView;
import com.priralor.android.epim_lib.treeview.TreeViewList;
import com.priralor.android.epimsync.activities.PCSyncActivity;
import com.priralor.android.essentialpim.EPIMApplication;
import com.priralor.android.essentialpim.GeofenceErrorMessages;
import com.priralor.android.essentialpim.MultipleSelection;
import com.priralor.android.essentialpim.OnSelectionChangeListener;
import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.SQLiteRepository;
import com.priralor.android.essentialpim.activities.EpimMainActivity;
import com.priralor.android.essentialpim.activities.TagActivity;
import com.priralor.android.essentialpim.activities.UpgradeActivity;
import com.priralor.android.essentialpim.dataBaseRoom.data.EpimDB;
import com.priralor.android.essentialpim.database.DBEpimHelper;
import com.priralor.android.essentialpim.database.repository.TagRepository;
import com.priralor.android.essentialpim.dialogs.CategoryDialogFragment;
import com.priralor.android.essentialpim.dialogs.LoginEPIMCloudDialog;
import com.priralor.android.essentialpim.dialogs.PriorityDialogFragment;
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
import com.priralor.android.essentialpim.models.Category;
import com.priralor.android.essentialpim.models.Priority;
import com.priralor.android.essentialpim.models.Tag;
import com.priralor.android.essentialpim.models.TagRef;
import com.priralor.android.essentialpim.receivers.ReminderReceiver;
import com.priralor.android.essentialpim.services.GeofenceService;
import com.priralor.android.essentialpim.specifications.AttachmentRefByObjectGlobalId;
import com.priralor.android.essentialpim.specifications.TagByValue;
import com.priralor.android.notes.activities.NotesMainActivity;
import com.priralor.android.passwords.activities.PassMainActivity;
import com.priralor.android.todo.AcceptTask;
import com.priralor.android.todo.TaskRecyclerView;
import com.priralor.android.todo.TodoViewModel;
import com.priralor.android.todo.adapters.DueDateAdapter;
import com.priralor.android.todo.adapters.TasksPagerAdapter;
import com.priralor.android.todo.adapters.TasksPagerAdapter2;
import com.priralor.android.todo.adapters.TreeViewAdapter;
import com.priralor.android.todo.database.DBTasksHelper;
import com.priralor.android.todo.dialogs.SortDialog;
import com.priralor.android.todo.fragments.ToDoPreferenceFragment;
import com.priralor.android.todo.models.AdditionalField;
import com.priralor.android.todo.models.EList;
import com.priralor.android.todo.models.ETask;
import com.priralor.android.todo.sync.TodoGoogleSyncTask;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationServices;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;

import dagger.hilt.android.AndroidEntryPoint;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;

@AndroidEntryPoint
public class ToDoMainActivity extends EpimBaseActivity implements
        OnSelectionChangeListener<ETask>,
        ResultCallback<Status>,
        NavigationDrawerFragment.NavigationDrawerCallbacks,
        CategoryDialogFragment.CategoryDialogFragmentListener,
        PriorityDialogFragment.PriorityDialogFragmentListener,
        TagDialogFragment.TagDialogFragmentListener,
        LoginEPIMCloudDialog.LoginDialogListener,
        TagDialogFragmentMultiChoice.TagDialogMultiChoiceFragmentListener
{

    /**
     * Extra key that the task editor's result uses to carry a list id; onActivityResult looks up
     * that list's page and selects its tab.
     */
    public static final String LIST_ID = "list_id";
    public static final String ACTION_DISCARD = "action_discard";

    /**
     * Broadcast action handled by contentChangedReceiver. It refreshes at once unless the intent
     * carries EXTRA_UPDATE_JUST_NOW set to false, in which case pendingRefresh defers the refresh
     * to onResume.
     */
    public static final String ACTION_CONTENT_CHANGED = "todotree_content_changed";
    public static final String EXTRA_UPDATE_JUST_NOW = "contents_changed";

    /**
     * Broadcast action that starts Google and cloud sync. Its receiver exists only between
     * onResume and onPause, so a broadcast sent while the screen is paused is not acted on.
     */
    public static final String ACTION_START_SYNC = "start_sync";
    private BroadcastReceiver syncRequestReceiver;

    public static final String TAG = "ToDoTree";
    /**
     * Static, so the copied tasks outlive this activity instance within the process. The
     * action-mode Copy item fills it, Paste reads and prunes it, and onPrepareOptionsMenu shows
     * Paste only while it is non-empty.
     */
    public static List<ETask> sCopyTaskList = new ArrayList<>();

    /**
     * Request code for the preference screen's Google account picker. onActivityResult handles it
     * together with code 112 and starts a first sync when an account exists but none has been
     * synced yet.
     */
    public static final int REQUEST_PREFERENCE_GOOGLE_SYNC = 1003;
    public static final int REQUEST_PREFERENCE_CLOUD_SYNC = 1004;
    static final int REQUEST_AUTH_RECOVERY = 1001;
    static final int REQUEST_PLAY_SERVICES_ERROR = 1002;

    /**
     * Debounce delay in milliseconds. Each keystroke in the search box cancels the pending search
     * and reschedules it, so the search opens only after typing pauses this long.
     */
    public static final long DELAY = 800L;
    /**
     * Set once a theme or language change schedules recreate().
     * onRetainCustomNonConfigurationInstance then returns null, so the new instance builds a fresh
     * adapter instead of reusing one tied to the old theme.
     */
    private boolean recreateRequested = false;
    /**
     * Direction of the action-mode complete button: true marks the selection completed, false
     * reopens it. Each press flips it, and onDestroyActionMode resets it to true for the next
     * selection.
     */
    private boolean markCompleted = true;
    /**
     * Main-thread handler that onCreate uses to restore the list scroll 300 ms after a
     * configuration change.
     */
    private Handler handler = new Handler();

    /**
     * True when the caller passed LAUNCH_FOR_RESULT_FROM_MAIN. The Home drawer item then finishes
     * with a "homeClicked" result instead of starting the main activity again.
     */
    private boolean launchedForResult = false;

    private HashSet<ETask> movedTasks = new HashSet<>();

    private BroadcastReceiver reminderDeletedReceiver;

    /**
     * Selects the tab at position if it exists. The requireNonNull only satisfies nullability
     * checks, because the value was just tested non-null.
     */
    private void selectTab(int position) {
        if (mTabLayout.getTabAt(position) != null) {
            Objects.requireNonNull(mTabLayout.getTabAt(position)).select();
        }
    }

    private void selectTabAt(int position) {
        if (mTabLayout.getTabAt(position) != null) {
            Objects.requireNonNull(mTabLayout.getTabAt(position)).select();
        }
    }

    /**
     * Floating button handler: opens the editor in add mode (operation 0) for a top-level task
     * (parent 0) in the list shown on the current page.
     */
    private void addTaskToCurrentList(View v) {
        openTaskEditor(0, getLists().get(mViewPager.getCurrentItem()).getId(), null, 0);
    }

    /**
     * Scrolls the tree list so that row position sits top pixels below the list's top edge, as
     * recorded before recreation.
     */
    private static void restoreListScroll(TreeViewList list, int position, int top){
        list.setSelectionFromTop(position, top);
    }
    /**
     * Posts the scroll restore so it runs after the list is laid out. When the due-date view is
     * active there is no lvTrees view, and nothing is done.
     */
    private void restoreScrollPosition(int position, int top){
        TreeViewList list = findViewById(R.id.lvTrees);
        if (list != null){
            list.post(() -> restoreListScroll(list, position, top));
        }
    }

    /**
     * Sync at first start, posted from onCreate only when no retained state exists. Google sync
     * runs with commitChanges false, then cloud sync; each call returns early when its account is
     * not set up.
     */
    private void requestSyncOnStart(){
        requestGoogleSync(false);
        cloudSync();
    }

    /**
     * Opens the preference screen straight into Google account selection. The result comes back as
     * REQUEST_PREFERENCE_GOOGLE_SYNC, where onActivityResult may start the first sync.
     */
    private void openSyncAccountPreference(DialogInterface dialogInterface, int i){
        Intent intent = new Intent(getApplicationContext(), ToDoPreferenceActivity.class);
        intent.putExtra("action", "perform_select_sync_account");
        startActivityForResult(intent, REQUEST_PREFERENCE_GOOGLE_SYNC);

    }

    private static void hideView(View target, View view){
        target.setVisibility(View.GONE);
    }

    /**
     * Hides the promo, then runs the cloud login flow: a prompt to drop the Google account, or the
     * login dialog.
     */
    private void hideViewAndCheckCloud(View target, View view){
        target.setVisibility(View.GONE);
        checkCloudLogin();
    }

    private void hideViewAndOpenUrl(View target, View view){
        target.setVisibility(View.GONE);
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.td_url_trial_version))));
    }

    /**
     * SortDialog callback. It stores the chosen order under td_pref_key_order_by, then reloads the
     * pages and widgets so both use the new order.
     */
    private void saveOrderBy(int orderBy) {
        SharedPreferences sharedPref = getSharedPreferences("todo_preference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("td_pref_key_order_by", orderBy);
        editor.apply();
        updateActivity(false);
        updateWidgets();
    }

    private void selectTabPosition(int position){
        if (mTabLayout.getTabAt(position) != null) {
            Objects.requireNonNull(mTabLayout.getTabAt(position)).select();
        }
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Positive-button handler of the view options dialog. It reads the checked radio row (-1 when
     * none is checked, which applyViewType treats as "keep the stored view type") and the due-date
     * checkbox.
     */
    private void applyViewTypeFilter(CheckedTextView checkbox, DialogInterface dialog, int which){
        AlertDialog viewOptionsDialog = (AlertDialog)dialog;
        ListView viewTypeListView = viewOptionsDialog.getListView();
        int viewType = viewTypeListView.getCheckedItemPosition();
        applyViewType(viewType, checkbox.isChecked());
    }

    private static void ignoreSelection(DialogInterface dialog, int which){

    }

    /**
     * Marks each task whose state differs from completed, together with its subtasks in the
     * database. Tasks already in the requested state are skipped, so pressing the button twice on
     * the same selection does no duplicate work.
     */
    private void setTasksCompleted(List<ETask> taskList, boolean completed){
        boolean dataChanged = false;
        for (ETask iETask: taskList){
            if (iETask.isCompleted() != completed) {
                mTaskDb.changeCompletionTaskWithChildren(iETask.getId(), completed);
                iETask.setCompleted(completed);
                // Completed tasks stop their location reminders and reopened ones start them
                // again; either call does nothing when the task has no place reminders.
                if (completed){
                    removeGeofences(iETask.getPlaceReminder());
                } else{
                    addGeofences(iETask.getPlaceReminder());
                }
                refreshReminders(iETask);
                if (iETask.getShowedInCalendar()) {
                    WidgetsManager.updateCalendarWidgets(getApplicationContext());
                }
                dataChanged = true;
            }
        }

        // Refresh, widget update and sync run once after the loop, and only if at least one task
        // changed.
        if (dataChanged){
            updateActivity(false);
            updateWidgets();
            requestGoogleSync(true);
            cloudSync();
        }

    }

    /**
     * Moves a task and its whole subtree to listId by rewriting each node's list id in place. Ids
     * and parent links stay unchanged, so the tree shape is kept; recursion depth equals tree
     * depth.
     */
    private void moveTaskTree(ETask task, long listId){
        task.setListID(listId);
        mTaskDb.updateTask(task, true);

        if (task.getChildren() != null && !task.getChildren().isEmpty()) {
            for (int i = 0; i < task.getChildren().size(); i++) {
                moveTaskTree(task.getChildren().get(i), listId);
            }
        }
    }

    /**
     * Moves a task to another list by inserting a copy and deleting the original. The copy gets
     * the original's contact links, attachments and tags, and the children are then re-parented
     * under it and moved along.
     */
    private void copyTaskToList(ETask sourceTask, long listId, boolean moveTree) {
        movedTasks.add(sourceTask);
        ETask destinationTask = ETask.copy(sourceTask);
        // A null id and a fresh global id make addTask insert a new row instead of updating the
        // source. Clearing the Google id and position leaves the copy with no link to the source's
        // Google task.
        destinationTask.setId(null);
        destinationTask.generateNewGlobalId();
        destinationTask.setListID(listId);

        destinationTask.setGoogleId(null);
        destinationTask.setGooglePos(null);

        // When moveTree is set, the copy is detached to the top level of the target list (parent
        // -1) instead of keeping its old parent, which stays behind in the source list.
        if (moveTree){
            destinationTask.setParentID(-1L);
        }

        // generate new global ids for additional fields
        if (destinationTask.getAdditionalFields() != null){
            for(AdditionalField field: destinationTask.getAdditionalFields()){
                field.generateNewGlobalId();
            }
        }

        // The returned id becomes the parent id of the original's children further down.
        long taskId = mTaskDb.addTask(destinationTask, true);

        // move contact refs
        DBContactsHelper dbContactsHelper = DBContactsHelper.getInstance(this);
        SQLiteRepository<ContactRef> contactRefRepository = dbContactsHelper.getContactRefRepository();
        // The refs are looked up by the source task id, then retargeted with their ids cleared, so
        // put stores new rows for the copy rather than moving the existing ones.
        List<ContactRef> contactRefList = contactRefRepository.get(new ContactRefByTaskId(sourceTask.getId()));
        for (ContactRef contactRef: contactRefList) {
            contactRef.setId(null);
            contactRef.setTargetId(destinationTask.getId());
        }
        contactRefRepository.put(contactRefList);

        // move attachments
        DBEpimHelper dbEpimHelper = DBEpimHelper.getInstance(this);
        SQLiteRepository<Attachment> attachmentRepository = dbEpimHelper.getAttachmentRepository();
        SQLiteRepository<AttachmentRef> attachmentRefRepository = dbEpimHelper.getAttachmentRefRepository();
        List<AttachmentRef> attachmentRefList = attachmentRefRepository.get(new AttachmentRefByObjectGlobalId(sourceTask.getGlobalId()));
        if (attachmentRefList.size() > 0) {
            List<Long> attachmentIds = new ArrayList<>();
            for (AttachmentRef attachmentRef : attachmentRefList) {
                attachmentIds.add(attachmentRef.getAttachmentId());
            }
            List<Attachment> attachmentList = attachmentRepository.get(attachmentIds);
            for (Attachment attachment : attachmentList) {
                // The new attachment row reuses the same filename and file path, so the source and
                // the copy point at the same stored file rather than at duplicated content.
                Attachment newAttachment = new Attachment(null, null, attachment.getFilename(), attachment.getFilePath(), 0L, "");
                attachmentRepository.put(newAttachment);
                AttachmentRef newAttachmentRef = new AttachmentRef(null, newAttachment.getId(), newAttachment.getGlobalId(), destinationTask.getGlobalId());
                attachmentRefRepository.put(newAttachmentRef);
            }
        }

        // move tags
        DBEpimHelper dbHelper = DBEpimHelper.getInstance(this);
        TagRepository tagRepository = dbHelper.getTagRepository();
        List<Tag> tags = tagRepository.getTagByRefObjectId(sourceTask.getId(), 1);
        List<TagRef> tagRefs = new ArrayList<>();
        for (Tag tag : tags) {
            TagRef tagRef = new TagRef(null, tag.getId(), tag.getGlobalId(), destinationTask.getId(), destinationTask.getGlobalId(), 1);
            tagRefs.add(tagRef);
        }
        // Replaces the copy's tag links with one ref per tag the source carried, so both tasks
        // share the same tag rows.
        tagRepository.updateObjectRef(destinationTask, 1, tagRefs);

        mTaskDb.updateTaskAdditionalField(destinationTask);
        // The source is deleted without its children (false), because the loop below re-parents
        // those children under the new task id and moves them to listId.
        mTaskDb.deleteTask(sourceTask.getId(), false);

        if (sourceTask.getChildren() != null && !sourceTask.getChildren().isEmpty()){
            for (int i =0; i < sourceTask.getChildren().size(); i++){
                ETask childTask = sourceTask.getChildren().get(i);
                childTask.setParentID(taskId);
                moveTaskTree(childTask, listId);
            }
        }
    }

    /**
     * Lets the user pick a target list for one task. The row of the list on the current page shows
     * a checkmark, and picking that row does nothing (see moveTaskToListConfirmed).
     */
    private void showMoveTaskDialog(final ETask task){
        //Set up options adapter
        final ArrayList<EList> lists = treePagerAdapter.getTreesList();
        final String[] contacts = new String[lists.size()];
        for (int i = 0; i < lists.size(); i++) {
            contacts[i] = lists.get(i).getTitle();
        }

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this,
                R.layout.one_choice_list_item2, R.id.text, contacts) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent){
                View v = super.getView(position, convertView, parent);
                ((TextView)v.findViewById(R.id.text)).setText(contacts[position]);
                View checkmarkView = v.findViewById(R.id.checkmark);
                // Page index and list index coincide in the tree view, so the current page's list
                // is the one marked.
                checkmarkView.setVisibility((mViewPager.getCurrentItem() == position)? View.VISIBLE:View.INVISIBLE);
                return v;
            }
        };

        DialogInterface.OnClickListener onContactClickListener = (dialog, which) -> moveTaskToListConfirmed(task, lists, dialog, which);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.td_m_select_list);
        alertDialogBuilder.setAdapter(arrayAdapter, onContactClickListener);

        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.setNegativeButton(R.string.ec_button_cancel, null);
        alertDialogBuilder.show();
    }

    /**
     * Same picker as showMoveTaskDialog, but for the whole action-mode selection; the choice goes
     * to moveTasksToListConfirmed.
     */
    private void showMoveTasksDialog(final List<ETask> selectedTasks){
        //Set up options adapter
        final ArrayList<EList> lists = treePagerAdapter.getTreesList();
        final String[] contacts = new String[lists.size()];
        for (int i = 0; i < lists.size(); i++) {
            contacts[i] = lists.get(i).getTitle();
        }

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this,
                R.layout.one_choice_list_item2, R.id.text, contacts) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent){
                View v = super.getView(position, convertView, parent);
                ((TextView)v.findViewById(R.id.text)).setText(contacts[position]);
                View checkmarkView = v.findViewById(R.id.checkmark);
                checkmarkView.setVisibility((mViewPager.getCurrentItem() == position)? View.VISIBLE:View.INVISIBLE);
                return v;
            }
        };

        DialogInterface.OnClickListener onContactClickListener = (dialog, which) ->  moveTasksToListConfirmed(selectedTasks, lists, dialog, which);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.td_m_select_list);
        alertDialogBuilder.setAdapter(arrayAdapter, onContactClickListener);

        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.setNegativeButton(R.string.ec_button_cancel, null);
        alertDialogBuilder.show();
    }

    /**
     * Registers every tab view for context menus. The tab strip is the TabLayout's first child,
     * and it must be registered again whenever setupWithViewPager recreates the tab views,
     * otherwise long-press on a new tab shows no list menu.
     */
    private void registerTabsForContextMenu(){
        if (mTabLayout != null) {
            LinearLayout tabsLayout = (LinearLayout) mTabLayout.getChildAt(0);
            for (int i = 0; i < tabsLayout.getChildCount(); i++) {
                registerForContextMenu(tabsLayout.getChildAt(i));
            }
        }
    }

    /**
     * Prompts for a new list title. The position is captured before the refresh so the same tab is
     * selected again afterwards.
     */
    private void showRenameListDialog(final EList list) {
        RenameDialog dialog = new RenameDialog(this, new RenameDialog.OnRenameListener() {
            @Override
            public void onTextSet(RenameDialog renameDialog, String listTitle) {
                // An empty title only shows a toast and leaves the dialog open, so the user can
                // correct it.
                if (listTitle.length() == 0) {
                    Toast.makeText(ToDoMainActivity.this, R.string.td_m_name_cant_be_empty, Toast.LENGTH_SHORT).show();
                } else {
                    list.setTitle(listTitle);
                    mTaskDb.updateList(list, false);

                    int position = mTabLayout.getSelectedTabPosition();
                    updateActivity(false);
                    setupTreePager(position);
                    updateWidgets();
                    requestGoogleSync(true);
                    cloudSync();

                    renameDialog.hideKeybord();
                    renameDialog.dismiss();
                }
            }
        });
        dialog.setTitle(R.string.td_m_rename_list);
        dialog.setText(list.getTitle());
        dialog.show();
    }

    /**
     * Wires the promo banner: Cancel just hides it, Hide also runs the cloud login check, and the
     * URL button opens the trial-version page in a browser.
     */
    private void setupThemePromo(){
        View promo = findViewById(R.id.activity_promo_container);
        EPIMApplication.updateThemePromo(promo);

        View.OnClickListener clickListener = v -> hideView(promo, v);
        findViewById(R.id.bCancel).setOnClickListener(clickListener);
        findViewById(R.id.bHide).setOnClickListener(v -> hideViewAndCheckCloud(promo, v));
        findViewById(R.id.bUrl).setOnClickListener(v -> hideViewAndOpenUrl(promo, v));
    }

    /**
     * Pre-selects the category in the dialog. For one task that is its category; for several it is
     * the shared category id, or -1 as soon as any two differ. For example, ids 4, 4, 7 give -1,
     * and 4, 4, 4 give 4.
     */
    private void showCategoryDialog(List<ETask> selectedTasks) {
        CategoryDialogFragment categories = new CategoryDialogFragment();
        if (selectedTasks.size() == 1) {
            categories.setSelectedItemId(selectedTasks.get(0).getCategory().getId());
        } else {
            long commonCategoryId = selectedTasks.get(0).getCategory().getId();
            for (ETask task : selectedTasks) {
                if (commonCategoryId != task.getCategory().getId()) {
                    commonCategoryId = -1;
                    break;
                }
            }
            categories.setSelectedItemId(commonCategoryId);
        }
        categories.show(getSupportFragmentManager(), "CategoryDialogFragment");
    }

    /**
     * Same rule as showCategoryDialog, using priority ids: the common id when all selected tasks
     * agree, otherwise -1.
     */
    private void showPriorityDialog(List<ETask> selectedTasks) {
        PriorityDialogFragment priorities = new PriorityDialogFragment();
        if (selectedTasks.size() == 1) {
            priorities.setSelectedItemId(selectedTasks.get(0).getPriority().getId());
        } else {
            int commonPriorityId = selectedTasks.get(0).getPriority().getId();
            for (ETask task : selectedTasks) {
                if (commonPriorityId != task.getPriority().getId()) {
                    commonPriorityId = -1;
                    break;
                }
            }
            priorities.setSelectedItemId(commonPriorityId);
        }
        priorities.show(getSupportFragmentManager(), "PriorityDialogFragment");
    }

    /**
     * Builds the multi-choice tag dialog's initial state by counting, per tag value, how many
     * selected tasks carry it. A tag on every task is pre-selected; a tag on only some goes to the
     * ignore list. For example, with 3 tasks, "work" on all 3 is pre-selected and "home" on 1 is
     * ignored.
     */
    private void showTagDialog(List<ETask> selectedTasks) {
        TagDialogFragmentMultiChoice tags = new TagDialogFragmentMultiChoice();
        tags.setTagDialogFragmentListener(this);
        tags.setTagDialogFragmentMultiChoiceListener(this);

        List<Tag> preSelectedTags = new ArrayList<>();
        List<Tag> ignoreSelectedTags = new ArrayList<>();

        DBEpimHelper dbHelper = DBEpimHelper.getInstance(this);
        TagRepository tagRepository = dbHelper.getTagRepository();

        Map<String, Integer> selectedTagsEntries = new HashMap<>();
        Map<String, Tag> selectedTagsMap = new HashMap<>();

        for (int i = 0; i < selectedTasks.size(); i++) {
            List<Tag> tags1 = tagRepository.getTagByRefObjectId(selectedTasks.get(i).getId(), 1);
            for (Tag tag : tags1) {
                if (selectedTagsEntries.containsKey(tag.getValue())) {
                    selectedTagsEntries.put(tag.getValue(), selectedTagsEntries.get(tag.getValue()) + 1);
                } else {
                    selectedTagsEntries.put(tag.getValue(), 1);
                    selectedTagsMap.put(tag.getValue(), tag);
                }
            }
        }

        for (String tag : selectedTagsEntries.keySet()) {
            // The Integer count is unboxed for this comparison because selectedTasks.size() is an
            // int.
            if (selectedTagsEntries.get(tag) == selectedTasks.size()) {
                preSelectedTags.add(selectedTagsMap.get(tag));
            } else {
                ignoreSelectedTags.add(selectedTagsMap.get(tag));
            }
        }

        tags.setSelectedTagList(preSelectedTags, ignoreSelectedTags);
        tags.show(getSupportFragmentManager(), "TagDialogFragment");
    }

    /**
     * Opens the sort dialog with the stored order, whether a Google account is set, and whether
     * the tree view is active; the choice comes back through saveOrderBy.
     */
    private void showSortDialog() {
        SharedPreferences sharedPreferences = getSharedPreferences("todo_preference", MODE_PRIVATE);
        SortDialog sortDialog = SortDialog.newInstance(sharedPreferences.getInt("td_pref_key_order_by", ToDoPreferenceFragment.SORT_BY_TITLE_ASC),
                sharedPreferences.getString("td_pref_key_account", null) != null,
                false,
                sharedPreferences.getInt("td_pref_key_view_type", ToDoPreferenceFragment.TREE_VIEW) == ToDoPreferenceFragment.TREE_VIEW
        );
        sortDialog.setCallback(this::saveOrderBy);
        sortDialog.show(getSupportFragmentManager(), "sort_dialog");
    }

    /**
     * Starts TaskEditActivity under request code 17. Operation 1 edits the given task object; any
     * other operation adds a task under listId and parentId, where parent 0 means top level.
     */
    private void openTaskEditor(int operation, long listId, ETask task, long parentId) {
        Intent i = new Intent(this, TaskEditActivity.class);
        i.putExtra("operation", operation);
        if (operation == 1) {
            i.putExtra("task_object", task);
        } else {
            i.putExtra("tree_id", listId);
            i.putExtra("parent_id", parentId);
        }
        startActivityForResult(i, 17);
    }

    /**
     * Builds one VCALENDAR holding a VTODO block per task, with each task's reminder entries
     * inside its block. Every line ends in CRLF, as iCalendar requires; the result is written to a
     * temporary .ics file by the Send To action.
     */
    private String buildIcalText(List<ETask> selectedTasks){
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("BEGIN:VCALENDAR\r\n");
        stringBuilder.append("PRODID:-//ExampleVendor//Android Organizer//EN\r\n");
        stringBuilder.append("VERSION:2.0\r\n");
        stringBuilder.append("METHOD:PUBLISH\r\n");
        for(ETask task: selectedTasks) {
            stringBuilder.append("BEGIN:VTODO\r\n");
            stringBuilder.append(task.toIcal(this));
            if (task.getRemindersTime().size() > 0){
                for (GregorianCalendar gc: task.getRemindersTime()){
                    stringBuilder.append(task.reminderToIcal(this, task, gc));
                }
            }
            stringBuilder.append("END:VTODO\r\n");
        }
        stringBuilder.append("END:VCALENDAR\r\n");
        return stringBuilder.toString();
    }

    /**
     * Broadcasts to ReminderReceiver with operation "0". It is called after changes to tasks that
     * may carry reminders, so reminder handling sees the new data.
     */
    private void sendReminderUpdate() {
        Intent updateReminderIntent = new Intent(this, ReminderReceiver.class);
        updateReminderIntent.putExtra("operation", "0");
        sendBroadcast(updateReminderIntent);
    }

    /**
     * Adds a list at the end: its index is the current page count, and the default title uses
     * count + 1. After saving, the pager opens on the last page, which is the new list.
     */
    private void showAddListDialog() {
        RenameDialog dialog = new RenameDialog(this, new RenameDialog.OnRenameListener() {
            @Override
            public void onTextSet(RenameDialog renameDialog, String listTitle) {
                if (listTitle.length() == 0) {
                    Toast.makeText(ToDoMainActivity.this.getApplicationContext(), R.string.td_m_name_cant_be_empty, Toast.LENGTH_SHORT).show();
                } else {
                    int pos = mViewPager.getAdapter().getCount();
                    EList list = new EList(null, null, listTitle, pos);
                    mTaskDb.addList(list, false);

                    updateActivity(false);
                    setupTreePager(mViewPager.getAdapter().getCount() - 1);
                    updateWidgets();
                    requestGoogleSync(true);
                    cloudSync();

                    renameDialog.hideKeybord();
                    renameDialog.dismiss();
                }
            }
        });
        dialog.setTitle(R.string.td_m_new_list);
        dialog.setText(getString(R.string.td_m_new_tree_name, mViewPager.getAdapter().getCount() + 1));
        dialog.show();
    }

    /**
     * Sends the reminder broadcast only when the task has at least one reminder time.
     */
    private void refreshReminders(ETask task) {
        if (task.getRemindersTime().size() > 0) {
            sendReminderUpdate();
        }
    }

    /**
     * Opens a drag-to-reorder dialog over a clone of the lists, so dragging changes nothing until
     * OK. The current list's id is captured so saveListOrder can reopen its page at the new
     * position.
     */
    private void showReorderListsDialog() {
        final long curr_list_id = getLists().get(mViewPager.getCurrentItem()).getId();
        final AtomicInteger selectedPosition = new AtomicInteger(mViewPager.getCurrentItem());
        final ArrayList<EList> lists = (ArrayList<EList>) getLists().clone();
        ArrayList<String> titles = new ArrayList<>();
        for (int i = 0; i < lists.size(); ++i) {
            titles.add(lists.get(i).getTitle());
        }
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.order_change_dialog_item, R.id.label, titles);

        DragSortListView.DropListener dropListener = (from, to) -> moveListInOrder(lists, titles, adapter, selectedPosition, from, to);

        DialogInterface.OnClickListener listener = (dialog, item) -> saveListOrder(lists, curr_list_id, dialog, item);

        ChangeOrderDialog dialogFragment = new ChangeOrderDialog(adapter, dropListener, listener);
        dialogFragment.show(getSupportFragmentManager(), "change_order_dialog");
    }

    /**
     * Rebinds the tabs to the pager and selects position. Clearing the page listeners first drops
     * any stale ones, pageChangeListener included, which is added back last. The tab selection is
     * posted so it runs after the tab strip has been rebuilt.
     */
    private void setupTreePager(int position) {
        mViewPager.clearOnPageChangeListeners();
        mTabLayout.setupWithViewPager(mViewPager);
        mViewPager.setCurrentItem(position, false);

        mTabLayout.post(() -> selectTabPosition(position));
        registerTabsForContextMenu();
        mViewPager.addOnPageChangeListener(pageChangeListener);
    }

    /**
     * Concatenates each task's full text followed by CRLF, then adds one more CRLF. The result is
     * the plain-text body for the clipboard and for Send To.
     */
    private String generateFullText(List<ETask> selectedTaskList){
        StringBuilder stringBuilder = new StringBuilder();
        for (ETask task: selectedTaskList) {
            stringBuilder.append(task.generateFullText(this));
            stringBuilder.append("\r\n");
        }
        stringBuilder.append("\r\n");
        return stringBuilder.toString();
    }

    /**
     * Flips the hide-completed flag, stores it, and reloads. onPrepareOptionsMenu reads the same
     * field to label the menu item Show or Hide.
     */
    private void toggleHideCompleted() {
        hideCompleted = !hideCompleted;
        SharedPreferences sharedPref = getSharedPreferences("todo_preference", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("td_pref_key_hide_completed", hideCompleted);
        editor.apply();
        updateActivity(false);
    }

    private void updateWidgets(){
        WidgetsManager.updateToDoWidgets(this);
    }

    /**
     * Switches the pager between the tree adapter and the due-date adapter and stores the choice.
     * viewType -1 keeps the stored type. Any value other than tree or consolidated throws
     * IllegalArgumentException, after the adapter has already been swapped but before the
     * preferences are written.
     */
    private void applyViewType(int viewType, boolean byDueDate) {
        SharedPreferences sharedPreferences = getSharedPreferences("todo_preference", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (viewType == -1) {
            viewType = sharedPreferences.getInt("td_pref_key_view_type", ToDoPreferenceFragment.TREE_VIEW);
        }
        editor.putInt("td_pref_key_view_type", viewType);
        editor.putBoolean("td_pref_key_view_type_by_due_date", byDueDate);

        int viewPagerPosition = mViewPager.getCurrentItem();

        if (byDueDate) {
            mViewPager.setAdapter(dueDatePagerAdapter);
            dueDatePagerAdapter.setViewType(viewType);
        } else {
            mViewPager.setAdapter(treePagerAdapter);
            treePagerAdapter.setViewType(viewType);
        }

        // In the tree view, tabs are shown and rebuilt. The page listener is removed while the old
        // page is re-selected, so selecting it does not fire onPageSelected, and is then added
        // back.
        if (viewType == ToDoPreferenceFragment.TREE_VIEW) {
            mTabLayout.setVisibility(View.VISIBLE);
            mTabLayout.setupWithViewPager(mViewPager);
            registerTabsForContextMenu();
            mViewPager.removeOnPageChangeListener(pageChangeListener);
            mViewPager.setCurrentItem(viewPagerPosition);
            mViewPager.addOnPageChangeListener(pageChangeListener);
        } else if (viewType == ToDoPreferenceFragment.CONSOLIDATED_VIEW) {
            mTabLayout.setVisibility(View.GONE);
            // The consolidated view merges lists, so a manual order is replaced by title
            // ascending.
            if (sharedPreferences.getInt("td_pref_key_order_by", ToDoPreferenceFragment.SORT_BY_TITLE_ASC) == ToDoPreferenceFragment.SORT_MANUALLY) {
                editor.putInt("td_pref_key_order_by", ToDoPreferenceFragment.SORT_BY_TITLE_ASC);
            }
        } else {
            throw new IllegalArgumentException();
        }

        editor.apply();
        updateWidgets();
    }

    /**
     * Shows a dialog with a single-choice view type list and a "by due date" checkbox below it.
     * The checkbox toggles itself on click, because a CheckedTextView does not toggle on its own;
     * the choice applies only on OK.
     */
    private void showViewOptionsDialog() {
        SharedPreferences sharedPreferences = getSharedPreferences("todo_preference", MODE_PRIVATE);
        int currentViewType = sharedPreferences.getInt("td_pref_key_view_type", ToDoPreferenceFragment.TREE_VIEW);
        boolean currentByDueDate = sharedPreferences.getBoolean("td_pref_key_view_type_by_due_date", false);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.td_m_view_settings));
        LayoutInflater inflater = getLayoutInflater();
        View checkboxLayout = inflater.inflate(R.layout.custom_list_item_dialog, null);
        checkboxLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        CheckedTextView checkedView = checkboxLayout.findViewById(R.id.dialogCheckBox);
        checkedView.setText(R.string.td_m_by_due_date);
        checkedView.setChecked(currentByDueDate);
        checkedView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((CheckedTextView)v).setChecked(!((CheckedTextView)v).isChecked());
            }
        });

        builder.setNegativeButton(getString(R.string.ec_button_cancel), (dialog, which) -> dismissDialog(dialog, which));
        builder.setPositiveButton(getString(R.string.ec_button_ok), (dialog, which) -> applyViewTypeFilter(checkedView, dialog, which));
        builder.setSingleChoiceItems(R.array.view_options, currentViewType, (dialog, which) -> ignoreSelection(dialog, which));

        builder.setView(checkboxLayout);
        builder.show();
    }

    /**
     * Removes from taskList every task that is a descendant of parentTask, matching by id, at any
     * depth. Paste relies on this so that a child copied together with its parent is not pasted
     * twice, because copyChildTasks already recreates whole subtrees.
     */
    private void removeChildrenFromList(ETask parentTask, List<ETask> taskList) {
        if (parentTask.getChildren() != null){
            for(ETask task: parentTask.getChildren()){
                for(ETask listTask: taskList){
                    if (task.getId().equals(listTask.getId())){
                        // Removing and then breaking at once keeps the for-each loop from
                        // iterating on after the list was changed.
                        taskList.remove(listTask);
                        break;
                    }
                }
                removeChildrenFromList(task, taskList);
            }
        }
    }

    /**
     * Does nothing when the cloud is already logged in. With a Google login it asks to remove that
     * account and then re-runs this check, which shows the login dialog; otherwise it shows the
     * login dialog directly.
     */
    private void checkCloudLogin(){
        if (EPIMApplication.isLoggedCloud(this)){
            return;
        }
        if (EPIMApplication.isLoggedGoogle(this)){
            new AlertDialog.Builder(this).setMessage(R.string.ec_reminder_cloud_login_instead_of_google).setNegativeButton(R.string.ec_button_no, null)
                    .setPositiveButton(R.string.ec_button_yes, (dialogInterface, i) -> removeGoogleAccountAndCheck(dialogInterface, i)).show();
        }
        else {
            LoginEPIMCloudDialog dialog = new LoginEPIMCloudDialog();
            dialog.show(getSupportFragmentManager(), LoginEPIMCloudDialog.class.getSimpleName());
        }
    }

    /**
     * Asks for confirmation, then deletes the list's completed tasks. Refresh, widgets and sync
     * run only when the database reports that something was deleted.
     */
    private void showDeleteCompletedDialog(final long listId, String listTitle){
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mTaskDb.deleteCompletedTasksFromList(listId, false)){
                    updateActivity(false);
                    updateWidgets();
                    WidgetsManager.updateCalendarWidgets(getApplicationContext());
                    requestGoogleSync(true);
                    cloudSync();
                }
            }
        };

        AlertDialog dialog = new DeleteDialog(this, listener);

        dialog.setMessage(String.format(getText(R.string.td_m_delete_completed_task_message).toString(), listTitle));
        dialog.show();
    }

    /**
     * Recursively copies the subtree under template's children, where template is the freshly
     * inserted copy. Each child gets a null id, a new global id, parent = template's id and
     * template's list, plus its own copies of contact refs, attachments, tags and additional
     * fields.
     */
    private void copyChildTasks(ETask template, SQLiteRepository<ContactRef> contactRefRepository) {
        if (template.getChildren() != null){
            for(ETask task: template.getChildren()){
                ETask childTask = ETask.copy(task);
                childTask.setId(null);
                childTask.setGoogleId("");
                childTask.generateNewGlobalId();
                childTask.setParentID(template.getId());
                // Children go to the same list as the new copy they are attached to.
                childTask.setListID(template.getListID());

                // The child must be inserted before its fields, contacts and tags are copied,
                // because those rows refer to its new id.
                mTaskDb.addTask(childTask, true);

                // Field ids are cleared and global ids regenerated after the insert, so
                // updateTaskAdditionalField stores new field rows rather than touching the
                // source's fields.
                for(AdditionalField field: childTask.getAdditionalFields()){
                    field.setId(null);
                    field.generateNewGlobalId();
                }

                mTaskDb.updateTaskAdditionalField(childTask);

                // copy contacts
                List<ContactRef> contactRefList = contactRefRepository.get(new ContactRefByTaskId(task.getId()));
                for (ContactRef contactRef : contactRefList) {
                    contactRef.setId(null);
                    contactRef.setTargetId(childTask.getId());
                }
                contactRefRepository.put(contactRefList);

                // copy attachments
                DBEpimHelper dbEpimHelper = DBEpimHelper.getInstance(this);
                SQLiteRepository<Attachment> attachmentRepository = dbEpimHelper.getAttachmentRepository();
                SQLiteRepository<AttachmentRef> attachmentRefRepository = dbEpimHelper.getAttachmentRefRepository();
                List<AttachmentRef> attachmentRefList = attachmentRefRepository.get(new AttachmentRefByObjectGlobalId(task.getGlobalId()));
                if (attachmentRefList.size() > 0) {
                    List<Long> attachmentIds = new ArrayList<>();
                    for (AttachmentRef attachmentRef : attachmentRefList) {
                        attachmentIds.add(attachmentRef.getAttachmentId());
                    }
                    List<Attachment> attachmentList = attachmentRepository.get(attachmentIds);
                    for (Attachment attachment : attachmentList) {
                        Attachment newAttachment = new Attachment(null, null, attachment.getFilename(), attachment.getFilePath(), 0L, "");
                        attachmentRepository.put(newAttachment);
                        AttachmentRef newAttachmentRef = new AttachmentRef(null, newAttachment.getId(), newAttachment.getGlobalId(), childTask.getGlobalId());
                        attachmentRefRepository.put(newAttachmentRef);
                    }
                }

                // copy tags
                DBEpimHelper dbHelper = DBEpimHelper.getInstance(this);
                TagRepository tagRepository = dbHelper.getTagRepository();
                List<Tag> tags = tagRepository.getTagByRefObjectId(task.getId(), 1);
                List<TagRef> tagRefs = new ArrayList<>();
                for (Tag tag : tags) {
                    TagRef tagRef = new TagRef(null, tag.getId(), tag.getGlobalId(), childTask.getId(), childTask.getGlobalId(), 1);
                    tagRefs.add(tagRef);
                }
                tagRepository.updateObjectRef(childTask, 1, tagRefs);

                // Recursion on childTask, the new copy, so grandchildren are parented under the
                // copy's id.
                copyChildTasks(childTask, contactRefRepository);
            }
        }
    }

    /**
     * The due-date adapter lists subtasks as rows of their own, so removing a task from it must
     * also remove every descendant row, depth first.
     */
    private void removeChildrenFromAdapter(ETask removedTask, DueDateAdapter adapter){
        for(ETask task: removedTask.getChildren()){
            adapter.remove(task);
            removeChildrenFromAdapter(task, adapter);
        }
    }

    /**
     * Confirmation dialog for one task; the wording differs when the task has subtasks, since
     * deleteTaskConfirmed removes them too.
     */
    private void showDeleteTaskDialog(final ETask task){
        DialogInterface.OnClickListener listener = (dialog, which) -> deleteTaskConfirmed(task, dialog, which);
        AlertDialog dialog = new DeleteDialog(this, listener);
        dialog.setMessage(String.format(getText(task.getChildren() != null && task.getChildren().size() > 0?
                R.string.td_m_delete_task_with_subtasks_message:
                R.string.td_m_delete_task_message).toString(), task.getSubject()));
        dialog.show();
    }

    /**
     * Deletes the selection with a five-second undo snackbar. The rows are removed from the
     * visible adapter at once, but the database rows are deleted only when the snackbar is
     * dismissed without Undo. Undo just reloads from the database, which still holds the tasks.
     */
    private void deleteTasksWithUndo(final List<ETask> selectedTasks){
        if (mViewPager.getAdapter() instanceof TasksPagerAdapter) {
            TreeViewAdapter adapter = ((TasksPagerAdapter)mViewPager.getAdapter()).treeViewAdapters.get(mViewPager.getCurrentItem());
            for (ETask task : selectedTasks) {
                adapter.removeTask(task);
            }
            adapter.refresh();
        } else {
            DueDateAdapter adapter = ((DueDateAdapter) ((RecyclerView)((TasksPagerAdapter2)mViewPager.getAdapter())
                    .mFragmentList.get(mViewPager.getCurrentItem()).getView().findViewById(R.id.rvTasks)).getAdapter());
            for (ETask task : selectedTasks) {
                adapter.remove(task);
                removeChildrenFromAdapter(task, adapter);
            }
            adapter.notifyDataSetChanged();
        }

        // Snapshot taken before the action mode ends, because ending it calls selectNone on the
        // adapter; the deferred deletion must work from the tasks chosen now.
        final List<ETask> deleted = new ArrayList<>(selectedTasks);
        if (actionMode != null){
            actionMode.finish();
            actionMode = null;
        }

        CoordinatorLayout coordinatorLayout = findViewById(R.id.main_content);
        // The message counts the selected tasks plus all their descendants that were not selected
        // themselves. For example, 2 selected roots with 3 children each give 6 + 2 = 8.
        int count = countTasksExcluding(deleted, deleted);
        Snackbar snackbar = Snackbar.make(coordinatorLayout, getString(R.string.ec_undo_task_message, String.valueOf(count + deleted.size())), Snackbar.LENGTH_LONG)
                .setAction(R.string.ec_undo_button, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        updateActivity(false);
                    }
                })
                .addCallback(new Snackbar.Callback(){
                    @Override
                    public void onDismissed(Snackbar transientBottomBar, int event) {
                        super.onDismissed(transientBottomBar, event);

                        // Undo pressed: the database is left unchanged.
                        if (event == Snackbar.Callback.DISMISS_EVENT_ACTION) {
                            return;
                        }

                        for (ETask task: deleted){
                            mTaskDb.deleteTaskWithChildren(task, false);
                            removeGeofences(task.getPlaceReminder());
                            refreshReminders(task);
                            if (task.getShowedInCalendar()) {
                                WidgetsManager.updateCalendarWidgets(getApplicationContext());
                            }
                        }

                        if(mViewPager.getAdapter() instanceof TasksPagerAdapter) {
                            ((TasksPagerAdapter)mViewPager.getAdapter()).clearSelectedTaskList();
                        }

                        // After the activity is destroyed the database rows are still deleted, and
                        // widgets and reminders still updated, but page refresh and sync are
                        // skipped.
                        if (!isDestroyed()) {
                            updateActivity(false);
                            requestGoogleSync(true);
                            cloudSync();
                        }

                        updateWidgets();
                        sendReminderUpdate();

                    }
                });

        snackbar.setDuration(5000).show();
    }

    /**
     * Deletes a list with undo. Its page is removed from the adapter at once, and the database row
     * only goes when the snackbar is dismissed without Undo. A list the adapter does not contain
     * is ignored.
     */
    private void deleteListWithUndo(final EList list){
        int listIndex = treePagerAdapter.getItemPosition(list);
        if (listIndex == PagerAdapter.POSITION_NONE){
            return;
        }
        int currentTab = mViewPager.getCurrentItem();
        if(mViewPager.getAdapter() instanceof TasksPagerAdapter) {
            ((TasksPagerAdapter)mViewPager.getAdapter()).removeTree(listIndex);
        } else {
            ((TasksPagerAdapter2)mViewPager.getAdapter()).removeTree(listIndex);
        }
        // Deleting the current list, or one to its left, shifts the current page left by one,
        // clamped at 0. For example, deleting index 1 while on tab 3 opens tab 2, and deleting
        // index 0 while on tab 0 stays on tab 0.
        if (listIndex <= currentTab){
            setupTreePager(Math.max(0, currentTab - 1));
        }
        else {
            setupTreePager(currentTab);
        }

        CoordinatorLayout coordinatorLayout = findViewById(R.id.main_content);
        Snackbar snackbar = Snackbar.make(coordinatorLayout, getString(R.string.ec_undo_task_message, "\"" + list.getTitle() + "\""), Snackbar.LENGTH_LONG)
                .setAction(R.string.ec_undo_button, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        updateActivity(false);
                        // open previous tab in old state
                        setupTreePager(currentTab);
                    }
                })
                .addCallback(new Snackbar.Callback(){
                    @Override
                    public void onDismissed(Snackbar transientBottomBar, int event) {
                        super.onDismissed(transientBottomBar, event);

                        if (event == Snackbar.Callback.DISMISS_EVENT_ACTION) {
                            return;
                        }
                        if (mTaskDb.deleteList(list.getId(), true, true)){

                            if (!isDestroyed()) {
                                updateActivity(false);
                                requestGoogleSync(true);
                                cloudSync();
                            }
                            sendReminderUpdate();
                            updateWidgets();
                            WidgetsManager.updateCalendarWidgets(getApplicationContext());
                        }

                    }
                });
        snackbar.setDuration(5000).show();
    }

    private ArrayList<EList> getLists() {
        return mTreeLists;
    }

    private TasksPagerAdapter treePagerAdapter;
    private TasksPagerAdapter2 dueDatePagerAdapter;
    private void requestGoogleSync(boolean commitChanges) {
        // if cloud account is set up, then do not sync tasks with google
        if (EPIMApplication.isLoggedCloud(this)){
            return;
        }

        SharedPreferences sharedPreferences = getSharedPreferences("todo_preference", MODE_PRIVATE);
        String accountName = sharedPreferences.getString("td_pref_key_account", null);
        if (accountName != null && accountName.length() > 0) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) !=
                    PackageManager.PERMISSION_GRANTED) {
                showPermissionSnackbar();
            } else {
                // The credential is scoped to the Google Tasks API and bound to the stored account
                // name before the sync task is started.
                GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                        this, Collections.singleton("https://www.googleapis.com/auth/tasks"));
                credential.setSelectedAccountName(accountName);

                TodoGoogleSyncTask.tryUpdateData(this, googleSyncListener, credential, commitChanges);
            }
        }
    }

    /**
     * Drop handler of the reorder dialog. It moves the entry in both the list clone and the titles
     * shown, then keeps selectedPosition on the same list. For example, with the selection at 2,
     * moving 0 to 3 gives 1, and moving 4 to 0 gives 3.
     */
    private static void moveListInOrder(ArrayList<EList> lists, ArrayList<String> titles, ArrayAdapter<String> adapter, AtomicInteger selectedPosition, int from, int to){
        EList list = lists.get(from);
        lists.remove(from);
        lists.add(to, list);

        titles.add(to, titles.remove(from));
        adapter.notifyDataSetChanged();

        if (from == selectedPosition.get()) {
            selectedPosition.set(to);
        } else {
            if (from < selectedPosition.get()) selectedPosition.decrementAndGet();
            if (to <= selectedPosition.get()) selectedPosition.incrementAndGet();
        }
    }

    /**
     * Writes each list's new index from the dialog order, then reopens the pager on the list that
     * was current before reordering, found by id.
     */
    private void saveListOrder(ArrayList<EList> lists, long curr_list_id, DialogInterface dialog, int item){
        int new_pos = 0;
        for (int i = 0; i < lists.size(); ++i) {
            EList list = lists.get(i);
            list.setIndex(i);
            mTaskDb.updateList(list, false);
            if(curr_list_id == lists.get(i).getId()) {
                new_pos = i;
            }
        }
        updateActivity(false);
        setupTreePager(new_pos);
    }

    private void removeGoogleAccountAndCheck(DialogInterface dialogInterface, int i){
        EPIMApplication.removeGoogleAccount(this);
        checkCloudLogin();
    }

    /**
     * Deletes a task and its subtasks at once, with no undo. updateActivity(true) re-selects the
     * current list's tab if the list set changed.
     */
    private void deleteTaskConfirmed(ETask task, DialogInterface dialog, int which){
        mTaskDb.deleteTaskWithChildren(task, false);
        updateActivity(true);
        refreshReminders(task);
        updateWidgets();
        if (task.getShowedInCalendar()) {
            WidgetsManager.updateCalendarWidgets(getApplicationContext());
        }
        requestGoogleSync(true);
        cloudSync();
    }

    /**
     * Picking the list already shown does nothing. Otherwise the whole subtree is moved by
     * rewriting list ids, and the pager switches to the target list.
     */
    private void moveTaskToListConfirmed(ETask task, ArrayList<EList> lists, DialogInterface dialog, int which){
        if (mViewPager.getCurrentItem() == which) return;
        movedTasks.clear();
        this.moveTaskTree(task, lists.get(which).getId());
        mViewPager.setCurrentItem(which);
        updateActivity(true);
        updateWidgets();
        requestGoogleSync(true);
        cloudSync();
    }

    /**
     * Moves the selection to the chosen list, skipping tasks whose parent is also selected,
     * because moving the parent already carries its subtree. Afterwards, the keep-menu preference
     * decides between jumping to the target tab (off) and ending action mode on the current tab
     * (on).
     */
    private void moveTasksToListConfirmed(List<ETask> selectedTTasks, ArrayList<EList> lists, DialogInterface dialog, int which){
        if (mViewPager.getCurrentItem() == which) return;
            List<Long> selectedTaskIdList = new ArrayList<>();
            for (ETask task: selectedTTasks){
                selectedTaskIdList.add(task.getId());
            }
            for (ETask task: selectedTTasks){
                if (!selectedTaskIdList.contains(task.getParentID())) {
                    this.moveTaskTree(task, lists.get(which).getId());
                }
            }
        if (mViewPager.getAdapter() instanceof TasksPagerAdapter) {
            ((TasksPagerAdapter) mViewPager.getAdapter()).clearSelectedTaskList();
        }

        if (!getSharedPreferences("todo_preference", MODE_PRIVATE).getBoolean(getString(R.string.td_pref_key_keep_menu_after_move), false)){
            mViewPager.setCurrentItem(which);
        }else{
            actionMode.finish();
        }
        updateActivity(false);
        updateWidgets();
        requestGoogleSync(true);
        cloudSync();
    }

    /**
     * Snackbar explaining that a permission is missing, with an action that opens this app's
     * system settings page.
     */
    void showPermissionSnackbar(){
        CoordinatorLayout coordinatorLayout = findViewById(R.id.main_content);
        Snackbar snackbar = Snackbar.make(coordinatorLayout, R.string.ec_message_needs_permission, Snackbar.LENGTH_LONG)
                .setAction(R.string.ec_permission_settings, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent();
                        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                    }
                });
        snackbar.show();
    }

    /**
     * Asks GeofenceService to register the task's place reminders; no request is sent for a null
     * or empty list.
     */
    public void addGeofences(ArrayList<PlaceReminder> placeReminders){
        if (placeReminders != null && placeReminders.size() > 0){
            Intent intent = new Intent(this, GeofenceService.class);
            // A random action string gives each service intent a distinct action.
            intent.setAction(String.valueOf(Math.random()));
            intent.putExtra("action", GeofenceService.Action.ADD);
            intent.putExtra("geofence", placeReminders);
            startService(intent);
        }
    }

    /**
     * Builds the location services client. onStart connects it and onStop disconnects it.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .build();
    }

    /**
     * Reports the client's connection state, which can be true only between onStart's connect and
     * onStop's disconnect.
     */
    public boolean checkGoogleApiClient(){
        return mGoogleApiClient.isConnected();
    }

    /**
     * Cloud sync runs only with a cloud login and no Google login. The refresh flips the view
     * model's isRefreshing state, and the onCreate observer then runs attachment sync once it
     * turns false.
     */
    public void cloudSync(){
        if (!EPIMApplication.isLoggedCloud(this)) return;
        if (EPIMApplication.isLoggedGoogle(this)) return;
        viewModel.refresh();
    }

    @Override
    public int getNavigationDrawerPosition() {
        return 2;
    }

    /**
     * Counts every task in tasksToCount and, recursively, in their children, leaving out tasks
     * whose id appears in exceptional. With an empty exclusion list it counts all nodes. For
     * example, 3 roots with 1 child each give 6; excluding 2 of the roots gives 4.
     */
    int countTasksExcluding(List<ETask> tasksToCount, List<ETask> exceptional){
        int count = 0;
        for (ETask task: tasksToCount){
            count += 1;
            for (ETask excludeTask: exceptional){
                if (excludeTask.getId().equals(task.getId())){
                    count -= 1;
                    break;
                }
            }
            count += countTasksExcluding(task.getChildren(), exceptional);
        }
        return count;
    }

    /**
     * Handles returns from the editor (17), from the category, tag and field managers (1), from
     * the preference screens (112, 1003, 1004) and from code 18. A theme or language change on any
     * result first schedules recreate.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (data != null) {
            Bundle bundle = data.getExtras();
            if (bundle != null){
                // recreate() is posted 1 ms later instead of being called here, so it runs after
                // this callback returns; the flag makes the retain hook drop its state.
                if (bundle.getBoolean("theme_changed", false) || bundle.getBoolean("language_changed", false)){
                    recreateRequested = true;

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ToDoMainActivity.this.recreate();
                        }
                    }, 1);
                }
            }
        }

        switch (requestCode) {
            case 112:
            case REQUEST_PREFERENCE_GOOGLE_SYNC:
                SharedPreferences sharedPreferences = getSharedPreferences("todo_preference", MODE_PRIVATE);
                String lastSyncAccount = sharedPreferences.getString("td_pref_key_last_sync_account", null);

                String accountName = sharedPreferences.getString("td_pref_key_account", null);
                // A first Google sync runs only when an account is now set and no previous sync
                // account is recorded (null or empty).
                if (accountName != null){
                    if (lastSyncAccount == null || lastSyncAccount.equals("")) {
                        requestGoogleSync(false);
                    }
                }
                break;
            case REQUEST_PREFERENCE_CLOUD_SYNC:
                String name = getSharedPreferences("contacts_preference", MODE_PRIVATE).getString("cl_pref_key_epim_cloud_name", null);
                // Cloud sync is attempted only when a cloud account name is stored.
                if (!TextUtils.isEmpty(name)){
                    cloudSync();
                }
                break;
            default:
                break;
        }

        // Managers launched with request code 1 may have changed categories, tags or fields, so
        // the pages are reloaded.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            updateActivity(false);
            return;
        }

        // Editor result: action mode always ends. On OK the pages reload and, if the editor
        // returned a list id, that list's tab is selected after the tabs are rebuilt, then sync
        // runs.
        if (requestCode == 17) {
            if (this.actionMode != null) {
                this.actionMode.finish();
                this.actionMode = null;
            }
            if (resultCode == RESULT_OK) {
                updateActivity(false);
                int position = -1;
                if (data != null) {
                    long listId = data.getLongExtra(LIST_ID, -1);
                    if (listId >= 0) {
                        for (EList list : mTreeLists) {
                            if (list.getId() != null && listId == list.getId()) {
                                // getItemPosition maps the list to its page index in whichever
                                // adapter is active.
                                position = this.mViewPager.getAdapter().getItemPosition(list);
                                break;
                            }
                        }

                        if (position >= 0) {
                            final int finalPosition = position;
                            this.mTabLayout.post(() -> selectTab(finalPosition));
                        }
                    }
                }
                requestGoogleSync(true);
                cloudSync();
            }
        } else if (requestCode == 18 && resultCode == RESULT_OK) {
            this.updateActivity(true);

            int position = -1;

            if (data != null) {
                long listId = data.getLongExtra(LIST_ID, -1);
                if (listId >= 0) {
                    for (EList list : mTreeLists) {
                        if (list.getId() != null && listId == list.getId()) {
                            position = this.mViewPager.getAdapter().getItemPosition(list);
                            break;
                        }
                    }

                    if (position >= 0) {
                        final int finalPosition = position;
                        this.mTabLayout.post(() -> selectTabAt(finalPosition));
                    }
                }
            }

            if (data != null && data.getBooleanExtra(ACTION_DISCARD, false))
                return;
            requestGoogleSync(true);
            cloudSync();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open navigation drawer; only a second press leaves the screen.
        if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
            mDrawerLayout.closeDrawers();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCancel() {

    }

    /**
     * Applies the chosen category to every selected task on the current page, taken from the
     * due-date adapter or the tree adapter, then ends action mode. A null category changes nothing
     * and leaves action mode open.
     */
    @Override
    public void onCategorySelected(Category category) {
        if (category != null) {
            List<ETask> selectedTaskList;
            if(mViewPager.getAdapter() instanceof TasksPagerAdapter2) {
                selectedTaskList = new ArrayList<>(((DueDateAdapter)((RecyclerView) ((TasksPagerAdapter2) mViewPager.getAdapter()).mFragmentList.get(mViewPager.getCurrentItem())
                        .getView().findViewById(R.id.rvTasks)).getAdapter()).getSelected());
            } else {
                selectedTaskList = new ArrayList<>(((TasksPagerAdapter)mViewPager.getAdapter()).getSelectedTask(mViewPager.getCurrentItem()));
            }
            if (selectedTaskList.size() > 0) {
                for (int i = 0; i < selectedTaskList.size(); i++) {
                    selectedTaskList.get(i).setCategory(category);
                    mTaskDb.updateTask(selectedTaskList.get(i), false);
                }
                updateActivity(false);
                updateWidgets();
                sendReminderUpdate();
                requestGoogleSync(true);
                cloudSync();
            }
            actionMode.finish();
            actionMode = null;
        }
    }

    /**
     * Dispatches context menu picks by the kind of menu info. A null info with contextList set
     * comes from a tab's list menu; AdapterContextMenuInfo comes from the tree list;
     * TaskRecyclerView info comes from the due-date list, whose page need not match a list, so the
     * list id is taken from the task itself.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        ContextMenu.ContextMenuInfo menuInfo = item.getMenuInfo();
        if (menuInfo == null && contextList != null) {
            if (item.getItemId() == R.id.treeRename) {
                showRenameListDialog(contextList);
            } else if (item.getItemId() == R.id.treeAddList) {
                showAddListDialog();
            } else if (item.getItemId() == R.id.treeReorderLists) {
                showReorderListsDialog();
            } else if (item.getItemId() == R.id.treeDelete) {
                deleteListWithUndo(contextList);
            }
            // Returning true marks the item as handled, so the call does not fall through to the
            // base class.
            return true;
        } else if (menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            EList treeObject = getLists().get(mViewPager.getCurrentItem());
            ETask treeNodeObject = (ETask) info.targetView.getTag();
            if (item.getItemId() == R.id.cmAddListItem) {
                openTaskEditor(0, treeObject.getId(), null, 0);
            } else if (item.getItemId() == R.id.cmAddSubListItem) {
                openTaskEditor(0, treeObject.getId(), null, treeNodeObject.getId());
            } else if (item.getItemId() == R.id.cmAddSiblingTask) {
                openTaskEditor(0, treeObject.getId(), null, treeNodeObject.getParentID());
            } else if (item.getItemId() == R.id.cmEdit) {
                openTaskEditor(1, 0, treeNodeObject, 0);
            } else if (item.getItemId() == R.id.cmMove) {
                showMoveTaskDialog(treeNodeObject);
            } else if (item.getItemId() == R.id.cmDeleteTask) {
                showDeleteTaskDialog(treeNodeObject);
            }
            // Clears the tab context so a later task menu is not mistaken for a list menu.
            contextList = null;
            return true;
        } else if (menuInfo instanceof TaskRecyclerView.ContextMenuInfo){
            TaskRecyclerView.ContextMenuInfo info = (TaskRecyclerView.ContextMenuInfo) menuInfo;
            ETask treeNodeObject = (ETask) info.targetView.getTag();
            if (item.getItemId() == R.id.cmAddListItem) {
                openTaskEditor(0, treeNodeObject.getListID(), null, 0);
            } else if (item.getItemId() == R.id.cmAddSubListItem) {
                openTaskEditor(0, treeNodeObject.getListID(), null, treeNodeObject.getId());
            } else if (item.getItemId() == R.id.cmAddSiblingTask) {
                openTaskEditor(0, treeNodeObject.getListID(), null, treeNodeObject.getParentID());
            } else if (item.getItemId() == R.id.cmEdit) {
                openTaskEditor(1, 0, treeNodeObject, 0);
            } else if (item.getItemId() == R.id.cmMove) {
                showMoveTaskDialog(treeNodeObject);
            } else if (item.getItemId() == R.id.cmDeleteTask) {
                showDeleteTaskDialog(treeNodeObject);
            }
            contextList = null;
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the screen. The retained adapter or a new one is chosen, one of the two pager
     * adapters is attached according to the stored view type, and the stored page is restored.
     * Receivers are registered here and unregistered in onDestroy.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView, so the views are
        // inflated with it.
        setTheme(ThemeManager.getNoActionBarThemeRes());
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        if (intent != null) {
            launchedForResult = intent.getBooleanExtra("LAUNCH_FOR_RESULT_FROM_MAIN", false);

            // When the intent carries event ids, AcceptTask imports them; acceptListener reports
            // the count and refreshes when it finishes.
            if (intent.getLongArrayExtra("EEventIDS") != null)
                AcceptTask.tryUpdateData(this, intent.getLongArrayExtra("EEventIDS"), false, acceptListener);
        }

        setContentView(R.layout.activity_todo_main);
        setTitle(R.string.td_tasks);

        viewModel = new ViewModelProvider(this).get(TodoViewModel.class);
        viewModel.initialize(3);

        // Mirrors the cloud refresh in the progress bar. When a refresh ends, attachment sync runs
        // with the stored cloud credentials; if Credentials rejects them, the screen just reloads.
        viewModel.isRefreshing().observe(this, isRefreshing -> {
            progressBar.setVisibility(isRefreshing ? View.VISIBLE : View.GONE);
            if (!isRefreshing) {
                SharedPreferences sharedPreferences = getSharedPreferences("todo_preference", Context.MODE_PRIVATE);

                Credentials credentialsAttachment;
                try {
                    credentialsAttachment = new Credentials(
                            sharedPreferences.getString("td_pref_key_epim_cloud_name", ""),
                            sharedPreferences.getString("td_pref_key_epim_cloud_password", "")
                    );
                } catch (IllegalArgumentException ex) {
                    updateActivity(true);
                    updateWidgets();
                    return;
                }

                HttpClient httpClientAttachment = new HttpClient.Builder(ToDoMainActivity.this, credentialsAttachment)
                        .build();

                TaskAttachmentsSyncManager taskAttachmentsSyncManager = new TaskAttachmentsSyncManager(this,
                        credentialsAttachment, httpClientAttachment, epimDB
                );

                taskAttachmentsSyncManager.tryUpdateData(attachmentsSyncListener);
            }
        });

        searchHandler = new Handler();

        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        ActionBar actionBar = getSupportActionBar();
        Objects.requireNonNull(actionBar).setDisplayHomeAsUpEnabled(true);

        mNavigationDrawerFragment = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);

        // Set up the drawer.
        mDrawerLayout = findViewById(R.id.drawer_layout);

        mNavigationDrawerFragment.setUp(R.id.navigation_drawer, mDrawerLayout, mToolbar);
        mTaskDb = DBTasksHelper.getInstance(this);
        mTreeLists = mTaskDb.getAllLists();

        DBEpimHelper dbEpimHelper = DBEpimHelper.getInstance(this);
        tagRepository = dbEpimHelper.getTagRepository();

        progressBar = findViewById(R.id.progress_view);
        mTabLayout = findViewById(R.id.tabs);
        mViewPager = findViewById(R.id.container);

        SharedPreferences mSharedPreferences = getSharedPreferences("todo_preference", Context.MODE_PRIVATE);
        int viewType = mSharedPreferences.getInt("td_pref_key_view_type", ToDoPreferenceFragment.TREE_VIEW);
        boolean viewTypeByDueDate = mSharedPreferences.getBoolean("td_pref_key_view_type_by_due_date", false);
        dueDatePagerAdapter = new TasksPagerAdapter2(getSupportFragmentManager(), mTreeLists, viewType, true);

        // A retained state exists only after a configuration change. Its adapter, with its
        // selection, is reused and pointed at this new activity, and its pending-refresh flag is
        // carried over.
        RetainedState retainedState = (RetainedState) getLastCustomNonConfigurationInstance();
        if (retainedState != null){
            treePagerAdapter = retainedState.pagerAdapter;
            pendingRefresh = retainedState.updateFlag;

            treePagerAdapter.setActivity(this);
        }
        else{
            treePagerAdapter = new TasksPagerAdapter(this, viewType);
            if (viewType == ToDoPreferenceFragment.TREE_VIEW) {
                mTabLayout.setVisibility(View.VISIBLE);
            } else if (viewType == ToDoPreferenceFragment.CONSOLIDATED_VIEW) {
                mTabLayout.setVisibility(View.GONE);
            } else {
                // Any stored view type other than tree or consolidated stops creation here.
                throw new IllegalArgumentException();
            }
            pendingRefresh = false;
        }

        treePagerAdapter.setOnSelectionChangeListener(this);
        // Changes made inside the tree adapter trigger a Google sync without committing changes,
        // and a cloud sync.
        treePagerAdapter.setOnChangedCompleted(new TreeViewAdapter.OnChangedCompleted() {
            @Override
            public void onChanged() {
                requestGoogleSync(false);
                cloudSync();
            }
        });

        if (viewTypeByDueDate) {
            mViewPager.setAdapter(dueDatePagerAdapter);
        } else {
            mViewPager.setAdapter(treePagerAdapter);
        }
        mTabLayout.setupWithViewPager(mViewPager);
        registerTabsForContextMenu();

        SharedPreferences sharedPref = getSharedPreferences("todo_preference", MODE_PRIVATE);
        // Reopens the page index saved by onStop.
        mViewPager.setCurrentItem(sharedPref.getInt("td_pref_key_current_tree", 0));

        hideCompleted = sharedPref.getBoolean("td_pref_key_hide_completed", false);

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(pV -> addTaskToCurrentList(pV));

        // After a configuration change the action mode title is rebuilt from the retained
        // selection, and the scroll is restored 300 ms later, once the list is laid out. A fresh
        // start instead posts the startup sync.
        if (retainedState != null){
            if (!viewTypeByDueDate) {
                onSelectChange(treePagerAdapter.getSelectedTask(mViewPager.getCurrentItem()), treePagerAdapter.getTask(mViewPager.getCurrentItem()));
            }
            final int scrollPosition =  retainedState.scrollPosition;
            final int scrollTop =  retainedState.scrollTop;

            handler.postDelayed(() -> restoreScrollPosition(scrollPosition, scrollTop), 300);
        }
        else{
            mViewPager.post(() -> requestSyncOnStart());
        }

        proManager = ProManager.getInstanse(getApplicationContext());

        mViewPager.addOnPageChangeListener(pageChangeListener);

        buildGoogleApiClient();

        contentChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle bundle = intent.getExtras();
                // Missing extras count as "update now"; only an explicit false defers the refresh
                // to onResume.
                if (bundle == null || bundle.getBoolean(EXTRA_UPDATE_JUST_NOW, true)) {
                    ToDoMainActivity.this.updateActivity(true);
                } else {
                    pendingRefresh = true;
                }
            }
        };
        registerReceiver(contentChangedReceiver, new IntentFilter(ACTION_CONTENT_CHANGED));

        reminderDeletedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ToDoMainActivity.this.updateActivity(false);
            }
        };
        // Any reminder-deleted broadcast reloads the pages without rebuilding tabs.
        registerReceiver(reminderDeletedReceiver, new IntentFilter("epim_todo_reminder_deleted"));
    }

    /**
     * Builds one of three menus. Tab views give the list menu, titled with that tab's list; tree
     * rows and due-date rows give the task menu, titled with the task subject. Delete, reorder and
     * move are hidden when only one page exists.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu,v, menuInfo);
        MenuInflater menuInflater = getMenuInflater();
        boolean havePages = mViewPager.getAdapter().getCount() > 1;
        if (v instanceof LinearLayout) {
            menuInflater.inflate(R.menu.menu_todo_context_list, menu);
            menu.findItem(R.id.treeDelete).setVisible(havePages);
            menu.findItem(R.id.treeReorderLists).setVisible(havePages);

            LinearLayout tabsLayout = (LinearLayout) mTabLayout.getChildAt(0);
            int index = 0;
            // Finds the long-pressed tab by identity among the tab strip's children; its index is
            // also the list index.
            while (index < tabsLayout.getChildCount() && v != tabsLayout.getChildAt(index)) {
                index++;
            }
            menu.setHeaderTitle(treePagerAdapter.getPageTitle(index));
            contextList = getLists().get(index);

        } else if (v.getId() == R.id.lvTrees) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

            menuInflater.inflate(R.menu.menu_todo_context_task, menu);
            menu.findItem(R.id.cmMove).setVisible(havePages);

            ETask treeNodeObject = (ETask) info.targetView.getTag();
            menu.setHeaderTitle(treeNodeObject.getSubject());
        } else if (v instanceof TaskRecyclerView) {
            TaskRecyclerView.ContextMenuInfo info = (TaskRecyclerView.ContextMenuInfo) menuInfo;

            menuInflater.inflate(R.menu.menu_todo_context_task, menu);
            menu.findItem(R.id.cmMove).setVisible(havePages);

            ETask treeNodeObject = (ETask) info.targetView.getTag();
            menu.setHeaderTitle(treeNodeObject.getSubject());
        }
    }

    /**
     * Inflates the options menu and rebuilds the search view: a debounced query listener that
     * opens SearchActivity, a custom cursor, and a three-dots button that opens the search field
     * filters.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_todo, menu);
        super.onCreateOptionsMenu(menu);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        final MenuItem searchItem = menu.findItem(R.id.mSearch);
        final SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setIconifiedByDefault(false);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting collapses the search field; returning false leaves the default submit
                // handling in place.
                searchItem.collapseActionView();

                return false;
            }

            @Override
            public boolean onQueryTextChange(final String query) {
                // Cancelling the pending search before posting a new one means only the last query
                // typed within DELAY runs. Blank queries never open a search.
                searchHandler.removeCallbacksAndMessages(null);
                searchHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (query.trim().length() != 0) {
                            Intent searchIntent = new Intent(ToDoMainActivity.this, SearchActivity.class);
                            searchIntent.putExtra(SearchManager.QUERY, query);
                            searchItem.collapseActionView();
                            searchIntent.setAction(Intent.ACTION_SEARCH);
                            startActivity(searchIntent);
                        }
                    }
                }, DELAY);
                return false;
            }
        });

        AutoCompleteTextView searchTextView = searchView.findViewById(androidx.appcompat.R.id.search_src_text);
        // Sets the cursor drawable through TextView's private field by reflection; if the field
        // cannot be accessed the default cursor stays.
        try {
            Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            mCursorDrawableRes.setAccessible(true);
            mCursorDrawableRes.set(searchTextView, R.drawable.cursor);
        } catch (Exception ignored) {}

        LinearLayout searchEditFrame = searchView.findViewById(androidx.appcompat.R.id.search_edit_frame);

        ImageView popupMenuDots = new ImageView(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_VERTICAL;
        popupMenuDots.setLayoutParams(params);
        popupMenuDots.setImageResource(R.drawable.threedots);
        // Inserted at index 1 of the edit frame, so the button sits right after the text field.
        searchEditFrame.addView(popupMenuDots, 1);

        popupMenuDots.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                PopupMenu popup = new PopupMenu(ToDoMainActivity.this, view);
                popup.inflate(R.menu.menu_search_filter);

                SharedPreferences sharedPreferences = getSharedPreferences("todo_preference", MODE_PRIVATE);
                popup.getMenu().findItem(R.id.search_by_title).setChecked(sharedPreferences.getBoolean("td_pref_search_by_title", true));
                popup.getMenu().findItem(R.id.search_by_note).setChecked(sharedPreferences.getBoolean("td_pref_search_by_note", true));
                popup.getMenu().findItem(R.id.search_by_contact).setChecked(sharedPreferences.getBoolean("td_pref_search_by_contact", true));
                popup.getMenu().findItem(R.id.search_by_location).setChecked(sharedPreferences.getBoolean("td_pref_search_by_location", true));
                popup.getMenu().findItem(R.id.search_by_tag).setChecked(sharedPreferences.getBoolean("td_pref_search_by_tag", true));

                // The custom fields filter is shown only when additional field types exist;
                // otherwise it is hidden and unchecked.
                if (mTaskDb.getAdditionalTypes().size() > 0) {
                    popup.getMenu().findItem(R.id.search_by_fields).setVisible(true);
                    popup.getMenu().findItem(R.id.search_by_fields).setChecked(sharedPreferences.getBoolean("td_pref_search_by_custom", true));
                } else {
                    popup.getMenu().findItem(R.id.search_by_fields).setVisible(false);
                    popup.getMenu().findItem(R.id.search_by_fields).setChecked(false);
                }

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
                        item.setActionView(new View(ToDoMainActivity.this));

                        SharedPreferences sharedPreferences = getSharedPreferences("todo_preference", MODE_PRIVATE);

                        // Each filter item flips its own check state and stores it; the checks
                        // start from the stored values, defaulting to true.
                        if (item.getItemId() == R.id.search_by_title) {
                            item.setChecked(!item.isChecked());
                            sharedPreferences.edit().putBoolean("td_pref_search_by_title", item.isChecked()).apply();
                        }
                        if (item.getItemId() == R.id.search_by_note) {
                            item.setChecked(!item.isChecked());
                            sharedPreferences.edit().putBoolean("td_pref_search_by_note", item.isChecked()).apply();
                        }
                        if (item.getItemId() == R.id.search_by_contact) {
                            item.setChecked(!item.isChecked());
                            sharedPreferences.edit().putBoolean("td_pref_search_by_contact", item.isChecked()).apply();
                        }
                        if (item.getItemId() == R.id.search_by_fields) {
                            item.setChecked(!item.isChecked());
                            sharedPreferences.edit().putBoolean("td_pref_search_by_custom", item.isChecked()).apply();
                        }
                        if (item.getItemId() == R.id.search_by_location) {
                            item.setChecked(!item.isChecked());
                            sharedPreferences.edit().putBoolean("td_pref_search_by_location", item.isChecked()).apply();
                        }
                        if (item.getItemId() == R.id.search_by_tag) {
                            item.setChecked(!item.isChecked());
                            sharedPreferences.edit().putBoolean("td_pref_search_by_tag", item.isChecked()).apply();
                        }
                        return false;
                    }
                });
                popup.show();
            }
        });
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) searchEditFrame.getLayoutParams();
        layoutParams.leftMargin = 0;

        return true;
    }

    /**
     * Unregisters both receivers and detaches the tree adapter from this activity before
     * destruction. The adapter can be kept by RetainedState, so it must not keep calling back into
     * a dead instance.
     */
    @Override
    protected void onDestroy() {
        if (reminderDeletedReceiver != null) {
            unregisterReceiver(reminderDeletedReceiver);
            reminderDeletedReceiver = null;
        }

        if (contentChangedReceiver != null){
            unregisterReceiver(contentChangedReceiver);
            contentChangedReceiver = null;
        }

        treePagerAdapter.setOnSelectionChangeListener(null);
        treePagerAdapter.setActivity(null);
        mViewPager.clearOnPageChangeListeners();
        super.onDestroy();
    }

    @Override
    public void onLoginSet(String login, String password) {
        EPIMApplication.setLoginCloud(this, login, password);
        cloudSync();
    }

    @Override
    public void onNavigationDrawerHeaderClick() {
        onBackPressed();
    }

    /**
     * Drawer navigation. Position 2 is this screen and is ignored. Positions 7 and 8 open screens
     * on top of this one; the other module positions replace this screen; position 9 clears the
     * task stack, resets the password manager and exits.
     */
    @Override
    public void onNavigationDrawerItemSelected(int position) {
        Intent intent = null;

        if (position == 0) {
            // When launched for a result, Home returns a "homeClicked" result instead of starting
            // the main activity a second time.
            if (launchedForResult) {
                intent = new Intent();
                intent.putExtra("homeClicked", true);
                setResult(RESULT_OK, intent);
                finish();
            } else {
                intent = new Intent(this, EpimMainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
            return;
        }

        if (position == 1) {
            intent = new Intent(this, CalendarMainActivity.class);
        } else if (position == 3) {
            intent = new Intent(this, NotesMainActivity.class);
        } else if (position == 4) {
            intent = new Intent(this, ContactsMainActivity.class);
        } else if (position == 5) {
            intent = new Intent(this, PassMainActivity.class);
        } else if (position == 6) {
            intent = new Intent(this, PCSyncActivity.class);
        } else if (position == 7) {
            intent = new Intent(this, UpgradeActivity.class);
            startActivity(intent);
            return;
        } else if (position == 8) {
            intent = new Intent(this, ToDoPreferenceActivity.class);
            startActivity(intent);
            return;
        }
        else if (position == 9) {
            intent = new Intent(this, EpimMainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("Exit", true);
            startActivity(intent);
            EPIMPasswordManager.reset();
            onBackPressed();
            finish();
            return;
        }


        if (intent != null) {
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

    /**
     * Handles the toolbar menu. List actions use the current page's list, collapse and expand
     * cover one list or all, and the paste action recreates the copied tasks, with their subtrees,
     * in the current list.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        if (item.getItemId() == R.id.cmAddList) {
            showAddListDialog();
            return true;
        } else if (item.getItemId() == R.id.cmRename) {
            showRenameListDialog(getLists().get(mViewPager.getCurrentItem()));
            return true;
        } else if (item.getItemId() == R.id.cmReorderLists) {
            showReorderListsDialog();
            return true;
        } else if (item.getItemId() == R.id.cmDeleteList) {
            deleteListWithUndo(getLists().get(mViewPager.getCurrentItem()));
            return true;
        } else if (item.getItemId() == R.id.cmCollapseAll) {
            // Visible tabs mean the tree view, so only the current list is collapsed; the
            // consolidated view collapses every list.
            if (mTabLayout.getVisibility() == View.VISIBLE) {
                EList treeObject = getLists().get(mViewPager.getCurrentItem());
                mTaskDb.collapseAll(treeObject.getId());
            } else {
                mTaskDb.collapseAll();
            }
            updateActivity(false);
            updateWidgets();
            return true;
        } else if (item.getItemId() == R.id.cmExpandAll) {
            if (mTabLayout.getVisibility() == View.VISIBLE) {
                EList treeObject = getLists().get(mViewPager.getCurrentItem());
                mTaskDb.expandAll(treeObject.getId());
            } else {
                mTaskDb.expandAll();
            }
            updateActivity(false);
            updateWidgets();
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            intent = new Intent(this, EpimMainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            onBackPressed();
            return true;
        } else if (item.getItemId() == R.id.cmSort) {
            showSortDialog();
            return true;
        } else if (item.getItemId() == R.id.cmViewType) {
            showViewOptionsDialog();
            return true;
        } else if (item.getItemId() == R.id.cmHideCompleted) {
            toggleHideCompleted();
            return true;
        } else if (item.getItemId() == R.id.cmDeleteCompleted){
            EList selectedList = getLists().get(mViewPager.getCurrentItem());
            showDeleteCompletedDialog(selectedList.getId(), selectedList.getTitle());
            return true;
        } else if (item.getItemId() == R.id.cmSync){
            SharedPreferences mSharedPreferences = getSharedPreferences("todo_preference", Context.MODE_PRIVATE);
            String accountName = mSharedPreferences.getString("td_pref_key_account", null);
            String cloudName = mSharedPreferences.getString("td_pref_key_epim_cloud_name", null);

            // Each sync runs only when its own account name is stored.
            if (!TextUtils.isEmpty(accountName)) {
                requestGoogleSync(false);
            }
            if (!TextUtils.isEmpty(cloudName)) {
                cloudSync();
            }
            return true;
        } else if (item.getItemId() == R.id.cmGoogleAccount) {
            // if google account isn't set, then select it
            intent = new Intent(getApplicationContext(), ToDoPreferenceActivity.class);
            intent.putExtra("action", "perform_select_sync_account");
            startActivityForResult(intent, REQUEST_PREFERENCE_GOOGLE_SYNC);
            return true;
        } else if (item.getItemId() == R.id.cmCloudAccount) {
            intent = new Intent(getApplicationContext(), ToDoPreferenceActivity.class);
            intent.putExtra("action", "perform_select_cloud_account");
            startActivityForResult(intent, REQUEST_PREFERENCE_CLOUD_SYNC);
            return true;
        } else if(item.getItemId() == R.id.cmFilter){
            FilterDialog dialog = FilterDialog.newInstance(1);
            dialog.setOnFilterChangeListener(new FilterDialog.OnFilterChangeListener() {
                @Override
                public void onChange() {
                    updateActivity(false);
                    updateWidgets();
                }
            });
            dialog.show(getSupportFragmentManager(), "sort_dialog");
            setupTreePager(mTabLayout.getSelectedTabPosition());
            return true;
        } else if(item.getItemId() == R.id.cmPriorityFilter){
            FilterPriorityDialog dialog = FilterPriorityDialog.newInstance(1);
            dialog.setOnFilterChangeListener(new FilterPriorityDialog.OnFilterChangeListener() {
                @Override
                public void onChange() {
                    updateActivity(false);
                    updateWidgets();
                }
            });
            dialog.show(getSupportFragmentManager(), "sort_dialog");
            return true;
        } else if(item.getItemId() == R.id.cmManageCategories){
            startActivityForResult(new Intent(this, CategoriesManagerActivity.class), 1);
            return true;
        } else if(item.getItemId() == R.id.cmManageTags){
            startActivityForResult(new Intent(this, TagActivity.class), 1);
            return true;
        } else if(item.getItemId() == R.id.cmManageFields){
            intent = new Intent(this, ManageFieldsActivity.class);
            intent.putExtra("module", 1);
            startActivityForResult(intent, 1);
            return true;
        } else if(item.getItemId() == R.id.cmSettings){
            startActivity(new Intent(this, ToDoPreferenceActivity.class));
            return true;
        } else if(item.getItemId() == R.id.cmUpgrade){
            startActivity(new Intent(this, UpgradeActivity.class));
            return true;
        } else if(item.getItemId() == R.id.cmPasteTasks){
            SQLiteRepository<ContactRef> contactRefRepository = DBContactsHelper.getInstance(this).getContactRefRepository();
            List<ETask> sTempList = new ArrayList<>(sCopyTaskList);
            // Walking from the end, every copied task drops its descendants from the working copy,
            // so only the topmost copied tasks stay; copyChildTasks brings their subtrees back.
            for (int i = sCopyTaskList.size() - 1; i >= 0; i--) {
                removeChildrenFromList(sCopyTaskList.get(i), sTempList);
            }
            sCopyTaskList = sTempList;

            for (ETask snippetTask : sCopyTaskList) {
                ETask task = ETask.copy(snippetTask);
                task.setId(null);
                task.generateNewGlobalId();
                // Pasted tasks become top-level tasks (parent 0) of the current page's list, with
                // new ids and no Google id.
                task.setParentID(0L);
                task.setGoogleId("");
                if(mViewPager.getAdapter() instanceof TasksPagerAdapter) {
                    // In the tree view the list id comes from the page's tree adapter; otherwise
                    // from the list at the same index.
                    task.setListID(((TasksPagerAdapter) mViewPager.getAdapter()).treeViewAdapters.get(mViewPager.getCurrentItem()).getListId());
                } else {
                    task.setListID(getLists().get(mViewPager.getCurrentItem()).getId());
                }

                mTaskDb.addTask(task, true);

                for (AdditionalField field : task.getAdditionalFields()) {
                    field.setId(null);
                    field.generateNewGlobalId();
                }

                mTaskDb.updateTaskAdditionalField(task);

                // copy contacts
                List<ContactRef> contactRefList = contactRefRepository.get(new ContactRefByTaskId(snippetTask.getId()));
                for (ContactRef contactRef : contactRefList) {
                    contactRef.setId(null);
                    contactRef.setTargetId(task.getId());
                }
                contactRefRepository.put(contactRefList);

                // copy attachments
                DBEpimHelper dbEpimHelper = DBEpimHelper.getInstance(this);
                SQLiteRepository<Attachment> attachmentRepository = dbEpimHelper.getAttachmentRepository();
                SQLiteRepository<AttachmentRef> attachmentRefRepository = dbEpimHelper.getAttachmentRefRepository();
                List<AttachmentRef> attachmentRefList = attachmentRefRepository.get(new AttachmentRefByObjectGlobalId(snippetTask.getGlobalId()));
                if (attachmentRefList.size() > 0) {
                    List<Long> attachmentIds = new ArrayList<>();
                    for (AttachmentRef attachmentRef : attachmentRefList) {
                        attachmentIds.add(attachmentRef.getAttachmentId());
                    }
                    List<Attachment> attachmentList = attachmentRepository.get(attachmentIds);
                    for (Attachment attachment : attachmentList) {
                        Attachment newAttachment = new Attachment(null, null, attachment.getFilename(), attachment.getFilePath(), 0L, "");
                        attachmentRepository.put(newAttachment);
                        AttachmentRef newAttachmentRef = new AttachmentRef(null, newAttachment.getId(), newAttachment.getGlobalId(), task.getGlobalId());
                        attachmentRefRepository.put(newAttachmentRef);
                    }
                }

                // copy tags
                DBEpimHelper dbHelper = DBEpimHelper.getInstance(this);
                TagRepository tagRepository = dbHelper.getTagRepository();
                List<Tag> tags = tagRepository.getTagByRefObjectId(snippetTask.getId(), 1);
                List<TagRef> tagRefs = new ArrayList<>();
                for (Tag tag : tags) {
                    TagRef tagRef = new TagRef(null, tag.getId(), tag.getGlobalId(), task.getId(), task.getGlobalId(), 1);
                    tagRefs.add(tagRef);
                }
                tagRepository.updateObjectRef(task, 1, tagRefs);


                copyChildTasks(task, contactRefRepository); //including all children
            }

            updateActivity(false);
            updateWidgets();
            sendReminderUpdate();
            requestGoogleSync(true);
            cloudSync();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Unregisters the sync receiver and detaches the Google sync task's static listener, so a
     * running sync cannot touch this paused screen. onResume attaches both again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (syncRequestReceiver != null){
            unregisterReceiver(syncRequestReceiver);
            syncRequestReceiver = null;
        }

        TodoGoogleSyncTask.setListener(null);
    }

    /**
     * Shows menu items by state: Sync when any account is set, Google account when none is chosen,
     * Paste when tasks are copied, Upgrade when not pro, list actions only in the tree view, and
     * collapse and expand only when the current page has subtasks.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.cmHideCompleted).setTitle(getString(hideCompleted ? R.string.td_m_show_completed : R.string.td_m_hide_completed));
        SharedPreferences mSharedPreferences = getSharedPreferences("todo_preference", Context.MODE_PRIVATE);

        String accountName = mSharedPreferences.getString("td_pref_key_account", null);
        String cloudName = mSharedPreferences.getString("td_pref_key_epim_cloud_name", null);

        menu.findItem(R.id.cmSync).setVisible(!(TextUtils.isEmpty(accountName) && TextUtils.isEmpty(cloudName)));
        menu.findItem(R.id.cmGoogleAccount).setVisible(TextUtils.isEmpty(accountName));
        menu.findItem(R.id.cmPasteTasks).setVisible(sCopyTaskList.size() > 0);
        menu.findItem(R.id.cmUpgrade).setVisible(!proManager.isPro());

        if (getSharedPreferences("todo_preference", MODE_PRIVATE).getInt("td_pref_key_view_type", ToDoPreferenceFragment.TREE_VIEW)
                == ToDoPreferenceFragment.TREE_VIEW) {
            menu.findItem(R.id.cmLists).setVisible(true);
            boolean havePages = mViewPager.getAdapter().getCount() > 1;
            menu.findItem(R.id.cmDeleteList).setVisible(havePages);
            menu.findItem(R.id.cmReorderLists).setVisible(havePages);
        } else {
            menu.findItem(R.id.cmLists).setVisible(false);
        }

        boolean flag = false;
        // The tree view asks the current page's sorted list; the due-date view asks the page
        // fragment. A null sorted list leaves collapse and expand hidden.
        if (this.mViewPager.getAdapter() instanceof TasksPagerAdapter) {
            ETask.SortedTasksList list = this.treePagerAdapter.getSortedTasksList(this.mViewPager.getCurrentItem());
            if (list != null)
                flag = list.containsChildren();
        } else {
            flag = this.dueDatePagerAdapter.getFragment(this.mViewPager.getCurrentItem()).haveChildren();
        }
        menu.findItem(R.id.cmCollapseAll).setVisible(flag);
        menu.findItem(R.id.cmExpandAll).setVisible(flag);

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Same flow as onCategorySelected, for priority: update every selected task, reload, sync and
     * end action mode; null changes nothing.
     */
    @Override
    public void onPrioritySelected(Priority priority) {
        if (priority != null) {
            List<ETask> selectedTaskList;
            if(mViewPager.getAdapter() instanceof TasksPagerAdapter2) {
                selectedTaskList = new ArrayList<>(((DueDateAdapter)((RecyclerView) ((TasksPagerAdapter2) mViewPager.getAdapter()).mFragmentList.get(mViewPager.getCurrentItem())
                                .getView().findViewById(R.id.rvTasks)).getAdapter()).getSelected());
            } else {
                selectedTaskList = new ArrayList<>(((TasksPagerAdapter)mViewPager.getAdapter()).getSelectedTask(mViewPager.getCurrentItem()));
            }
            if (selectedTaskList.size() > 0) {
                for (int i = 0; i < selectedTaskList.size(); i++) {
                    selectedTaskList.get(i).setPriority(priority);
                    mTaskDb.updateTask(selectedTaskList.get(i), false);
                }
                updateActivity(false);
                updateWidgets();
                sendReminderUpdate();
                requestGoogleSync(true);
                cloudSync();
            }
            actionMode.finish();
            actionMode = null;
        }
    }

    /**
     * Result callback for geofence requests; only failures are shown, as a toast with a readable
     * error text.
     */
    @Override
    public void onResult(@NonNull Status status) {
        if (!status.isSuccess()) {
            String errorMessage = GeofenceErrorMessages.getErrorString(this, status.getStatusCode());
            Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Marks this module in the drawer, registers the sync receiver, runs a deferred refresh,
     * offers Google sync once when no account is set, and reattaches listeners of tasks still
     * running.
     */
    @Override
    protected void onResume() {
        super.onResume();

        mNavigationDrawerFragment.selectItemExt(2);

        syncRequestReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                requestGoogleSync(true);
                cloudSync();
            }
        };
        registerReceiver(syncRequestReceiver, new IntentFilter(ACTION_START_SYNC));

        if (pendingRefresh) {
            updateActivity(true);
        }

        SharedPreferences syncPreferences = getSharedPreferences("todo_preference", Context.MODE_PRIVATE);
        boolean googleSyncFlag = syncPreferences.getBoolean("td_pref_key_google_sync_flag", false);
        String accountName = syncPreferences.getString("td_pref_key_account", null);
        // offer google sync once, when no sync account is set up
        if (!googleSyncFlag && TextUtils.isEmpty(accountName) && !EPIMApplication.isLoggedCloud(this)) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.td_pref_use_google_sync_title)
                    .setMessage(R.string.td_up_use_google_sync)
                    .setCancelable(true)
                    .setPositiveButton(R.string.ec_button_yes, (dialogInterface, i) -> openSyncAccountPreference(dialogInterface, i))
                    .setNegativeButton(R.string.ec_button_no, null)
                    .create()
                    .show();
            syncPreferences.edit().putBoolean("td_pref_key_google_sync_flag", true).apply();
        }

        // A Google sync started earlier may still be running; the listener is reattached and the
        // progress bar shown so its completion still updates this screen.
        if (TodoGoogleSyncTask.getAsyncStatus() == AsyncTask.Status.RUNNING){
            progressBar.setVisibility(View.VISIBLE);
            TodoGoogleSyncTask.setListener(this.googleSyncListener);
        }
        else{
            progressBar.setVisibility(View.GONE);
        }

        // status may be null
        if (AcceptTask.getAsyncStatus() != null && AcceptTask.getAsyncStatus() == AsyncTask.Status.RUNNING){
            acceptListener.onStart();
            AcceptTask.setProcessListener(acceptListener);
        }
    }

    /**
     * Keeps the tree adapter, the first visible row with its pixel offset, and the pending-refresh
     * flag for the next instance after a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        if (recreateRequested){
            // activity will be recreated. So, returned object will be lost.
            return null;
        }
        
        TreeViewList listView = findViewById(R.id.lvTrees);
        int scrollPosition = 0;
        int scrollTop = 0;
        if (listView != null){
            scrollPosition = listView.getFirstVisiblePosition();
            View firstVisibleItem = listView.getChildAt(0);
            // The offset of the first visible child lets onCreate restore a partly scrolled row
            // exactly; an empty list uses 0.
            scrollTop = (firstVisibleItem == null)? 0 : firstVisibleItem.getTop();
        }
        return new RetainedState(treePagerAdapter, scrollPosition, scrollTop, pendingRefresh);
    }

    /**
     * Starts action mode on the first selection and titles it "selected/total". The tree view's
     * total counts every node in the trees, so 2 selected out of 3 roots with 1 child each shows
     * "2/6"; the due-date view uses the flat row count. An empty selection ends action mode.
     */
    @SuppressLint("DefaultLocale")
    @Override
    public void onSelectChange(List<ETask> selectedList, List<ETask> wholeList) {
        if (selectedList.size() > 0) {
            if (actionMode == null) {
                actionMode = mToolbar.startActionMode(actionModeCallback);
            }
                if(mViewPager.getAdapter() instanceof TasksPagerAdapter) {
                    int size = countTasksExcluding(wholeList, new ArrayList<>());
                    actionMode.setTitle(String.format("%d/%d", selectedList.size(), size));
                } else {
                    actionMode.setTitle(String.format("%d/%d", selectedList.size(), wholeList.size()));
                }
        } else if (actionMode != null) {
            actionMode.finish();
        }
    }

    /**
     * Each start refreshes the promo, connects the location client and rebuilds the tabs at the
     * selected position.
     */
    @Override
    protected void onStart() {
        super.onStart();

        setupThemePromo();

        mGoogleApiClient.connect();

        setupTreePager(mTabLayout.getSelectedTabPosition());
    }

    /**
     * Saves the current page index for the next onCreate, then disconnects the location client.
     */
    @Override
    protected void onStop() {
        SharedPreferences.Editor editor = getSharedPreferences("todo_preference", MODE_PRIVATE).edit();
        editor.putInt("td_pref_key_current_tree", mViewPager.getCurrentItem());
        editor.apply();
        super.onStop();

        mGoogleApiClient.disconnect();
    }

    /**
     * Reopens the tag dialog after a tag was added, passing on both lists so the dialog can show
     * them checked.
     */
    @Override
    public void onTagAdded(List<Tag> allTagList, List<Tag> addedTagList) {
        TagDialogFragmentMultiChoice tags = new TagDialogFragmentMultiChoice();
        tags.setTagDialogFragmentListener(this);
        tags.setTagDialogFragmentMultiChoiceListener(this);
        if (allTagList != null) {
            tags.setSelectedTagList(allTagList, addedTagList);
        }
        tags.show(getSupportFragmentManager(), "TagDialogFragment");
    }

    /**
     * Writes the chosen tags to every selected task. Tags that were on only some tasks
     * (ignoredTagList) are kept only on the tasks that already had them; each tag is then matched
     * by value to a stored tag, or stored first, and the task's tag refs are replaced. A null
     * selection changes nothing.
     */
    @Override
    public void onTagSelected(List<Tag> selectedTagList, List<Tag> ignoredTagList) {
        List<ETask> selectedTaskList;
        if(mViewPager.getAdapter() instanceof TasksPagerAdapter2) {
            selectedTaskList = new ArrayList<>(((DueDateAdapter)((RecyclerView) ((TasksPagerAdapter2) mViewPager.getAdapter()).mFragmentList.get(mViewPager.getCurrentItem())
                    .getView().findViewById(R.id.rvTasks)).getAdapter()).getSelected());
        } else {
            selectedTaskList = new ArrayList<>(((TasksPagerAdapter)mViewPager.getAdapter()).getSelectedTask(mViewPager.getCurrentItem()));
        }
        if (selectedTagList != null) {
            if (selectedTaskList.size() > 0) {
                for (int i = 0; i < selectedTaskList.size(); i++) {
                    List<Tag> tagList = new ArrayList<>(selectedTagList);
                    // Partial tags are looked up per task. For example, if "home" was on task A
                    // but not on task B, A keeps it and B does not get it.
                    if (ignoredTagList.size() > 0) {
                        List<Tag> tagsInTask = tagRepository.getTagByRefObjectId(selectedTaskList.get(i).getId(), 1);
                        // append to tagList when ignoredTags present in current task
                        for (Tag ignoredTag: ignoredTagList) {
                            for (Tag tagInTask :tagsInTask) {
                                if (tagInTask.getValue().equals(ignoredTag.getValue())) {
                                    tagList.add(ignoredTag);
                                    break;
                                }
                            }
                        }
                    }
                    selectedTaskList.get(i).setTagList(tagList);

                    List<TagRef> tagRefs = new ArrayList<>();
                    for (Tag tag : selectedTaskList.get(i).getTagList()) {
                        // find existed tag
                        Tag tagExist = tagRepository.getFirst(new TagByValue(tag.getValue()));
                        if (tagExist == null) {
                            // add tag if not exist
                            tagRepository.put(tag);
                            TagRef tagRef = new TagRef(null, tag.getId(), tag.getGlobalId(), selectedTaskList.get(i).getId(), selectedTaskList.get(i).getGlobalId(), 1);
                            tagRefs.add(tagRef);
                        } else {
                            // use existed tag
                            TagRef tagRef = new TagRef(null, tagExist.getId(), tagExist.getGlobalId(), selectedTaskList.get(i).getId(), selectedTaskList.get(i).getGlobalId(), 1);
                            tagRefs.add(tagRef);
                        }
                    }

                    tagRepository.updateObjectRef(selectedTaskList.get(i), 1, tagRefs);
                }
                updateActivity(false);
                updateWidgets();
                sendReminderUpdate();
                requestGoogleSync(true);
                cloudSync();
            }
            actionMode.finish();
            actionMode = null;
        }
    }

    /**
     * Asks GeofenceService to drop the task's place reminders; no request is sent for a null or
     * empty list.
     */
    public void removeGeofences(ArrayList<PlaceReminder> placeReminders){
        if (placeReminders != null && placeReminders.size() > 0){
            Intent intent = new Intent(this, GeofenceService.class);
            intent.setAction(String.valueOf(Math.random()));
            intent.putExtra("action", GeofenceService.Action.REMOVE);
            intent.putExtra("geofence", placeReminders);
            startService(intent);
        }
    }

    /**
     * Shows Play Services' own error dialog for the status code; its result returns under
     * REQUEST_PLAY_SERVICES_ERROR.
     */
    public void showGooglePlayServicesAvailabilityErrorDialog(final int connectionStatusCode) {
        Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(
                ToDoMainActivity.this,
                connectionStatusCode,
                REQUEST_PLAY_SERVICES_ERROR
        );
        dialog.show();
    }

    /**
     * Reloads the lists from the database and refreshes both adapters, keeping the tree list's
     * scroll. With updateTabs true and a changed list set it re-selects the previous list by id;
     * otherwise it rebuilds the tabs at the same position. It does nothing while no tab is
     * selected.
     */
    public void updateActivity(boolean updateTabs) {
        int currentTab = mTabLayout.getSelectedTabPosition();
        if (currentTab < 0) {
            return;
        }

        // The single view has its one page even with no lists, so a tab need not have a list.
        long currentListId = currentTab < getLists().size() ? getLists().get(currentTab).getId() : -1;

        int prevScrollPosition = 0;
        int prevScrollTop = 0;

        // Scroll is read before the adapters refresh and reapplied after, since
        // notifyDataSetChanged can reset the list.
        ListView listView = (TreeViewList) findViewById(R.id.lvTrees);
        if (listView != null){
            prevScrollPosition = listView.getFirstVisiblePosition();
            View view = listView.getChildAt(0);
            prevScrollTop = (view == null)? 0 : view.getTop();
        }

        // Lists count as changed when the count differs or any pair at the same index is not
        // equal, which also covers reordering.
        boolean treesModified = false;
        ArrayList<EList> lists = mTaskDb.getAllLists();
        ArrayList<EList> same = getLists();
        if (same.size() == lists.size()) {
            for (int i = 0; i < same.size(); ++i) {
                if (!same.get(i).equals(lists.get(i))) {
                    treesModified = true;
                    break;
                }
            }
        } else {
            treesModified = true;
        }
        if(treesModified) {
            mTreeLists = lists;
            dueDatePagerAdapter.setTreeList(lists);
            treePagerAdapter.notifyDataSetChanged();
            if(!updateTabs) {
                registerTabsForContextMenu();
            }
        } else {
            dueDatePagerAdapter.notifyDataSetChanged();
            treePagerAdapter.notifyDataSetChanged();
            registerTabsForContextMenu();
        }

        // restore list scroll position
        listView = findViewById(R.id.lvTrees);
        if (listView != null) {
            listView.setSelectionFromTop(prevScrollPosition, prevScrollTop);
        }

        pendingRefresh = false;

        // If the previous list is gone, the tab moves one left, clamped to 0 and to the list
        // count. For example, deleting the list on tab 3 opens tab 2.
        if (treesModified && updateTabs) {
            int selectedListPosition = 0;
            boolean listFound = false;
            for (int i = 0; i < getLists().size(); i++) {
                if (getLists().get(i).getId() == currentListId) {
                    listFound = true;
                    selectedListPosition = i;
                    break;
                }
            }
            if (!listFound) {
                currentTab = Math.max(0, Math.min(getLists().size(), currentTab - 1));
            } else {
                currentTab = selectedListPosition;
            }
            setupTreePager(currentTab);
        } else {
                setupTreePager(currentTab);
        }
    }

    /**
     * State handed from one activity instance to the next on a configuration change: the tree
     * pager adapter, the first visible row with its pixel offset, and the pending-refresh flag.
     */
    private class RetainedState{
        TasksPagerAdapter pagerAdapter;
        int scrollPosition;
        int scrollTop;
        boolean updateFlag;
        public RetainedState(TasksPagerAdapter adapter, int position, int top, boolean flag){
            pagerAdapter = adapter;
            scrollPosition = position;
            scrollTop = top;
            updateFlag = flag;
        }
    }

    /**
     * Reacts to Google sync. The progress bar is shown while it runs; in the tree view each page's
     * status text changes during and after the sync; on stop the screen reloads, and errors are
     * routed by type.
     */
    private TodoGoogleSyncTask.ProcessListener googleSyncListener = new TodoGoogleSyncTask.ProcessListener() {
        @Override
        public void onStart() {
            progressBar.setVisibility(View.VISIBLE);
            if(mViewPager.getAdapter() instanceof TasksPagerAdapter) {
                for (int i = 0; i < mViewPager.getChildCount(); i++) {
                    // Each pager child is a LinearLayout whose second child is the status
                    // TextView.
                    TextView textView = (TextView) ((LinearLayout) mViewPager.getChildAt(i)).getChildAt(1);
                    if (textView != null) {
                        textView.setText(getString(R.string.td_m_google_sync_progress_text));
                    }
                }
            }
        }

        @Override
        public void onStop(Boolean success) {
            progressBar.setVisibility(View.GONE);
            if(mViewPager.getAdapter() instanceof TasksPagerAdapter) {
                for (int i = 0; i < mViewPager.getChildCount(); i++) {
                    TextView textView = (TextView) ((LinearLayout) mViewPager.getChildAt(i)).getChildAt(1);
                    if (textView != null) {
                        textView.setText(getString(R.string.ec_tab_not_sync));
                    }
                }
            }

            updateActivity(true);

            updateWidgets();
        }

        @Override
        public void onError(Exception e) {
            progressBar.setVisibility(View.GONE);
            if (e != null) {
                // Play Services problems show the system dialog, and recoverable auth errors start
                // the consent screen; other errors show their message, and a null error shows
                // "Request cancelled".
                if (e instanceof GooglePlayServicesAvailabilityIOException) {
                    showGooglePlayServicesAvailabilityErrorDialog(
                            ((GooglePlayServicesAvailabilityIOException) e).getConnectionStatusCode());
                } else if (e instanceof UserRecoverableAuthIOException) {
                    startActivityForResult(
                            ((UserRecoverableAuthIOException) e).getIntent(),
                            REQUEST_AUTH_RECOVERY);
                } else{
                    Toast.makeText(ToDoMainActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
            else{
                Toast.makeText(ToDoMainActivity.this, "Request cancelled", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onGooglePlayServicesAvailabilityError(int connectionStatusCode) {
            showGooglePlayServicesAvailabilityErrorDialog(connectionStatusCode);
        }
    };

    /**
     * Listener for importing tasks passed in by event id: on success it toasts the number
     * received, and in any case it reloads, notifies reminders and syncs.
     */
    private AcceptTask.ProcessListener acceptListener = new AcceptTask.ProcessListener() {
        @Override
        public void onStart() {
        }

        @Override
        public void onStop(Boolean booleanResult, int eventsCount) {
            if (booleanResult){
                Toast.makeText(getApplicationContext(),
                        String.format(getString(R.string.td_m_received_new_tasks), eventsCount),
                        Toast.LENGTH_LONG).show();
            }
            updateActivity(false);
            updateWidgets();
            sendReminderUpdate();
            requestGoogleSync(true);
            cloudSync();
        }
    };

    /**
     * Attachment sync progress. progressBar is null-checked because callbacks may arrive before
     * onCreate has looked it up. Success reloads the pages; failure only toasts a non-empty
     * message.
     */
    private final TaskAttachmentsSyncManager.ProcessListener attachmentsSyncListener = new TaskAttachmentsSyncManager.ProcessListener() {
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
            updateActivity(true);
            updateWidgets();
        }

        @Override
        public void onFailure(@NonNull String errorMessage) {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            if (!errorMessage.isEmpty()) {
                Toast.makeText(ToDoMainActivity.this, errorMessage, Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Action mode for selected tasks. Each click reads the selection and its selection adapter
     * from the current page, whichever pager adapter is active, then dispatches to complete, move,
     * delete, select, add, copy, send, category, priority or tag handling.
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.menu_todo_actionmode, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that the menu needs no update beyond onCreateActionMode.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            List<ETask> selectedTaskList;
            MultipleSelection adapter;
            if (mViewPager.getAdapter() instanceof TasksPagerAdapter2) {
                adapter = (DueDateAdapter)(((RecyclerView) ((TasksPagerAdapter2) mViewPager.getAdapter()).mFragmentList.get(mViewPager.getCurrentItem())
                        .getView().findViewById(R.id.rvTasks)).getAdapter());
                selectedTaskList = ((DueDateAdapter) adapter).getSelected();
            } else {
                selectedTaskList = ((TasksPagerAdapter) mViewPager.getAdapter()).getSelectedTask(mViewPager.getCurrentItem());
                adapter = ((TasksPagerAdapter) mViewPager.getAdapter()).treeViewAdapters.get(mViewPager.getCurrentItem());
            }

            // One button both completes and reopens: the first press uses markCompleted true, the
            // next false, and so on.
            if (item.getItemId() == R.id.cmMarkAsCompleted){
                setTasksCompleted(selectedTaskList, markCompleted);
                markCompleted = !markCompleted;
                return true;
            }
            else if (item.getItemId() == R.id.cmMove){
                showMoveTasksDialog(selectedTaskList);
                return true;
            }
            else if (item.getItemId() == R.id.cmDelete){
                deleteTasksWithUndo(selectedTaskList);
                return true;
            }
            else if (item.getItemId() == R.id.cmSelectAll){
                adapter.selectAll();
                return true;
            }
            else if (item.getItemId() == R.id.cmSelectNone){
                adapter.selectNone();
                return true;
            }
            else if (item.getItemId() == R.id.cmAddSubTask){
                // Sub and sibling tasks are added relative to the last selected task. Adding a
                // subtask first expands a collapsed parent, so the new child shows when the editor
                // returns.
                if (selectedTaskList.size() > 0) {
                    ETask task = selectedTaskList.get(selectedTaskList.size()-1);
                    if (!task.getExpanded()) {
                        task.setExpanded(true);
                        mTaskDb.updateTask(task, false);
                    }
                    openTaskEditor(0, task.getListID(), null, task.getId());
                }
                return true;
            }
            else if (item.getItemId() == R.id.cmAddSibling){
                if (selectedTaskList.size() > 0) {
                    ETask task = selectedTaskList.get(selectedTaskList.size()-1);
                    openTaskEditor(0, task.getListID(), null, task.getParentID());
                }
                return true;
            }
            else if (item.getItemId() == R.id.cmCopy){
                // Replaces the paste buffer with the selection, and puts its plain-text form on
                // the system clipboard for other apps.
                sCopyTaskList.clear();
                sCopyTaskList.addAll(selectedTaskList);
                ClipboardManager clipMan = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clipData = ClipData.newPlainText("iCalText", generateFullText(selectedTaskList));
                clipMan.setPrimaryClip(clipData);

                actionMode.finish();
                actionMode = null;
                return true;
            }
            else if (item.getItemId() == R.id.cmSendTo){
                // Shares the selection as a temporary .ics file through a FileProvider content
                // URI, together with the plain text and the task id (or an array of ids). A
                // failure to write the file shows a toast, and action mode ends in either case.
                try {
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    File tempFile = new File(FileManager.createTempFile(ToDoMainActivity.this, buildIcalText(selectedTaskList), "ics"));

                    Uri uri = FileProvider.getUriForFile(ToDoMainActivity.this, "com.priralor.android.essentialpim.provider", tempFile);
                    sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, generateFullText(selectedTaskList));
                    if (selectedTaskList.size() == 1){
                        sendIntent.putExtra("ETaskID", selectedTaskList.get(0).getId());
                    }
                    else{
                        long[] ids = new long[selectedTaskList.size()];
                        int i = 0;
                        for (ETask task: selectedTaskList) {
                            ids[i] = task.getId();
                            ++i;
                        }
                        sendIntent.putExtra("ETaskIDS", ids);
                    }
                    sendIntent.setType("text/plain");
                    startActivity(Intent.createChooser(sendIntent, null));
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(ToDoMainActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                }

                actionMode.finish();
                actionMode = null;
                return true;
            } else if (item.getItemId() == R.id.cmEditCategory) {
                showCategoryDialog(selectedTaskList);
                return true;
            } else if (item.getItemId() == R.id.cmEditPriority) {
                showPriorityDialog(selectedTaskList);
                return true;
            }
            else if (item.getItemId() == R.id.cmEditTag) {
                showTagDialog(selectedTaskList);
                return true;
            }
            return false;
        }

        // Clears the current page's selection, forgets the action mode and resets the complete
        // button to "mark completed".
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            MultipleSelection adapter;
            if(mViewPager.getAdapter() instanceof TasksPagerAdapter2) {
                adapter = (DueDateAdapter)((RecyclerView) ((TasksPagerAdapter2) mViewPager.getAdapter()).mFragmentList.get(mViewPager.getCurrentItem())
                        .getView().findViewById(R.id.rvTasks)).getAdapter();
            } else {
                adapter = ((TasksPagerAdapter)mViewPager.getAdapter()).treeViewAdapters.get(mViewPager.getCurrentItem());
            }
            adapter.selectNone();
            actionMode = null;
            markCompleted = true;
        }
    };

    /**
     * Non-null while the selection action mode is open; several handlers finish it and set it back
     * to null.
     */
    private ActionMode actionMode;
    private ProManager proManager;
    private DrawerLayout mDrawerLayout;
    private Toolbar mToolbar;
    protected GoogleApiClient mGoogleApiClient;
    private boolean hideCompleted;
    /**
     * Set when a content change was deferred; onResume reloads and updateActivity clears it. Also
     * carried through RetainedState.
     */
    private boolean pendingRefresh;

    private BroadcastReceiver contentChangedReceiver;

    /**
     * Lists as last loaded. updateActivity replaces it when the database differs, and page indexes
     * in the tree view map into it.
     */
    private ArrayList<EList> mTreeLists;
    /**
     * List whose tab was long-pressed, set in onCreateContextMenu and cleared after a task menu
     * pick; a non-null value marks the next null-info item as a list action.
     */
    private EList contextList;
    private DBTasksHelper mTaskDb;
    public NavigationDrawerFragment mNavigationDrawerFragment;

    private Handler searchHandler;

    private TabLayout mTabLayout;
    private ViewPager mViewPager;
    private SmoothProgressBar progressBar;

    private TagRepository tagRepository;

    /**
     * Injected by Hilt during super.onCreate; used to build the attachment sync manager.
     */
    @Inject
    public EpimDB epimDB;

    /**
     * Keeps the UI in step with the visible page. In the due-date view the fragment is marked
     * visible and resumed by hand; in the tree view the action mode title is rebuilt from that
     * page's selection.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            if(mViewPager.getAdapter() instanceof TasksPagerAdapter2) {
                Fragment f = ((TasksPagerAdapter2) mViewPager.getAdapter()).mFragmentList.get(position);
                if (f != null) {
                    f.setUserVisibleHint(true);
                    f.onResume();
                }
            } else {
                onSelectChange(((TasksPagerAdapter)mViewPager.getAdapter()).getSelectedTask(position),
                        ((TasksPagerAdapter)mViewPager.getAdapter()).getTask(position));
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * Drives cloud sync: cloudSync calls refresh, and the isRefreshing observer set up in onCreate
     * shows progress and starts attachment sync.
     */
    private TodoViewModel viewModel;
}
