/*
 * Builds the pages of a week agenda pager, where each page shows seven day columns whose events
 * are loaded off the main thread and then drawn as DayItemView rows. getView works out the page's
 * first date from its position, resets or inflates the page, tags each column with its date, draws
 * the day headers and starts a LoadEventsTask. That task fetches the week's events, puts them into
 * the columns they cover and hands them to populateDayItems, which fits as many rows as each
 * column's height allows. A long press on a row starts a drag: DragEventListener turns a drop on a
 * column into a move to that day, saved only when the undo snackbar closes without its action, and
 * DragEventListener2 handles drops on the delete, copy and share areas. The static sDragMode flag
 * and the moveChoice field are shared across pages and drops, and each page view must carry its
 * PageHolder under the list_holder tag, because the drag code finds it by climbing to the ancestor
 * with id pager.
 */
package com.priralor.android.calendar.adapters;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.priralor.android.calendar.activities.CalendarMainActivity;
import com.priralor.android.calendar.activities.EventEditActivity;
import com.priralor.android.calendar.database.DBCalendarHelper;
import com.priralor.android.calendar.dialogs.MoveTaskFromSeriesDialog;
import com.priralor.android.calendar.fragments.CalendarPreferenceFragment;
import com.priralor.android.calendar.fragments.WeekAgendaFragment;
import com.priralor.android.calendar.fragments.WeekViewFragment;
import com.priralor.android.calendar.models.CReminder;
import com.priralor.android.calendar.models.EEvent;
import com.priralor.android.calendar.models.EEventReminder;
import com.priralor.android.calendar.widget.DayItemView;
import com.priralor.android.epim_lib.adapters.RecyclingPagerAdapter;
import com.priralor.android.essentialpim.EPIMApplication;
import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.SQLiteBaseObjectRepository;
import com.priralor.android.essentialpim.adapters.SelectPriorityAdapter;
import com.priralor.android.essentialpim.database.DBEpimHelper;
import com.priralor.android.essentialpim.managers.ThemeManager;
import com.priralor.android.essentialpim.managers.WidgetsManager;
import com.priralor.android.essentialpim.models.AttachmentRef;
import com.priralor.android.essentialpim.models.Priority;
import com.priralor.android.essentialpim.receivers.ReminderReceiver;
import com.priralor.android.essentialpim.specifications.AttachmentRefByObjectGlobalId;
import com.priralor.android.todo.database.DBTasksHelper;
import com.priralor.android.todo.models.ETask;
import com.google.android.material.snackbar.Snackbar;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class WeekAgendaPagerAdapter
    extends RecyclingPagerAdapter {
  /**
   * Number of pages reported by getCount; firstDate maps each position in this range to a week.
   */
  private static final int PAGE_COUNT = 109519;

  /**
   * Milliseconds in 24 hours (86,400,000). All the column arithmetic below divides by this fixed
   * length rather than asking the calendar, so a day of another length across a clock change is
   * still counted as 24 hours.
   */
  public static final long dayLong = 1000 * 60 * 60 * 24L;
  public static final String FIRST_EVENT_TAG = "FirstEventOnRelativeLayout";
  private Fragment fragment;
  private CalendarMainActivity activity;
  private LayoutInflater inflater;
  private DBCalendarHelper calendarHelper;
  private DateFormat timeFormat;
  /**
   * Small priority icons, indexed in bindEventView by the value SelectPriorityAdapter.recalcId
   * returns; obtained once here and kept for the adapter's life.
   */
  private TypedArray priorityIcons;
  private DayItemView firstEventView = null;
  /**
   * Ids that LoadEventsTask removes from each week's events; replaced by setHiddenId, and null
   * means nothing is hidden.
   */
  private List<Long> hiddenIds;
  /**
   * Read once from the calendar_preference file in the constructor, so a change to that preference
   * only takes effect for a new adapter.
   */
  private boolean showHiddenTasks;
  /**
   * Full day names indexed by Calendar.DAY_OF_WEEK minus one, so the array must begin with Sunday;
   * Monday (2) reads index 1.
   */
  private String[] dayNames;
  private String[] dayAbbreviations;
  /**
   * Height of one event row in pixels, 25 dp converted with the display density: at density 2.0
   * this is 50. It drives the row count per column, the text sizes and the negative item padding.
   */
  private int rowHeight;
  /**
   * Static and rewritten by every constructor; it only chooses the HH:mm or hh:mm a pattern for
   * the move message in the drop handler.
   */
  private static boolean use24HourFormat;

  /**
   * Receives clicks on every event row through the wrapper set in bindEventView; it may be null,
   * in which case clicks do nothing.
   */
  private View.OnClickListener clickListener;

  /**
   * Outcomes of a drop, read in the snackbar's dismissal callback: cancel reloads without saving,
   * one and change-type save the single occurrence, series rebuilds the whole series.
   */
  private static final int CHOICE_CANCEL = -1;
  private static final int CHOICE_ONE = 0;
  private static final int CHOICE_SERIES = 1;
  private static final int CHOICE_CHANGE_TYPE = 2;
  /**
   * Answer from the move dialog, written by showMoveDialog's listeners. Each drop resets it to -1,
   * and a drop that needs no dialog sets it straight to CHOICE_ONE.
   */
  private int moveChoice;

  /**
   * Column view ids in positional order. PageHolder stores them at the same indexes and getView
   * gives column i the week's first date plus i, so event_monday is simply column 0 whatever
   * weekday the week starts on; the drag code uses its screen position as the left edge.
   */
  public static final int[] eventsLayouts = {
      R.id.event_monday,
      R.id.event_tuesday,
      R.id.event_wednesday,
      R.id.event_thursday,
      R.id.event_friday,
      R.id.event_saturday,
      R.id.event_sunday
  };
  /**
   * Queried each time a row is bound, to decide whether the attachment icon shows.
   */
  private SQLiteBaseObjectRepository<AttachmentRef> attachmentRepository;
  /**
   * True from the moment a column accepts a drag until a drop on a column or a panel area; getView
   * uses it to show the drag panel on pages built mid-drag. Static, so it is shared by every page
   * and reset by each new adapter.
   */
  public static boolean sDragMode = false;
  /**
   * Most recent move snackbar; the move dialog's cancel listener dismisses it, so cancelling the
   * dialog also ends that drop's snackbar.
   */
  private Snackbar undoSnackbar;
  /**
   * Start time handed to EventEditActivity by the last tap on a column: that column's date at the
   * current hour.
   */
  public GregorianCalendar timeOfStartNewEvent;

  /**
   * Resets the shared drag flag and reads everything that stays fixed for the adapter: helpers,
   * day names, the time format, priority icons, the hidden-tasks preference and the row height.
   * The fragment's activity must be a CalendarMainActivity, since it is cast directly.
   */
  public WeekAgendaPagerAdapter(Fragment fragment) {
    sDragMode = false;
    this.fragment = fragment;
    activity = (CalendarMainActivity) fragment.getActivity();
    inflater = LayoutInflater.from(activity);
    calendarHelper = DBCalendarHelper.getInstance(activity);

    use24HourFormat = android.text.format.DateFormat.is24HourFormat(activity);
    dayNames = activity.getResources().getStringArray(R.array.day_of_weel_full);
    dayAbbreviations = activity.getResources().getStringArray(R.array.day_of_weel_short);
    timeFormat = android.text.format.DateFormat.getTimeFormat(activity);

    priorityIcons = activity.getResources().obtainTypedArray(R.array.priorities_small);

    SharedPreferences myPrefs = activity.getSharedPreferences("calendar_preference", Context.MODE_PRIVATE);
    showHiddenTasks = myPrefs.getBoolean(activity.getString(R.string.show_hidden_tasks_key), false);

    final TypedArray styledAttributes = activity.getTheme().obtainStyledAttributes(
        new int[]{
            R.attr.titleBarTextColor,
            R.attr.titleBarPrimaryColor,
            R.attr.titleBarSecondaryColor});
    styledAttributes.recycle();
    rowHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, this.fragment.getResources().getDisplayMetrics());
    attachmentRepository = DBEpimHelper.getInstance(fragment.getContext()).getAttachmentRefRepository();
  }

  /**
   * Result of one LoadEventsTask: seven per-column event lists in the order of dayLayouts.
   */
  static class EventsResult {
    ArrayList<List<EEvent>> days = new ArrayList<>(7);
  }

  /**
   * Fills notalldayEvents with the events that belong to the given day column. Events that
   * isMultiDayEvent accepts, which includes every all-day event, are always kept. Of the rest, an
   * event that ends exactly at this day's midnight or starts exactly at the next midnight only
   * touches the boundary and is left out, unless it both starts and ends at this day's midnight, a
   * zero-length event that stays.
   */
  private void splitEvents(List<EEvent> events, List<EEvent> alldayEvents, List<EEvent> notalldayEvents, GregorianCalendar day) {
    GregorianCalendar startDay = (GregorianCalendar) day.clone();
    GregorianCalendar endDay = (GregorianCalendar) day.clone();
    // endDay is the next midnight, the exclusive end of the column.
    endDay.add(Calendar.DAY_OF_YEAR, 1);

    for (int i = 0; i < events.size(); i++) {
      EEvent event = events.get(i);

      if (isMultiDayEvent(event, day)) {
        notalldayEvents.add(event);
      } else {
        if (event.getDueTime().getTimeInMillis() == startDay.getTimeInMillis() ||
            event.getStartTime().getTimeInMillis() == endDay.getTimeInMillis()
               ) {
          if (event.getStartTime().getTimeInMillis() == startDay.getTimeInMillis() &&
              event.getDueTime().getTimeInMillis() == startDay.getTimeInMillis()) {
            notalldayEvents.add(event);
          }
        } else {
          notalldayEvents.add(event);
        }
      }
    }
  }

  /**
   * Gives the first date of the week shown at a pager position. Today's midnight is adjusted by
   * WeekViewFragment.roolBackToFirstDayOfWeek, positionOfWeek gives the page index of that week,
   * and the difference in pages is added as whole weeks: if that index is 100 and position is 98,
   * the date moves back 14 days.
   */
  public static GregorianCalendar firstDate(Context context, int position) {
    Calendar cal = GregorianCalendar.getInstance();
    GregorianCalendar current = new GregorianCalendar(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
    WeekViewFragment.roolBackToFirstDayOfWeek(context, current);
    int a = WeekViewFragment.positionOfWeek(context, current);
    a = position - a;
    a = 7 * a;
    current.add(Calendar.DAY_OF_YEAR, a);

    return current;
  }

  /**
   * Turns holder.events into rows one column at a time, with dayNumber following the column's
   * date. Child 0 of each column is the header that bindDayHeaders inflated, so its height is
   * taken off when working out how many rows fit. The rows are built now but added inside post(),
   * after the current layout pass, each fading in over 300 ms.
   */
  private void populateDayItems(PageHolder holder) {
    // Orders a column: earlier start first; on equal starts, timed events before all-day ones,
    // then the event with the later due time, the longer one, first.
    Comparator<EEvent> eventsComparator = new Comparator<EEvent>() {
      @Override
      public int compare(EEvent o1, EEvent o2) {
        if (o1.getStartTime().getTimeInMillis() < o2.getStartTime().getTimeInMillis()) {
          return -1;
        } else if (o1.getStartTime().getTimeInMillis() > o2.getStartTime().getTimeInMillis()) {
          return 1;
        } else {
          if (o1.isAllDay() && !o2.isAllDay()) {
            return 1;
          } else if (!o1.isAllDay() && o2.isAllDay()) {
            return -1;
          }

          if (o1.getDueTime().getTimeInMillis() > o2.getDueTime().getTimeInMillis()) {
            return -1;
          } else if (o1.getDueTime().getTimeInMillis() < o2.getDueTime().getTimeInMillis()) {
            return 1;
          } else {
            return 0;
          }
        }
      }
    };

    GregorianCalendar dayNumber = (GregorianCalendar) holder.startDate.clone();

    int n = 0;
    for (List<EEvent> events : holder.events) {
      LinearLayout eventsLayout = holder.dayLayouts[n++];

      TextView moreView = (TextView) eventsLayout.getChildAt(0);
      // 99 is used when the column has no header or is not yet taller than 100 px, so up to 99
      // events get rows. Otherwise the count is the height plus a fifth of a row of slack, less
      // the header, in whole rows: height 500, header 50 and rowHeight 50 give (500 + 10 − 50) /
      // 50 = 9.
      int limit = 99;
      if (moreView != null && eventsLayout.getHeight() > 100) {
        limit = (eventsLayout.getHeight() + rowHeight / 5 - moreView.getHeight()) / rowHeight;
        if (limit < events.size()) {
          // The header gets the more marker when some of the column's events will not get a row.
          moreView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.week_event_layout_item_more, 0, 0, 0);
        }
      }
      final List<DayItemView> items = new ArrayList<>(events.size());
      Collections.sort(events, eventsComparator);
      int count = 0;
      for (EEvent event : events) {
        if (count >= limit) {
          break;
        }

        // A category color of 0 falls back to white in the light theme and a fixed gray otherwise;
        // bindEventView applies the same rule, so the row and its text agree.
        int color = event.getCategory().getColor();

        if (color == 0) {
          if (ThemeManager.getTheme() == ThemeManager.Theme.LIGHT) {
            color = Color.WHITE;
          } else {
            color = Color.parseColor("#cdcdcd");
          }
        }

        final DayItemView dayItem = new DayItemView(activity, color, event.isAllDay());

        bindEventView(dayItem, event, dayNumber);
        items.add(dayItem);
        count++;
      }
      final LinearLayout eventsLayout2 = eventsLayout;
      // Each column is its own drop target; the listener reads the target date from the column's
      // tag set in getView.
      eventsLayout2.setOnDragListener(new DragEventListener());
      eventsLayout2.post(new Runnable() {
        public void run() {
          ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(
              LinearLayout.LayoutParams.MATCH_PARENT,
              rowHeight);
          for (DayItemView item : items) {
            eventsLayout2.addView(item, params);
            AlphaAnimation animation = new AlphaAnimation(0, 1);
            animation.setInterpolator(new DecelerateInterpolator());
            animation.setDuration(300);
            item.startAnimation(animation);
          }
          eventsLayout2.requestLayout();
        }
      });
      // Moves to the next column's date; this assumes holder.events holds one list per column in
      // column order, as LoadEventsTask builds it.
      dayNumber.add(Calendar.DAY_OF_YEAR, 1);
    }
  }

  /**
   * Clears every column and inflates a fresh header into it, so the header is always child 0,
   * which populateDayItems and PageHolder.onLayoutChange rely on. Saturday and Sunday titles get
   * the special-day color, other days the theme's headline color with black as the fallback.
   */
  private void bindDayHeaders(PageHolder holder, GregorianCalendar date) {
    LayoutInflater inflater = activity.getLayoutInflater();

    for (LinearLayout dayLayout : holder.dayLayouts) {
      dayLayout.removeAllViews();
      inflater.inflate(R.layout.week_schedule_header, dayLayout);
    }
    GregorianCalendar calendar = (GregorianCalendar) date.clone();

    int[] attrs = new int[]{R.attr.windowBaseHeadLineBackgroundColor};
    TypedArray ta = fragment.getContext().getTheme().obtainStyledAttributes(attrs);

    for (int j = 0; j < holder.dayLayouts.length; j++) {
      if ((calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) ||
          (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY)
          ) {
        ((TextView) holder.dayLayouts[j].getChildAt(0)).setTextColor(ContextCompat.getColor(fragment.getContext(), R.color.color_special_day));
      } else {
        ((TextView) holder.dayLayouts[j].getChildAt(0)).setTextColor(ta.getColor(0, Color.BLACK));
      }
      ((TextView) holder.dayLayouts[j].getChildAt(0)).setText(formatDayTitle(calendar));
      calendar.add(Calendar.DAY_OF_YEAR, 1);
    }
    ta.recycle();
  }

  /**
   * Drop target for each day column. Every action starts from the column v and climbs parents to
   * the page view with id pager, whose list_holder tag is the PageHolder. Entering highlights the
   * column, exiting restores it, moving near a side pages the pager, and a drop moves the event to
   * the column's date.
   */
  protected class DragEventListener implements View.OnDragListener {
    /**
     * Background of the column before the highlight, restored on exit and on drop; each column
     * gets its own listener instance and so its own saved background.
     */
    private Drawable savedBackground;

    @Override
    public boolean onDrag(final View v, final DragEvent event) {
      View itemView = v;
      switch (event.getAction()) {
        case DragEvent.ACTION_DRAG_STARTED:
          // Only drags carrying plain text are accepted; the long-press handler in bindEventView
          // builds its ClipData with that MIME type.
          if (event.getClipDescription().hasMimeType(
              ClipDescription.MIMETYPE_TEXT_PLAIN)) {
            // for parent
            while (true) {
              itemView = (View) itemView.getParent();
              if (itemView.getId() == R.id.pager) {
                break;
              }
            }
            PageHolder pageHolder = (PageHolder) itemView.getTag(R.id.list_holder);
            pageHolder.dragPanel.setVisibility(View.VISIBLE);
            sDragMode = true;

            // returns true to indicate that the View can accept the drag.
            return true;
          }
          // returns false to indicate that, during the current drag and drop operation,
          // this View will not receive events again until ACTION_DRAG_ENDED is sent.
          return false;
        case DragEvent.ACTION_DRAG_ENTERED:
          savedBackground = v.getBackground();
          if (ThemeManager.getTheme() == ThemeManager.Theme.LIGHT) {
            v.setBackgroundColor(Color.parseColor("#cccccc"));
          } else {
            v.setBackgroundColor(Color.parseColor("#505050"));
          }
          return true;
        case DragEvent.ACTION_DRAG_EXITED:
          v.setBackgroundDrawable(savedBackground);
          return true;
        case DragEvent.ACTION_DRAG_LOCATION:
          // Turns the drag point into a screen x by adding the column's own screen x, then
          // compares it with the page's right edge and the screen x of column 0, so dragging past
          // either side pages the pager.
          int[] firstLocation = new int[2];

          // for parent
          while (true) {
            itemView = (View) itemView.getParent();
            if (itemView.getId() == R.id.pager) {
              break;
            }
          }
          NestedScrollView scrollView = itemView.findViewById(R.id.scroll_view);

          View day1 = itemView.findViewById(R.id.event_monday);
          day1.getLocationOnScreen(firstLocation);

          int[] vlocation = new int[2];
          v.getLocationOnScreen(vlocation);

          scrollIfNearEdge(vlocation[0] + event.getX(), (int) scrollView.getX() + scrollView.getWidth(), v.getWidth(), firstLocation[0]);

          // returns true; the value is ignored.
          return true;
        case DragEvent.ACTION_DROP:
          sDragMode = false;
          v.setBackgroundDrawable(savedBackground);

          // for parent
          View pageView = v;
          while (true) {
            pageView = (View) pageView.getParent();
            if (pageView.getId() == R.id.pager) break;
          }
          PageHolder pageHolder = (PageHolder) pageView.getTag(R.id.list_holder);
          View dragPanel = pageHolder.dragPanel;
          dragPanel.setVisibility(View.GONE);

          // The local state is the DayItemView that the long-press handler passed to startDrag,
          // and its task is the EEvent that will be changed in place.
          DayItemView dayItem = (DayItemView) event.getLocalState();
          final EEvent droppedTask = dayItem.getViewTask();

          final MoveTaskFromSeriesDialog moveDialog = new MoveTaskFromSeriesDialog(activity);
          // For a series (repeating == 1) the dialog is shown without blocking, and the drop
          // carries on at once. This drop's choice is kept in choice and read only when the
          // snackbar closes; the dialog copies moveChoice into it when it closes.
          final int[] choice = {CHOICE_CANCEL};
          moveChoice = -1;
          if (droppedTask.getRepeating() == EEvent.TASK_FROM_REPEATING) {
            moveDialog.setOnDismissListener(d -> choice[0] = moveChoice);
            showMoveDialog(moveDialog);
          } else {
            moveChoice = CHOICE_ONE;
            choice[0] = CHOICE_ONE;
          }

          // The target start is the column's date with the event's original hour and minute, and
          // the end keeps the original length: a 90-minute event at 10:00 dropped on Wednesday is
          // checked as Wednesday 10:00 to 11:30.
          GregorianCalendar startTime2 = new GregorianCalendar();
          startTime2.setTimeInMillis(((GregorianCalendar) v.getTag()).getTimeInMillis());
          startTime2.set(Calendar.MINUTE, droppedTask.getStartTime().get(Calendar.MINUTE));
          startTime2.set(Calendar.HOUR_OF_DAY, droppedTask.getStartTime().get(Calendar.HOUR_OF_DAY));
          GregorianCalendar endTime2 = new GregorianCalendar();
          long length = droppedTask.getDueTime().getTimeInMillis() - droppedTask.getStartTime().getTimeInMillis();
          endTime2.setTimeInMillis(startTime2.getTimeInMillis() + length);
          // Exclusive and other events use different overlap checks, each told to ignore the
          // event's own id. A failed check shows a message, reloads the pages to put the row back,
          // and refuses the drop.
          if (droppedTask.isExclusive()) {
            if (!calendarHelper.checkExclusive(startTime2, endTime2, droppedTask.getId())) {
              Toast.makeText(activity, activity.getString(R.string.non_exclusive_event), Toast.LENGTH_LONG).show();
              notifyDataSetChanged();
              return false;
            }
          } else {
            if (!calendarHelper.checkNonExclusive(startTime2, endTime2, droppedTask.getId())) {
              Toast.makeText(activity, activity.getString(R.string.non_exclusive_event_cannot_move), Toast.LENGTH_LONG).show();
              notifyDataSetChanged();
              return false;
            }
          }

          // From here the EEvent object itself is changed, before anything is saved; dif is the
          // shift in milliseconds.
          GregorianCalendar oldStartTime = (GregorianCalendar) droppedTask.getStartTime().clone();
          droppedTask.getStartTime().setTimeInMillis(((GregorianCalendar) v.getTag()).getTimeInMillis());
          droppedTask.getStartTime().set(Calendar.MINUTE, oldStartTime.get(Calendar.MINUTE));
          droppedTask.getStartTime().set(Calendar.HOUR_OF_DAY, oldStartTime.get(Calendar.HOUR_OF_DAY));
          final long dif = droppedTask.getStartTime().getTimeInMillis() - oldStartTime.getTimeInMillis();

          // A shift of 100 ms or less means the row was dropped on its own day, so nothing is
          // moved or saved. Otherwise the row view moves into the target column at once, while the
          // database is written only when the snackbar goes away.
          if (Math.abs(dif) > 100) {
            // remove from group
            if (dayItem.getParent() != null) {
              ((LinearLayout)dayItem.getParent()).setLayoutTransition(null);
              ((LinearLayout)dayItem.getParent()).removeView(dayItem);
            }
            // add to another group
            ((ViewGroup)v).addView(dayItem);
            dayItem.invalidate();

            while (true) {
              itemView = (View) itemView.getParent();
              if (itemView.getId() == R.id.pager) {
                break;
              }
            }
            // The due time is shifted by the same amount in whole minutes: two days later gives 2
            // × 86,400,000 / 60,000 = 2880 minutes.
            droppedTask.getDueTime().add(Calendar.MINUTE, (int) (dif / (1000 * 60)));

            // Builds the moved-to text: weekday name, the date without year, and the time in a
            // 24-hour or 12-hour pattern.
            SimpleDateFormat dateFormatter = new SimpleDateFormat(use24HourFormat ? "HH:mm" : "hh:mm a", Locale.US);
            String toastmsg = dayNames[droppedTask.getStartTime().get(Calendar.DAY_OF_WEEK) - 1] + ", ";
            toastmsg += DateUtils.formatDateTime(activity.getApplicationContext(), droppedTask.getStartTime().getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR);
            toastmsg += " " + dateFormatter.format(new Date(droppedTask.getStartTime().getTimeInMillis()));

            // Anchored to the page view found by the climb above. Pressing undo only reloads the
            // pages, and the save below is skipped because that dismissal's event is
            // DISMISS_EVENT_ACTION.
            undoSnackbar = Snackbar.make(itemView,
                fragment.getString(R.string.moved_to_notification, toastmsg),
                Snackbar.LENGTH_LONG)
                .setAction(R.string.undo, new View.OnClickListener() {
                  @Override
                  public void onClick(View view) {
                    notifyDataSetChanged();
                  }
                }).addCallback(new Snackbar.Callback() {
                  @Override
                  public void onDismissed(Snackbar transientBottomBar, int event) {
                    super.onDismissed(transientBottomBar, event);
                    // Any dismissal other than the undo action saves the move. Reminder times are
                    // first recomputed from the new start.
                    if (event != Snackbar.Callback.DISMISS_EVENT_ACTION) {
                      for (EEventReminder reminder : droppedTask.getReminder()) {
                        if (reminder.getReminder() != CReminder.NONE) {
                          reminder.setReminderTime(CReminder.countReminderTime(reminder.getReminder(), droppedTask.getStartTime()));
                        }
                      }
                      // A to-do shown in the calendar is saved through its ETask, found by its
                      // to-do id; if that task no longer exists nothing is written for it.
                      if (droppedTask.isToDo()) {
                        DBTasksHelper dbHelper = DBTasksHelper.getInstance(activity);
                        ETask todoTask = dbHelper.getTask(droppedTask.getToDoId());
                        if (todoTask != null) {
                          todoTask.setStartTime(droppedTask.getStartTime());
                          todoTask.setDueTime(droppedTask.getDueTime());
                          dbHelper.updateTask(todoTask, false);
                          WidgetsManager.updateToDoWidgets(activity.getApplicationContext());
                        }
                      } else {
                        ArrayList<Long> newExceptions = new ArrayList<>();
                        if (choice[0] == CHOICE_CANCEL) {
                          if (moveDialog != null) {
                            moveDialog.dismiss();
                          }
                          notifyDataSetChanged();
                        } else if (choice[0] == CHOICE_SERIES) {
                          calendarHelper.updateOrRebuildSeries(droppedTask, newExceptions);
                        } else {
                          // Change-type turns this occurrence into one left out of its series
                          // before saving it alone.
                          if (choice[0] == CHOICE_CHANGE_TYPE) {
                            droppedTask.setRepeating(EEvent.TASK_LEFT_OUT_FROM_REPEATING);
                            droppedTask.getRecurrence().updateType(0);
                          }
                          calendarHelper.updateTask(droppedTask, newExceptions);
                        }
                      }
                      // After every outcome here, cancel included, reminders are rescheduled
                      // through ReminderReceiver with operation 0, calendar listeners are told the
                      // content changed, and the calendar widgets refresh.
                      Intent intent = new Intent(activity, ReminderReceiver.class);
                      intent.putExtra("operation", "0");
                      activity.sendBroadcast(intent);
                      activity.sendBroadcast(new Intent("calendar_content_changed"));
                      // Update All Widgets
                      WidgetsManager.updateCalendarWidgets(activity.getApplicationContext());
                    }
                  }
                });
            // Five seconds is the window in which undo can still stop the save.
            undoSnackbar.setDuration(5000);
            undoSnackbar.show();
          }
          // returns true to indicate that the View accepted the dragged data.
          return true;
        // Sent to every column that accepted the drag, whether or not the drop succeeded; it hides
        // the drag panel.
        case DragEvent.ACTION_DRAG_ENDED:
          // for parent
          while (true) {
            itemView = (View) itemView.getParent();
            if (itemView.getId() == R.id.pager) {
              break;
            }
          }
          ((PageHolder) itemView.getTag(R.id.list_holder)).dragPanel.setVisibility(View.GONE);

          // returns true; the value is ignored.
          return true;
        default:
          // An unknown action type was received.
          break;
      }

      return false;
    }

    /**
     * Pages the pager when x, the drag point in screen pixels, nears either side: within an eighth
     * of a column of the right edge moves right, within a sixth of a column of column 0's left
     * edge moves left. With cellWidth 120, right edge 840 and left edge 40, x at 825 or more moves
     * right and x at 60 or less moves left. The caller ignores the return value.
     */
    private boolean scrollIfNearEdge(float x, int widthStart, int cellWidth, int leftStart) {
      int offset = cellWidth / 8;

      if ((int) (x + offset) >= widthStart) {
        ((WeekAgendaFragment)fragment).moveRight();
        return true;
      } else if ((int) (x - cellWidth / 6) <= leftStart) {
        ((WeekAgendaFragment)fragment).moveLeft();
        return false;
      }

      return false;
    }

  }

  /**
   * Drop target for the delete, copy and share areas of the drag panel. It accepts the same
   * plain-text drags, shades an area while the drag is over it, and on drop hides the panel and
   * acts on the dragged event according to the area's id.
   */
  protected class DragEventListener2 implements View.OnDragListener {
    @Override
    public boolean onDrag(View v, DragEvent event) {
      switch (event.getAction()) {
        case DragEvent.ACTION_DRAG_STARTED:
          if (event.getClipDescription().hasMimeType(
              ClipDescription.MIMETYPE_TEXT_PLAIN)) {
            // returns true to indicate that the View can accept the drag.
            return true;
          }
          // returns false to indicate that, during the current drag and drop operation,
          // this View will not receive events again until ACTION_DRAG_ENDED is sent.
          return false;
        case DragEvent.ACTION_DRAG_ENTERED:
          v.setBackgroundColor(Color.parseColor("#99777777"));

          // returns true to indicate that the View can accept the dragged data.
          return true;
        case DragEvent.ACTION_DRAG_EXITED:
          v.setBackgroundColor(Color.TRANSPARENT);

          // returns true; the value is ignored.
          return true;
        case DragEvent.ACTION_DRAG_LOCATION:
          // Ignore the event
          return true;
        case DragEvent.ACTION_DROP:
          sDragMode = false;

          View itemView = v;
          // Climbs to the panel itself, the ancestor with id delete_panel, so it can be hidden
          // after the drop.
          do{
            itemView = (View) itemView.getParent();
            if (itemView.getId() == R.id.delete_panel) {
              break;
            }
          } while(true);
          itemView.setVisibility(View.GONE);
          v.setBackgroundColor(Color.TRANSPARENT);

          DayItemView dayItem = (DayItemView) event.getLocalState();
          final EEvent task = dayItem.getViewTask();

          if (v.getId() == R.id.delete_area) {
            ((WeekAgendaFragment)fragment).delete(task, dayItem);
          } else if (v.getId() == R.id.copy_area) {
            // The copy buffer holds only this one event; a non-empty buffer is what makes
            // getView's column context menu offer paste. The clipboard gets the text form of the
            // event from WeekViewFragment.toFullText.
            CalendarMainActivity.sCopyTask.clear();
            CalendarMainActivity.sCopyTask.add(task);
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("iCalText", WeekViewFragment.toFullText(task, activity));
            clipboard.setPrimaryClip(clip);

            Toast.makeText(activity,
                R.string.copy_to_clipboard,
                Toast.LENGTH_SHORT).show();
          } else if (v.getId() == R.id.share_area) {
            WeekViewFragment.share(activity, task);
          }

          return true;
        case DragEvent.ACTION_DRAG_ENDED:
          v.setBackgroundColor(Color.TRANSPARENT);

          // returns true; the value is ignored.
          return true;
        default:
          // An unknown action type was received.
          break;
      }

      return false;
    }
  }

  /**
   * Fills one DayItemView for an event in the column whose midnight is currentDay: text, colors,
   * arrows for events that run past the column, status icons, and the click and long-press
   * handlers. populateDayItems calls it while building a column, before the rows are added to the
   * layout.
   */
  private void bindEventView(DayItemView dayItemView, EEvent task, GregorianCalendar currentDay) {
    View view = activity.getLayoutInflater().inflate(R.layout.week_event_layout_item, dayItemView, false);
    TaskViewHolder2 holder = new TaskViewHolder2(view);
    int backgroundColor = task.getCategory().getColor();
    if (backgroundColor == 0) {
      if (ThemeManager.getTheme() == ThemeManager.Theme.LIGHT) {
        backgroundColor = Color.WHITE;
      } else {
        backgroundColor = Color.parseColor("#cdcdcd");
      }
    }
    // Brightness from the red, green and blue weights of the sRGB luminance formula, on a 0 to 255
    // scale. dark (below 127.5) picks white or gray icon tints, bl (below 128) picks white or the
    // primary interface color for text: pure blue scores about 18 and gets white, white scores 255
    // and gets the primary color.
    boolean dark = Color.red(backgroundColor) * 0.213 +
        Color.green(backgroundColor) * 0.715 +
        Color.blue(backgroundColor) * 0.072 < 127.5;
    boolean bl;
    bl = Color.red(backgroundColor) * 0.213 +
        Color.green(backgroundColor) * 0.715 +
        Color.blue(backgroundColor) * 0.072 < 128;
    int colorMain = bl ? Color.WHITE : ContextCompat.getColor(activity, R.color.color_main_interface_primary);

    // All-day rows choose their text color against a paler version of the category color:
    // saturation is divided by 1.5 and the value is raised by half of what the new saturation
    // leaves, so saturation 0.6 and value 0.5 become 0.4 and 0.8.
    if (task.isAllDay()) {
      float[] colorHSV = new float[3];
      android.graphics.Color.colorToHSV(backgroundColor, colorHSV);
      colorHSV[1] = colorHSV[1]/1.5f;
      colorHSV[2] = colorHSV[2] + (1 - colorHSV[1])/2f;
      int newColor = android.graphics.Color.HSVToColor(colorHSV);
      bl = Color.red(newColor) * 0.213 +
          Color.green(newColor) * 0.715 +
          Color.blue(newColor) * 0.072 < 128;
      colorMain = bl ? Color.WHITE : ContextCompat.getColor(activity, R.color.color_main_interface_primary);
    }

    holder.titleView.setTextColor(colorMain);
    // A free/busy category with no subject shows the free/busy label instead of a blank title.
    if (TextUtils.isEmpty(task.getSubject()) && task.getCategory().isFreeBusy()) {
      holder.titleView.setText(fragment.getString(R.string.free_busy));
    } else {
      holder.titleView.setText(task.getSubject());
    }

    if (task.isToDo()) {
      if (task.isCompleted()) {
        holder.titleView.setPaintFlags(holder.titleView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        bl = Color.red(backgroundColor) * 0.213 +
            Color.green(backgroundColor) * 0.715 +
            Color.blue(backgroundColor) * 0.072 < 128;
        holder.titleView.setTextColor(bl ? Color.GRAY : activity.getResources().getColor(android.R.color.darker_gray));
      } else {
        // An unfinished to-do is overdue once a minute past its due time has gone by, an all-day
        // one a day and a minute past: due at 00:00 on a date, it turns overdue at 00:01 the next
        // day. A due time of 0 or less is treated as no due date.
        if (task.getDueTime().getTimeInMillis() > 0) {
          GregorianCalendar due = new GregorianCalendar();
          due.setTimeInMillis(task.getDueTime().getTimeInMillis());
          if (task.isAllDay()) {
            due.add(Calendar.DATE, 1);
          }
          due.add(Calendar.MINUTE, 1);
          Date today = new Date();

          if (!due.getTime().after(today)) {
            holder.titleView.setTextColor(activity.getColor(R.color.color_overdue_text));
          }
        }
      }
    } else {
      if (task.isCompleted()) {
        holder.titleView.setPaintFlags(holder.titleView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        bl = Color.red(backgroundColor) * 0.213 +
            Color.green(backgroundColor) * 0.715 +
            Color.blue(backgroundColor) * 0.072 < 128;
        holder.titleView.setTextColor(bl ? Color.GRAY : activity.getResources().getColor(android.R.color.darker_gray));
      }
    }

    // Text size is 46% of the row height but at most 11, in scaled pixels, TextView's default
    // unit; a 50 px row gives 23, capped to 11.
    holder.startTimeView.setTextSize(Math.min(0.46f * rowHeight, 11));
    holder.startTimeView.setTextColor(colorMain);
    holder.startTimeView.setText(timeFormat.format(task.getStartTime().getTime()));
    holder.dueTimeView.setTextSize(Math.min(0.46f * rowHeight, 11));
    holder.dueTimeView.setTextColor(colorMain);
    holder.dueTimeView.setText(timeFormat.format(task.getDueTime().getTime()));

    // startPeriod and endPeriod are the days, counted from this column, on which the event starts
    // and ends. One second is taken off and one day subtracted before rounding up, so a time
    // exactly at midnight counts for the day before: 10:00 on this day gives ceil(0.4167 − 1) = 0,
    // 10:00 the day before gives −1. A start at 00:00 skips that correction, and so does the end
    // of an all-day event starting at 00:00.
    long taskStart = task.getStartTime().getTimeInMillis();
    long taskEnd = task.getDueTime().getTimeInMillis();
    long day = currentDay.getTimeInMillis();
    boolean zeroStart = task.getStartHours() + task.getStartMinutes() == 0;
    int startPeriod = (int)(Math.ceil(((double)(taskStart - day - (zeroStart ? 0 : 1000)) / dayLong) - (zeroStart ? 0 : 1)));
    int endPeriod = (int)Math.max(startPeriod, Math.ceil(((double)(taskEnd - day - (task.isAllDay() && zeroStart ? 0 : 1000)) / dayLong) - (task.isAllDay() && zeroStart ? 0 : 1)));
    // A span of one day hides both arrows. A span that starts here shows only the arrow to later
    // days, one that ends here only the arrow from earlier days, and one passing through shows
    // both; timed events show the start time on their start day and the due time on their end day.
    if (endPeriod - startPeriod + 1 == 1) {
      holder.dueArrow.setVisibility(View.GONE);
      holder.startArrow.setVisibility(View.GONE);
      if (!task.isAllDay()) {
        holder.startTimeView.setVisibility(View.VISIBLE);
      }
    } else {
      holder.startArrow.setColorFilter(Color.parseColor(dark ? "#ffffff" : "#757575"));
      holder.dueArrow.setColorFilter(Color.parseColor(dark ? "#ffffff" : "#757575"));
      if (startPeriod == 0) { // starts on this day
        holder.dueArrow.setVisibility(View.VISIBLE);
        holder.startArrow.setVisibility(View.GONE);
        if (!task.isAllDay()) {
          holder.startTimeView.setVisibility(View.VISIBLE);
        }
      } else {
        if (endPeriod == 0) { // ends on this day
          holder.dueArrow.setVisibility(View.GONE);
          holder.startArrow.setVisibility(View.VISIBLE);
          if (!task.isAllDay()) {
            holder.dueTimeView.setVisibility(View.VISIBLE);
          }
        } else { // neither starts nor ends on this day
          holder.dueArrow.setVisibility(View.VISIBLE);
          holder.startArrow.setVisibility(View.VISIBLE);
        }
      }
    }

    // Any repeat state but SINGLE_TASK shows the repeat icon; occurrences still in a series and
    // those left out of one get different images.
    if (task.getRepeating() == EEvent.SINGLE_TASK) {
      holder.repeatIcon.setVisibility(View.GONE);
    } else {
      holder.repeatIcon.setVisibility(View.VISIBLE);
      holder.repeatIcon.setColorFilter(Color.parseColor(dark ? "#ffffff" : "#757575"));
      if (task.getRepeating() == EEvent.TASK_FROM_REPEATING) {
        holder.repeatIcon.setImageResource(R.drawable.ic_calendar_event_repeat_black_24dp);
      } else if (task.getRepeating() == EEvent.TASK_LEFT_OUT_FROM_REPEATING) {
        holder.repeatIcon.setImageResource(R.drawable.ic_calendar_event_repeat_b_black_24dp);
      }
    }

    // Completed events never show the reminder icon; otherwise it shows when the event has any
    // time or place reminder.
    if (task.isCompleted() || task.getReminder().size() + task.getPlaceReminder().size() == 0) {
      holder.reminderIcon.setVisibility(View.GONE);
    } else {
      holder.reminderIcon.setVisibility(View.VISIBLE);
      holder.reminderIcon.setColorFilter(Color.parseColor(dark ? "#ffffff" : "#757575"));
    }

    if (!task.isExclusive()) {
      holder.exclusiveIcon.setVisibility(View.GONE);
    } else {
      holder.exclusiveIcon.setVisibility(View.VISIBLE);
      holder.exclusiveIcon.setColorFilter(Color.parseColor(dark ? "#ffffff" : "#757575"));
    }

    if (attachmentRepository.get(new AttachmentRefByObjectGlobalId(task.getGlobalId())).size() == 0) {
      holder.attachmentIcon.setVisibility(View.GONE);
    } else {
      holder.attachmentIcon.setVisibility(View.VISIBLE);
      holder.attachmentIcon.setColorFilter(Color.parseColor(dark ? "#ffffff" : "#757575"));
    }

    // Medium priority is shown by leaving the icon out.
    if (task.getPriority() == Priority.MEDIUM) {
      holder.priorityIcon.setVisibility(View.GONE);
    } else {
      holder.priorityIcon.setVisibility(View.VISIBLE);
      holder.priorityIcon.setImageResource(priorityIcons.getResourceId(SelectPriorityAdapter.recalcId(task.getPriority().getId()), 0));
    }

    // All-day rows on a colored background get 7 dp of left padding, others 2 dp; the top and
    // bottom padding is negative, −15% of the row height, which is −7 px for a 50 px row.
    int paddingDP = task.isAllDay() && backgroundColor != Color.WHITE ? 7 : 2;
    int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, paddingDP, activity.getResources().getDisplayMetrics());

    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    holder.root.setPadding(padding, (int) (-0.15 * rowHeight), 2, (int) (-0.15 * rowHeight));

    holder.titleView.setTextSize(Math.min(0.46f * rowHeight, 11));
    dayItemView.addView(holder.root, 0, params);
    // The event is stored both as the tag and as the view's task; the drop handlers read it back
    // through getViewTask.
    dayItemView.setTag(task);
    dayItemView.setViewTask(task);
    // Clicks read clickListener at click time, so a listener set later with setOnClickListener
    // also applies to rows already bound.
    dayItemView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (clickListener != null) {
          clickListener.onClick(v);
        }
      }
    });

    // Long press starts the drag. The ClipData has the text/plain type the drop targets require,
    // and the row itself is passed as local state so a drop can move it and read its event; the
    // clip text is not read in this file. The shadow builder comes from DayViewPagerAdapter.
    dayItemView.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        ClipData.Item item = new ClipData.Item((CharSequence) "lol");
        ClipData data = new ClipData("lol", new String[]{"text/plain"}, item);
        View.DragShadowBuilder shadowBuilder = new DayViewPagerAdapter.MyDragShadowBuilder(v);
        v.startDrag(data, shadowBuilder, v, 0);
        return true;
      }
    });
    dayItemView.setClickable(true);
    dayItemView.setFocusable(true);
  }

  /**
   * Looks up the child views of one inflated week_event_layout_item; exclusiveIcon is taken from
   * the recurring_icon id.
   */
  private static class TaskViewHolder2 {
    public View root;
    public TextView titleView, startTimeView, dueTimeView;
    public ImageView startArrow, dueArrow, reminderIcon, priorityIcon, attachmentIcon,
        exclusiveIcon, repeatIcon;

    public TaskViewHolder2(View root) {
      this.root = root;
      titleView = root.findViewById(R.id.title);
      startTimeView = root.findViewById(R.id.start_time);
      dueTimeView = root.findViewById(R.id.due_time);
      startArrow = root.findViewById(R.id.start_arrow);
      dueArrow = root.findViewById(R.id.due_arrow);
      reminderIcon = root.findViewById(R.id.reminder);
      exclusiveIcon = root.findViewById(R.id.recurring_icon);
      attachmentIcon = root.findViewById(R.id.attachment);
      priorityIcon = root.findViewById(R.id.priority_icon);
      repeatIcon = root.findViewById(R.id.repeat_icon);
    }
  }


  /**
   * Builds a header title as the full day name, a comma, and the date without year.
   */
  private CharSequence formatDayTitle(GregorianCalendar current) {
    String day = dayNames[current.get(Calendar.DAY_OF_WEEK) - 1] + ", ";

    return day + DateUtils.formatDateTime(activity.getApplicationContext(),
        current.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR);
  }

  @Override
  public int getCount() {
    return PAGE_COUNT;
  }

  /**
   * Returning POSITION_NONE makes the pager rebuild every page on each notifyDataSetChanged, which
   * is how a refused drop, an undo and setHiddenId get the pages reloaded.
   */
  @Override
  public int getItemPosition(Object object) {
    return POSITION_NONE;
  }

  private int getRowHeight() {
    return rowHeight;
  }

  /**
   * Builds or resets the page for one week. A reused page has its running load cancelled, since a
   * cancelled AsyncTask does not run onPostExecute and so cannot draw the old week into this page,
   * and its columns and events are cleared; a new page is inflated and gets its PageHolder under
   * the list_holder tag. Dates, column tags and listeners are then set, headers drawn and a new
   * load started, so the events appear later.
   */
  @Override
  public View getView(final int position, final View convertView, final ViewGroup container) {
    View view = convertView;
    GregorianCalendar current = (GregorianCalendar) firstDate(activity, position).clone();

    // week starts from the current day
    if (CalendarPreferenceFragment.getFirstDayInWeekAgendaView(activity) == 1) {
      // The week is moved forward so it begins today: with Monday as first day by today's offset
      // from Monday, Sunday giving 6, otherwise by the offset from Sunday. On a Thursday the start
      // moves by 3 or by 4 days.
      GregorianCalendar today = new GregorianCalendar();
      int offset = 0;
      if (CalendarMainActivity.FIRST_DAY_OF_WEEK_IS_MONDAY) {
        offset = today.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY;
        if (offset < 0) {
          offset = 6;
        }
      } else {
        offset = today.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
      }
      current.add(Calendar.DAY_OF_YEAR, offset);
    }

    // endDay is seven days after the start, the exclusive end handed to the load.
    GregorianCalendar endDay = (GregorianCalendar) current.clone();
    endDay.add(Calendar.DAY_OF_YEAR, 7);
    PageHolder holder;
    if (convertView != null) {
      holder = (PageHolder) convertView.getTag(R.id.list_holder);
      SwipeRefreshLayout swipeRefreshLayout = convertView.findViewById(R.id.swiperefresh);
      // Pull-to-refresh is only enabled while signed in to the cloud or to a Google account.
      swipeRefreshLayout.setEnabled(EPIMApplication.isLoggedCloud(convertView.getContext()) || EPIMApplication.isLoggedGoogle(convertView.getContext()));
      if (holder.loadTask != null && !holder.loadTask.isCancelled()) {
        if (holder.loadTask.cancel(true)) {
          String canceledMsg = "task " + position + " canceled !";
        }
      }
      for (int i = 0; i < holder.dayLayouts.length; i++) {
        holder.dayLayouts[i].removeAllViews();
      }
      holder.events = null;
    } else {
      view = inflater.inflate(R.layout.week_agenda_layout, container, false);
      final SwipeRefreshLayout swipeRefreshLayout = view.findViewById(R.id.swiperefresh);

      swipeRefreshLayout.setEnabled(EPIMApplication.isLoggedCloud(view.getContext()) || EPIMApplication.isLoggedGoogle(view.getContext()));
      // A refresh only broadcasts that calendar content changed and stops the spinner at once.
      swipeRefreshLayout.setOnRefreshListener(() -> refreshWeek(swipeRefreshLayout));
      holder = new PageHolder(view);
      view.setTag(R.id.list_holder, holder);
    }

    // The position is kept as the page view's plain tag, next to the PageHolder stored under
    // list_holder.
    view.setTag(position);
    holder.startDate = current;
    holder.endDate = endDay;

    // Each drag panel area gets a new DragEventListener2 on every bind.
    View panel = holder.dragPanel.findViewById(R.id.delete_area);
    panel.setOnDragListener(new DragEventListener2());

    panel = holder.dragPanel.findViewById(R.id.copy_area);
    panel.setOnDragListener(new DragEventListener2());

    panel = holder.dragPanel.findViewById(R.id.share_area);
    panel.setOnDragListener(new DragEventListener2());

    // A page built while a drag is in progress shows the panel at once.
    holder.dragPanel.setVisibility(sDragMode ? View.VISIBLE : View.GONE);

    final GregorianCalendar startDay = (GregorianCalendar) current.clone();
    // currentDay is now and nextDay is one minute past the column's midnight; both feed the
    // isOneday test that picks today's column.
    GregorianCalendar currentDay = new GregorianCalendar();
    GregorianCalendar nextDay = (GregorianCalendar) current.clone();
    nextDay.add(Calendar.MINUTE, 1);
    for (int i = 0; i < holder.dayLayouts.length; i++) {
      final int column = i;
      // Tapping empty space in a column opens EventEditActivity for a new event at that column's
      // date and the current hour with zero minutes: column 2 tapped at 14:35 gives the week's
      // first date plus two days at 14:00.
      holder.dayLayouts[i].setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          timeOfStartNewEvent = (GregorianCalendar) startDay.clone();
          timeOfStartNewEvent.set(Calendar.HOUR_OF_DAY, new GregorianCalendar().get(Calendar.HOUR_OF_DAY));
          timeOfStartNewEvent.add(Calendar.DAY_OF_YEAR, column);
          Intent intent = new Intent(activity, EventEditActivity.class);
          intent.putExtra("operation", "add_task");
          intent.putExtra("hour_start_time", timeOfStartNewEvent.getTimeInMillis());
          fragment.startActivityForResult(intent, 0);
        }
      });

      GregorianCalendar dayNumber = (GregorianCalendar) startDay.clone();
      dayNumber.add(Calendar.DAY_OF_YEAR, i);

      // Each column carries its date as tag, which the drop handler uses as the target day, and
      // offers a context menu with paste only while the copy buffer holds an event; the column is
      // attached to the paste item as its action view.
      fragment.registerForContextMenu(holder.dayLayouts[i]);

      holder.dayLayouts[i].setTag(dayNumber);
      holder.dayLayouts[i].setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
          if (CalendarMainActivity.sCopyTask.size() > 0) {
            MenuInflater mi = fragment.getActivity().getMenuInflater();
            mi.inflate(R.menu.week_context_cell_menu, menu);
            menu.findItem(R.id.context_paste_item).setActionView(v);
          }
        }
      });

      final TypedArray styledAttributes = fragment.getContext().getTheme().obtainStyledAttributes(
          new int[]{
              R.attr.currentDayLeftBackround,
              R.attr.currentDayRightBackground});

      // Today's column gets the current-day background and other columns the normal one. When the
      // week starts today, column 0 is the one given the current-day background.
      if (EEvent.isOneday(nextDay, currentDay)) {
        // week starts from the first day of week
        if  (CalendarPreferenceFragment.getFirstDayInWeekAgendaView(activity) == 0) {
          holder.dayLayouts[i].setBackgroundDrawable(styledAttributes.getDrawable(1));
        } else {
          holder.dayLayouts[0].setBackgroundDrawable(styledAttributes.getDrawable(1));
        }
      } else {
        holder.dayLayouts[i].setBackgroundDrawable(styledAttributes.getDrawable(0));
      }
      styledAttributes.recycle();
      nextDay.add(Calendar.DAY_OF_YEAR, 1);
    }

    if (firstEventView != null) {
      firstEventView.setTag(FIRST_EVENT_TAG);
      firstEventView = null; // unlink
    }

    // Headers go in before the load is started, since populateDayItems treats child 0 of each
    // column as the header.
    bindDayHeaders(holder, current);

    LoadParams params = new LoadParams(current, endDay, holder);
    holder.loadTask = new LoadEventsTask();
    holder.loadTask.execute(params);

    return view;
  }

  private void refreshWeek(SwipeRefreshLayout swipeRefreshLayout) {
    activity.sendBroadcast(new Intent("calendar_content_changed"));
    swipeRefreshLayout.setRefreshing(false);
  }

  @Override
  public void notifyDataSetChanged() {
    super.notifyDataSetChanged();
  }

  /**
   * Called for a page leaving use: clears the columns' touch listeners and detaches the PageHolder
   * from weekRow's layout changes.
   */
  @Override
  public void recycleView(View convertView) {
    if (convertView != null) {
      PageHolder holder = (PageHolder) convertView.getTag(R.id.list_holder);
      for (int i = 0; i < 7; i++) {
        holder.dayLayouts[i].setOnTouchListener(null);
      }
      holder.weekRow.removeOnLayoutChangeListener(holder);
    }
  }

  /**
   * Asks weekRow for a new layout; if its bounds change, PageHolder.onLayoutChange works out again
   * which rows fit.
   */
  @Override
  public void refreshView(View convertView) {
    super.refreshView(convertView);
    if (convertView != null) {
      PageHolder holder = (PageHolder) convertView.getTag(R.id.list_holder);
      holder.weekRow.requestLayout();
    }
  }

  /**
   * Carries one week's range and its target page into LoadEventsTask.
   */
  private static class LoadParams {
    public final GregorianCalendar startDay, endDay;
    public final PageHolder holder;

    public LoadParams(GregorianCalendar startDay, GregorianCalendar endDay, PageHolder holder) {
      super();
      this.startDay = startDay;
      this.endDay = endDay;
      this.holder = holder;
    }
  }

  /**
   * Per-page view references and load state, kept on the page view under the list_holder tag. It
   * also listens to weekRow's layout so that, once loaded events are drawn, rows that no longer
   * fit a resized column are hidden.
   */
  private class PageHolder implements View.OnLayoutChangeListener {
    final LinearLayout[] dayLayouts = new LinearLayout[eventsLayouts.length];

    final View weekRow;
    final View scrollView;

    public GregorianCalendar startDate;
    public GregorianCalendar endDate;
    /**
     * Per-column events of the last load delivered to this page; null while a reused page waits
     * for its new load.
     */
    ArrayList<List<EEvent>> events;
    /**
     * The load filling this page; getView cancels it before reusing the page.
     */
    public LoadEventsTask loadTask;
    public View dragPanel;

    public PageHolder(View v) {
      for (int i = 0; i < 7; i++) {
        dayLayouts[i] = v.findViewById(eventsLayouts[i]);
      }
      weekRow = v.findViewById(R.id.weekdays);
      scrollView = v.findViewById(R.id.scroll_view);
      dragPanel = v.findViewById(R.id.delete_panel);
      weekRow.addOnLayoutChangeListener(this);
    }

    @Override
    public synchronized void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
      // Acts only once the load has finished and its events are stored. It repeats
      // populateDayItems' fit formula with the current heights and hides rows beyond it, at child
      // index i + 1 because the header is child 0; INVISIBLE rows keep their space.
      if (loadTask != null &&
          loadTask.getStatus() == AsyncTask.Status.FINISHED && events != null) {
        for (int dayNumber = 0; dayNumber < dayLayouts.length; dayNumber++) {
          TextView moreView = (TextView) dayLayouts[dayNumber].getChildAt(0);
          if (moreView != null) {
            int limit = (dayLayouts[dayNumber].getHeight() + rowHeight / 5 - moreView.getHeight()) / rowHeight;
            if (limit < events.get(dayNumber).size()) {
              moreView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.week_event_layout_item_more, 0, 0, 0);
              for (int i = limit; i < events.get(dayNumber).size(); i++) {
                if (dayLayouts[dayNumber].getChildAt(i + 1) != null) {
                  dayLayouts[dayNumber].getChildAt(i + 1).setVisibility(View.INVISIBLE);
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   * Tells whether an event covers three or more columns counted from day, in which case
   * splitEvents keeps it whatever its boundaries. All-day events always count. A timed event
   * counts when at least 48 hours remain from the later of its start and day's midnight, or when
   * its start and end columns, worked out as in bindEventView and clamped to 0 through 6, are two
   * or more apart: 23:00 on day to 01:00 two days later gives columns 0 and 2, but 22:00 to 02:00
   * the next day gives 0 and 1.
   */
  private boolean isMultiDayEvent(EEvent event, GregorianCalendar day) {
    if (event.isAllDay()) {
      return true;
    }
    long dayStart = day.getTimeInMillis();
    long startTime = event.getStartTime().getTimeInMillis();
    long startDay = Math.max(startTime, day.getTimeInMillis());
    long endTime = event.getDueTime().getTimeInMillis();
    boolean zeroStart = event.getStartHours() + event.getStartMinutes() == 0;

    if ((endTime - startDay) / dayLong >= 2)
      return true;

    // All-day events have already returned, so the all-day conditions here are always false and
    // both formulas take off one second and one day.
    double ret = Math.ceil((double)(startDay - dayStart - (event.isAllDay() && zeroStart ? 0 : 1000)) / dayLong - (event.isAllDay() && zeroStart ? 0 : 1));
    int startPeriod = (int) Math.max(0, ret);
    ret = Math.ceil(((double)(endTime - dayStart - (event.isAllDay() && zeroStart ? 0 : 1000)) / dayLong) - (event.isAllDay() && zeroStart ? 0 : 1));
    int endPeriod = (int) Math.min(6, Math.max(startPeriod, ret));

    return endPeriod - startPeriod >= 2;
  }

  /**
   * Loads one week in the background and draws it on the main thread. doInBackground reads the
   * events between the two dates, removes hidden ids, puts each event into the columns it covers
   * and filters each column through splitEvents; onPostExecute stores the lists on the page's
   * holder and draws them if the fragment is still attached.
   */
  class LoadEventsTask extends AsyncTask<LoadParams, Void, EventsResult> {
    /**
     * Taken from the parameters in doInBackground and used by onPostExecute.
     */
    PageHolder holder;

    @Override
    protected EventsResult doInBackground(LoadParams... params) {
      EventsResult result = new EventsResult();

      GregorianCalendar startDate = params[0].startDay;
      GregorianCalendar endDate = params[0].endDay;
      holder = params[0].holder;
      // Completed events are included according to the calendar preference read at load time,
      // hidden tasks according to the flag read in the constructor.
      List<EEvent> tasks = calendarHelper.getListTasks(startDate, endDate, true, CalendarPreferenceFragment.showCompleted(activity), showHiddenTasks);
      // remove hidden events

      if (hiddenIds != null) {
        // For each hidden id, scans from the end and removes at most one matching event, the last
        // one with that id.
        for (Long hiddenId : hiddenIds) {
          for (int i = tasks.size() - 1; i >= 0; i--) {
            if (hiddenId.equals(tasks.get(i).getId())) {
              tasks.remove(i);
              break;
            }
          }
        }
      }

      // One list per column, index 0 being the week's first day.
      List<List<EEvent>> dialyEvent = new ArrayList<>();
      dialyEvent.add(new ArrayList<EEvent>());
      dialyEvent.add(new ArrayList<EEvent>());
      dialyEvent.add(new ArrayList<EEvent>());
      dialyEvent.add(new ArrayList<EEvent>());
      dialyEvent.add(new ArrayList<EEvent>());
      dialyEvent.add(new ArrayList<EEvent>());
      dialyEvent.add(new ArrayList<EEvent>());

      // The week as a millisecond range: the first day's midnight up to 7 × dayLong later.
      long startPeriod = startDate.getTimeInMillis();
      long endPeriod = startDate.getTimeInMillis() + 7 * dayLong;

      for (int i = 0; i < tasks.size(); i++) {
        EEvent task = tasks.get(i);
        // Events whose category is hidden from the calendar are skipped; events without a category
        // are kept.
        if (task.getCategory() == null || task.getCategory().getCalendarTaskVisibility()) {
          long taskStart = task.getStartTime().getTimeInMillis();
          long taskEnd = task.getDueTime().getTimeInMillis();
          boolean zeroStart = task.getStartHours() + task.getStartMinutes() == 0;
          // Start and end columns use the same midnight rule as bindEventView, clamped to 0
          // through 6, and the end is never before the start. An event from Tuesday 10:00 to
          // Thursday 09:00 in a week starting Monday gives ceil(1.4167 − 1) = 1 and ceil(3.375 −
          // 1) = 3.
          int startDay = (int) Math.max(0, Math.ceil(((double)(taskStart - startPeriod - (zeroStart ? 0 : 1000)) / dayLong) - (zeroStart ? 0 : 1)));
          startDay = startDay > 6 ? 6 : startDay;
          int endDay = (int) Math.min(6, Math.max(startDay, Math.ceil(((double)(taskEnd - startPeriod - (task.isAllDay() && zeroStart ? 0 : 1000)) / dayLong) - (task.isAllDay() && zeroStart ? 0 : 1))));
          endDay = endDay > 6 ? 6 : endDay;
          // start and end clip the event to the week, and an all-day event's end is pushed a day
          // later.
          long start = Math.max(taskStart, startPeriod);
          long end = Math.min(endPeriod, taskEnd + (task.isAllDay() ? dayLong : 0));
          // Either branch puts the event into each column from its start column to its end column;
          // the else branch is reached only when those are the same column.
          if (endDay - startDay + 1 >= 2 || ((end - start) / dayLong) >= 2) {
            for (; startDay <= endDay; startDay++) {
              dialyEvent.get(startDay).add(task);
            }
          } else {
            dialyEvent.get(startDay).add(task);
          }
        }
      }

      // Each column's list is filtered by splitEvents against that column's own midnight, and only
      // the kept list goes into the result.
      GregorianCalendar currentDay = (GregorianCalendar) startDate.clone();
      for (int i = 0; i < 7; i++) {
        List<EEvent> oneday = new ArrayList<>();
        List<EEvent> multiday = new ArrayList<>();
        splitEvents(dialyEvent.get(i), oneday, multiday, currentDay);
        result.days.add(multiday);
        currentDay.add(Calendar.DAY_OF_YEAR, 1);
      }

      return result;
    }

    protected void onPostExecute(final EventsResult result) {
      super.onPostExecute(result);
      // Stored on the holder, where PageHolder.onLayoutChange also reads them after later layout
      // changes.
      holder.events = result.days;
      // A page whose fragment has been detached or has no context is left undrawn.
      if (!fragment.isDetached() && fragment.getContext() != null) {
        populateDayItems(holder);
      }
    }

    protected void onPreExecute() {
      super.onPreExecute();
    }
  }

  /**
   * Shows the series dialog for one drop without waiting for an answer. Picking an item sets
   * moveChoice and dismisses the dialog; cancelling sets CHOICE_CANCEL and also dismisses the
   * pending move snackbar, whose dismissal callback reads that drop's choice.
   */
  private void showMoveDialog(final MoveTaskFromSeriesDialog dialog) {
    dialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
        // The moveChoice set here is copied into the drop's choice when the dialog closes. Any
        // answer other than index 1 (the series) becomes CHOICE_CHANGE_TYPE.
        if (which == 1) {
          moveChoice = CHOICE_SERIES;
        } else {
          moveChoice = CHOICE_CHANGE_TYPE;
        }
        dialog.dismiss();
      }
    });
    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        moveChoice = CHOICE_CANCEL;
        if (undoSnackbar != null) {
          undoSnackbar.dismiss();
        }
      }
    });

    dialog.show();
  }

  /**
   * Replaces the ids hidden from the week view and reloads every page, since getItemPosition
   * returns POSITION_NONE; the list itself is kept, not copied, and read by later loads.
   */
  public void setHiddenId(List<Long> ids) {
    hiddenIds = ids;
    super.notifyDataSetChanged();
  }

  public void setOnClickListener(View.OnClickListener clickListener) {
    this.clickListener = clickListener;
  }

}
