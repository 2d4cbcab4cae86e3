/*
 * Shows every calendar event, to-do task, note, contact and password that matches the tag query
 * from the launching intent, all in one RecyclerView through TagSearchAdapter, and lets the user
 * act on a multi-selection from a contextual action bar. loadSearchResults asks each module's
 * database helper for matches and feeds them to the adapter. The adapter reports selection changes
 * to onSelectChange, which starts or finishes the action mode; its callback picks a menu for the
 * selected type and hands off to the share, delete, completion, category, priority and tag
 * handlers. Deletions take rows out of the adapter first and write to the databases only when the
 * undo snackbar closes without its action; they then broadcast content-change intents, refresh
 * widgets and notify the reminder receiver. Most handlers finish the shared actionMode field and
 * set it to null when they are done.
 */
package com.priralor.android.essentialpim.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.collection.LongSparseArray;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.priralor.android.calendar.activities.CalendarMainActivity;
import com.priralor.android.calendar.database.DBCalendarHelper;
import com.priralor.android.calendar.dialogs.DeleteTaskFromSeriesDialog;
import com.priralor.android.calendar.models.EEvent;
import com.priralor.android.calendar.models.EEventReminder;
import com.priralor.android.calendar.models.PlaceReminder;
import com.priralor.android.contacts.database.DBContactsHelper;
import com.priralor.android.contacts.database.repository.EPIMAccountRepository;
import com.priralor.android.contacts.models.Contact;
import com.priralor.android.essentialpim.EPIMBaseObject;
import com.priralor.android.essentialpim.EPIMGlobalObject;
import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.SQLiteRepository;
import com.priralor.android.essentialpim.adapters.TagSearchAdapter;
import com.priralor.android.essentialpim.database.DBEpimHelper;
import com.priralor.android.essentialpim.database.repository.TagRepository;
import com.priralor.android.essentialpim.dialogs.CategoryDialogFragment;
import com.priralor.android.essentialpim.dialogs.InputPasswordDialog;
import com.priralor.android.essentialpim.dialogs.PriorityDialogFragment;
import com.priralor.android.essentialpim.dialogs.TagDialogFragment;
import com.priralor.android.essentialpim.dialogs.TagDialogFragmentMultiChoice;
import com.priralor.android.essentialpim.managers.FileManager;
import com.priralor.android.essentialpim.managers.ThemeManager;
import com.priralor.android.essentialpim.managers.WidgetsManager;
import com.priralor.android.essentialpim.models.Category;
import com.priralor.android.essentialpim.models.Priority;
import com.priralor.android.essentialpim.models.Tag;
import com.priralor.android.essentialpim.models.TagRef;
import com.priralor.android.essentialpim.receivers.ReminderReceiver;
import com.priralor.android.essentialpim.services.GeofenceService;
import com.priralor.android.essentialpim.specifications.TagByValue;
import com.priralor.android.notes.database.DBNotesHelper;
import com.priralor.android.notes.database.repository.NoteRepository;
import com.priralor.android.notes.models.Note;
import com.priralor.android.notes.models.Sheet;
import com.priralor.android.notes.specifications.SheetByNoteId;
import com.priralor.android.passwords.database.DBPassHelper;
import com.priralor.android.passwords.database.repository.PasswordRootRepository;
import com.priralor.android.passwords.fragments.PassPreferenceFragment;
import com.priralor.android.passwords.managers.MasterPasswordManager;
import com.priralor.android.passwords.models.Password;
import com.priralor.android.todo.database.DBTasksHelper;
import com.priralor.android.todo.fragments.ToDoPreferenceFragment;
import com.priralor.android.todo.models.ETask;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Besides the adapter's selection listener, implements the category, priority and tag dialog
 * listeners. Dialogs opened from the action mode therefore call back here, and the choice is
 * applied to whatever adapter.getSelected2() holds at that moment.
 */
public class TagSearchActivity extends EpimActivity implements TagSearchAdapter.OnSelectionChangeListener<EPIMBaseObject>,
        CategoryDialogFragment.CategoryDialogFragmentListener, PriorityDialogFragment.PriorityDialogFragmentListener,
        TagDialogFragment.TagDialogFragmentListener, TagDialogFragmentMultiChoice.TagDialogMultiChoiceFragmentListener {

    //UI
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private TagSearchAdapter adapter;
    /**
     * Tag text read from the "query" intent extra; it is used as the screen title and as the
     * search argument for all five modules in loadSearchResults.
     */
    private String query;
    /**
     * Results of the last load for each module. onCategorySelected and onPrioritySelected also
     * walk events to update in-memory occurrences that share a series parent with a selected one.
     */
    private List<EEvent> events;
    private List<ETask> tasks;
    private List<Note> notes;
    private List<Contact> contacts;
    private List<Password> passwords;

    //ActionBar
    private ActionMode actionMode;
    private Toolbar toolbar;

    //DB
    private NoteRepository noteRepository;
    /**
     * Contacts are deleted through this repository. onCreate binds it to the first account of the
     * app's account type when one exists.
     */
    private EPIMAccountRepository accountRepository;
    private PasswordRootRepository passwordRootRepository;

    /**
     * Completion checkbox handler given to the adapter, which must store the row's ETask as the
     * checkbox tag. It restyles the subject and saves completion for the task and its children. A
     * completed recurring task spawns its next occurrence and stops being recurring. Geofences are
     * removed on completion and added back on un-completion, and the reminder receiver is notified
     * when the task or its children have reminders.
     */
    private final CompoundButton.OnCheckedChangeListener completionListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The subject TextView is found through the checkbox's parent, so the row layout has
            // to keep the checkbox and R.id.tv_task_item_subject in the same LinearLayout.
            LinearLayout linearLayout = (LinearLayout) buttonView.getParent();
            ETask task = (ETask)buttonView.getTag();
            TextView taskNameTextView = linearLayout.findViewById(R.id.tv_task_item_subject);
            //update interface
            if(task.getSubject().length() > 0) {
                if (isChecked) {
                    SpannableString sText = new SpannableString(task.getSubject());
                    sText.setSpan(new StrikethroughSpan(), 0, sText.length(), 0);
                    taskNameTextView.setText(sText);
                    taskNameTextView.setTextColor(getResources().getColor(android.R.color.darker_gray));
                } else {
                    // The normal text colour comes from a theme attribute given as a raw id. Black
                    // is the fallback if the theme does not define it, and the TypedArray is
                    // recycled straight after the read.
                    int[] attrs = {2130968615};
                    TypedArray ta = getTheme().obtainStyledAttributes(attrs);
                    int textColor = ta.getColor(0, Color.BLACK);
                    ta.recycle();

                    taskNameTextView.setText(task.getSubject());
                    taskNameTextView.setTextColor(textColor);
                }
            }
            //update db
            DBTasksHelper dbTasksHelper = DBTasksHelper.getInstance(TagSearchActivity.this);
            // The model is updated before the database call so that the isCompleted() check below
            // sees the new state.
            task.setCompleted(isChecked);
            dbTasksHelper.changeCompletionTaskWithChildren(task.getId(), isChecked);

            //create next task if recurring
            if(task.isCompleted()){
                removeGeofences(task.getPlaceReminder());
                // A recurrence type other than 0 counts as recurring here.
                boolean recurring = task.getRecurrence().getType() != 0;
                if(recurring){
                    // The next occurrence is created while this task still carries its recurrence.
                    // Only then is the type set to 0 and saved, so the completed task stays behind
                    // as a plain, non-recurring one.
                    dbTasksHelper.createNextTaskFromSeries(task);
                    task.getRecurrence().setType(0);
                    dbTasksHelper.updateTask(task, true);
                }

                // Widgets are refreshed only when a recurrence spawned a new task or when the
                // to-do preference deletes completed tasks at once.
                if(recurring || ToDoPreferenceFragment.deleteCompletedRightNow(getApplicationContext())){
                    WidgetsManager.updateToDoWidgets(getApplicationContext());
                    WidgetsManager.updateCalendarWidgets(getApplicationContext());
                }
            } else {
                addGeofences(task.getPlaceReminder());
            }

            //update reminder
            if(dbTasksHelper.existingTaskOrChildrenReminder(task.getId())) {
                sendReminderUpdate();
            }
        }
    };

    /**
     * Flag passed as the target state by the "completed" action. It flips after each use, so
     * repeated taps alternate: the first sets true, the next false. onDestroyActionMode sets it
     * back to true.
     */
    private boolean completeToggle = true;

    /**
     * Registered in onStart for screen-on and screen-off broadcasts.
     */
    private BroadcastReceiver screenReceiver = new ScreenReceiver();
        /**
         * On screen-off with a lock timeout of 0 it resets MasterPasswordManager, so the next
         * password action asks for the master password again. After handling any broadcast it
         * unregisters itself, so only the first screen event after each onStart is seen.
         * IllegalArgumentException is swallowed in case it is already unregistered.
         */
        public class ScreenReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Objects.equals(intent.getAction(), Intent.ACTION_SCREEN_OFF)) {
                    if (PassPreferenceFragment.getLockTimeout(context) == 0) {
                        MasterPasswordManager.reset();
                    }
                } else if (Objects.equals(intent.getAction(), Intent.ACTION_SCREEN_ON)) {

                }
                try {
                    unregisterReceiver(screenReceiver);
                } catch (IllegalArgumentException e){
                    //just ignore
                }
            }
        }

    /**
     * Builds and drives the contextual action bar for the current selection. Every selected row
     * has one type, reported by adapter.getSelectType().
     */
    private ActionMode.Callback actionModeCallback =  new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            // The menu resource depends on the selection type. Items in that shared menu that do
            // not apply on this screen are hidden right after inflation.
            int columnSelectType = adapter.getSelectType();
            if(columnSelectType == TagSearchAdapter.EVENT_TYPE) {
                inflater.inflate(R.menu.contextmenu_event, menu);
                MenuItem copyPasswordMenuItem = menu.findItem(R.id.mi_copy_password);
                copyPasswordMenuItem.setVisible(false);
            } else if(columnSelectType == TagSearchAdapter.TASK_TYPE) {
                inflater.inflate(R.menu.contextmenu_task, menu);
                MenuItem rescheduleMenuItem = menu.findItem(R.id.mi_reschedule);
                rescheduleMenuItem.setVisible(false);
                MenuItem postponeMenuItem = menu.findItem(R.id.mi_postpone);
                postponeMenuItem.setVisible(false);
                MenuItem taskPostponeMenuItem = menu.findItem(R.id.mi_task_postpone);
                taskPostponeMenuItem.setVisible(false);
                MenuItem copyPasswordMenuItem = menu.findItem(R.id.mi_copy_password);
                copyPasswordMenuItem.setVisible(false);
            } else if(columnSelectType == TagSearchAdapter.NOTE_TYPE) {
                inflater.inflate(R.menu.contextmenu_note, menu);
                MenuItem postponeMenuItem = menu.findItem(R.id.mi_postpone);
                postponeMenuItem.setVisible(false);
                MenuItem taskPostponeMenuItem = menu.findItem(R.id.mi_task_postpone);
                taskPostponeMenuItem.setVisible(false);
                MenuItem sendMmsMenuItem = menu.findItem(R.id.mi_multimedia_sending);
                sendMmsMenuItem.setVisible(false);
                MenuItem copyPasswordMenuItem = menu.findItem(R.id.mi_copy_password);
                copyPasswordMenuItem.setVisible(false);
            } else if(columnSelectType == TagSearchAdapter.CONTACT_TYPE) {
                inflater.inflate(R.menu.contextmenu_contact, menu);
                MenuItem copyMenuItem = menu.findItem(R.id.mi_copy);
                copyMenuItem.setVisible(false);
                MenuItem copyPasswordMenuItem = menu.findItem(R.id.mi_copy_password);
                copyPasswordMenuItem.setVisible(false);
            }
            // Checked with a separate if rather than else-if; the password menu is inflated only
            // when the type equals PASSWORD_TYPE.
            if(columnSelectType == TagSearchAdapter.PASSWORD_TYPE) {
                inflater.inflate(R.menu.contextmenu_password, menu);
                MenuItem copyMenuItem = menu.findItem(R.id.mi_copy);
                copyMenuItem.setVisible(false);
                MenuItem mGEOFencingMenuItem = menu.findItem(R.id.mi_geofencing_add);
                mGEOFencingMenuItem.setVisible(false);
            }
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework that the menu was not changed after creation.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Select all and select none work the same for every type, so they are handled before
            // the per-type dispatch.
            if (item.getItemId() == R.id.mi_select_all) {
                adapter.selectAll();
                return true;
            } else if (item.getItemId() == R.id.mi_select_none) {
                adapter.selectNone();
                return true;
            } else {
                int columnType = adapter.getSelectType();
                if(columnType == TagSearchAdapter.EVENT_TYPE) {
                    final List<EEvent> events = adapter.getSelected2();
                    if (item.getItemId() == R.id.mi_completed) {
                        // Applies the current toggle value and then flips it, so a second tap
                        // undoes the first.
                        toggleEventsCompletion(events, completeToggle);
                        completeToggle = !completeToggle;
                        return true;
                    } else if (item.getItemId() == R.id.task_menu_delete) {
                        deleteEvents(events);
                        return true;
                    } else if (item.getItemId() == R.id.mi_share) {
                        // Builds one iCalendar document with CRLF line endings and one VEVENT
                        // block per selected event, each carrying its reminders. The text goes to
                        // a temporary .ics file, which is exposed through the app's FileProvider
                        // authority so the receiving app can read it, and is offered through a
                        // chooser. An IOException shows its message in a toast; the action mode is
                        // finished in both cases.
                        try {
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);

                            StringBuilder sb = new StringBuilder();
                            sb.append("BEGIN:VCALENDAR\r\n");
                            sb.append("PRODID:-//Priralor//Android EssentialPIM//EN\r\n");
                            sb.append("VERSION:2.0\r\n");
                            sb.append("METHOD:PUBLISH\r\n");
                            for (EEvent event : events) {
                                sb.append("BEGIN:VEVENT\r\n");
                                sb.append(event.toIcal(TagSearchActivity.this));
                                if (event.getReminder().size() > 0) {
                                    List<EEventReminder> reminders = event.getReminder();
                                    for (EEventReminder reminder : reminders) {
                                        sb.append(reminder.toIcal(TagSearchActivity.this, event));
                                    }
                                }
                                sb.append("END:VEVENT\r\n");
                            }
                            sb.append("END:VCALENDAR\r\n");

                            String path = FileManager.createTempFile(TagSearchActivity.this, sb.toString(), "ics");

                            File file = new File(path);
                            Uri fileUri = FileProvider.getUriForFile(TagSearchActivity.this,
                                    "com.priralor.android.essentialpim.provider",
                                    file);
                            shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                            shareIntent.setType("text/plain");
                            startActivity(Intent.createChooser(shareIntent, null));

                        } catch (IOException e) {
                            e.printStackTrace();
                            Toast.makeText(TagSearchActivity.this, e.getMessage(),
                                    Toast.LENGTH_SHORT).show();
                        }
                        actionMode.finish();
                        actionMode = null;
                        return true;
                    } else if (item.getItemId() == R.id.mi_copy_category) {
                        showEventCategoryDialog(events);
                        return true;
                    } else if (item.getItemId() == R.id.mi_copy_priority) {
                        showEventPriorityDialog(events);
                        return true;
                    } else if (item.getItemId() == R.id.mi_tag_select) {
                        showTagDialog(events);
                        return true;
                    }
                } else if(columnType == TagSearchAdapter.TASK_TYPE) {
                    final List<ETask> tasks = adapter.getSelected2();
                    if (item.getItemId() == R.id.mi_completed) {
                        toggleTasksCompletion(tasks, completeToggle);
                        completeToggle = !completeToggle;
                        return true;
                    } else if (item.getItemId() == R.id.task_menu_delete) {
                        // The action mode is finished at once; undo is offered by the snackbar
                        // that deleteTasksWithUndo shows.
                        deleteTasksWithUndo(tasks);
                        actionMode.finish();
                        actionMode = null;
                        return true;
                    } else if(item.getItemId() == R.id.mi_share) {
                        try {
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);

                            StringBuilder sb = new StringBuilder();
                            sb.append("BEGIN:VCALENDAR\r\n");
                            sb.append("PRODID:-//Priralor//Android EssentialPIM//EN\r\n");
                            sb.append("VERSION:2.0\r\n");
                            sb.append("METHOD:PUBLISH\r\n");
                            // Same export as for events, but each task becomes a VTODO block and
                            // its reminder times are written through task.reminderToIcal.
                            for (ETask task : tasks) {
                                sb.append("BEGIN:VTODO\r\n");
                                sb.append(task.toIcal(TagSearchActivity.this));
                                if (task.getRemindersTime().size() > 0) {
                                    List<GregorianCalendar> reminders = task.getRemindersTime();
                                    for (GregorianCalendar reminder : reminders) {
                                        sb.append(task.reminderToIcal(TagSearchActivity.this, task, reminder));
                                    }
                                }
                                sb.append("END:VTODO\r\n");
                            }
                            sb.append("END:VCALENDAR\r\n");

                            String path = FileManager.createTempFile(TagSearchActivity.this, sb.toString(), "ics");

                            File file = new File(path);
                            Uri fileUri = FileProvider.getUriForFile(TagSearchActivity.this,
                                    "com.priralor.android.essentialpim.provider",
                                    file);
                            shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                            shareIntent.setType("text/plain");
                            startActivity(Intent.createChooser(shareIntent, null));

                        } catch (IOException e) {
                            e.printStackTrace();
                            Toast.makeText(TagSearchActivity.this, e.getMessage(),
                                    Toast.LENGTH_SHORT).show();
                        }
                        actionMode.finish();
                        actionMode = null;
                        return true;
                    } else if (item.getItemId() == R.id.mi_copy_category) {
                        showTaskCategoryDialog(tasks);
                        return true;
                    } else if (item.getItemId() == R.id.mi_copy_priority) {
                        showTaskPriorityDialog(tasks);
                        return true;
                    } else if (item.getItemId() == R.id.mi_tag_select) {
                        showTagDialog(tasks);
                        return true;
                    }
                } else if(columnType == TagSearchAdapter.NOTE_TYPE) {
                    // Notes support only delete, share and tag edits here. Other menu ids fall
                    // through to return false.
                    final List<Note> notes = adapter.getSelected2();
                    if (item.getItemId() == R.id.task_menu_delete) {
                        deleteNotesWithUndo(notes);
                        actionMode.finish();
                        actionMode = null;
                        return true;
                    } else if (item.getItemId() == R.id.mi_share) {
                        shareNotes(notes);
                        actionMode.finish();
                        actionMode = null;
                        return true;
                    } else if(item.getItemId() == R.id.mi_tag_select) {
                        showTagDialog(notes);
                        return true;
                    }
                } else if(columnType == TagSearchAdapter.CONTACT_TYPE) {
                    final List<Contact> contacts = adapter.getSelected2();
                    if (item.getItemId() == R.id.task_menu_delete) {
                        deleteContactsWithUndo(contacts);
                        actionMode.finish();
                        actionMode = null;
                        return true;
                    } else if(item.getItemId() == R.id.mi_tag_select) {
                        showTagDialog(contacts);
                        return true;
                    }
                } else if(columnType == TagSearchAdapter.PASSWORD_TYPE) {
                    final List<Password> passwords = adapter.getSelected2();
                    try {
                        // Any exception from the password flow is shown as a long toast and the
                        // method falls through to return false. Without an exception the item
                        // counts as handled even when the master-password dialog is still open.
                        processPasswordAction(item, passwords);
                        return true;
                    } catch (Exception e) {
                        Toast.makeText(TagSearchActivity.this.getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            }

            // Reached for item ids the selected type does not handle.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clears the selection and resets the shared state, so the next action mode starts
            // with no stale reference and with "complete" as the first toggle.
            adapter.selectNone();
            actionMode = null;
            completeToggle = true;
        }
    };

    /**
     * Runs a password menu action, first asking for the master password when MasterPasswordManager
     * reports that the lock time has passed. The dialog's callback goes to verifyMasterPassword,
     * which runs the action only on success. Security or encoding exceptions from getInstance are
     * printed and the action is dropped.
     */
    private void processPasswordAction(final MenuItem item, final List<Password> passwords) {
        try {
            final MasterPasswordManager passwordManager = MasterPasswordManager.getInstance(this);

            if (passwordManager.isLockTime()) {
                final InputPasswordDialog authDialog = new InputPasswordDialog(this, null);
                authDialog.setTitle(getString(R.string.master_password_auth));
                authDialog.setOnSetPasswordListener((pass) -> verifyMasterPassword(passwordManager, authDialog, item, passwords, pass));
                authDialog.show();

            } else {
                handlePasswordAction(item, passwords, passwordManager);
            }
        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * The text is also used as the clip label. A toast confirms the copy.
     */
    private void copyToClipboard(String text) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(text, text);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(this, R.string.note_menu_copied_to_clipboard, Toast.LENGTH_SHORT).show();
    }

    /**
     * Starts the per-series dialog chain at the first series in eventsBySeries.
     */
    private DeleteTaskFromSeriesDialog buildSeriesDeleteDialogFirst(final LongSparseArray<List<EEvent>> eventsBySeries, final List<EEvent> singleTasks){
        return buildSeriesDeleteDialog(0, eventsBySeries, singleTasks);
    }

    /**
     * Builds the confirmation dialog for the series at position id, indexing eventsBySeries
     * through keyAt. Confirming removes that series' selected occurrences, and the single events
     * if any, from the adapter and shows an undo snackbar. Database deletion waits until the
     * snackbar closes without undo. Later dialogs in the chain get singleTasks as null, so single
     * events are handled once, by the first dialog.
     */
    private DeleteTaskFromSeriesDialog buildSeriesDeleteDialog(final int id, final LongSparseArray<List<EEvent>> eventsBySeries, final List<EEvent> singleTasks){
        DeleteTaskFromSeriesDialog builder = new DeleteTaskFromSeriesDialog(this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                long deletedCount = 0;
                final List<EEvent> recurTasks = eventsBySeries.get(eventsBySeries.keyAt(id));
                for(EEvent task: recurTasks){
                    adapter.remove(task);
                    deletedCount++;
                }
                if(singleTasks != null && singleTasks.size() > 0) {
                    for(EEvent task : singleTasks){
                        adapter.remove(task);
                        deletedCount++;
                    }
                }
                final Context applicationContext = getApplicationContext();
                // The chosen option is read once into a final local so the snackbar callback can
                // use it after the dialog is gone.
                final int checkedPosition = ((DeleteTaskFromSeriesDialog) dialog).getCheckedItemPosition();
                Snackbar.make(findViewById(R.id.tag_root_layout), getString(R.string.delete_mssg,
                        String.valueOf(deletedCount)), Snackbar.LENGTH_LONG)
                        .setAction(R.string.undo, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                adapter.addAll(recurTasks);
                                if (singleTasks != null && singleTasks.size() > 0) {
                                    adapter.addAll(singleTasks);
                                }
                            }
                        }).addCallback(new Snackbar.Callback() {
                    @Override
                    public void onDismissed(Snackbar snackbar, int event) {
                        super.onDismissed(snackbar, event);
                        if (event != DISMISS_EVENT_ACTION) {
                            // The extra slot leaves room for the marker or parent id appended
                            // below.
                            final List<Long> recurTaskIds = new ArrayList<>(recurTasks.size() + 1);
                            for (EEvent task : recurTasks) {
                                recurTaskIds.add(task.getId());
                            }
                            final List<Long> singleTasksIds = new ArrayList<>();
                            if (singleTasks != null && singleTasks.size() > 0) {
                                DBTasksHelper dbTasks = DBTasksHelper.getInstance(applicationContext);
                                for (EEvent task : singleTasks) {
                                    // Events that mirror to-do tasks are deleted through
                                    // DBTasksHelper by their to-do id, children included, and
                                    // their geofences are removed. Other single events are
                                    // collected by id for the calendar pass below.
                                    if (!task.isToDo()) {
                                        singleTasksIds.add(task.getId());
                                    } else {
                                        ETask t = dbTasks.getTask(task.getToDoId());
                                        if (t != null) {
                                            dbTasks.deleteTaskWithChildren(task.getToDoId(), false);
                                            CalendarMainActivity.removeGeofences(t.getPlaceReminder(), applicationContext);
                                        }
                                    }
                                }
                            }

                            // The option reshapes the id list. DELETE_APPOINTMENT appends -1,
                            // which the loop skips through its taskId > 0 check. DELETE_SERIES
                            // replaces the list with the parent id for one deleteSeries call.
                            // DELETE_FUTURE_APPOINTMENT appends the parent id at the end; the loop
                            // leaves it out and passes it to deletePartOfSeries.
                            if (((DeleteTaskFromSeriesDialog) dialog).getCheckedItemPosition()
                                    == DeleteTaskFromSeriesDialog.DELETE_APPOINTMENT) {
                                recurTaskIds.add(-1l);
                            } else if (((DeleteTaskFromSeriesDialog) dialog).getCheckedItemPosition()
                                    == DeleteTaskFromSeriesDialog.DELETE_SERIES) {
                                recurTaskIds.clear();
                                recurTaskIds.add(recurTasks.get(0).getParentId());
                            } else if (((DeleteTaskFromSeriesDialog) dialog).getCheckedItemPosition()
                                    == DeleteTaskFromSeriesDialog.DELETE_FUTURE_APPOINTMENT) {
                                recurTaskIds.add(recurTasks.get(0).getParentId());
                            }

                            DBCalendarHelper calendarDbHelper = DBCalendarHelper.getInstance(applicationContext);
                            // get calendar preferences
                            SharedPreferences calendarPrefs = applicationContext.getSharedPreferences(
                                    "calendar_preference", Context.MODE_PRIVATE);
                            String calendarAccount = calendarPrefs.getString("cl_pref_key_account", null);
                            // Remote deletion starts enabled only when no calendar account is set
                            // in the calendar preferences. Per-item checks below can switch it on,
                            // and nothing in these loops switches it back off, so it stays on for
                            // the items that follow.
                            boolean deleteRemote = !(calendarAccount != null && calendarAccount.length() > 0);
                            // Example for future deletion: occurrences 40 and 25 of parent 7 give
                            // the list [40, 25, 7]. itemCount drops to 2 so the parent id is not
                            // treated as an occurrence; the inner scan then finds 25 as the
                            // earliest, and deletePartOfSeries(7, 25, ...) runs once.
                            int itemCount = recurTaskIds.size();
                            if (checkedPosition == DeleteTaskFromSeriesDialog.DELETE_FUTURE_APPOINTMENT) {
                                itemCount--;
                            }
                            for (int i = 0; i < itemCount; i++) {
                                Long taskId = recurTaskIds.get(i);
                                if (taskId != null && taskId > 0) {
                                    EEvent task = calendarDbHelper.getTask(taskId, false);
                                    if (checkedPosition == DeleteTaskFromSeriesDialog.DELETE_APPOINTMENT) {
                                        // && binds tighter than ||, so remote deletion is switched
                                        // on when the event is missing, or when it is neither an
                                        // occurrence of a series nor from Google.
                                        if (task == null || task.getRepeating() != EEvent.TASK_FROM_REPEATING && !task.fromGoogle()) {
                                            deleteRemote = true;
                                        }
                                        calendarDbHelper.deleteTask(task, deleteRemote);
                                    } else if (checkedPosition == DeleteTaskFromSeriesDialog.DELETE_SERIES) {
                                        if (task != null && !task.fromGoogle()) {
                                            deleteRemote = true;
                                        }
                                        calendarDbHelper.deleteSeries(taskId, deleteRemote);
                                    } else if (checkedPosition == DeleteTaskFromSeriesDialog.DELETE_FUTURE_APPOINTMENT) {
                                        // delete only from the earliest selected occurrence
                                        boolean last = true;
                                        for (int j = 0; j < itemCount; j++) {
                                            // Both sides unbox to long. Any smaller selected id
                                            // means this occurrence is not the earliest, so it is
                                            // skipped; only the earliest one triggers the
                                            // partial-series deletion.
                                            if (recurTaskIds.get(j) < taskId) {
                                                last = false;
                                                break;
                                            }
                                        }
                                        if (last) {
                                            if (task != null && !task.fromGoogle()) {
                                                deleteRemote = true;
                                            }
                                            calendarDbHelper.deletePartOfSeries(recurTaskIds.get(recurTaskIds.size() - 1), taskId, deleteRemote);
                                        }
                                    }
                                    if (task != null) {
                                        CalendarMainActivity.removeGeofences(task.getPlaceReminder(), applicationContext);
                                    }
                                }
                            }

                            for (Long taskId : singleTasksIds) {
                                final EEvent task = calendarDbHelper.getTask(taskId, false);
                                if (task == null || task.getRepeating() != EEvent.TASK_FROM_REPEATING && !task.fromGoogle()) {
                                    deleteRemote = true;
                                }
                                calendarDbHelper.deleteTask(task, deleteRemote);
                            }

                            // After the database changes: other screens are told that tagged
                            // content changed, calendar widgets refresh and reminders are
                            // rescheduled.
                            TagSearchActivity.this.sendBroadcast(new Intent("tags_content_changed"));
                            WidgetsManager.updateCalendarWidgets(TagSearchActivity.this);

                            sendReminderUpdate();
                        }
                    }
                }).setDuration(5000).show();
            }
        });
        // While more series remain, dismissing this dialog builds and shows the dialog for the
        // next series. This also lets each dialog in the chain set up the one after it.
        if(id < eventsBySeries.size() - 1){
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    buildSeriesDeleteDialog(id + 1, eventsBySeries, null).show();
                }
            });
        }
        // The title names the series by the subject of its first selected occurrence.
        builder.setTitle(getString(R.string.dlg_delete_repeating_event_title) + " '" + eventsBySeries.get(eventsBySeries.keyAt(id)).get(0).getSubject() + "'");
        return builder;
    }

    /**
     * The selection is copied first, so the rows that get removed, restored and finally deleted
     * are fixed even if the adapter's selection list changes. The rows leave the adapter at once.
     * Undo adds them back, and any other dismissal deletes them through accountRepository and
     * broadcasts a tag change.
     */
    private void deleteContactsWithUndo(final List<Contact> contacts) {
        final List<Contact> recurTasks = new ArrayList<>(contacts);
        for (Contact contact : recurTasks) {
            adapter.remove(contact);
        }
        Snackbar.make(findViewById(R.id.tag_root_layout), getString(R.string.delete_mssg,
            String.valueOf(contacts.size())), Snackbar.LENGTH_LONG)
                .setAction(R.string.undo, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        restoreContacts(recurTasks, v);
                    }
                }).addCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar snackbar, int event) {
                super.onDismissed(snackbar, event);
                // DISMISS_EVENT_ACTION means undo was pressed. A timeout, a swipe or being
                // replaced by another snackbar all commit the deletion.
                if (event != DISMISS_EVENT_ACTION) {
                    for (Contact task : recurTasks) {
                        accountRepository.delete(task, false);
                    }
                    TagSearchActivity.this.sendBroadcast(new Intent("tags_content_changed"));
                }
            }
        }).setDuration(5000).show();
    }

    private void restoreContacts(List<Contact> contacts, View v) {
        adapter.addAll(contacts);
    }

    /**
     * Same undo pattern as for contacts. On commit each note is deleted through NoteRepository,
     * the notes and tags broadcasts are sent and the note widgets are refreshed.
     */
    private void deleteNotesWithUndo(final List<Note> notes) {
        final List<Note> recurTasks = new ArrayList<>(notes);
        for (Note task : recurTasks) {
            adapter.remove(task);
        }
        Snackbar.make(findViewById(R.id.tag_root_layout), getString(R.string.delete_mssg,
                String.valueOf(recurTasks.size())), Snackbar.LENGTH_LONG)
                .setAction(R.string.undo, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        adapter.addAll(recurTasks);
                    }
                }).addCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar snackbar, int event) {
                super.onDismissed(snackbar, event);
                if (event != DISMISS_EVENT_ACTION) {
                    for (Note task : recurTasks) {
                        noteRepository.delete(task, true, true);
                    }
                    TagSearchActivity.this.sendBroadcast(new Intent("notes_content_changed"));
                    TagSearchActivity.this.sendBroadcast(new Intent("tags_content_changed"));
                    TagSearchActivity.this.updateNoteWidgets();
                }
            }
        }).setDuration(5000).show();
    }

    /**
     * Same undo pattern. On commit the password rows are deleted by id and a tag change is
     * broadcast.
     */
    private void deletePasswordsWithUndo(final List<Password> passwords) {
        final List<Password> recurTasks = new ArrayList<>(passwords);
        for (Password task : recurTasks) {
            adapter.remove(task);
        }
        Snackbar.make(findViewById(R.id.tag_root_layout), getString(R.string.delete_mssg,
                String.valueOf(recurTasks.size())), Snackbar.LENGTH_LONG)
                .setAction(R.string.undo, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        restorePasswords(recurTasks, v);
                    }
                }).addCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar snackbar, int event) {
                super.onDismissed(snackbar, event);
                if (event != DISMISS_EVENT_ACTION) {
                    for (Password task : recurTasks) {
                        passwordRootRepository.delete(task.getId());
                    }
                    TagSearchActivity.this.sendBroadcast(new Intent("tags_content_changed"));
                }
            }
        }).setDuration(5000).show();
    }

    private void restorePasswords(List<Password> passwords, View view) {
        adapter.addAll(passwords);
    }

    /**
     * Same undo pattern for to-do tasks. On commit each task is deleted with its children, its
     * geofences are removed and reminders are refreshed. Calendar widgets are refreshed for tasks
     * shown in the calendar, then the to-do tree and tag broadcasts go out and the to-do widgets
     * are updated.
     */
    private void deleteTasksWithUndo(final List<ETask> tasks){
        final List<ETask> recurTasks = new ArrayList<>(tasks);
        for (ETask task: tasks) {
            adapter.remove(task);
        }
        Snackbar.make(findViewById(R.id.tag_root_layout), getString(R.string.delete_mssg,
                String.valueOf(recurTasks.size())), Snackbar.LENGTH_LONG)
                .setAction(R.string.undo, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        adapter.addAll(recurTasks);
                    }
                }).addCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar snackbar, int event) {
                super.onDismissed(snackbar, event);
                if (event != DISMISS_EVENT_ACTION) {
                    DBTasksHelper dbTasksHelper = DBTasksHelper.getInstance(TagSearchActivity.this);
                    for(ETask task : recurTasks) {
                        dbTasksHelper.deleteTaskWithChildren(task, false);
                        TagSearchActivity.this.removeGeofences(task.getPlaceReminder());
                        //update reminders if needed
                        TagSearchActivity.this.sendReminderUpdate();
                        if(task.getShowedInCalendar()){
                            WidgetsManager.updateCalendarWidgets(TagSearchActivity.this.getApplicationContext());
                        }
                    }

                    TagSearchActivity.this.isDestroyed();
                    TagSearchActivity.this.sendBroadcast(new Intent("todotree_content_changed"));
                    TagSearchActivity.this.sendBroadcast(new Intent("tags_content_changed"));
                    WidgetsManager.updateToDoWidgets(TagSearchActivity.this);
                    sendReminderUpdate();
                }
            }
        }).setDuration(5000).show();
    }

    /**
     * On a correct password the lock time is renewed, the manager reloads its password, the dialog
     * closes and the pending action runs. On a wrong one the dialog stays open and shows the
     * stored hint if it is not blank. A toast near the top says access was denied, and the manager
     * is reset.
     */
    private void verifyMasterPassword(MasterPasswordManager passwordManager, InputPasswordDialog authDialog, MenuItem item, List<Password> passwords, String enteredPass) {
        if (PassPreferenceFragment.checkMasterPassword(this, enteredPass)) {
            PassPreferenceFragment.updateLockTime(this);
            passwordManager.updatePassword();
            authDialog.dismiss();

            handlePasswordAction(item, passwords, passwordManager);

        } else {
            String passHint = PassPreferenceFragment.getHint(this);
            if (passHint.trim().length() > 0) {
                authDialog.setPasswordHint(getResources().getString(R.string.pass_hint) + passHint);
                authDialog.setPasswordHintVisibility(View.VISIBLE);
            }
            Toast toast = Toast.makeText(this,
                    R.string.access_not_granted, Toast.LENGTH_SHORT);
            // The toast is placed at the top centre, 100 pixels down.
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 100);
            toast.show();
            MasterPasswordManager.reset();
        }
    }

    /**
     * While the action mode is open a tap acts like a long press and toggles selection. Otherwise
     * the row's preview intent is started for a result. Items without an intent or with request
     * code 0 do nothing.
     */
    private void onItemClick(View view) {
        if (actionMode != null) {
            adapter.onLongClick(view);
        } else {
            int itemPosition = recyclerView.getChildAdapterPosition(view);
            EPIMBaseObject item = adapter.getItem(itemPosition);
            Intent previewIntent = item.getPreviewIntent(this);
            if (previewIntent != null && item.getRequestCode() != 0) {
                startActivityForResult(item.getPreviewIntent(this), item.getRequestCode());
            }
        }
    }

    /**
     * Toggles the row's selection; the adapter's selection callback then opens or updates the
     * action mode. Returns false.
     */
    private boolean onItemLongClick(View view) {
        int itemPosition = recyclerView.getChildAdapterPosition(view);
        adapter.toggleItemSelection(view, itemPosition);
        return false;
    }

    /**
     * A RESULT_OK for request codes 12, 23, 18 or 4 reloads all results from the databases, so
     * edits made in a preview show up here. Other codes only reach super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 12) {
            if (resultCode == RESULT_OK) {
                loadSearchResults();
            }
        } else if (requestCode == 23) {
            if (resultCode == RESULT_OK) {
                loadSearchResults();
            }
        } else if (requestCode == 18) {
            if (resultCode == RESULT_OK) {
                loadSearchResults();
            }
        } else if (requestCode == 4) {
            if (resultCode == RESULT_OK) {
                loadSearchResults();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The caller always gets RESULT_OK, whatever happened on this screen.
     */
    @Override
    public void finish() {
        setResult(RESULT_OK);
        super.finish();
    }

    /**
     * Two paths. For events that mirror to-dos, completionChange is ignored: the ETask gets the
     * opposite of the event's current state, a parent is re-evaluated when a child is
     * un-completed, and recurring tasks spawn their next one. Plain events already in the target
     * state are skipped. Refreshes happen once, after the loop, and only if something changed.
     */
    private void toggleEventsCompletion(List<EEvent> events, boolean completionChange) {
        DBTasksHelper dbTasks = DBTasksHelper.getInstance(this);
        DBCalendarHelper dbCalendar = DBCalendarHelper.getInstance(this);
        boolean updateReminder = false;
        for(EEvent event : events){
            if(event.isToDo()){
                ETask task = dbTasks.getTask(event.getToDoId());
                if(task != null){
                    task.setCompleted(!event.isCompleted());
                    dbTasks.changeCompletionTaskWithChildren(task.getId(), task.isCompleted());
                    if(!task.isCompleted()) {
                        dbTasks.changeCompletionParentTask(task.getParentID());
                    }

                    boolean recurring = task.getRecurrence().getType() != 0;
                    if (task.isCompleted() && recurring) {
                        dbTasks.createNextTaskFromSeries(task);
                        task.getRecurrence().setType(0);
                        dbTasks.updateTask(task, false);
                    }
                    // The geofence choice uses the event's state before the toggle: an event that
                    // was open is now completed and loses its geofences.
                    if (!event.isCompleted()) {
                        removeGeofences(task.getPlaceReminder());
                    } else {
                        addGeofences(task.getPlaceReminder());
                    }
                    updateReminder = true;
                }
            } else {
                if(event.isCompleted() == completionChange){
                    continue;
                }
                event.setCompleted(completionChange);
                // A completed occurrence of a series is turned into a left-out occurrence with
                // recurrence type 0, so it is saved as an event of its own.
                if(event.getRepeating() == EEvent.TASK_FROM_REPEATING){
                    event.setRepeating(EEvent.TASK_LEFT_OUT_FROM_REPEATING);
                    event.getRecurrence().updateType(0);
                }
                // updateTask fills this list; it is not read afterwards.
                ArrayList<Long> needUpdateId = new ArrayList<>();
                dbCalendar.updateTask(event, needUpdateId);
                if(completionChange){
                    removeGeofences(event.getPlaceReminder());
                } else {
                    addGeofences(event.getPlaceReminder());
                }

                updateReminder = true;
            }
        }
        if(updateReminder){
            sendReminderUpdate();
            adapter.notifyDataSetChanged();
            WidgetsManager.updateCalendarWidgets(this);
        }
    }

    /**
     * Only tasks whose state differs from completionChange are written. For example, with three
     * selected, one already completed and completionChange true, two tasks are updated. To-do
     * widgets and reminders refresh once, after the loop, when anything changed.
     */
    private void toggleTasksCompletion(List<ETask> tasks, boolean completionChange) {
        DBTasksHelper dbHelper = DBTasksHelper.getInstance(this);
        boolean updateReminder = false;
        for(ETask task: tasks){
            if(task.isCompleted() != completionChange){
                dbHelper.changeCompletionTaskWithChildren(task.getId(), completionChange);
                task.setCompleted(completionChange);

                if(task.isCompleted()){
                    removeGeofences(task.getPlaceReminder());
                } else {
                    addGeofences(task.getPlaceReminder());
                }

                if(task.getShowedInCalendar()){
                    WidgetsManager.updateCalendarWidgets(this.getApplicationContext());
                }
                updateReminder = true;
            }
        }
        if(updateReminder){
            sendReminderUpdate();
            adapter.notifyDataSetChanged();
            WidgetsManager.updateToDoWidgets(this);
        }
    }

    /**
     * Explicit broadcast to ReminderReceiver with the "operation" extra set to "0"; every change
     * path on this screen uses it to have reminders recomputed.
     */
    private void sendReminderUpdate() {
        Intent intentBR = new Intent(this, ReminderReceiver.class);
        intentBR.putExtra("operation", "0");
        sendBroadcast(intentBR);
    }

    /**
     * Sorts the selection into single events and series occurrences grouped by parent id. Example:
     * A single, B and C from series 7, D from series 9 gives singles [A] and series {7: [B, C], 9:
     * [D]}. The first dialog handles series 7 together with A, and dismissing it opens the dialog
     * for series 9. A selection without series goes straight to the undo snackbar.
     */
    private void deleteEvents(final List<EEvent> listTasksToDelete) {
        //sort repeat and single event
        List<EEvent> singleTasksToDelete = new ArrayList<>(listTasksToDelete.size());
        // LongSparseArray keeps its keys sorted, so the dialogs follow ascending parent id and not
        // the selection order.
        LongSparseArray<List<EEvent>> eventsBySeries = new LongSparseArray<>(listTasksToDelete.size());
        for (int i = 0; i < listTasksToDelete.size(); i++) {
            EEvent task = listTasksToDelete.get(i);
            if (task.getRepeating() != EEvent.TASK_FROM_REPEATING) {
                singleTasksToDelete.add(task);
            } else {
                if(eventsBySeries.indexOfKey(task.getParentId()) < 0){
                    eventsBySeries.append(task.getParentId(), new ArrayList<EEvent>());
                }
                eventsBySeries.get(task.getParentId()).add(task);
            }
        }

        if (listTasksToDelete.size() == 1) {
            if (singleTasksToDelete.size() == 1) {
                getDeleteDialog(singleTasksToDelete);
                actionMode.finish();
                actionMode = null;
            } else {
                // A single selected occurrence gives exactly one series, so no further dialogs
                // follow. Dismissing this one closes the action mode.
                final AlertDialog dialog = buildSeriesDeleteDialogFirst(eventsBySeries, null);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        actionMode.finish();
                        actionMode = null;
                    }
                });
                dialog.show();
            }
        } else {
            if (eventsBySeries.size() > 0) {
                final AlertDialog dialog = buildSeriesDeleteDialogFirst(eventsBySeries,
                        singleTasksToDelete);
                // This listener replaces the one that buildSeriesDeleteDialog set for the next
                // series, so the second dialog is opened here instead. From the second dialog on,
                // each dialog opens the next itself.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (eventsBySeries.size() > 1) {
                            buildSeriesDeleteDialog(1, eventsBySeries, null).show();
                        }
                        actionMode.finish();
                        actionMode = null;
                    }
                });
                dialog.show();
            } else {
                getDeleteDialog(singleTasksToDelete);
                actionMode.finish();
                actionMode = null;
            }
        }
    }

    /**
     * Shows an undo snackbar rather than a dialog. Removal from the adapter is immediate. On
     * commit, mirrored to-dos are deleted through DBTasksHelper; the other events are deleted
     * through DBCalendarHelper with the same remote-deletion rule as the series path, and ids that
     * are not positive are skipped.
     */
    public void getDeleteDialog(final List<EEvent> events) {
        final List<EEvent> recurTasks = new ArrayList<>(events);
        for (EEvent task : events) {
            adapter.remove(task);
        }
        final Context appContext = getApplicationContext();
        Snackbar.make(findViewById(R.id.tag_root_layout), getString(R.string.delete_mssg,
                String.valueOf(events.size())), Snackbar.LENGTH_LONG)
                .setAction(R.string.undo, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        adapter.addAll(recurTasks);
                    }
                }).addCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar snackbar, int event) {
                super.onDismissed(snackbar, event);
                if (event != DISMISS_EVENT_ACTION) {
                    final List<Long> singleTasksIds = new ArrayList<>(recurTasks.size());
                    DBTasksHelper dbTasks = DBTasksHelper.getInstance(appContext);
                    for (EEvent task : recurTasks) {
                        if (!task.isToDo()) {
                            singleTasksIds.add(task.getId());
                        } else {
                            ETask t = dbTasks.getTask(task.getToDoId());
                            if (t != null) {
                                dbTasks.deleteTaskWithChildren(task.getToDoId(), false);
                                CalendarMainActivity.removeGeofences(t.getPlaceReminder(), appContext);
                            }
                        }
                    }

                    if(singleTasksIds.size() > 0) {
                        DBCalendarHelper calendarDbHelper = DBCalendarHelper.getInstance(appContext);
                        // get calendar preferences
                        SharedPreferences calendarPrefs = appContext.getSharedPreferences(
                                "calendar_preference", Context.MODE_PRIVATE);
                        String calendarAccount = calendarPrefs.getString("cl_pref_key_account", null);
                        boolean deleteRemote = !(calendarAccount != null && calendarAccount.length() > 0);

                        for (int i = 0, s = singleTasksIds.size(); i < s; i++) {
                            Long taskId = singleTasksIds.get(i);
                            if (taskId != null && taskId > 0) {
                                EEvent task = calendarDbHelper.getTask(taskId, false);
                                if (task == null || task.getRepeating() != EEvent.TASK_FROM_REPEATING && !task.fromGoogle()) {
                                    deleteRemote = true;
                                }
                                calendarDbHelper.deleteTask(task, deleteRemote);
                                if (task != null) {
                                    CalendarMainActivity.removeGeofences(task.getPlaceReminder(), appContext);
                                }
                            }
                        }
                    }
                    TagSearchActivity.this.sendBroadcast(new Intent("tags_content_changed"));
                    WidgetsManager.updateCalendarWidgets(TagSearchActivity.this);
                    sendReminderUpdate();
                }
            }
        }).setDuration(5000).show();
    }

    /**
     * Opens the multi-choice tag dialog with the tags of the selection split in two. Tags on every
     * selected object come preselected; tags on only some are passed as the ignore list. Example:
     * with three notes, "work" on all three is counted 3 and is common, while "home" on one note
     * is ignored. Tags are matched by value, and the first Tag object seen for each value is kept.
     * The selection must not be empty.
     */
    private void showTagDialog(List<? extends EPIMBaseObject> objects) {
        TagDialogFragmentMultiChoice tagDialog = new TagDialogFragmentMultiChoice();
        tagDialog.setTagDialogFragmentListener(this);
        tagDialog.setTagDialogFragmentMultiChoiceListener(this);

        List<Tag> commonTagList = new ArrayList<>();
        List<Tag> ignoreTagList = new ArrayList<>();
        TagRepository tagRepository = DBEpimHelper.getInstance(this).getTagRepository();
        Map<String, Integer> tagCountMap = new HashMap<>();
        Map<String, Tag> tagBuilderMap = new HashMap<>();
        // The reference type comes from the first object and is used for all of them, which relies
        // on the selection having one type.
        int refObjectType = objects.get(0).getTagRef();
        for(int i = 0; i < objects.size(); i++) {
            List<Tag> selectedObjectTagList = tagRepository.getTagByRefObjectId(objects.get(i).getId(), refObjectType);
            for(Tag tag : selectedObjectTagList) {
                if(tagCountMap.containsKey(tag.getValue())) {
                    tagCountMap.put(tag.getValue(), tagCountMap.get(tag.getValue()) + 1);
                } else {
                    tagCountMap.put(tag.getValue(), 1);
                    tagBuilderMap.put(tag.getValue(), tag);
                }
            }
        }
        for(String tagValue : tagCountMap.keySet()) {
            if(tagCountMap.get(tagValue) == objects.size()) {
                commonTagList.add(tagBuilderMap.get(tagValue));
            } else {
                ignoreTagList.add(tagBuilderMap.get(tagValue));
            }
        }

        tagDialog.setSelectedTagList(commonTagList, ignoreTagList);
        tagDialog.show(getSupportFragmentManager(), "TagDialogFragment");
    }

    /**
     * Preselects the category shared by all the selected events, or -1 when they differ. For
     * example, categories 3, 3 and 5 give -1. A single event preselects its own category.
     */
    private void showEventCategoryDialog(List<EEvent> events) {
        CategoryDialogFragment categoryDialog = new CategoryDialogFragment();
        categoryDialog.setCategoryDialogFragmentListener(this);
        if (events.size() != 1) {
            long categoryId = events.get(0).getCategory().getId();
            for (EEvent event : events) {
                if (categoryId != event.getCategory().getId()) {
                    categoryId = -1;
                    break;
                }
            }
            categoryDialog.setSelectedItemId(categoryId);
        } else {
            categoryDialog.setSelectedItemId(events.get(0).getCategory().getId());
        }
        categoryDialog.show(getSupportFragmentManager(), "CategoryDialogFragment");
    }

    /**
     * Same preselection rule as for events, applied to to-do tasks.
     */
    private void showTaskCategoryDialog(List<ETask> tasks) {
        CategoryDialogFragment categoryDialog = new CategoryDialogFragment();
        if (tasks.size() != 1) {
            long categoryId = tasks.get(0).getCategory().getId();
            for (ETask task : tasks) {
                if (categoryId != task.getCategory().getId()) {
                    categoryId = -1;
                    break;
                }
            }
            categoryDialog.setSelectedItemId(categoryId);
        } else {
            categoryDialog.setSelectedItemId(tasks.get(0).getCategory().getId());
        }
        categoryDialog.show(getSupportFragmentManager(), "CategoryDialogFragment");
    }

    /**
     * Preselects the common priority id, or -1 for a mixed selection, the same way as the category
     * dialog.
     */
    private void showEventPriorityDialog(List<EEvent> events) {
        PriorityDialogFragment priorityDialog = new PriorityDialogFragment();
        priorityDialog.setPriorityDialogFragmentListener(this);
        if (events.size() != 1) {
            int priorityId = events.get(0).getPriority().getId();
            for (EEvent event : events) {
                if (priorityId != event.getPriority().getId()) {
                    priorityId = -1;
                    break;
                }
            }
            priorityDialog.setSelectedItemId(priorityId);
        } else {
            priorityDialog.setSelectedItemId(events.get(0).getPriority().getId());
        }
        priorityDialog.show(getSupportFragmentManager(), "PriorityDialogFragment");
    }

    /**
     * Same priority preselection as for events, applied to to-do tasks.
     */
    private void showTaskPriorityDialog(List<ETask> tasks) {
        PriorityDialogFragment priorityDialog = new PriorityDialogFragment();
        if (tasks.size() != 1) {
            int priorityId = tasks.get(0).getPriority().getId();
            for (ETask task : tasks) {
                if (priorityId != task.getPriority().getId()) {
                    priorityId = -1;
                    break;
                }
            }
            priorityDialog.setSelectedItemId(priorityId);
        } else {
            priorityDialog.setSelectedItemId(tasks.get(0).getPriority().getId());
        }
        priorityDialog.show(getSupportFragmentManager(), "PriorityDialogFragment");
    }


    /**
     * Runs a password action once access is granted. Sharing decrypts each entry's clone() result
     * and passes the decrypted list to sharePasswords; an encoding error shows a toast and nothing
     * is shared. Copy password uses only the first selected entry.
     */
    private void handlePasswordAction(final MenuItem item, final List<Password> passwords, final MasterPasswordManager passwordManager) {
        if (item.getItemId() == R.id.task_menu_delete) {
            deletePasswordsWithUndo(passwords);
        } else if (item.getItemId() == R.id.mi_share) {
            List<Password> decrypted = new ArrayList<>(passwords.size());
            try {
                for (Password password : passwords) {
                    decrypted.add(passwordManager.decryptPasswordEntry(password.clone()));
                }
                sharePasswords(decrypted);
            } catch (UnsupportedEncodingException e) {
                Toast.makeText(TagSearchActivity.this.getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
        } else if (item.getItemId() == R.id.mi_copy_password) {
            try {
                Password decrypted = passwordManager.decryptPasswordEntry(passwords.get(0).clone());
                copyToClipboard(decrypted.getPassword());
            } catch (UnsupportedEncodingException e) {
                Toast.makeText(TagSearchActivity.this.getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }else if (item.getItemId() == R.id.mi_tag_select) {
            showTagDialog(passwords);
        }
    }

    /**
     * Clears the adapter and reloads matches for query from calendar, to-do, notes, contacts and
     * passwords, in that order. The results are also kept in the fields. The boolean arguments are
     * the helpers' own search switches and are passed unchanged.
     */
    private void loadSearchResults() {
        adapter.clear();
        DBCalendarHelper calendarDB = DBCalendarHelper.getInstance(this);
        events = calendarDB.searchTasks(query, false, true, false, false, false, false, false, true);
        adapter.addEvents(events);

        DBTasksHelper tasksDB = DBTasksHelper.getInstance(this);
        tasks = tasksDB.searchTasks(query, 1, false, false, false, false, false, true, false);
        adapter.addTasks(tasks);

        DBNotesHelper notesDB = DBNotesHelper.getInstance(this);
        notes = notesDB.searchNotesByTag(query);
        adapter.addNotes(notes);

        DBContactsHelper contactsDB = DBContactsHelper.getInstance(this);
        contacts = contactsDB.searchContacts(query, false, false, false, false, false, false, false, false, true);
        adapter.addContacts(contacts);

        DBPassHelper passwordsDB = DBPassHelper.getInstance(this);
        passwords = passwordsDB.searchPasswords(query, false, false, false, false, false, true);
        adapter.addPasswords(passwords);
    }

    private void updateNoteWidgets() {
        WidgetsManager.updateNoteWidgets(getApplicationContext());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView so that the inflated
        // layout and toolbar use it.
        setTheme(ThemeManager.getNoActionBarThemeRes());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        query = getIntent().getStringExtra("query");
        setTitle(query);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        recyclerView = findViewById(R.id.list);

        // The adapter must exist before loadSearchResults runs at the end of this method.
        adapter =  new TagSearchAdapter(this, completionListener);
        adapter.setOnSelectionChangeListener(this);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        DBNotesHelper dbNotesHelper = DBNotesHelper.getInstance(this);
        noteRepository = dbNotesHelper.getNoteRepository();
        DBContactsHelper dbContactsHelper = DBContactsHelper.getInstance(this);
        accountRepository = dbContactsHelper.getEPIMAccountRepository();
        // If accounts cannot be read and a SecurityException is thrown, it is ignored, and the
        // contacts repository stays without an account.
        try {
            AccountManager accountManager = AccountManager.get(this);
            Account[] accounts = accountManager.getAccountsByType(getString(R.string.account_intent_type));
            if (accounts.length > 0) {
                accountRepository.setAccount(accounts[0]);
            }
        } catch (SecurityException e) {
        }
        DBPassHelper passHelper = DBPassHelper.getInstance(this);
        passwordRootRepository = passHelper.getPasswordRootRepository();

        loadSearchResults();
    }


    /**
     * Adapter callbacks are detached while the activity is paused; onResume puts them back.
     */
    @Override
    protected void onPause() {
        adapter.setOnClickListener(null);
        adapter.setOnLongClickListener(null);
        adapter.setOnSelectionChangeListener(null);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        adapter.setOnClickListener((view) -> onItemClick(view));
        adapter.setOnLongClickListener(view -> onItemLongClick(view));
        adapter.setOnSelectionChangeListener(this);
        // If a selection is still there when the activity comes back, the action bar is restarted
        // on the toolbar and the selection is applied again.
        if(adapter.getSelected2() != null && adapter.getSelected2().size() > 0){
            // Show the CAB
            actionMode = findViewById(R.id.toolbar).startActionMode(actionModeCallback);
            adapter.setSelected(adapter.getSelected2());
        }
    }

    /**
     * Registered on every start. The receiver unregisters itself after its first broadcast, and
     * onDestroy unregisters it again, ignoring the error if it is already gone.
     */
    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        try {
            unregisterReceiver(screenReceiver);
        } catch (IllegalArgumentException e){
            //just ignore
        }
        super.onDestroy();
    }

    /**
     * Opens the action mode for the first selection and updates its title as "selected/total", for
     * example "2/15". When nothing is left selected it finishes the mode.
     */
    @Override
    public void onSelectChange(List<EPIMBaseObject> selectedObjects, int allObjectsCount) {
        if (selectedObjects.size() > 0) {
            if (actionMode == null) {
                actionMode = toolbar.startActionMode(actionModeCallback);
            }
            actionMode.setTitle(String.format("%d/%d", selectedObjects.size(), allObjectsCount));
        } else {
            if (actionMode != null) {
                actionMode.finish();
                actionMode = null;
            }

        }
    }

    /**
     * Builds plain text from the formatted string resources, adding only the fields each entry has
     * and a blank line after each entry. It sends the text through a chooser and then closes the
     * action mode.
     */
    private void sharePasswords(List<Password> passwordList) {
        StringBuilder passwordsToShare = new StringBuilder();

        for (Password password : passwordList) {
            passwordsToShare.append(String.format(getString(R.string.share_title_mdl), password.getTitle()));

            if (password.hasUsername()) {
                passwordsToShare.append(String.format(getString(R.string.share_username_mdl), password.getUsername()));
            }

            if (password.hasPassword()) {
                passwordsToShare.append(String.format(getString(R.string.share_password_mdl), password.getPassword()));
            }

            if (password.hasUrl()) {
                passwordsToShare.append(String.format(getString(R.string.share_url_mdl), password.getUrl()));
            }

            if (password.hasNotes()) {
                passwordsToShare.append(String.format(getString(R.string.share_notes_mdl), password.getNotes()));
            }

            passwordsToShare.append("\n");
        }

        // Removes only the newline that follows the last entry. An empty list is skipped because
        // deleteCharAt(-1) would throw.
        if (passwordList.size() > 0) {
            passwordsToShare.deleteCharAt(passwordsToShare.length() - 1);
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, passwordsToShare.toString());
        startActivity(Intent.createChooser(shareIntent, null));

        if (actionMode != null) {
            actionMode.finish();
        }
        actionMode = null;
    }

    /**
     * Writes each note's title, then the title and plain text of each of its sheets, with two
     * newlines between notes. The final two newlines are removed when there is at least one note.
     * The caller closes the action mode.
     */
    private void shareNotes(List<Note> noteList) {
        SQLiteRepository<Sheet> sheetRepository = DBNotesHelper.getInstance(this).getSheetRepository();
        StringBuilder notesToShare = new StringBuilder();
        for (Note note : noteList) {
            List<Sheet> sheetList = sheetRepository.get(new SheetByNoteId(note.getId()));
            notesToShare.append(String.format(getString(R.string.share_note_title_mdl), note.getPlainTitle()));
            //sheets
            for (Sheet sheet : sheetList) {
                notesToShare.append(String.format(getString(R.string.share_sheet_title_mdl), sheet.getTitle()));
                notesToShare.append(String.format(getString(R.string.share_body_mdl), sheet.getPlainText()));
            }

            notesToShare.append("\n\n");
        }
        if (noteList.size() > 0) {
            notesToShare.deleteCharAt(notesToShare.length() - 1);
            notesToShare.deleteCharAt(notesToShare.length() - 1);
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, notesToShare.toString());
        startActivity(Intent.createChooser(shareIntent, null));
    }

    /**
     * Applies the chosen category to the current selection. For an event that mirrors a to-do, the
     * underlying ETask is updated when it can be found, and the event itself otherwise. A series
     * occurrence updates its loaded siblings in events and saves through updateOrRebuildSeries.
     * Afterwards reminders, the list and both widget sets refresh, and the action mode closes
     * whenever a category was given.
     */
    @Override
    public void onCategorySelected(Category category) {
        if(category != null) {
            final List objectList = adapter.getSelected2();
            if(objectList.size() > 0) {
                if (objectList.get(0) instanceof EEvent) {
                    //update calendar, local, google
                    DBCalendarHelper dbCalendarHelper = DBCalendarHelper.getInstance(this);
                    List<EEvent> tasks = new ArrayList<>(objectList);
                    for (EEvent task : tasks) {
                        if(task.isToDo()){
                            DBTasksHelper dbTasksHelper = DBTasksHelper.getInstance(this);
                            ETask innerTask = dbTasksHelper.getTask(task.getToDoId());
                            if(innerTask != null) {
                                innerTask.setCategory(category);
                                dbTasksHelper.updateTask(innerTask, false);
                                continue;
                            }
                            task.setCategory(category);
                            dbCalendarHelper.updateTask(task, new ArrayList<Long>());
                        } else {
                            task.setCategory(category);
                            if (task.getRepeating() != EEvent.TASK_FROM_REPEATING) {
                                dbCalendarHelper.updateTask(task, new ArrayList<Long>());
                            } else {
                                if (task.getRepeating() == EEvent.TASK_FROM_REPEATING) {
                                    for (EEvent currentTask : events) {
                                        if (currentTask.getParentId() == task.getParentId()) {
                                            currentTask.setCategory(category);
                                        }
                                    }
                                }
                                dbCalendarHelper.updateOrRebuildSeries(task, new ArrayList<Long>());
                            }
                        }
                    }
                } else if(objectList.get(0) instanceof ETask) {
                    DBTasksHelper dbHelper = DBTasksHelper.getInstance(this);
                    List<ETask> tasks = new ArrayList<>(objectList);
                    if (tasks.size() > 0) {
                        for(ETask task : tasks) {
                            task.setCategory(category);
                            dbHelper.updateTask(task, false);
                        }
                    }
                }

                sendReminderUpdate();
                adapter.notifyDataSetChanged();
                WidgetsManager.updateCalendarWidgets(this);
                WidgetsManager.updateToDoWidgets(this);
            }
            actionMode.finish();
            actionMode = null;
        }
    }

    /**
     * Applies the chosen priority to the selection the same way. For series occurrences, the
     * in-memory siblings in events are changed too, but only the selected events are saved. A null
     * priority changes nothing and leaves the action mode open.
     */
    @Override
    public void onPrioritySelected(Priority priority) {
        if(priority != null) {
            List tasks = adapter.getSelected2();
            if(tasks.size() > 0) {
                if (tasks.get(0) instanceof EEvent) {
                    DBCalendarHelper dbCalendarHelper = DBCalendarHelper.getInstance(this);
                    List<EEvent> calendarTasks = new ArrayList<>(tasks);
                    for (EEvent task : calendarTasks) {
                        task.setPriority(priority);
                        if(task.getRepeating() == EEvent.TASK_FROM_REPEATING){
                            for(EEvent currentTask: events){
                                if(currentTask.getParentId() == task.getParentId()){
                                    currentTask.setPriority(priority);
                                }
                            }
                        }
                        dbCalendarHelper.updateTask(task, new ArrayList<Long>());
                    }
                } else if (tasks.get(0) instanceof ETask) {
                    DBTasksHelper dbTasksHelper = DBTasksHelper.getInstance(this);
                    List<ETask> todoTasks = new ArrayList<>(tasks);
                    for (ETask task : todoTasks) {
                        task.setPriority(priority);
                        dbTasksHelper.updateTask(task, false);
                    }
                }

                WidgetsManager.updateToDoWidgets(this);
                WidgetsManager.updateCalendarWidgets(this);
                adapter.notifyDataSetChanged();
                sendReminderUpdate();
            }
            actionMode.finish();
            actionMode = null;
        }
    }

    /**
     * Opens a new multi-choice tag dialog with the lists it was given, with this activity set as
     * both of its listeners.
     */
    @Override
    public void onTagAdded(List<Tag> selectedObjectTagList, List<Tag> ignoreTagList) {
        TagDialogFragmentMultiChoice tagDialog = new TagDialogFragmentMultiChoice();
        tagDialog.setTagDialogFragmentListener(this);
        tagDialog.setTagDialogFragmentMultiChoiceListener(this);

        if(selectedObjectTagList != null) {
            tagDialog.setSelectedTagList(selectedObjectTagList, ignoreTagList);
        }

        tagDialog.show(getSupportFragmentManager(), "TagDialogFragment");
    }

    /**
     * Saves the tags chosen in the dialog on every selected object. Each object keeps an ignored
     * (partly shared) tag only if it already had it, so partial tags are neither added to other
     * objects nor removed. Example: "home" ignored, note 1 has it and note 2 does not; only note 1
     * keeps "home".
     */
    @Override
    public void onTagSelected(List<Tag> selectedObjectTagList, List<Tag> ignoreTagList) {
        final List<EPIMBaseObject> objectList = adapter.getSelected2();
        if(selectedObjectTagList != null) {
            TagRepository tagRepository = DBEpimHelper.getInstance(this).getTagRepository();
            if (objectList.size() > 0) {
                for(EPIMBaseObject object : objectList) {
                    int refObjectType = object.getTagRef();
                    List<Tag> tagList = new ArrayList<>(selectedObjectTagList);
                    // select ignore list
                    if(ignoreTagList.size() > 0) {
                        // get tag list of current obj
                        List<Tag> currObjTagList = tagRepository.getTagByRefObjectId(object.getId(), refObjectType);
                        for(Tag ig : ignoreTagList) {
                            for(Tag tagOfCurrObj : currObjTagList) {
                                if(tagOfCurrObj.getValue().equals(ig.getValue())) {
                                    tagList.add(ig);
                                    break;
                                }
                            }
                        }
                    }

                    // Only events, tasks and notes get the in-memory tag list; contacts and
                    // passwords rely on the tag references written below.
                    if(object instanceof EEvent) {
                        ((EEvent)object).setTagList(tagList);
                    } else if(object instanceof ETask) {
                        ((ETask)object).setTagList(tagList);
                    } else if(object instanceof Note) {
                        ((Note)object).setTagList(tagList);
                    } else if(object instanceof Contact) {

                    } else if(object instanceof Password) {

                    }

                    // Each tag is resolved by value to a stored row, and a new value is stored
                    // first. The references are then rebuilt with local and global ids and replace
                    // the object's existing ones through updateObjectRef. The cast requires every
                    // selected type to be an EPIMGlobalObject.
                    List<TagRef> tagRefList = new ArrayList<>();
                    for(Tag tag : tagList) {
                        Tag t = tagRepository.getFirst(new TagByValue(tag.getValue()));
                        if(t == null) {
                            tagRepository.put(tag);
                            t = tag;
                            tagRefList.add(new TagRef(null, t.getId(), t.getGlobalId(), object.getId(), ((EPIMGlobalObject) object).getGlobalId(), refObjectType));
                        } else {
                            tagRefList.add(new TagRef(null, t.getId(), t.getGlobalId(), object.getId(), ((EPIMGlobalObject) object).getGlobalId(), refObjectType));
                        }
                    }
                    tagRepository.updateObjectRef(object, refObjectType, tagRefList);
                }
            }
            actionMode.finish();
            actionMode = null;
        }
    }

    /**
     * The toolbar's up arrow behaves like the back button, which goes through finish() and so
     * returns RESULT_OK.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks GeofenceService to add the given place reminders. A null or empty list sends nothing.
     * The action is set to a random number string, so each intent carries a different action.
     */
    public void addGeofences(ArrayList<PlaceReminder> geofenses){
        if(geofenses != null && geofenses.size() > 0){
            Intent addGeofenceIntent = new Intent(this, GeofenceService.class);
            addGeofenceIntent.setAction(String.valueOf(Math.random()));
            addGeofenceIntent.putExtra("action", GeofenceService.Action.ADD);
            addGeofenceIntent.putExtra("geofence", geofenses);
            startService(addGeofenceIntent);
        }
    }

    /**
     * Mirror of addGeofences that sends the REMOVE action. A null or empty list sends nothing.
     */
    public void removeGeofences(ArrayList<PlaceReminder> geofenses){
        if(geofenses != null && geofenses.size() > 0){
            Intent removeGeofenceIntent = new Intent(this, GeofenceService.class);
            removeGeofenceIntent.setAction(String.valueOf(Math.random()));
            removeGeofenceIntent.putExtra("action", GeofenceService.Action.REMOVE);
            removeGeofenceIntent.putExtra("geofence", geofenses);
            startService(removeGeofenceIntent);
        }
    }
}
