package com.priralor.android.calendar;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import androidx.annotation.NonNull;

import com.priralor.android.calendar.database.DBCalendarHelper;
import com.priralor.android.calendar.models.CRecurrence;
import com.priralor.android.calendar.models.EEvent;
import com.priralor.android.calendar.models.EEventReminder;
import com.priralor.android.calendar.models.PlaceReminder;
import com.priralor.android.contacts.database.DBContactsHelper;
import com.priralor.android.contacts.models.ContactRef;
import com.priralor.android.contacts.specifications.ContactRefByTaskId;
import com.priralor.android.essentialpim.SQLiteRepository;
import com.priralor.android.essentialpim.database.DBEpimHelper;
import com.priralor.android.essentialpim.database.repository.TagRepository;
import com.priralor.android.essentialpim.models.Category;
import com.priralor.android.essentialpim.models.Tag;
import com.priralor.android.essentialpim.models.TagRef;
import com.priralor.android.todo.database.DBTasksHelper;
import com.priralor.android.todo.models.ETask;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class AcceptTask extends AsyncTask<Void, Void, Boolean>{
    /**
     * Callbacks for one run: onStart fires before the background work, and onStop receives the
     * outcome and the number of ids that were passed in, not the number that succeeded.
     */
    public interface ProcessListener {
        void onStart();
        void onStop(Boolean result, int total);
    }
    /**
     * The most recent run, kept so a second call cannot start work while one is pending or
     * running.
     */
    private static AcceptTask runningTask;
    private static ProcessListener processListener;

    /**
     * Returns null if no run has ever been started, otherwise the status of the last run, which
     * stays FINISHED after it ends.
     */
    public static AsyncTask.Status getAsyncStatus(){
        if (runningTask != null) {
            return runningTask.getStatus();
        }
        return null;
    }

    public static void setProcessListener(ProcessListener listener) {
        AcceptTask.processListener = listener;
    }
    /**
     * Starts a new task unless a previous one is still running.
     */
    public static void tryUpdateData(@NonNull Context context, long[] ids, boolean toDo, ProcessListener listener) {
        // A run in PENDING or RUNNING state makes this call do nothing, so its ids and listener
        // are discarded.
        if (runningTask == null || runningTask.getStatus()==Status.FINISHED){
            runningTask = new AcceptTask(context,ids,toDo, listener);
            runningTask.execute();
        }
    }
    Context context;
    boolean toDo;
    long[] taskIds;
    private DBCalendarHelper calendarHelper;
    private DBTasksHelper tasksHelper;

    public AcceptTask(Context context, long[] ids, boolean toDo, ProcessListener listener)
    {
        // The application context is kept so the task does not hold a reference to an Activity
        // while it runs in the background.
        this.context = context.getApplicationContext();
        // Writes the static listener, so any listener a run has not yet notified is replaced.
        AcceptTask.setProcessListener(listener);
        this.taskIds = ids;
        this.toDo = toDo;
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        // Any exception ends the whole loop, and events already stored for earlier ids remain.
        // On failure false is returned, so onPostExecute still reports it through onStop.
        try{
            if (toDo) {
                for (long id : taskIds){
                    ETask task = tasksHelper.getTask(id);
                    EEvent event = new EEvent(null, null);
                    event.generateNewGlobalId();
                    event.setSubject(task.getSubject());
                    long startTime;
                    if (task.getStartTime() != null) {
                        startTime = task.getStartTime().getTimeInMillis();
                    } else {
                        // With no task start time, the event starts now, truncated to the minute:
                        // 10:37:42.512 becomes 10:37:00.000.
                        GregorianCalendar gc = new GregorianCalendar();
                        gc.set(Calendar.SECOND, 0);
                        gc.set(Calendar.MILLISECOND, 0);
                        startTime = gc.getTimeInMillis();
                    }
                    // Zero marks a missing due time, so a task due exactly at the epoch is treated
                    // as having none.
                    long dueTime = 0;
                    if (task.getDueTime() != null) {
                        dueTime = task.getDueTime().getTimeInMillis();
                    }

                    event.getStartTime().setTimeInMillis(startTime);
                    if (dueTime != 0) {
                        event.setDueTime(new GregorianCalendar());
                        event.getDueTime().setTimeInMillis(dueTime);
                    } else {
                        // Without a task due time, the end is start plus the default duration
                        // setting: a start of 10:37 with the stored value "60" gives 11:37. A
                        // stored value that does not parse throws NumberFormatException, which the
                        // outer catch turns into a false result.
                        SharedPreferences preferences = context.getSharedPreferences("calendar_preference", Context.MODE_PRIVATE);
                        String timeString = preferences.getString(context.getString(R.string.pref_default_duration_key), "60");

                        int duration = DefaultDurationPreference.getMinutes(timeString);
                        event.getDueTime().setTimeInMillis(startTime);
                        event.getDueTime().add(Calendar.MINUTE, duration);
                    }
                    event.setPriority(task.getPriority());
                    event.setCategory(task.getCategory());
                    // A read-only category is swapped for a new Category(1L, 1L) before the event
                    // is stored.
                    if (event.getCategory().isReadOnly()){
                        event.setCategory(new Category(1L, 1L));
                    }
                    event.setLocation(task.getLocation());
                    event.setNotes(task.getNotes());
                    event.setCompleted(task.isCompleted());
                    try {
                        // The task recurrence is turned into an RRULE line. If parsing fails, the
                        // event keeps its own recurrence and that recurrence is given the event's
                        // start time as its start date.
                        final String ical = "RRULE:" + task.getRecurrence().toIcal().trim();
                        event.setRecurrence(new CRecurrence(ical, task.getRecurrence().getStartDate()));
                    } catch (ParseException e) {
                        event.getRecurrence().setStartDate(event.getStartTime());
                        e.printStackTrace();
                    }

                    // Reminder ids on the event are set to null before the event is stored.
                    for (PlaceReminder reminder : event.getPlaceReminder()) {
                        reminder.setId(null);
                    }
                    for (EEventReminder reminder : event.getReminder()) {
                        reminder.setId(null);
                    }

                    // This insert must come before the contact and tag copies, because they read
                    // event.getId() and event.getGlobalId().
                    calendarHelper.addTask(event, new ArrayList<>());

                    SQLiteRepository<ContactRef> contactReferenceRepository = DBContactsHelper.getInstance(context).getContactRefRepository();
                    // Contact references found for the task id are pointed at the new event with
                    // module 0 and their ids cleared, then written back through put.
                    List<ContactRef> contactRefList = contactReferenceRepository.get(new ContactRefByTaskId(id));
                    for (ContactRef contactRef : contactRefList) {
                        contactRef.setId(null);
                        contactRef.setTargetId(event.getId());
                        contactRef.setModule(0);
                    }
                    contactReferenceRepository.put(contactRefList);

                    TagRepository tagRepository = DBEpimHelper.getInstance(context).getTagRepository();
                    // The task's tags are looked up with 1 as the second argument, and new
                    // references linking the same tags to the event are written with 0, the same
                    // value given to the contact references.
                    List<Tag> originTagList = tagRepository.getTagByRefObjectId(task.getId(), 1);
                    List<TagRef> copyTagRefList = new ArrayList<>();
                    for (Tag tag : originTagList) {
                        copyTagRefList.add(new TagRef(null, tag.getId(), tag.getGlobalId(), event.getId(), event.getGlobalId(), 0));
                    }
                    tagRepository.updateObjectRef(event, 0, copyTagRefList);
                }
            }
            return true;
        } catch (Exception e){
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
        // The listener is cleared after notifying it, so a later run with no listener reports
        // nothing.
        if (processListener != null) {
            processListener.onStop(aBoolean, taskIds.length);
            processListener = null;
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (processListener != null) {
            processListener.onStart();
        }

        // The helpers are fetched here, before doInBackground runs, because the background loop
        // uses them.
        calendarHelper = DBCalendarHelper.getInstance(context);
        tasksHelper = DBTasksHelper.getInstance(context);
    }
}
