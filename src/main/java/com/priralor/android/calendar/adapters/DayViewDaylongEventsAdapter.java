/*
 * Fills one row per all-day event in a day view, showing a category color bar, status icons and
 * the subject. Rows come from the list passed to the constructor, which getCount, getItem and
 * getView read instead of the ArrayAdapter's own storage. Each bind queries attachment refs by the
 * event's global id and tints the repeat, alarm, exclusive and attachment icons with a fixed gray
 * when they are shown. It also resets the subject color and strike-through before applying
 * completed or overdue styling, because rows are reused.
 */
package com.priralor.android.calendar.adapters;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.priralor.android.calendar.models.EEvent;
import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.SQLiteBaseObjectRepository;
import com.priralor.android.essentialpim.adapters.SelectPriorityAdapter;
import com.priralor.android.essentialpim.database.DBEpimHelper;
import com.priralor.android.essentialpim.models.AttachmentRef;
import com.priralor.android.essentialpim.models.Priority;
import com.priralor.android.essentialpim.specifications.AttachmentRefByObjectGlobalId;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class DayViewDaylongEventsAdapter extends ArrayAdapter<EEvent> {

    private Context context;
    private List<EEvent> events;
    /**
     * Kept open for all binds and indexed by a recalculated priority id to find the icon resource.
     */
    private TypedArray priorityIcons;
    private SQLiteBaseObjectRepository<AttachmentRef> attachmentRefRepository;

    public DayViewDaylongEventsAdapter(Context context, List<EEvent> events) {
        super(context, R.layout.day_view_daylong_list_item);
        this.context = context;
        this.events = events;
        priorityIcons = context.getResources().obtainTypedArray(R.array.epim_priority_icons);
        attachmentRefRepository = DBEpimHelper.getInstance(context).getAttachmentRefRepository();
    }

    @Override
    public int getCount() {
        return events.size();
    }

    @Override
    public EEvent getItem(int position) {
        // Positions past the end give null instead of throwing.
        if (position < getCount()) {
            return events.get(position);
        } else {
            return null;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final EventItemHolder eventItemHolder;
        // A new row is inflated and its child views are cached in an EventItemHolder kept as the
        // row tag, while a recycled row reuses that holder.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.day_view_daylong_list_item, parent, false);
            eventItemHolder = new EventItemHolder();

            eventItemHolder.colorBar = convertView.findViewById(R.id.category_image);
            eventItemHolder.todoIcon = convertView.findViewById(R.id.todo_image);
            eventItemHolder.priorityIcon = convertView.findViewById(R.id.priority_image);
            eventItemHolder.repeatIcon = convertView.findViewById(R.id.repeating_image);
            eventItemHolder.alarmIcon = convertView.findViewById(R.id.alarm_image);
            eventItemHolder.exclusiveIcon = convertView.findViewById(R.id.exclusive_image);
            eventItemHolder.attachmentIcon = convertView.findViewById(R.id.attachment_image);
            eventItemHolder.subjectView = convertView.findViewById(R.id.task_name);

            convertView.setTag(eventItemHolder);
        } else {
            eventItemHolder = ((EventItemHolder) convertView.getTag());
        }

        EEvent event = events.get(position);
        if (event.getCategory() != null) {
            eventItemHolder.colorBar.setBackgroundColor(event.getCategory().getColor());
        } else {
            // A null category leaves the bar with color 0, which is fully transparent.
            eventItemHolder.colorBar.setBackgroundColor(0);
        }
        eventItemHolder.todoIcon.setVisibility(event.isToDo() ? View.VISIBLE : View.GONE);

        // set up priority
        if (event.getPriority() == Priority.MEDIUM) {
            eventItemHolder.priorityIcon.setVisibility(View.GONE);
        } else {
            eventItemHolder.priorityIcon.setVisibility(View.VISIBLE);
            // Medium priority hides the icon; other priorities index the icon array through
            // SelectPriorityAdapter.recalcId, with resource 0 if the entry is missing.
            eventItemHolder.priorityIcon.setImageResource(priorityIcons.getResourceId(SelectPriorityAdapter.recalcId(event.getPriority().getId()), 0));
        }

        // set up repeating

        if (event.getRepeating() == EEvent.SINGLE_TASK) {
            eventItemHolder.repeatIcon.setVisibility(View.GONE);
        } else {
            eventItemHolder.repeatIcon.setVisibility(View.VISIBLE);
            if (event.getRepeating() == EEvent.TASK_FROM_REPEATING) {
                eventItemHolder.repeatIcon.setImageResource(R.drawable.ic_repeat_daily_24dp_tint);
            } else if (event.getRepeating() == EEvent.TASK_LEFT_OUT_FROM_REPEATING) {
                eventItemHolder.repeatIcon.setImageResource(R.drawable.ic_repeat_weekly_24dp_tint);
            }
            // The tint is set whenever the icon is shown, so it applies to both repeat icons.
            eventItemHolder.repeatIcon.setColorFilter(Color.parseColor("#757575"));
        }

        // set up reminder icon
        if (!event.isCompleted() && (event.getReminder().size() + event.getPlaceReminder().size() != 0)) {
            // Shown only for events not yet completed that have at least one time or place
            // reminder.
            eventItemHolder.alarmIcon.setVisibility(View.VISIBLE);
            eventItemHolder.alarmIcon.setColorFilter(Color.parseColor("#757575"));
        } else {
            eventItemHolder.alarmIcon.setVisibility(View.GONE);
        }

        // set up exclusive
        if (!event.isExclusive()) {
            eventItemHolder.exclusiveIcon.setVisibility(View.GONE);
        } else {
            eventItemHolder.exclusiveIcon.setVisibility(View.VISIBLE);
            eventItemHolder.exclusiveIcon.setColorFilter(Color.parseColor("#757575"));
        }

        // set up attachment icon
        if (attachmentRefRepository.get(new AttachmentRefByObjectGlobalId(event.getGlobalId())).size() == 0) {
            // One or more attachment refs whose object global id matches the event show the icon;
            // this runs one query per bound row.
            eventItemHolder.attachmentIcon.setVisibility(View.GONE);
        } else {
            eventItemHolder.attachmentIcon.setVisibility(View.VISIBLE);
            eventItemHolder.attachmentIcon.setColorFilter(Color.parseColor("#757575"));
        }

        // An event with an empty subject in a free/busy category is labeled with the busy string
        // instead of blank text.
        if (TextUtils.isEmpty(event.getSubject()) && event.getCategory() != null && event.getCategory().isFreeBusy()) {
            eventItemHolder.subjectView.setText(context.getString(R.string.busy));
        } else {
            eventItemHolder.subjectView.setText(event.getSubject());
        }

        // Color and strike-through are reset first so a reused row does not keep a previous
        // event's styling, and the branches below then change only what differs.
        eventItemHolder.subjectView.setTextColor(ContextCompat.getColor(context, R.color.black_87));

        if ((eventItemHolder.subjectView.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) > 0) {
            eventItemHolder.subjectView.setPaintFlags(eventItemHolder.subjectView.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
        }

        // Completed items, whether to-do or not, get a strike-through and gray. An open to-do with
        // a due time turns red when its cloned due time, plus one day if all-day and then plus one
        // minute, is not after now; for example, a timed to-do due at 09:00 turns red from 09:01.
        if (event.isToDo()) {
            if (event.isCompleted()) {
                eventItemHolder.subjectView.setPaintFlags(eventItemHolder.subjectView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                eventItemHolder.subjectView.setTextColor(ContextCompat.getColor(context, android.R.color.darker_gray));
            } else if (event.getDueTime() != null) {
                GregorianCalendar dueTime = (GregorianCalendar) event.getDueTime().clone();
                if (event.isAllDay()) {
                    dueTime.add(Calendar.DAY_OF_YEAR, 1);
                }
                dueTime.add(Calendar.MINUTE, 1);
                if (!dueTime.getTime().after(new Date())) {
                    eventItemHolder.subjectView.setTextColor(this.context.getColor(R.color.error_red));
                }
            }
        } else {
            if (event.isCompleted()) {
                eventItemHolder.subjectView.setPaintFlags(eventItemHolder.subjectView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                eventItemHolder.subjectView.setTextColor(ContextCompat.getColor(context, android.R.color.darker_gray));
            }
        }

        return convertView;
    }

    /**
     * Caches a row's child views so that getView does not look them up again when the row is
     * reused.
     */
    class EventItemHolder {
        ImageView colorBar;
        ImageView todoIcon;
        ImageView priorityIcon;
        ImageView repeatIcon;
        ImageView alarmIcon;
        ImageView exclusiveIcon;
        ImageView attachmentIcon;
        TextView subjectView;
    }
}
