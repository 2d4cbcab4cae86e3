/*
 * Binds calendar events to agenda rows in a RecyclerView that uses two row kinds: holder type 0 is
 * a full event row and any other type is a day header. onCreateViewHolder picks the layout from
 * the view type. onBindViewHolder fills an event row from the event's own fields, plus per-row
 * queries for attachments and linked contacts. It fills a header row with a start-date label from
 * buildStartLabel, while buildTimeRange formats the time span shown on event rows. Theme colors,
 * name arrays, the time format and repository handles are read once in the constructor and reused
 * for every bind.
 */
package com.priralor.android.calendar.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.priralor.android.calendar.models.EEvent;
import com.priralor.android.contacts.database.DBContactsHelper;
import com.priralor.android.contacts.database.repository.ContactRepository;
import com.priralor.android.contacts.models.Contact;
import com.priralor.android.contacts.models.ContactRef;
import com.priralor.android.contacts.specifications.ContactByIdList;
import com.priralor.android.contacts.specifications.ContactRefByEventId;
import com.priralor.android.essentialpim.EPIMBaseObject;
import com.priralor.android.essentialpim.MultipleSelection;
import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.RecyclerViewUiManager;
import com.priralor.android.essentialpim.SQLiteBaseObjectRepository;
import com.priralor.android.essentialpim.SQLiteRepository;
import com.priralor.android.essentialpim.adapters.SelectPriorityAdapter;
import com.priralor.android.essentialpim.database.DBEpimHelper;
import com.priralor.android.essentialpim.models.AttachmentRef;
import com.priralor.android.essentialpim.models.Priority;
import com.priralor.android.essentialpim.specifications.AttachmentRefByObjectGlobalId;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class AgendaViewUiManager extends RecyclerViewUiManager<EventViewHolder, EEvent> {
    private Context context;
    private String[] dayNames;
    private String[] monthNames;
    /**
     * Kept open for the manager's lifetime because each event-row bind looks up a priority icon
     * resource id in it.
     */
    private TypedArray priorityIcons;
    private int defaultTextColor;
    private int completedTextColor;
    private int repeatIconFirst;
    private int repeatIconSecond;
    private DateFormat timeFormat;
    /**
     * Read on every bind so a row's highlight follows the current selection; items are matched by
     * id only.
     */
    private MultipleSelection<? extends EPIMBaseObject> selection;
    private ContactRepository contactRepository;
    private SQLiteRepository<ContactRef> contactRefRepository;
    private SQLiteBaseObjectRepository<AttachmentRef> attachmentRefRepository;

    public AgendaViewUiManager(Context context, MultipleSelection<? extends EPIMBaseObject> multipleSelection) {
        this.context = context;
        this.selection = multipleSelection;

        Resources resources = context.getResources();
        priorityIcons = resources.obtainTypedArray(R.array.epim_priority_icons);
        // The theme's primaryText color, with black as fallback, is the normal subject color; the
        // styled array is recycled once that color has been read.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(new int[]{R.attr.primaryText});
        defaultTextColor = typedArray.getColor(0, Color.BLACK);
        repeatIconFirst = R.drawable.ic_repeat_daily_24dp_tint;
        repeatIconSecond = R.drawable.ic_repeat_weekly_24dp_tint;
        typedArray.recycle();

        dayNames = context.getResources().getStringArray(R.array.short_days);
        monthNames = context.getResources().getStringArray(R.array.short_months);
        completedTextColor = context.getResources().getColor(android.R.color.darker_gray);
        // Follows the device's locale and 12/24-hour setting and formats the clock times in
        // buildTimeRange.
        timeFormat = android.text.format.DateFormat.getTimeFormat(context);

        // These handles come from the shared database helpers and are queried during binding, so
        // one event-row bind can run up to three queries.
        DBEpimHelper dbHelper = DBEpimHelper.getInstance(context);
        contactRepository = DBContactsHelper.getInstance(context).getContactRepository();
        contactRefRepository = DBContactsHelper.getInstance(context).getContactRefRepository();
        attachmentRefRepository = dbHelper.getAttachmentRefRepository();
    }

    @Override
    public void onBindViewHolder(EventViewHolder holder, EEvent event, int position) {
        // Type 0 is an event row; any other type is a day header, which uses only the time view
        // and the divider. Holders are recycled, so most visibility and style settings below are
        // made in both branches of their condition to avoid keeping state from an event bound
        // earlier.
        if (holder.type == 0) {
            if (event.getCategory() != null) {
                holder.category.setBackgroundColor(event.getCategory().getColor());
            } else {
                holder.category.setBackgroundColor(Color.TRANSPARENT);
            }
            holder.isTodo.setVisibility(event.isToDo() ? View.VISIBLE : View.GONE);

            // set up priority
            if (event.getPriority() == Priority.MEDIUM) {
                holder.priority.setVisibility(View.GONE);
            } else {
                holder.priority.setVisibility(View.VISIBLE);
                // Medium priority shows no icon. Other priorities map their id through
                // SelectPriorityAdapter.recalcId to an index in the icon array, and a missing
                // entry yields resource id 0.
                holder.priority.setImageResource(priorityIcons.getResourceId(SelectPriorityAdapter.recalcId(event.getPriority().getId()), 0));
            }

            // set up repeating
            if (event.getRepeating() == EEvent.SINGLE_TASK) {
                holder.repeat.setVisibility(View.GONE);
            } else {
                // Any repeating value other than SINGLE_TASK shows the repeat icon: the first icon
                // for TASK_FROM_REPEATING and the second for TASK_LEFT_OUT_FROM_REPEATING.
                holder.repeat.setVisibility(View.VISIBLE);
                if (event.getRepeating() == EEvent.TASK_FROM_REPEATING) {
                    holder.repeat.setImageResource(repeatIconFirst);
                } else if (event.getRepeating() == EEvent.TASK_LEFT_OUT_FROM_REPEATING) {
                    holder.repeat.setImageResource(repeatIconSecond);
                }
            }

            // set up reminder icon
            if (!event.isCompleted() && (event.getReminder().size() + event.getPlaceReminder().size() != 0)) {
                // Shown only for an event that is not completed and has at least one time or place
                // reminder, so completing an event hides it even while reminders remain.
                holder.alarm.setVisibility(View.VISIBLE);
            } else {
                holder.alarm.setVisibility(View.GONE);
            }


            // set up exclusive
            if (!event.isExclusive()) {
                holder.exclusive.setVisibility(View.GONE);
            } else {
                holder.exclusive.setVisibility(View.VISIBLE);
            }

            // set up attachment icon
            if (attachmentRefRepository.get(new AttachmentRefByObjectGlobalId(event.getGlobalId())).size() == 0) {
                // Attachments are matched by the event's global id, not its row id; one or more
                // matches show the attachment icon.
                holder.attachment.setVisibility(View.GONE);
            } else {
                holder.attachment.setVisibility(View.VISIBLE);
            }

            // set up label text
            if (event.isToDo()) {
                // Completed items get a strike-through and the gray completed color. Open ones
                // return to the default color and lose any strike-through left on the recycled
                // view by a completed event bound earlier.
                if (event.isCompleted()) {
                    holder.subject.setPaintFlags(holder.subject.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    holder.subject.setTextColor(completedTextColor);
                } else {
                    holder.subject.setTextColor(defaultTextColor);
                    if (event.getDueTime() != null) {
                        // The due time is cloned so the event itself is not changed. The copy is
                        // moved one day later for all-day items, then one minute later, and the
                        // text turns red when that moment is not after now. Example: due 14:00, at
                        // 14:00:30 the cutoff 14:01 is still ahead, so the color stays default;
                        // from 14:01 on it is red.
                        GregorianCalendar dueTime = (GregorianCalendar)event.getDueTime().clone();
                        if (event.isAllDay()) {
                            dueTime.add(Calendar.DAY_OF_YEAR, 1);
                        }
                        dueTime.add(Calendar.MINUTE, 1);
                        if (!dueTime.getTime().after(new Date())) {
                            holder.subject.setTextColor(this.context.getColor(R.color.error_red));
                        }
                    }

                    if ((holder.subject.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) > 0) {
                        holder.subject.setPaintFlags(holder.subject.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
                    }
                }
            } else {
                // Events that are not to-dos get the same completed styling but are never marked
                // as overdue.
                if (event.isCompleted()) {
                    holder.subject.setPaintFlags(holder.subject.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    holder.subject.setTextColor(completedTextColor);
                } else {
                    holder.subject.setTextColor(defaultTextColor);

                    if ((holder.subject.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) > 0) {
                        holder.subject.setPaintFlags(holder.subject.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
                    }
                }
            }
            holder.subject.setText(event.getSubject());

            // time
            holder.time.setText(buildTimeRange(event));

            // location
            if (event.getLocation().length() == 0) {
                // An empty location hides both the text and its icon, and a non-empty one shows
                // both.
                holder.location.setVisibility(View.GONE);
                holder.locationImage.setVisibility(View.GONE);
            } else {
                holder.location.setVisibility(View.VISIBLE);
                holder.locationImage.setVisibility(View.VISIBLE);
                holder.location.setText(event.getLocation());
            }

            // notes
            if ((event.getNotes() != null) && (event.getNotes().length() > 0)) {
                // Visibility is changed only when it differs from the current state; the notes are
                // rendered from HTML through setHtml.
                if (holder.notesView.getVisibility() != View.VISIBLE) {
                    holder.notesView.setVisibility(View.VISIBLE);
                }
                holder.notesView.setHtml(event.getNotes());
                // A null movement method means the notes text does not handle scrolling or link
                // navigation itself.
                holder.notesView.setMovementMethod(null);
            } else {
                if (holder.notesView.getVisibility() != View.GONE) {
                    holder.notesView.setVisibility(View.GONE);
                }
            }

            // contacts
            List<ContactRef> contRefs = contactRefRepository.get(new ContactRefByEventId(event.getId()));
            List<Contact> contacts;
            // Linked contacts are found in two steps: first the event's contact refs by event id,
            // then the contacts whose ids those refs hold, passed as one comma-separated id list.
            // With no refs the second query is skipped and the list stays empty.
            if (contRefs.size() > 0) {
                List<Long> contactsIds = new ArrayList<>();
                for (ContactRef contactRef: contRefs) {
                    contactsIds.add(contactRef.getContactId());
                }
                contacts = contactRepository.get(new ContactByIdList(SQLiteRepository.getCommaSeparatedIdList(contactsIds)));
            } else {
                contacts = new ArrayList<>();
            }
            if (contacts.size() > 0) {
                holder.contactsLayout.setVisibility(View.VISIBLE);
                // Names are joined with ", " and no trailing separator, so three contacts give "A,
                // B, C"; with no contacts the whole contacts block is hidden.
                StringBuilder buffer = new StringBuilder();
                for (int i = 0; i < contacts.size(); i++) {
                    buffer.append(contacts.get(i).getMainText());
                    if (i < contacts.size() - 1) {
                        buffer.append(", ");
                    }
                }

                holder.contacts.setText(buffer.toString());
            } else {
                holder.contactsLayout.setVisibility(View.GONE);
            }


            // select event
            holder.listItem.setBackgroundColor(Color.TRANSPARENT);
            // The background is reset first, then set to a translucent gray when any selected
            // item's id equals this event's id; the loop stops at the first match.
            for (EPIMBaseObject eventSelected : selection.getSelected()) {
                if (eventSelected.getId().equals(event.getId())) {
                    holder.listItem.setBackgroundColor(0x88888888);
                    break;
                }
            }


            // The bound event is stored on the row view so code that later receives this view can
            // recover which event it shows.
            holder.listItem.setTag(event);
        } else {
            holder.time.setText(buildStartLabel(event));
            // A header row shows the event's start label, and its divider is hidden only at
            // position 0 so the list does not open with a line.
            if (position > 0) {
                holder.divider.setVisibility(View.VISIBLE);
            } else {
                holder.divider.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public EventViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // View type 0 inflates the event row and any other type the day header; the type is passed
        // to the holder, and onBindViewHolder branches on holder.type.
        if (viewType == 0) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.meeting_listitem, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.day_label_listitem, parent, false);
        }
        return new EventViewHolder(view, viewType);
    }

    /**
     * The label is an optional today, tomorrow or yesterday prefix, the short day name, and the
     * start date formatted by DateUtils, for example "<today>, <day>, <date>".
     */
    private CharSequence buildStartLabel(EEvent event) {
        GregorianCalendar calendar = new GregorianCalendar();
        // The year is shown unless both start and due years are the current year, so an event
        // running into next year shows it even on its first day.
        boolean multiYear = !(event.getStartYear() == calendar.get(Calendar.YEAR) && event.getDueYear() == calendar.get(Calendar.YEAR));
        boolean sameDay = (event.getStartDate() == calendar.get(Calendar.DAY_OF_MONTH)) && (event.getStartMonth() == calendar.get(Calendar.MONTH)) &&
                (event.getStartYear() == calendar.get(Calendar.YEAR));

        boolean yesterday;
        // The same calendar is shifted by -1 day and then by +2 days, so it is compared first with
        // yesterday and then with tomorrow. Adding to DAY_OF_YEAR rolls over month and year ends,
        // so from January 1 the first shift gives December 31 of the previous year.
        calendar.add(Calendar.DAY_OF_YEAR, -1);
        yesterday = (event.getStartDate() == calendar.get(Calendar.DAY_OF_MONTH)) && (event.getStartMonth() == calendar.get(Calendar.MONTH)) &&
                (event.getStartYear() == calendar.get(Calendar.YEAR));

        boolean tomorrow;
        calendar.add(Calendar.DAY_OF_YEAR, 2);
        tomorrow = (event.getStartDate() == calendar.get(Calendar.DAY_OF_MONTH)) && (event.getStartMonth() == calendar.get(Calendar.MONTH)) &&
                (event.getStartYear() == calendar.get(Calendar.YEAR));


        String result = "";
        if (sameDay) {
            result = context.getResources().getString(R.string.today) + ", ";
        } else if (tomorrow) {
            result = context.getResources().getString(R.string.tomorrow) + ", ";
        } else if (yesterday) {
            result = context.getResources().getString(R.string.yesterday) + ", ";
        }

        // The start day of week is used as 1-based: a value of 1 selects dayNames[0].
        String dayOfWeek = dayNames[event.getStartDayOfWeek() - 1];

        // day of week
        result += dayOfWeek + ", ";

        // FORMAT_NO_YEAR drops the year whenever multiYear is false.
        result += DateUtils.formatDateTime(context.getApplicationContext(), event.getStartTime().getTimeInMillis(),
                DateUtils.FORMAT_SHOW_DATE | (multiYear ? DateUtils.FORMAT_SHOW_YEAR : DateUtils.FORMAT_NO_YEAR));

        return result;
    }

    /**
     * Builds "start — end" text: dates appear only when start and due fall on different days, and
     * clock times only for events that are not all-day.
     */
    private CharSequence buildTimeRange(EEvent event) {
        GregorianCalendar calendar = new GregorianCalendar();
        GregorianCalendar startTime = event.getStartTime();
        GregorianCalendar endTime = event.getDueTime();
        boolean multiYear = !(event.getStartYear() == calendar.get(Calendar.YEAR) && event.getDueYear() == calendar.get(Calendar.YEAR));

        // Start and due dates are compared with each other here, while buildStartLabel compares
        // the start date with today.
        boolean sameDay = (event.getStartDate() == event.getDueDate()) && (event.getStartMonth() == event.getDueMonth()) &&
                (event.getStartYear() == event.getDueYear());

        String time = "";
        String dateTime = "";

        // date
        if (!sameDay) {
            // Month names are indexed by the start and due month values, and the due month is left
            // out when it matches the start month and year. Example, a timed event in the current
            // year from the 3rd at 10:00 to the 5th at 11:00 of one month gives "<month> 3, 10:00
            // — 5, 11:00".
            time = monthNames[event.getStartMonth()] + " " + event.getStartDate();
            dateTime = "";
            if (!((event.getStartMonth() == event.getDueMonth()) && (event.getStartYear() == event.getDueYear()))) {
                dateTime += monthNames[event.getDueMonth()] + " ";
            }
            dateTime += event.getDueDate();
            if (multiYear) {
                time += ", " + event.getStartYear();
                dateTime += ", " + event.getDueYear();
            }
        }

        // time
        if (!event.isAllDay()) {
            // A multi-day event puts a comma between date and time, while a single-day event shows
            // only the two times, e.g. "10:00 — 11:00".
            if (!sameDay) {
                dateTime += ", ";
                time += ", ";
            }

            dateTime += timeFormat.format(endTime.getTime());
            time += timeFormat.format(startTime.getTime());
        }

        // The dash part is added only when an end part exists, so an all-day event on a single day
        // leaves both strings empty.
        if (dateTime.length() > 0) {
            time += " — " + dateTime;
        }

        // That empty case, an all-day single-day event, is shown instead as its start date without
        // a year.
        if (time.length() == 0) {
            return DateUtils.formatDateTime(context.getApplicationContext(), event.getStartTime().getTimeInMillis(),
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR);
        }

        return time;
    }
}
