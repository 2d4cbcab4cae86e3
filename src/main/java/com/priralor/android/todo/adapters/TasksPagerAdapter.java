package com.priralor.android.todo.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.priralor.android.epim_lib.adapters.RecyclingPagerAdapter;
import com.priralor.android.epim_lib.treeview.InMemoryTreeStateManager;
import com.priralor.android.epim_lib.treeview.TreeViewList;
import com.priralor.android.essentialpim.EPIMApplication;
import com.priralor.android.essentialpim.OnSelectionChangeListener;
import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.managers.WidgetsManager;
import com.priralor.android.todo.activities.PreviewTaskActivity;
import com.priralor.android.todo.activities.ToDoMainActivity;
import com.priralor.android.todo.database.DBTasksHelper;
import com.priralor.android.todo.fragments.ToDoPreferenceFragment;
import com.priralor.android.todo.models.EList;
import com.priralor.android.todo.models.ETask;

import java.util.ArrayList;
import java.util.List;

public class TasksPagerAdapter extends RecyclingPagerAdapter {

    private ToDoMainActivity activity;
    private DBTasksHelper dbHelper;
    private int viewType;
    private ArrayList<EList> treeLists;
    private LayoutInflater inflater;
    /**
     * Selected tasks, keyed by page position. The entry for a position is handed to each new
     * TreeViewAdapter and is then replaced by what that adapter reports as selected.
     */
    private SparseArray<List<ETask>> selectedTaskLists;
    /**
     * TreeViewAdapter last built for each page position. A position with no entry has not been
     * bound yet, so getTask and getSelectedTask return empty lists for it.
     */
    public SparseArray<TreeViewAdapter> treeViewAdapters;

    /**
     * Sorted tasks keyed by the list id cast to int, filled lazily in getView. Outside tree view
     * every page uses key -1, so all pages share one list.
     */
    private SparseArray<ArrayList<ETask>> sortedTasksMap;

    private boolean hideCompleted;
    private int orderBy;

    private OnSelectionChangeListener selectionListener;
    private TreeViewAdapter.OnChangedCompleted changedListener;

    /**
     * The preference defaults here (order 1, completed tasks shown) must match those in
     * notifyDataSetChanged, which rereads the same keys.
     */
    public TasksPagerAdapter(ToDoMainActivity activity, int type) {
        this.activity = activity;
        inflater = LayoutInflater.from(activity);
        dbHelper = DBTasksHelper.getInstance(activity);
        treeLists = dbHelper.getAllLists();
        sortedTasksMap = new SparseArray<>();
        SharedPreferences settings = activity.getSharedPreferences("todo_preference", Context.MODE_PRIVATE);
        orderBy = settings.getInt("td_pref_key_order_by", 1);
        hideCompleted = settings.getBoolean("td_pref_key_hide_completed", false);
        viewType = type;
        treeViewAdapters = new SparseArray<>();
        selectedTaskLists  = new SparseArray<>();
    }

    /**
     * Looks up the page's tree and empty-state views once for each inflated page, and registers
     * the text view as the tree's empty view.
     */
    private static class ViewHolder {
        final TreeViewList treeView;
        final TextView emptyView;

        public ViewHolder(View view) {
            treeView = view.findViewById(R.id.tasks_list);
            emptyView = view.findViewById(android.R.id.empty);
            treeView.setEmptyView(emptyView);
        }
    }

    @Override
    public int getCount() {
        return treeLists.size();
    }

    /**
     * Matches an EList by id rather than by reference, so a list reloaded from the database still
     * maps to its current index. Anything else, including a list no longer present, gives
     * POSITION_NONE.
     */
    @Override
    public int getItemPosition(Object object) {
        if (object != null && object instanceof EList) {
            for (int i = 0; i < treeLists.size(); i++) {
                if (treeLists.get(i).getId().equals(((EList)object).getId())) {
                    return i;
                }
            }
        }
        return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return treeLists.get(position).getTitle();
    }

    /**
     * Adds a task and then, depth first, all its descendants, so each parent is already in the
     * manager when its children are added under it. A null task is ignored. When the parent is not
     * expanded, its direct children are collapsed after each insert.
     */
    private void addTaskNodes(InMemoryTreeStateManager<ETask> manager, ETask task) {
        if (task == null) {
            return;
        }

        manager.addAfterChild(task.getParent(), task, null);
        if (task.getParent() != null && !task.getParent().getExpanded()) {
            manager.collapseDirectChildren(task.getParent());
        }

        if (task.getChildren() != null && !task.getChildren().isEmpty()) {
            for (int i = 0; i < task.getChildren().size(); i++) {
                addTaskNodes(manager, task.getChildren().get(i));
            }
        }
    }

    /**
     * With no activity, nothing is reloaded and only the base notification is sent. Otherwise the
     * new empty cache makes the next getView of each page query the database again.
     */
    @Override
    public void notifyDataSetChanged() {
        if (activity != null) {
            SharedPreferences settings = activity.getSharedPreferences("todo_preference", Context.MODE_PRIVATE);
            orderBy = settings.getInt("td_pref_key_order_by", 1);
            hideCompleted = settings.getBoolean("td_pref_key_hide_completed", false);

            treeLists = dbHelper.getAllLists();
            sortedTasksMap = new SparseArray<>();
        }
        super.notifyDataSetChanged();
    }

    /**
     * Replaces the map instead of clearing it, so only pages bound after this call start from an
     * empty selection.
     */
    public void clearSelectedTaskList() {
        selectedTaskLists = new SparseArray<>();
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup container) {
        final View view;
        final ViewHolder holder;

        // The refresh listener is set only on a fresh inflation and a reused view keeps its own.
        // The enabled state is checked on every bind, because the cloud and Google login state can
        // change between binds.
        if (convertView == null) {
            view = inflater.inflate(R.layout.page_tasks_list, container, false);
            final SwipeRefreshLayout swipeRefreshLayout = view.findViewById(R.id.swiperefresh);
            swipeRefreshLayout.setEnabled(EPIMApplication.isLoggedCloud(view.getContext()) || EPIMApplication.isLoggedGoogle(view.getContext()));
            swipeRefreshLayout.setOnRefreshListener(() -> refreshAndBroadcast(swipeRefreshLayout));
            holder = new ViewHolder(view);
            view.setTag(holder);
        }
        else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
            SwipeRefreshLayout swipeRefreshLayout = view.findViewById(R.id.swiperefresh);
            swipeRefreshLayout.setEnabled(EPIMApplication.isLoggedCloud(view.getContext()) || EPIMApplication.isLoggedGoogle(view.getContext()));
        }

        // Only tree view keys the cache by the page's list id; the other view types use -1 for
        // every page.
        long listId = -1;
        if (viewType == ToDoPreferenceFragment.TREE_VIEW){
            listId = treeLists.get(position).getId();
        }

        // A page whose tasks are already cached is rebuilt from the cache without a database
        // query.
        if (sortedTasksMap.indexOfKey((int)listId) < 0) {
            sortedTasksMap.put((int)listId, ETask.SortedTasksList.initSortedTasksList(dbHelper, listId, orderBy, hideCompleted, true, activity));
        }

        // A fresh tree manager is built on every bind, so each collapsed branch comes from its
        // task's getExpanded flag rather than from the previous tree.
        InMemoryTreeStateManager<ETask> manager = new InMemoryTreeStateManager<>();
        ETask.SortedTasksList tasks = (ETask.SortedTasksList) sortedTasksMap.get((int)listId);
        for (int i = 0; i < tasks.size(); i++) {
            addTaskNodes(manager, tasks.get(i));
        }
        TreeViewAdapter adapter = new TreeViewAdapter(activity,
                manager, 1, true, orderBy == ToDoPreferenceFragment.SORT_MANUALLY, viewType == ToDoPreferenceFragment.CONSOLIDATED_VIEW,
                treeLists, listId, sortedTasksMap.get((int)listId), selectedTaskLists.get(position, new ArrayList<>()), hideCompleted);
        adapter.setOnChangedCompleted(new TreeViewAdapter.OnChangedCompleted() {
            @Override
            public void onChanged() {
                if (changedListener != null){
                    changedListener.onChanged();
                }
            }
        });

        // Keeps the scroll position only when this position already had an adapter, reading it
        // from the holder's tree before the new adapter is set. A first bind scrolls to the top.
        int scrollPosition = 0;
        if (treeViewAdapters.get(position) != null) {
            scrollPosition = holder.treeView.getFirstVisiblePosition();
        }
        treeViewAdapters.put(position, adapter);
        adapter.setOnSelectionChangeListener(selectionListener);
        adapter.setHaveChildren(tasks.containsChildren());
        selectedTaskLists.put(position, adapter.getSelected());
        holder.treeView.setAdapter(adapter);
        holder.treeView.smoothScrollToPosition(scrollPosition);

        // A tap opens the task preview only when nothing is selected. While a selection exists, a
        // tap toggles the task the same way a long press does.
        holder.treeView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TreeViewAdapter adapter = (TreeViewAdapter) parent.getAdapter();
                if (adapter.selectedItem.size() == 0) {
                    final ETask task = (ETask) view.getTag();
                    openTaskPreview(task);
                } else {
                    itemLongClickListener.onItemLongClick(parent, view, position, id);
                }
            }
        });

        // Both drag callbacks disable pull-to-refresh. On drop, the to-do widgets are also updated
        // and a sync broadcast is sent.
        holder.treeView.setSwapListener(new TreeViewList.OnSwapListener() {

            @Override
            public void onSwapEnd() {
                WidgetsManager.updateToDoWidgets(activity);
                activity.sendBroadcast(new Intent("start_sync"));
                SwipeRefreshLayout swipeRefreshLayout = view.findViewById(R.id.swiperefresh);
                if (swipeRefreshLayout != null) {
                    swipeRefreshLayout.setEnabled(false);
                }
            }

            @Override
            public void onSwapStart() {
                SwipeRefreshLayout swipeRefreshLayout = view.findViewById(R.id.swiperefresh);
                if (swipeRefreshLayout != null) {
                    swipeRefreshLayout.setEnabled(false);
                }
            }
        });

        holder.treeView.setOnItemLongClickListener(itemLongClickListener);

        return view;
    }

    /**
     * Asks receivers to reload the tree and to sync, then hides the spinner at once without
     * waiting for either.
     */
    private void refreshAndBroadcast(SwipeRefreshLayout swipeRefreshLayout){
        activity.sendBroadcast(new Intent("todotree_content_changed"));
        activity.sendBroadcast(new Intent("start_sync"));
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Passes the task as an extra and starts the preview for a result, which arrives in the
     * activity under request code 18.
     */
    private void openTaskPreview(ETask task) {
        Intent intent = new Intent(activity, PreviewTaskActivity.class);
        intent.putExtra("task_object", task);
        activity.startActivityForResult(intent, 18);
    }

    /**
     * Toggles the pressed task in its adapter's selection, matching by id. A selected task is
     * removed and its highlight cleared; any other task is added and given a translucent grey
     * background. The listener then gets the new selection plus the cached sorted tasks of the
     * adapter's list. Returning true consumes the press, so no tap follows it.
     */
    private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            TreeViewAdapter adapter = (TreeViewAdapter) parent.getAdapter();
            ETask task = (ETask) view.getTag();

            long listId = adapter.getListId();
            View viewFolded = view.findViewById(R.id.view_folded);

            boolean select = true;
            for (int i = 0; i < adapter.selectedItem.size(); i++){
                if (adapter.selectedItem.get(i).getId().equals(task.getId())){
                    select = false;
                    adapter.selectedItem.remove(i);
                    viewFolded.setBackgroundColor(Color.TRANSPARENT);
                    break;
                }
            }
            if (select){
                adapter.selectedItem.add(task);
                viewFolded.setBackgroundColor(0x88888888);
            }
            if (selectionListener != null) {
                selectionListener.onSelectChange(adapter.selectedItem, sortedTasksMap.get((int)listId));
            }
            return true;
        }
    };

    /**
     * Detaches the long-press listener before the page goes to the recycler; getView sets it again
     * when the view is reused.
     */
    @Override
    public void recycleView(View view) {
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.treeView.setOnItemLongClickListener(null);
        super.recycleView(view);
    }

    public List<ETask> getTask(int position) {
        if (treeViewAdapters.get(position) != null) {
            return treeViewAdapters.get(position).getTaskList();
        }
        return new ArrayList<>();
    }

    public List<ETask> getSelectedTask(int position) {
        if (treeViewAdapters.get(position) != null) {
            return treeViewAdapters.get(position).getSelected();
        }
        return new ArrayList<>();
    }

    /**
     * Uses the base notification, so the settings and the cached tasks are not reloaded.
     */
    public void removeTree(int position) {
        treeLists.remove(position);
        super.notifyDataSetChanged();
    }

    public ArrayList<EList> getTreesList() {
        return treeLists;
    }

    public SparseArray<ArrayList<ETask>> getTasksSparseArray() {
        return sortedTasksMap;
    }

    /**
     * Returns null past the last list. When nothing is cached under the list's id, as in a
     * non-tree view where every page uses key -1, the shared -1 entry is returned, which may
     * itself be null.
     */
    public ETask.SortedTasksList getSortedTasksList(int position) {
        long listId;
        if (treeLists.size() <= position) {
            return null;
        }
        listId = treeLists.get(position).getId();
        if (sortedTasksMap.get((int)listId) == null) {
            return (ETask.SortedTasksList) sortedTasksMap.get(-1);
        }
        return (ETask.SortedTasksList) sortedTasksMap.get((int)listId);
    }

    /**
     * A null activity is stored without a refresh, and notifyDataSetChanged skips reloading until
     * an activity is set again.
     */
    public void setActivity(ToDoMainActivity activity) {
        this.activity = activity;
        if (activity != null) {
            super.notifyDataSetChanged();
        }
    }

    /**
     * Stored for adapters built later and pushed to every adapter already built.
     */
    public void setOnSelectionChangeListener(OnSelectionChangeListener listener){
        selectionListener = listener;
        for (int i = 0; i < treeViewAdapters.size(); i++) {
            treeViewAdapters.valueAt(i).setOnSelectionChangeListener(listener);
        }
    }

    public void setOnChangedCompleted(TreeViewAdapter.OnChangedCompleted listener){
        changedListener = listener;
    }

    /**
     * A new view type changes the cache keys, so the full reload in notifyDataSetChanged runs;
     * passing the current type does nothing.
     */
    public void setViewType(int type) {
        if (viewType != type) {
            viewType = type;
            notifyDataSetChanged();
        }
    }

}
