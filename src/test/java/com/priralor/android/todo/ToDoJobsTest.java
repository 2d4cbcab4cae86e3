/*
 * Robolectric tests that drive the to-do module through its real screens and then check the stored
 * rows and the shown views. Most tests open the to-do screen the way the home screen does, make
 * tasks by running the task editor and handing its result back, and then act through menus,
 * dialogs, the selection's action mode, touch events or receivers. Assertions read the Tasks,
 * Lists and related tables with raw SQL through rows, and read views through tree, row and find.
 * Nearly every UI step is followed by idling the main looper, so posted work has run before
 * anything is read. The shared state is the application context and the controller of the latest
 * to-do screen, which openToDo sets and a test can pause and resume.
 */
package com.priralor.android.todo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.SearchManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.priralor.android.calendar.activities.CalendarMainActivity;
import com.priralor.android.calendar.database.DBCalendarHelper;
import com.priralor.android.calendar.models.EEvent;
import com.priralor.android.contacts.activities.ContactsMainActivity;
import com.priralor.android.contacts.database.DBContactsHelper;
import com.priralor.android.contacts.models.Contact;
import com.priralor.android.davsync.DavService;
import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.activities.EpimMainActivity;
import com.priralor.android.essentialpim.appwidget.activities.ToDoWidgetConfigActivity;
import com.priralor.android.essentialpim.database.DBEpimHelper;
import com.priralor.android.todo.activities.ManageFieldsActivity;
import com.priralor.android.todo.activities.PreviewTaskActivity;
import com.priralor.android.todo.activities.SearchActivity;
import com.priralor.android.todo.activities.ShortcutActivity;
import com.priralor.android.todo.activities.TaskEditActivity;
import com.priralor.android.todo.activities.ToDoMainActivity;
import com.priralor.android.todo.activities.ToDoPreferenceActivity;
import com.priralor.android.todo.database.DBTasksHelper;
import com.priralor.android.todo.dialogs.SortDialog;
import com.priralor.android.todo.fragments.ToDoPreferenceFragment;
import com.priralor.android.todo.receivers.AutoDeleteCompletedReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The to-do jobs, each started from the home screen's to-do button, on tasks made in the editor.
 */
@RunWith(RobolectricTestRunner.class)
public class ToDoJobsTest {

    /**
     * The Robolectric application; the database helpers and shared preferences read in these tests
     * go through it, so rows and preferences read here are the same ones the activities wrote.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** Robolectric binds no service by itself: the screen's view model gets DavService's binder. */
    @Before
    public void bindDavService() throws Exception {
        // Earlier tests' rows would push a new task's row out of the tree's visible part.
        com.priralor.android.essentialpim.AppSingletons.forget();
        // setupService creates DavService and runs its onCreate, and onBind(null) returns its
        // binder; registering that binder for the component means a bindService for DavService
        // gets it back.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, DavService.class), Robolectric.setupService(DavService.class).onBind(null));
    }

    /** The to-do screen of the latest openToDo. */
    private ActivityController<ToDoMainActivity> todoController;

    /** Opens the to-do screen the way the home screen's to-do button does. */
    private ToDoMainActivity openToDo() {
        // setup runs the home activity through create, start and resume, so its click handler
        // behaves as it would on a shown screen.
        EpimMainActivity home = Robolectric.buildActivity(EpimMainActivity.class).setup().get();
        home.todoClick(null);
        // Robolectric records a started activity instead of launching it, so the intent is taken
        // from the shadow's queue and checked before it is used to build the to-do screen.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(ToDoMainActivity.class.getName(), intent.getComponent().getClassName());
        // Kept in the field so a test can later pause and resume this same screen, which is how
        // the settings test brings the tree back after a preference changes.
        todoController = Robolectric.buildActivity(ToDoMainActivity.class, intent).setup();
        return todoController.get();
    }

    /** Runs the editor that the to-do screen started for a result, with subject typed in. */
    private void finishEditor(Activity caller, String subject, int recurrencePosition) {
        // The intent the caller started for a result; if the caller started nothing, started is
        // null and the next line fails with a NullPointerException.
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(TaskEditActivity.class.getName(), started.intent.getComponent().getClassName());
        ActivityController<TaskEditActivity> editor = Robolectric.buildActivity(TaskEditActivity.class, started.intent).setup();
        EditText subjectText = editor.get().findViewById(R.id.td_edit_subject);
        subjectText.setText(subject);
        // Position 0 leaves the task without recurrence. A positive position first ticks the
        // start-date box and then picks that recurrence row; the recurring tests pass 1, and their
        // assertions expect recurrence_type 1 on the stored task.
        if (recurrencePosition > 0) {
            ((CheckBox) editor.get().findViewById(R.id.td_edit_start_check)).performClick();
            ((Spinner) editor.get().findViewById(R.id.td_edit_recurrence)).setSelection(recurrencePosition);
            // Lets the spinner's selection callback, which is posted, run before the task is
            // saved.
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(editor.get()).clickMenuItem(R.id.td_edit_save);
        // A save that leaves the editor open would make the result read below meaningless, so the
        // test fails here instead.
        assertTrue(editor.get().isFinishing());
        ShadowActivity editorShadow = shadowOf(editor.get());
        // Hands the editor's result code and data to the caller's onActivityResult, with the
        // request code of the intent the caller started.
        shadowOf(caller).receiveResult(started.intent, editorShadow.getResultCode(), editorShadow.getResultIntent());
        // Runs the caller's refresh after the result, so the new task's row is in the tree before
        // the test reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A new task from the to-do screen's add button. */
    private void addTask(ToDoMainActivity todo, String subject) {
        // The floating add button; it starts the editor for a result, which finishEditor then
        // runs.
        todo.findViewById(R.id.fab).performClick();
        finishEditor(todo, subject, 0);
    }

    /** Adds a sub-task of the first task through the editor's parent chooser. */
    private void addSubTask(ToDoMainActivity todo, String subject) {
        todo.findViewById(R.id.fab).performClick();
        ShadowActivity.IntentForResult started = shadowOf(todo).getNextStartedActivityForResult();
        TaskEditActivity editor = Robolectric.buildActivity(TaskEditActivity.class, started.intent).setup().get();
        ((EditText) editor.findViewById(R.id.td_edit_subject)).setText(subject);
        ((Spinner) editor.findViewById(R.id.td_edit_parent)).setSelection(1);
        shadowOf(editor).clickMenuItem(R.id.td_edit_save);
        // Unlike finishEditor, no looper idle follows; the callers' next step, such as tree,
        // select or finishEditor, idles before reading views.
        shadowOf(todo).receiveResult(started.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
    }

    /**
     * Returns each result row as its column values joined by "|". A NULL column reads as null from
     * getString and is appended as the text "null"; for example title Call with no date_from gives
     * "Call|null". args fill the query's "?" placeholders in order.
     */
    private List<String> rows(String sql, String... args) {
        SQLiteDatabase db = DBTasksHelper.getInstance(context).getReadableDatabase();
        List<String> rows = new ArrayList<>();
        // The cursor is closed by try-with-resources even when an assertion in the loop throws.
        try (Cursor cursor = db.rawQuery(sql, args)) {
            while (cursor.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    // The separator goes only before the second and later columns, so a one-column
                    // query gives plain values such as "100".
                    row.append(i > 0 ? "|" : "").append(cursor.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    /** The current page's task tree. */
    private ListView tree(ToDoMainActivity todo) {
        // Takes the pager's child whose index equals the current item, then its tasks list.
        ViewPager pager = todo.findViewById(R.id.container);
        // Idles first so pending adapter updates reach the list before its children are read.
        shadowOf(Looper.getMainLooper()).idle();
        View page = pager.getChildAt(pager.getCurrentItem());
        return page.findViewById(R.id.tasks_list);
    }

    private View row(ListView list, String subject) {
        // Only attached children are scanned, that is the rows laid out on screen; a task scrolled
        // out of view is reported as missing.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Children without a name view, such as rows of another layout, are skipped.
            if (row.findViewById(R.id.name) != null
                    && subject.equals(((android.widget.TextView) row.findViewById(R.id.name)).getText().toString())) {
                return row;
            }
        }
        // Throws instead of returning null, so a missing row fails the test with the subject in
        // the message.
        throw new AssertionError("no row " + subject);
    }

    /**
     * Depth-first search that checks the root itself first, then each child in order, and returns
     * the first view of the type; it returns null when none is found.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Waits for work that a receiver does on its own thread. */
    private void awaitRows(List<String> expected, String sql) throws InterruptedException {
        // Polls every 50 ms for up to five seconds; the last assertEquals then reports the
        // difference if the rows never matched.
        long end = System.currentTimeMillis() + 5000;
        while (!expected.equals(rows(sql)) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(expected, rows(sql));
    }

    /** Long-presses the rows of the subjects on the current page: selects them and opens the action mode. */
    private void select(ToDoMainActivity todo, String... subjects) {
        // The tree is read once, so all subjects must be rows of the current page at this point.
        ListView list = tree(todo);
        for (String subject : subjects) {
            View taskRow = row(list, subject);
            int position = list.getPositionForView(taskRow);
            // The long-click listener is called directly with the row's adapter position and item
            // id, the same arguments a real long press passes.
            list.getOnItemLongClickListener().onItemLongClick(list, taskRow, position, list.getItemIdAtPosition(position));
        }
        // One idle after all the presses lets the action mode and the selection's redraw finish.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void actionItem(ToDoMainActivity todo, int id) {
        // The activity's private actionMode field, read by reflection; it is null when no
        // selection is active, and the next line then throws.
        android.view.ActionMode mode = ReflectionHelpers.getField(todo, "actionMode");
        // Runs the menu item with that id as if it were tapped in the action mode's bar; flags 0
        // asks for no special behaviour.
        mode.getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the text into the latest RenameDialog and presses OK. */
    private static void typeAndOk(String text) {
        androidx.appcompat.app.AlertDialog dialog =
                (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The first EditText in the dialog's view tree gets the text; the dialog is assumed to
        // have a single input.
        find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Checks a row of the dialog fragment's list and presses OK. */
    private static long pick(androidx.fragment.app.FragmentActivity activity, String tag, int position) {
        // Idles first so the dialog fragment has created and shown its dialog before getDialog is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog)
                ((androidx.fragment.app.DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
        // Checks the row as a tap would.
        shadowOf(dialog.getListView()).performItemClick(position);
        // The row's id is read before OK is pressed and returned, so a test can compare it with
        // the stored category_id.
        long id = dialog.getListView().getItemIdAtPosition(position);
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return id;
    }

    /** In the open tag picker: adds a new tag through its "add" dialog, then saves the checked tags. */
    private static void addTagInPicker(String tag) {
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_NEUTRAL).performClick();
        // The neutral button opens the "add" dialog; idling shows it so typeAndOk finds it as the
        // latest dialog.
        shadowOf(Looper.getMainLooper()).idle();
        // After OK on the "add" dialog, the latest dialog is the tag picker again, whose positive
        // button then saves the checked tags.
        typeAndOk(tag);
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the undo snackbar time out. */
    private static void dismissSnackbar() {
        // Advances the main looper's clock by six seconds, past the snackbar's timeout; tests rely
        // on what happens when it is dismissed, such as a deletion that was waiting for undo being
        // stored.
        shadowOf(Looper.getMainLooper()).idleFor(6, TimeUnit.SECONDS);
    }

    @Test
    public void newTaskFromTheAddButtonIsStoredAndShownInItsListsTab() {
        ToDoMainActivity todo = openToDo();
        addTask(todo, "Buy milk");

        // completion 0 and deleted 0: the new task is stored as open and not deleted.
        assertEquals(List.of("Buy milk|0|0"), rows("SELECT title, completion, deleted FROM Tasks WHERE title='Buy milk'"));
        com.google.android.material.tabs.TabLayout tabs = todo.findViewById(R.id.tabs);
        // One tab for each list that is not deleted.
        assertEquals(rows("SELECT _id FROM Lists WHERE deleted=0").size(), tabs.getTabCount());
        // row throws when the task is missing; the assertNotNull only states the expectation.
        assertNotNull(row(tree(todo), "Buy milk"));
    }

    @Test
    public void previewOfATaskDeletesIt() {
        ToDoMainActivity todo = openToDo();
        addTask(todo, "Old task");

        ListView list = tree(todo);
        View taskRow = row(list, "Old task");
        // The position passed is the row's child index, which equals its adapter position while
        // the list is scrolled to the top; the id argument is 0.
        list.performItemClick(taskRow, list.indexOfChild(taskRow), 0);
        ShadowActivity.IntentForResult started = shadowOf(todo).getNextStartedActivityForResult();
        assertEquals(PreviewTaskActivity.class.getName(), started.intent.getComponent().getClassName());

        PreviewTaskActivity preview = Robolectric.buildActivity(PreviewTaskActivity.class, started.intent).setup().get();
        assertEquals("Old task", ((android.widget.TextView) preview.findViewById(R.id.td_preview_subject)).getText().toString());
        shadowOf(preview).clickMenuItem(R.id.td_preview_delete);
        // The preview asks for confirmation in a framework AlertDialog.
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog();
        // Here the negative button is the one that deletes, as the assertion below expects.
        dialog.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The task's row stays, with deleted set to 1, so the delete is a flag rather than a
        // removed row.
        assertEquals(List.of("Old task|1"), rows("SELECT title, deleted FROM Tasks WHERE title='Old task'"));
    }

    @Test
    public void editorMakesSubTasksAndSavesEdits() {
        ToDoMainActivity todo = openToDo();
        addTask(todo, "Trip");

        // A sub-task: the editor's parent chooser.
        addSubTask(todo, "Pack");

        // Kept as a string because rows returns strings; it is both bound as an argument and
        // compared with parent_id text.
        String tripId = rows("SELECT _id FROM Tasks WHERE title='Trip'").get(0);
        assertEquals(List.of("Pack|" + tripId), rows("SELECT title, parent_id FROM Tasks WHERE title='Pack'"));

        // An edit: the preview's edit button.
        Intent previewIntent = new Intent(context, PreviewTaskActivity.class)
                .putExtra(PreviewTaskActivity.TASK_ID, Long.parseLong(tripId));
        PreviewTaskActivity preview = Robolectric.buildActivity(PreviewTaskActivity.class, previewIntent).setup().get();
        // The preview's edit item starts the editor for a result, so finishEditor takes the
        // preview as the caller.
        shadowOf(preview).clickMenuItem(R.id.td_preview_edit);
        finishEditor(preview, "Trip to Rome", 0);
        assertEquals(List.of("Trip to Rome"), rows("SELECT title FROM Tasks WHERE _id=?", tripId));
    }

    @Test
    public void aTaskShownInTheCalendarLosesItsDatesAndItsCalendarEntry() {
        // The editor is built without the to-do screen, with the flag that shows the task in the
        // calendar.
        TaskEditActivity editor = Robolectric.buildActivity(TaskEditActivity.class, new Intent(context, TaskEditActivity.class)
                .putExtra(TaskEditActivity.SHOW_IN_CALENDAR, true)).setup().get();
        ((EditText) editor.findViewById(R.id.td_edit_subject)).setText("Call");
        // Ticking the start-date box gives the task dates, so the calendar has something to show.
        editor.findViewById(R.id.td_edit_start_check).performClick();
        shadowOf(editor).clickMenuItem(R.id.td_edit_save);
        long id = Long.parseLong(rows("SELECT _id FROM Tasks WHERE title='Call'").get(0));
        // A non-null result means the calendar shows the task under its id.
        assertNotNull(DBCalendarHelper.getInstance(context).getDisplayToDoTask(id));

        editor = Robolectric.buildActivity(TaskEditActivity.class, new Intent(context, TaskEditActivity.class)
                .putExtra(TaskEditActivity.OPERATION, TaskEditActivity.OPERATION_EDIT).putExtra(TaskEditActivity.TASK_ID, id)).setup().get();
        // In edit mode the box starts ticked for this task, so this click removes its dates.
        editor.findViewById(R.id.td_edit_start_check).performClick();
        shadowOf(editor).clickMenuItem(R.id.td_edit_save);
        // date_from is NULL, which rows prints as "null".
        assertEquals(List.of("Call|null"), rows("SELECT title, date_from FROM Tasks WHERE _id=" + id));
        // Without dates the calendar no longer shows the task.
        assertNull(DBCalendarHelper.getInstance(context).getDisplayToDoTask(id));
    }

    @Test
    public void aReminderDatePickedAndThenLeftAtTheTimeDialogKeepsTheReminder() {
        TaskEditActivity editor = Robolectric.buildActivity(TaskEditActivity.class, new Intent(context, TaskEditActivity.class)).setup().get();
        ((EditText) editor.findViewById(R.id.td_edit_subject)).setText("Dentist call");
        // A date next year, so the reminder is in the future whenever the test runs.
        int year = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) + 1;
        // Two rounds: 15 January is set with 9:30 and confirmed; 20 January is confirmed as a
        // date, but its time dialog is cancelled.
        for (int day : new int[]{15, 20}) {
            editor.findViewById(R.id.td_edit_reminder_button).performClick();
            android.app.DatePickerDialog date = (android.app.DatePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
            // Months count from 0, so month 0 is January.
            date.updateDate(year, 0, day);
            date.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            // Idles so the date dialog's callback opens the time dialog, which is then the latest
            // dialog.
            shadowOf(Looper.getMainLooper()).idle();
            android.app.TimePickerDialog time = (android.app.TimePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
            time.updateTime(9, 30);
            // The first time is set; the second, on the 20th, is cancelled.
            time.getButton(day == 15 ? android.content.DialogInterface.BUTTON_POSITIVE : android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(editor).clickMenuItem(R.id.td_edit_save);

        // The expected value is 15 January next year at 9:30 in the default time zone, in
        // milliseconds, built the same way as the editor's calendar; a reminder moved to the 20th
        // would give a different number.
        assertEquals(List.of(String.valueOf(new java.util.GregorianCalendar(year, 0, 15, 9, 30).getTimeInMillis())),
                rows("SELECT reminder_time FROM Tasks JOIN event_reminder ON eventId=Tasks._id WHERE title='Dentist call'"));
    }

    @Test
    public void editorGivesATaskCategoryReminderTagsAssigneeAttachmentAndFieldsThatItShowsAgain() throws Exception {
        // A stored contact, so the assignee picker's faked result can name a real contact id.
        Contact ada = new Contact(null, null);
        ada.setFirstName("Ada");
        DBContactsHelper.getInstance(context).getContactRepository().put(ada);
        // A small file in the cache folder to attach; its name is later expected on the attachment
        // row.
        File plan = new File(context.getCacheDir(), "plan.txt");
        try (FileOutputStream out = new FileOutputStream(plan)) {
            out.write("agenda".getBytes());
        }
        // Attachments go to the external files folder, which the FileProvider shares, when it is mounted.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(context.getExternalFilesDir(null), android.os.Environment.MEDIA_MOUNTED);

        ToDoMainActivity todo = openToDo();
        todo.findViewById(R.id.fab).performClick();
        ShadowActivity.IntentForResult started = shadowOf(todo).getNextStartedActivityForResult();
        TaskEditActivity editor = Robolectric.buildActivity(TaskEditActivity.class, started.intent).setup().get();
        ((EditText) editor.findViewById(R.id.td_edit_subject)).setText("Report");
        editor.findViewById(R.id.td_edit_category).performClick();
        // Picks row 2 of the category dialog and keeps its id for the stored-row check.
        long category = pick(editor, "CategoryDialogFragment", 2);
        // A reminder next year, at 9:30.
        int year = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) + 1;
        // The same date-then-time sequence as in the reminder test: 15 January next year at 9:30.
        editor.findViewById(R.id.td_edit_reminder_button).performClick();
        android.app.DatePickerDialog date = (android.app.DatePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        date.updateDate(year, 0, 15);
        date.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.TimePickerDialog time = (android.app.TimePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        time.updateTime(9, 30);
        time.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        editor.findViewById(R.id.td_edit_tags).performClick();
        // Idles so the tag picker is shown before its "add" button is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        addTagInPicker("urgent");
        editor.findViewById(R.id.td_edit_add_assignee).performClick();
        // The assignee button starts the contacts screen for a result; the test answers it instead
        // of running that screen.
        Intent pickContact = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(ContactsMainActivity.class.getName(), pickContact.getComponent().getClassName());
        // The faked result carries the contact's id under "contact_id".
        shadowOf(editor).receiveResult(pickContact, Activity.RESULT_OK, new Intent().putExtra("contact_id", ada.getId()));
        editor.findViewById(R.id.td_edit_add_attachment).performClick();
        // The attachment button starts a chooser for a result; its faked answer is the file's Uri.
        Intent chooser = shadowOf(editor).getNextStartedActivityForResult().intent;
        shadowOf(editor).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(plan)));
        LinearLayout attachments = editor.findViewById(R.id.td_edit_attachments);
        // The file is copied on a thread of its own.
        for (int i = 0; i < 100 && attachments.getChildCount() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The field button asks for the field's name; "Room" is typed into that dialog, then the
        // value into the editor's field box.
        editor.findViewById(R.id.td_edit_add_field).performClick();
        typeAndOk("Room");
        ((EditText) editor.findViewById(R.id.td_field_value)).setText("12");
        shadowOf(editor).clickMenuItem(R.id.td_edit_save);
        // The editor's result goes back to the to-do screen so its tree shows the new task.
        shadowOf(todo).receiveResult(started.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());

        String id = rows("SELECT _id FROM Tasks WHERE title='Report'").get(0);
        java.util.GregorianCalendar reminder = new java.util.GregorianCalendar(year, 0, 15, 9, 30);
        // One row: the picked category's id and the reminder's milliseconds, joined through
        // event_reminder on the task's id.
        assertEquals(List.of(category + "|" + reminder.getTimeInMillis()),
                rows("SELECT category_id, reminder_time FROM Tasks JOIN event_reminder ON eventId=Tasks._id WHERE Tasks._id=?", id));
        // The field's type name comes from AdditionalFieldType, its value from AdditionalField,
        // both tied to this task.
        assertEquals(List.of("Room|12"), rows("SELECT type_name, value FROM AdditionalField "
                + "JOIN AdditionalFieldType ON AdditionalFieldType._id=id_type WHERE id_todo=?", id));
        // The tree's row names the assignee.
        assertEquals("Ada", ((TextView) row(tree(todo), "Report").findViewById(R.id.text_contacts)).getText().toString());

        // Reopened from the preview, the editor shows each field again.
        PreviewTaskActivity preview = Robolectric.buildActivity(PreviewTaskActivity.class,
                new Intent(context, PreviewTaskActivity.class).putExtra(PreviewTaskActivity.TASK_ID, Long.parseLong(id))).setup().get();
        // The preview's edit item starts the editor, whose intent is then taken from the preview's
        // shadow.
        shadowOf(preview).clickMenuItem(R.id.td_preview_edit);
        editor = Robolectric.buildActivity(TaskEditActivity.class, shadowOf(preview).getNextStartedActivityForResult().intent).setup().get();
        // The editor shows the category by its name, read here from the category repository for
        // the stored id.
        String categoryName = DBEpimHelper.getInstance(context).getCategoryRepository().get(category).getText();
        assertEquals(categoryName, ((TextView) editor.findViewById(R.id.td_edit_category)).getText().toString());
        assertTrue(((CheckBox) editor.findViewById(R.id.td_edit_reminder_check)).isChecked());
        assertEquals("urgent", ((TextView) editor.findViewById(R.id.td_edit_tags)).getText().toString());
        // Assignee rows use the same filename text view id as attachment rows.
        assertEquals("Ada", ((TextView) ((LinearLayout) editor.findViewById(R.id.td_edit_assignees)).getChildAt(0)
                .findViewById(R.id.filenameTextView)).getText().toString());
        assertEquals("12", ((EditText) editor.findViewById(R.id.td_field_value)).getText().toString());
        attachments = editor.findViewById(R.id.td_edit_attachments);
        View attachment = attachments.getChildAt(0);
        // The attachment row shows the picked file's name.
        assertEquals("plan.txt", ((TextView) attachment.findViewById(R.id.filenameTextView)).getText().toString());

        // The attachment opens from its sheet; its remove button deletes it.
        attachment.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((androidx.fragment.app.DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("fragment_alert"))
                .getDialog().findViewById(R.id.open).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(editor).getNextStartedActivity().getAction());
        // The row's remove button takes the view away at once and removes the stored attachment,
        // as the two checks below expect.
        attachment.findViewById(R.id.attachment_remove_button).performClick();
        assertEquals(0, attachments.getChildCount());
        // get() returns all stored attachments, so none is left in the repository.
        assertEquals(0, DBEpimHelper.getInstance(context).getAttachmentRepository().get().size());
    }

    @Test
    public void undoAfterTickingRestoresTheTaskWhenCompletedAreHidden() {
        ToDoMainActivity todo = openToDo();
        addTask(todo, "Read book");
        // With completed tasks hidden, a ticked task leaves the tree and the snackbar offers undo.
        shadowOf(todo).clickMenuItem(R.id.cmHideCompleted);
        shadowOf(Looper.getMainLooper()).idle();

        CheckBox box = row(tree(todo), "Read book").findViewById(R.id.checkbox);
        box.performClick();
        // The completion is stored at once as 100, before the snackbar goes.
        assertEquals(List.of("100"), rows("SELECT completion FROM Tasks WHERE title='Read book'"));

        // Idles so the snackbar is shown and its action button exists.
        shadowOf(Looper.getMainLooper()).idle();
        // snackbar_action is the Material snackbar's action button, found anywhere in the window.
        View undo = todo.getWindow().getDecorView().findViewById(R.id.snackbar_action);
        undo.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("0"), rows("SELECT completion FROM Tasks WHERE title='Read book'"));
    }

    @Test
    public void selectedTasksAreMarkedCompletedTogether() {
        ToDoMainActivity todo = openToDo();
        addTask(todo, "One");
        addTask(todo, "Two");

        select(todo, "One", "Two");
        // The action mode's item is clicked as a view in the window, not through actionItem.
        todo.getWindow().getDecorView().findViewById(R.id.cmMarkAsCompleted).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Both selected tasks are stored with completion 100.
        assertEquals(List.of("One|100", "Two|100"), rows("SELECT title, completion FROM Tasks WHERE title IN ('One', 'Two') ORDER BY title"));
    }

    @Test
    public void newListGetsItsOwnTab() {
        ToDoMainActivity todo = openToDo();
        // Counted before adding, since earlier tests' lists may exist.
        int before = rows("SELECT _id FROM Lists WHERE deleted=0").size();

        shadowOf(todo).clickMenuItem(R.id.cmAddList);
        // The list's name goes into the add dialog's box.
        typeAndOk("Home");

        assertEquals(List.of("Home"), rows("SELECT title FROM Lists WHERE title='Home' AND deleted=0"));
        com.google.android.material.tabs.TabLayout tabs = todo.findViewById(R.id.tabs);
        // Exactly one tab more than before.
        assertEquals(before + 1, tabs.getTabCount());
    }

    @Test
    public void typingInTheSearchBoxOpensTheSearchScreenWithTheMatches() {
        ToDoMainActivity todo = openToDo();
        addTask(todo, "Call the plumber");
        addTask(todo, "Pay rent");

        androidx.appcompat.widget.Toolbar toolbar = todo.findViewById(R.id.toolbar);
        // Idles so the options menu is built and the toolbar holds the search item.
        shadowOf(Looper.getMainLooper()).idle();
        androidx.appcompat.widget.SearchView searchView =
                (androidx.appcompat.widget.SearchView) toolbar.getMenu().findItem(R.id.mSearch).getActionView();
        // The query is only typed, not submitted.
        searchView.setQuery("plumber", false);
        // The clock moves on one second before the started activity is read.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);

        Intent search = shadowOf(todo).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, search).setup().get();
        ListView results = activity.findViewById(R.id.td_search_list);
        // One match of the two tasks: only "Call the plumber" contains "plumber".
        assertEquals(1, results.getAdapter().getCount());

        // With search by title off in the settings, the title no longer matches.
        context.getSharedPreferences(ToDoPreferenceFragment.PREF_FILE_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(ToDoPreferenceFragment.SEARCH_BY_TITLE, false).commit();
        // A new search screen with the same intent reads the changed preference.
        activity = Robolectric.buildActivity(SearchActivity.class, search).setup().get();
        // With search by title off, the same query finds nothing.
        assertEquals(0, ((ListView) activity.findViewById(R.id.td_search_list)).getAdapter().getCount());
    }

    @Test
    public void sortByDueDateStoresTheDueDateCode() {
        ToDoMainActivity todo = openToDo();
        shadowOf(todo).clickMenuItem(R.id.cmSort);
        // The sort dialog shown by the cmSort item is answered by tapping its due-date row.
        chooseDueDate(todo);
        // 3 is the code DBTasksHelper sorts by due date.
        assertEquals(3, context.getSharedPreferences("todo_preference", 0).getInt("td_pref_key_order_by", 0));
    }

    @Test
    public void widgetSettingsNameTheSortChosenInTheSortDialog() {
        // Widget id 7 names the widget whose settings are opened.
        Intent configure = new Intent(context, ToDoWidgetConfigActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
        ToDoWidgetConfigActivity settings = Robolectric.buildActivity(ToDoWidgetConfigActivity.class, configure).setup().get();
        TextView sort = settings.findViewById(R.id.txt_sort);
        // The sort text opens the same sort dialog as the to-do screen's menu.
        sort.performClick();
        chooseDueDate(settings);
        // The sort text shows the due-date label, a space and a mark after it.
        assertEquals(context.getString(R.string.due_time) + " \u25b2", sort.getText().toString());
    }

    /** Clicks the "Due date" row of the sort dialog that the screen shows. */
    private void chooseDueDate(FragmentActivity screen) {
        // Idles so the dialog fragment's dialog exists before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        SortDialog dialog = (SortDialog) screen.getSupportFragmentManager().findFragmentByTag("sort_dialog");
        // The dialog's options list, found as the first ListView in its view tree.
        ListView options = find(dialog.getDialog().getWindow().getDecorView(), ListView.class);
        String due = context.getString(R.string.due_time);
        for (int i = 0; i < options.getAdapter().getCount(); i++) {
            // Rows are matched by their start, since a row's text may hold more after the label.
            if (options.getAdapter().getItem(i).toString().startsWith(due)) {
                // Uses the row's child view, so the row must be laid out; the id argument passed
                // is the position.
                options.performItemClick(options.getChildAt(i), i, i);
            }
        }
    }


    /** The settings screen of the to-do screen's menu. */
    private static ToDoPreferenceFragment openSettings(ToDoMainActivity todo) {
        shadowOf(todo).clickMenuItem(R.id.cmSettings);
        // The settings item starts the settings screen, which the test builds from that intent.
        Intent settings = shadowOf(todo).getNextStartedActivity();
        assertEquals(ToDoPreferenceActivity.class.getName(), settings.getComponent().getClassName());
        ToDoPreferenceActivity prefs = Robolectric.buildActivity(ToDoPreferenceActivity.class, settings).setup().get();
        // The fragment in the settings container, so preferences can be found and changed on it.
        return (ToDoPreferenceFragment) prefs.getSupportFragmentManager().findFragmentById(R.id.td_pref_container);
    }

    @Test
    public void completedTasksAreDeletedOnTheChosenSchedule() throws InterruptedException {
        ToDoMainActivity todo = openToDo();
        addTask(todo, "Done already");
        CheckBox box = row(tree(todo), "Done already").findViewById(R.id.checkbox);
        // Ticks the task, so it is completed before deletion is scheduled.
        box.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ToDoPreferenceFragment fragment = openSettings(todo);
        androidx.preference.ListPreference period = fragment.findPreference(context.getString(R.string.td_pref_key_delete_completed));
        // One day in milliseconds, 86400000, as the preference's text value.
        String daily = String.valueOf(TimeUnit.DAYS.toMillis(1));
        // callChangeListener runs the preference's listener, which schedules the alarm; setValue
        // alone does not call it.
        period.callChangeListener(daily);
        period.setValue(daily);

        // Scans the scheduled alarms for one whose PendingIntent targets the auto-delete receiver;
        // the last match is kept.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        Intent fired = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent saved = shadowOf(alarm.operation).getSavedIntent();
            if (saved.getComponent() != null
                    && AutoDeleteCompletedReceiver.class.getName().equals(saved.getComponent().getClassName())) {
                fired = saved;
            }
        }
        assertNotNull(fired);

        // The alarm is not fired; the receiver is called with its saved intent instead.
        new AutoDeleteCompletedReceiver().onReceive(context, fired);
        // The receiver does its work on its own thread, so the rows are polled until the completed
        // task has deleted 1.
        awaitRows(List.of("Done already|1"), "SELECT title, deleted FROM Tasks WHERE title='Done already'");
    }

    @Test
    public void orderChosenInTheSettingsSortsTheTreeAndTheDueDateView() {
        ToDoMainActivity todo = openToDo();
        addTask(todo, "Apple");
        addTask(todo, "Banana");
        ListView list = tree(todo);
        // With the default order Apple comes before Banana.
        assertTrue(list.indexOfChild(row(list, "Apple")) < list.indexOfChild(row(list, "Banana")));

        // Manual order: the newer task is on top.
        androidx.preference.ListPreference order = openSettings(todo).findPreference(context.getString(R.string.td_pref_key_order_tasks));
        // "5" is the manual order, the same code the manual sort stores in the drag test; the
        // listener runs as if it had been picked.
        order.callChangeListener("5");
        // Runs the listener's posted work before the screen is resumed.
        shadowOf(Looper.getMainLooper()).idle();
        // Back from the settings.
        todoController.pause().resume();
        list = tree(todo);
        // In manual order the newer task is first.
        assertTrue(list.indexOfChild(row(list, "Banana")) < list.indexOfChild(row(list, "Apple")));

        // In the due-date view child 0 is the group header, as in the due-date test, so the tasks
        // are children 1 and 2.
        androidx.recyclerview.widget.RecyclerView tasks = showByDueDate(todo);
        assertEquals("Banana", ((TextView) tasks.getChildAt(1).findViewById(R.id.task_subject_text)).getText().toString());
        assertEquals("Apple", ((TextView) tasks.getChildAt(2).findViewById(R.id.task_subject_text)).getText().toString());
    }

    @Test
    public void launcherShortcutOpensTheToDoModule() {
        ActivityController<ShortcutActivity> shortcut = Robolectric.buildActivity(ShortcutActivity.class,
                new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup();
        Intent result = shadowOf(shortcut.get()).getResultIntent();
        // The intent the shortcut will launch, carried in the result.
        Intent launch = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(EpimMainActivity.class.getName(), launch.getComponent().getClassName());
        // The home activity is told which module to open through "launch_module".
        assertEquals("todo", launch.getStringExtra("launch_module"));
    }

    /** Turns on grouping by due date in the view dialog; returns the tasks of the current page. */
    private static androidx.recyclerview.widget.RecyclerView showByDueDate(ToDoMainActivity todo) {
        shadowOf(todo).clickMenuItem(R.id.cmViewType);
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog();
        // A click toggles the box, so this turns grouping on only when it starts off; each test
        // that calls it calls it once.
        dialog.getWindow().getDecorView().findViewById(R.id.dialogCheckBox).performClick();
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = todo.findViewById(R.id.container);
        // The tasks' RecyclerView, searched within the pager.
        return pager.findViewById(R.id.rvTasks);
    }

    @Test
    public void dueDateViewListsTasksUnderTheirGroupHeader() {
        ToDoMainActivity todo = openToDo();
        addTask(todo, "Someday");

        androidx.recyclerview.widget.RecyclerView tasks = showByDueDate(todo);
        // The "no due date" header and the task under it.
        assertEquals(2, tasks.getChildCount());
        // Child 0 is a header: it holds the header text view.
        assertNotNull(tasks.getChildAt(0).findViewById(R.id.header_text));
        assertEquals("Someday", ((android.widget.TextView) tasks.getChildAt(1).findViewById(R.id.task_subject_text)).getText().toString());
        // The choice is stored in the preferences, so it holds on the next opening.
        assertTrue(context.getSharedPreferences("todo_preference", 0).getBoolean("td_pref_key_view_type_by_due_date", false));
    }

    @Test
    public void tickingARecurringTaskCompletesItAndCreatesTheNextOccurrence() {
        ToDoMainActivity todo = openToDo();
        todo.findViewById(R.id.fab).performClick();
        // Recurrence row 1 is picked in the editor.
        finishEditor(todo, "Water plants", 1);

        CheckBox box = row(tree(todo), "Water plants").findViewById(R.id.checkbox);
        box.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Ordered by _id: the ticked task keeps its older id, completion 100 and recurrence_type
        // 0; the next occurrence is a new row with completion 0 that carries recurrence_type 1.
        assertEquals(List.of("Water plants|0|100", "Water plants|1|0"),
                rows("SELECT title, recurrence_type, completion FROM Tasks WHERE deleted=0 ORDER BY _id"));
    }

    @Test
    public void undoAfterTickingARecurringTaskLeavesNoSecondOccurrence() {
        ToDoMainActivity todo = openToDo();
        todo.findViewById(R.id.fab).performClick();
        finishEditor(todo, "Water plants", 1);
        // Not ordered, because exactly one row is expected.
        String series = "SELECT title, recurrence_type, completion FROM Tasks WHERE deleted=0";

        // In the tree, whose undo shows when completed tasks are hidden.
        shadowOf(todo).clickMenuItem(R.id.cmHideCompleted);
        ((CheckBox) row(tree(todo), "Water plants").findViewById(R.id.checkbox)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Undo, then the timeout; the check below expects that undo leaves no second occurrence
        // behind.
        todo.getWindow().getDecorView().findViewById(R.id.snackbar_action).performClick();
        dismissSnackbar();
        // One row only: the original, open again and still recurring.
        assertEquals(List.of("Water plants|1|0"), rows(series));

        // In the due-date view.
        showByDueDate(todo).getChildAt(1).findViewById(R.id.task_completed_check_box).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        todo.getWindow().getDecorView().findViewById(R.id.snackbar_action).performClick();
        dismissSnackbar();
        // The due-date view's undo also leaves a single open, recurring task.
        assertEquals(List.of("Water plants|1|0"), rows(series));
    }

    @Test
    public void selectionGetsPriorityCategoryAndTags() {
        ToDoMainActivity todo = openToDo();
        addTask(todo, "Alpha");
        addTask(todo, "Beta");

        select(todo, "Alpha", "Beta");
        actionItem(todo, R.id.cmEditPriority);
        // Row 0 of the priority dialog; the comment below gives its stored value.
        pick(todo, "PriorityDialogFragment", 0);
        // The selection is made again before each action, on both rows.
        select(todo, "Alpha", "Beta");
        actionItem(todo, R.id.cmEditCategory);
        long category = pick(todo, "CategoryDialogFragment", 2);
        String highest = "2"; // the column's value for Priority.HIGHEST
        // Both tasks share the priority and the picked category; all tasks are read, ordered by
        // title.
        assertEquals(List.of("Alpha|" + highest + "|" + category, "Beta|" + highest + "|" + category),
                rows("SELECT title, priority, category_id FROM Tasks ORDER BY title"));

        // A new tag typed in the tag picker's "add" dialog, then saved for both.
        select(todo, "Alpha", "Beta");
        actionItem(todo, R.id.cmEditTag);
        // The new tag is added and saved for the selected tasks.
        addTagInPicker("urgent");
        com.priralor.android.essentialpim.database.repository.TagRepository tags =
                com.priralor.android.essentialpim.database.DBEpimHelper.getInstance(context).getTagRepository();
        // Every stored task must now have "urgent" as its first tag.
        for (String id : rows("SELECT _id FROM Tasks")) {
            assertEquals("urgent", tags.getTagByRefObjectId(Long.parseLong(id), 1).get(0).getValue());
        }
    }

    @Test
    public void selectionIsCopiedPastedSentAsIcsAndMovedToAnotherList() throws Exception {
        ToDoMainActivity todo = openToDo();
        addTask(todo, "Alpha");
        shadowOf(todo).clickMenuItem(R.id.cmAddList);
        // The new list gets its own tab and page.
        typeAndOk("Home");
        ViewPager pager = todo.findViewById(R.id.container);
        // Back to the first list without animation, where Alpha is.
        pager.setCurrentItem(0, false);

        select(todo, "Alpha");
        actionItem(todo, R.id.cmCopy);
        // Paste is an options-menu item of the screen, not of the action mode.
        shadowOf(todo).clickMenuItem(R.id.cmPasteTasks);
        shadowOf(Looper.getMainLooper()).idle();
        // The copy plus the original: two Alpha tasks not deleted.
        assertEquals(2, rows("SELECT _id FROM Tasks WHERE title='Alpha' AND deleted=0").size());

        select(todo, "Alpha");
        actionItem(todo, R.id.cmSendTo);
        // The screen starts a chooser; the send intent is inside it under EXTRA_INTENT.
        Intent send = shadowOf(todo).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        android.net.Uri ics = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The delimiter "\A" makes the whole stream one token, so next() reads the file in one
        // piece.
        try (java.util.Scanner in = new java.util.Scanner(context.getContentResolver().openInputStream(ics)).useDelimiter("\\A")) {
            String text = in.next();
            // The file is iCalendar text that holds a to-do with the task's subject; the assertion
            // message shows the text when it fails.
            assertTrue(text, text.startsWith("BEGIN:VCALENDAR") && text.contains("BEGIN:VTODO") && text.contains("Alpha"));
        }

        select(todo, "Alpha");
        actionItem(todo, R.id.cmMove);
        android.app.AlertDialog lists = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog();
        // Row 1 of the lists dialog, which the assertion below expects to be Home.
        shadowOf(lists.getListView()).performItemClick(1);
        shadowOf(Looper.getMainLooper()).idle();
        String home = rows("SELECT _id FROM Lists WHERE title='Home'").get(0);
        // One Alpha task now has Home's list id.
        assertEquals(1, rows("SELECT _id FROM Tasks WHERE title='Alpha' AND list_id=?", home).size());
    }

    @Test
    public void aTaskWithASubTaskIsPastedInTheDueDateViewIntoOneList() {
        ToDoMainActivity todo = openToDo();
        addTask(todo, "Trip");
        addSubTask(todo, "Pack");

        select(todo, "Trip");
        actionItem(todo, R.id.cmCopy);
        // The paste happens with the due-date view on.
        showByDueDate(todo);
        shadowOf(todo).clickMenuItem(R.id.cmPasteTasks);
        shadowOf(Looper.getMainLooper()).idle();
        // Each sub-task must be in its parent's list; two Pack rows means the copy and the
        // original both are.
        assertEquals(List.of("Pack", "Pack"), rows("SELECT c.title FROM Tasks c JOIN Tasks p ON c.parent_id=p._id"
                + " WHERE c.list_id=p.list_id AND c.deleted=0"));
    }

    @Test
    public void theOnlyListIsDeletedInTheSingleDueDateView() {
        // Written before the screen opens, so it starts in view type 1 with due-date grouping.
        context.getSharedPreferences("todo_preference", 0).edit().putInt("td_pref_key_view_type", 1)
                .putBoolean("td_pref_key_view_type_by_due_date", true).commit();
        ToDoMainActivity todo = openToDo();
        // Deletes the only list.
        shadowOf(todo).clickMenuItem(R.id.cmDeleteList);
        shadowOf(Looper.getMainLooper()).idle();
        // The due-date list is still shown while the delete waits for undo.
        assertNotNull(todo.findViewById(R.id.container).findViewById(R.id.rvTasks));
        // Once the undo is gone, a new default list takes the deleted one's place.
        dismissSnackbar();
        assertNotNull(todo.findViewById(R.id.container).findViewById(R.id.rvTasks));
    }

    @Test
    public void deletedSelectionWaitsForTheUndoAndCompletedAreDeletedFromTheList() {
        ToDoMainActivity todo = openToDo();
        addTask(todo, "Keep");
        addTask(todo, "Drop");
        addTask(todo, "Done");
        ((CheckBox) row(tree(todo), "Done").findViewById(R.id.checkbox)).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Select all, delete, undo: nothing goes.
        select(todo, "Keep");
        actionItem(todo, R.id.cmSelectAll);
        actionItem(todo, R.id.cmDelete);
        // The deleted rows leave the tree at once, though they stay stored until the snackbar
        // goes.
        assertEquals(0, tree(todo).getAdapter().getCount());
        todo.getWindow().getDecorView().findViewById(R.id.snackbar_action).performClick();
        dismissSnackbar();
        // After undo and the timeout, all three tasks are stored as not deleted.
        assertEquals(List.of("0", "0", "0"), rows("SELECT deleted FROM Tasks"));

        // Select none ends the selection.
        select(todo, "Keep");
        actionItem(todo, R.id.cmSelectNone);
        // Select none ends the action mode, which clears the field.
        assertEquals(null, ReflectionHelpers.getField(todo, "actionMode"));

        select(todo, "Drop");
        actionItem(todo, R.id.cmDelete);
        // The timeout stores Drop's delete.
        dismissSnackbar();
        assertEquals(List.of("Done|0", "Drop|1", "Keep|0"), rows("SELECT title, deleted FROM Tasks ORDER BY title"));

        // Deletes the completed tasks of the list after the confirmation.
        shadowOf(todo).clickMenuItem(R.id.cmDeleteCompleted);
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Only the completed task, Done, gains deleted 1; Keep stays.
        assertEquals(List.of("Done|1", "Drop|1", "Keep|0"), rows("SELECT title, deleted FROM Tasks ORDER BY title"));
    }

    @Test
    public void listsAreRenamedReorderedAndDeletedWithUndo() {
        ToDoMainActivity todo = openToDo();
        shadowOf(todo).clickMenuItem(R.id.cmAddList);
        // The new list is the current page, so the rename below applies to it.
        typeAndOk("Home");
        shadowOf(todo).clickMenuItem(R.id.cmRename);
        typeAndOk("House");
        // The rename is stored under the new title.
        assertEquals(1, rows("SELECT _id FROM Lists WHERE title='House'").size());

        // Drag the last list to the top, then OK.
        shadowOf(todo).clickMenuItem(R.id.cmReorderLists);
        shadowOf(Looper.getMainLooper()).idle();
        com.priralor.android.epim_lib.dialogs.ChangeOrderDialog order = (com.priralor.android.epim_lib.dialogs.ChangeOrderDialog)
                todo.getSupportFragmentManager().findFragmentByTag("change_order_dialog");
        // The dialog's private drop listener, read by reflection, stands in for a drag.
        com.priralor.android.epim_lib.dslv.DragSortListView.DropListener drop = ReflectionHelpers.getField(order, "mDropListener");
        // Moves the row at 1 to 0, the second of the two lists to the top.
        drop.drop(1, 0);
        ((android.app.AlertDialog) order.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The lists' stored order, by list_index, puts House first.
        String first = rows("SELECT title FROM Lists WHERE deleted=0 ORDER BY list_index").get(0);
        assertEquals("House", first);
        com.google.android.material.tabs.TabLayout tabs = todo.findViewById(R.id.tabs);
        // The tabs follow the stored order.
        assertEquals("House", tabs.getTabAt(0).getText().toString());

        // Delete the current list; undo brings it back, a timed-out snackbar deletes it.
        ViewPager pager = todo.findViewById(R.id.container);
        // House's page is made current, so it is the list deleted.
        pager.setCurrentItem(0, false);
        shadowOf(todo).clickMenuItem(R.id.cmDeleteList);
        shadowOf(Looper.getMainLooper()).idle();
        // While the undo is offered, the list's tab is gone.
        assertEquals(1, tabs.getTabCount());
        todo.getWindow().getDecorView().findViewById(R.id.snackbar_action).performClick();
        dismissSnackbar();
        // Undo and the timeout bring the tab back.
        assertEquals(2, tabs.getTabCount());
        pager.setCurrentItem(0, false);
        shadowOf(todo).clickMenuItem(R.id.cmDeleteList);
        // No undo this time: the timeout stores the delete.
        dismissSnackbar();
        // No row with this title remains, deleted or not.
        assertEquals(List.of(), rows("SELECT title FROM Lists WHERE title='House'"));
        assertEquals(1, tabs.getTabCount());
    }

    /** Picks the sort dialog's row whose label starts with the given text. */
    private void sortBy(ToDoMainActivity todo, String label) {
        // The same search as chooseDueDate, for any label, with a last idle so the sort's effect
        // reaches the tree.
        shadowOf(todo).clickMenuItem(R.id.cmSort);
        shadowOf(Looper.getMainLooper()).idle();
        SortDialog dialog = (SortDialog) todo.getSupportFragmentManager().findFragmentByTag("sort_dialog");
        ListView options = find(dialog.getDialog().getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < options.getAdapter().getCount(); i++) {
            if (options.getAdapter().getItem(i).toString().startsWith(label)) {
                options.performItemClick(options.getChildAt(i), i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void touch(Activity activity, long downTime, int action, float x, float y) {
        // Every event of one gesture shares its down time; the event time is now and the meta
        // state is 0.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        // Sent through the activity, so the event reaches the view under that window point.
        activity.dispatchTouchEvent(event);
        // The event goes back to the pool after it is dispatched.
        event.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Holds the drag handle of one tree row and moves it, in window coordinates, down to the middle
     * of another row (the notes tree's test drags the same way).
     */
    public static void dragHandle(Activity activity, View from, View to) {
        // The row's drag handle view.
        View handle = from.findViewById(R.id.expand_collapse_toggle_holder);
        int[] at = new int[2];
        handle.getLocationInWindow(at);
        // The handle's centre in window coordinates.
        float x = at[0] + handle.getWidth() / 2f;
        float y = at[1] + handle.getHeight() / 2f;
        int[] target = new int[2];
        to.getLocationInWindow(target);
        // The target row's vertical centre, where the drag ends.
        float end = target[1] + to.getHeight() / 2f;
        // Taken once and shared by all the events of the gesture.
        long downTime = SystemClock.uptimeMillis();
        touch(activity, downTime, MotionEvent.ACTION_DOWN, x, y);
        // Moves down in 4-pixel steps; for example from 120 to 300 that is 45 moves, at 120, 124
        // up to 296. A target above the handle gives no moves, only the down and up events.
        for (float step = y; step < end; step += 4) {
            touch(activity, downTime, MotionEvent.ACTION_MOVE, x, step);
        }
        touch(activity, downTime, MotionEvent.ACTION_UP, x, end);
        // One second of looper time lets the drop's posted work finish.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
    }

    @Test
    public void draggingATaskInManualOrderStoresItsNewPlace() {
        ToDoMainActivity todo = openToDo();
        addTask(todo, "First");
        addTask(todo, "Second");
        addTask(todo, "Third");
        // Picks the sort row labelled with the manual-order string.
        sortBy(todo, context.getString(R.string.manual));
        // Manual order is stored as 5.
        assertEquals(5, context.getSharedPreferences("todo_preference", 0).getInt("td_pref_key_order_by", 0));
        String order = "SELECT title, parent_id FROM Tasks WHERE deleted=0 ORDER BY position";
        // By position the newest task is first, and all three are top-level.
        assertEquals(List.of("Third|null", "Second|null", "First|null"), rows(order));

        // Third, on top, held by its handle and dropped on the last row.
        ListView list = tree(todo);
        // Third, first in the tree, is dropped on the middle of First, the last row.
        dragHandle(todo, row(list, "Third"), row(list, "First"));
        // Third now holds the last position and is still top-level.
        assertEquals(List.of("Second|null", "First|null", "Third|null"), rows(order));
    }

    @Test
    public void draggingATaskLeavesTheOrderOfOtherListsAlone() {
        ToDoMainActivity todo = openToDo();
        addTask(todo, "First");
        addTask(todo, "Second");
        addTask(todo, "Third");
        shadowOf(todo).clickMenuItem(R.id.cmAddList);
        typeAndOk("Home");
        addTask(todo, "Keys");
        addTask(todo, "Wallet");
        String home = "SELECT title, position FROM Tasks WHERE list_id=(SELECT _id FROM Lists WHERE title='Home') ORDER BY position";
        // The tasks of Home, added while it was the current page, have positions 1 and 2, newest
        // first.
        assertEquals(List.of("Wallet|1", "Keys|2"), rows(home));

        ((ViewPager) todo.findViewById(R.id.container)).setCurrentItem(0, false);
        sortBy(todo, context.getString(R.string.manual));
        ListView list = tree(todo);
        dragHandle(todo, row(list, "Third"), row(list, "First"));
        // The drag in the first list leaves Home's positions as they were.
        assertEquals(List.of("Wallet|1", "Keys|2"), rows(home));
    }

    @Test
    public void collapseExpandAndHideCompletedChangeTheShownTree() {
        ToDoMainActivity todo = openToDo();
        addTask(todo, "Trip");
        select(todo, "Trip");
        // The action mode's sub-task item starts the editor for a sub-task of the selected task.
        actionItem(todo, R.id.cmAddSubTask);
        finishEditor(todo, "Pack", 0);
        // getCount counts the adapter's items: the task and its sub-task.
        assertEquals(2, tree(todo).getCount());

        shadowOf(todo).clickMenuItem(R.id.cmCollapseAll);
        shadowOf(Looper.getMainLooper()).idle();
        // Collapse is stored on the parent as expanded 0, and the sub-task leaves the tree.
        assertEquals(List.of("0"), rows("SELECT expanded FROM Tasks WHERE title='Trip'"));
        assertEquals(1, tree(todo).getCount());
        shadowOf(todo).clickMenuItem(R.id.cmExpandAll);
        shadowOf(Looper.getMainLooper()).idle();
        // Expand stores 1 again.
        assertEquals(List.of("1"), rows("SELECT expanded FROM Tasks WHERE title='Trip'"));
        assertEquals(2, tree(todo).getCount());

        ((CheckBox) row(tree(todo), "Pack").findViewById(R.id.checkbox)).performClick();
        // Pack is ticked before completed tasks are hidden.
        shadowOf(todo).clickMenuItem(R.id.cmHideCompleted);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(context.getSharedPreferences("todo_preference", 0).getBoolean("td_pref_key_hide_completed", false));
        // Only Trip remains.
        assertEquals(1, tree(todo).getCount());
    }

    /** Unchecks the row of the latest filter dialog that shows the label, and presses OK. */
    private void uncheckInFilter(String label) {
        androidx.appcompat.app.AlertDialog dialog =
                (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Only the laid-out rows are scanned, so the label's row must be on screen.
        ListView options = find(dialog.getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < options.getChildCount(); i++) {
            View option = options.getChildAt(i);
            if (label.equals(((android.widget.TextView) option.findViewById(R.id.category_item_description)).getText().toString())) {
                ((CheckBox) option.findViewById(R.id.category_item_visible)).setChecked(false);
            }
        }
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void categoryAndPriorityFiltersHideTheirTasks() {
        ToDoMainActivity todo = openToDo();
        addTask(todo, "Call");
        addTask(todo, "Pay");

        // Call gets the second category (the first is None, every task's default) through the
        // selection's category action.
        select(todo, "Call");
        actionItem(todo, R.id.cmEditCategory);
        // Row 1 of the category dialog gives Call the second category.
        long categoryId = pick(todo, "CategoryDialogFragment", 1);
        com.priralor.android.essentialpim.SQLiteRepository<com.priralor.android.essentialpim.models.Category> categoryStore =
                com.priralor.android.essentialpim.database.DBEpimHelper.getInstance(context).getCategoryRepository();

        shadowOf(todo).clickMenuItem(R.id.cmFilter);
        shadowOf(Looper.getMainLooper()).idle();
        // Unchecks the picked category by its name.
        uncheckInFilter(categoryStore.get(categoryId).getText());
        // The choice is stored on the category itself.
        assertTrue(!categoryStore.get(categoryId).getToDoTaskVisibility());
        // Only Pay, which has no category, is left.
        assertEquals(1, tree(todo).getCount());
        assertNotNull(row(tree(todo), "Pay"));

        // Pay has the default priority, medium.
        shadowOf(todo).clickMenuItem(R.id.cmPriorityFilter);
        shadowOf(Looper.getMainLooper()).idle();
        // Index 2 of the priorities array is the label the comment above calls medium, Pay's
        // priority.
        uncheckInFilter(context.getResources().getStringArray(R.array.priorities)[2]);
        // The stored flag checked is td_pref_show_priority_1, now false.
        assertTrue(!context.getSharedPreferences("todo_preference", 0).getBoolean("td_pref_show_priority_1", true));
        // No task is left, since Call was already hidden by the category.
        assertEquals(0, tree(todo).getCount());
    }

    @Test
    public void manageFieldsFromTheMenuHidesAndReordersTheEditorsFields() {
        ToDoMainActivity todo = openToDo();
        shadowOf(todo).clickMenuItem(R.id.cmManageFields);
        Intent intent = shadowOf(todo).getNextStartedActivityForResult().intent;
        // The screen is opened for the to-do module's fields.
        assertEquals(ManageFieldsActivity.TODO, intent.getIntExtra(ManageFieldsActivity.MODULE, -1));
        ManageFieldsActivity activity = Robolectric.buildActivity(ManageFieldsActivity.class, intent).setup().get();
        androidx.recyclerview.widget.RecyclerView fields = activity.findViewById(R.id.recycler_view_list_of_fields);
        // A RecyclerView lays out its rows only after measure and layout; 800 by 3000 pixels is
        // tall enough for the rows used below to exist.
        fields.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        fields.layout(0, 0, 800, 3000);

        // Notes (the ninth row) hidden, Dates moved below Show in calendar.
        fields.getChildAt(8).findViewById(R.id.field_visibility_button).performClick();
        // Row 0, Dates, moves down one place.
        fields.getChildAt(0).findViewById(R.id.field_move_down_button).performClick();

        android.content.SharedPreferences prefs = context.getSharedPreferences("todo_preference", 0);
        assertEquals(false, prefs.getBoolean("td_pref_field_visibility_notes", true));
        assertEquals(1, prefs.getInt("td_pref_field_position_dates", -1));
        // Dates now has position 1 and Show in calendar position 0.
        assertEquals(0, prefs.getInt("td_pref_field_position_show_in_calendar", -1));

        // The editor of a new task: Show in calendar, then the dates; no notes.
        todo.findViewById(R.id.fab).performClick();
        TaskEditActivity editor = Robolectric.buildActivity(TaskEditActivity.class,
                shadowOf(todo).getNextStartedActivityForResult().intent).setup().get();
        // The editor's fields container, whose children follow the stored positions.
        android.view.ViewGroup editorFields = editor.findViewById(R.id.td_edit_fields);
        assertEquals(editor.findViewById(R.id.td_edit_show_in_calendar), editorFields.getChildAt(0));
        assertNotNull(editorFields.getChildAt(1).findViewById(R.id.td_edit_start_check));
        // Hidden notes are gone from the editor.
        assertEquals(View.GONE, editor.findViewById(R.id.td_edit_notes).getVisibility());
    }

    @Test
    public void anEventSentFromTheCalendarAgendaBecomesATask() throws InterruptedException {
        EEvent event = new EEvent(context);
        event.setSubject("Dentist");
        // Stores the event with an empty list as the second argument.
        DBCalendarHelper.getInstance(context).addTask(event, new ArrayList<>());

        // The agenda tab of the calendar: the event's row selected, then Send.
        CalendarMainActivity calendar = Robolectric.buildActivity(CalendarMainActivity.class).setup().get();
        ((com.google.android.material.tabs.TabLayout) calendar.findViewById(R.id.tabs)).getTabAt(5).select();
        // Idles so the selected tab's fragment is created.
        shadowOf(Looper.getMainLooper()).idle();
        androidx.fragment.app.Fragment agenda = calendar.getSupportFragmentManager().findFragmentByTag("agenda_fragment");
        ListView list = agenda.getView().findViewById(R.id.agenda_list_view);
        int position = -1;
        // Polls for up to five seconds, with 20 ms between rounds and an idle in each; position
        // keeps the last row whose item is an EEvent with subject "Dentist".
        for (long end = System.currentTimeMillis() + 5000; position < 0 && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = 0; i < list.getCount(); i++) {
                Object item = list.getItemAtPosition(i);
                position = item instanceof EEvent
                        && "Dentist".equals(((EEvent) item).getSubject()) ? i : position;
            }
        }
        // Scrolls the row into view, so it is a laid-out child.
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        // The row's child index is its position minus the first visible position.
        View eventRow = list.getChildAt(position - list.getFirstVisiblePosition());
        list.getOnItemLongClickListener().onItemLongClick(list, eventRow, position, list.getItemIdAtPosition(position));
        // The agenda fragment's private actionMode field, read by reflection.
        android.view.ActionMode mode = ReflectionHelpers.getField(agenda, "actionMode");
        mode.getMenu().performIdentifierAction(R.id.mode_share, 0);
        Intent chooser = shadowOf(calendar).getNextStartedActivity();
        // The send intent inside the chooser.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);

        // The to-do screen is among the apps the chooser offers.
        ComponentName target = null;
        // Asks the package manager which activities accept the send intent; the to-do screen must
        // be among them.
        for (android.content.pm.ResolveInfo info : context.getPackageManager().queryIntentActivities(send, 0)) {
            if (ToDoMainActivity.class.getName().equals(info.activityInfo.name)) {
                target = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
            }
        }
        assertNotNull(target);
        // The to-do screen is built with the send intent aimed at it, as a pick in the chooser
        // would start it.
        Robolectric.buildActivity(ToDoMainActivity.class, new Intent(send).setComponent(target)).setup();
        // Polls until the Dentist task is stored and not deleted.
        awaitRows(List.of("Dentist|0"), "SELECT title, deleted FROM Tasks WHERE title='Dentist'");
    }
}
