/*
 * Runs the calendar module end to end under Robolectric. Each test drives real activities through
 * their Intents, menus, views and dialogs. It then reads the outcome from DBCalendarHelper and the
 * other repositories, from shared preferences, or from the Intents and services the shadows
 * recorded. The helpers chain together: startCalendar and openTab launch the main screen,
 * newEventEditor clicks its FAB, openEditor and save run the editor a screen started, and
 * saveAndReturn hands the editor's result back to the screen that asked for it. The helpers idle
 * the main looper after acting so posted work has run before an assert, and await polls for work
 * done on other threads.
 */
package com.priralor.android.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.app.TimePickerDialog;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.DragEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.material.tabs.TabLayout;
import com.priralor.android.calendar.activities.CalendarMainActivity;
import com.priralor.android.calendar.activities.CalendarPreferenceActivity;
import com.priralor.android.calendar.activities.CategoryEditActivity;
import com.priralor.android.calendar.activities.EventEditActivity;
import com.priralor.android.calendar.activities.GoogleCalendarPreferenceActivity;
import com.priralor.android.calendar.activities.PreviewEventActivity;
import com.priralor.android.calendar.activities.SearchActivity;
import com.priralor.android.calendar.activities.ShortcutActivity;
import com.priralor.android.calendar.database.DBCalendarHelper;
import com.priralor.android.calendar.dialogs.DeleteTaskFromSeriesDialog;
import com.priralor.android.calendar.models.EEvent;
import com.priralor.android.calendar.models.CRecurrence;
import com.priralor.android.calendar.models.PlaceReminder;
import com.priralor.android.calendar.widget.DayItemView;
import com.priralor.android.calendar.widget.MenuView;
import com.priralor.android.calendar.widget.MonthView;
import com.priralor.android.contacts.activities.ContactsMainActivity;
import com.priralor.android.contacts.database.DBContactsHelper;
import com.priralor.android.contacts.models.Contact;
import com.priralor.android.contacts.models.ContactRef;
import com.priralor.android.contacts.specifications.ContactRefByEventId;
import com.priralor.android.essentialpim.AppSingletons;
import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.database.DBEpimHelper;
import com.priralor.android.essentialpim.models.AttachmentRef;
import com.priralor.android.essentialpim.models.Category;
import com.priralor.android.essentialpim.models.Tag;
import com.priralor.android.davsync.DavService;
import com.priralor.android.essentialpim.services.GeofenceService;
import com.priralor.android.essentialpim.specifications.AttachmentRefByObjectGlobalId;
import com.priralor.android.essentialpim.specifications.CategoryByGoogleId;
import com.priralor.android.essentialpim.sync.GoogleSignInShadows;
import com.priralor.android.todo.activities.ManageFieldsActivity;
import com.priralor.android.todo.database.DBTasksHelper;
import com.priralor.android.todo.models.ETask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import googleserver.GoogleServer;

/**
 * The calendar's jobs, each from the calendar screen started by its Intent, on events made
 * through the editor; each asserts what the job leaves in calendar_db, the preferences or the
 * started Intents.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarJobsTest {

    /**
     * Serves as the device account, as the calendar's stored account and as the GoogleServer's
     * account. The list-arrival test also expects a category whose Google id equals it.
     */
    private static final String ACCOUNT = "user@example.com";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by signIn and stopped after each test; it stays null when a test never signs in.
     */
    private GoogleServer server;

    private static void idle() {
        // Runs every task queued on the main looper. Handler posts, fragment transactions and
        // AsyncTask completions land there, so without this they would not have run when a test
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Robolectric binds no service by itself: the screens' view models get DavService's binder. */
    @Before
    public void bindDavService() throws Exception {
        // Cleared before every test, because each test gets a fresh Application.
        AppSingletons.forget();
        // After this, any bindService call to DavService's component connects to the binder of a
        // service created here.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DavService.class),
                Robolectric.setupService(DavService.class).onBind(null));
    }

    @After
    public void stopServer() {
        // Cleared so that a later test without signIn never reaches this test's server.
        System.clearProperty("google.server");
        if (server != null) {
            server.stop();
        }
    }

    /** Chooses ACCOUNT for the calendar, on a stand-in Google server whose root is its address plus path. */
    private void signIn(String path) throws Exception {
        // The server is created on ACCOUNT and started. Its start() result plus the path becomes
        // the google.server property, so the root can be moved, for example to /none.
        server = new GoogleServer(ACCOUNT);
        System.setProperty("google.server", server.start() + path);
        // The account has to exist on the device and GET_ACCOUNTS has to be granted. The
        // preference then records it as the calendar's chosen account.
        shadowOf(AccountManager.get(app)).addAccount(new Account(ACCOUNT, "com.google"));
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        app.getSharedPreferences("calendar_preference", 0).edit().putString("cl_pref_key_account", ACCOUNT).commit();
    }

    /** Waits for work that an AsyncTask does on its own thread, then for its main-thread end. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 20 ms for up to 5 s, idling the main looper each round so onPostExecute and
        // other posted callbacks can run. On timeout it returns silently, so the caller's next
        // assert is what fails.
        for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            idle();
        }
    }

    private List<EEvent> events() {
        // A null result from the helper becomes an empty list, so event() and count() can iterate
        // without checks.
        List<EEvent> events = DBCalendarHelper.getInstance(app).getAllTasks(false, true, true, false);
        return events != null ? events : new ArrayList<>();
    }

    private EEvent event(String subject) {
        for (EEvent event : events()) {
            // Deleted rows can still come back from the helper, so they are skipped. The first
            // live match wins, and null means there is none.
            if (event.getSubject().equals(subject) && !event.isDeleted()) {
                return event;
            }
        }
        return null;
    }

    private CalendarMainActivity startCalendar(Intent intent) {
        // setClass keeps the caller's action and extras while aiming the Intent at the main
        // screen.
        intent.setClass(app, CalendarMainActivity.class);
        // setup() runs create, start, resume and visible. idle() then flushes what the screen
        // posted while starting.
        CalendarMainActivity activity = Robolectric.buildActivity(CalendarMainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** The calendar opened on a tab and a day, as the home screen's calendar shortcuts open it. */
    private CalendarMainActivity openTab(String tag, GregorianCalendar day) {
        // EXTRA_OPEN_UP carries the fragment tag of the tab to show, and EXTRA_CURRENT_DAY_MILLIS
        // carries the day to open on.
        return startCalendar(new Intent().putExtra(CalendarMainActivity.EXTRA_OPEN_UP, tag)
                .putExtra(CalendarMainActivity.EXTRA_CURRENT_DAY_MILLIS, day.getTimeInMillis()));
    }

    /** Runs the editor on the Intent a screen started. */
    private EventEditActivity openEditor(Intent intent) {
        // Fails at once if the screen started something other than the editor.
        assertEquals(EventEditActivity.class.getName(), intent.getComponent().getClassName());
        EventEditActivity editor = Robolectric.buildActivity(EventEditActivity.class, intent).setup().get();
        idle();
        return editor;
    }

    /** Types the subject and saves. */
    private static void save(EventEditActivity editor, String subject) {
        ((EditText) editor.findViewById(R.id.event_edit_subject)).setText(subject);
        // Done is sent through the menu handler, as from the toolbar. The assert that follows
        // checks that the save let the editor finish.
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.menu_done));
        idle();
        assertTrue(editor.isFinishing());
    }

    /** Runs the editor on the Intent a screen started, types the subject and saves. */
    private EventEditActivity saveInEditor(Intent intent, String subject) {
        EventEditActivity editor = openEditor(intent);
        save(editor, subject);
        return editor;
    }

    /** Saves the editor that a calendar screen started for its result, and hands the result back. */
    private void saveAndReturn(CalendarMainActivity calendar, String subject) {
        // Takes the next start-for-result off the calendar's queue, so each call consumes one
        // entry.
        ShadowActivity.IntentForResult started = shadowOf(calendar).getNextStartedActivityForResult();
        EventEditActivity editor = saveInEditor(started.intent, subject);
        // Delivers the editor's result code and data to the calendar's onActivityResult, as the
        // system would on return.
        shadowOf(calendar).receiveResult(started.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        idle();
    }

    /** The editor of a new event, from the calendar's FAB. */
    private EventEditActivity newEventEditor() {
        CalendarMainActivity calendar = startCalendar(new Intent());
        calendar.findViewById(R.id.fab_new_event).performClick();
        // The FAB starts the editor without asking for a result, so the plain started-activity
        // queue is read.
        return openEditor(shadowOf(calendar).getNextStartedActivity());
    }

    /** Adds an event from the calendar's FAB, as a user does. */
    private EEvent addEvent(String subject) {
        save(newEventEditor(), subject);
        return event(subject);
    }

    private long count(String subject) {
        // Counts live events with exactly this subject. Each stored occurrence of a series counts
        // once, so a series of 10 gives 10.
        return events().stream().filter(e -> e.getSubject().equals(subject) && !e.isDeleted()).count();
    }

    /** Every view of a type below root. */
    private static <T extends View> List<T> views(View root, Class<T> type) {
        // Searches depth-first, root first and then children in order, so get(0) is the first
        // match in layout order.
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        // The loop condition doubles as the ViewGroup check, so a leaf view yields only itself.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    /** Whether the view is on the screen's width, not on a pager's page beside it. */
    private static boolean onScreen(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // The view's left edge must lie in 0 to width-1 of the root view. Pager pages laid out
        // beside the current one fall outside that range. For example, on a 480 px root, the page
        // to the right starts at x=480 and is rejected.
        return view.isShown() && location[0] >= 0 && location[0] < view.getRootView().getWidth();
    }

    /** Whether a text view on the screen shows text. */
    private static boolean shows(Activity activity, String text) {
        return shows(activity.getWindow().getDecorView(), text);
    }

    private static boolean shows(View root, String text) {
        // Matching is exact and needs the whole text, not a part of it.
        return views(root, TextView.class).stream().anyMatch(view -> onScreen(view) && view.getText().toString().equals(text));
    }

    /** Clicks row position of the list in the dialog shown last: a context menu or a choice. */
    private static void choose(int position) {
        // Takes the first ListView in the latest dialog's window. Context menus and single-choice
        // dialogs both put their rows there.
        ListView list = views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).get(0);
        // With a null view, performItemClick still calls the list's item-click listener with this
        // position and the row's id.
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
        idle();
    }

    /** Opens the ⋮ menu on the day view's card of subject and picks the item. */
    private static void cardMenu(CalendarMainActivity calendar, String subject, int item) {
        // Only the on-screen card counts: pages beside the current one in the pager hold cards
        // too, possibly with the same subject.
        for (MenuView menu : views(calendar.getWindow().getDecorView(), MenuView.class)) {
            if (onScreen(menu) && menu.getTask().getSubject().equals(subject)) {
                menu.performClick();
                break;
            }
        }
        idle();
        // The click opens the card's menu as a dialog whose rows are MenuItem objects. Rows are
        // matched by item id, so the menu's order can change without breaking this.
        ListView menu = views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).get(0);
        for (int i = 0; i < menu.getCount(); i++) {
            if (((MenuItem) menu.getItemAtPosition(i)).getItemId() == item) {
                choose(i);
                return;
            }
        }
        // Reached only when no row carries the id, which names the missing item in the failure.
        throw new AssertionError("no menu item " + item);
    }

    /** Lays a list out on a tall screen, so that all its rows are there. */
    private static RecyclerView laidOut(RecyclerView list) {
        // An exact 1000 x 3000 px measure and layout make the RecyclerView create child rows for
        // the first items. getChildAt(i) can then reach them, which it cannot while the list is
        // unlaid.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 3000);
        return list;
    }

    /** The action of the last GeofenceService start. */
    private GeofenceService.Action geofenceAction() {
        GeofenceService.Action action = null;
        // Drains the app's started-service queue and keeps the action of the last GeofenceService
        // start, skipping other services. Because the queue is drained, each call sees only the
        // starts made since the previous one.
        for (Intent service = shadowOf(app).getNextStartedService(); service != null; service = shadowOf(app).getNextStartedService()) {
            if (GeofenceService.class.getName().equals(service.getComponent().getClassName())) {
                action = (GeofenceService.Action) service.getSerializableExtra("action");
            }
        }
        return action;
    }

    @Test
    public void sixTabsShowTheirViewsAndTheLastTabIsKept() {
        addEvent("Dentist");
        ActivityController<CalendarMainActivity> controller =
                Robolectric.buildActivity(CalendarMainActivity.class, new Intent(app, CalendarMainActivity.class)).setup();
        TabLayout tabs = controller.get().findViewById(R.id.tabs);
        // Fragment tags in tab order: selecting tab i must put the fragment tagged tags[i] in the
        // manager.
        String[] tags = {"day_fragment", "week_fragment", "week_agenda_fragment", "month_fragment", "year_fragment", "agenda_fragment"};
        for (int i = 0; i < tags.length; i++) {
            tabs.getTabAt(i).select();
            idle();
            assertNotNull(tags[i], controller.get().getSupportFragmentManager().findFragmentByTag(tags[i]));
        }
        // Tearing the screen down stores the selected tab. The last one selected is the agenda at
        // index 5, which a new screen must select again.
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
        // An event added from the FAB is a one-off, with repeating 0.
        assertEquals(0, added.getRepeating());

        // A daily series of 10, then one occurrence renamed on its own.
        EEvent series = EEvent.copy(added);
        // Clearing the id and making a new global id makes addTask store new rows instead of
        // touching the Standup one.
        series.setId(null);
        series.generateNewGlobalId();
        series.setSubject("Daily");
        // updateType(1) together with repeating 1 makes the copy recurring. The test then expects
        // 10 stored occurrences sharing one parent id.
        series.getRecurrence().updateType(1);
        series.setRepeating(1);
        DBCalendarHelper.getInstance(app).addTask(series, new ArrayList<>());
        List<Long> ids = DBCalendarHelper.getInstance(app).getTaskSeriesId(event("Daily").getParentId());
        assertEquals(10, ids.size());

        // The fourth occurrence is edited on its own. Afterwards it has repeating 2 and a new
        // subject, so 9 of the 10 ids still read Daily.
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
        // Delete in the preview's menu must finish the screen. event() then finds no live Lunch,
        // since it skips deleted rows.
        preview.onOptionsItemSelected(new RoboMenuItem(R.id.preview_menu_delete));
        assertTrue(preview.isFinishing());
        assertEquals(null, event("Lunch"));
    }

    @Test
    public void searchListsMatchingEventsOfTheCheckedFields() {
        addEvent("Piano lesson");
        addEvent("Gym");
        // ACTION_SEARCH with SearchManager.QUERY is the way a query is handed to a search screen.
        // The lower-case "piano" must still match "Piano lesson", while Gym must not appear.
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class,
                new Intent(Intent.ACTION_SEARCH).setClass(app, SearchActivity.class)
                        .putExtra(SearchManager.QUERY, "piano")).setup().get();
        ListView list = search.findViewById(R.id.list);
        boolean found = false;
        // The adapter may hold rows that are not events, so only EEvent rows are checked.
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
        // The menu item stores the flag under cl_pref_key_hide_completed.
        assertTrue(app.getSharedPreferences("calendar_preference", 0).getBoolean("cl_pref_key_hide_completed", false));
        // The options menu is rebuilt so its title reflects the stored flag: once completed events
        // are hidden, the item offers Show completed.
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
        // The editor finishes only after its save, so await polls until then before the repository
        // is read.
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
        // The stored first day of week is changed while the screen is open. On destroy, the screen
        // must put first_day_of_week=true in its result Intent.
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
        // The task is stored first, so that only its id travels in the ACTION_SEND Intent under
        // ETaskID.
        long taskId = DBTasksHelper.getInstance(app).addTask(task, false);
        startCalendar(new Intent(Intent.ACTION_SEND).putExtra("ETaskID", taskId));
        // The event appears through work that a single idle() does not finish, so await polls for
        // it.
        await(() -> event("Call mum") != null);
        EEvent event = event("Call mum");
        assertNotNull(event);
        // The new event keeps the to-do's start time to the millisecond.
        assertEquals(start.getTimeInMillis(), event.getStartTime().getTimeInMillis());

        // Started without an Intent, the shortcut screen answers with an install-shortcut result.
        // The inner Intent of that result asks for the calendar through launch_module.
        ShortcutActivity shortcut = Robolectric.buildActivity(ShortcutActivity.class).setup().get();
        Intent install = shadowOf(shortcut).getResultIntent();
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
        Intent open = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals("calendar", open.getStringExtra("launch_module"));
    }

    @Test
    public void deletingAnEventWithAPlaceReminderRemovesItsGeofence() {
        EEvent event = addEvent("Pharmacy");
        // The place reminder is stored with updateTask, so the event being deleted has a geofence
        // to drop.
        event.addPlaceReminder(new PlaceReminder(null, event.getId(), "place-1", "Pharmacy", 51.5, -0.1, 100f, false, 0));
        DBCalendarHelper.getInstance(app).updateTask(event, new ArrayList<>());
        PreviewEventActivity preview = Robolectric.buildActivity(PreviewEventActivity.class,
                new Intent(app, PreviewEventActivity.class).putExtra("task_id", event.getId())).setup().get();
        preview.onOptionsItemSelected(new RoboMenuItem(R.id.preview_menu_delete));
        // Deleting the event must start GeofenceService with the REMOVE action.
        assertEquals(GeofenceService.Action.REMOVE, geofenceAction());
    }

    @Test
    public void aNewEventSurvivesTheParcelThatCarriesItToTheEditorAndBack() {
        EEvent event = new EEvent(app);
        event.setSubject("Unsaved");
        android.os.Parcel parcel = android.os.Parcel.obtain();
        event.writeToParcel(parcel, 0);
        // Rewinds the parcel so that createFromParcel reads from the start.
        parcel.setDataPosition(0);
        EEvent back = (EEvent) EEvent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // The unsaved event's null id stays null across the round trip.
        assertEquals(null, back.getId());
        assertEquals("Unsaved", back.getSubject());
        // The number of reminders the new event carries must be equal on both sides.
        assertEquals(event.getReminder().size(), back.getReminder().size());
    }

    @Test
    public void reminderTimeTextNamesTheTimeOnTheDayAndTheDateWithTheLeadOtherwise() {
        EEvent event = new EEvent(app);
        event.setStartTime(new GregorianCalendar(2030, 0, 10, 10, 0));
        java.text.DateFormat time = new java.text.SimpleDateFormat("HH:mm");
        // The reminder is at 08:00 on the event's day, and the event starts at 10:00. The text is
        // "at", the start time and the lead in hours: 10 - 8 = 2.
        String sameDay = PreviewEventActivity.getTimeText(new GregorianCalendar(2030, 0, 10, 8, 0), event,
                "at", "hours", "on", "days", time, app).toString();
        assertEquals("at 10:00 (2 hours)", sameDay);
        // The reminder is three days earlier at the same clock time. The text starts with "on "
        // and a date, then "at 10:00 (3 days)". The date part is not checked.
        String earlier = PreviewEventActivity.getTimeText(new GregorianCalendar(2030, 0, 7, 10, 0), event,
                "at", "hours", "on", "days", time, app).toString();
        assertTrue(earlier, earlier.startsWith("on ") && earlier.endsWith("at 10:00 (3 days)"));
    }

    @Test
    public void editorStoresAssigneeTagsAndAttachmentsAndOpensAndRemovesAttachments() throws Exception {
        Contact ann = new Contact(null, null);
        ann.setFirstName("Ann");
        ann.setLastName("Lee");
        // Stored first, so that the contacts screen has a row for Ann.
        DBContactsHelper.getInstance(app).getContactRepository().put(ann);
        // Attachments are kept in the app's external files, shared through the FileProvider.
        ShadowEnvironment.setExternalStorageState(app.getExternalFilesDir(null), Environment.MEDIA_MOUNTED);
        EventEditActivity editor = newEventEditor();

        // Assignee: the contacts screen, opened to pick, returns the tapped contact.
        editor.findViewById(R.id.event_edit_add_assignee).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
        ContactsMainActivity contacts = Robolectric.buildActivity(ContactsMainActivity.class, pick.intent).setup().get();
        // The contact list fills after a delay. await waits until it has a row, and laidOut then
        // gives it child rows to click.
        await(() -> ((RecyclerView) contacts.findViewById(R.id.list_view)).getAdapter().getItemCount() > 0);
        RecyclerView list = laidOut(contacts.findViewById(R.id.list_view));
        // The row showing Ann's main text is tapped. The contacts screen, opened to pick, then
        // sets its result.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), ann.getMainText())) {
                list.getChildAt(i).performClick();
            }
        }
        // The pick is handed back to the editor as the system would hand it.
        shadowOf(editor).receiveResult(pick.intent, shadowOf(contacts).getResultCode(), shadowOf(contacts).getResultIntent());

        // Tags: a new tag typed in the picker's add dialog comes back chosen.
        editor.findViewById(R.id.event_edit_tags).performClick();
        idle();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        androidx.appcompat.app.AlertDialog add = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        views(add.getWindow().getDecorView(), EditText.class).get(0).setText("work");
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("work", ((TextView) editor.findViewById(R.id.event_edit_tags)).getText().toString());

        // Attachments: two files chosen, the first opened, the second removed.
        LinearLayout attachments = editor.findViewById(R.id.event_edit_attachments);
        for (String name : new String[]{"plan.txt", "old.txt"}) {
            // Each file is written to the cache dir and returned to the chooser's request as a
            // file: Uri.
            File file = new File(app.getCacheDir(), name);
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(name.getBytes());
            }
            // Rows are counted before each pick so that await knows when that attachment's row has
            // been added.
            int rows = attachments.getChildCount();
            editor.findViewById(R.id.event_edit_add_attachment).performClick();
            ShadowActivity.IntentForResult chooser = shadowOf(editor).getNextStartedActivityForResult();
            // The add button starts a chooser for its result.
            assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
            shadowOf(editor).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
            await(() -> attachments.getChildCount() > rows);
        }
        // Tapping the first row's name opens plan.txt with ACTION_VIEW. It must use a content: Uri
        // rather than the file: Uri it was given.
        attachments.getChildAt(0).findViewById(R.id.filenameTextView).performClick();
        Intent open = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("content", open.getData().getScheme());
        // Removing old.txt before saving must leave exactly one attachment ref.
        attachments.getChildAt(1).findViewById(R.id.attachment_remove_button).performClick();

        save(editor, "Kickoff");
        EEvent event = event("Kickoff");
        // After the save, the assignee, tag and attachment are read back by event id or global id.
        // There must be one contact ref to Ann, the tag work, and only plan.txt.
        List<ContactRef> assignees = DBContactsHelper.getInstance(app).getContactRefRepository().get(new ContactRefByEventId(event.getId()));
        assertEquals(1, assignees.size());
        assertEquals(ann.getId().longValue(), assignees.get(0).getContactId());
        assertEquals("work", DBEpimHelper.getInstance(app).getTagRepository().getTagByRefObjectId(event.getId(), 0).get(0).getValue());
        List<AttachmentRef> refs = DBEpimHelper.getInstance(app).getAttachmentRefRepository().get(new AttachmentRefByObjectGlobalId(event.getGlobalId()));
        assertEquals(1, refs.size());
        assertEquals("plan.txt", DBEpimHelper.getInstance(app).getAttachmentRepository().get(refs.get(0).getAttachmentId()).getFilename());

        // The editor shows them again for the saved event.
        EventEditActivity again = openEditor(new Intent(app, EventEditActivity.class)
                .putExtra("operation", "edit_task").putExtra("task_object", event));
        assertTrue(shows(again, ann.getMainText()));
        assertTrue(shows(again, "work"));
        assertTrue(shows(again, "plan.txt"));
    }

    @Test
    public void anAssigneeAndTagChosenBeforeTheScreenTurnsAreSaved() {
        Contact ann = new Contact(null, null);
        ann.setFirstName("Ann");
        DBContactsHelper.getInstance(app).getContactRepository().put(ann);
        Tag work = new Tag(null, null, "work", 0L);
        DBEpimHelper.getInstance(app).getTagRepository().put(work);
        ActivityController<EventEditActivity> controller = Robolectric.buildActivity(EventEditActivity.class,
                new Intent(app, EventEditActivity.class)).setup();
        EventEditActivity editor = controller.get();
        editor.findViewById(R.id.event_edit_add_assignee).performClick();
        // The picked contact comes back as contact_id in the result, without running the contacts
        // screen.
        shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("contact_id", ann.getId()));
        // The tag is chosen through the editor's listener method, as the picker would choose it.
        editor.onTagSelected(new ArrayList<>(List.of(work)), new ArrayList<>());

        // recreate() destroys the editor and rebuilds it from saved state. The assignee and tag
        // must survive into the save.
        save(controller.recreate().get(), "Review");
        EEvent event = event("Review");
        assertEquals(1, DBContactsHelper.getInstance(app).getContactRefRepository().get(new ContactRefByEventId(event.getId())).size());
        assertEquals("work", DBEpimHelper.getInstance(app).getTagRepository().getTagByRefObjectId(event.getId(), 0).get(0).getValue());
    }

    @Test
    public void editorHidesAndOrdersItsFieldsAsManageFieldsStoresThem() {
        CalendarMainActivity calendar = startCalendar(new Intent());
        shadowOf(calendar).clickMenuItem(R.id.op_menu_edit_fields);
        // The menu starts ManageFieldsActivity for a result, and the test runs it directly on that
        // Intent. No result is handed back, yet a new editor reflects the changes, so the fields
        // screen stores them itself.
        Intent intent = shadowOf(calendar).getNextStartedActivityForResult().intent;
        ManageFieldsActivity manage = Robolectric.buildActivity(ManageFieldsActivity.class, intent).setup().get();
        RecyclerView fields = laidOut(manage.findViewById(R.id.recycler_view_list_of_fields));
        // Exclusive (the first row) hidden, Attachments (the last) moved above Tags.
        fields.getChildAt(0).findViewById(R.id.field_visibility_button).performClick();
        // Row 9 is the tenth and last row. One move up is enough to put it before Tags.
        fields.getChildAt(9).findViewById(R.id.field_move_up_button).performClick();

        EventEditActivity editor = newEventEditor();
        assertEquals(View.GONE, editor.findViewById(R.id.event_edit_exclusive).getVisibility());
        LinearLayout form = editor.findViewById(R.id.event_edit_fields);
        // The attachment section must sit one index before Tags in the form; for example, with
        // Tags at 7 it must be at 6.
        assertEquals(form.indexOfChild(editor.findViewById(R.id.event_edit_tags)) - 1,
                form.indexOfChild(editor.findViewById(R.id.event_edit_attachment_section)));
        assertEquals(View.VISIBLE, editor.findViewById(R.id.event_edit_tags).getVisibility());
    }

    @Test
    public void dayAndWeekAgendaViewsShowTheSavedEventWhenTheEditorReturns() {
        EEvent event = addEvent("Standup");

        // Day view: ⋮ Edit on the card.
        CalendarMainActivity day = openTab("day_fragment", event.getStartTime());
        cardMenu(day, "Standup", R.id.day_view_context_menu_item_edit);
        // The result goes back to the day view, which must redraw the card with its new subject.
        saveAndReturn(day, "Standup moved");
        assertTrue(shows(day, "Standup moved"));

        // Week agenda: a tap on a day cell of the week adds an event there.
        CalendarMainActivity weekAgenda = openTab("week_agenda_fragment", event.getStartTime());
        // Taps the first on-screen Monday cell; Monday cells on the pages beside it are off
        // screen.
        views(weekAgenda.getWindow().getDecorView(), LinearLayout.class).stream()
                .filter(cell -> cell.getId() == R.id.event_monday && onScreen(cell)).findFirst().get().performClick();
        saveAndReturn(weekAgenda, "Dentist");
        assertTrue(shows(weekAgenda, "Dentist"));
    }

    @Test
    public void anExceptionOnTheFirstOccurrenceLeavesTheSeriesWhole() {
        EventEditActivity editor = newEventEditor();
        Spinner recurrence = editor.findViewById(R.id.event_edit_recurrence);
        // The spinner row is picked by its item id, TYPE_DAILY, not by its position.
        for (int i = 0; i < recurrence.getCount(); i++) {
            if (recurrence.getAdapter().getItemId(i) == CRecurrence.TYPE_DAILY) {
                recurrence.setSelection(i);
            }
        }
        idle();
        save(editor, "Standup");
        // The series' parent row gives the day of the first occurrence.
        EEvent first = DBCalendarHelper.getInstance(app).getTask(event("Standup").getParentId(), false);
        assertEquals(10, count("Standup"));

        // This occurrence: the first one, renamed from the day view.
        CalendarMainActivity firstDay = openTab("day_fragment", first.getStartTime());
        cardMenu(firstDay, "Standup", R.id.day_view_context_menu_item_edit);
        // In the scope choice, row 0 edits only this occurrence and row 1 edits the series. The
        // counts afterwards show this: 1 Solo, 9 Team sync and no Standup left.
        choose(0);
        saveInEditor(shadowOf(firstDay).getNextStartedActivityForResult().intent, "Solo");

        // The series, from the next day: every other occurrence is renamed.
        GregorianCalendar next = (GregorianCalendar) first.getStartTime().clone();
        next.add(Calendar.DAY_OF_YEAR, 1);
        CalendarMainActivity nextDay = openTab("day_fragment", next);
        cardMenu(nextDay, "Standup", R.id.day_view_context_menu_item_edit);
        choose(1);
        saveInEditor(shadowOf(nextDay).getNextStartedActivityForResult().intent, "Team sync");
        assertEquals(1, count("Solo"));
        assertEquals(9, count("Team sync"));
        assertEquals(0, count("Standup"));
    }

    @Test
    public void completingAnEventInTheDayViewTurnsItsPlaceReminderOff() {
        EEvent event = addEvent("Pharmacy");
        event.addPlaceReminder(new PlaceReminder(null, event.getId(), "place-1", "Pharmacy", 51.5, -0.1, 100f, false, 0));
        DBCalendarHelper.getInstance(app).updateTask(event, new ArrayList<>());
        CalendarMainActivity day = openTab("day_fragment", event.getStartTime());
        // Drains the service starts made so far, so the next reads see only what each completion
        // starts.
        geofenceAction();

        // Complete toggles. The first pick marks the event completed and removes its geofence; the
        // second reopens it and adds the geofence back.
        cardMenu(day, "Pharmacy", R.id.day_view_context_menu_item_complete);
        assertTrue(event("Pharmacy").isCompleted());
        assertEquals(GeofenceService.Action.REMOVE, geofenceAction());
        cardMenu(day, "Pharmacy", R.id.day_view_context_menu_item_complete);
        assertFalse(event("Pharmacy").isCompleted());
        assertEquals(GeofenceService.Action.ADD, geofenceAction());
    }

    @Test
    public void reminderNotificationReadsTheDayAndTimeOfAnEventDueInTenMinutes() throws InterruptedException {
        GregorianCalendar start = new GregorianCalendar();
        start.add(Calendar.MINUTE, 10);
        EventEditActivity editor = newEventEditor();
        // The start date and time, 10 minutes from now, are set through the pickers that the two
        // fields open.
        editor.findViewById(R.id.event_edit_start_date).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        editor.findViewById(R.id.event_edit_start_time).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(start.get(Calendar.HOUR_OF_DAY), start.get(Calendar.MINUTE));
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        save(editor, "Standup");

        // The editor's save asks ReminderReceiver, which counts the reminders on a thread of its own.
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls until a notification with this id is posted.
        await(() -> shadowOf(manager).getNotification(5509034) != null);
        String text = shadowOf(manager).getNotification(5509034).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        // Ten minutes ahead can fall past midnight, so comparing the day of year picks Today or
        // Tomorrow. For example, 23:55 plus 10 minutes gives 00:05 on the next day, which reads
        // "Tomorrow at".
        boolean today = start.get(Calendar.DAY_OF_YEAR) == new GregorianCalendar().get(Calendar.DAY_OF_YEAR);
        assertEquals((today ? "Today at " : "Tomorrow at ")
                + android.text.format.DateFormat.getTimeFormat(app).format(start.getTime()), text);
    }

    @Test
    public void draggingAnEventToAnotherDayOfTheWeekAgendaMovesIt() {
        EEvent event = addEvent("Dentist");
        CalendarMainActivity weekAgenda = openTab("week_agenda_fragment", event.getStartTime());
        // Cloned so that setting the hour and minute below does not change the cell's own tag.
        GregorianCalendar moved = (GregorianCalendar) dragToAnotherDay(weekAgenda, "Dentist").clone();
        // The move is saved when its undo bar goes, after 5 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // The cell's day, at the event's time.
        moved.set(Calendar.HOUR_OF_DAY, event.getStartTime().get(Calendar.HOUR_OF_DAY));
        moved.set(Calendar.MINUTE, event.getStartTime().get(Calendar.MINUTE));
        // Compared as yyyy-MM-dd HH:mm, so any seconds or milliseconds the cell's day carries do
        // not matter.
        assertEquals(String.format("%tF %<tR", moved), String.format("%tF %<tR", event("Dentist").getStartTime()));
    }

    /** Drags the on-screen card of subject in the week agenda to another day; returns that day. */
    private static GregorianCalendar dragToAnotherDay(CalendarMainActivity weekAgenda, String subject) {
        // Only the on-screen card counts, because the pager's pages beside it also hold cards.
        DayItemView card = views(weekAgenda.getWindow().getDecorView(), DayItemView.class).stream()
                .filter(view -> onScreen(view) && view.getViewTask().getSubject().equals(subject)).findFirst().get();
        // The card's parent is its day cell, whose id tells which day it is in.
        View from = (View) card.getParent();
        View page = from;
        // Climbs from the cell to the view with id pager, and the target cell is looked up from
        // there.
        while (page.getId() != R.id.pager) {
            page = (View) page.getParent();
        }
        // The target is Tuesday when the card is in Monday's cell and Monday otherwise, so the day
        // always changes.
        View to = page.findViewById(from.getId() == R.id.event_monday ? R.id.event_tuesday : R.id.event_monday);
        // The long press starts the drag; the system then reports it to the cells.
        card.performLongClick();
        ClipData clip = ClipData.newPlainText("lol", "lol");
        // The events are sent in the order the system sends them to a drop target: started, drop,
        // then ended. Each carries the same clip and the card as local state.
        for (int action : new int[]{DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED}) {
            to.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setClipDescription(clip.getDescription())
                    .setClipData(clip).setLocalState(card).build());
        }
        // The target cell's tag holds its day as a GregorianCalendar.
        return (GregorianCalendar) to.getTag();
    }

    @Test
    public void aSecondDragWhileTheFirstUndoBarShowsKeepsTheFirstMove() {
        EEvent event = addEvent("Dentist");
        // A recurring copy under a new id and global id, as in the occurrence test, gives the week
        // a Standup occurrence to drag.
        EEvent series = EEvent.copy(event);
        series.setId(null);
        series.generateNewGlobalId();
        series.setSubject("Standup");
        series.getRecurrence().updateType(1);
        series.setRepeating(1);
        DBCalendarHelper.getInstance(app).addTask(series, new ArrayList<>());
        CalendarMainActivity weekAgenda = openTab("week_agenda_fragment", event.getStartTime());

        // Dentist moved, then an occurrence of the series, whose dialog asks for the scope,
        // within the 5 s of Dentist's undo bar: the second bar replaces the first.
        GregorianCalendar moved = (GregorianCalendar) dragToAnotherDay(weekAgenda, "Dentist").clone();
        // The series drag opens a scope dialog that is left unanswered. Dentist's move must still
        // be saved.
        dragToAnotherDay(weekAgenda, "Standup");
        // Six seconds passes the 5 s of both undo bars.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        moved.set(Calendar.HOUR_OF_DAY, event.getStartTime().get(Calendar.HOUR_OF_DAY));
        moved.set(Calendar.MINUTE, event.getStartTime().get(Calendar.MINUTE));
        assertEquals(String.format("%tF %<tR", moved), String.format("%tF %<tR", event("Dentist").getStartTime()));
    }

    @Test
    public void tappingAMonthInTheYearViewOnThe31stOpensThatMonth() {
        CalendarMainActivity year = openTab("year_fragment", new GregorianCalendar(2030, Calendar.JANUARY, 31));
        // February has no 31st, so the current day must become February 28, 2030 rather than roll
        // into March.
        views(year.getWindow().getDecorView(), MonthView.class).stream()
                .filter(month -> onScreen(month) && month.getMonth() == Calendar.FEBRUARY).findFirst().get().performClick();
        idle();
        assertEquals("2030-02-28", String.format("%tF", year.getCurrentDay()));
    }

    @Test
    public void aCategoryMadeDefaultAfterTheScreenTurnsBecomesTheDefault() throws InterruptedException {
        // The screen is recreated before anything is typed, so the default checkbox must work on
        // the rebuilt screen.
        CategoryEditActivity editor = Robolectric.buildActivity(CategoryEditActivity.class,
                new Intent(app, CategoryEditActivity.class).putExtra("operation", "add_category")).setup().recreate().get();
        ((EditText) editor.findViewById(R.id.categoryNameEditText)).setText("Travel");
        ((CheckBox) editor.findViewById(R.id.defaultCheckBox)).setChecked(true);
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.menu_done));
        await(editor::isFinishing);
        Long travel = null;
        for (Category category : DBEpimHelper.getInstance(app).getCategoryRepository().get()) {
            if ("Travel".equals(category.getText())) {
                travel = category.getId();
            }
        }
        // The default category is stored in epim_preference as the new category's id. A missing
        // key gives -1, which never equals a stored id.
        assertEquals(travel, Long.valueOf(app.getSharedPreferences("epim_preference", 0)
                .getLong("epim_pref_key_default_category_id", -1)));
    }

    @Test
    public void theCustomReminderDialogKeepsALeadOfMoreThan99Minutes() {
        EventEditActivity editor = newEventEditor();
        EEvent event = new EEvent(app);
        event.setStartTime(new GregorianCalendar(2030, Calendar.JANUARY, 10, 10, 0));
        // 07:30 against a 10:00 start is a lead of 150 minutes.
        GregorianCalendar at = new GregorianCalendar(2030, Calendar.JANUARY, 10, 7, 30);
        int[] set = {-1, -1};
        com.priralor.android.calendar.dialogs.ReminderDialog dialog = new com.priralor.android.calendar.dialogs.ReminderDialog(editor,
                new com.priralor.android.calendar.dialogs.ReminderDialog.ReminderDialogListener() {
                    @Override
                    public void onReminderSet(int reminderValue, int reminderUnits) {
                        set[0] = reminderValue;
                        set[1] = reminderUnits;
                    }

                    @Override
                    public void onReminderSetCancel() {
                    }
                }, event, new com.priralor.android.calendar.models.EEventReminder(com.priralor.android.calendar.models.CReminder.CUSTOM, at));
        dialog.show();
        idle();
        // The positive button reports value and units through the listener; set keeps -1 if the
        // listener is never called.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // 150 minutes, not a whole number of hours, stays 150 minutes.
        assertEquals(150, set[0]);
        assertEquals(0, set[1]);
    }

    @Test
    public void theYearViewMarksTheDecemberDaysOfAnEventThatEndsInJanuary() {
        EEvent event = addEvent("Ski trip");
        event.setStartTime(new GregorianCalendar(2030, Calendar.DECEMBER, 30, 10, 0));
        event.setDueTime(new GregorianCalendar(2031, Calendar.JANUARY, 2, 10, 0));
        DBCalendarHelper.getInstance(app).updateTask(event, new ArrayList<>());
        // Index 0 is January 1, so day of year n sits at index n - 1. Only the 2030 part of the
        // event is checked.
        boolean[] flags = DBCalendarHelper.getInstance(app).getFlagsForYear(2030, true, true, false);
        // December 30 and 31 are days 364 and 365 of 2030.
        assertTrue(flags[363]);
        assertTrue(flags[364]);
    }

    @Test
    public void theSeriesDeleteDialogRestoredFromItsSavedStateTellsTheChosenOption() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Built with no listener, since only the checked position is read.
        DeleteTaskFromSeriesDialog shown = new DeleteTaskFromSeriesDialog(activity, null);
        shown.show();
        // As after the screen turns: a new dialog restored from the shown one's state.
        DeleteTaskFromSeriesDialog restored = new DeleteTaskFromSeriesDialog(activity, null);
        // Dialog.onRestoreInstanceState shows the new dialog when the saved one was showing. The
        // restored dialog is then the latest, so choose clicks its list.
        restored.onRestoreInstanceState(shown.onSaveInstanceState());
        choose(DeleteTaskFromSeriesDialog.DELETE_SERIES);
        assertEquals(DeleteTaskFromSeriesDialog.DELETE_SERIES, restored.getCheckedItemPosition());
    }

    @Test
    @Config(shadows = {GoogleSignInShadows.AuthUtil.class, GoogleSignInShadows.ApiAvailability.class},
            instrumentedPackages = {"com.google.android.gms.auth", "com.google.android.gms.common"})
    public void aCalendarListThatGoogleAnswersWithAnErrorKeepsTheLocalGoogleCalendars() throws Exception {
        // Under this root every request gets Google's JSON error answer.
        signIn("/none");
        // A Google calendar is already stored locally with the Google id work-id.
        DBEpimHelper.getInstance(app).getCategoryRepository().put(new Category(null, null, Color.BLUE, "Work",
                "work-id", false, false, true, true, System.currentTimeMillis(), 2, null, false, true));

        Robolectric.buildActivity(GoogleCalendarPreferenceActivity.class).setup();
        // Waits until the latest dialog stops showing, which is taken as the end of the list
        // request.
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        // The error answer must not remove the local Google calendar.
        assertNotNull(DBEpimHelper.getInstance(app).getCategoryRepository().getFirst(new CategoryByGoogleId("work-id")));
    }

    @Test
    @Config(shadows = {GoogleSignInShadows.AuthUtil.class, GoogleSignInShadows.ApiAvailability.class},
            instrumentedPackages = {"com.google.android.gms.auth", "com.google.android.gms.common"})
    public void leavingTheGoogleCalendarsScreenBeforeTheListArrivesStillStoresTheList() throws Exception {
        signIn("");
        List<Runnable> held = new ArrayList<>();
        // AsyncTasks are held instead of run, so the fetch can be started by hand after the screen
        // is destroyed.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        Robolectric.buildActivity(GoogleCalendarPreferenceActivity.class).setup().pause().stop().destroy();

        // The list arrives after the user has left the screen.
        Thread worker = new Thread(held.get(0));
        worker.start();
        worker.join();
        idle();
        // Expects a category whose Google id is ACCOUNT.
        assertNotNull(DBEpimHelper.getInstance(app).getCategoryRepository().getFirst(new CategoryByGoogleId(ACCOUNT)));
    }

    /** Sign-in of an account that has not yet granted calendar access: the token asks for consent. */
    @Implements(value = GoogleAuthUtil.class, isInAndroidSdk = false)
    public static class NotGrantedAuthUtil {
        /**
         * Every token request throws a recoverable error. The error carries an Intent whose action
         * is consent.
         */
        @Implementation
        protected static String getToken(Context context, String accountName, String scope) throws Exception {
            throw new UserRecoverableAuthException("NeedPermission", new Intent("consent"));
        }
    }

    @Test
    @Config(shadows = {NotGrantedAuthUtil.class, GoogleSignInShadows.ApiAvailability.class},
            instrumentedPackages = {"com.google.android.gms.auth", "com.google.android.gms.common"})
    public void theGoogleCalendarsScreenAsksForAccessThatTheAccountHasNotGranted() throws Exception {
        signIn("");
        Activity screen = Robolectric.buildActivity(GoogleCalendarPreferenceActivity.class).setup().get();
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        // The screen must start the error's Intent for a result.
        assertEquals("consent", shadowOf(screen).getNextStartedActivityForResult().intent.getAction());
    }
}
