package com.priralor.android.todo.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.priralor.android.essentialpim.EPIMApplication;
import com.priralor.android.essentialpim.OnSelectionChangeListener;
import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.managers.WidgetsManager;
import com.priralor.android.essentialpim.receivers.ReminderReceiver;
import com.priralor.android.todo.TaskRecyclerView;
import com.priralor.android.todo.activities.PreviewTaskActivity;
import com.priralor.android.todo.activities.ToDoMainActivity;
import com.priralor.android.todo.adapters.DueDateAdapter;
import com.priralor.android.todo.database.DBTasksHelper;
import com.priralor.android.todo.models.ETask;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ToDoByDueDateFragment extends Fragment implements DueDateAdapter.OnTaskChangeListener {
    /**
     * The first three keys hold the arguments set by newInstance; the selected-ids key is used
     * only in the saved instance state.
     */
    private final static String KEY_VIEW_TYPE = "viewType";
    private final static String KEY_LIST_ID = "listId";
    private final static String KEY_POSITION = "position";
    private static final String KEY_SELECTED_TASK_IDS = "selectedTaskIdList";

    private DueDateAdapter adapter;
    private DBTasksHelper dbHelper;
    private TaskRecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;

    private int viewType;
    private long listId;
    private int position;

    private SharedPreferences prefs;
    private boolean hideCompleted;

    /**
     * Read once in onCreate and passed to every getListTasks reload, so a changed sort preference
     * only applies to a newly created fragment.
     */
    private int orderBy;

    /**
     * Pull-to-refresh handler: it only broadcasts and stops the spinner at once, without waiting
     * for a sync to finish.
     */
    private static void notifyContentChanged(ViewGroup container, SwipeRefreshLayout swipeRefresh) {
        container.getContext().sendBroadcast(new Intent("todotree_content_changed"));
        container.getContext().sendBroadcast(new Intent("start_sync"));
        swipeRefresh.setRefreshing(false);
    }

    /**
     * a listener for checkbox and tap on task
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (v instanceof CheckBox) {
                CheckBox thisCheckBox = (CheckBox) v;
                // Climbs three parents from the checkbox to the row view; if the item layout
                // changes its nesting depth, this finds the wrong view and the position lookup
                // fails.
                View itemView = (View) v.getParent().getParent().getParent();
                int position = recyclerView.getLayoutManager().getPosition(itemView);

                ETask task = ((DueDateAdapter.DueDateTask) adapter.getItem(position)).task;

                onCompletionToggled(thisCheckBox, task);
            }
            else {
                // Any other click is registered on the row view itself, so its position is looked
                // up directly.
                int position = recyclerView.getLayoutManager().getPosition(v);
                ETask task = ((DueDateAdapter.DueDateTask)adapter.getItem(position)).task;

                openPreview(task);
            }
        }
    };

    /**
     * saves undo info of task checking
     */
    private class UndoInfo {
        /**
         * A snapshot of a task's state taken before a toggle, with child snapshots forming a tree
         * that mirrors the task's children.
         */
        public long taskId;
        public boolean completed;
        public int recurrenceType;
        // the next occurrence that completing a recurring task created
        public ETask nextTask;
        public ArrayList<UndoInfo> children = new ArrayList<>();

        public UndoInfo(ETask task) {
            taskId = task.getId();
            completed = task.isCompleted();
            // Captured before onCompletionToggled sets the recurrence type to 0 on a recurring
            // task, so undo can restore repetition.
            recurrenceType = task.getRecurrence().getType();
        }

        public void addChild(UndoInfo undoInfo) {
            children.add(undoInfo);
        }
    }

    /**
     * When this runs, cb.isChecked() already holds the new state. The snapshot is taken first,
     * before anything is changed. An undo Snackbar is offered only when the task is being
     * completed.
     */
    private void onCompletionToggled(CheckBox cb, final ETask task) {
        final ToDoByDueDateFragment.UndoInfo undoInfo = new ToDoByDueDateFragment.UndoInfo(task);

        if (cb.isChecked()) {
            String str;

            if (task.hasNonCompletedChildren()) {
                str = getContext().getString(R.string.completed_all_children);
            }
            else {
                str = getContext().getString(R.string.td_task_completed, task.getSubject());
            }

            Context context = getContext();
            Snackbar.make((View) cb.getParent(), str, Snackbar.LENGTH_LONG).addCallback(new Snackbar.Callback() {
                @Override
                public void onDismissed(Snackbar snackbar, int event) {
                    super.onDismissed(snackbar, event);
                    // Broadcasts only on timeout; when Undo is pressed the dismiss event differs,
                    // and the undo handler sends the same broadcasts itself.
                    if (event == Snackbar.Callback.DISMISS_EVENT_TIMEOUT) {
                        //notify content change
                        context.sendBroadcast(new Intent("todotree_content_changed"));
                        context.sendBroadcast(new Intent("start_sync"));
                    }
                }
            }).setAction(R.string.undo, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 0 means the task does not repeat
                    if (undoInfo.recurrenceType != 0) {
                        // Restores repetition that completion switched off, so the task repeats
                        // again.
                        task.getRecurrence().setType(undoInfo.recurrenceType);
                    }

                    // The next occurrence goes again, and the attachments it took come back.
                    if (undoInfo.nextTask != null) {
                        dbHelper.removeNextTaskFromSeries(task, undoInfo.nextTask);
                    }

                    //undo all changes in children
                    for (ToDoByDueDateFragment.UndoInfo ui : undoInfo.children) {
                        // Child snapshots are matched to the live child tasks by id, so a child
                        // missing from getChildren() is skipped.
                        for (ETask childTask : task.getChildren()) {
                            if (ui.taskId == childTask.getId()) {
                                undoTaskCompletion(childTask, ui);
                            }
                        }
                    }

                    //undo change completion of task
                    task.setCompleted(undoInfo.completed);

                    // The task's completion is restored before the parent is recomputed, so the
                    // parent sees the reverted state before the task is saved.
                    dbHelper.changeCompletionParentTask(task.getParentID());
                    task.checkCompletionOfParent();
                    dbHelper.updateTask(task, false);

                    //refresh
                    adapter.clear();
                    adapter.addTask(dbHelper.getListTasks(listId, orderBy, hideCompleted));

                    //notify content change
                    context.sendBroadcast(new Intent("todotree_content_changed"));
                    context.sendBroadcast(new Intent("start_sync"));

                    //refresh reminders info
                    if (dbHelper.existingTaskOrChildrenReminder(task.getId())) {
                        sendReminderUpdate(context);
                    }

                    updateWidgets(context);
                }
            }).setDuration(5000).show();
        }

        task.setCompleted(cb.isChecked());

        // The database update of the task and its children happens in one call;
        // checkCompletionOfChildren then mirrors it on the in-memory children while filling
        // undoInfo.
        dbHelper.changeCompletionTaskWithChildren(task.getId(), cb.isChecked());

        checkCompletionOfChildren(task, undoInfo);

        // Reopening a task can make a completed parent incomplete, so the parent is recomputed and
        // the list reloaded.
        if (!task.isCompleted()) {
            dbHelper.changeCompletionParentTask(task.getParentID());
            task.checkCompletionOfParent();
            adapter.clear();
            adapter.addTask(dbHelper.getListTasks(listId, orderBy, hideCompleted));
        }
        else {
            boolean isRecurrent = task.getRecurrence().getType() != 0;

            if (isRecurrent) {
                // The created occurrence is kept so undo can remove it; then the completed task's
                // recurrence is cleared and saved with updateTask(task, true).
                undoInfo.nextTask = dbHelper.createNextTaskFromSeries(task);
                task.getRecurrence().setType(0);
                dbHelper.updateTask(task, true);
            }

            // The list reloads at once only for a non-recurring task, with hide-completed off and
            // a filter other than 0. For example, the default "-1" parses to -1, so it reloads.
            // Otherwise the change is only broadcast.
            if (!isRecurrent &&
                    !prefs.getBoolean("td_pref_key_hide_completed", false) &&
                    Long.parseLong(prefs.getString(getContext().getString(R.string.td_pref_key_filter), "-1")) != 0) {
                adapter.clear();
                adapter.addTask(dbHelper.getListTasks(listId, orderBy, hideCompleted));
            }
            else {
                //notify content change
                getContext().sendBroadcast(new Intent("todotree_content_changed"));
                getContext().sendBroadcast(new Intent("start_sync"));
            }
        }

        //refresh reminders info
        if (dbHelper.existingTaskOrChildrenReminder(task.getId())) {
            sendReminderUpdate(getContext());
        }

        updateWidgets(getContext());

        Context context = getContext();
        // Reopening broadcasts here; completing relies on the branch above or the Snackbar
        // timeout. The null check guards a fragment that is no longer attached.
        if ((context != null) && (!cb.isChecked())) {
            //notify content change
            context.sendBroadcast(new Intent("todotree_content_changed"));
            context.sendBroadcast(new Intent("start_sync"));
        }
    }

    private void openPreview(ETask task) {
        Intent previewIntent = new Intent(getContext(), PreviewTaskActivity.class);
        previewIntent.putExtra("task_object", task);
        // Started from the activity with request code 18, so the result comes back to the activity
        // rather than to this fragment.
        getActivity().startActivityForResult(previewIntent, 18);
    }

    /**
     * onCreate reads all three values from these arguments, so the fragment must be created
     * through this method.
     */
    public static ToDoByDueDateFragment newInstance(int viewType, long listId, int position) {
        ToDoByDueDateFragment f = new ToDoByDueDateFragment();

        Bundle args = new Bundle();
        args.putInt(KEY_VIEW_TYPE, viewType);
        args.putLong(KEY_LIST_ID, listId);
        args.putInt(KEY_POSITION, position);

        f.setArguments(args);

        return f;
    }

    private void sendReminderUpdate(Context context) {
        Intent bcIntent = new Intent(context, ReminderReceiver.class);
        // The receiver is sent operation "0" as a string extra.
        bcIntent.putExtra("operation", "0");
        context.sendBroadcast(bcIntent);
    }

    private void updateWidgets(Context context) {
        WidgetsManager.updateToDoWidgets(context);
        WidgetsManager.updateCalendarWidgets(context);
    }

    /**
     * checks completion of all child of task
     */
    public void checkCompletionOfChildren(ETask task, UndoInfo undoInfo) {
        // Recursion stops at a leaf, whether its children are null or empty.
        if (task.getChildren() == null || task.getChildren().isEmpty())
            return;

        for (int i=0; i<task.getChildren().size(); i++) {
            // Each child is snapshotted before it is overwritten, and the recursion does the same
            // below it. For example, parent → A → B yields the undo tree parent → A → B, holding
            // the old states.
            UndoInfo ui = new UndoInfo(task.getChildren().get(i));

            task.getChildren().get(i).setCompleted(task.isCompleted());

            checkCompletionOfChildren(task.getChildren().get(i), ui);

            undoInfo.addChild(ui);
        }
    }

    /**
     * delegates to the adapter; false while there is no adapter
     * @return true or false
     */
    public boolean haveChildren() {
        if (adapter != null) {
            return adapter.haveChildren();
        }
        else {
            return false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        viewType = getArguments().getInt(KEY_VIEW_TYPE);
        listId = getArguments().getLong(KEY_LIST_ID);
        position = getArguments().getInt(KEY_POSITION);

        dbHelper = DBTasksHelper.getInstance(getContext());

        prefs = getContext().getSharedPreferences("todo_preference", Context.MODE_PRIVATE);
        // With no stored preference, the list sorts by title ascending and shows completed tasks.
        orderBy = prefs.getInt("td_pref_key_order_by", ToDoPreferenceFragment.SORT_BY_TITLE_ASC);
        hideCompleted = prefs.getBoolean("td_pref_key_hide_completed", false);

        List<ETask> tasks = dbHelper.getListTasks(listId, orderBy, hideCompleted);

        List<ETask> selectedTasks = null;
        // Restores the selection by matching saved ids against the freshly loaded tasks; ids no
        // longer in the list are dropped silently.
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_SELECTED_TASK_IDS)) {
            long[] selectedTaskIds = savedInstanceState.getLongArray(KEY_SELECTED_TASK_IDS);
            selectedTasks = new ArrayList<>(selectedTaskIds.length);

            // detect selected tasks by ids
            for (int i = 0; i < selectedTaskIds.length; i++) {
                Iterator<ETask> it = tasks.iterator();
                while (it.hasNext()) {
                    ETask task = it.next();
                    if (selectedTaskIds[i] == task.getId()) {
                        selectedTasks.add(task);
                        break;
                    }
                }
            }
        }

        // The adapter and layout manager live as long as the fragment, so they survive view
        // recreation along with the selection.
        adapter = new DueDateAdapter(getContext(), clickListener, dbHelper.getAllLists(), viewType, this, tasks, selectedTasks);
        layoutManager = new LinearLayoutManager(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.td_task_list_fragment, container, false);

        final SwipeRefreshLayout swipeRefresh = v.findViewById(R.id.pullToRefresh);
        // Pull-to-refresh is enabled only when the user is logged into the cloud or a Google
        // account.
        swipeRefresh.setEnabled(EPIMApplication.isLoggedCloud(v.getContext())
                || EPIMApplication.isLoggedGoogle(v.getContext()));
        swipeRefresh.setOnRefreshListener(() -> notifyContentChanged(container, swipeRefresh));

        recyclerView = v.findViewById(R.id.rvTasks);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        return v;
    }

    @Override
    public void onPause() {
        // Detaching on pause stops a fragment that is not shown from reporting selection changes
        // to the activity.
        adapter.setOnSelectionChangeListener(null);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getUserVisibleHint()) {
            adapter.setOnSelectionChangeListener((OnSelectionChangeListener) getActivity());
            // invoking callback's methods onSelectChange()
            ((ToDoMainActivity) getActivity()).onSelectChange(adapter.getSelected(), adapter.getTask());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        List<ETask> selectedTasks = adapter.getSelected();
        // Nothing is stored for an empty selection; onCreate then finds no key and passes a null
        // selection to the adapter.
        if (selectedTasks.size() > 0) {
            long[] selectedTasksId = new long[selectedTasks.size()];
            for (int i = 0; i < selectedTasks.size(); i++) {
                selectedTasksId[i] = selectedTasks.get(i).getId();
            }

            outState.putLongArray(KEY_SELECTED_TASK_IDS, selectedTasksId);
        }
    }

    @Override
    public void onTaskChange(ETask eTask) {
        // Adapter callback for edits made inside a row; it persists the task with the flag false.
        dbHelper.updateTask(eTask, false);
    }

    /**
     * restores the completion state of a task and its children
     */
    public void undoTaskCompletion(ETask task, ToDoByDueDateFragment.UndoInfo undoInfo) {
        // Children are restored depth-first before the task itself, each saved to the database as
        // it is reverted.
        for (ToDoByDueDateFragment.UndoInfo ui : undoInfo.children) {
            for (ETask childTask : task.getChildren()) {
                if (ui.taskId == childTask.getId()) {
                    undoTaskCompletion(childTask, ui);
                }
            }
        }

        task.setCompleted(undoInfo.completed);
        dbHelper.updateTask(task, false);
    }
}
