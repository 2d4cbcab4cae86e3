// Still fails: the due-date view's adapter resolves theme attr 2130969086 (0x7f0401fe, unpinnable) to no drawable; a ticked daily task made in the editor has no row in the tree.
package com.priralor.android.todo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.viewpager.widget.ViewPager;

import com.priralor.android.davsync.DavService;
import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.activities.EpimMainActivity;
import com.priralor.android.todo.activities.PreviewTaskActivity;
import com.priralor.android.todo.activities.SearchActivity;
import com.priralor.android.todo.activities.ShortcutActivity;
import com.priralor.android.todo.activities.TaskEditActivity;
import com.priralor.android.todo.activities.ToDoMainActivity;
import com.priralor.android.todo.activities.ToDoPreferenceActivity;
import com.priralor.android.todo.database.DBTasksHelper;
import com.priralor.android.todo.dialogs.SortDialog;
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

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The to-do jobs, each started from the home screen's to-do button, on tasks made in the editor.
 */
@RunWith(RobolectricTestRunner.class)
public class ToDoPendingJobsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** Robolectric binds no service by itself: the screen's view model gets DavService's binder. */
    @Before
    public void bindDavService() {
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, DavService.class), Robolectric.setupService(DavService.class).onBind(null));
    }

    /** Opens the to-do screen the way the home screen's to-do button does. */
    private ToDoMainActivity openToDo() {
        EpimMainActivity home = Robolectric.buildActivity(EpimMainActivity.class).setup().get();
        home.todoClick(null);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(ToDoMainActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ToDoMainActivity.class, intent).setup().get();
    }

    /** Runs the editor that the to-do screen started for a result, with subject typed in. */
    private void finishEditor(Activity caller, String subject, int recurrencePosition) {
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(TaskEditActivity.class.getName(), started.intent.getComponent().getClassName());
        ActivityController<TaskEditActivity> editor = Robolectric.buildActivity(TaskEditActivity.class, started.intent).setup();
        EditText subjectText = editor.get().findViewById(R.id.td_edit_subject);
        subjectText.setText(subject);
        if (recurrencePosition > 0) {
            ((CheckBox) editor.get().findViewById(R.id.td_edit_start_check)).performClick();
            ((Spinner) editor.get().findViewById(R.id.td_edit_recurrence)).setSelection(recurrencePosition);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(editor.get()).clickMenuItem(R.id.td_edit_save);
        assertTrue(editor.get().isFinishing());
        ShadowActivity editorShadow = shadowOf(editor.get());
        shadowOf(caller).receiveResult(started.intent, editorShadow.getResultCode(), editorShadow.getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A new task from the to-do screen's add button. */
    private void addTask(ToDoMainActivity todo, String subject) {
        todo.findViewById(R.id.fab).performClick();
        finishEditor(todo, subject, 0);
    }

    private List<String> rows(String sql, String... args) {
        SQLiteDatabase db = DBTasksHelper.getInstance(context).getReadableDatabase();
        List<String> rows = new ArrayList<>();
        try (Cursor cursor = db.rawQuery(sql, args)) {
            while (cursor.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    row.append(i > 0 ? "|" : "").append(cursor.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    /** The current page's task tree. */
    private ListView tree(ToDoMainActivity todo) {
        ViewPager pager = todo.findViewById(R.id.container);
        shadowOf(Looper.getMainLooper()).idle();
        View page = pager.getChildAt(pager.getCurrentItem());
        return page.findViewById(R.id.tasks_list);
    }

    private View row(ListView list, String subject) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row.findViewById(R.id.name) != null
                    && subject.equals(((android.widget.TextView) row.findViewById(R.id.name)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row " + subject);
    }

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
        long end = System.currentTimeMillis() + 5000;
        while (!expected.equals(rows(sql)) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(expected, rows(sql));
    }

    @Test
    public void dueDateViewListsTasksUnderTheirGroupHeader() {
        ToDoMainActivity todo = openToDo();
        addTask(todo, "Someday");

        shadowOf(todo).clickMenuItem(R.id.cmViewType);
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog();
        dialog.getWindow().getDecorView().findViewById(R.id.dialogCheckBox).performClick();
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ViewPager pager = todo.findViewById(R.id.container);
        androidx.recyclerview.widget.RecyclerView tasks = pager.findViewById(R.id.rvTasks);
        // The "no due date" header and the task under it.
        assertEquals(2, tasks.getAdapter().getItemCount());
        assertTrue(context.getSharedPreferences("todo_preference", 0).getBoolean("td_pref_key_view_type_by_due_date", false));
    }

    @Test
    public void tickingARecurringTaskCompletesItAndCreatesTheNextOccurrence() {
        ToDoMainActivity todo = openToDo();
        todo.findViewById(R.id.fab).performClick();
        finishEditor(todo, "Water plants", 1);

        CheckBox box = row(tree(todo), "Water plants").findViewById(R.id.checkbox);
        box.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("Water plants|0|100", "Water plants|1|0"),
                rows("SELECT title, recurrence_type, completion FROM Tasks WHERE deleted=0 ORDER BY _id"));
    }
}
