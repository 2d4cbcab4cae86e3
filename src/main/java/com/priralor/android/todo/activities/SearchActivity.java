package com.priralor.android.todo.activities;

import android.app.SearchManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.activities.EpimActivity;
import com.priralor.android.essentialpim.managers.ThemeManager;
import com.priralor.android.essentialpim.managers.WidgetsManager;
import com.priralor.android.todo.adapters.SearchListAdapter;
import com.priralor.android.todo.database.DBTasksHelper;
import com.priralor.android.todo.fragments.ToDoPreferenceFragment;
import com.priralor.android.todo.models.ETask;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the tasks that match the query of an ACTION_SEARCH intent, in the fields the search
 * options of the to-do screen select. A row opens the task's preview; its check box completes it.
 */
public class SearchActivity extends EpimActivity {
    private static final int REQUEST_PREVIEW_TASK = 18;

    private DBTasksHelper tasksHelper;
    private String query;
    private final List<ETask> tasks = new ArrayList<>();
    private SearchListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(ThemeManager.getThemeRes());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.td_search);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        tasksHelper = DBTasksHelper.getInstance(this);
        Intent intent = getIntent();
        query = Intent.ACTION_SEARCH.equals(intent.getAction()) ? intent.getStringExtra(SearchManager.QUERY) : null;
        if (query == null) {
            query = "";
        }
        setTitle(query);

        ListView listView = findViewById(R.id.td_search_list);
        listView.setEmptyView(findViewById(R.id.td_search_empty));
        adapter = new SearchListAdapter(this, this::onCompletedChanged, tasks, new ArrayList<>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> openPreview(tasks.get(position)));
        search();
    }

    private void search() {
        SharedPreferences prefs = getSharedPreferences(ToDoPreferenceFragment.PREF_FILE_NAME, MODE_PRIVATE);
        tasks.clear();
        if (query.trim().length() > 0) {
            tasks.addAll(tasksHelper.searchTasks(query,
                    prefs.getInt(ToDoPreferenceFragment.ORDER_BY, ToDoPreferenceFragment.SORT_BY_TITLE_ASC),
                    prefs.getBoolean(ToDoPreferenceFragment.HIDE_COMPLETED, false),
                    prefs.getBoolean(ToDoPreferenceFragment.SEARCH_BY_TITLE, true),
                    prefs.getBoolean(ToDoPreferenceFragment.SEARCH_BY_NOTE, true),
                    prefs.getBoolean(ToDoPreferenceFragment.SEARCH_BY_LOCATION, true),
                    prefs.getBoolean(ToDoPreferenceFragment.SEARCH_BY_CONTACT, true),
                    prefs.getBoolean(ToDoPreferenceFragment.SEARCH_BY_TAG, true),
                    prefs.getBoolean(ToDoPreferenceFragment.SEARCH_BY_CUSTOM, true)));
        }
        adapter.notifyDataSetChanged();
    }

    private void openPreview(ETask task) {
        Intent intent = new Intent(this, PreviewTaskActivity.class);
        intent.putExtra(PreviewTaskActivity.TASK_ID, task.getId());
        startActivityForResult(intent, REQUEST_PREVIEW_TASK);
    }

    private void onCompletedChanged(CompoundButton button, boolean isChecked) {
        ETask task = (ETask) button.getTag();
        if (task == null || task.isCompleted() == isChecked) {
            return;
        }
        task.setCompleted(isChecked);
        // As in the task tree: completing a recurring task creates its next occurrence, and the
        // completed one stops recurring.
        if (isChecked && task.getRecurrence().getType() != 0) {
            tasksHelper.createNextTaskFromSeries(task);
            task.getRecurrence().setType(0);
            tasksHelper.updateTask(task, true);
        } else {
            tasksHelper.updateTask(task, false);
        }
        sendBroadcast(new Intent("todotree_content_changed"));
        WidgetsManager.updateToDoWidgets(getApplicationContext());
        button.post(this::search);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PREVIEW_TASK && resultCode == RESULT_OK) {
            search();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
