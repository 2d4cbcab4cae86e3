/*
 * Shows calendar events and to-do entries as a scrolling agenda for a date range, with row
 * selection and bulk actions on the selected items. LoadTask queries the database for the current
 * startDate/endDate window. Its onPostExecute fills events, minDate and maxDate and calls
 * updateForm, which rebuilds the adapter and restores the scroll position. Long-press starts an
 * action mode whose callback can complete, delete, copy, share, categorise, prioritise or tag the
 * selection. Deletes remove rows from the adapter at once, and DeleteTask changes the database
 * only after the undo snackbar goes away without Undo. Every change ends with a reload, an
 * observer notification, a widget update and a reminder broadcast.
 */
package com.priralor.android.calendar.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.collection.LongSparseArray;
import com.priralor.android.essentialpim.R;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.priralor.android.calendar.activities.CalendarMainActivity;
import com.priralor.android.calendar.activities.EventEditActivity;
import com.priralor.android.calendar.activities.PreviewEventActivity;
import com.priralor.android.calendar.adapters.AgendaViewAdapter;
import com.priralor.android.calendar.database.DBCalendarHelper;
import com.priralor.android.calendar.dialogs.DeleteTaskFromSeriesDialog;
import com.priralor.android.calendar.models.EEvent;
import com.priralor.android.calendar.models.EEventReminder;
import com.priralor.android.calendar.models.ObservableTab;
import com.priralor.android.calendar.models.ObserverActivity;
import com.priralor.android.calendar.models.PlaceReminder;
import com.priralor.android.contacts.database.DBContactsHelper;
import com.priralor.android.contacts.models.ContactRef;
import com.priralor.android.contacts.specifications.ContactRefByEventId;
import com.priralor.android.essentialpim.EPIMApplication;
import com.priralor.android.essentialpim.MultipleSelection;
import com.priralor.android.essentialpim.OnSelectionChangeListener;
import com.priralor.android.essentialpim.SQLiteRepository;
import com.priralor.android.essentialpim.database.DBEpimHelper;
import com.priralor.android.essentialpim.database.repository.TagRepository;
import com.priralor.android.essentialpim.dialogs.CategoryDialogFragment;
import com.priralor.android.essentialpim.dialogs.PriorityDialogFragment;
import com.priralor.android.essentialpim.dialogs.TagDialogFragment;
import com.priralor.android.essentialpim.dialogs.TagDialogFragmentMultiChoice;
import com.priralor.android.essentialpim.managers.FileManager;
import com.priralor.android.essentialpim.managers.WidgetsManager;
import com.priralor.android.essentialpim.models.Attachment;
import com.priralor.android.essentialpim.models.AttachmentRef;
import com.priralor.android.essentialpim.models.Category;
import com.priralor.android.essentialpim.models.Priority;
import com.priralor.android.essentialpim.models.Tag;
import com.priralor.android.essentialpim.models.TagRef;
import com.priralor.android.essentialpim.receivers.ReminderReceiver;
import com.priralor.android.essentialpim.specifications.AttachmentRefByObjectGlobalId;
import com.priralor.android.essentialpim.specifications.TagByValue;
import com.priralor.android.todo.activities.PreviewTaskActivity;
import com.priralor.android.todo.database.DBTasksHelper;
import com.priralor.android.todo.models.ETask;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Agenda tab fragment. It is its own listener for the category, priority and tag dialogs and for
 * adapter selection changes, so each dialog's result comes back into the callbacks below.
 */
public class AgendaViewFragment extends Fragment implements ObservableTab,
        CategoryDialogFragment.CategoryDialogFragmentListener,
        TagDialogFragment.TagDialogFragmentListener,
        TagDialogFragmentMultiChoice.TagDialogMultiChoiceFragmentListener,
        PriorityDialogFragment.PriorityDialogFragmentListener,
        OnSelectionChangeListener<EEvent> {

	/**
	 * Tab tag of this fragment. It is compared with observer.getCurrentTabTag() so that views, the
	 * menu and titles are set up only for the active tab, and it is passed back to the observer
	 * when content changes.
	 */
	public static final String TAG = "agenda_fragment";

    /**
     * Host activity, set in onAttach and cleared in onDetach. onCreateView, onResume and
     * notifyOnContentChanged call it without a null check, so they depend on the fragment being
     * attached.
     */
    private ObserverActivity observer;

    /**
     * Events currently shown. LoadTask replaces this list on initial or refresh loads and adds to
     * its front or back when paging earlier or later.
     */
    private List<EEvent> events;
    private AgendaViewAdapter adapter;

    /**
     * Inclusive window that the agenda has loaded. LoadTask moves startDate back on prepend and
     * endDate forward on append by changing these same objects in place.
     */
    private GregorianCalendar startDate;
    private GregorianCalendar endDate;
    /**
     * Earliest and latest event dates in the database, as LoadTask reports them. The header and
     * footer compare them with the loaded window to decide whether more events exist.
     */
    private GregorianCalendar minDate;
    private GregorianCalendar maxDate;

    /**
     * Static and set only in onActivityCreated for the active tab. updateForm uses it to format
     * the header and footer labels.
     */
    private static DateFormat dateFormat;
    /**
     * Target list position for checkPositionFocus. A value below 0 means jump to today, 0 means
     * restore lastVisiblePosition, and a positive value is a position to keep.
     */
    private int focusPosition;

    /**
     * Number of days added to the window each time the header (earlier) or footer (later) row is
     * tapped.
     */
    public static final int DURATION = 75;

    private View footerView;
    private View headerView;

    private TextView headerDateText;
    private TextView footerDateText;

    private ListView listView;

    /**
     * Set through setFlagToRefreshContent. onResume consumes it and triggers a single reload.
     */
    private boolean needsRefresh;

    private LoadTask loadTask;
    private DeleteTask deleteTask;
    /**
     * Selection handed to each new adapter in updateForm so it survives reloads. onResume restarts
     * the action mode when it is not empty, and clearSelectedTaskList empties it.
     */
    private List<EEvent> pendingSelection;
    private ActionMode actionMode;

    /**
     * Toggles one event in the adapter's selection and repaints its row: grey when it is added,
     * transparent when it is removed.
     */
    private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, long id) {
            // The list has a header and footer, so ListView wraps the real adapter in a
            // HeaderViewListAdapter. It is unwrapped here to reach selectedItem.
            AgendaViewAdapter adapter = (AgendaViewAdapter) ((HeaderViewListAdapter) adapterView.getAdapter()).getWrappedAdapter();
            // For the header and footer rows, added with null data, the wrapper returns null.
            // Returning false then leaves the long press unhandled.
            EEvent event = (EEvent) adapterView.getAdapter().getItem(position);
            if (event == null) return false;

            boolean selected = true;

            View layout = view.findViewById(R.id.list_item);

            // Membership is checked by event id and not by object identity, because a reload
            // creates new EEvent instances.
            for (int i = 0; i < adapter.selectedItem.size(); i++) {
                if (adapter.selectedItem.get(i).getId().equals(event.getId())) {
                    adapter.selectedItem.remove(i);
                    layout.setBackgroundColor(Color.TRANSPARENT);
                    selected = false;
                    break;
                }
            }

            if (selected) {
                adapter.selectedItem.add(event);
                // 0x88888888 is semi-transparent gray; Color.TRANSPARENT in the branch above clears
                // the highlight.
                layout.setBackgroundColor(0x88888888);
            }

            // Also repaints any other visible row whose list_item tag holds an event with the same
            // id, so every row for that event shows the same state.
            for (int i = 0; i < adapterView.getChildCount(); i++) {
                View viewToCheck = adapterView.getChildAt(i).findViewById(R.id.list_item);
                if (viewToCheck != null && viewToCheck.getTag() != null && viewToCheck.getTag() instanceof EEvent) {
                    EEvent eEvent = (EEvent) viewToCheck.getTag();
                    if (event.getId().equals(eEvent.getId())) {
                        if (selected) {
                            viewToCheck.setBackgroundColor(0x88888888);
                        } else {
                            viewToCheck.setBackgroundColor(Color.TRANSPARENT);
                        }
                    }
                }
            }

            // Starts, updates or ends the action mode depending on how many items are now
            // selected.
            onSelectChange(adapter.selectedItem, events);

	        return true;
        }
    };

    /**
     * Action mode opened by onSelectChange. Each menu item works on adapter.getSelected() at the
     * moment it is tapped.
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.agenda_action_mode_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // The menu is inflated once. onSelectChange shows or hides its items directly, so
            // there is nothing to prepare here.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            List<EEvent> selectedTaskList = adapter.getSelected();
            MultipleSelection<EEvent> multipleSelection = (MultipleSelection<EEvent>) adapter;
            if (item.getItemId() == R.id.mode_mark_completed) {

                // To-do entries flip the completion state of their underlying task, including its
                // children. Calendar events take the shared completeAction value instead.
                for (EEvent eEvent : selectedTaskList) {
					if (eEvent.isToDo()) {
						DBTasksHelper dbTasksHelper = DBTasksHelper.getInstance(getContext());

						ETask task = dbTasksHelper.getTask(eEvent.getToDoId());
						if (task != null) {
							task.setCompleted(!eEvent.isCompleted());
							// When a task is marked not completed, changeCompletionParentTask is
							// also called with the parent id so that the parent task is updated
							// along with it.
							dbTasksHelper.changeCompletionTaskWithChildren(task.getId(), task.isCompleted());
							if (!task.isCompleted()) {
								dbTasksHelper.changeCompletionParentTask(task.getParentID());
							}

							// Completing a recurring task creates the next task of its series.
							// This task's recurrence type is then set to 0 and saved, so the
							// completed task no longer recurs.
							if (task.isCompleted() && task.getRecurrence().getType() != 0) {
								dbTasksHelper.createNextTaskFromSeries(task);
								task.getRecurrence().setType(0);
								dbTasksHelper.updateTask(task, false);
							}

							// eEvent.isCompleted() still holds the state from before the toggle. A
							// not-completed entry that is now being completed loses its place
							// geofences; an entry being reopened gets them back.
							if (!eEvent.isCompleted()) {
								((CalendarMainActivity) getActivity()).removeGeofences(task.getPlaceReminder());
							} else {
								((CalendarMainActivity) getActivity()).addGeofences(task.getPlaceReminder());
							}
						}
					} else {
						// completeAction is true on the first tap and flips after each tap (see
						// the end of this branch). Tapping the item again in the same action mode
						// therefore marks the same events not completed.
						eEvent.setCompleted(completeAction);
						// A completed occurrence of a repeating series is marked as left out of
						// the series and its recurrence type is set to 0, so it is saved as a
						// standalone event.
						if (eEvent.getRepeating() == EEvent.TASK_FROM_REPEATING) {
							eEvent.setRepeating(EEvent.TASK_LEFT_OUT_FROM_REPEATING);
							eEvent.getRecurrence().updateType(0);
						}
						DBCalendarHelper dbCalendarHelper = DBCalendarHelper.getInstance(getContext());

						dbCalendarHelper.updateTask(eEvent, new ArrayList<>());

						if (completeAction) {
							((CalendarMainActivity) getActivity()).removeGeofences(eEvent.getPlaceReminder());
						} else {
							((CalendarMainActivity) getActivity()).addGeofences(eEvent.getPlaceReminder());
						}
					}
                }

                // Reloads the current window and then tells the observer, the widgets and the
                // reminder receiver that data changed.
                loadTask = new LoadTask(AgendaViewFragment.this, LoadTask.OP_REFRESH);
                loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, startDate, endDate);
                notifyOnContentChanged();
                updateWidgets(getContext());
                sendReminderUpdate(getContext());

                completeAction = !completeAction;
                return true;
            } else if (item.getItemId() == R.id.mode_delete) {
                deleteSelected(selectedTaskList);
                return true;
            } else if (item.getItemId() == R.id.mode_select_all) {
                multipleSelection.selectAll();
                return true;
            } else if (item.getItemId() == R.id.mode_select_none) {
                multipleSelection.selectNone();
                return true;
            } else if (item.getItemId() == R.id.mode_copy) {
    		    // The static sCopyTask list holds the events for the Paste menu item, which
    		    // onPrepareOptionsMenu shows only when the list is not empty. The clipboard gets a
    		    // readable text version.
    		    CalendarMainActivity.sCopyTask.clear();
                CalendarMainActivity.sCopyTask.addAll(selectedTaskList);
                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("iCalText", generateFullText(selectedTaskList));
                clipboard.setPrimaryClip(clip);
                actionMode.finish();
                actionMode = null;
                return true;
            } else if (item.getItemId() == R.id.mode_share) {
                try {
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    // Writes the iCalendar text to a temporary .ics file and attaches it through
                    // the app's FileProvider authority. The readable text also goes in EXTRA_TEXT
                    // for targets that ignore the stream.
                    File attachment = new File(FileManager.createTempFile(getContext(), buildIcsText(selectedTaskList), "ics"));
                    sendIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(), "com.priralor.android.essentialpim.provider", attachment));

                    // The ids travel as an EEventIDS array, one event or several.
                    if (selectedTaskList.size() == 1) {
                        sendIntent.putExtra("EEventIDS", new long[]{selectedTaskList.get(0).getId()});
                    } else {
                        long[] ids = new long[selectedTaskList.size()];
                        int i = 0;
                        for (EEvent event : selectedTaskList) {
                            ids[i] = event.getId();
                            i++;
                        }
                        sendIntent.putExtra("EEventIDS", ids);
                    }

                    sendIntent.putExtra(Intent.EXTRA_TEXT, generateFullText(selectedTaskList));
                    sendIntent.setType("text/plain");

                    startActivity(Intent.createChooser(sendIntent, null));
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                }
                actionMode.finish();
                actionMode = null;
                return true;
            } else if (item.getItemId() == R.id.mode_set_category) {
                showCategoryDialog(selectedTaskList);
                return true;
            } else if (item.getItemId() == R.id.mode_set_priority) {
                showPriorityDialog(selectedTaskList);
                return true;
            } else if (item.getItemId() == R.id.mode_set_tags) {
                showTagDialog(selectedTaskList);
                return true;
            }

            // Unknown item ids are left to the default handling.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Closing the action mode by any route clears the selection and resets completeAction,
            // so the next action mode starts by completing.
            adapter.selectNone();
            actionMode = null;
            completeAction = true;
        }
    };

    /**
     * Completion value applied to calendar events by the complete item. It flips after each use
     * and is reset to true in onDestroyActionMode.
     */
    private boolean completeAction = true;

    /**
     * Only broadcasts "calendar_content_changed" and stops the spinner at once. The agenda itself
     * is not reloaded here.
     */
    private static void finishRefresh(ViewGroup container, SwipeRefreshLayout mSwipeRefreshLayout) {
        container.getContext().sendBroadcast(new Intent("calendar_content_changed"));

	    mSwipeRefreshLayout.setRefreshing(false);
    }

    public AgendaViewFragment() {
    }

    /**
     * Starts the chain of series dialogs with the first series. Only this first dialog receives
     * the non-repeating items.
     */
    private DeleteTaskFromSeriesDialog createDeleteDialog(LongSparseArray<List<EEvent>> eventList, final List<EEvent> singleTaskList) {
        return createSeriesDeleteDialog(0, eventList, singleTaskList);
    }

    /**
     * Builds the delete dialog for the series at index position of eventList, which is keyed by
     * parent id. When more series follow, dismissing it shows the dialog for position + 1 with
     * singleTaskList set to null. For example, with three series the dialogs come up for indexes
     * 0, 1 and 2, and only index 0 also deletes the single items.
     */
    private DeleteTaskFromSeriesDialog createSeriesDeleteDialog(final int position, final LongSparseArray<List<EEvent>> eventList, final List<EEvent> singleTaskList) {
        DeleteTaskFromSeriesDialog deleteSeriesDialog = new DeleteTaskFromSeriesDialog(getActivity(), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog, int which) {
                // Occurrences of this series that the user had selected.
                final List<EEvent> currentList = eventList.get(eventList.keyAt(position));
                long count = 0;
                DeleteTaskFromSeriesDialog d = (DeleteTaskFromSeriesDialog) dialog;
                // The chosen option first changes only the adapter, so the rows disappear at once.
                // The database is changed later in onDismissed. count sums removed rows for the
                // snackbar message; the series options add whatever deleteChildItems returns.
                if (d.getCheckedItemPosition() == DeleteTaskFromSeriesDialog.DELETE_APPOINTMENT) {
                    for (EEvent event : currentList) {
                        adapter.deleteItem(event);
                        count++;
                    }
                } else if (d.getCheckedItemPosition() == DeleteTaskFromSeriesDialog.DELETE_SERIES) {
                    for (EEvent event : currentList) {
                        count += adapter.deleteChildItems(event.getParentId());
                    }
                } else if (d.getCheckedItemPosition() == DeleteTaskFromSeriesDialog.DELETE_FUTURE_APPOINTMENT) {
                    for (EEvent event : currentList) {
                        count += adapter.deleteChildItems(event.getParentId(), event.getId());
                    }
                }

                // Non-null only in the first dialog of a chain. These items are removed along with
                // the series, so one snackbar covers both.
                if (singleTaskList != null && singleTaskList.size() > 0) {
                    for (EEvent event : singleTaskList) {
                        adapter.deleteItem(event);
                        count++;
                    }
                }

	            Context ctx = getContext().getApplicationContext();
	            CoordinatorLayout coordinatorLayout = getActivity().findViewById(R.id.main_coordinator);
	            // Created now but executed only from onDismissed. It is also stored in deleteTask
	            // so that onPause can detach it from the fragment.
	            final DeleteTask seriesDeleteTask = new DeleteTask(AgendaViewFragment.this, d.getCheckedItemPosition());
	            deleteTask = seriesDeleteTask;
	            Snackbar.make(coordinatorLayout, getString(R.string.snackbar_items_deleted, String.valueOf(count)), Snackbar.LENGTH_LONG)
			            .setAction(R.string.snackbar_action_undo, new View.OnClickListener() {
				            @Override
				            public void onClick(View v) {
					            // Undo needs no database work, because nothing has been deleted
					            // yet. Reloading brings back the rows that were removed from the
					            // adapter.
					            refreshContent();
				            }
			            }).addCallback(new Snackbar.Callback() {
		            @Override
		            public void onDismissed(Snackbar snackbar, int event) {
			            super.onDismissed(snackbar, event);

			            // A dismissal caused by the Undo action skips the delete. A timeout, swipe
			            // or any other cause commits it.
			            if (event != Snackbar.Callback.DISMISS_EVENT_ACTION) {
				            List<Long> ids = new ArrayList<Long>(currentList.size() + 1);
				            for (EEvent item : currentList) {
					            ids.add(item.getId());
				            }

				            // Single calendar events go into this second list, which DeleteTask
				            // deletes one by one with deleteTask. To-do entries are deleted right
				            // here through DBTasksHelper together with their children.
				            List<Long> idsTask = new ArrayList<>();

				            // need delete tasks type
				            if (singleTaskList != null && singleTaskList.size() > 0) {
					            DBTasksHelper dbTasksHelper = DBTasksHelper.getInstance(ctx);

					            ETask task;

					            for (EEvent item : singleTaskList) {
						            if (!item.isToDo()) {
							            idsTask.add(item.getId());
						            } else {
							            task = dbTasksHelper.getTask(item.getToDoId());
							            if (task != null) {
								            dbTasksHelper.deleteTaskWithChildren(item.getToDoId(), false);
								            CalendarMainActivity.removeGeofences(task.getPlaceReminder(), ctx);
							            }
						            }
					            }
				            }

				            // The occurrence ids go to DeleteTask, followed by -1. DeleteTask
				            // skips any id that is not above 0, so that trailing -1 causes no
				            // delete.
				            if (((DeleteTaskFromSeriesDialog) dialog).getCheckedItemPosition() == DeleteTaskFromSeriesDialog.DELETE_APPOINTMENT) {
					            ids.add((long) -1);
					            seriesDeleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ids, idsTask);
				            } else if (((DeleteTaskFromSeriesDialog) dialog).getCheckedItemPosition() == DeleteTaskFromSeriesDialog.DELETE_SERIES) {
					            // The occurrence ids are replaced by the single parent id, and
					            // DeleteTask calls deleteSeries on it.
					            ids.clear();
					            ids.add(currentList.get(0).getParentId());
					            seriesDeleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ids, idsTask);
				            } else if (((DeleteTaskFromSeriesDialog) dialog).getCheckedItemPosition() == DeleteTaskFromSeriesDialog.DELETE_FUTURE_APPOINTMENT) {
					            // The parent id is appended last. DeleteTask leaves that last
					            // entry out of its loop and passes it as the series argument. For
					            // example, ids 501, 503, 42 lead to deletePartOfSeries(42, 501,
					            // …), because 501 is the lowest occurrence id.
					            ids.add(currentList.get(0).getParentId());
					            seriesDeleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ids, idsTask);
				            }
			            }
		            }
	            }).setDuration(5000).show();
            }
        });

        // The last series in the list gets no chain listener.
        if (position < eventList.size() - 1) {
            deleteSeriesDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    createSeriesDeleteDialog(position + 1, eventList, null).show();
                }
            });
        }

        deletingSeriesTitle(deleteSeriesDialog, eventList, position);

        return deleteSeriesDialog;
    }

    private void deletingSeriesTitle(DeleteTaskFromSeriesDialog deleteSeriesDialog, LongSparseArray<List<EEvent>> eventList, int position) {
        List<EEvent> eventsList = eventList.get(eventList.keyAt(position));
        // Titles the dialog with the subject of the first selected occurrence of the series.
        String title = getString(R.string.agenda_delete_series_title) + " '" + eventsList.get(0).getSubject() + "'";
        deleteSeriesDialog.setTitle(title);
    }

    /**
     * Opens the category picker with a preselected value. For several items it is the category
     * they all share, or -1 when they differ; for example categories 3, 3, 5 give -1.
     */
    private void showCategoryDialog(List<EEvent> selectedTaskList) {
        CategoryDialogFragment categoryDialogFragment = new CategoryDialogFragment();
        categoryDialogFragment.setCategoryDialogFragmentListener(AgendaViewFragment.this);
        long selectedItemId;
        if (selectedTaskList.size() != 1) {
            selectedItemId = selectedTaskList.get(0).getCategory().getId();
            for (EEvent anEventsList : selectedTaskList) {
                if (selectedItemId != anEventsList.getCategory().getId()) {
                    selectedItemId = -1L;
                    break;
                }
            }
            categoryDialogFragment.setSelectedItemId(selectedItemId);
        } else {
            selectedItemId = selectedTaskList.get(0).getCategory().getId();
            categoryDialogFragment.setSelectedItemId(selectedItemId);
        }
        categoryDialogFragment.show(getChildFragmentManager(), "CategoryDialogFragment");
    }

    /**
     * Same preselection rule as showCategoryDialog, applied to priority ids.
     */
    private void showPriorityDialog(List<EEvent> selectedTaskList) {
        PriorityDialogFragment priorityDialogFragment = new PriorityDialogFragment();
        priorityDialogFragment.setPriorityDialogFragmentListener(AgendaViewFragment.this);
        int selectedItemId = 0;
        if (selectedTaskList.size() != 1) {
            selectedItemId = selectedTaskList.get(0).getPriority().getId();
            for (EEvent anEventsList : selectedTaskList) {
                if (selectedItemId != anEventsList.getPriority().getId()) {
                    selectedItemId = -1;
                    break;
                }
            }
            priorityDialogFragment.setSelectedItemId(selectedItemId);
        } else {
            selectedItemId = selectedTaskList.get(0).getPriority().getId();
            priorityDialogFragment.setSelectedItemId(selectedItemId);
        }
        priorityDialogFragment.show(getChildFragmentManager(), "PriorityDialogFragment");
    }

    /**
     * Opens the tag picker with the tags of the selected events split in two. Tags present on
     * every event are shown as selected, and tags on only some events go to the ignored list.
     */
    private void showTagDialog(List<EEvent> selectedTaskList) {
        TagDialogFragmentMultiChoice tagDialogFragment = new TagDialogFragmentMultiChoice();
        tagDialogFragment.setTagDialogFragmentListener(AgendaViewFragment.this);
        tagDialogFragment.setTagDialogFragmentMultiChoiceListener(AgendaViewFragment.this);
        List<Tag> list = new ArrayList<>();
        List<Tag> ignoredList = new ArrayList<>();
        TagRepository tagRepository = DBEpimHelper.getInstance(getContext()).getTagRepository();
        Map<String, Integer> mapCount = new HashMap<String, Integer>();
        Map<String, Tag> mapValue = new HashMap<String, Tag>();

        // Counts how many selected events carry each tag value and keeps the first Tag object seen
        // for each value. For example, with 3 events, "work" on all 3 is selected and "home" on 1
        // is ignored.
        for (int i = 0; i < selectedTaskList.size(); i++) {
            List<Tag> tempList = tagRepository.getTagByRefObjectId(selectedTaskList.get(i).getId(), 0);

            for (Tag tag : tempList) {
                if (mapCount.containsKey(tag.getValue())) {
                    mapCount.put(tag.getValue(), mapCount.get(tag.getValue()) + 1);
                } else {
                    mapCount.put(tag.getValue(), 1);
                    mapValue.put(tag.getValue(), tag);
                }
            }
        }

        Iterator<String> iterator = mapCount.keySet().iterator();
        while(iterator.hasNext()) {
            String key = iterator.next();
            if (mapCount.get(key) == selectedTaskList.size()) {
                list.add(mapValue.get(key));
            } else {
                ignoredList.add(mapValue.get(key));
            }
        }

        tagDialogFragment.setSelectedTagList(list, ignoredList);
        tagDialogFragment.show(getChildFragmentManager(), "TagDialogFragment");
    }

    /**
     * Splits the selection into plain items and occurrences of repeating series, then deletes them
     * either straight away with an undo snackbar or through the series dialogs.
     */
    private void deleteSelected(final List<EEvent> selectedTaskList) {
        final List<EEvent> singleTaskList = new ArrayList<>(selectedTaskList.size());
        LongSparseArray<List<EEvent>> seriesList = new LongSparseArray<>(selectedTaskList.size());

        // Events with getRepeating() == EEvent.TASK_FROM_REPEATING are grouped by parent id so each series gets one delete
        // dialog. Every other event goes to the single list, which is deleted without asking.
        for (int i = 0; i < selectedTaskList.size(); i++) {
            EEvent event = selectedTaskList.get(i);
            if (event.getRepeating() != EEvent.TASK_FROM_REPEATING) {
                singleTaskList.add(event);
            } else {
                int index = seriesList.indexOfKey(event.getParentId());
                if (index < 0) {
                    seriesList.append(event.getParentId(), new ArrayList<EEvent>());
                }
                seriesList.get(event.getParentId()).add(event);
            }
        }

        // A single plain item is deleted at once and the action mode ends. A single occurrence
        // opens its series dialog, and the action mode ends when that dialog is dismissed.
        if (selectedTaskList.size() == 1) {
            if (singleTaskList.size() == 1) {
                getDeleteDialog(singleTaskList);
                clearSelectedTaskList();
                actionMode.finish();
                actionMode = null;
            } else {
                AlertDialog deleteAlertDialog = createDeleteDialog(seriesList, null);
                deleteAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        clearSelectedTaskList();
                        actionMode.finish();
                        actionMode = null;
                    }
                });
                deleteAlertDialog.show();
            }
        } else {
            // A mixed selection that contains at least one series goes through the dialogs, where
            // the plain items are deleted along with the first series. If nothing in the selection
            // repeats, it is all deleted at once.
            if (seriesList.size() > 0) {
                AlertDialog deleteAlertDialog = createDeleteDialog(seriesList, singleTaskList);
                deleteAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        clearSelectedTaskList();
                        actionMode.finish();
                        actionMode = null;
                    }
                });
                deleteAlertDialog.show();
            } else {
                getDeleteDialog(singleTaskList);
                clearSelectedTaskList();
                actionMode.finish();
                actionMode = null;
            }
        }
    }

    private void openEditor(EEvent eventsList, String operation) {
        Intent intent = new Intent(getActivity(), EventEditActivity.class);
        intent.putExtra("operation", operation);
        intent.putExtra("task_object", eventsList);
        startActivityForResult(intent, 0);
    }

    /**
     * Builds one iCalendar document with CRLF line ends. The set skips any entry equal to one
     * already written, so an event is exported once even when several rows of it are selected.
     */
    private String buildIcsText(List<EEvent> eventList) {
        StringBuilder builder = new StringBuilder();
        builder.append("BEGIN:VCALENDAR\r\n");
        builder.append("PRODID:-//Priralor//Android EssentialPIM//EN\r\n");
        builder.append("VERSION:2.0\r\n");
        builder.append("METHOD:PUBLISH\r\n");

        HashSet<EEvent> set = new HashSet<EEvent>();
        for (EEvent event : eventList) {
            EEvent newEvent;
            // An occurrence of a repeating series is replaced by its parent event from the
            // database, so the whole series is exported with its recurrence.
            if (event.getRepeating() == EEvent.TASK_FROM_REPEATING) {
                newEvent = DBCalendarHelper.getInstance(getContext()).getTask(event.getParentId(), event.isLockTimezone());
            } else if (event.getRepeating() == EEvent.TASK_LEFT_OUT_FROM_REPEATING) {
                newEvent = DBCalendarHelper.getInstance(getContext()).getTask(event.getParentId(), event.isLockTimezone());
                // Adding and then removing tests whether the parent series has already been
                // written. If not, the left-out occurrence is exported as its own copy; if so, it
                // is skipped.
                if (set.add(newEvent)) {
                    set.remove(newEvent);
                    newEvent = EEvent.copy(event);
                } else {
                    continue;
                }
            } else {
                newEvent = EEvent.copy(event);
            }
            if (set.add(newEvent)) {
                builder.append("BEGIN:VEVENT\r\n");
                builder.append(newEvent.toIcal(getActivity()));
                // Each reminder adds its own iCalendar lines inside the VEVENT block.
                if (newEvent.getReminder().size() > 0) {
                    for (EEventReminder eEventReminder : newEvent.getReminder()) {
                        builder.append(eEventReminder.toIcal(getActivity(), newEvent));
                    }
                }
                builder.append("END:VEVENT\r\n");
            }
        }

        builder.append("END:VCALENDAR\r\n");

        return builder.toString();
    }

    /**
     * Runs a LoadTask on the thread pool. It receives the fragment's own startDate and endDate
     * objects, which prepend and append change in place.
     */
    private void startLoad(AgendaViewFragment agendaViewFragment, int option) {
        loadTask = new LoadTask(agendaViewFragment, option);
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, startDate, endDate);
    }

    /**
     * Tells ReminderReceiver to reprocess reminders. The intent is explicit, so only that receiver
     * gets it.
     */
    private static void sendReminderUpdate(Context ctx) {
        Intent intent = new Intent(ctx, ReminderReceiver.class);
        intent.putExtra("operation", "0");
        ctx.sendBroadcast(intent);
    }

    private static void updateWidgets(Context ctx) {
        WidgetsManager.updateCalendarWidgets(ctx);
        WidgetsManager.updateToDoWidgets(ctx);
    }

    /**
     * Called after each load. It builds a new adapter over events with pendingSelection so that
     * selections persist, updates the range labels and restores the scroll position.
     */
    private void updateForm() {
        if (getActivity() == null || !isAdded()) {
            return;
        }
        try {
            headerDateText.setText(getString(R.string.agenda_header_from) + " " + dateFormat.format(startDate.getTime()));
            footerDateText.setText(getString(R.string.agenda_footer_until) + " " + dateFormat.format(endDate.getTime()));
            adapter = new AgendaViewAdapter(getActivity(), events, startDate, endDate, pendingSelection);
            listView.setAdapter(adapter);
            adapter.setOnSelectionChangeListener(AgendaViewFragment.this);
            // The "no events" state is shown only when the window is empty while earlier or later
            // events still exist outside it.
            adapter.setNoEvents(events.isEmpty() && (minDate.before(startDate) || maxDate.after(endDate)));
            checkPositionFocus();
        } catch (NullPointerException e){
        	//ignored
        }
    }

    /**
     * Last remembered list position, used when focusPosition is 0. onPause also updates it from
     * the first visible row.
     */
    private int lastVisiblePosition = -1;

    /**
     * Resolves focusPosition and scrolls to it. Below 0 it jumps to adapter.getActualPosition() +
     * 1, the +1 stepping past the header row. At 0 it uses lastVisiblePosition; above 0 it
     * remembers the value. The target is clamped to the last row, so with 40 rows a target of 55
     * becomes 39.
     */
    public void checkPositionFocus() {
        if (focusPosition < 0) {
            if (adapter == null) {
                return;
            }
            focusPosition = adapter.getActualPosition() + 1;
        } else if (focusPosition == 0) {
            focusPosition = lastVisiblePosition;
        } else {
            lastVisiblePosition = focusPosition;
        }

        // An empty window whose header or footer still offers more events scrolls to the top so
        // that row is visible.
        if (events.isEmpty() && (minDate.before(startDate) || maxDate.after(endDate))) {
            listView.setSelection(0);
        } else {
            listView.setSelection(Math.min(focusPosition, listView.getCount() - 1));
        }
    }

    /**
     * Replaced rather than cleared, because the previous list was handed to the current adapter.
     */
    public void clearSelectedTaskList() {
        pendingSelection =  new ArrayList<>();
    }

    /**
     * Readable text for the clipboard and for sharing. It uses the same series and dedupe rules as
     * buildIcsText and puts a blank line between entries.
     */
    public String generateFullText(List<EEvent> selected) {
        StringBuilder result = new StringBuilder();
        HashSet<EEvent> set = new HashSet<>();
        for (EEvent task : selected) {
            EEvent newTask;
            if (task.getRepeating() == EEvent.TASK_FROM_REPEATING) {
                newTask = DBCalendarHelper.getInstance(getContext()).getTask(task.getParentId(), task.isLockTimezone());
            } else if (task.getRepeating() == EEvent.TASK_LEFT_OUT_FROM_REPEATING) {
                newTask = DBCalendarHelper.getInstance(getContext()).getTask(task.getParentId(), task.isLockTimezone());
                if (set.add(newTask)) {
                    set.remove(newTask);
                    newTask = EEvent.copy(task);
                } else {
                    continue;
                }
            } else {
                newTask = EEvent.copy(task);
            }
            if (set.add(newTask)) {
                result.append(newTask.generateFullText(getActivity())).append("\r\n").append("\r\n");
            }
        }
        return result.toString();
    }

    /**
     * No dialog is shown: the items are removed from the adapter at once and the snackbar offers
     * Undo. The database delete runs only when the snackbar is dismissed without Undo.
     */
    public void getDeleteDialog(final List<EEvent> singleTaskList) {
    // fast delete
        for (EEvent event : singleTaskList) {
            adapter.deleteItem(event);
        }
        // Setting the adapter again redraws the list without the removed rows.
        listView.setAdapter(adapter);
	    Context ctx = getContext().getApplicationContext();
	    CoordinatorLayout coordinatorLayout = getActivity().findViewById(R.id.main_coordinator);
        deleteTask = new DeleteTask(AgendaViewFragment.this, 0);
	    Snackbar.make(coordinatorLayout, getString(R.string.snackbar_items_deleted, String.valueOf(singleTaskList.size())), Snackbar.LENGTH_LONG)
			    .setAction(R.string.snackbar_action_undo, new View.OnClickListener() {
				    @Override
				    public void onClick(View v) {
						refreshContent();
				    }
			    }).addCallback(new Snackbar.Callback() {
		    @Override
		    public void onDismissed(Snackbar snackbar, int event) {
			    super.onDismissed(snackbar, event);

			    if (event != Snackbar.Callback.DISMISS_EVENT_ACTION) {
				    List<Long> ids = new ArrayList<>(singleTaskList.size());
				    DBTasksHelper dbTasksHelper = DBTasksHelper.getInstance(ctx);

				    int countTasks = 0;
				    for (EEvent item : singleTaskList) {
					    if (!item.isToDo()) {
						    ids.add(item.getId());
					    } else {
						    ETask task = dbTasksHelper.getTask(item.getToDoId());
						    if (task != null) {
							    dbTasksHelper.deleteTaskWithChildren(item.getToDoId(), false);
							    CalendarMainActivity.removeGeofences(task.getPlaceReminder(), ctx);
						    }
						    countTasks++;
					    }
				    }

				    // An AsyncTask can run only once, so DeleteTask is started only while it is
				    // still PENDING. Its onPostExecute does the reload. When only to-do entries
				    // were deleted, no DeleteTask runs, so the reload, reminder and widget updates
				    // happen here.
				    if (ids.size() > 0) {
					    if (deleteTask.getStatus() == AsyncTask.Status.PENDING) {
						    deleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ids);
					    }
				    } else if (countTasks > 0) {
					    if (getActivity() != null) {
						    refreshContent();
					    }
					    sendReminderUpdate(ctx);
					    updateWidgets(ctx);
				    }
			    }
		    }
	    }).setDuration(5000).show();
    }

    @Override
    public void setFlagToRefreshContent(boolean needRefresh) {
        needsRefresh = needRefresh;
    }

    @Override
    public void refreshContent() {
        // Skips the reload when the fragment is no longer attached, for example when a late
        // snackbar callback arrives.
        if (isAdded()) {
            startLoad(this, LoadTask.OP_REFRESH);
        }
    }

    @Override
    public void notifyOnContentChanged() {
        observer.onTabContentChanged(TAG);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The options menu and the date format are set up only when the agenda is the active tab.
        if (observer.getCurrentTabTag().equals(TAG)) {
            setHasOptionsMenu(true);
            dateFormat = android.text.format.DateFormat.getDateFormat(getActivity());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes 4 and 18 come from the preview activities started in onItemClick; 17 is
        // handled the same way. On RESULT_OK the agenda reloads and the other tabs are notified.
        if ( requestCode == 4) {
            if (resultCode == Activity.RESULT_OK) {
                refreshContent();
                notifyOnContentChanged();
            }
        } else if (requestCode == 17) {
            if (resultCode == Activity.RESULT_OK) {
                refreshContent();
                notifyOnContentChanged();
            }
        } else if (requestCode == 18) {
            if (resultCode == Activity.RESULT_OK) {
                refreshContent();
                notifyOnContentChanged();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        try {
            observer = (ObserverActivity) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnTabContentChangedListener");
        }
    }

    @Override
    public void onCategorySelected(Category category) {
        if (category != null) {
            List<EEvent> selectedTaskList = adapter.getSelected();

            if (selectedTaskList.size() > 0) {
                DBCalendarHelper dbCalendarHelper = DBCalendarHelper.getInstance(getContext());
                for (EEvent event : selectedTaskList) {
                    if (event.isToDo()) {
                        DBTasksHelper dbTasksHelper = DBTasksHelper.getInstance(getContext());

                        ETask task = dbTasksHelper.getTask(event.getToDoId());
                        if (task != null) {
                            task.setCategory(category);
                            dbTasksHelper.updateTask(task, false);
                        } else {
                            event.setCategory(category);
                            dbCalendarHelper.updateTask(event, new ArrayList<>());
                        }
                    } else {
                        event.setCategory(category);
                        if (event.getRepeating() != EEvent.TASK_FROM_REPEATING) {
                            dbCalendarHelper.updateTask(event, new ArrayList<>());
                        } else {
                            dbCalendarHelper.updateOrRebuildSeries(event, new ArrayList<>());
                        }
                    }
                }
                loadTask = new LoadTask(this, LoadTask.OP_REFRESH);
                loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,startDate, endDate);
                notifyOnContentChanged();
                updateWidgets(getContext());
                sendReminderUpdate(getContext());
            }
            clearSelectedTaskList();
            actionMode.finish();
            actionMode = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isAdded()) {
            setRetainInstance(true);
        }

        // Initial window, from midnight 14 days before today to midnight 60 days after today. For
        // day D that is D−14 to D+60, which covers 74 days.
        startDate = new GregorianCalendar();
        startDate.set(Calendar.HOUR_OF_DAY, 0);
        startDate.set(Calendar.MINUTE, 0);
        startDate.set(Calendar.SECOND, 0);
        startDate.set(Calendar.MILLISECOND, 0);

        endDate = (GregorianCalendar) startDate.clone();
        startDate.add(Calendar.DAY_OF_YEAR, -14);
        endDate.add(Calendar.DAY_OF_YEAR, 60);

        // -1 makes the first load scroll to today.
        focusPosition = -1;
        pendingSelection =  new ArrayList<>();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.cl_agenda_menu, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
            Bundle savedInstanceState) {
        // Views are built only for the active tab. For other tabs this returns null and nothing is
        // loaded.
        if (observer.getCurrentTabTag().equals(TAG)) {

            View view = inflater.inflate(R.layout.agenda_view_fragment, container, false);

            final SwipeRefreshLayout mSwipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
            // Pull-to-refresh is enabled only when the user is logged in to cloud or Google sync.
            mSwipeRefreshLayout.setEnabled(EPIMApplication.isLoggedCloud(view.getContext()) || EPIMApplication.isLoggedGoogle(view.getContext()));

            mSwipeRefreshLayout.setOnRefreshListener(() -> finishRefresh(container, mSwipeRefreshLayout));

            listView = view.findViewById(R.id.agenda_list_view);

            headerView = inflater.inflate(R.layout.agenda_date_range_row, null);
            footerView = inflater.inflate(R.layout.agenda_date_range_row, null);
            headerDateText = headerView.findViewById(R.id.agenda_date_range_text);
            footerDateText = footerView.findViewById(R.id.agenda_date_range_text);

            // The header pages DURATION days earlier, but only while minDate is before the loaded
            // start. Otherwise it shows a toast.
            headerView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (minDate.before(startDate)) {
                        startLoad(AgendaViewFragment.this, LoadTask.OP_PREPEND);
                    } else {
                        Toast.makeText(getActivity(), R.string.agenda_no_earlier_events, Toast.LENGTH_SHORT).show();
                    }
                }
            });

            // The footer pages DURATION days later, but only while maxDate is after the loaded
            // end.
            footerView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (maxDate.after(endDate)) {
                        startLoad(AgendaViewFragment.this, LoadTask.OP_APPEND);
                    } else {
                        Toast.makeText(getActivity(), R.string.agenda_no_later_events, Toast.LENGTH_SHORT).show();
                    }
                }
            });

            // These rows are added with null data and are not selectable, which is why the
            // long-click handler returns false for them.
            listView.addHeaderView(headerView, null, false);
            listView.addFooterView(footerView, null, false);
            listView.setEmptyView(view.findViewById(android.R.id.empty));

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long index) {
                    // While anything is selected, a tap toggles selection like a long press.
                    // Otherwise it opens the event or task preview for its result.
                    if (adapter.selectedItem.size() == 0) {
                        EEvent task = (EEvent) listView.getAdapter().getItem(position);
                        if (!task.isToDo()) {
                            Intent intent = new Intent(getActivity(), PreviewEventActivity.class);
                            intent.putExtra("task_object", task);
                            startActivityForResult(intent, 4);
                        } else {
                            Intent intent = new Intent(getActivity(), PreviewTaskActivity.class);
                            intent.putExtra("task_id", task.getToDoId());
                            startActivityForResult(intent, 18);
                        }
                    } else {
                        itemLongClickListener.onItemLongClick(parent, v, position, index);
                    }
                }
            });

            listView.setOnItemLongClickListener(itemLongClickListener);

            // The first load replaces events. Until it finishes, events is null.
            startLoad(AgendaViewFragment.this, LoadTask.OP_INITIAL);

            return view;
        } else {
            return null;
        }
    }

    @Override
    public void onDestroy() {
        // Detaches the fragment from the adapter so the adapter no longer calls back into it.
        if (adapter != null) {
            adapter.setOnSelectionChangeListener(null);
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        observer = null;
        super.onDetach();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        if (!hidden) {
            // Showing the tab again reruns onResume to restore titles, pending refresh and
            // selection. Hiding it closes any action mode.
            onResume();
        } else {
            if (actionMode != null) {
                actionMode.finish();
                actionMode = null;
            }
        }
        super.onHiddenChanged(hidden);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_today) {
            // Uses the same jump-to-today formula as the first load.
            focusPosition = adapter.getActualPosition() + 1;
            checkPositionFocus();
            return true;
        } else if (item.getItemId() == R.id.menu_paste) {
    		SQLiteRepository<ContactRef> refSQLiteRepository = DBContactsHelper.getInstance(getContext()).getContactRefRepository();
    		// Each copied event becomes a new standalone event. Its ids are cleared, it gets a new
    		// global id, and it has no parent and no recurrence, so addTask inserts a new row
    		// instead of linking to the source series.
    		for (EEvent event : CalendarMainActivity.sCopyTask) {
    		    EEvent newEvent = EEvent.copy(event);
    		    newEvent.setId(null);
               	newEvent.setGoogleId(null);
    		    newEvent.generateNewGlobalId();
    		    newEvent.setRepeating(EEvent.SINGLE_TASK);
    		    newEvent.setParentId(-1L);
    		    newEvent.getRecurrence().setType(0);
                boolean saveEvent = true;
                // Exclusive events must not overlap existing events, and other events must not
                // overlap exclusive ones. An event that fails its check is skipped with a toast,
                // and the rest are still pasted.
                if (newEvent.isExclusive()) {
                    if (!DBCalendarHelper.getInstance(getContext()).checkExclusive(newEvent.getStartTime(), newEvent.getDueTime(), null)) {
                        Toast.makeText(getContext(), getString(R.string.event_exclusive_time_taken), Toast.LENGTH_LONG).show();
                        saveEvent = false;
                    }
                } else {
                    if (!DBCalendarHelper.getInstance(getContext()).checkNonExclusive(newEvent.getStartTime(), newEvent.getDueTime(), null)) {
                        Toast.makeText(getContext(), getString(R.string.event_overlaps_exclusive_event), Toast.LENGTH_LONG).show();
                        saveEvent = false;
                    }
                }
                if (saveEvent) {
                    // A read-only category is replaced by the fixed Category(1L, 1L).
                    if (newEvent.getCategory().isReadOnly()) {
                        newEvent.setCategory(new Category(1L, 1L));
                    }

                    // Reminder ids are cleared so they are saved as new rows for the new event and
                    // not as updates to the source event's reminders.
                    for (PlaceReminder placeReminder : newEvent.getPlaceReminder()) {
                        placeReminder.setId(null);
                    }

                    for (EEventReminder reminder : newEvent.getReminder()) {
                        reminder.setId(null);
        		    }

                    DBCalendarHelper.getInstance(getContext()).addTask(newEvent, new ArrayList<>());

                    // Contact links are read by the source event id, given the new event id and
                    // saved as new rows.
                    List<ContactRef> contactRefList = refSQLiteRepository.get(new ContactRefByEventId(event.getId()));
                    for (ContactRef ref : contactRefList) {
                        ref.setId(null);
                        ref.setTargetId(newEvent.getId());
                    }
                    refSQLiteRepository.put(contactRefList);

                    DBEpimHelper dbEpimHelper = DBEpimHelper.getInstance(getContext());
                    SQLiteRepository<Attachment> attachmentRepo = dbEpimHelper.getAttachmentRepository();
                    SQLiteRepository<AttachmentRef> attachmentRefRepo = dbEpimHelper.getAttachmentRefRepository();

                    // Attachment links are found by the source event's global id. Each attachment
                    // becomes a new record with the same file name and path, linked to the new
                    // event's global id.
                    List<AttachmentRef> refs = attachmentRefRepo.get(new AttachmentRefByObjectGlobalId(event.getGlobalId()));
                    if (refs.size() > 0) {
                        List<Long> longList = new ArrayList<Long>();
                        for (AttachmentRef ref : refs) {
                            longList.add(ref.getAttachmentId());
                        }
                        List<Attachment> attachmentList = attachmentRepo.get(longList);
                        for (Attachment attachment : attachmentList) {
                            Attachment attachmentNew = new Attachment(null, null, attachment.getFilename(), attachment.getFilePath(), 0L, "");
                            attachmentRepo.put(attachmentNew);
                            attachmentRefRepo.put(new AttachmentRef(null, attachmentNew.getId(), attachmentNew.getGlobalId(), newEvent.getGlobalId()));
                        }
                    }

                    TagRepository tagRepository = DBEpimHelper.getInstance(getContext()).getTagRepository();
                    // Tag links are copied by tag id onto the new event.
                    List<Tag> tagList = tagRepository.getTagByRefObjectId(event.getId(), 0);
                    List<TagRef> tagRefList = new ArrayList<>();
                    for (Tag tag : tagList) {
                        tagRefList.add(new TagRef(null,  tag.getId(), tag.getGlobalId(), newEvent.getId(), newEvent.getGlobalId(), 0));
                    }

                    tagRepository.updateObjectRef(newEvent, 0, tagRefList);

                    sendReminderUpdate(getContext());
                    refreshContent();
                    notifyOnContentChanged();
                    updateWidgets(getContext());
                }
            }

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Remembers the scroll position for checkPositionFocus and detaches any pending
        // DeleteTask. That task still runs, but it skips the fragment-level reload.
        if (listView != null) {
            lastVisiblePosition = listView.getFirstVisiblePosition();
        }
        if (deleteTask != null) {
            deleteTask.detachFragment();
        }
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Paste is offered only while copied events exist.
        menu.findItem(R.id.menu_paste).setVisible(CalendarMainActivity.sCopyTask.size() > 0);
    }

    @Override
    public void onPrioritySelected(Priority priority) {
        if (priority != null) {
            List<EEvent> selectedTaskList = adapter.getSelected();

            DBCalendarHelper dbCalendarHelper = DBCalendarHelper.getInstance(getContext());
            if (selectedTaskList.size() > 0) {
                for (EEvent task : selectedTaskList) {
                    task.setPriority(priority);
                    dbCalendarHelper.updateTask(task, new ArrayList<>());
                }
                loadTask = new LoadTask(this, LoadTask.OP_REFRESH);
                loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,startDate, endDate);
                notifyOnContentChanged();
                updateWidgets(getContext());
                sendReminderUpdate(getContext());
            }
            clearSelectedTaskList();
            actionMode.finish();
            actionMode = null;
        }
    }

    @Override
    public void onResume() {
        // Only the active tab sets titles and consumes needsRefresh. A pending selection, kept
        // across a reload or a hide, reopens the action mode.
        if (observer.getCurrentTabTag().equals(TAG)) {
			observer.setTitle(null);
        	observer.setSubTitle(null);
            observer.getActivityActionBar().setTitle(getString(R.string.calendar_shortcut_title));
            if (needsRefresh) {
                needsRefresh = false;
                refreshContent();
            }
            if (pendingSelection != null && pendingSelection.size() > 0) {
                actionMode = ((CalendarMainActivity) getActivity()).getActionBarToolbar().startActionMode(actionModeCallback);
                onSelectChange(pendingSelection, events);
            }
        }
        super.onResume();
    }

    @Override
    public void onSelectChange(List<EEvent> selected, List<EEvent> all) {
        boolean grayed = false;
        if (selected.size() > 0) {
            if (actionMode == null) {
                actionMode = ((CalendarMainActivity) getActivity()).getActionBarToolbar().startActionMode(actionModeCallback);
            }

            actionMode.setTitle(String.format("%d/%d", selected.size(), all.size()));

            for (EEvent event : selected) {
                if (event.getCategory() != null && event.getCategory().isReadOnly()) {
                    grayed = true;
                    break;
                }
            }

            Menu menu = actionMode.getMenu();

            menu.findItem(R.id.mode_mark_completed).setVisible(!grayed);
            menu.findItem(R.id.mode_delete).setVisible(!grayed);
        } else if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
    }

    @Override
    public void onTagAdded(List<Tag> selected, List<Tag> ignored) {
        TagDialogFragmentMultiChoice tagDialogFragment = new TagDialogFragmentMultiChoice();
        tagDialogFragment.setTagDialogFragmentListener(AgendaViewFragment.this);
        tagDialogFragment.setTagDialogFragmentMultiChoiceListener(AgendaViewFragment.this);
        if (selected != null) {
            tagDialogFragment.setSelectedTagList(selected, ignored);
        }
        tagDialogFragment.show(getChildFragmentManager(), "TagDialogFragment");
    }

    @Override
    public void onTagSelected(List<Tag> selected, List<Tag> ignored) {
        List<EEvent> selectedTaskList = adapter.getSelected();
        List<Tag> tagList;
        if (selected != null) {
            TagRepository tagRepository = DBEpimHelper.getInstance(getContext()).getTagRepository();
            if (selectedTaskList.size() > 0) {
                for (EEvent task : selectedTaskList) {
                    tagList = new ArrayList<>(selected);

                        if (ignored.size() > 0) {
                        List<Tag> tempList = tagRepository.getTagByRefObjectId(task.getId(), 0);
                        boolean found = false;

                        for (Tag ignTag : ignored) {
                            found = false;
                            for (Tag tag : tempList) {
                                if (tag.getValue().equals(ignTag.getValue())) {
                                    found = true;
                                    break;
                                }
                            }

                            if (found) {
                                tagList.add(ignTag);
                            }
                        }
                    }

                    task.setTagList(tagList);

                    List<TagRef> tagRefList = new ArrayList<>();
                    for (Tag tag : task.getTagList()) {
                        Tag newTag = tagRepository.getFirst(new TagByValue(tag.getValue()));
                        if (newTag == null) {
                            tagRepository.put(tag);
                            tagRefList.add(new TagRef(null, tag.getId(), tag.getGlobalId(), task.getId(), task.getGlobalId(), 0));
                        } else {
                            tagRefList.add(new TagRef(null, newTag.getId(), newTag.getGlobalId(), task.getId(), task.getGlobalId(), 0));
                        }
                    }

                    tagRepository.updateObjectRef(task, 0, tagRefList);
                }

                notifyOnContentChanged();
                updateWidgets(getContext());
                sendReminderUpdate(getContext());
            }

            clearSelectedTaskList();
            actionMode.finish();
            actionMode = null;
        }
    }

    /**
     * Loads the events for a window in the background. Its parameters are the fragment's startDate
     * and endDate objects, in that order. The constructor reads the filter preferences on the
     * calling thread.
     */
    static class LoadTask extends AsyncTask<GregorianCalendar, Void, LoadTask.LoadResult> {

        static class LoadResult {
            GregorianCalendar minDate;
            GregorianCalendar maxDate;
            List<EEvent> events;

            public LoadResult(GregorianCalendar minDate, GregorianCalendar maxDate, List<EEvent> events) {
                this.minDate = minDate;
                this.maxDate = maxDate;
                this.events = events;
            }
        }

        private AgendaViewFragment fragment;
        private boolean loading;
        private int operation;
        private ProgressDialog progressDialog;

        public static final int OP_PREPEND = 0;
        public static final int OP_APPEND = 1;
        public static final int OP_REFRESH = 2;
        public static final int OP_INITIAL = 3;
        private volatile boolean showOverdue;
	    private volatile boolean hideCompleted;

        protected LoadTask(AgendaViewFragment fragment, int operation) {
            setFragment(fragment);
            loading = false;
            this.operation = operation;
	        // The completed and declined filters are read once per load, so a changed preference
	        // takes effect on the next load.
	        SharedPreferences prefs = fragment.getActivity().getSharedPreferences("calendar_preference", Context.MODE_PRIVATE);
	        hideCompleted = prefs.getBoolean("cl_pref_key_hide_completed", false);
            showOverdue = prefs.getBoolean(fragment.getActivity().getString(R.string.show_declined_events), false);
        }

        public void setFragment(AgendaViewFragment fragment) {
            this.fragment = fragment;
        }

        /**
         * Used when the fragment goes away mid-load: the progress dialog is closed and the
         * fragment reference is dropped.
         */
        public void detachFragment() {
            if (loading) {
                progressDialog.dismiss();
            }
            this.fragment = null;
        }

        @Override
        protected LoadResult doInBackground(GregorianCalendar... params) {
            GregorianCalendar startDate, endDate;
            // Prepend and append move the fragment's own range object and query only the new
            // slice. For example, with D−14 to D+60, a prepend queries D−89 to D−14 and leaves
            // startDate at D−89. Other operations query the whole window.
            switch (operation) {
                case OP_PREPEND: {
                    endDate = (GregorianCalendar) params[0].clone();
                    params[0].add(Calendar.DAY_OF_YEAR, -DURATION);
                    startDate = (GregorianCalendar) params[0].clone();
                    break;
                }
                case OP_APPEND: {
                    startDate = (GregorianCalendar) params[1].clone();
                    params[1].add(Calendar.DAY_OF_YEAR, DURATION);
                    endDate = (GregorianCalendar) params[1].clone();
                    break;
                }
                default: {
                    startDate = (GregorianCalendar) params[0].clone();
                    endDate = (GregorianCalendar) params[1].clone();
                    break;
                }
            }

            DBCalendarHelper dbCalendarHelper = DBCalendarHelper.getInstance(fragment.getContext());

            // Index 0 is the earliest and index 1 the latest event date. The header and footer use
            // them to offer more paging.
            GregorianCalendar marginalDates[] = dbCalendarHelper.getMarginalDates();

            List<EEvent> appendEvents = new ArrayList<>();

            for(EEvent event: dbCalendarHelper.getListTasks(startDate, endDate, true, !hideCompleted, showOverdue)) {
                // Events whose category has calendar visibility turned off are left out.
                if(event.getCategory().getCalendarTaskVisibility()) {
                    appendEvents.add(event);
                }
            }

            return new LoadResult(marginalDates[0], marginalDates[1], appendEvents);
        }

        public boolean isLoading() {
            return loading;
        }

        @Override
        protected void onPostExecute(LoadResult result) {
            fragment.minDate = result.minDate;
            fragment.maxDate = result.maxDate;
            // Prepend puts the new slice before the current events and append puts it after them.
            // Initial and refresh loads replace the list.
            switch (operation) {
                case OP_PREPEND:
                    fragment.events.addAll(0, result.events);
                    break;
                case OP_APPEND:
                    fragment.events.addAll(result.events);
                    break;
                case OP_INITIAL:
                    fragment.events = result.events;
                    break;
                case OP_REFRESH:
                    fragment.events = result.events;
                    break;
            }
            if (!fragment.isDetached()) {
                fragment.updateForm();
                if (fragment.focusPosition >= 0 && fragment.listView != null) {
                    // onPreExecute stored the old row count for a prepend, so new count minus old
                    // count gives the number of rows added. For example, 30 rows growing to 50
                    // gives focus 20, which keeps the view near the rows shown before.
                    if (operation == OP_PREPEND) {
                        fragment.focusPosition = fragment.listView.getCount() - fragment.focusPosition;
                    }
                }
                fragment.checkPositionFocus();
            }
            try {
	            if (progressDialog != null) {
		            progressDialog.dismiss();
		            progressDialog = null;
	            }
            } catch (Exception ignored) {}

            loading = false;

            super.onPostExecute(result);
        }

        /**
         * Shows a non-cancellable loading dialog and replaces any earlier one.
         */
        public void showProgress() {
            if (progressDialog != null) {
                progressDialog.dismiss();
		        progressDialog = null;
            }
            if (fragment != null) {
                progressDialog = new ProgressDialog(fragment.getActivity());
                progressDialog.setMessage(fragment.getString(R.string.progress_loading));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }

	    @Override
	    protected void onCancelled() {
		    super.onCancelled();
		    try {
			    if (progressDialog != null) {
				    progressDialog.dismiss();
				    progressDialog = null;
			    }
		    } catch (Exception ignored) {}
	    }

	    @Override
        protected void onPreExecute() {
            loading = true;
            showProgress();
            // Skipped on the first load, when focusPosition is still -1. A prepend records the
            // current row count for the adjustment in onPostExecute; other operations record the
            // first visible row.
            if (fragment.focusPosition >= 0 && fragment.listView != null) {
                switch (operation) {
                    case OP_PREPEND:
                        fragment.focusPosition = fragment.listView.getCount();
                        break;
                    case OP_APPEND:
                        fragment.focusPosition = fragment.listView.getFirstVisiblePosition();
                        break;
                    default:
                        fragment.focusPosition = fragment.listView.getFirstVisiblePosition();
                        break;
                }
            }
            super.onPreExecute();
        }
    }

    /**
     * Deletes events in the background. params[0] holds the calendar ids handled according to
     * deleteOption, and an optional params[1] holds further ids that are each deleted with
     * deleteTask. It works through the application context, so it does not need the fragment.
     */
    static class DeleteTask extends AsyncTask<List<Long>, Void, Void> {
        private AgendaViewFragment fragment;
        private boolean running;
        private int deleteOption;
        private Context appContext;

        protected DeleteTask(AgendaViewFragment fragment, int deleteOption) {
            setFragment(fragment);
            this.running = false;
            this.deleteOption = deleteOption;
            this.appContext = fragment.getContext().getApplicationContext();
        }

        public void setFragment(AgendaViewFragment fragment) {
            this.fragment = fragment;
        }

        public void detachFragment() {
            this.fragment = null;
        }

        @Override
        protected Void doInBackground(List<Long>... params) {
            DBCalendarHelper dbCalendarHelper = DBCalendarHelper.getInstance(appContext);
            List<Long> systemIds = params[0];
            List<Long> todoIds = null;
            if (params.length > 1) {
                todoIds = params[1];
            }

            SharedPreferences prefs = appContext.getSharedPreferences("calendar_preference", Context.MODE_PRIVATE);
            String account = prefs.getString("cl_pref_key_account", null);

            // Starts true when no account is stored under "cl_pref_key_account" or the stored
            // value is empty. The checks inside the loop can also set it to true.
            boolean isDeleteFromGoogle = account == null || account.length() <= 0;
            EEvent event;

            int size = systemIds.size();
            // For deleting future occurrences, the last entry is the parent series id rather than
            // an occurrence, so it is left out of the loop.
            if ((deleteOption == DeleteTaskFromSeriesDialog.DELETE_FUTURE_APPOINTMENT)) {
                size--;
            }
            for(int i = 0; i < size; i++) {
                Long id = systemIds.get(i);
                // Null ids and ids of 0 or below, such as the trailing -1 added for
                // single-occurrence deletes, are skipped.
                if (id != null && id > 0) {
                    event = dbCalendarHelper.getTask(id, false);

                    if (deleteOption == DeleteTaskFromSeriesDialog.DELETE_APPOINTMENT) {
                        if (event == null || (event.getRepeating() != EEvent.TASK_FROM_REPEATING && !event.fromGoogle())) {
                            isDeleteFromGoogle = true;
                        }
                        dbCalendarHelper.deleteTask(event, isDeleteFromGoogle);
                    } else if (deleteOption == DeleteTaskFromSeriesDialog.DELETE_SERIES) {
                        if (event != null && !event.fromGoogle()) {
                            isDeleteFromGoogle = true;
                        }
                        dbCalendarHelper.deleteSeries(id, isDeleteFromGoogle);
                    } else if ((deleteOption == DeleteTaskFromSeriesDialog.DELETE_FUTURE_APPOINTMENT)  ) {
                        // only the earliest occurrence cuts the series
                        boolean next = false;
                        // Compares occurrence ids, so only the occurrence with the lowest id calls
                        // deletePartOfSeries.
                        for(int j = 0; j < size; j++) {
                            if(systemIds.get(j) < id) {
                                next = true;
                                break;
                            }
                        }
                        if(!next) {
                            if (event != null && !event.fromGoogle()) {
                                isDeleteFromGoogle = true;
                            }
                            dbCalendarHelper.deletePartOfSeries(systemIds.get(systemIds.size() - 1), id, isDeleteFromGoogle);
                        }
                    }

                    if (event != null) {
                        CalendarMainActivity.removeGeofences(event.getPlaceReminder(), appContext);
                    }
                }
            }

            if (todoIds != null) {
                for(int i = 0; i < todoIds.size(); i++) {
                    Long id = todoIds.get(i);
                    event = dbCalendarHelper.getTask(id, false);

                    if (event == null || (event.getRepeating() != EEvent.TASK_FROM_REPEATING && !event.fromGoogle())) {
                        isDeleteFromGoogle = true;
                    }
                    dbCalendarHelper.deleteTask(event, isDeleteFromGoogle);
                }
            }

            return null;
        }

        public boolean isRunning() {
            return running;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Reminders and widgets are always updated. The list reload and tab updates run only
            // while a fragment is still attached to this task.
            sendReminderUpdate(appContext);
            updateWidgets(appContext);

            if (fragment != null && !fragment.isDetached()) {
                fragment.loadTask = new LoadTask(fragment, LoadTask.OP_REFRESH);
                fragment.loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fragment.startDate, fragment.endDate);
                fragment.notifyOnContentChanged();
                ((CalendarMainActivity) fragment.getActivity()).updateTabContent(TAG);
                ((CalendarMainActivity) fragment.getActivity()).updateActiveTab();
            }
            running = false;
            super.onPostExecute(aVoid);
        }

        @Override
        protected void onPreExecute() {
            running = true;
            super.onPreExecute();
        }
    }
}
