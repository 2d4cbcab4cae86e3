/*
 * Runs the app's home-screen widgets under Robolectric: each test stores rows through the module
 * database helpers, places a widget with the shadow widget manager, runs that widget's update
 * service by calling onHandleWork directly, and then reads the drawn views or clicks them. Clicks
 * fire the PendingIntents the update attached, and their results are read back from the shadow
 * application's queues of started activities and sent broadcasts. A broadcast that a click sent is
 * handed straight to the update service as its next work, the way a provider forwards it. List
 * rows are checked by asking each list service's factory for its rows, and the widget id travels
 * in every Intent. The order matters: rows must be stored before the update runs, and the update
 * must run before views are read or clicked.
 */
package com.priralor.android.essentialpim.appwidget.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsAdapter;
import android.widget.RemoteViewsService;
import android.widget.Spinner;
import android.widget.TextView;

import com.priralor.android.calendar.activities.CalendarMainActivity;
import com.priralor.android.calendar.activities.EventEditActivity;
import com.priralor.android.calendar.activities.PreviewEventActivity;
import com.priralor.android.calendar.database.DBCalendarHelper;
import com.priralor.android.calendar.models.EEvent;
import com.priralor.android.calendar.fragments.MonthViewFragment;
import com.priralor.android.essentialpim.AppSingletons;
import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.activities.EpimMainActivity;
import com.priralor.android.essentialpim.appwidget.activities.AgendaWidgetConfigActivity;
import com.priralor.android.essentialpim.appwidget.activities.MonthWidgetConfigActivity;
import com.priralor.android.essentialpim.appwidget.services.AgendaListViewService;
import com.priralor.android.essentialpim.appwidget.services.MonthListViewService;
import com.priralor.android.essentialpim.appwidget.services.NotesListViewService;
import com.priralor.android.essentialpim.appwidget.services.ToDoListViewService;
import com.priralor.android.notes.activities.NoteEditActivity;
import com.priralor.android.notes.database.DBNotesHelper;
import com.priralor.android.notes.models.Note;
import com.priralor.android.notes.models.Tree;
import com.priralor.android.todo.activities.TaskEditActivity;
import com.priralor.android.todo.database.DBTasksHelper;
import com.priralor.android.todo.models.EList;
import com.priralor.android.todo.models.ETask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The home-screen widgets: each is placed through the widget manager, filled by its update
 * service from rows the test stores, and its buttons are clicked as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetJobsTest {

    /**
     * The application every helper, service and activity in these tests is built on; its shadow
     * holds the queues of started activities and sent broadcasts that the assertions read.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow of the widget manager: createWidget places a provider's widget and returns its
     * id, and getViewFor gives the host view that the widget's last update drew.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    /**
     * Runs every task queued on the main looper so far, so that work posted by a click, a
     * broadcast or an update finishes before the next assertion reads its result.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks a widget view and returns the activity Intent the click started. */
    private Intent click(int widgetId, int viewId) {
        // This only starts an activity if the widget's update attached a PendingIntent to that
        // view; a view without one starts nothing.
        widgets.getViewFor(widgetId).findViewById(viewId).performClick();
        idle();
        // Takes the oldest started activity still queued, so a test that leaves one unread would
        // get it here instead of the one from this click; it gives null if nothing started.
        return shadowOf(app).getNextStartedActivity();
    }

    @Before
    public void forgetDatabases() throws Exception {
        // As an @Before method, this runs ahead of every test, so AppSingletons.forget is called
        // before the test's first getInstance call on any database helper.
        AppSingletons.forget();
    }

    /** Hands work to the month widget's update service and waits for its drawing thread to end. */
    private static void drawMonth(MonthWidgetProvider.UpdateService service, Intent work) throws InterruptedException {
        // The month service draws on its own thread, so returning from onHandleWork does not mean
        // the views are drawn yet.
        service.onHandleWork(work);
        // Drawing threads are found by the class-name suffix; a thread that already ended is no
        // longer listed, and then the loop waits for nothing.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().endsWith("MonthWidgetProvider$UpdateService$UpdateThread")) {
                // Waits at most ten seconds for each thread; a thread that is still running
                // afterwards lets the test go on without its drawing.
                thread.join(10000);
            }
        }
        // Runs whatever the drawing thread posted to the main looper, so the widget's host view
        // shows the new month before it is read.
        idle();
    }

    /** Clicks a widget view and returns the broadcast its click sent to the widget's provider. */
    private Intent clickBroadcast(int widgetId, int viewId) {
        widgets.getViewFor(widgetId).findViewById(viewId).performClick();
        idle();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The broadcast list keeps every broadcast since it was last cleared, so the newest entry
        // is the one this click sent; an empty list would throw here.
        return sent.get(sent.size() - 1);
    }

    /**
     * The Intent of the list service that a widget's last update gives one of its list views, read
     * from the views as a launcher applies them into its host view.
     */
    private Intent rowsIntentOf(int widgetId, int listId) {
        // The shadow keeps its placed widgets in a private map keyed by widget id, and each entry
        // keeps the RemoteViews of that widget's last update.
        Map<Integer, ?> placed = ReflectionHelpers.getField(widgets, "widgetInfos");
        RemoteViews last = ReflectionHelpers.getField(placed.get(widgetId), "lastRemoteViews");
        // Applying the views under an AppWidgetHostView context is what makes the list view set up
        // a remote adapter from its service Intent, as a launcher does.
        View applied = last.apply(app, new AppWidgetHostView(app));
        // The list view keeps that adapter in a private field, and its service Intent is the one
        // that tells the list service which widget and which list it serves.
        RemoteViewsAdapter rows = ReflectionHelpers.getField(applied.findViewById(listId), "mRemoteAdapter");
        return rows.getRemoteViewsServiceIntent();
    }

    private long addEventToday(String subject) {
        EEvent event = new EEvent(app);
        event.setSubject(subject);
        // The due time starts as a clone, so moving it leaves the event's start calendar alone; a
        // start of 09:30 gives a due time of 10:30 on the same day.
        GregorianCalendar due = (GregorianCalendar) event.getStartTime().clone();
        due.add(GregorianCalendar.HOUR_OF_DAY, 1);
        event.setDueTime(due);
        // Returns the id the calendar database gave the stored event; the tests compare it with
        // the task_id extra that opening the event carries.
        return DBCalendarHelper.getInstance(app).addTask(event, new ArrayList<Long>());
    }

    /** The widget providers sent an update broadcast since the last call. */
    private Set<String> updatedProviders() {
        // A set, so a provider updated several times since the last call is named only once.
        Set<String> providers = new HashSet<>();
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(sent.getAction())) {
                // Removes the test's own package and its dot from the provider class name, so
                // com.priralor.android.essentialpim.appwidget.providers.AgendaWidgetProvider
                // becomes AgendaWidgetProvider; a provider in another package would keep its full
                // name.
                providers.add(sent.getComponent().getClassName().replace(getClass().getPackage().getName() + ".", ""));
            }
        }
        // Clearing the list means the next call sees only the updates sent after this one.
        shadowOf(app).clearBroadcastIntents();
        return providers;
    }

    /** True when one row the widget's list service gives shows the text in the given view. */
    private boolean rowsShow(RemoteViewsService.RemoteViewsFactory rows, int textViewId, String text) {
        // The factory has to be created and told its data changed before getCount, because the
        // rows are counted from the data that onDataSetChanged loads.
        rows.onCreate();
        rows.onDataSetChanged();
        for (int i = 0; i < rows.getCount(); i++) {
            RemoteViews row = rows.getViewAt(i);
            // Each row is applied into a plain parent so that its text views can be read like real
            // views.
            View view = row.apply(app, new FrameLayout(app));
            TextView label = view.findViewById(textViewId);
            // Rows whose layout has no view with this id, such as day headers, give null and are
            // skipped.
            if (label != null && text.equals(label.getText().toString())) {
                return true;
            }
        }
        // Reached when no row matches, which includes a factory that gives no rows at all.
        return false;
    }

    @Test
    public void launchWidgetsOpenTheirModule() {
        // The widget is placed with the provider's own layout, and the provider's update is what
        // gives tasksImageView its click.
        int tasks = widgets.createWidget(TasksLaunchWidgetProvider.class, R.layout.tasks_icon_widget);
        // Launch widgets open the main activity and name the module in an extra, rather than
        // starting the module's own screen.
        Intent started = click(tasks, R.id.tasksImageView);
        assertEquals(EpimMainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("todo", started.getStringExtra("launch_module"));

        int pcSync = widgets.createWidget(PCSyncLaunchWidgetProvider.class, R.layout.owl_icon_widget);
        // The PC sync widget reaches the same main activity, with only the launch_module extra
        // telling the two apart.
        assertEquals("pc_sync", click(pcSync, R.id.owlImageView).getStringExtra("launch_module"));
    }

    @Test
    public void quickAddWidgetOpensTheEventEditor() {
        int id = widgets.createWidget(AddWidgetProvider.class, R.layout.widget_add_9x2);
        Intent started = click(id, R.id.add_task);
        assertEquals(EventEditActivity.class.getName(), started.getComponent().getClassName());
        // The operation extra tells the editor to create a new event rather than open a stored
        // one.
        assertEquals("add_task", started.getStringExtra("operation"));
    }

    @Test
    public void agendaWidgetListsTodaysEventAndItsAddButtonOpensTheEditor() {
        // The event is stored before the widget's update runs, so the list service finds it when
        // it loads.
        addEventToday("Dentist");

        int id = widgets.createWidget(AgendaWidgetProvider.class, R.layout.widget_agenda);
        AgendaWidgetProvider.UpdateService service = Robolectric.setupService(AgendaWidgetProvider.UpdateService.class);
        // The update service takes the ids of the widgets it should draw as an int array, here
        // just this one widget.
        service.onHandleWork(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));

        // Only the widget id is needed for the agenda list service to know whose rows to give.
        Intent rowsIntent = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        assertTrue(rowsShow(Robolectric.setupService(AgendaListViewService.class).onGetViewFactory(rowsIntent), R.id.event_subject, "Dentist"));

        Intent started = click(id, R.id.add_button);
        assertEquals(EpimMainActivity.class.getName(), started.getComponent().getClassName());
        // The add button goes through the main activity, which names the editor to open in
        // launch_activity.
        assertEquals("EventEditActivity", started.getStringExtra("launch_activity"));
    }

    @Test
    public void agendaWidgetOpensTheAgendaScrollsBackToTodayAndOpensTheClickedEvent() {
        long eventId = addEventToday("Dentist");
        int id = widgets.createWidget(AgendaWidgetProvider.class, R.layout.widget_agenda);
        // Saved before the update runs, so the update reads it when it draws the widget's today
        // button, which the test clicks below.
        AgendaWidgetConfigActivity.savePref(app, id, AgendaWidgetConfigActivity.PREF_SHOW_TODAY, true);
        AgendaWidgetProvider.UpdateService service = Robolectric.setupService(AgendaWidgetProvider.UpdateService.class);
        service.onHandleWork(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));

        // The day label opens the calendar on its agenda.
        EpimMainActivity main = Robolectric.buildActivity(EpimMainActivity.class, click(id, R.id.day_label)).setup().get();
        // Building the main activity with the click's Intent and running its setup is what makes
        // it start the calendar screen that is asserted next.
        Intent calendar = shadowOf(main).getNextStartedActivity();
        assertEquals(CalendarMainActivity.class.getName(), calendar.getComponent().getClassName());
        assertEquals("agenda_fragment", calendar.getStringExtra(CalendarMainActivity.EXTRA_OPEN_UP));

        // Today scrolls the list the user moved back to its top.
        ListView list = widgets.getViewFor(id).findViewById(R.id.agenda_listview);
        // The shadow records the position the list was last smooth-scrolled to, so a later scroll
        // to 0 can be seen.
        list.smoothScrollToPosition(3);
        // The today button sends a broadcast to the provider; handing it to the service as work
        // makes the service scroll the list back.
        service.onHandleWork(clickBroadcast(id, R.id.today_button));
        assertEquals(0, shadowOf(list).getSmoothScrolledPosition());

        // The event row (after its day header): the factory's fill-in Intent merged into the list's template.
        RemoteViewsService.RemoteViewsFactory rows = Robolectric.setupService(AgendaListViewService.class)
                .onGetViewFactory(rowsIntentOf(id, R.id.agenda_listview));
        rows.onDataSetChanged();
        // Row 0 is the header of today's day and row 1 is the event under it.
        RemoteViews row = rows.getViewAt(1);
        // With this flag, applying the row stores its fill-in Intent as a view tag instead of
        // setting a click handler, as it happens for rows inside a collection.
        row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
        // The tag holds the click response that wraps the row's fill-in Intent.
        Object response = row.apply(app, new FrameLayout(app)).getTag(com.android.internal.R.id.fillInIntent);
        // The list view's tag holds the PendingIntent template its update set, and the row click
        // starts from a copy of that template's Intent.
        Intent rowClick = new Intent(shadowOf((PendingIntent) list.getTag()).getSavedIntent());
        // Merges the row's extras into the template, as a launcher does when a row is clicked, so
        // the result carries both the widget id and the event's id.
        rowClick.fillIn(ReflectionHelpers.<Intent>getField(response, "mFillIntent"), 0);
        // The merged Intent goes to the service as work, and the service starts the main activity
        // that names what to open.
        service.onHandleWork(rowClick);
        // Running that activity's setup makes it start the preview screen, which is asserted next.
        main = Robolectric.buildActivity(EpimMainActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        Intent preview = shadowOf(main).getNextStartedActivity();
        assertEquals(PreviewEventActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(eventId, preview.getLongExtra("task_id", -1));
    }

    @Test
    public void agendaSettingsScreenSavesTheChoiceAndMarksTheWidgetConfigured() {
        int id = widgets.createWidget(AgendaWidgetProvider.class, R.layout.widget_agenda);
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClass(app, AgendaWidgetConfigActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // The settings screen reads the widget id from the configure Intent, the same way the
        // launcher starts it.
        AgendaWidgetConfigActivity screen = Robolectric.buildActivity(AgendaWidgetConfigActivity.class, configure).setup().get();
        ((Spinner) screen.findViewById(R.id.transparency_spinner)).setSelection(5);
        // Lets the spinner's selection reach its listener before Done is clicked; the test expects
        // position 5 to store 50.
        idle();
        // Done saves the choices, sets the result and finishes the screen.
        screen.findViewById(R.id.done_button).performClick();
        idle();

        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The default of 20 is what loadPref gives when nothing was saved, so reading 50 shows
        // that the save happened.
        assertEquals(50, AgendaWidgetConfigActivity.loadPref(app, id, AgendaWidgetConfigActivity.PREF_TRANSPARENCY, 20));
        // The configured flag sits in the epim_preference file under a key built from the widget
        // id; widget 7 gives appwidget7_configured.
        assertTrue(app.getSharedPreferences("epim_preference", 0).getBoolean("appwidget" + id + "_configured", false));
    }

    @Test
    public void notesWidgetListsANoteOfItsNotebookAndNewNoteOpensTheEditor() {
        DBNotesHelper notesDb = DBNotesHelper.getInstance(app);
        // A fresh database holds at least one notebook; the first one is the notebook a new notes
        // widget shows.
        Tree notebook = notesDb.getTreeRepository().get().get(0);
        Note note = new Note();
        note.setTitle("Groceries");
        note.setTreeId(notebook.getId());
        // The note is stored before the widget is placed, so the first update and the list service
        // both see it.
        notesDb.getNoteRepository().put(note);

        int id = widgets.createWidget(NotesWidgetProvider.class, R.layout.notes_widget);
        NotesWidgetProvider.UpdateWidgetService service = Robolectric.setupService(NotesWidgetProvider.UpdateWidgetService.class);
        service.onHandleWork(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        TextView notebookName = widgets.getViewFor(id).findViewById(R.id.listName);
        // The header of the widget names the notebook whose notes it lists.
        assertEquals(notebook.getTitle(), notebookName.getText().toString());

        // Only the widget id is needed for the notes list service to find which notebook the
        // widget shows.
        Intent rowsIntent = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        assertTrue(rowsShow(Robolectric.setupService(NotesListViewService.class).onGetViewFactory(rowsIntent),
                R.id.ntw_title_text_view, "Groceries"));

        Intent started = click(id, R.id.newNote);
        assertEquals("NoteEditActivity", started.getStringExtra("launch_activity"));
        // New Note creates the note in the shown notebook, passing that notebook's id in tree_id.
        assertEquals(notebook.getId().longValue(), started.getLongExtra("tree_id", -1));
    }

    @Test
    public void toDoWidgetListsATaskAndTicksItCompleted() {
        ETask task = new ETask();
        task.setSubject("Buy milk");
        // A new widget shows the first list.
        task.setListID(DBTasksHelper.getInstance(app).getAllLists().get(0).getId());
        // Stored before the widget is placed, so the list service already finds the task when the
        // widget shows the first list.
        long taskId = DBTasksHelper.getInstance(app).addTask(task, false);

        int id = widgets.createWidget(ToDoWidgetProvider.class, R.layout.widget_todo_layout);
        Intent rowsIntent = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // The row check runs without an update-service call, because the list service reads the
        // widget's list from the widget id alone.
        assertTrue(rowsShow(Robolectric.setupService(ToDoListViewService.class).onGetViewFactory(rowsIntent), R.id.txt_task_name, "Buy milk"));

        // The fill-in Intent of the row's check box, merged into the list's template.
        ToDoWidgetProvider.UpdateService service = Robolectric.setupService(ToDoWidgetProvider.UpdateService.class);
        // The completion extras are the ones a row's check box adds to the list's template, sent
        // here as one Intent.
        service.onHandleWork(new Intent()
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                .putExtra(ToDoWidgetProvider.UpdateService.OPERATION, ToDoWidgetProvider.UpdateService.OPERATION_CHANGE_TASK_COMPLETION)
                .putExtra(ToDoWidgetProvider.UpdateService.TASK_ID, taskId)
                .putExtra(ToDoWidgetProvider.UpdateService.COMPELTION, ToDoWidgetProvider.UpdateService.COMPLETED));
        // Reads the task back from the database, so this proves the service stored the change and
        // not only redrew the row.
        assertTrue(DBTasksHelper.getInstance(app).getTask(taskId).isCompleted());
    }

    private void assertMonthShown(int widgetId, GregorianCalendar month) {
        // GregorianCalendar months count from 0, so January is index 0 of the month names.
        String[] names = app.getResources().getStringArray(R.array.month_names);
        View view = widgets.getViewFor(widgetId);
        // Both the month label and the year label must match, so paging across a year boundary is
        // checked too.
        assertEquals(names[month.get(GregorianCalendar.MONTH)], ((TextView) view.findViewById(R.id.current_month)).getText().toString());
        assertEquals(String.valueOf(month.get(GregorianCalendar.YEAR)), ((TextView) view.findViewById(R.id.current_year)).getText().toString());
    }

    @Test
    public void monthWidgetShowsTheEventOnItsDayPagesMonthsAndOpensTheClickedDay() throws Exception {
        // The event is stored before the first draw, so today's cell lists it.
        addEventToday("Dentist");
        int id = widgets.createWidget(MonthWidgetProvider.class, R.layout.month_widget_layout);
        // The launcher gives the placed widget its size; the day cells fit four events.
        Bundle size = new Bundle();
        // Only the maximum height is given; the provider works out the cell size from it.
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 400);
        AppWidgetManager.getInstance(app).updateAppWidgetOptions(id, size);
        // Sends the options-changed broadcast to the provider itself, as a launcher does after
        // resizing the widget.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED).setClass(app, MonthWidgetProvider.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, size));
        // Runs the provider's handling of that broadcast before the service draws.
        idle();

        MonthWidgetProvider.UpdateService service = Robolectric.setupService(MonthWidgetProvider.UpdateService.class);
        // The ids array asks the service to draw this one widget for the current month.
        drawMonth(service, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        GregorianCalendar today = new GregorianCalendar();
        assertMonthShown(id, today);

        // Today's cell: its number, and the event among the rows of its day list.
        int cell = 0;
        // Counts the days from the first date the grid shows up to today to find today's cell; a
        // grid starting on the 28th of the month before, with today the 3rd, gives cell 6.
        for (GregorianCalendar day = MonthWidgetProvider.firstDate(app, MonthViewFragment.positionOfMonth(today));
             !MonthWidgetProvider.UpdateService.isOneday(day, today); day.add(GregorianCalendar.DAY_OF_YEAR, 1)) {
            // Each day moved forward is one cell further in the grid's order.
            cell++;
        }
        View grid = widgets.getViewFor(id);
        // The service keeps arrays of view ids, one per cell, so the cell index picks today's date
        // label.
        TextView date = grid.findViewById(MonthWidgetProvider.UpdateService.dates[cell]);
        assertEquals(String.valueOf(today.get(GregorianCalendar.DAY_OF_MONTH)), date.getText().toString());
        // Each cell has its own list view with its own service Intent, so only today's list is
        // asked for its rows.
        Intent rows = rowsIntentOf(id, MonthWidgetProvider.UpdateService.lists[cell]);
        assertTrue(rowsShow(Robolectric.setupService(MonthListViewService.class).onGetViewFactory(rows),
                R.id.event_subject_simple, "Dentist"));

        // Built on the 1st so that only its month and year, which assertMonthShown reads, come
        // into play as it moves.
        GregorianCalendar month = new GregorianCalendar(today.get(GregorianCalendar.YEAR), today.get(GregorianCalendar.MONTH), 1);
        // The arrow's broadcast goes back to the service as work, and drawMonth waits until the
        // month is drawn.
        drawMonth(service, clickBroadcast(id, R.id.previous_month));
        month.add(GregorianCalendar.MONTH, -1);
        assertMonthShown(id, month);
        drawMonth(service, clickBroadcast(id, R.id.today));
        assertMonthShown(id, today);
        drawMonth(service, clickBroadcast(id, R.id.next_month));
        // Two months on from last month is next month.
        month.add(GregorianCalendar.MONTH, 2);
        assertMonthShown(id, month);
        // Going back to today puts today's cell at the same index again, so the day click below
        // opens today.
        drawMonth(service, clickBroadcast(id, R.id.today));

        // A day's click opens the calendar's day view on that day.
        Intent started = click(id, MonthWidgetProvider.UpdateService.clickLayouts[cell]);
        // The main activity reads the click's extras and starts the calendar on the named view.
        EpimMainActivity main = Robolectric.buildActivity(EpimMainActivity.class, started).setup().get();
        Intent calendar = shadowOf(main).getNextStartedActivity();
        assertEquals(CalendarMainActivity.class.getName(), calendar.getComponent().getClassName());
        assertEquals("day_fragment", calendar.getStringExtra(CalendarMainActivity.EXTRA_OPEN_UP));
        GregorianCalendar shownDay = new GregorianCalendar();
        // The calendar gets its day in milliseconds, so the assertion compares days and not exact
        // instants.
        shownDay.setTimeInMillis(calendar.getLongExtra(CalendarMainActivity.EXTRA_CURRENT_DAY_MILLIS, 0));
        // isOneday matches two calendars on the same day whatever their times of day.
        assertTrue(MonthWidgetProvider.UpdateService.isOneday(shownDay, today));
    }

    @Test
    public void monthSettingsScreenSavesTheChoice() {
        int id = widgets.createWidget(MonthWidgetProvider.class, R.layout.month_widget_layout);
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClass(app, MonthWidgetConfigActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // The three changes below are made before Done, so one save stores all of them.
        MonthWidgetConfigActivity screen = Robolectric.buildActivity(MonthWidgetConfigActivity.class, configure).setup().get();
        ((CheckBox) screen.findViewById(R.id.show_weeks_check)).setChecked(true);
        ((CheckBox) screen.findViewById(R.id.show_completed_check)).setChecked(false);
        ((Spinner) screen.findViewById(R.id.transparency_spinner)).setSelection(5);
        // Lets the check boxes and the spinner deliver their changes before Done is clicked.
        idle();
        screen.findViewById(R.id.done_button).performClick();
        idle();

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Default 20 against an expected 50, so the value can only come from the save.
        assertEquals(50, MonthWidgetConfigActivity.loadPref(app, id, MonthWidgetConfigActivity.PREF_TRANSPARENCY, 20));
        // The default is false and the expected value true, so reading true shows that show-weeks
        // was saved.
        assertTrue(MonthWidgetConfigActivity.loadPref(app, id, MonthWidgetConfigActivity.PREF_SHOW_WEEKS, false));
        // The default is true and the expected value false, so reading false shows that
        // show-completed was saved.
        assertFalse(MonthWidgetConfigActivity.loadPref(app, id, MonthWidgetConfigActivity.PREF_SHOW_COMPLETED, true));
        assertTrue(app.getSharedPreferences("epim_preference", 0).getBoolean("appwidget" + id + "_configured", false));
    }

    @Test
    public void notesWidgetPagesNotebooksOpensANoteAndCollapsesItsChildren() {
        DBNotesHelper notesDb = DBNotesHelper.getInstance(app);
        Tree notebook = notesDb.getTreeRepository().get().get(0);
        // The new notebook is given the index right after the first one, so paging right from the
        // first notebook reaches it.
        notesDb.getTreeRepository().put(new Tree(null, null, "Work", notebook.getIndex() + 1, null));
        Note trip = new Note();
        trip.setTitle("Trip");
        trip.setTreeId(notebook.getId());
        // The id of the stored note is kept because Tickets needs it as its parent and the open
        // request carries it.
        long tripId = notesDb.getNoteRepository().put(trip);
        Note tickets = new Note();
        tickets.setTitle("Tickets");
        tickets.setTreeId(notebook.getId());
        // Tickets is a child of Trip, so collapsing Trip should hide it from the rows.
        tickets.setParentId(tripId);
        notesDb.getNoteRepository().put(tickets);

        int id = widgets.createWidget(NotesWidgetProvider.class, R.layout.notes_widget);
        NotesWidgetProvider.UpdateWidgetService service = Robolectric.setupService(NotesWidgetProvider.UpdateWidgetService.class);
        service.onHandleWork(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        // The arrow's broadcast goes back to the service as work, and the service redraws the
        // header with the next notebook.
        service.onHandleWork(clickBroadcast(id, R.id.arrowTreeRight));
        assertEquals("Work", ((TextView) widgets.getViewFor(id).findViewById(R.id.listName)).getText().toString());
        service.onHandleWork(clickBroadcast(id, R.id.arrowTreeLeft));
        assertEquals(notebook.getTitle(), ((TextView) widgets.getViewFor(id).findViewById(R.id.listName)).getText().toString());

        // The rows' fill-in Intents, merged into the list's template.
        Intent template = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra("note_id", tripId);
        // The open operation with the note's id makes the service start the main activity, naming
        // the note editor.
        service.onHandleWork(new Intent(template).putExtra(NotesWidgetProvider.UpdateWidgetService.OPERATION,
                NotesWidgetProvider.UpdateWidgetService.OPERATION_OPEN));
        // Read from the app, not from an activity, because the service started this one itself.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("NoteEditActivity", started.getStringExtra("launch_activity"));
        assertEquals(tripId, started.getLongExtra("note_id", -1));

        // A new factory is made for each check, so the rows reflect what the service stored and
        // not state left in an earlier factory.
        Intent rowsIntent = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        assertTrue(rowsShow(Robolectric.setupService(NotesListViewService.class).onGetViewFactory(rowsIntent),
                R.id.ntw_title_text_view, "Tickets"));
        // Expand toggles Trip; its children are listed at first, so this call collapses them.
        service.onHandleWork(new Intent(template).putExtra(NotesWidgetProvider.UpdateWidgetService.OPERATION,
                NotesWidgetProvider.UpdateWidgetService.OPERATION_EXPAND));
        // Tickets is gone once Trip is collapsed, while the same kind of factory showed it before.
        assertFalse(rowsShow(Robolectric.setupService(NotesListViewService.class).onGetViewFactory(rowsIntent),
                R.id.ntw_title_text_view, "Tickets"));
    }

    @Test
    public void toDoWidgetPagesListsAddsToTheShownListPreviewsAndCollapsesATask() {
        DBTasksHelper tasksDb = DBTasksHelper.getInstance(app);
        EList first = tasksDb.getAllLists().get(0);
        // The second list is given the index right after the first one, so Next reaches it; its id
        // is compared with the add button's extra.
        long work = tasksDb.addList(new EList(null, null, "Work", first.getIndex() + 1), false);
        ETask trip = new ETask();
        trip.setSubject("Trip");
        trip.setListID(first.getId());
        long tripId = tasksDb.addTask(trip, false);
        ETask pack = new ETask();
        pack.setSubject("Pack");
        pack.setListID(first.getId());
        // Pack is a subtask of Trip, so collapsing Trip should hide it.
        pack.setParentID(tripId);
        tasksDb.addTask(pack, false);

        int id = widgets.createWidget(ToDoWidgetProvider.class, R.layout.widget_todo_layout);
        ToDoWidgetProvider.UpdateService service = Robolectric.setupService(ToDoWidgetProvider.UpdateService.class);
        service.onHandleWork(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        // Next's broadcast goes back to the service as work, and the service redraws the title
        // with the Work list.
        service.onHandleWork(clickBroadcast(id, R.id.btn_next));
        assertEquals("Work", ((TextView) widgets.getViewFor(id).findViewById(R.id.lbl_title)).getText().toString());
        // The add button carries the id of the shown list in tree_id, so it changes as the widget
        // is paged.
        assertEquals(work, click(id, R.id.add).getLongExtra("tree_id", -1));
        // Prev brings the widget back to the first list, which is where Trip and Pack were stored.
        service.onHandleWork(clickBroadcast(id, R.id.btn_prev));
        assertEquals(first.getTitle(), ((TextView) widgets.getViewFor(id).findViewById(R.id.lbl_title)).getText().toString());

        // The rows' fill-in Intents, merged into the list's template.
        Intent template = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                .putExtra(ToDoWidgetProvider.UpdateService.TASK_ID, tripId);
        // The open-preview operation with the task's id makes the service start the main activity,
        // naming the task preview.
        service.onHandleWork(new Intent(template).putExtra(ToDoWidgetProvider.UpdateService.OPERATION,
                ToDoWidgetProvider.UpdateService.OPERATION_OPEN_PREVIEW));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("PreviewTaskActivity", started.getStringExtra("launch_activity"));
        assertEquals(tripId, started.getLongExtra("task_id", -1));

        // Only the widget id is passed; the service works out the widget's shown list itself.
        Intent rowsIntent = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        assertTrue(rowsShow(Robolectric.setupService(ToDoListViewService.class).onGetViewFactory(rowsIntent), R.id.txt_task_name, "Pack"));
        // Expand toggles Trip; its subtasks are listed at first, so this call collapses them.
        service.onHandleWork(new Intent(template).putExtra(ToDoWidgetProvider.UpdateService.OPERATION,
                ToDoWidgetProvider.UpdateService.OPERATION_EXPAND));
        // Pack is gone once Trip is collapsed, while it was listed before.
        assertFalse(rowsShow(Robolectric.setupService(ToDoListViewService.class).onGetViewFactory(rowsIntent), R.id.txt_task_name, "Pack"));
    }

    @Test
    public void savingInTheEditorsUpdatesTheWidgetsOfTheirModule() {
        // One widget of each list-showing kind is placed, so an update to any of them can be seen.
        widgets.createWidget(AgendaWidgetProvider.class, R.layout.widget_agenda);
        widgets.createWidget(MonthWidgetProvider.class, R.layout.month_widget_layout);
        widgets.createWidget(ToDoWidgetProvider.class, R.layout.widget_todo_layout);
        widgets.createWidget(NotesWidgetProvider.class, R.layout.notes_widget);
        // Called only to clear the updates sent while placing the widgets, so the checks below see
        // only what each save sent.
        updatedProviders();

        // Each editor as a widget's add button opens it.
        EventEditActivity events = Robolectric.buildActivity(EventEditActivity.class,
                new Intent(app, EventEditActivity.class).putExtra("operation", "add_task")).setup().get();
        ((EditText) events.findViewById(R.id.event_edit_subject)).setText("Dentist");
        // Saving runs through the menu item, the same as the user's Done.
        shadowOf(events).clickMenuItem(R.id.menu_done);
        idle();
        // Exactly these two, so saving an event must update both calendar widgets and no task or
        // note widget.
        assertEquals(Set.of("AgendaWidgetProvider", "MonthWidgetProvider"), updatedProviders());

        TaskEditActivity tasks = Robolectric.buildActivity(TaskEditActivity.class,
                new Intent(app, TaskEditActivity.class).putExtra("operation", 0)).setup().get();
        ((EditText) tasks.findViewById(R.id.td_edit_subject)).setText("Buy milk");
        // The save item stores the task and sends the widget updates.
        shadowOf(tasks).clickMenuItem(R.id.td_edit_save);
        idle();
        // Checked with contains, so updates to other providers from this save do not fail the
        // test.
        assertTrue(updatedProviders().contains("ToDoWidgetProvider"));

        NoteEditActivity notes = Robolectric.buildActivity(NoteEditActivity.class,
                new Intent(app, NoteEditActivity.class).putExtra(NoteEditActivity.OPERATION, 0)).setup().get();
        ((EditText) notes.findViewById(R.id.title)).setText("Groceries");
        // The done item saves the note and sends the widget updates.
        shadowOf(notes).clickMenuItem(R.id.done);
        idle();
        // Exactly the notes widget, so saving a note updates no calendar or task widget.
        assertEquals(Set.of("NotesWidgetProvider"), updatedProviders());
    }
}
