/*
 * Shows tag search results of mixed kinds (calendar events, tasks, notes, contacts and passwords)
 * in one RecyclerView list backed by a SortedList. Each addX method inserts a synthetic header
 * item whose id is HEADER_ID, followed by the results. The comparator keeps the kinds in fixed
 * groups and sorts within each group, so the order in which the add methods are called does not
 * decide row order. getItemViewType maps each item to a row type by its class and id, and the bind
 * and create methods hand rows to a per-kind UI manager or to a shared header layout. Selection is
 * held in selectedItems, limited to one item class at a time, and each change is reported with the
 * row count minus headerCount.
 */
package com.priralor.android.essentialpim.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import com.priralor.android.calendar.adapters.AgendaViewUiManager;
import com.priralor.android.calendar.adapters.EventViewHolder;
import com.priralor.android.calendar.models.EEvent;
import com.priralor.android.contacts.adapters.ContactViewHolder;
import com.priralor.android.contacts.adapters.ContactViewUiManager;
import com.priralor.android.contacts.models.Contact;
import com.priralor.android.essentialpim.EPIMBaseObject;
import com.priralor.android.essentialpim.MultipleSelection;
import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.SortedListAdapter;
import com.priralor.android.notes.adapters.NoteViewHolder;
import com.priralor.android.notes.adapters.NoteViewUiManager;
import com.priralor.android.notes.models.Note;
import com.priralor.android.passwords.adapters.PasswordViewHolder;
import com.priralor.android.passwords.adapters.PasswordViewUiManager;
import com.priralor.android.passwords.models.Password;
import com.priralor.android.todo.adapters.TaskViewHolder;
import com.priralor.android.todo.adapters.TaskViewUiManager;
import com.priralor.android.todo.models.ETask;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Row clicks and long clicks are set on each item view with this adapter as the listener, and then
 * forwarded to the listeners supplied through setOnClickListener and setOnLongClickListener.
 */
public class TagSearchAdapter<T extends EPIMBaseObject> extends SortedListAdapter<T, RecyclerView.ViewHolder> implements MultipleSelection<T>, View.OnClickListener, View.OnLongClickListener {

    /**
     * Row type codes returned by getItemViewType. All five header codes share one inflated header
     * layout, and EVENT_TYPE_SEPARATOR marks the per-day rows built in addEvents.
     */
    public static final int EVENT_TYPE = 0;
    public static final int EVENT_TYPE_SEPARATOR = 1;
    public static final int EVENT_TYPE_HEADER = 2;
    public static final int TASK_TYPE = 3;
    public static final int TASK_TYPE_HEADER = 4;
    public static final int NOTE_TYPE = 5;
    public static final int NOTE_TYPE_HEADER = 6;
    public static final int CONTACT_TYPE = 7;
    public static final int CONTACT_TYPE_HEADER = 8;
    public static final int PASSWORD_TYPE = 9;
    public static final int PASSWORD_TYPE_HEADER = 10;


    /**
     * Id that marks a synthetic group header. Both getItemViewType and the comparator test ids
     * against this value, so any item carrying it is treated as a header.
     */
    public static final long HEADER_ID = Long.MAX_VALUE;
    /**
     * One day in milliseconds (86,400,000). addEvents divides millisecond spans by it to get day
     * indexes.
     */
    public static final long dayLong = 24L * 3600L * 1000L;

    /**
     * Backing store for all rows, also assigned to the inherited mObjects field in the
     * constructor.
     */
    private SortedList<T> sortedList;

    private AgendaViewUiManager agendaViewUiManager;
    private TaskViewUiManager taskViewUiManager;
    private NoteViewUiManager noteViewUiManager;
    private ContactViewUiManager contactViewUiManager;
    private PasswordViewUiManager passwordViewUiManager;

    /**
     * Holds items of a single class only, because toggleItemSelection refuses an item whose class
     * differs from the first selected one.
     */
    private List<T> selectedItems;

    private OnSelectionChangeListener<T> selectionChangeListener;
    /**
     * Counts synthetic rows (group headers and day separators). It is set only in the constructor
     * and only ever increased, and it is subtracted from getItemCount() in every listener report.
     */
    private int headerCount;
    private View.OnClickListener clickListener;
    private View.OnLongClickListener longClickListener;
    /**
     * Read once from preferences in the constructor, so a later change to the contact sort setting
     * is not seen by the comparator.
     */
    private int contactSortBy;

    public interface OnSelectionChangeListener<T> {
        void onSelectChange(List<T> selectedItems, int itemCount);
    }

    public TagSearchAdapter(@NonNull Context context, CompoundButton.OnCheckedChangeListener onTaskCheckChangeListener) {
        super(context, (Class<T>) EPIMBaseObject.class);
        // Callback for the SortedList. It forwards every structural change to the adapter's
        // notification methods so the RecyclerView updates its rows.
        sortedList = new SortedList<>((Class<T>) (Class) EPIMBaseObject.class, new SortedList.Callback<T>() {

            @Override
            public boolean areContentsTheSame(T oldItem, T newItem) {
                return oldItem.equals(newItem);
            }

            @Override
            public boolean areItemsTheSame(T item1, T item2) {
                // Items of different classes are never the same item, so an event and a task that
                // share an id stay as separate rows.
                if (!item1.getClass().equals(item2.getClass())) {
                    return false;
                }
                // An item with a null id never matches any other item, which makes the list treat
                // it as new each time it is added.
                if ((item1.getId() == null) || (item2.getId() == null)) {
                    return false;
                }
                return item1.getId().equals(item2.getId());
            }

            @Override
            public int compare(T comparableObject1, T comparableObject2) {
                // mComparator is set by the setComparator call further down. The natural compareTo
                // order applies only while no comparator is set.
                if (mComparator != null) {
                    return mComparator.compare(comparableObject1, comparableObject2);
                }
                return comparableObject1.compareTo(comparableObject2);
            }

            @Override
            public void onChanged(int position, int count) {
                TagSearchAdapter.this.onChanged(position, count);
            }

            @Override
            public void onInserted(int position, int count) {
                TagSearchAdapter.this.onInserted(position, count);
            }

            @Override
            public void onMoved(int fromPosition, int toPosition) {
                TagSearchAdapter.this.onMoved(fromPosition, toPosition);
            }

            @Override
            public void onRemoved(int position, int count) {
                TagSearchAdapter.this.onRemoved(position, count);
            }

        });

        agendaViewUiManager = new AgendaViewUiManager(context, this);
        taskViewUiManager = new TaskViewUiManager(context, this, onTaskCheckChangeListener);
        noteViewUiManager = new NoteViewUiManager(context, this);
        contactViewUiManager = new ContactViewUiManager(context, this);
        passwordViewUiManager = new PasswordViewUiManager(context, this);

        // Contact names are compared using the same stored sort preference that
        // ContactViewUiManager.getMainText takes as its mode.
        SharedPreferences settings_contact = context.getSharedPreferences("contacts_preference", Context.MODE_PRIVATE);
        contactSortBy = settings_contact.getInt("cn_pref_key_sort_by", 0);


        // Gives each kind a group code: events 0, tasks 1, notes 2, contacts 3, passwords 4. Any
        // other class also gets 0. When the kinds differ, the result is type1 - type2; for
        // example, a note against a contact gives 2 - 3 = -1, so notes come first.
        setComparator(new Comparator<T>() {
            @Override
            public int compare(T o1, T o2) {
                long date1 = 0, date2 = 0;
                // group order: events, tasks, notes, contacts, passwords
                int type1 = 0, type2 = 0;

                // Only events record a date. Items of every other kind keep date 0, so for them
                // the final Long.compare is reached only when no kind-specific branch matches.
                if (o1 instanceof EEvent) {
                    date1 = ((EEvent) o1).getStartTime().getTimeInMillis();

                } else if (o1 instanceof ETask) {
                    type1 = 1;
                } else if (o1 instanceof Note) {
                    type1 = 2;
                } else if (o1 instanceof Contact) {
                    type1 = 3;
                } else if (o1 instanceof Password) {
                    type1 = 4;
                }
                if (o2 instanceof EEvent) {
                    date2 = ((EEvent) o2).getStartTime().getTimeInMillis();
                } else if (o2 instanceof ETask) {
                    type2 = 1;
                } else if (o2 instanceof Note) {
                    type2 = 2;
                } else if (o2 instanceof Contact) {
                    type2 = 3;
                } else if (o2 instanceof Password) {
                    type2 = 4;
                }
                // Within one group, the header item (id HEADER_ID) is placed ahead of every other
                // row.
                if (type1 == type2) {
                    if (o1.getId() == Long.MAX_VALUE)
                        return -1;
                    if (o2.getId() == Long.MAX_VALUE)
                        return 1;
                    // Tasks, notes and passwords compare their subject or title ignoring case, so
                    // "apple" sorts before "Banana".
                    if (o1 instanceof ETask) {
                        return ((ETask) o1).getSubject().compareToIgnoreCase(((ETask) o2).getSubject());
                    }
                    if (o1 instanceof Note) {
                        return ((Note) o1).getPlainTitle().compareToIgnoreCase(((Note) o2).getPlainTitle());
                    }
                    if (o1 instanceof Contact) {
                        // Contacts compare the text chosen by getMainText for the stored sort
                        // mode, ignoring case.
                        String name1 = ContactViewUiManager.getMainText((Contact) o1, contactSortBy);
                        String name2 = ContactViewUiManager.getMainText((Contact) o2, contactSortBy);
                        return name1.compareToIgnoreCase(name2);
                    }
                    if (o1 instanceof Password) {
                        return ((Password) o1).getTitle().compareToIgnoreCase(((Password) o2).getTitle());
                    }
                    // Events and day separators sort by start time. A separator's start is set to
                    // its day's start in addEvents, so it lands before the events that begin later
                    // that day.
                    return Long.compare(date1, date2);
                }
                return type1 - type2;
            }
        });

        // The inherited mObjects field points at the sorted list, so the base class works on the
        // same data as the callback above.
        mObjects = sortedList;
        selectedItems = new ArrayList();
        headerCount = 0;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The task, note, contact and password managers are passed EVENT_TYPE (0) as their own
        // view type rather than this adapter's code. Only the event manager receives the adapter's
        // type, so it can tell real rows from separators.
        switch (viewType) {
            case EVENT_TYPE:
            case EVENT_TYPE_SEPARATOR:
                return agendaViewUiManager.onCreateViewHolder(parent, viewType);
            case TASK_TYPE:
                return taskViewUiManager.onCreateViewHolder(parent, EVENT_TYPE);
            case NOTE_TYPE:
                return noteViewUiManager.onCreateViewHolder(parent, EVENT_TYPE);
            case CONTACT_TYPE:
                return contactViewUiManager.onCreateViewHolder(parent, EVENT_TYPE);
            case PASSWORD_TYPE:
                return passwordViewUiManager.onCreateViewHolder(parent, EVENT_TYPE);
            case EVENT_TYPE_HEADER:
            case TASK_TYPE_HEADER:
            case NOTE_TYPE_HEADER:
            case CONTACT_TYPE_HEADER:
            case PASSWORD_TYPE_HEADER:
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.element_common_header, parent, false);

                return new HeaderViewHolder(view);
            default:

        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The view type is derived again from the item at this position, so the casts below match
        // what onCreateViewHolder produced for that type.
        int itemType = getItemViewType(position);

        // Resolves the theme's selectable background so that unselected rows can be put back to
        // the normal touch feedback.
        TypedValue outValue = new TypedValue();
        mContext.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);

        if (itemType == EVENT_TYPE || itemType == EVENT_TYPE_SEPARATOR) {
            agendaViewUiManager.onBindViewHolder((EventViewHolder) holder, (EEvent) getItem(position), position);
            // Only real events get click listeners. Day separators are bound but do not react to
            // taps.
            if (itemType == EVENT_TYPE) {
                holder.itemView.setOnClickListener(this);
                holder.itemView.setOnLongClickListener(this);
            }

        } else if (itemType == EVENT_TYPE_HEADER) {
            HeaderViewHolder evtHolder = (HeaderViewHolder) holder;
            evtHolder.header.setText(R.string.agenda_search_title);

        } else if (itemType == TASK_TYPE) {
            taskViewUiManager.onBindViewHolder((TaskViewHolder) holder, (ETask) getItem(position), position);
            holder.itemView.setOnClickListener(this);
            holder.itemView.setOnLongClickListener(this);

        } else if (itemType == TASK_TYPE_HEADER) {
            HeaderViewHolder evtHolder = (HeaderViewHolder) holder;
            evtHolder.header.setText(R.string.action_tasks);
        } else if (itemType == NOTE_TYPE) {
            noteViewUiManager.onBindViewHolder((NoteViewHolder) holder, (Note) getItem(position), position);
            holder.itemView.setOnClickListener(this);
            holder.itemView.setOnLongClickListener(this);
        } else if (itemType == NOTE_TYPE_HEADER) {
            HeaderViewHolder evtHolder = (HeaderViewHolder) holder;
            evtHolder.header.setText(R.string.action_notes);
        } else if (itemType == CONTACT_TYPE) {
            // A contact row is given the previous item when that item is also a contact. The first
            // contact after the header gets null instead, so the manager can compare each row with
            // the one above it.
            Contact contact1 = null;
            if (position > 0) {
                if (getItem(position - 1) instanceof Contact) {
                    contact1 = (Contact) getItem(position - 1);
                }
            }

            contactViewUiManager.onBindViewHolder((ContactViewHolder) holder, (Contact) getItem(position),
                    contact1);
            holder.itemView.setOnClickListener(this);
            holder.itemView.setOnLongClickListener(this);
        } else if (itemType == CONTACT_TYPE_HEADER) {
            HeaderViewHolder evtHolder = (HeaderViewHolder) holder;
            evtHolder.header.setText(R.string.action_contacts);
        } else if (itemType == PASSWORD_TYPE) {
            passwordViewUiManager.onBindViewHolder(
                    (PasswordViewHolder)holder, (Password)getItem(position), position);
            holder.itemView.setOnClickListener(this);
            holder.itemView.setOnLongClickListener(this);
        } else if (itemType == PASSWORD_TYPE_HEADER) {
            HeaderViewHolder evtHolder = (HeaderViewHolder) holder;
            evtHolder.header.setText(R.string.action_passwords);
        }

        // The background is set on every bind because recycled views keep whatever background they
        // had before. Selected rows get a translucent grey fill, and all other rows get the theme
        // background.
        if (itemType == EVENT_TYPE || itemType == TASK_TYPE || itemType == NOTE_TYPE || itemType == CONTACT_TYPE ||
                itemType == PASSWORD_TYPE) {

            if (selectedItems.contains(getItem(position))) {
                holder.itemView.setBackgroundColor(0x88888888);
            } else {
                holder.itemView.setBackground(ContextCompat.getDrawable(getContext(), outValue.resourceId));
            }
        }

    }

    /**
     * The header id is checked before the id > 0 test, because HEADER_ID is positive and would
     * otherwise be taken for a real event. Events with an id of 0 or less are separators; the
     * first day's separator has id 0. An item of any other class falls back to EVENT_TYPE.
     */
    @Override
    public int getItemViewType(int position) {
        T item = getItem(position);
        if (item instanceof EEvent) {
            if (item.getId() == HEADER_ID) {
                return EVENT_TYPE_HEADER;
            }
            if (item.getId() > 0) {
                return EVENT_TYPE;
            } else {
                return EVENT_TYPE_SEPARATOR;
            }
        } else if (item instanceof ETask) {
            if (item.getId() == HEADER_ID) {
                return TASK_TYPE_HEADER;
            }
            return TASK_TYPE;
        } else if (item instanceof Note) {
            if (item.getId() == HEADER_ID) {
                return NOTE_TYPE_HEADER;
            }
            return NOTE_TYPE;
        } else if (item instanceof Contact) {
            if (item.getId() == HEADER_ID) {
                return CONTACT_TYPE_HEADER;
            }
            return CONTACT_TYPE;
        } else if (item instanceof Password) {
            if (item.getId() == HEADER_ID) {
                return PASSWORD_TYPE_HEADER;
            }
            return PASSWORD_TYPE;
        }

        return EVENT_TYPE;
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Removes the click listener when a view is recycled. onBindViewHolder sets it again for
        // row types that take clicks, which keeps separators and headers from reusing one.
        holder.itemView.setOnClickListener(null);
        super.onViewRecycled(holder);
    }

    /**
     * Looks only at the first selected item, since the whole selection shares one class. Returns
     * -1 when nothing is selected.
     */
    public int getSelectType() {
        if (selectedItems.size() > 0) {
            if (selectedItems.get(0) instanceof EEvent)
                return EVENT_TYPE;
            if (selectedItems.get(0) instanceof ETask)
                return TASK_TYPE;
            if (selectedItems.get(0) instanceof Note)
                return NOTE_TYPE;
            if (selectedItems.get(0) instanceof Contact)
                return CONTACT_TYPE;
            if (selectedItems.get(0) instanceof Password)
                return PASSWORD_TYPE;
        }
        return -1;
    }

    /**
     * Returns a new empty list whatever is selected. The live selection is available through
     * getSelected2.
     */
    @Override
    public List<T> getSelected() {
        return new ArrayList<>();
    }

    public List<T> getSelected2() {
        // Returns the same list instance the adapter uses, so any change the caller makes alters
        // the selection directly.
        return selectedItems;
    }

    @Override
    public void setSelected(List<T> selected) {
        // Keeps the caller's list itself, without copying it, and does not call
        // notifyDataSetChanged. Highlights therefore change only as rows are next bound.
        selectedItems = selected;
        if (selectionChangeListener != null) {
            // Reports real rows only. For example, 12 rows that include 3 headers and separators
            // gives 9.
            selectionChangeListener.onSelectChange(selected, getItemCount() - headerCount);
        }
    }

    public void setOnSelectionChangeListener(OnSelectionChangeListener selectionChangeListener) {
        this.selectionChangeListener = selectionChangeListener;
    }

    @Override
    public void selectAll() {
        // Takes the class of the first selected item, so at least one item must already be
        // selected. Selecting a single note and then calling this selects every note row and no
        // headers.
        Class cl = selectedItems.get(0).getClass();
        selectedItems.clear();
        for (int i = 0; i < getItemCount(); i++) {
            int type = getItemViewType(i);

            if ((type == EVENT_TYPE || type == TASK_TYPE || type == NOTE_TYPE || type == CONTACT_TYPE || type == PASSWORD_TYPE)
                    && getItem(i).getClass() == cl) {
                selectedItems.add(getItem(i));
            }
        }
        // Redraws every row so the highlight from onBindViewHolder matches the new selection.
        notifyDataSetChanged();
        if (selectionChangeListener != null) {
            selectionChangeListener.onSelectChange(selectedItems, getItemCount() - headerCount);
        }
    }

    @Override
    public void selectNone() {
        selectedItems.clear();
        notifyDataSetChanged();
        if (selectionChangeListener != null) {
            selectionChangeListener.onSelectChange(selectedItems, getItemCount() - headerCount);
        }
    }

    /**
     * Sorts the events, works out the range of local days from the first start to the latest due
     * time, and puts each event into every day it covers. It then emits a separator followed by
     * that day's events for each day that has any.
     */
    public void addEvents(List<EEvent> events) {
        if (events == null || events.isEmpty()) return;

        List<EEvent> data = new ArrayList<>();

        // Sorts the caller's list in place. Element 0 is then the first event in EEvent's natural
        // order, and its start time begins the day range.
        Collections.sort(events);

        // Limits for the range: the start may not be earlier than epoch 0, and the end may not be
        // later than Long.MAX_VALUE.
        GregorianCalendar minGC = new GregorianCalendar();
        minGC.setTimeInMillis(0);

        GregorianCalendar maxGC = new GregorianCalendar();
        maxGC.setTimeInMillis(Long.MAX_VALUE);

        GregorianCalendar dayStartGC = new GregorianCalendar();
        dayStartGC.setTimeInMillis(Math.max(minGC.getTimeInMillis(), events.get(0).getStartTime().getTimeInMillis()));

        // Moves the range start back to local midnight of its day.
        dayStartGC.set(Calendar.MILLISECOND, 0);
        dayStartGC.set(Calendar.SECOND, 0);
        dayStartGC.set(Calendar.MINUTE, 0);
        dayStartGC.set(Calendar.HOUR_OF_DAY, 0); // 12:00am

        TimeZone timeZone = dayStartGC.getTimeZone();
        // When that midnight falls in daylight time, the start is moved forward by the zone's DST
        // savings.
        if (timeZone.inDaylightTime(dayStartGC.getTime())) {
            dayStartGC.setTimeInMillis(dayStartGC.getTimeInMillis() + timeZone.getDSTSavings());
        }

        // The range end comes from the latest due time, which need not belong to the event sorted
        // last. It stays 0 if every due time is at or before the epoch.
        long maxEventTime = 0;
        for (int i = 0; i < events.size(); i++) {
            if (events.get(i).getDueTime().getTimeInMillis() > maxEventTime) {
                maxEventTime = events.get(i).getDueTime().getTimeInMillis();
            }
        }

        GregorianCalendar dayEndGC = new GregorianCalendar();
        dayEndGC.setTimeInMillis(Math.min(maxGC.getTimeInMillis(), maxEventTime));

        dayEndGC.set(Calendar.MILLISECOND, 0);
        dayEndGC.set(Calendar.SECOND, 0);
        dayEndGC.set(Calendar.MINUTE, 0);
        dayEndGC.set(Calendar.HOUR_OF_DAY, 0); // 12:00am

        // Shifts the end midnight by the zone's offset at that moment; in a UTC+2 zone this adds
        // 7,200,000 ms.
        dayEndGC.setTimeInMillis(dayEndGC.getTimeInMillis() + dayEndGC.getTimeZone().getOffset(dayEndGC.getTimeInMillis()));

        // Number of day buckets: the day span is rounded to the nearest whole day, then 1 is added
        // to include both ends. For example, a span of 259,200,000 ms gives 3.0 + 0.5, truncated
        // to 3, plus 1, which is 4 buckets (days 0 to 3).
        int delta = (int) ((dayEndGC.getTimeInMillis() - dayStartGC.getTimeInMillis()) / (float) dayLong + 0.5) + 1;

        timeZone = dayStartGC.getTimeZone();

        // Fills keys 0 to delta-1 with empty lists ahead of time, so every get(i) below finds a
        // list.
        SparseArray<List<EEvent>> eventPosition = new SparseArray<>(delta);
        for (int i = 0; i < delta; i++) {
            eventPosition.put(i, new ArrayList<EEvent>());
        }

        for (EEvent event : events) {

            // startDay is the offset from the range start, plus DST savings when the start falls
            // in daylight time, divided by whole days. For example, a start 30 hours in with no
            // DST gives 108,000,000 / 86,400,000 = 1.
            int startDay = (int) ((Math.max(event.getStartTime().getTimeInMillis(), dayStartGC.getTimeInMillis()) - dayStartGC.getTimeInMillis() +
                    (timeZone.inDaylightTime(event.getStartTime().getTime()) ? timeZone.getDSTSavings() : 0)) / dayLong);

            // For timed events, one second is taken off the due time, so an event ending exactly
            // at midnight stays on the earlier day. For example, 10:00 to 24:00 on day 0 gives
            // endDay 0. The end is limited to the range end and is never below startDay.
            int endDay = Math.max(startDay, (int) ((Math.min(event.getDueTime().getTimeInMillis() - (event.isAllDay() ? 0 : 1000),
                    dayEndGC.getTimeInMillis()) - dayStartGC.getTimeInMillis() +
                    (timeZone.inDaylightTime(event.getDueTime().getTime()) ? timeZone.getDSTSavings() : 0)) / dayLong));
            for (int i = startDay; i <= endDay; i++) {
                // Day indexes outside the prepared buckets are skipped.
                if (eventPosition.indexOfKey(i) >= 0) {
                    eventPosition.get(i).add(event);
                }
            }
        }

        // Days with no events are skipped, so no separator appears without events under it.
        for (int i = 0; i < delta; i++) {
            List<EEvent> list = eventPosition.get(i);

            if (list.isEmpty()) {
                continue;
            }

            // Each separator is an EEvent with id -i. Its start is the range start moved i
            // calendar days by Calendar.add, and its non-positive id makes getItemViewType show it
            // as a separator.
            EEvent eventSeparator = new EEvent(Long.valueOf(-i), null);
            eventSeparator.getStartTime().setTimeInMillis(dayStartGC.getTimeInMillis());
            eventSeparator.getStartTime().add(Calendar.DAY_OF_YEAR, i);

            data.add(eventSeparator);
            headerCount++;

            // An event covering several days is added to each of those days' lists.
            data.addAll(eventPosition.get(i));
        }

        // The header goes in before the day rows. headerCount counts group headers and day
        // separators and is subtracted from the item count reported to the listener.
        add((T) new EEvent(HEADER_ID, null));
        headerCount++;
        // The order in which rows are added does not matter, because the SortedList places every
        // row by the comparator.
        addAll((Collection<T>) (Collection) data);
    }

    public void addTasks(List<ETask> tasks) {
        // A header row is added only when there is at least one task. Three tasks give four rows
        // and increase headerCount by one.
        if (tasks.size() > 0) {
            add((T) new ETask(HEADER_ID, null));
            headerCount++;
            addAll((Collection<T>) (Collection) tasks);
        }
    }

    /**
     * Same pattern for notes: a header only for a non-empty list, then the notes.
     */
    public void addNotes(List<Note> notes) {
        if (notes.size() > 0) {
            add((T) new Note(HEADER_ID, null));
            headerCount++;
            addAll((Collection<T>) (Collection) notes);
        }
    }

    /**
     * Same pattern for contacts. Their order comes from getMainText with the stored sort mode.
     */
    public void addContacts(List<Contact> contacts) {
        if (contacts.size() > 0) {
            add((T) new Contact(HEADER_ID, null));
            headerCount++;
            addAll((Collection<T>) (Collection) contacts);
        }
    }
    /**
     * Same pattern for passwords, which are ordered by title.
     */
    public void addPasswords(List<Password> passwords) {
        if (passwords.size() > 0) {
            add((T) new Password(HEADER_ID, null));
            headerCount++;
            addAll((Collection<T>) (Collection) passwords);
        }
    }

    /**
     * Switches one row in or out of the selection and changes the passed view's background
     * directly instead of rebinding it.
     */
    public void toggleItemSelection(View view, int position) {
        final T item = getItem(position);

        boolean isSelected = selectedItems.contains(item);
        // An item of a different class from the current selection is ignored. The view keeps its
        // background and the listener is not called.
        if ((selectedItems.size() > 0) && (selectedItems.get(0).getClass() != item.getClass())) {
            return;
        }
        if (isSelected) {
            TypedValue outValue = new TypedValue();
            getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
            view.setBackground(ContextCompat.getDrawable(getContext(), outValue.resourceId));
            // Removes by equality with the item at this position, matching the contains check
            // above.
            selectedItems.remove(getItem(position));
        } else {
            view.setBackgroundColor(0x88888888);
            selectedItems.add(getItem(position));
        }
        if (selectionChangeListener != null) {
            selectionChangeListener.onSelectChange(selectedItems, getItemCount() - headerCount);
        }
    }

    public void setOnClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Forwards taps from any clickable row to the listener set from outside. Nothing happens when
     * none is set.
     */
    @Override
    public void onClick(View v) {
        if (clickListener != null) {
            clickListener.onClick(v);
        }
    }

    public void setOnLongClickListener(View.OnLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    @Override
    public boolean onLongClick(View v) {
        if (longClickListener != null) {
            longClickListener.onLongClick(v);
        }
        // Always returns true, which consumes the long press so that it is not also delivered as a
        // plain click, even when no listener is set.
        return true;
    }

    /**
     * Source-only annotation with no members. It is discarded at compile time and has no effect at
     * runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface RowTypeDef {
    }
}
