package com.priralor.android.essentialpim.appwidget.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.Spinner;
import android.widget.TextView;

import com.priralor.android.calendar.activities.EventEditActivity;
import com.priralor.android.calendar.database.DBCalendarHelper;
import com.priralor.android.calendar.models.EEvent;
import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.activities.EpimMainActivity;
import com.priralor.android.essentialpim.appwidget.activities.AgendaWidgetConfigActivity;
import com.priralor.android.essentialpim.appwidget.services.AgendaListViewService;
import com.priralor.android.essentialpim.appwidget.services.NotesListViewService;
import com.priralor.android.essentialpim.appwidget.services.ToDoListViewService;
import com.priralor.android.notes.database.DBNotesHelper;
import com.priralor.android.notes.models.Note;
import com.priralor.android.notes.models.Tree;
import com.priralor.android.todo.database.DBTasksHelper;
import com.priralor.android.todo.models.ETask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.ArrayList;
import java.util.GregorianCalendar;

/**
 * The home-screen widgets: each is placed through the widget manager, filled by its update
 * service from rows the test stores, and its buttons are clicked as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks a widget view and returns the activity Intent the click started. */
    private Intent click(int widgetId, int viewId) {
        widgets.getViewFor(widgetId).findViewById(viewId).performClick();
        idle();
        return shadowOf(app).getNextStartedActivity();
    }

    /** True when one row the widget's list service gives shows the text in the given view. */
    private boolean rowsShow(RemoteViewsService.RemoteViewsFactory rows, int textViewId, String text) {
        rows.onCreate();
        rows.onDataSetChanged();
        for (int i = 0; i < rows.getCount(); i++) {
            RemoteViews row = rows.getViewAt(i);
            View view = row.apply(app, new FrameLayout(app));
            TextView label = view.findViewById(textViewId);
            if (label != null && text.equals(label.getText().toString())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void launchWidgetsOpenTheirModule() {
        int tasks = widgets.createWidget(TasksLaunchWidgetProvider.class, R.layout.tasks_icon_widget);
        Intent started = click(tasks, R.id.tasksImageView);
        assertEquals(EpimMainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("todo", started.getStringExtra("launch_module"));

        int pcSync = widgets.createWidget(PCSyncLaunchWidgetProvider.class, R.layout.owl_icon_widget);
        assertEquals("pc_sync", click(pcSync, R.id.owlImageView).getStringExtra("launch_module"));
    }

    @Test
    public void quickAddWidgetOpensTheEventEditor() {
        int id = widgets.createWidget(AddWidgetProvider.class, R.layout.widget_add_9x2);
        Intent started = click(id, R.id.add_task);
        assertEquals(EventEditActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("add_task", started.getStringExtra("operation"));
    }

    @Test
    public void agendaWidgetListsTodaysEventAndItsAddButtonOpensTheEditor() {
        EEvent event = new EEvent(app);
        event.setSubject("Dentist");
        GregorianCalendar due = (GregorianCalendar) event.getStartTime().clone();
        due.add(GregorianCalendar.HOUR_OF_DAY, 1);
        event.setDueTime(due);
        DBCalendarHelper.getInstance(app).addTask(event, new ArrayList<Long>());

        int id = widgets.createWidget(AgendaWidgetProvider.class, R.layout.widget_agenda);
        AgendaWidgetProvider.UpdateService service = Robolectric.setupService(AgendaWidgetProvider.UpdateService.class);
        service.onHandleWork(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));

        Intent rowsIntent = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        assertTrue(rowsShow(Robolectric.setupService(AgendaListViewService.class).onGetViewFactory(rowsIntent), R.id.event_subject, "Dentist"));

        Intent started = click(id, R.id.add_button);
        assertEquals(EpimMainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("EventEditActivity", started.getStringExtra("launch_activity"));
    }

    @Test
    public void agendaSettingsScreenSavesTheChoiceAndMarksTheWidgetConfigured() {
        int id = widgets.createWidget(AgendaWidgetProvider.class, R.layout.widget_agenda);
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClass(app, AgendaWidgetConfigActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        AgendaWidgetConfigActivity screen = Robolectric.buildActivity(AgendaWidgetConfigActivity.class, configure).setup().get();
        ((Spinner) screen.findViewById(R.id.transparency_spinner)).setSelection(5);
        idle();
        screen.findViewById(R.id.done_button).performClick();
        idle();

        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(50, AgendaWidgetConfigActivity.loadPref(app, id, AgendaWidgetConfigActivity.PREF_TRANSPARENCY, 20));
        assertTrue(app.getSharedPreferences("epim_preference", 0).getBoolean("appwidget" + id + "_configured", false));
    }

    @Test
    public void notesWidgetListsANoteOfItsNotebookAndNewNoteOpensTheEditor() {
        DBNotesHelper notesDb = DBNotesHelper.getInstance(app);
        Tree notebook = notesDb.getTreeRepository().get().get(0);
        Note note = new Note();
        note.setTitle("Groceries");
        note.setTreeId(notebook.getId());
        notesDb.getNoteRepository().put(note);

        int id = widgets.createWidget(NotesWidgetProvider.class, R.layout.notes_widget);
        NotesWidgetProvider.UpdateWidgetService service = Robolectric.setupService(NotesWidgetProvider.UpdateWidgetService.class);
        service.onHandleWork(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        TextView notebookName = widgets.getViewFor(id).findViewById(R.id.listName);
        assertEquals(notebook.getTitle(), notebookName.getText().toString());

        Intent rowsIntent = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        assertTrue(rowsShow(Robolectric.setupService(NotesListViewService.class).onGetViewFactory(rowsIntent),
                R.id.ntw_title_text_view, "Groceries"));

        Intent started = click(id, R.id.newNote);
        assertEquals("NoteEditActivity", started.getStringExtra("launch_activity"));
        assertEquals(notebook.getId().longValue(), started.getLongExtra("tree_id", -1));
    }

    @Test
    public void toDoWidgetListsATaskAndTicksItCompleted() {
        ETask task = new ETask();
        task.setSubject("Buy milk");
        // A new widget shows the first list.
        task.setListID(DBTasksHelper.getInstance(app).getAllLists().get(0).getId());
        long taskId = DBTasksHelper.getInstance(app).addTask(task, false);

        int id = widgets.createWidget(ToDoWidgetProvider.class, R.layout.widget_todo_layout);
        Intent rowsIntent = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        assertTrue(rowsShow(Robolectric.setupService(ToDoListViewService.class).onGetViewFactory(rowsIntent), R.id.txt_task_name, "Buy milk"));

        // The fill-in Intent of the row's check box, merged into the list's template.
        ToDoWidgetProvider.UpdateService service = Robolectric.setupService(ToDoWidgetProvider.UpdateService.class);
        service.onHandleWork(new Intent()
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                .putExtra(ToDoWidgetProvider.UpdateService.OPERATION, ToDoWidgetProvider.UpdateService.OPERATION_CHANGE_TASK_COMPLETION)
                .putExtra(ToDoWidgetProvider.UpdateService.TASK_ID, taskId)
                .putExtra(ToDoWidgetProvider.UpdateService.COMPELTION, ToDoWidgetProvider.UpdateService.COMPLETED));
        assertTrue(DBTasksHelper.getInstance(app).getTask(taskId).isCompleted());
    }
}
