/*
 * Renders the task tree as list rows, handles completion through row checkboxes with a Snackbar
 * undo, keeps a selection list that it shares with the caller, and saves expand, collapse and drag
 * moves through DBTasksHelper. getNewChildView inflates a row and updateView binds every field of
 * it from the ETask, which is reached through the checkbox tag and then the row tag. A checkbox
 * tap first fires checkedChangeListener, which restyles the subject, and then clickListener.
 * clickListener takes an UndoInfo snapshot, writes the new completion state for the task and its
 * subtree, may create the next occurrence of a recurring task, then sends broadcasts and updates
 * widgets. The taskList, selectedItem and treeStateManager are shared between rendering, selection
 * and removal.
 */
package com.priralor.android.todo.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priralor.android.contacts.database.DBContactsHelper;
import com.priralor.android.contacts.database.repository.ContactRepository;
import com.priralor.android.contacts.models.Contact;
import com.priralor.android.contacts.models.ContactRef;
import com.priralor.android.contacts.specifications.ContactByIdList;
import com.priralor.android.contacts.specifications.ContactRefByTaskId;
import com.priralor.android.epim_lib.treeview.AbstractTreeViewAdapter;
import com.priralor.android.epim_lib.treeview.NodeNotInTreeException;
import com.priralor.android.epim_lib.treeview.TreeNodeInfo;
import com.priralor.android.epim_lib.treeview.TreeStateManager;
import com.priralor.android.essentialpim.MultipleSelection;
import com.priralor.android.essentialpim.OnSelectionChangeListener;
import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.SQLiteBaseObjectRepository;
import com.priralor.android.essentialpim.SQLiteRepository;
import com.priralor.android.essentialpim.database.DBEpimHelper;
import com.priralor.android.essentialpim.managers.ThemeManager;
import com.priralor.android.essentialpim.managers.WidgetsManager;
import com.priralor.android.essentialpim.models.AttachmentRef;
import com.priralor.android.essentialpim.models.Priority;
import com.priralor.android.essentialpim.receivers.ReminderReceiver;
import com.priralor.android.essentialpim.specifications.AttachmentRefByObjectGlobalId;
import com.priralor.android.todo.database.DBTasksHelper;
import com.priralor.android.todo.models.EList;
import com.priralor.android.todo.models.ETask;
import com.google.android.material.snackbar.Snackbar;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.sufficientlysecure.htmltextview.HtmlTextView;

public class TreeViewAdapter extends AbstractTreeViewAdapter<ETask> implements MultipleSelection<ETask> {

    /**
     * Pixels added to the top, bottom and right of each checkbox's hit rectangle in updateView;
     * the left edge is not extended.
     */
    private static final int TOUCH_PADDING = 50;

    /**
     * Snapshot of a task's completion flag and recurrence type taken before a checkbox click
     * changes them. checkCompletionOfChildren nests the snapshots so they mirror the task's
     * subtree, and the Snackbar undo handlers walk them to restore the earlier state.
     */
    private class UndoInfo {
        public long taskId;
        public boolean completed;
        public ArrayList<UndoInfo> children = new ArrayList<>();
        /**
         * A value of 0 is treated everywhere in this adapter as no recurrence.
         */
        public int recurrenceType;
        // the next occurrence that completing a recurring task created
        public ETask nextTask;

        /**
         * Reads the state as it is at that moment, so it must run before setCompleted for the
         * snapshot to keep the earlier values.
         */
        public UndoInfo(ETask task) {
            taskId = task.getId();
            completed = task.isCompleted();
            recurrenceType = task.getRecurrence().getType();
        }

        public void addChild(UndoInfo info) {
            children.add(info);
        }
    }

    private DBTasksHelper tasksHelper;

    /**
     * Parsed from the notes-lines preference, with a default of 1; a value of 0 hides the notes
     * view in every row.
     */
    private int maxNotesLines;
    private List<ETask> taskList;
    /**
     * When false, calculateIndentation returns 0 for every node, which shows the tree as a flat
     * list.
     */
    private boolean showChildren = true;
    private boolean showBoxes = true;
    private boolean enableDrag = false;
    private long listId;
    private String[] shortDayNames;
    private String[] dayNames;
    private String[] shortMonthNames;
    private String[] monthNames;
    private Context context;
    /**
     * When true, a task that is checked is removed from taskList at once and removed from the tree
     * 250 ms later.
     */
    private boolean hideCompleted;

    /**
     * Static, so it is shared by every instance; each constructor overwrites it with the time
     * format of its own context.
     */
    private static DateFormat timeFormat;
    private int textColor;
    private int emptyTextColor;
    private Drawable completedCheckBackground;
    /**
     * The same list object that the caller passes in. selectAll and selectNone change it in place,
     * while setSelected replaces the reference.
     */
    public List<ETask> selectedItem;
    private ArrayList<EList> treesList;
    private boolean showListName;
    private SharedPreferences preferences;
    private OnSelectionChangeListener<ETask> selectionChangeListener;
    /**
     * Gives the anonymous listener classes below a short name for the outer adapter when they call
     * refresh.
     */
    public final TreeViewAdapter adapter = this;

    private SQLiteRepository<ContactRef> contactRefRepository;
    private ContactRepository contactRepository;
    private SQLiteBaseObjectRepository<AttachmentRef> attachmentRefRepository;
    private OnChangedCompleted onChangedCompletedListener;

    /**
     * Only restyles the subject of the row. Saving the change is left to clickListener, which
     * CompoundButton calls after this listener, once the toggle has happened.
     */
    private final CompoundButton.OnCheckedChangeListener checkedChangeListener =
            (buttonView, isChecked) -> onCheckChanged(buttonView, isChecked);

    /**
     * Reads the task from the tapped checkbox, saves its new completion state, and offers an undo
     * through a Snackbar action that calls completeWithChildren or completeTaskOnly.
     */
    private final View.OnClickListener clickListener =  new View.OnClickListener() {
        // Undo: the next occurrence goes again, and the attachments it took come back to the task.
        private void removeNextTask(UndoInfo info, ETask task) {
            // nextTask is set only when the click completed a recurring task, so undoing a
            // non-recurring completion skips this step.
            if (info.nextTask != null) {
                tasksHelper.removeNextTaskFromSeries(task, info.nextTask);
            }
        }

        // Undo: restores the task and its children to their previous completion state
        private void completeWithChildren(UndoInfo info, ETask task, View v) {
            // Puts back the recurrence type that onClick reset to 0, so the task goes back to
            // being a recurring series.
            if (info.recurrenceType != 0) {
                task.getRecurrence().setType(info.recurrenceType);
            }
            removeNextTask(info, task);

            // Pairs each child snapshot with the live child that has the same id. A snapshot whose
            // task is no longer among the children is skipped.
            for(UndoInfo child : info.children){
                List<ETask> allChild = task.getChildren();
                for(ETask childTask : allChild){
                    if(child.taskId == childTask.getId()){
                        undoTaskCompletion(childTask, child);
                    }
                }
            }

            task.setCompleted(info.completed);
            // The parent is recomputed both in the database and in memory, because restoring this
            // task can change whether its parent counts as complete.
            tasksHelper.changeCompletionParentTask(task.getParentID());
            task.checkCompletionOfParent();
            tasksHelper.updateTask(task, false);
            adapter.refresh();
            context.sendBroadcast(new Intent("todotree_content_changed"));
            context.sendBroadcast(new Intent("start_sync"));
            // The reminder receiver is notified only when the task or one of its children has a
            // reminder.
            if (tasksHelper.existingTaskOrChildrenReminder(task.getId())) {
                sendReminderBroadcast();
            }
            updateWidgets();
        }
        // Same restore sequence as completeWithChildren except that the child snapshots are
        // ignored; it is used for tasks that had no incomplete children.
        private void completeTaskOnly(UndoInfo info, ETask task, View v) {
            if (info.recurrenceType != 0) {
                task.getRecurrence().setType(info.recurrenceType);
            }
            removeNextTask(info, task);

            task.setCompleted(info.completed);
            tasksHelper.changeCompletionParentTask(task.getParentID());
            task.checkCompletionOfParent();
            tasksHelper.updateTask(task, false);
            adapter.refresh();
            context.sendBroadcast(new Intent("todotree_content_changed"));
            context.sendBroadcast(new Intent("start_sync"));
            if (tasksHelper.existingTaskOrChildrenReminder(task.getId())) {
                sendReminderBroadcast();
            }
            updateWidgets();
        }

        @Override
        public void onClick(View v) {
            // Relies on the tags set in updateView: the checkbox holds its row layout and the
            // layout holds the ETask.
            CheckBox cb = (CheckBox) v;
            LinearLayout childLayout = (LinearLayout) cb.getTag();
            ETask task = (ETask) childLayout.getTag();

            // Taken before any change, so it records the state the task had before the tap.
            final UndoInfo undoInfo = new UndoInfo(task);

            if (cb.isChecked()) {
                // cb.isChecked() already reflects the new state here because the toggle happens
                // before onClick. This branch therefore runs only when the task is being
                // completed.
                if (task.hasNonCompletedChildren()) {
                    ArrayList<ETask> taskHasNoncompletedChildren = new ArrayList<>();
                    taskHasNoncompletedChildren.add(task);
                    // The list holds only this task, so countSubtreeExcluding counts its
                    // descendants and the +1 adds the task itself. For example, two children, one
                    // of which has one child, give 3 + 1 = 4. Descendants that were already
                    // complete are counted too.
                    final String message = context.getString(R.string.completed_task_result_message, String.valueOf(taskHasNoncompletedChildren.size()+countSubtreeExcluding(taskHasNoncompletedChildren, taskHasNoncompletedChildren)));
                    Snackbar.make(childLayout, message, Snackbar.LENGTH_LONG)
                    .setAction(R.string.Recover, new View.OnClickListener(){
                        @Override
                        public void onClick (View v){
                            completeWithChildren(undoInfo, task, v);
                        }
                    }).setDuration(5000).show();
                } else {
                    final String message = context.getString(R.string.completed_task_message, task.getSubject());
                    // For a task without incomplete children, undo is offered only when the
                    // hide-completed preference is on; otherwise no Snackbar appears.
                    if (preferences.getBoolean("td_pref_key_hide_completed", false)) {
                        Snackbar.make(childLayout, message, Snackbar.LENGTH_LONG)
                                .setAction(R.string.Recover, new View.OnClickListener(){
                                    @Override
                                    public void onClick (View v){
                                        completeTaskOnly(undoInfo, task, v);
                                    }
                                }).setDuration(5000).show();
                    }
                }
            }

            // The in-memory flag is set first, so the listener and checkCompletionOfChildren see
            // the new state before the database writes.
            task.setCompleted(cb.isChecked());

            if (onChangedCompletedListener != null) {
                onChangedCompletedListener.onChanged();
            }

            // Saves the new state for the task and its descendants. checkCompletionOfChildren then
            // mirrors it on the in-memory children and fills undoInfo with their earlier states.
            tasksHelper.changeCompletionTaskWithChildren(task.getId(), cb.isChecked());
            checkCompletionOfChildren(task, undoInfo);

            // Unchecking can make an already-complete parent incomplete, so the parent is
            // recomputed and the tree is refreshed at once.
            if (!task.isCompleted()) {
                tasksHelper.changeCompletionParentTask(task.getParentID());
                task.checkCompletionOfParent();
                adapter.refresh();
            } else {
                if (hideCompleted) {
                    // The task leaves taskList right away, but its tree node is removed by a
                    // Runnable posted to run 250 ms later on the current thread's looper.
                    taskList.remove(task);

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            treeStateManager.removeNodeRecursively(task);
                        }
                    }, 250);
                }

                // Completing a recurring task creates the next occurrence first. Then it sets this
                // task's recurrence type to 0 and saves it, so this task cannot spawn again. Undo
                // restores the type from UndoInfo.recurrenceType and deletes UndoInfo.nextTask.
                boolean hasNewRecurring = task.getRecurrence().getType() != 0;
                if (hasNewRecurring) {
                    undoInfo.nextTask = tasksHelper.createNextTaskFromSeries(task);
                    task.getRecurrence().setType(0);
                    tasksHelper.updateTask(task, true);
                }

                // Refreshes in place only when no new occurrence was created, the hide-completed
                // preference is off and the move-completed preference is not 0 (its default is
                // -1). Otherwise it broadcasts a content change and a sync request, so a stored
                // "0" always takes the broadcast path.
                if (!hasNewRecurring && !preferences.getBoolean("td_pref_key_hide_completed", false) &&
                        Long.parseLong(preferences.getString(context.getString(R.string.td_key_move_completed), "-1")) != 0L) {
                    adapter.refresh();
                } else {
                    context.sendBroadcast(new Intent("todotree_content_changed"));
                    context.sendBroadcast(new Intent("start_sync"));
                }
            }


            // Runs for both checking and unchecking.
            if (tasksHelper.existingTaskOrChildrenReminder(task.getId())) {
                sendReminderBroadcast();
            }
            updateWidgets();
        }

    };

    /**
     * Styles a row's subject for a checkbox change. The colors for checked rows differ from the
     * ones updateView uses for completed rows, so a row toggled in place keeps them until it is
     * bound again. An empty subject returns early and leaves the placeholder text set by
     * updateView.
     */
    private void styleSubject(ETask rootTask, boolean checked, TextView rowSubject) {
        if (!(rootTask.getSubject().length() > 0)) return;
        if (checked) {
            SpannableString spanString = new SpannableString(rootTask.getSubject());
            spanString.setSpan(new StrikethroughSpan(), 0, spanString.length(), 0);
            rowSubject.setText(spanString);
            if (ThemeManager.isDarkTheme()) {
                rowSubject.setTextColor(Color.parseColor("#00FF00"));
            } else {
                rowSubject.setTextColor(Color.parseColor("#FF0000"));
            }
        } else {
            rowSubject.setText(rootTask.getSubject());
            rowSubject.setTextColor(textColor);
        }
    }

    /**
     * The list arguments are stored by reference, so changes the adapter makes to taskList and sel
     * can be seen by the caller. A null showCheckBoxes keeps checkboxes shown.
     */
    public TreeViewAdapter(Activity context, TreeStateManager<ETask> treeStateManager, int numberOfLevels, Boolean showCheckBoxes, boolean enableDragDrop, boolean showListName, ArrayList<EList> treesList, long listId, List<ETask> taskList, List<ETask> sel, boolean hideCompleted) {
        super(context, treeStateManager, numberOfLevels);
        this.context = context;
        this.hideCompleted = hideCompleted;

        preferences = context.getSharedPreferences("todo_preference", Context.MODE_PRIVATE);
        tasksHelper = DBTasksHelper.getInstance(context);

        this.enableDrag = enableDragDrop;
        if (showCheckBoxes !=null) {
            showBoxes = showCheckBoxes;
        }

        SharedPreferences sp = context.getSharedPreferences("todo_preference", Context.MODE_PRIVATE);
        // Throws NumberFormatException if the stored value is not an integer.
        maxNotesLines = Integer.parseInt(sp.getString(context.getString(R.string.td_key_viewnotes), "1"));

        timeFormat = android.text.format.DateFormat.getTimeFormat(context);
        shortDayNames = context.getResources().getStringArray(R.array.td_dayOfWeekShort);
        dayNames = context.getResources().getStringArray(R.array.td_daynames);
        shortMonthNames = context.getResources().getStringArray(R.array.td_shortMonth);
        monthNames = context.getResources().getStringArray(R.array.td_monthnames);

        // Reads three theme attributes in array order; the fallbacks apply when the theme does not
        // define them. The TypedArray is recycled once the values are copied out.
        TypedArray a = this.context.getTheme().obtainStyledAttributes(new int[]{R.attr.epim_textColor, R.attr.emptyTextColor, R.attr.completedCheckBackground});
        textColor = a.getColor(0, Color.BLACK);
        emptyTextColor = a.getColor(1, Color.DKGRAY);
        completedCheckBackground = a.getDrawable(2);
        a.recycle();

        this.showListName = showListName;
        this.treesList = treesList;
        this.listId = listId;

        selectedItem = sel;

        this.taskList = taskList;

        contactRepository = DBContactsHelper.getInstance(context).getContactRepository();
        contactRefRepository = DBContactsHelper.getInstance(context).getContactRefRepository();
        attachmentRefRepository = DBEpimHelper.getInstance(context).getAttachmentRefRepository();
    }

    /**
     * Finds the task and its subject view through the same tag chain that onClick uses.
     */
    private void onCheckChanged(CompoundButton buttonView, boolean isChecked) {
        LinearLayout parentLinearLayout = (LinearLayout) buttonView.getTag();
        ETask rootTask = (ETask) parentLinearLayout.getTag();
        TextView rowSubject = parentLinearLayout.findViewById(R.id.name);
        styleSubject(rootTask, isChecked, rowSubject);
    }

    private void sendReminderBroadcast() {
        Intent intentRemind = new Intent(context, ReminderReceiver.class);
        intentRemind.putExtra("operation", "0");
        context.sendBroadcast(intentRemind);
    }

    private void updateWidgets() {
        WidgetsManager.updateToDoWidgets(context);
        WidgetsManager.updateCalendarWidgets(context);
    }

    @Override
    protected int calculateIndentation(TreeNodeInfo<ETask> nodeInfo) {
        // Returning 0 for every node removes all indentation when children are hidden.
        if (showChildren) {
            return super.calculateIndentation(nodeInfo);
        } else {
            return 0;
        }
    }

    /**
     * Walks the in-memory subtree depth first. Each child's snapshot is taken before the child is
     * set to the parent's completion state, and it is attached to the parent snapshot after its
     * own subtree is done. Only memory changes here; the database is written by
     * changeCompletionTaskWithChildren.
     */
    public void checkCompletionOfChildren(ETask task, UndoInfo parent) {
        if (task.getChildren() == null || task.getChildren().isEmpty())
            return;

        for (int i = 0; i < task.getChildren().size(); i++) {
            ETask child = task.getChildren().get(i);
            UndoInfo info = new UndoInfo(child);
            child.setCompleted(task.isCompleted());
            checkCompletionOfChildren(task.getChildren().get(i), info);
            parent.addChild(info);
        }
    }

    @Override
    public void decorateItem(View parentView, TreeNodeInfo<ETask> nodeInfo) {
        super.decorateItem(parentView, nodeInfo);
        View selectionView = parentView.findViewById(R.id.linear_selected);

        if (selectionView != null) {
            selectionView.setBackgroundColor(Color.TRANSPARENT);
            for (ETask aSelectedItem : selectedItem) {
                if (aSelectedItem.getId().equals(nodeInfo.getId().getId())) {
                    selectionView.setBackgroundColor(0x88888888);
                    break;
                }
            }
        }
    }

    @Override
    public long getItemId(int position) {
        // Uses the task id as the item id, so item ids follow tasks rather than positions.
        return getTreeId(position).getId();
    }

    public long getListId() {
        return listId;
    }

    @Override
    public View getNewChildView(final TreeNodeInfo<ETask> treeNodeInfo) {
        // Inflated with no parent; updateView then fills in every field.
        LinearLayout viewLayout
                = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.delitel, null);
        return updateView(viewLayout, treeNodeInfo);
    }

    @Override
    public List<ETask> getSelected() {
        return selectedItem;
    }

    public List<ETask> getTaskList() {
        return taskList;
    }

    @Override
    public void handleItemClick(View view, Object id){
        super.handleItemClick(view, id);
    }

    @Override
    public void onCollapsed(TreeNodeInfo<ETask> nodeInfo) {
        // Saves the collapsed state both on the task object and in the database, so the tree
        // reopens the same way.
        ETask task = nodeInfo.getId();
        task.setExpanded(false);
        tasksHelper.updateTaskExpanded(task.getId(), false);
    }

    @Override
    public void onExpanded(TreeNodeInfo<ETask> nodeInfo) {
        ETask task = nodeInfo.getId();
        task.setExpanded(true);
        tasksHelper.updateTaskExpanded(task.getId(), true);
    }

    /**
     * Removes the task from the flat list first. A task missing from the tree raises
     * NodeNotInTreeException, which is ignored, so only the list changes in that case.
     */
    public void removeTask(ETask item) {
        taskList.remove(item);

        try {
            treeStateManager.removeNodeRecursively(item);
        } catch (NodeNotInTreeException e) {
        }
    }

    @Override
    public void selectAll() {
        selectedItem.clear();
        selectedItem.addAll(taskList);

        for(ETask task : taskList){
            selectAllSubItem(task);
        }

        treeStateManager.refresh();
        if (selectionChangeListener != null) {
            selectionChangeListener.onSelectChange(selectedItem, taskList);
        }
    }

    /**
     * Recursively adds each child list of item, depth first, to selectedItem.
     */
    public void selectAllSubItem(ETask item){
        selectedItem.addAll(item.getChildren());
        for(ETask task : item.getChildren()){
            selectAllSubItem(task);
        }
    }

    @Override
    public void selectNone() {
        selectedItem.clear();
        treeStateManager.refresh();

        if (selectionChangeListener != null) {
            selectionChangeListener.onSelectChange(selectedItem, taskList);
        }
    }

    /**
     * Controls only the indentation computed in calculateIndentation.
     */
    public void setHaveChildren(boolean b) {
        showChildren = b;
    }

    public void setOnChangedCompleted(final OnChangedCompleted onChangedCompleted) {
        onChangedCompletedListener = onChangedCompleted;
    }

    public void setOnSelectionChangeListener(OnSelectionChangeListener selectionChangeListener) {
        this.selectionChangeListener = selectionChangeListener;
    }

    @Override
    public void setSelected(List<ETask> selected) {
        selectedItem = selected;

        if (selectionChangeListener != null) {
            selectionChangeListener.onSelectChange(selected, taskList);
        }
    }

    @Override
    public void swapElements(int indexOne, int indexTwo, int result, boolean oneIsChild) {
        ETask item1 = getTreeId(indexOne);
        ETask item2 = getTreeId(indexTwo);
        ETask parent1 =  item1.getParent();
        ETask parent2 =  item2.getParent();

        // The original indexes are kept before any change because moveTask needs the old
        // positions.
        int pos1 = item1.getIndex();
        int pos2 = item2.getIndex();

        item1.setIndex(item2.getIndex());

        if(oneIsChild) {
            item1.setParentID(item2.getId());
            setHaveChildren(true);
            parent2 = item2;
        }else{
            if(result == 0){
                // Example: same parent, collapsed item2 at index 5, result 0. item1 takes index 5
                // and item2 moves to 4, and the check below then gives item1 item2's parent id.
                item2.setIndex(item2.getIndex() - 1);
            }else{
                item2.setIndex(item2.getIndex() + 1);
            }

            if(result == 0 && treeStateManager.getNodeInfo(item2).isExpanded()) {
                item1.setParentID(item2.getId());
                parent2 = item2;
            }
        }

        // Compares parent ids before the reassignment below. A drag across levels therefore moves
        // item1 from parent1's child list to parent2's before item1 takes item2's parent id.
        if (item1.getParentID() != item2.getParentID()) {
            if (parent1 != null) {
                parent1.getChildren().remove(item1);
            }
            if (parent2 != null) {
                parent2.getChildren().add(item1);
                item1.setParent(parent2);
            }
        }

        if (!oneIsChild && (result == 1 || !treeStateManager.getNodeInfo(item2).isExpanded())) {
            item1.setParentID(item2.getParentID());
        }

        // Saves item1's move, using its old and new positions and its final parent, and then
        // item2's adjusted position.
        tasksHelper.moveTask(item1.getId(), pos1, pos2, item1.getParentID());
        tasksHelper.updateTaskPosition(item2.getId(), item2.getIndex(), item2.getParentID());
        super.swapElements(indexOne, indexTwo, result, oneIsChild);
    }

    /**
     * Restores the subtree bottom up: children whose ids match a snapshot first, then the task
     * itself, saving each one. Recurrence and parent completion are not touched here.
     */
    public void undoTaskCompletion(ETask task, UndoInfo info){
        for(UndoInfo child : info.children){
            List<ETask> allChild = task.getChildren();
            for(ETask childTask : allChild){
                if(child.taskId == childTask.getId()){
                    undoTaskCompletion(childTask, child);
                }
            }
        }
        task.setCompleted(info.completed);
        tasksHelper.updateTask(task, false);
    }

    @Override
    public LinearLayout updateView(final View view, final TreeNodeInfo<ETask> nodeInfo) {
        LinearLayout viewLayout = (LinearLayout) view;

        final CheckBox checkbox = viewLayout.findViewById(R.id.checkbox);
        final ImageView drag = viewLayout.findViewById(R.id.drag);

        // Posted so that it runs after layout, when getHitRect returns real bounds. Each parent
        // keeps only one TouchDelegate, so only the checkbox gets the larger area.
        viewLayout.post(new Runnable() {
            public void run() {
                Rect delegateArea = new Rect();
                CheckBox delegate = checkbox;
                delegate.getHitRect(delegateArea);
                delegateArea.top -= TOUCH_PADDING;
                delegateArea.bottom += TOUCH_PADDING;
                delegateArea.right += TOUCH_PADDING;
                TouchDelegate expandedArea = new TouchDelegate(delegateArea, delegate);
                if (View.class.isInstance(delegate.getParent())) {
                    ((View) delegate.getParent()).setTouchDelegate(expandedArea);
                }
            }
        });

        ETask rootTask = nodeInfo.getId();
        // These tags are what onClick and onCheckChanged use to find the row and its task.
        checkbox.setTag(viewLayout);
        viewLayout.setTag(rootTask);

        if (showBoxes) {
            checkbox.setVisibility(View.VISIBLE);
            // A distinct background marks an incomplete task that has at least one completed
            // child.
            if (!rootTask.isCompleted() && rootTask.hasCompletedChildren()) {
                checkbox.setBackground(completedCheckBackground);
            } else {
                checkbox.setBackground(null);
            }
            // On a reused row the shared listener is still attached and may fire here with the new
            // task's tag. The subject styling further down overwrites whatever it applies.
            checkbox.setChecked(rootTask.isCompleted());
            checkbox.setOnCheckedChangeListener(checkedChangeListener);
            checkbox.setOnClickListener(clickListener);

        } else {
            checkbox.setVisibility(View.GONE);
        }


        if (enableDrag) {
            drag.setVisibility(View.VISIBLE);
        } else {
            drag.setVisibility(View.GONE);

        }

        TextView rowSubject = viewLayout.findViewById(R.id.name);
        if (rootTask.getSubject().length() > 0) {
            if (rootTask.isCompleted()) {
                SpannableString spanString = new SpannableString(rootTask.getSubject());
                spanString.setSpan(new StrikethroughSpan(), 0, spanString.length(), 0);
                rowSubject.setText(spanString);
                if (ThemeManager.isDarkTheme()) {
                    rowSubject.setTextColor(Color.parseColor("#D4D4D4"));
                } else {
                    rowSubject.setTextColor(Color.parseColor("#888888"));
                }
            } else {
                rowSubject.setText(rootTask.getSubject());
                rowSubject.setTextColor(textColor);
                // A task is overdue once now is at or past the due time plus one minute, or for
                // date-only tasks the due day plus one day. For example, date-only due on the 10th
                // at midnight turns overdue at midnight on the 11th.
                if (rootTask.getDueTime() != null) {
                    // Cloned so that adding the grace period does not change the task's own
                    // calendar.
                    GregorianCalendar dueDate = (GregorianCalendar) rootTask.getDueTime().clone();
                    if (rootTask.isEnabledDueTime()) {
                        dueDate.add(GregorianCalendar.MINUTE, 1);
                    } else {
                        dueDate.add(GregorianCalendar.DAY_OF_YEAR, 1);
                    }
                    // overdue
                    if (!dueDate.getTime().after(new Date())) {
                        rowSubject.setTextColor(context.getResources().getColor(R.color.td_complete_back));
                    }
                }
            }
        } else {
            rowSubject.setText(context.getText(R.string.td_notitle));

            rowSubject.setTextColor(emptyTextColor);
        }

        ImageView priority = viewLayout.findViewById(R.id.priority);
        // MEDIUM priority shows no icon; the other four priorities each have their own drawable.
        if (rootTask.getPriority() == Priority.MEDIUM) {
            priority.setVisibility(View.GONE);
        } else {
            priority.setVisibility(View.VISIBLE);
            if (rootTask.getPriority() == Priority.HIGH) {
                priority.setImageResource(R.drawable.prior_high_3);
            } else if (rootTask.getPriority() == Priority.LOW) {
                priority.setImageResource(R.drawable.prior_low_3);
            } else if (rootTask.getPriority() == Priority.LOWEST) {
                priority.setImageResource(R.drawable.prior_lowest_3);
            } else if (rootTask.getPriority() == Priority.HIGHEST) {
                priority.setImageResource(R.drawable.prior_highest_3);
            }
        }

        ImageView reminderImage = viewLayout.findViewById(R.id.image_reminder);
        // The icon is shown when the task has any time or place reminder, and always hidden once
        // the task is complete.
        reminderImage.setVisibility(rootTask.getRemindersTime().size() + rootTask.getPlaceReminder().size() > 0 ? View.VISIBLE : View.GONE);
        if (rootTask.isCompleted()) {
            reminderImage.setVisibility(View.GONE);
        }

        ImageView attachmentImage = viewLayout.findViewById(R.id.image_attach);
        // Runs a repository query each time a row is bound.
        List<AttachmentRef> attachmentRefs = attachmentRefRepository.get(new AttachmentRefByObjectGlobalId(rootTask.getGlobalId()));
        if (attachmentRefs.size() == 0) {
            attachmentImage.setVisibility(View.GONE);
        } else {
            attachmentImage.setVisibility(View.VISIBLE);
        }

        ImageView recurrenceImage = viewLayout.findViewById(R.id.image_recur);
        recurrenceImage.setVisibility(rootTask.getRecurrence() != null && rootTask.getRecurrence().getType() != 0 ? View.VISIBLE : View.GONE);

        // Today, tomorrow and yesterday are computed from the current time so that relative labels
        // can be chosen.
        GregorianCalendar todayDate = new GregorianCalendar();
        GregorianCalendar tomorrowDate = new GregorianCalendar();
        GregorianCalendar yesterdayDate = new GregorianCalendar();
        tomorrowDate.add(GregorianCalendar.DAY_OF_YEAR, 1);
        yesterdayDate.add(GregorianCalendar.DAY_OF_YEAR, -1);

        // True only when both dates exist and fall on the same day. In that case the due date
        // label is dropped and only the due time can follow the start label.
        boolean sameDays = false;
        if(rootTask.getStartTime() != null && rootTask.getDueTime() != null) {
            sameDays = ETask.isOneday(rootTask.getStartTime(), rootTask.getDueTime());
        }
        // If either date is outside the current year, the year is added to both labels.
        boolean sameYears = true;
        if((rootTask.getStartTime() != null && rootTask.getStartYear() != todayDate.get(GregorianCalendar.YEAR)) ||
                (rootTask.getDueTime() != null && rootTask.getDueYear() != todayDate.get(GregorianCalendar.YEAR))){
            sameYears = false;
        }

        String[] monthNamesTemp;
        String[] dayNamesTemp;

        // full names when a time is set on different days, short names otherwise
        if (!sameDays && (rootTask.isEnabledStartTime() || rootTask.isEnabledDueTime())){
            monthNamesTemp = monthNames;
            dayNamesTemp = dayNames;
        }else{
            monthNamesTemp = shortMonthNames;
            dayNamesTemp = shortDayNames;
        }

        String startDate = null;
        if (rootTask.getStartTime() != null) {
            if (ETask.isOneday(rootTask.getStartTime(), todayDate)){
                startDate = context.getString(R.string.today);
            }else if (ETask.isOneday(rootTask.getStartTime(), tomorrowDate)) {
                startDate = context.getString(R.string.tomorrow);
            } else if (ETask.isOneday(rootTask.getStartTime(), yesterdayDate)) {
                startDate = context.getString(R.string.yesterday);
            } else {
                // Day-of-week values are treated as 1-based and months as 0-based, so the name
                // arrays must be ordered to match those indexes.
                startDate = dayNamesTemp[rootTask.getStartDayOfWeek() - 1] +
                        ", " + monthNamesTemp[rootTask.getStartMonth()] + " " + rootTask.getStartDate();
                if (!sameYears){
                  startDate += ", " + rootTask.getStartYear();
                }
            }
        }

        if (startDate != null && rootTask.isEnabledStartTime()) {
            startDate += " " + timeFormat.format(rootTask.getStartTime().getTime());
        }
        String endDate = null;
        // When start and due fall on the same day, only the start label carries the date.
        if (rootTask.getDueTime() != null && !sameDays) {
            if (ETask.isOneday(rootTask.getDueTime(), todayDate)){
                endDate = context.getString(R.string.today);
            }else if (ETask.isOneday(rootTask.getDueTime(), tomorrowDate)) {
                endDate = context.getString(R.string.tomorrow);
            } else if (ETask.isOneday(rootTask.getDueTime(), yesterdayDate)) {
                endDate = context.getString(R.string.yesterday);
            } else {
                endDate = dayNamesTemp[rootTask.getDueDayOfWeek() - 1] + ", " +
                        monthNamesTemp[rootTask.getDueMonth()] + " " + rootTask.getDueDate();
                if (!sameYears) {
                    endDate += ", " + rootTask.getDueYear();
                }
            }
        }

        if (rootTask.isEnabledDueTime() && rootTask.getDueTime() != null) {
            // Appends the due time after any due date label. For example, due tomorrow at 17:00
            // gives "Tomorrow, 17:00"; on the same day as the start, endDate is null and only
            // "17:00" remains.
            endDate = ((endDate != null)?endDate + ", ":"") + timeFormat.format(rootTask.getDueTime().getTime());
        }

        // Example: start today 09:00 and due the same day 17:00 give "Today 09:00 — 17:00". With
        // only a start or only an end, the label is wrapped by the start or end format string.
        if (startDate != null) {
            //start date chosen
            if (endDate != null) {
                //start date chosen, end date chosen
                startDate = String.format("%s — %s", startDate, endDate);
            } else {
                //start date chosen, end date not chosen
                if (!sameDays) {
                    // With a same-day date and no due time, the start label is shown on its own
                    // without the start format.
                    startDate = String.format(context.getString(R.string.start), startDate);
                }
            }
        } else {
            //start date not chosen
            if (endDate != null) {
                //start date not chosen, end date chosen
                startDate = String.format(context.getString(R.string.end), endDate);
            } else {
                //neither start date nor end date chosen
                startDate = "";
            }
        }


        TextView rowStartTime = viewLayout.findViewById(R.id.datetimefrom);
        // An empty label hides the date line entirely.
        rowStartTime.setVisibility(startDate.length() > 0 ? View.VISIBLE : View.GONE);
        if (startDate.length() > 0) {
            rowStartTime.setText(startDate);
        }

        HtmlTextView notes = viewLayout.findViewById(R.id.notes);
        // maxNotesLines of 0 hides the notes even when they have content.
        notes.setMaxLines(maxNotesLines);
        if (rootTask.getNotes() != null && rootTask.getNotes().length() > 0 && maxNotesLines > 0) {
            if (notes.getVisibility() != View.VISIBLE) {
                notes.setVisibility(View.VISIBLE);
            }
            notes.setHtml(rootTask.getNotes());
            notes.setMovementMethod(null);
        } else {
            if (notes.getVisibility() != View.GONE) {
                notes.setVisibility(View.GONE);
            }
        }

        ImageView colorMark = viewLayout.findViewById(R.id.image_color);
        // Tasks without a category get a transparent mark, which clears any color left from a
        // previous binding.
        colorMark.setBackgroundColor(rootTask.getCategory() != null ? rootTask.getCategory().getColor() : Color.TRANSPARENT);

        TextView location = viewLayout.findViewById(R.id.text_location);
        View locationIcon = viewLayout.findViewById(R.id.image_location);

        if (rootTask.getLocation().length() == 0) {
            location.setVisibility(View.GONE);
            locationIcon.setVisibility(View.GONE);
        } else {
            location.setVisibility(View.VISIBLE);
            locationIcon.setVisibility(View.VISIBLE);
            location.setText(rootTask.getLocation());
        }

        TextView listName = viewLayout.findViewById(R.id.list_name);
        if (showListName) {
            listName.setVisibility(View.VISIBLE);
            // The loop variable named taskList shadows the field of that name; here it refers to
            // an EList. The first list whose id matches the task's list id supplies the title.
            for (EList taskList : treesList) {
                if (taskList.getId() == rootTask.getListID()) {
                    listName.setText(taskList.getTitle());
                    break;
                }
            }
        } else {
            listName.setVisibility(View.GONE);
        }

        TextView contactsText = viewLayout.findViewById(R.id.text_contacts);
        View contactsIcon = viewLayout.findViewById(R.id.image_contacts);

        List<Contact> contacts;
        // Looks up the task's contact references first, then loads all the linked contacts in one
        // query over a comma-separated id list.
        List<ContactRef> contactRefs = contactRefRepository.get(new ContactRefByTaskId(rootTask.getId()));

        if (contactRefs.size() > 0) {
            List<Long> ids = new ArrayList<>();
            for (ContactRef contactRef : contactRefs) {
                ids.add(contactRef.getContactId());
            }
            contacts = contactRepository.get(new ContactByIdList(SQLiteRepository.getCommaSeparatedIdList(ids)));
        } else {
            contacts = new ArrayList<>();
        }

        if (contacts.size() > 0) {
            contactsIcon.setVisibility(View.VISIBLE);
            StringBuilder namesString = new StringBuilder();

            // Joins the contact names with ", " and puts no separator after the last one.
            for (int i = 0; i < contacts.size(); i++) {
                namesString.append(contacts.get(i).getMainText());
                if (i < contacts.size() - 1) {
                    namesString.append(", ");
                }
            }
            contactsText.setText(namesString.toString());
        } else {
            contactsIcon.setVisibility(View.GONE);
            contactsText.setText("");
        }

        return viewLayout;
    }


    /**
     * Counts every node in the given forest and its descendants, minus those whose id appears in
     * excluding. The descendants of an excluded node are still counted. With an empty or childless
     * subtree the result is 0.
     */
    int countSubtreeExcluding(List<ETask> subtree, List<ETask> excluding) {
        int counter = 0;
        for(ETask treeNode : subtree){
            counter++;
            for(ETask task : excluding){
                if(task.getId().equals(treeNode.getId())){
                    counter--;
                    break;
                }
            }
            counter += countSubtreeExcluding(treeNode.getChildren(), excluding);
        }
        return counter;
    }

    /**
     * Called after a checkbox click sets the in-memory completion flag and before the change is
     * written to the database.
     */
    public interface OnChangedCompleted {
        void onChanged();
    }
}
