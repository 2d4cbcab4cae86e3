/*
 * Copies calendar entries, given by id, into the current task list as new tasks on a background
 * thread. Subject, start and due times, priority, category, location, notes, recurrence, contact
 * links and tags are carried over. tryUpdateData allows only one run at a time. The static
 * listener can be swapped through setProcessListener; it is told once about the outcome and the id
 * count, then cleared. The database helpers are fetched in onPreExecute before doInBackground uses
 * them. When isToDo is true nothing is copied, but the run still reports success.
 */
package com.priralor.android.todo;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import androidx.annotation.NonNull;

import com.priralor.android.calendar.database.DBCalendarHelper;
import com.priralor.android.calendar.models.EEvent;
import com.priralor.android.contacts.database.DBContactsHelper;
import com.priralor.android.contacts.models.ContactRef;
import com.priralor.android.contacts.specifications.ContactRefByEventId;
import com.priralor.android.essentialpim.SQLiteRepository;
import com.priralor.android.essentialpim.database.DBEpimHelper;
import com.priralor.android.essentialpim.database.repository.TagRepository;
import com.priralor.android.essentialpim.models.Tag;
import com.priralor.android.essentialpim.models.TagRef;
import com.priralor.android.todo.database.DBTasksHelper;
import com.priralor.android.todo.models.EList;
import com.priralor.android.todo.models.ETask;
import com.priralor.android.todo.models.TRecurrence;
import com.google.ical.values.RRule;
import com.google.ical.values.WeekdayNum;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class AcceptTask extends AsyncTask<Void, Void, Boolean> {
    private DBTasksHelper tasksHelper;
    private DBCalendarHelper calendarHelper;
    Context context;
    boolean isToDo;
    /**
     * Ids of calendar entries to convert, or, when isToDo is true, ids that are ignored except for
     * the count sent to onStop.
     */
    long[] taskIDs;

    /**
     * Static so a listener can be attached to a run that is already in progress.
     */
    private static ProcessListener processListener = null;
    private static AcceptTask currentTask = null;

    public interface ProcessListener {
        void onStart();
        void onStop(Boolean result, int count);
    }

    public AcceptTask(Context context, long[] taskIDs, boolean isToDo, ProcessListener processListener) {
        // Only the application context is kept, so the background work holds no reference to the
        // caller's Activity.
        this.context = context.getApplicationContext();
        AcceptTask.processListener = processListener;
        this.taskIDs = taskIDs;
        this.isToDo = isToDo;
    }

    public static AsyncTask.Status getAsyncStatus() {
        if (currentTask != null) return currentTask.getStatus();
        else return null;
    }

    public static void setProcessListener(ProcessListener processListener) {
        AcceptTask.processListener = processListener;
    }

    public static void tryUpdateData(@NonNull Context context, long[] taskIDs, boolean isToDo, ProcessListener processListener) {
        // A call made while a run is pending or running is ignored, including its ids.
        if (currentTask == null || currentTask.getStatus() == Status.FINISHED) {
            currentTask = new AcceptTask(context, taskIDs, isToDo, processListener);
            currentTask.execute();
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("todo_preference",
                Context.MODE_PRIVATE);
        // Index of the list last selected in the to-do screen, which becomes the target list for
        // the new tasks.
        final int uiSelectedListPosition = sharedPreferences.getInt("td_pref_key_current_tree", 0);
        ArrayList<EList> allLists = tasksHelper.getAllLists();
        long listId;
        // A stored index past the end falls back to the first list; for example, index 5 with 3
        // lists uses list 0.
        if (uiSelectedListPosition < allLists.size()) {
            listId = allLists.get(uiSelectedListPosition).getId();
        } else {
            listId = allLists.get(0).getId();
        }
        try {
            // Only calendar entries are converted; with isToDo true the loop is skipped and true
            // is returned.
            if (!isToDo) {
                for (long taskID : taskIDs) {
                    EEvent calendarTask = calendarHelper.getTask(taskID, false);
                    ETask task = new ETask(null, null);
                    // Parent 0 makes each copied task a top-level task.
                    task.setParentID(0L);
                    task.setListID(listId);
                    task.setSubject(calendarTask.getSubject());
                    long startTime = calendarTask.getStartTime().getTimeInMillis();
                    // A start time of zero or less counts as unset, so the task keeps no start
                    // time and the flag stays off; the due time below follows the same rule.
                    if (startTime > 0) {
                        task.setStartTime(new GregorianCalendar());
                        task.getStartTime().setTimeInMillis(startTime);
                        task.setEnableStartTime(true);
                    }
                    long dueTime = calendarTask.getDueTime().getTimeInMillis();
                    if (dueTime > 0) {
                        task.setDueTime(new GregorianCalendar());
                        task.getDueTime().setTimeInMillis(dueTime);
                        task.setEnableDueTime(true);
                    }
                    task.setPriority(calendarTask.getPriority());

                    task.setCategory(calendarTask.getCategory());
                    task.setLocation(calendarTask.getLocation());
                    task.setNotes(calendarTask.getNotes());

                    try {
                        // Parses the calendar rule's iCal text; a ParseException goes to the catch
                        // below, which keeps only the recurrence type.
                        RRule rRule = new RRule(calendarTask.getRecurrence().toIcal());
                        // Defaults to an occurrence count, so any range other than the two handled
                        // below stays RANGE_OCCURRENCE.
                        TRecurrence.RangeType rangeType = TRecurrence.RangeType.RANGE_OCCURRENCE;
                        switch (calendarTask.getRecurrence().getRange()) {
                            case RANGE_END_DATE: {
                                rangeType = TRecurrence.RangeType.RANGE_END_DATE;
                                break;
                            }
                            case RANGE_NO_END_DATE: {
                                rangeType = TRecurrence.RangeType.RANGE_NO_END_DATE;
                            }
                        }
                        // map the calendar recurrence type onto the task recurrence type
                        TRecurrence.RecurrenceType rec;
                        // Maps numeric calendar recurrence codes to task types; for example, 3
                        // gives weekly and 6 gives MONTHLY_1, and codes not listed, such as 4,
                        // fall to daily.
                        switch (calendarTask.getRecurrence().getType()) {
                            case 2: {
                                rec = TRecurrence.RecurrenceType.RECURRENCE_WORKDAYS;
                                break;
                            }
                            case 3: {
                                rec = TRecurrence.RecurrenceType.RECURRENCE_WEEKLY;
                                break;
                            }
                            case 5: {
                                rec = TRecurrence.RecurrenceType.RECURRENCE_MONTHLY_2;
                                break;
                            }
                            case 6: {
                                rec = TRecurrence.RecurrenceType.RECURRENCE_MONTHLY_1;
                                break;
                            }
                            case 7: {
                                rec = TRecurrence.RecurrenceType.RECURRENCE_YEARLY_1;
                                break;
                            }
                            // For type 8 the rule's frequency decides. Monthly is MONTHLY_2 with
                            // BYMONTHDAY and MONTHLY_1 without it. Yearly is YEARLY_1 without
                            // BYDAY and YEARLY_2 with it. Other frequencies stay daily.
                            case 8: {
                                rec = TRecurrence.RecurrenceType.RECURRENCE_DAILY;
                                switch (rRule.getFreq()) {
                                    case WEEKLY: {
                                        rec = TRecurrence.RecurrenceType.RECURRENCE_WEEKLY;
                                        break;
                                    }
                                    case MONTHLY: {
                                        if (rRule.getByMonthDay().length == 0) {
                                            rec = TRecurrence.RecurrenceType.RECURRENCE_MONTHLY_1;
                                        } else {
                                            rec = TRecurrence.RecurrenceType.RECURRENCE_MONTHLY_2;
                                        }
                                        break;
                                    }
                                    case YEARLY: {
                                        if (rRule.getByDay().size() == 0) {
                                            rec = TRecurrence.RecurrenceType.RECURRENCE_YEARLY_1;
                                        } else {
                                            rec = TRecurrence.RecurrenceType.RECURRENCE_YEARLY_2;
                                        }
                                        break;
                                    }
                                }
                                break;
                            }
                            case 9: {
                                rec = TRecurrence.RecurrenceType.RECURRENCE_YEARLY_2;
                                break;
                            }
                            default: {
                                rec = TRecurrence.RecurrenceType.RECURRENCE_DAILY;
                            }

                        }
                        byte eWeek;
                        // With no BYWEEKNO, this takes which occurrence of its weekday the start
                        // date is; for example, the third Tuesday of a month gives 3.
                        if (rRule.getByWeekNo().length == 0) {
                            eWeek = (byte) calendarTask.getRecurrence().getStartDate().get(Calendar.DAY_OF_WEEK_IN_MONTH);
                        } else {
                            eWeek = (byte) rRule.getByWeekNo()[0];
                        }
                        byte dayMonth;
                        // With no BYMONTHDAY, this takes the start date's day of the month; for
                        // example, the 15th gives 15.
                        if (rRule.getByMonthDay().length == 0) {
                            dayMonth = (byte) calendarTask.getRecurrence().getStartDate().get(Calendar.DAY_OF_MONTH);
                        } else {
                            dayMonth = (byte) rRule.getByMonthDay()[0];
                        }
                        byte dayWeekMask = 0;
                        byte dayWeek;
                        // With no BYDAY, the start date's Calendar weekday (Sunday 1 to Saturday
                        // 7) becomes Monday 1 to Sunday 7; for example, Wednesday (4) gives 3 and
                        // Sunday gives 7.
                        if (rRule.getByDay().size() == 0) {
                            if (calendarTask.getRecurrence().getStartDate().get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
                                dayWeek = (byte) (calendarTask.getRecurrence().getStartDate().get(Calendar.DAY_OF_WEEK) - 1);
                            } else {
                                dayWeek = (byte) 7;
                            }
                            // The mask bit is DAY_OF_WEEK minus 1, so Sunday is bit 0 and
                            // Wednesday is bit 3, which adds 8.
                            dayWeekMask |= 1 << (calendarTask.getRecurrence().getStartDate().get(Calendar.DAY_OF_WEEK) - 1);
                        } else {
                            // jsDayNum counts Sunday as 0, so Sunday becomes 7 and the other days
                            // keep 1 to 6; only the first BYDAY entry sets dayWeek.
                            if (rRule.getByDay().get(0).wday.jsDayNum != 0) {
                                dayWeek = (byte) rRule.getByDay().get(0).wday.jsDayNum;
                            } else {
                                dayWeek = (byte) 7;
                            }
                            for (WeekdayNum weekdayNum : rRule.getByDay()) {
                                // Every BYDAY weekday sets its bit, with the same layout as the
                                // start-date case above.
                                dayWeekMask |= (byte) (1 << weekdayNum.wday.jsDayNum);
                            }
                            // Monday to Friday only
                            if (dayWeekMask == 62) {
                                // Monday to Friday set bits 1 to 5, which sum to 62 (2+4+8+16+32).
                                // Only that exact set overrides the type mapped above; adding
                                // Saturday gives 126 and keeps the mapped type.
                                rec = TRecurrence.RecurrenceType.RECURRENCE_WORKDAYS;
                            }
                        }
                        byte month;
                        if (rRule.getByMonth().length == 0) {
                            // Calendar.MONTH is zero-based, so adding 1 gives 1 to 12; for
                            // example, March (2) gives 3.
                            month = (byte) (calendarTask.getRecurrence().getStartDate().get(Calendar.MONTH) + 1);
                        } else {
                            month = (byte) rRule.getByMonth()[0];
                        }

                        // Keeps the calendar's raw type code and start, end, and occurrence data
                        // alongside the derived task fields.
                        TRecurrence recurrence = new TRecurrence(calendarTask.getRecurrence().getType(),
                                calendarTask.getRecurrence().getStartDate(),
                                rec,
                                rRule.getInterval(),
                                dayMonth,
                                dayWeekMask,
                                eWeek,
                                dayWeek,
                                month,
                                rangeType,
                                calendarTask.getRecurrence().getOccurrences(),
                                calendarTask.getRecurrence().getEndDate(),
                                1,
                                false);
                        task.setRecurrence(recurrence);
                    } catch (ParseException e) {
                        // If the rule cannot be parsed, only the calendar recurrence type is kept,
                        // and the derived fields are dropped.
                        task.setRecurrence(new TRecurrence(calendarTask.getRecurrence().getType()));
                        e.printStackTrace();
                    }
                    // The task is stored before its links are copied, because the contact and tag
                    // links below refer to task.getId() and task.getGlobalId().
                    tasksHelper.addTask(task, true);
                    DBContactsHelper contactsHelper = DBContactsHelper.getInstance(context);
                    SQLiteRepository<ContactRef> contactRefRepository = contactsHelper.getContactRefRepository();
                    // Fetches the contact links attached to the source calendar entry.
                    List<ContactRef> refs = contactRefRepository.get(new ContactRefByEventId(taskID));
                    for (ContactRef ref : refs) {
                        // Each fetched link has its id cleared and is pointed at the new task with
                        // module 1, then all of them are written by put below.
                        ref.setId(null);
                        ref.setTargetId(task.getId());
                        ref.setModule(1);
                    }
                    contactRefRepository.put(refs);

                    DBEpimHelper epimHelper = DBEpimHelper.getInstance(context);
                    TagRepository tagRepository = epimHelper.getTagRepository();
                    // Tags are looked up on the calendar entry under module 0 and re-created as
                    // TagRefs for the task under module 1.
                    List<Tag> tags = tagRepository.getTagByRefObjectId(calendarTask.getId(), 0);
                    List<TagRef> tagRefs = new ArrayList<>();
                    for (Tag tag : tags) {
                        tagRefs.add(new TagRef(null, tag.getId(),
                                tag.getGlobalId(), task.getId(), task.getGlobalId(), 1));
                    }
                    tagRepository.updateObjectRef(task, 1, tagRefs);
                }
            }
            // Reached only if every id was converted without an exception, or when isToDo skipped
            // the loop.
            return true;
        } catch (Exception ex) {
            // On failure false is returned, so onPostExecute still reports it through onStop.
            // Nothing here removes tasks already added.
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (processListener != null) {
            // The count is the number of ids requested, not the number actually converted.
            processListener.onStop(result, taskIDs.length);
            // Cleared after this single notification, so the listener is not called again by this
            // class until a new run or setProcessListener supplies one.
            processListener = null;
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (processListener != null) {
            processListener.onStart();
        }

        // The helpers are assigned here, before doInBackground runs, because doInBackground uses
        // them straight away.
        calendarHelper = DBCalendarHelper.getInstance(context);
        tasksHelper = DBTasksHelper.getInstance(context);
    }

}
