package com.priralor.android.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.priralor.android.calendar.activities.CalendarMainActivity;
import com.priralor.android.calendar.activities.CalendarPreferenceActivity;
import com.priralor.android.calendar.activities.CategoryEditActivity;
import com.priralor.android.calendar.activities.EventEditActivity;
import com.priralor.android.calendar.activities.PreviewEventActivity;
import com.priralor.android.calendar.activities.SearchActivity;
import com.priralor.android.calendar.activities.ShortcutActivity;
import com.priralor.android.calendar.database.DBCalendarHelper;
import com.priralor.android.calendar.models.EEvent;
import com.priralor.android.calendar.models.PlaceReminder;
import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.database.DBEpimHelper;
import com.priralor.android.essentialpim.models.Category;
import com.priralor.android.davsync.DavService;
import com.priralor.android.essentialpim.services.GeofenceService;
import com.priralor.android.todo.database.DBTasksHelper;
import com.priralor.android.todo.models.ETask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The calendar's jobs, each from the calendar screen started by its Intent, on events made
 * through the editor; each asserts what the job leaves in calendar_db, the preferences or the
 * started Intents.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Robolectric binds no service by itself: the screens' view models get DavService's binder. */
    @Before
    public void bindDavService() {
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DavService.class),
                Robolectric.setupService(DavService.class).onBind(null));
    }

    /** Waits for work that an AsyncTask does on its own thread, then for its main-thread end. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            idle();
        }
    }

    private List<EEvent> events() {
        return DBCalendarHelper.getInstance(app).getAllTasks(false, true, true, false);
    }

    private EEvent event(String subject) {
        for (EEvent event : events()) {
            if (event.getSubject().equals(subject) && !event.isDeleted()) {
                return event;
            }
        }
        return null;
    }

    private CalendarMainActivity startCalendar(Intent intent) {
        intent.setClass(app, CalendarMainActivity.class);
        CalendarMainActivity activity = Robolectric.buildActivity(CalendarMainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** Runs the editor on the Intent a screen started, types the subject and saves. */
    private EventEditActivity saveInEditor(Intent intent, String subject) {
        assertEquals(EventEditActivity.class.getName(), intent.getComponent().getClassName());
        EventEditActivity editor = Robolectric.buildActivity(EventEditActivity.class, intent).setup().get();
        idle();
        ((EditText) editor.findViewById(R.id.event_edit_subject)).setText(subject);
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.menu_done));
        idle();
        assertTrue(editor.isFinishing());
        return editor;
    }

    /** Adds an event from the calendar's FAB, as a user does. */
    private EEvent addEvent(String subject) {
        CalendarMainActivity calendar = startCalendar(new Intent());
        calendar.findViewById(R.id.fab_new_event).performClick();
        saveInEditor(shadowOf(calendar).getNextStartedActivity(), subject);
        return event(subject);
    }

    @Test
    public void sixTabsShowTheirViewsAndTheLastTabIsKept() {
        addEvent("Dentist");
        ActivityController<CalendarMainActivity> controller =
                Robolectric.buildActivity(CalendarMainActivity.class, new Intent(app, CalendarMainActivity.class)).setup();
        TabLayout tabs = controller.get().findViewById(R.id.tabs);
        String[] tags = {"day_fragment", "week_fragment", "week_agenda_fragment", "month_fragment", "year_fragment", "agenda_fragment"};
        for (int i = 0; i < tags.length; i++) {
            tabs.getTabAt(i).select();
            idle();
            assertNotNull(tags[i], controller.get().getSupportFragmentManager().findFragmentByTag(tags[i]));
        }
        controller.pause().stop().destroy();
        SharedPreferences prefs = app.getSharedPreferences("calendar_preference", 0);
        assertEquals(5, prefs.getInt("cl_pref_key_current_tab", 0));
        CalendarMainActivity again = startCalendar(new Intent());
        assertEquals(5, ((TabLayout) again.findViewById(R.id.tabs)).getSelectedTabPosition());
    }

    @Test
    public void editorAddsAnEventAndEditsAnOccurrenceApartFromItsSeries() {
        EEvent added = addEvent("Standup");
        assertNotNull(added);
        assertEquals(0, added.getRepeating());

        // A daily series of 10, then one occurrence renamed on its own.
        EEvent series = EEvent.copy(added);
        series.setId(null);
        series.generateNewGlobalId();
        series.setSubject("Daily");
        series.getRecurrence().updateType(1);
        series.setRepeating(1);
        DBCalendarHelper.getInstance(app).addTask(series, new ArrayList<>());
        List<Long> ids = DBCalendarHelper.getInstance(app).getTaskSeriesId(event("Daily").getParentId());
        assertEquals(10, ids.size());

        EEvent occurrence = DBCalendarHelper.getInstance(app).getTask(ids.get(3), false);
        Intent edit = new Intent(app, EventEditActivity.class)
                .putExtra("operation", "edit_task").putExtra("task_object", occurrence);
        saveInEditor(edit, "Daily (moved)");
        EEvent moved = event("Daily (moved)");
        assertEquals(2, moved.getRepeating());
        assertEquals(9, DBCalendarHelper.getInstance(app).getListTasks(ids).stream()
                .filter(e -> e.getSubject().equals("Daily")).count());
    }

    @Test
    public void previewShowsTheEventAndDeletesIt() {
        EEvent event = addEvent("Lunch");
        PreviewEventActivity preview = Robolectric.buildActivity(PreviewEventActivity.class,
                new Intent(app, PreviewEventActivity.class).putExtra("task_id", event.getId())).setup().get();
        assertEquals("Lunch", ((TextView) preview.findViewById(R.id.preview_event_subject)).getText().toString());
        preview.onOptionsItemSelected(new RoboMenuItem(R.id.preview_menu_delete));
        assertTrue(preview.isFinishing());
        assertEquals(null, event("Lunch"));
    }

    @Test
    public void searchListsMatchingEventsOfTheCheckedFields() {
        addEvent("Piano lesson");
        addEvent("Gym");
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class,
                new Intent(Intent.ACTION_SEARCH).setClass(app, SearchActivity.class)
                        .putExtra(SearchManager.QUERY, "piano")).setup().get();
        ListView list = search.findViewById(R.id.list);
        boolean found = false;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            found |= item instanceof EEvent && ((EEvent) item).getSubject().equals("Piano lesson");
            assertFalse(item instanceof EEvent && ((EEvent) item).getSubject().equals("Gym"));
        }
        assertTrue(found);
    }

    @Test
    public void hideCompletedIsStoredAndTheMenuOffersTheOppositeState() {
        CalendarMainActivity calendar = startCalendar(new Intent());
        shadowOf(calendar).clickMenuItem(R.id.op_menu_hide_completed);
        idle();
        assertTrue(app.getSharedPreferences("calendar_preference", 0).getBoolean("cl_pref_key_hide_completed", false));
        calendar.invalidateOptionsMenu();
        idle();
        assertEquals(calendar.getString(R.string.show_completed),
                shadowOf(calendar).getOptionsMenu().findItem(R.id.op_menu_hide_completed).getTitle().toString());
    }

    @Test
    public void categoryEditorAddsACategory() throws InterruptedException {
        CategoryEditActivity editor = Robolectric.buildActivity(CategoryEditActivity.class,
                new Intent(app, CategoryEditActivity.class).putExtra("operation", "add_category")).setup().get();
        ((EditText) editor.findViewById(R.id.categoryNameEditText)).setText("Travel");
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.menu_done));
        await(editor::isFinishing);
        boolean found = false;
        for (Category category : DBEpimHelper.getInstance(app).getCategoryRepository().get()) {
            found |= "Travel".equals(category.getText());
        }
        assertTrue(found);
    }

    @Test
    public void settingsReportAChangedFirstDayOfWeek() {
        ActivityController<CalendarPreferenceActivity> controller = Robolectric.buildActivity(
                CalendarPreferenceActivity.class, new Intent(app, CalendarPreferenceActivity.class)).setup();
        app.getSharedPreferences("calendar_preference", 0).edit()
                .putString(app.getString(R.string.key_first_day_of_week), "2").commit();
        controller.pause().stop().destroy();
        Intent result = shadowOf(controller.get()).getResultIntent();
        assertTrue(result.getBooleanExtra("first_day_of_week", false));
    }

    @Test
    public void aToDoHandedOverBecomesAnEventAndTheShortcutOpensTheCalendar() throws InterruptedException {
        ETask task = new ETask();
        task.setSubject("Call mum");
        GregorianCalendar start = new GregorianCalendar(2030, 0, 10, 9, 0);
        task.setStartTime(start);
        long taskId = DBTasksHelper.getInstance(app).addTask(task, false);
        startCalendar(new Intent(Intent.ACTION_SEND).putExtra("ETaskID", taskId));
        await(() -> event("Call mum") != null);
        EEvent event = event("Call mum");
        assertNotNull(event);
        assertEquals(start.getTimeInMillis(), event.getStartTime().getTimeInMillis());

        ShortcutActivity shortcut = Robolectric.buildActivity(ShortcutActivity.class).setup().get();
        Intent install = shadowOf(shortcut).getResultIntent();
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
        Intent open = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals("calendar", open.getStringExtra("launch_module"));
    }

    @Test
    public void deletingAnEventWithAPlaceReminderRemovesItsGeofence() {
        EEvent event = addEvent("Pharmacy");
        event.addPlaceReminder(new PlaceReminder(null, event.getId(), "place-1", "Pharmacy", 51.5, -0.1, 100f, false, 0));
        DBCalendarHelper.getInstance(app).updateTask(event, new ArrayList<>());
        PreviewEventActivity preview = Robolectric.buildActivity(PreviewEventActivity.class,
                new Intent(app, PreviewEventActivity.class).putExtra("task_id", event.getId())).setup().get();
        preview.onOptionsItemSelected(new RoboMenuItem(R.id.preview_menu_delete));
        Intent service;
        do {
            service = shadowOf(app).getNextStartedService();
        } while (service != null && !GeofenceService.class.getName().equals(service.getComponent().getClassName()));
        assertNotNull(service);
        assertEquals(GeofenceService.Action.REMOVE, service.getSerializableExtra("action"));
    }

    @Test
    public void aNewEventSurvivesTheParcelThatCarriesItToTheEditorAndBack() {
        EEvent event = new EEvent(app);
        event.setSubject("Unsaved");
        android.os.Parcel parcel = android.os.Parcel.obtain();
        event.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        EEvent back = (EEvent) EEvent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(null, back.getId());
        assertEquals("Unsaved", back.getSubject());
        assertEquals(event.getReminder().size(), back.getReminder().size());
    }

    @Test
    public void reminderTimeTextNamesTheTimeOnTheDayAndTheDateWithTheLeadOtherwise() {
        EEvent event = new EEvent(app);
        event.setStartTime(new GregorianCalendar(2030, 0, 10, 10, 0));
        java.text.DateFormat time = new java.text.SimpleDateFormat("HH:mm");
        String sameDay = PreviewEventActivity.getTimeText(new GregorianCalendar(2030, 0, 10, 8, 0), event,
                "at", "hours", "on", "days", time, app).toString();
        assertEquals("at 10:00 (2 hours)", sameDay);
        String earlier = PreviewEventActivity.getTimeText(new GregorianCalendar(2030, 0, 7, 10, 0), event,
                "at", "hours", "on", "days", time, app).toString();
        assertTrue(earlier, earlier.startsWith("on ") && earlier.endsWith("at 10:00 (3 days)"));
    }
}
