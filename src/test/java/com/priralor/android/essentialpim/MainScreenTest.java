/*
 * Drives EpimMainActivity and the screens reached from it (settings, lock, tags, reminders,
 * attachments and field management) by clicking real views. It then reads back the started
 * intents, dialogs, notifications, alarms and stored rows. setUp resets cached singletons and the
 * password manager and routes AsyncTasks through an inline executor. Reminder, snooze and dismiss
 * work runs on threads of its own, so tests poll for it up to 100 times at 50 ms, about 5 seconds.
 * Helpers build the shared fixtures: stored due events, tagged objects, a tag search opened from
 * the tag manager, and an imported attachment.
 */
package com.priralor.android.essentialpim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.priralor.android.calendar.activities.CalendarMainActivity;
import com.priralor.android.calendar.adapters.EventViewHolder;
import com.priralor.android.calendar.database.DBCalendarHelper;
import com.priralor.android.calendar.models.CReminder;
import com.priralor.android.calendar.models.EEvent;
import com.priralor.android.calendar.models.EEventReminder;
import com.priralor.android.contacts.activities.ContactsMainActivity;
import com.priralor.android.essentialpim.EPIMGlobalObject;
import com.priralor.android.epimsync.activities.PCSyncActivity;
import com.priralor.android.essentialpim.activities.BackupPreferenceActivity;
import com.priralor.android.essentialpim.activities.EpimActivity;
import com.priralor.android.essentialpim.activities.EpimMainActivity;
import com.priralor.android.essentialpim.activities.EpimPreferenceActivity;
import com.priralor.android.essentialpim.activities.LockActivity;
import com.priralor.android.essentialpim.activities.RemindersActivity;
import com.priralor.android.essentialpim.activities.TagActivity;
import com.priralor.android.essentialpim.activities.TagSearchActivity;
import com.priralor.android.essentialpim.activities.UpgradeActivity;
import com.priralor.android.essentialpim.database.DBEpimHelper;
import com.priralor.android.essentialpim.database.repository.TagRepository;
import com.priralor.android.essentialpim.fragments.AttachmentDialogFragment;
import com.priralor.android.essentialpim.fragments.EpimPreferenceFragment;
import com.priralor.android.essentialpim.managers.EPIMPasswordManager;
import com.priralor.android.essentialpim.managers.FileManager;
import com.priralor.android.essentialpim.managers.ProManager;
import com.priralor.android.essentialpim.models.Attachment;
import com.priralor.android.essentialpim.models.Tag;
import com.priralor.android.essentialpim.models.TagRef;
import com.priralor.android.essentialpim.receivers.ReminderReceiver;
import com.priralor.android.essentialpim.specifications.TagByValue;
import com.priralor.android.notes.activities.NotesMainActivity;
import com.priralor.android.passwords.activities.PassMainActivity;
import com.priralor.android.todo.activities.ManageFieldsActivity;
import com.priralor.android.todo.activities.PreviewTaskActivity;
import com.priralor.android.todo.activities.ToDoMainActivity;
import com.priralor.android.todo.database.DBTasksHelper;
import com.priralor.android.todo.models.ETask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * The jobs of the main screen, settings, lock, tags, reminders and attachments, each started the
 * way a user reaches it from EpimMainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Button ids in home-screen order; index i matches position i in the settings module list and
     * the i-th class in the first test.
     */
    private static final int[] MODULE_BUTTONS = {R.id.button_calendar, R.id.button_todo, R.id.button_notes,
            R.id.button_contacts, R.id.button_passwords, R.id.button_sync};
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        AppSingletons.forget();
        EPIMPasswordManager.reset();
        // The inline executor makes each AsyncTask body finish on the submitting thread before
        // idle() delivers its result.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
    }

    private EpimMainActivity startMain(Intent intent) {
        // setup() runs the full start-up, so any activity the home screen starts from its intent
        // is already recorded on its shadow.
        return Robolectric.buildActivity(EpimMainActivity.class, intent).setup().get();
    }

    /** Turns the app lock on with the master password "s3cret". */
    private void lockWithPassword() throws Exception {
        context.getSharedPreferences("epim_preference", Context.MODE_PRIVATE).edit()
                .putBoolean(context.getString(R.string.epim_pref_key_lock), true).commit();
        // The lock preference and the saved password together are what the lock tests below need;
        // reset() follows the save.
        EPIMPasswordManager.savePassword("s3cret", context);
        EPIMPasswordManager.reset();
    }

    private static void idle() {
        // Runs all tasks queued on the paused main looper, such as dialog shows and posted clicks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String nextStarted(Activity activity) {
        // getNextStartedActivity removes the intent it returns, so repeated calls walk through the
        // started activities once each.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull("no activity was started", next);
        return next.getComponent().getClassName();
    }

    /**
     * Depth-first search that checks the root first, then each child in order; returns the first
     * view of the type, or null if there is none.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void clickText(Activity activity, String text) {
        ArrayList<View> views = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches any view whose text contains the string, ignoring case;
        // get(0) throws if nothing matched.
        activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        assertTrue(views.get(0).performClick());
    }

    private static <T extends View> T laidOut(T view) {
        // RecyclerView creates its child rows during layout, so getChildAt only finds rows after
        // this; 800x3000 leaves room for every row the tests use.
        view.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 800, 3000);
        return view;
    }

    /** Opens the settings' module list, ticks or unticks the modules at the positions, confirms. */
    private void toggleModules(EpimPreferenceActivity settings, int... positions) {
        // Each position click toggles that module's tick in the multi-choice list, and the
        // positive button stores the result.
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentByTag("EpimPreferenceFragment");
        fragment.findPreference(context.getString(R.string.key_show_icon)).performClick();
        idle();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        for (int position : positions) {
            // The position is passed as both the position and the id of the clicked item.
            dialog.getListView().performItemClick(null, position, position);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Gives a stored event (module 0) or task (module 1) the tag, as the editors' tag fields do. */
    private void tag(EPIMGlobalObject object, int module, String value) {
        TagRepository tags = DBEpimHelper.getInstance(context).getTagRepository();
        // The tag is stored, then read back by value so its generated id and global id can go into
        // the reference.
        tags.put(new Tag(null, null, value, 0L));
        Tag tag = tags.getFirst(new TagByValue(value));
        // Replaces the object's tag references with this single one; module 0 is used for events
        // and 1 for tasks.
        tags.updateObjectRef(object, module, Collections.singletonList(
                new TagRef(null, tag.getId(), tag.getGlobalId(), object.getId(), object.getGlobalId(), module)));
    }

    /** Taps the tag's row in the tag manager and opens the tag search that the tap starts. */
    private TagSearchActivity searchTag() {
        TagActivity tags = Robolectric.buildActivity(TagActivity.class).setup().get();
        // Row 0 is the only tag in these tests; its click records the search intent on the tag
        // screen's shadow.
        laidOut((RecyclerView) tags.findViewById(R.id.content)).getChildAt(0).performClick();
        Intent search = shadowOf(tags).getNextStartedActivity();
        TagSearchActivity activity = Robolectric.buildActivity(TagSearchActivity.class, search).setup().get();
        laidOut((RecyclerView) activity.findViewById(R.id.list));
        return activity;
    }

    /** Stores an event whose reminder fell due a minute ago. */
    private EEvent dueEvent(String subject) {
        GregorianCalendar start = new GregorianCalendar();
        // The start is a minute in the past, so the at-event-time reminder is already due when the
        // check runs.
        start.add(GregorianCalendar.MINUTE, -1);
        EEvent event = new EEvent(context);
        event.setSubject(subject);
        event.setStartTime(start);
        event.setDueTime(start);
        List<EEventReminder> reminders = new ArrayList<>();
        reminders.add(new EEventReminder(CReminder.AT_EVENT_TIME, start));
        event.setReminder(reminders);
        DBCalendarHelper.getInstance(context).addTask(event, new ArrayList<>());
        return event;
    }

    /** Runs the reminder check and waits for the notification it posts on a thread of its own. */
    private Notification reminderNotification() throws InterruptedException {
        // Sent explicitly to ReminderReceiver; idle() runs the receiver, which posts the
        // notification from another thread.
        context.sendBroadcast(new Intent(context, ReminderReceiver.class).putExtra("operation", "0"));
        idle();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls up to 100 times at 50 ms; returns null if notification 5509034 never appears
        // within about 5 seconds.
        for (int i = 0; i < 100 && shadowOf(manager).getNotification(5509034) == null; i++) {
            Thread.sleep(50);
        }
        return shadowOf(manager).getNotification(5509034);
    }

    private List<EEventReminder> storedReminders(EEvent event) {
        // The event is read back from the database, so the reminders reflect what was stored, not
        // the in-memory object.
        return DBCalendarHelper.getInstance(context).getTask(event.getId(), false).getReminder();
    }

    @Test
    public void homeShowsChannelAndPromoAndButtonsOpenTheirModules() {
        EpimMainActivity activity = startMain(new Intent(context, EpimMainActivity.class));
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Home creates its notification channel during start-up.
        assertNotNull(manager.getNotificationChannel(EpimMainActivity.EPIM_CHANEL_ID));
        // The first start shows the promo card.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.card_view).getVisibility());
        // Same order as MODULE_BUTTONS, so index i pairs each button with the screen it must open.
        Class<?>[] modules = {CalendarMainActivity.class, ToDoMainActivity.class, NotesMainActivity.class,
                ContactsMainActivity.class, PassMainActivity.class, PCSyncActivity.class};
        for (int i = 0; i < MODULE_BUTTONS.length; i++) {
            assertTrue(activity.findViewById(MODULE_BUTTONS[i]).performClick());
            assertEquals(modules[i].getName(), nextStarted(activity));
        }
    }

    @Test
    public void widgetExtrasOpenModuleAndEditor() {
        Intent module = new Intent(context, EpimMainActivity.class).putExtra(EpimMainActivity.LAUNCH_MODULE, "notes");
        // The notes value in LAUNCH_MODULE makes the home screen start the notes module during
        // setup.
        assertEquals(NotesMainActivity.class.getName(), nextStarted(startMain(module)));

        Intent preview = new Intent(context, EpimMainActivity.class)
                .putExtra(EpimMainActivity.LAUNCH_ACTIVITY, "PreviewTaskActivity").putExtra("task_id", 7L);
        EpimMainActivity activity = startMain(preview);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreviewTaskActivity.class.getName(), next.getComponent().getClassName());
        // The task_id extra is passed on unchanged to the preview screen.
        assertEquals(7L, next.getLongExtra("task_id", 0));
    }

    @Test
    public void anUnknownModuleExtraOpensNothing() {
        Intent module = new Intent(context, EpimMainActivity.class).putExtra(EpimMainActivity.LAUNCH_MODULE, "weather");
        EpimMainActivity activity = startMain(module);
        assertFalse(activity.isFinishing());
        // An unknown module value is still removed from the intent, and the home screen stays
        // open.
        assertFalse(activity.getIntent().hasExtra(EpimMainActivity.LAUNCH_MODULE));
    }

    @Test
    public void drawerSettingsItemOpensSettings() {
        EpimMainActivity activity = startMain(new Intent(context, EpimMainActivity.class));
        // The drawer fragment's view is the RecyclerView itself; laying it out creates the rows
        // searched below.
        RecyclerView drawer = laidOut((RecyclerView) activity.mNavigationDrawerFragment.getView());
        View settingsRow = null;
        for (int i = 0; i < drawer.getChildCount(); i++) {
            TextView title = drawer.getChildAt(i).findViewById(R.id.title);
            // contentEquals compares the string with the title's CharSequence without needing a
            // String copy; when several rows match, the last match is kept.
            if (title != null && context.getString(R.string.settings).contentEquals(title.getText())) {
                settingsRow = drawer.getChildAt(i);
            }
        }
        assertNotNull(settingsRow);
        settingsRow.performClick();
        assertEquals(EpimPreferenceActivity.class.getName(), nextStarted(activity));
    }

    @Test
    public void lockShowsUntilTheMasterPasswordAndReturnsWhenTheScreenTurnsOn() throws Exception {
        lockWithPassword();

        EpimPreferenceActivity settings = Robolectric.buildActivity(EpimPreferenceActivity.class).setup().get();
        // With the lock on, settings starts LockActivity as soon as it is set up.
        assertEquals(LockActivity.class.getName(), nextStarted(settings));

        EpimMainActivity activity = startMain(new Intent(context, EpimMainActivity.class));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lock).getVisibility());
        EditText password = activity.findViewById(R.id.password);
        password.setText("wrong");
        activity.findViewById(R.id.button_unlock).performClick();
        // A wrong password leaves the lock overlay visible.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lock).getVisibility());
        password.setText("s3cret");
        activity.findViewById(R.id.button_unlock).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.lock).getVisibility());
        // The right password hides the lock overlay and shows the content area.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.activity_detail).getVisibility());

        // Past the lock timeout, turning the screen on locks again.
        context.getSharedPreferences("epim_preference", Context.MODE_PRIVATE).edit()
                .putLong(EpimPreferenceFragment.TIME_STOPPED_PREF, 1L).commit();
        // The receiver is run directly with ACTION_SCREEN_ON rather than through a broadcast.
        new EpimActivity.ScreenReceiver().onReceive(context, new Intent(Intent.ACTION_SCREEN_ON));
        assertTrue(EPIMPasswordManager.getInstance(context).isLockTime());
    }

    @Test
    public void screenRequestedWhileLockedOpensAfterUnlock() throws Exception {
        lockWithPassword();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        ActivityController<EpimMainActivity> home = Robolectric.buildActivity(EpimMainActivity.class,
                new Intent(context, EpimMainActivity.class)).setup();
        assertEquals(View.VISIBLE, home.get().findViewById(R.id.lock).getVisibility());

        // A widget asks the running, locked home for a task preview.
        home.newIntent(new Intent(context, EpimMainActivity.class)
                .putExtra(EpimMainActivity.LAUNCH_ACTIVITY, "PreviewTaskActivity").putExtra("task_id", 7L));
        ((EditText) home.get().findViewById(R.id.password)).setText("s3cret");
        home.get().findViewById(R.id.button_unlock).performClick();
        assertEquals(PreviewTaskActivity.class.getName(), nextStarted(home.get()));
    }

    @Test
    public void purgeFromSettingsEmptiesTheCalendar() {
        EEvent event = new EEvent(context);
        event.setSubject("Dentist");
        DBCalendarHelper.getInstance(context).addTask(event, new ArrayList<>());

        EpimPreferenceActivity settings = Robolectric.buildActivity(EpimPreferenceActivity.class).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentByTag("EpimPreferenceFragment");
        Preference purge = fragment.findPreference(context.getString(R.string.epim_pref_key_purge));
        // The purge preference opens two confirmations in a row, an AndroidX dialog and then a
        // platform one, each followed by idle().
        purge.performClick();
        idle();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        List<EEvent> events = DBCalendarHelper.getInstance(context).getAllTasks(false, true, true, false);
        // A null result from getAllTasks counts as empty too.
        assertTrue(events == null || events.isEmpty());
    }

    @Test
    public void settingsLeadToBackupAndUpgradeStaysUnpaid() {
        EpimPreferenceActivity settings = Robolectric.buildActivity(EpimPreferenceActivity.class).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentByTag("EpimPreferenceFragment");
        fragment.findPreference(context.getString(R.string.epim_pref_key_backup_settings)).performClick();
        assertEquals(BackupPreferenceActivity.class.getName(), nextStarted(settings));

        UpgradeActivity upgrade = Robolectric.buildActivity(UpgradeActivity.class).setup().get();
        upgrade.findViewById(R.id.button_buy).performClick();
        idle();
        // After the buy button is clicked, pro stays off.
        assertFalse(ProManager.getInstanse(context).isPro());
    }

    @Test
    public void tagManagerAddsATag() {
        TagActivity activity = Robolectric.buildActivity(TagActivity.class).setup().get();
        activity.findViewById(R.id.fab).performClick();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's first EditText takes the new tag's value.
        find(dialog.getWindow().getDecorView(), EditText.class).setText("travel");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        List<String> values = new ArrayList<>();
        for (Tag tag : DBEpimHelper.getInstance(context).getTagRepository().get()) {
            values.add(tag.getValue());
        }
        assertTrue(values.contains("travel"));
    }

    @Test
    public void dueEventPostsTheReminderNotification() throws Exception {
        dueEvent("Standup");
        assertNotNull(reminderNotification());
    }

    @Test
    public void reminderBroadcastEndsOnlyAfterItsNotificationIsPosted() throws Exception {
        dueEvent("Standup");
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // An array makes the result settable from the anonymous receiver; null means the result
        // receiver has not run yet.
        Boolean[] postedWhenEnded = {null};
        // The result receiver of an ordered broadcast runs when the receiver reports it finished.
        context.sendOrderedBroadcast(new Intent(context, ReminderReceiver.class).putExtra("operation", "0"), null,
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context c, Intent intent) {
                        postedWhenEnded[0] = shadowOf(manager).getNotification(5509034) != null;
                    }
                }, null, 0, null, null);
        // idle() is needed each round because the ordered broadcast's result receiver is delivered
        // on the main looper.
        for (int i = 0; i < 100 && postedWhenEnded[0] == null; i++) {
            idle();
            Thread.sleep(50);
        }
        assertEquals(Boolean.TRUE, postedWhenEnded[0]);
    }

    /** AlarmManager as newer platforms have it: an exact alarm throws unless it is permitted. */
    @Implements(AlarmManager.class)
    public static class ExactAlarmsDenied extends ShadowAlarmManager {
        @Implementation
        protected void setExactAndAllowWhileIdle(int type, long triggerAtTime, PendingIntent operation) {
            // canScheduleExactAlarms reads the static flag that the test sets through
            // ShadowAlarmManager.
            if (!canScheduleExactAlarms()) {
                throw new SecurityException("exact alarms are not permitted");
            }
            super.setExactAndAllowWhileIdle(type, triggerAtTime, operation);
        }
    }

    @Test
    @Config(shadows = ExactAlarmsDenied.class)
    public void reminderRepeatIsScheduledWhenExactAlarmsAreNotPermitted() throws Exception {
        // Exact alarms are refused, so the repeat only passes if the reminder code schedules it
        // without setExactAndAllowWhileIdle throwing.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        context.getSharedPreferences("epim_preference", Context.MODE_PRIVATE).edit()
                .putString(context.getString(R.string.reminder_repeat_interval_key), "300000").commit();
        dueEvent("Standup");
        assertNotNull(reminderNotification());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // The alarm is set after the notification, on the same thread.
        for (int i = 0; i < 100 && alarms.peekNextScheduledAlarm() == null; i++) {
            Thread.sleep(50);
        }
        // Any scheduled alarm passes; the check does not look at its type or time.
        assertNotNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void dueOccurrencesOfARebuiltSeriesCountOnceInTheReminderNotification() throws Exception {
        DBCalendarHelper calendar = DBCalendarHelper.getInstance(context);
        List<EEvent> series = new ArrayList<>();
        for (String subject : new String[]{"Gym", "Piano"}) {
            GregorianCalendar start = new GregorianCalendar();
            start.add(GregorianCalendar.MINUTE, -1);
            start.add(GregorianCalendar.DAY_OF_MONTH, -2); // daily since two days ago: three due
            EEvent event = new EEvent(context);
            event.setSubject(subject);
            event.setStartTime(start);
            event.setDueTime(start);
            event.setReminder(new ArrayList<>(Collections.singletonList(new EEventReminder(CReminder.AT_EVENT_TIME, start))));
            event.getRecurrence().setStartDate(start);
            event.getRecurrence().updateType(1);
            event.setRepeating(1);
            calendar.addTask(event, new ArrayList<>());
            series.add(event);
        }
        // Gym's rule changes: its first row stays, its other occurrences come back after Piano's.
        EEvent gym = calendar.getTask(series.get(0).getId(), false);
        // Changing the occurrence count is what makes updateOrRebuildSeries rebuild Gym's series.
        gym.getRecurrence().setOccurrences(12);
        calendar.updateOrRebuildSeries(gym, new ArrayList<>());
        calendar.updateReminder(gym, new GregorianCalendar().getTimeInMillis(), 0L); // first one dismissed
        // Each series counts once despite its three due occurrences: Gym plus Piano gives 2.
        assertEquals(2, reminderNotification().number);
    }

    @Test
    public void remindersScreenSnoozesAllAndDismissesAll() throws Exception {
        EEvent standup = dueEvent("Standup");
        // The notification's content intent is reused to open the reminders screen, as a tap on it
        // would.
        Intent fromNotification = shadowOf(reminderNotification().contentIntent).getSavedIntent();
        RemindersActivity reminders = Robolectric.buildActivity(RemindersActivity.class, fromNotification).setup().get();
        idle();
        clickText(reminders, context.getString(R.string.reminder_action_snooze_all));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // 1 minute
        // The snooze runs on a thread of its own.
        for (int i = 0; i < 100 && storedReminders(standup).get(0).getReminderTime().before(new GregorianCalendar()); i++) {
            Thread.sleep(50);
        }
        // The reminders screen finishes after the snooze.
        assertTrue(reminders.isFinishing());
        assertTrue(storedReminders(standup).get(0).getReminderTime().after(new GregorianCalendar()));

        EEvent review = dueEvent("Review");
        // The same notification intent opens a fresh reminders screen for the second part.
        reminders = Robolectric.buildActivity(RemindersActivity.class, fromNotification).setup().get();
        idle();
        clickText(reminders, context.getString(R.string.reminder_action_dismiss_all));
        idle();
        // NotificationDeleteReceiver clears the due reminders on a thread of its own.
        for (int i = 0; i < 100 && !storedReminders(review).isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertTrue(reminders.isFinishing());
        assertTrue(storedReminders(review).isEmpty());
        // Standup's reminder, snoozed a minute ahead, is not due, so Dismiss all leaves it stored.
        assertEquals(1, storedReminders(standup).size());
    }

    @Test
    public void settingsModulesHideAndShowTheirHomeButtons() {
        ActivityController<EpimMainActivity> home = Robolectric.buildActivity(EpimMainActivity.class,
                new Intent(context, EpimMainActivity.class)).setup();
        EpimPreferenceActivity settings = Robolectric.buildActivity(EpimPreferenceActivity.class).setup().get();
        toggleModules(settings, 1, 3); // to-do and contacts
        // Pause then resume, so the running home screen picks up the changed module settings.
        home.pause().resume();
        for (int i = 0; i < MODULE_BUTTONS.length; i++) {
            // Only positions 1 and 3, the two toggled, are GONE.
            assertEquals(i == 1 || i == 3 ? View.GONE : View.VISIBLE, home.get().findViewById(MODULE_BUTTONS[i]).getVisibility());
        }

        // Toggling the same positions again ticks them back, so every button shows.
        toggleModules(settings, 1, 3);
        home.pause().resume();
        for (int button : MODULE_BUTTONS) {
            assertEquals(View.VISIBLE, home.get().findViewById(button).getVisibility());
        }

        toggleModules(settings, 0, 1, 2); // the whole first row: the second row still shows
        home.pause().resume();
        for (int i = 0; i < MODULE_BUTTONS.length; i++) {
            // isShown also checks ancestors, so only buttons 3 to 5 count as shown while the first
            // row is hidden.
            assertEquals(i >= 3, home.get().findViewById(MODULE_BUTTONS[i]).isShown());
        }
    }

    @Test
    public void taskFoundByTagIsCompletedByItsCheckBox() {
        DBTasksHelper tasks = DBTasksHelper.getInstance(context);
        ETask task = new ETask(null, null);
        task.setSubject("Buy milk");
        // The first existing list holds the task, so the task has a list to belong to.
        task.setListID(tasks.getAllLists().get(0).getId());
        tasks.addTask(task, false);
        tag(task, 1, "errands");

        // The first CheckBox in the search results is the tagged task's box.
        CheckBox box = find(searchTag().findViewById(R.id.list), CheckBox.class);
        box.performClick();
        assertTrue(tasks.getTask(task.getId()).isCompleted());
        TextView subject = ((View) box.getParent()).findViewById(R.id.tv_task_item_subject);
        // Exactly one strikethrough span covers the subject once the task is completed.
        assertEquals(1, ((Spanned) subject.getText()).getSpans(0, subject.length(), StrikethroughSpan.class).length);
    }

    /** Long-presses every event row of the tag search; returns the selection's action mode. */
    private static ActionMode selectEvents(TagSearchActivity search) {
        RecyclerView list = search.findViewById(R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only event rows are long-pressed; rows held by any other view holder are skipped.
            if (list.getChildViewHolder(list.getChildAt(i)) instanceof EventViewHolder) {
                list.getChildAt(i).performLongClick();
            }
        }
        // Reads the private actionMode field by reflection; it stays null if no long press started
        // a selection.
        return ReflectionHelpers.getField(search, "actionMode");
    }

    @Test
    public void eventFoundByTagIsMarkedCompletedFromItsSelection() {
        EEvent event = new EEvent(context);
        event.setSubject("Dentist");
        DBCalendarHelper.getInstance(context).addTask(event, new ArrayList<>());
        tag(event, 0, "errands");

        ActionMode mode = selectEvents(searchTag());
        // performIdentifierAction returns true only when the menu item was found and handled.
        assertTrue(mode.getMenu().performIdentifierAction(R.id.mi_completed, 0));
        assertTrue(DBCalendarHelper.getInstance(context).getTask(event.getId(), false).isCompleted());
    }

    /** Hosts the attachment sheet, as the contact and password previews do. */
    public static class AttachmentHost extends androidx.fragment.app.FragmentActivity
            implements AttachmentDialogFragment.AttachmentDialogListener {
        /**
         * Left empty: the sheet only needs a host that implements its listener.
         */
        @Override
        public void onAttachmentDelete() {
        }
    }

    /** Picks a small file as the editors' attach action does; returns the stored attachments. */
    private List<Attachment> importAttachment() throws Exception {
        // A plain Activity is enough as the context for the import.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File source = new File(context.getCacheDir(), "plan.txt");
        try (FileOutputStream out = new FileOutputStream(source)) {
            out.write("agenda".getBytes());
        }
        Intent chosen = new Intent().setData(Uri.fromFile(source));
        // Calls the result handler as the file picker's RESULT_OK would, with the chosen file's
        // URI as data.
        ImportAttachmentAsyncTask.onActivityResult(ImportAttachmentAsyncTask.IMPORT_FILE_CODE, Activity.RESULT_OK,
                chosen, activity, 42L, new ImportAttachmentAsyncTask.ProcessListener() {
                    public void onStartImportAttachment() {}
                    public void onStopImportAttachment(ArrayList<Attachment> attachmentList) {}
                    public void onErrorImportAttachment(Exception e) {}
                });
        // idle() delivers the import's posted result, after which the attachment row is read back.
        idle();
        return DBEpimHelper.getInstance(context).getAttachmentRepository().get();
    }

    @Test
    public void chosenFileBecomesAnAttachment() throws Exception {
        List<Attachment> attachments = importAttachment();
        assertEquals(1, attachments.size());
        File copy = new File(attachments.get(0).getFilePath());
        // The copy is kept in the attachment folder, and one reference row links it to its owner.
        assertEquals(FileManager.getAttachmentPath(context), copy.getParentFile());
        assertEquals(1, DBEpimHelper.getInstance(context).getAttachmentRefRepository().get().size());
    }

    @Test
    public void savingAnAttachmentFinishesAfterItsSheetIsClosed() throws Exception {
        Attachment attachment = importAttachment().get(0);
        AttachmentHost host = Robolectric.buildActivity(AttachmentHost.class).setup().get();
        AttachmentDialogFragment sheet = AttachmentDialogFragment.newInstance(attachment.getId());
        sheet.show(host.getSupportFragmentManager(), "attachment");
        idle();
        // Save is clicked and the sheet is dismissed right away; the save still has to finish and
        // show its toast after idle().
        sheet.getDialog().findViewById(R.id.save).performClick();
        sheet.dismiss();
        host.getSupportFragmentManager().executePendingTransactions();
        idle();
        // The success message names "Download" as the folder.
        assertEquals(context.getString(R.string.message_attachment_saving_success, "Download"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void manageFieldsStoresAHiddenField() {
        Intent intent = new Intent(context, ManageFieldsActivity.class).putExtra(ManageFieldsActivity.MODULE, ManageFieldsActivity.CALENDAR);
        ManageFieldsActivity activity = Robolectric.buildActivity(ManageFieldsActivity.class, intent).setup().get();
        RecyclerView fields = laidOut((RecyclerView) activity.findViewById(R.id.recycler_view_list_of_fields));
        // The visibility button of the first field is clicked.
        fields.getChildAt(0).findViewById(R.id.field_visibility_button).performClick();

        boolean hidden = false;
        for (java.util.Map.Entry<String, ?> entry : context.getSharedPreferences("calendar_preference", Context.MODE_PRIVATE).getAll().entrySet()) {
            // The field counts as hidden if any calendar preference key starts with the prefix and
            // visibility marker and holds false.
            hidden |= entry.getKey().startsWith(ManageFieldsActivity.PREFIX_CALENDAR + ManageFieldsActivity.FIELD_VISIBILITY)
                    && Boolean.FALSE.equals(entry.getValue());
        }
        assertTrue(hidden);
    }

    @Test
    public void driveBackupStartsWhenLocalAutoBackupIsOff() {
        // Local auto backup keeps its default "off"; a backup account is set up.
        context.getSharedPreferences("epim_preference", Context.MODE_PRIVATE).edit()
                .putBoolean("epim_pref_key_need_backup", true)
                .putString("epim_pref_key_backup_account", "me@example.com").commit();
        EpimPreferenceActivity settings = Robolectric.buildActivity(EpimPreferenceActivity.class).setup().get();

        List<String> started = new ArrayList<>();
        // Drains every started service into the list, stopping at null, so the order of service
        // starts does not matter.
        for (Intent service; (service = shadowOf(settings).getNextStartedService()) != null; ) {
            started.add(service.getComponent().getClassName());
        }
        assertTrue(started.contains(com.priralor.android.essentialpim.services.GoogleBackupService.class.getName()));
    }

    @Test
    public void homeStartsThePendingDriveBackupWhenLocalAutoBackupIsOff() {
        context.getSharedPreferences("epim_preference", Context.MODE_PRIVATE).edit()
                .putBoolean("epim_pref_key_need_backup", true)
                .putString("epim_pref_key_backup_account", "me@example.com").commit();
        // Only the first started service is checked here, so the Google backup service must be the
        // first one home starts.
        Intent service = shadowOf(startMain(new Intent(context, EpimMainActivity.class))).getNextStartedService();
        assertEquals(com.priralor.android.essentialpim.services.GoogleBackupService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void deletingOccurrencesOfTwoSeriesFoundByTagAsksForEachSeries() {
        for (String subject : new String[]{"Gym", "Piano"}) {
            EEvent series = new EEvent(context);
            series.setSubject(subject);
            series.getRecurrence().updateType(1);
            series.setRepeating(1);
            DBCalendarHelper.getInstance(context).addTask(series, new ArrayList<>());
            tag(series, 0, "errands");
        }

        ActionMode mode = selectEvents(searchTag());
        assertTrue(mode.getMenu().performIdentifierAction(R.id.task_menu_delete, 0));
        idle();
        android.app.AlertDialog first = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        first.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // OK: this occurrence
        idle();

        // The second series gets its own dialog.
        android.app.AlertDialog second = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The second series gets a dialog of its own, distinct from the first and showing.
        assertTrue(second != first && second.isShowing());
    }
}
