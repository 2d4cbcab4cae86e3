/*
 * Feeds an agenda list that groups events by day, with a date header row before each day. addItems
 * puts the events into one bucket per day between the clamped start and end days, placing
 * multi-day events in every day they cover. It then flattens the non-empty days into items and
 * records the header positions in separatorPositions. The delete methods change the source tasks
 * list and rebuild items from scratch. Row views come from AgendaViewUiManager by view type, and
 * selection lives in a shared list that is reported to an optional listener.
 */
package com.priralor.android.calendar.adapters;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.priralor.android.calendar.models.EEvent;
import com.priralor.android.essentialpim.MultipleSelection;
import com.priralor.android.essentialpim.OnSelectionChangeListener;

import com.priralor.android.essentialpim.R;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.TreeSet;

public class AgendaViewAdapter extends BaseAdapter implements MultipleSelection<EEvent> {

    private static final int VIEW_TYPE_COUNT = 2;//including two types

    public static final int TYPE_ITEM = 0;
    public static final int TYPE_SEPARATOR = 1;

    /**
     * Milliseconds in 24 hours, used to turn time differences into day indexes.
     */
    public static final long dayLong = 86400000;

    private Context context;
    /**
     * Flattened rows made of header placeholders and events; an event is repeated under each day
     * it spans.
     */
    private List<EEvent> items;
    /**
     * Source events; selection and deletes work on this list, and items is rebuilt from it.
     */
    private List<EEvent> tasks;
    private OnSelectionChangeListener<EEvent> selectionListener;
    /**
     * Positions in items of the date headers; they decide view type and clickability.
     */
    private TreeSet<Integer> separatorPositions;
    public List<EEvent> selectedItem;

    private LayoutInflater inflater;

    private AgendaViewUiManager uiManager;

    /**
     * Position of the header for the latest day not after now, exposed through getActualPosition.
     */
    private int actualPosition = 0;
    private boolean noEvents = false;
    private boolean searchMode = false;

    public AgendaViewAdapter(Context context, List<EEvent> tasks, GregorianCalendar rangeStartTime, GregorianCalendar rangeEndTime, List<EEvent> selectedTaskList) {
        this.context = context;
        this.items = new ArrayList<>();
        this.separatorPositions = new TreeSet<>();
        inflater = LayoutInflater.from(context);
        this.tasks = tasks;
        addItems(tasks, rangeStartTime, rangeEndTime);
        selectedItem = selectedTaskList;
        uiManager = new AgendaViewUiManager(context, this);
    }

    /**
     * Uses the whole time range, so no event is cut off by range clamping.
     */
    public AgendaViewAdapter(Context context, List<EEvent> tasks, List<EEvent> selectedTaskList) {
        this.context = context;
        this.items = new ArrayList<>();
        selectedItem = new ArrayList<>();
        this.separatorPositions = new TreeSet<>();
        inflater = LayoutInflater.from(context);
        GregorianCalendar rangeStartTime = new GregorianCalendar();
        rangeStartTime.setTimeInMillis(0);
        GregorianCalendar rangeEndTime = new GregorianCalendar();
        rangeEndTime.setTimeInMillis(Long.MAX_VALUE);
        this.tasks = tasks;
        addItems(tasks, rangeStartTime, rangeEndTime);
        selectedItem = selectedTaskList;
        uiManager = new AgendaViewUiManager(context, this);
    }

    /**
     * Appends to items without clearing them; rebuilding callers clear items and
     * separatorPositions first. Sorts taskList in place. Null or empty input notifies and
     * returns.
     */
    public void addItems(List<EEvent> taskList, GregorianCalendar rangeStartTime, GregorianCalendar rangeEndTime) {
        if (taskList == null || taskList.isEmpty()) {
            notifyDataSetChanged();
            return;
        }

        // After sorting, the first element's start supplies the start day, unless the range start
        // is later.
        Collections.sort(taskList);

        GregorianCalendar startTime = new GregorianCalendar();
        startTime.setTimeInMillis(Math.max(rangeStartTime.getTimeInMillis(), taskList.get(0).getStartTime().getTimeInMillis()));
        startTime.set(Calendar.MILLISECOND, 0);
        startTime.set(Calendar.SECOND, 0);
        startTime.set(Calendar.MINUTE, 0);
        startTime.set(Calendar.HOUR_OF_DAY, 0);
        // Moves midnight forward by the DST saving when that day is in daylight time; each event's
        // offset below gets the same correction.
        startTime.setTimeInMillis(startTime.getTimeInMillis() + (startTime.getTimeZone().inDaylightTime(startTime.getTime()) ? startTime.getTimeZone().getDSTSavings() : 0));

        // Finds the latest due time over all events, because the sorted order need not put it
        // last.
        long dueMax = 0;
        for (int i = 0; i < taskList.size(); i++) {
            if (taskList.get(i).getDueTime().getTimeInMillis() > dueMax) {
                dueMax = taskList.get(i).getDueTime().getTimeInMillis();
            }
        }
        GregorianCalendar dueTime = new GregorianCalendar();
        dueTime.setTimeInMillis(Math.min(rangeEndTime.getTimeInMillis(), dueMax));
        dueTime.set(Calendar.MILLISECOND, 0);
        dueTime.set(Calendar.SECOND, 0);
        dueTime.set(Calendar.MINUTE, 0);
        dueTime.set(Calendar.HOUR_OF_DAY, 0);
        // Adds the zone's full UTC offset at that instant to the end day's midnight.
        dueTime.setTimeInMillis(dueTime.getTimeInMillis() + dueTime.getTimeZone().getOffset(dueTime.getTimeInMillis()));

        // Counts the days from start to end, rounded to the nearest, plus one so both end days get
        // a bucket. A gap of exactly two days gives 3 buckets, and the +.5 keeps an hour of DST
        // drift from losing a day.
        int dayCount = (int) ((float) (dueTime.getTimeInMillis() - startTime.getTimeInMillis()) / dayLong + .5) +1;
        SparseArray<List<EEvent>> dayList = new SparseArray<>(dayCount);
        for (int i = 0; i < dayCount; i++) {
            // Every bucket exists, so the loops below can read any index under dayCount without a
            // null check.
            dayList.put(i, new ArrayList<>());
        }
        int index;
        TimeZone timeZone = startTime.getTimeZone();

        for (EEvent item: taskList) {
            // Events that start before the first day are clamped to bucket 0.
            int start = (int) ((Math.max(item.getStartTime().getTimeInMillis(), startTime.getTimeInMillis()) - startTime.getTimeInMillis() +
                    (timeZone.inDaylightTime(item.getStartTime().getTime()) ? timeZone.getDSTSavings() : 0)) / dayLong);
            // Timed events lose one second, so an event from 10:00 to the next midnight fills only
            // one bucket; the end is clamped to the last day.
            int due = (int) ((Math.min(item.getDueTime().getTimeInMillis() - (item.isAllDay()?0:1000), dueTime.getTimeInMillis()) - startTime.getTimeInMillis() +
                    (timeZone.inDaylightTime(item.getDueTime().getTime()) ? timeZone.getDSTSavings() : 0)) / dayLong);
            due = Math.max(start, due); // a task spends at least 1 day.

            for (index = start; index <= due; index++) {
                // Skips day indexes outside the buckets, such as those of events that start after
                // the end day.
                if (dayList.indexOfKey(index) >= 0) {
                    dayList.get(index).add(item);
                }
            }
        }

        GregorianCalendar now = new GregorianCalendar();
        for (index = 0; index < dayCount; index++) {
            if (!dayList.get(index).isEmpty()) {
                // A header is a placeholder event whose start time holds the day's date; only days
                // that have events get one.
                EEvent dateItem = new EEvent(0L, null);
                dateItem.getStartTime().setTimeInMillis(startTime.getTimeInMillis());
                dateItem.getStartTime().add(Calendar.DAY_OF_YEAR, index);
                items.add(dateItem);
                separatorPositions.add(items.size()-1);
                // Headers are visited in date order, so this ends on the last header dated at or
                // before now.
                if(!dateItem.getStartTime().after(now)) {
                    actualPosition = items.size()-1;
                }
                for(EEvent event: dayList.get(index)) {
                    items.add(event);
                }
            }
        }
        notifyDataSetChanged();
    }

    public int deleteChildItems(long parentId) {
        int deleted = 0;
        // Walks backwards so removing an entry does not shift the entries still to be checked.
        for (int index = tasks.size() - 1; index >= 0; index--) {
            if(tasks.get(index).getParentId() == parentId) {
                tasks.remove(index);
                deleted++;
            }
        }
        GregorianCalendar rangeStartTime = new GregorianCalendar();
        rangeStartTime.setTimeInMillis(0);
        GregorianCalendar rangeEndTime = new GregorianCalendar();
        rangeEndTime.setTimeInMillis(Long.MAX_VALUE);
        // addItems appends, so both lists are cleared before the rebuild with the full time range.
        items.clear();
        separatorPositions.clear();
        addItems(tasks, rangeStartTime, rangeEndTime);
        return deleted;
    }

    public int deleteChildItems(long parentId, long startTaskId) {
        int deleted = 0;
        for (int index = tasks.size() - 1; index >= 0; index--) {
            // Removes only children whose id is at least startTaskId, keeping earlier ones.
            if(tasks.get(index).getParentId() == parentId && tasks.get(index).getId() >= startTaskId) {
                tasks.remove(index);
                deleted++;
            }
        }
        GregorianCalendar rangeStartTime = new GregorianCalendar();
        rangeStartTime.setTimeInMillis(0);
        GregorianCalendar rangeEndTime = new GregorianCalendar();
        rangeEndTime.setTimeInMillis(Long.MAX_VALUE);
        items.clear();
        separatorPositions.clear();
        addItems(tasks, rangeStartTime, rangeEndTime);
        return deleted;
    }

    public void deleteItem(EEvent eTask) {
        tasks.remove(eTask);
        GregorianCalendar rangeStartTime = new GregorianCalendar();
        rangeStartTime.setTimeInMillis(0);
        GregorianCalendar rangeEndTime = new GregorianCalendar();
        rangeEndTime.setTimeInMillis(Long.MAX_VALUE);
        items.clear();
        separatorPositions.clear();
        addItems(tasks, rangeStartTime, rangeEndTime);
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        return separatorPositions.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
    }

    public int getActualPosition() {
        return actualPosition;
    }

    public void setNoEvents(boolean noEvents) {
        this.noEvents = noEvents;
    }

    @Override
    public int getCount() {
        // A single row stands for the no-events placeholder, whatever items holds.
        if (noEvents) {
            return 1;
        }
        return items.size();
    }

    @Override
    public EEvent getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        EventViewHolder rowViewHolder;
        if (noEvents) {
            // The placeholder row is inflated fresh each time and does not reuse convertView.
            return inflater.inflate(R.layout.agenda_no_events_row, parent, false);
        }

        int type = getItemViewType(position);

        // The list recycles views per type, so a recycled view's tagged holder matches this row's
        // type.
        if (convertView == null) {
            rowViewHolder = uiManager.onCreateViewHolder(parent, type);
            convertView = rowViewHolder.itemView;
            convertView.setTag(rowViewHolder);
        } else {
            rowViewHolder = (EventViewHolder) convertView.getTag();
        }
        EEvent item = items.get(position);
        uiManager.onBindViewHolder(rowViewHolder, item, position);

        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
        if (noEvents) {
            return false;
        }
        // Header rows are not clickable.
        return !separatorPositions.contains(position);
    }

    @Override
    public boolean isEmpty() {
        if (searchMode) {
            return super.isEmpty();
        }
        // Outside search mode the adapter never reports empty, so the list's empty view appears
        // only while searching.
        return false;
    }

    @Override
    public void setSelected(List<EEvent> selectedTaskList) {
        // Replaces the shared list without redrawing rows; only the listener is told.
        selectedItem = selectedTaskList;
        if(selectionListener != null) {
            selectionListener.onSelectChange(selectedTaskList, tasks);
        }
    }

    @Override
    public void selectAll() {
        selectedItem.clear();
        // Copies from tasks rather than items, so header placeholders are never selected.
        selectedItem.addAll(tasks);
        notifyDataSetChanged();
        if(selectionListener != null) {
            selectionListener.onSelectChange(selectedItem, tasks);
        }
    }

    @Override
    public void selectNone() {
        selectedItem.clear();
        notifyDataSetChanged();
        if(selectionListener != null) {
            selectionListener.onSelectChange(selectedItem, tasks);
        }
    }

    @Override
    public List<EEvent> getSelected() {
        return selectedItem;
    }

    public void setOnSelectionChangeListener(OnSelectionChangeListener listener) {
        this.selectionListener = listener;
    }

    public void setSearch(boolean isSearch) {
        searchMode = isSearch;
    }

}
