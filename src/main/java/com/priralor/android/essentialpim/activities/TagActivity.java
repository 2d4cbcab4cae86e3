/*
 * Shows every stored tag in a list sorted by value without regard to case, and lets the user add,
 * rename and delete tags, select several at once, or open a tag search from a row. The two tag
 * lists, the changed flag and the pending-reload flag move to the next instance through
 * RetainedState after a configuration change. A content-changed broadcast with no extras reloads
 * the list at once; one with extras defers the reload to the next onResume. Renames and deletes
 * are recorded once each in two static lists and set changed, which makes finish report RESULT_OK.
 * Adapter callbacks are attached in onResume and detached in onPause, so they reach the activity
 * only while it is in the foreground.
 */
package com.priralor.android.essentialpim.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.priralor.android.epim_lib.dialogs.DeleteDialog;
import com.priralor.android.essentialpim.OnSelectionChangeListener;
import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.adapters.TagListAdapter;
import com.priralor.android.essentialpim.database.DBEpimHelper;
import com.priralor.android.essentialpim.database.repository.TagRepository;
import com.priralor.android.essentialpim.managers.ThemeManager;
import com.priralor.android.essentialpim.models.Tag;
import com.priralor.android.essentialpim.specifications.TagByValue;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class TagActivity extends EpimActivity
        implements View.OnClickListener, View.OnLongClickListener, OnSelectionChangeListener<Tag>,
        TagListAdapter.OnMenuItemClickListener {
    /**
     * Request code used when a tapped row opens the tag search screen.
     */
    private static final int REQUEST_TAG_SEARCH = 102;

    public static final int TAG_ACTIVITY = 1099;
    public static final String ACTION_CONTENT_CHANGED = "tags_content_changed";

    /**
     * These lists are static, so they outlive any one instance of the activity and can be read by
     * other classes. reloadData empties both, which drops everything recorded so far.
     */
    public static final List<Tag> sDeletedTagList = new ArrayList<>();
    public static final List<Tag> sRenamedTagList = new ArrayList<>();

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private TagListAdapter adapter;

    /**
     * Both lists are handed by reference to each new TagListAdapter in setupAdapter. onClick reads
     * selectedTags to decide between toggling a selection and opening a search.
     */
    private List<Tag> selectedTags;
    private List<Tag> allTags;

    private Toolbar toolbar;
    private ActionMode actionMode;

    private TagRepository tagRepository;

    /**
     * Set by a rename or a delete and cleared by reloadData; finish turns it into the result code.
     * Adding a tag does not set it.
     */
    private boolean changed;
    /**
     * Set only by a broadcast that carries extras, consumed by onResume, and carried across
     * configuration changes by RetainedState.
     */
    private boolean contentChangedPending;

    private BroadcastReceiver contentChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A bare broadcast reloads and rebuilds the adapter immediately. Any extras only mark
            // the data as stale so the reload happens on the next onResume.
            Bundle data = intent.getExtras();
            if (data == null) {
                reloadData();

                setupAdapter();
            } else {
                contentChangedPending = true;
            }
        }
    };

    /**
     * Returned from onRetainCustomNonConfigurationInstance and read back in onCreate, so the
     * selection and unsaved flags survive a rotation without a repository reload.
     */
    private final class RetainedState {
        public List<Tag> selectedItems;
        public List<Tag> allItems;
        public boolean changed;
        boolean flagToUpdate;

        public RetainedState(List<Tag> selectedItems, List<Tag> items, boolean changed, boolean flagToUpdate) {
            allItems = items;
            this.selectedItems = selectedItems;
            this.changed = changed;
            this.flagToUpdate = flagToUpdate;
        }
    }

    /**
     * Both values are lowercased before comparing, so "Work" and "home" compare as "work" and
     * "home", and home sorts first. StringUtils handles null values without throwing and orders
     * null before any text.
     */
    private static int compareTagsByValue(Tag tag1, Tag tag2) {
        return StringUtils.compare(StringUtils.lowerCase(tag1.getValue()), StringUtils.lowerCase(tag2.getValue()));
    }

    /**
     * Starts a fresh empty selection, re-reads all tags from the repository, and clears changed
     * and both static lists.
     */
    private void reloadData() {
        selectedTags = new ArrayList<>();
        allTags = tagRepository.get();
        changed = false;

        sDeletedTagList.clear();
        sRenamedTagList.clear();
    }

    /**
     * Builds a new adapter every time, so recyclerView must already be found. No listeners are set
     * on the new adapter here; onResume attaches them.
     */
    private void setupAdapter() {
        adapter = new TagListAdapter(this, allTags, selectedTags, tagRepository);
        adapter.setComparator((o1, o2) -> compareTagsByValue(o1, o2));

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void finish() {
        // Only a rename or delete since the last reload yields RESULT_OK; otherwise the caller
        // gets RESULT_CANCELED.
        setResult((changed) ? RESULT_OK : RESULT_CANCELED);
        super.finish();
    }

    @Override
    public void onClick(View v) {
        // While at least one tag is selected, a tap toggles that row's selection the same way a
        // long press does, instead of opening a search.
        if (selectedTags.size() > 0) {
            onLongClick(v);
        } else {
            int position = recyclerView.getChildAdapterPosition(v);
            Tag tag = adapter.getItem(position);

            Intent i = new Intent(this, TagSearchActivity.class);
            // The tapped tag's value is passed as the "query" extra to the search screen.
            i.putExtra("query", tag.getValue());

            startActivityForResult(i, REQUEST_TAG_SEARCH);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate for the inflated layout and toolbar to use
        // it.
        setTheme(ThemeManager.getNoActionBarThemeRes());

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tag);
        setTitle(getString(R.string.tags));

        toolbar = findViewById(R.id.epim_toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        tagRepository = DBEpimHelper.getInstance(this).getTagRepository();

        // Non-null only when this instance replaces one destroyed by a configuration change. In
        // that case the kept lists and flags are reused and the repository is not read.
        RetainedState state = (RetainedState) getLastCustomNonConfigurationInstance();
        if (state != null) {
            selectedTags = state.selectedItems;
            allTags = state.allItems;
            changed = state.changed;
            contentChangedPending = state.flagToUpdate;
        } else {
            contentChangedPending = false;

            reloadData();
        }

        // Assigned before setupAdapter, which sets the layout manager and adapter on this view.
        recyclerView = findViewById(R.id.content);

        setupAdapter();

        FloatingActionButton addButton = findViewById(R.id.fab);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(TagActivity.this);
                FrameLayout container = new FrameLayout(TagActivity.this);
                final EditText input = new EditText(TagActivity.this);

                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                        getResources().getDisplayMetrics());
                params.setMargins(margin, 0, margin, 0);
                container.setLayoutParams(params);
                container.addView(input, 0, params);

                builder.setView(container);
                builder.setTitle(R.string.add_tag);

                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Every space is stripped from the text, so "my tag" is saved as "mytag".
                        // The tag is stored only if no tag with that value exists and the stripped
                        // text is not empty; otherwise OK does nothing.
                        Tag tag = new Tag(null, null, input.getText().toString().replace(" ", ""), 0L);
                        Tag findTag = tagRepository.getFirst(new TagByValue(tag.getValue()));
                        if (findTag == null && !TextUtils.isEmpty(tag.getValue())) {
                            tagRepository.put(tag);

                            // The new tag goes into both allTags and the adapter, and
                            // notifyDataSetChanged redraws the list.
                            allTags.add(tag);
                            adapter.add(tag);
                            adapter.notifyDataSetChanged();
                        }
                    }
                });

                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Canceled.
                    }
                });

                builder.show();
                // Posted to the input's queue so the keyboard request runs after the dialog has
                // been shown and the field is attached to a window.
                input.post(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(input, 0);
                    }
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(contentChangedReceiver);

        super.onDestroy();
    }

    @Override
    public boolean onLongClick(View v) {
        // Toggles the pressed row. A tag is matched in selectedTags by id; if found, it is cleared
        // by its index there and the row gets the theme's selectableItemBackground back. If not
        // found, the row is selected and given a half-transparent grey background.
        int position = recyclerView.getChildAdapterPosition(v);
        Tag tag = adapter.getItem(position);

        View itemView = v.findViewById(R.id.cell_frame);

        boolean selected = true;

        for (int i = 0; i < selectedTags.size(); i++) {
            if (selectedTags.get(i).getId().equals(tag.getId())) {
                selected = false;

                adapter.clearItemSelection(i);

                TypedValue resValue = new TypedValue();
                getTheme().resolveAttribute(android.R.attr.selectableItemBackground, resValue, true);
                itemView.setBackground(ContextCompat.getDrawable(this, resValue.resourceId));

                break;
            }
        }

        if (selected) {
            adapter.selectItem(position);
            itemView.setBackgroundColor(0x88888888);
        }

        // Refreshes the action mode with the new selected and total counts.
        onSelectChange(selectedTags, allTags);

        return true;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item, final Tag tag) {
        if (item.getItemId() == R.id.action_edit_tag) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            FrameLayout container = new FrameLayout(this);
            final EditText input = new EditText(this);

            input.setText(tag.getValue());

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                    getResources().getDisplayMetrics());
            params.setMargins(margin, 0, margin, 0);
            container.setLayoutParams(params);
            container.addView(input, 0, params);

            builder.setView(container);
            builder.setTitle(R.string.edit_tag);

            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    // The edited text has its spaces stripped like a new tag. The rename is
                    // applied only if the result is non-empty and differs from the current value.
                    String edited = input.getText().toString().replace(" ", "");
                    if (!TextUtils.isEmpty(edited) && !edited.equals(tag.getValue())) {
                        // The Tag object is changed in place, so the copy shared by allTags and
                        // the adapter shows the new value after notifyDataSetChanged.
                        tag.setValue(edited);

                        tagRepository.update(tag);

                        adapter.notifyDataSetChanged();
                        if (!sRenamedTagList.contains(tag)) {
                            sRenamedTagList.add(tag);
                        }
                        changed = true;
                    }
                }
            });

            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Canceled.
                }
            });

            builder.show();
            input.post(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(input, 0);
                }
            });

            return true;
        } else if (item.getItemId() == R.id.action_remove_tag) {
            // Only after confirmation is the tag removed from the repository, the adapter and
            // allTags. It is then recorded once in sDeletedTagList.
            DeleteDialog dialog = new DeleteDialog(TagActivity.this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    tagRepository.delete(tag);

                    adapter.remove(tag);
                    allTags.remove(tag);
                    if (!sDeletedTagList.contains(tag)) {
                        sDeletedTagList.add(tag);
                    }
                    changed = true;
                }
            });
            dialog.setMessage(getResources().getString(R.string.confirm_remove_tag));
            dialog.show();

            return true;
        }

        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The Up arrow acts like Back, which leads to finish and its result code.
            case android.R.id.home: {
                onBackPressed();

                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Clearing the callbacks stops the adapter from calling into the activity while it is
        // paused.
        adapter.setOnItemClickListener(null);
        adapter.setOnItemLongClickListener(null);
        adapter.setOnSelectionChangeListener(null);
        adapter.setOnMenuItemClickListener(null);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs a reload deferred by a broadcast before listeners are attached, so they go onto the
        // newly built adapter.
        if (contentChangedPending) {
            contentChangedPending = false;

            reloadData();

            setupAdapter();
        }

        adapter.setOnItemClickListener(this);
        adapter.setOnItemLongClickListener(this);
        adapter.setOnSelectionChangeListener(this);
        adapter.setOnMenuItemClickListener(this);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Carries the current lists and both flags to the instance created after a configuration
        // change.
        return new RetainedState(selectedTags, allTags, changed, contentChangedPending);
    }

    @Override
    public void onSelectChange(List<Tag> selectedItems, List<Tag> allItems) {
        // Starts the action mode on the first selection and titles it selected/total, e.g. "2/10".
        // Finishes it once the selection is empty.
        if (selectedItems.size() > 0) {
            if (actionMode == null) {
                actionMode = toolbar.startActionMode(actionModeCallback); //show ActionMode.
            }
            actionMode.setTitle(String.format("%d/%d", selectedItems.size(), allItems.size()));
        } else if (actionMode != null) {
            actionMode.finish();
        }
    }

    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            // Inflates the menu whose delete, select-all and select-none items onActionItemClicked
            // handles.
            inflater.inflate(R.menu.context_menu_simple_delete, menu);
            return true;
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false; // Return false if nothing is done
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // The selection is read when the item is clicked; a delete applies to this list once
            // the dialog is confirmed.
            final List<Tag> selected = adapter.getSelected();
            if (item.getItemId() == R.id.action_delete) {
                DeleteDialog dialog = new DeleteDialog(TagActivity.this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Each selected tag is removed from the repository, the adapter and
                        // allTags, and recorded once as deleted.
                        for (Tag tag : selected) {
                            tagRepository.delete(tag);

                            adapter.remove(tag);
                            allTags.remove(tag);
                            if (!sDeletedTagList.contains(tag)) {
                                sDeletedTagList.add(tag);
                            }
                        }
                        changed = true;

                        // Finishing the mode triggers onDestroyActionMode, which clears the
                        // selection.
                        actionMode.finish();
                        actionMode = null;
                    }
                });
                dialog.setMessage(getResources().getString(R.string.confirm_remove_tag));
                dialog.show();

                return true;
            } else if (item.getItemId() == R.id.action_select_all) {
                adapter.selectAll();

                return true;
            } else if (item.getItemId() == R.id.action_select_none) {
                adapter.selectNone();

                return true;
            }

            return false;
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Leaving the mode by any route, such as Back or the done button, clears the selection
            // in the adapter.
            adapter.selectNone();

            actionMode.finish();
            actionMode = null;
        }
    };

    @Override
    protected void onStart() {
        // From Android 14 a receiver of the app's own broadcasts must say it is not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(contentChangedReceiver, new IntentFilter(ACTION_CONTENT_CHANGED), Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Older releases use the two-argument form, which takes no export flag. The receiver
            // is registered in onStart and unregistered in onDestroy.
            registerReceiver(contentChangedReceiver, new IntentFilter(ACTION_CONTENT_CHANGED));
        }

        super.onStart();
    }
}
