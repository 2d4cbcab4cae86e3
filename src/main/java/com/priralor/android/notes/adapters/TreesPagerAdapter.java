/*
 * Shows one pager page per Tree, each page a TreeViewList that displays that tree's notes as a
 * hierarchy. getView loads a tree's notes into notesByTreeId on first use, rebuilds an
 * InMemoryTreeStateManager from them, and creates a new NotesTreeViewAdapter that it stores in
 * treeViewAdapters under the page position. notifyDataSetChanged reloads the trees and the sort
 * order and empties the note cache, so pages built after it query the repository again. Selections
 * are kept per position in selectedTaskLists so a rebuilt page keeps its selection, and removeTree
 * shifts both position-keyed arrays so they stay aligned with trees.
 */
package com.priralor.android.notes.adapters;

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

import androidx.appcompat.app.AppCompatActivity;
import androidx.collection.LongSparseArray;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.priralor.android.epim_lib.adapters.RecyclingPagerAdapter;
import com.priralor.android.epim_lib.treeview.InMemoryTreeStateManager;
import com.priralor.android.epim_lib.treeview.TreeViewList;
import com.priralor.android.essentialpim.EPIMApplication;
import com.priralor.android.essentialpim.OnSelectionChangeListener;
import com.priralor.android.essentialpim.R;
import com.priralor.android.notes.activities.NoteEditActivity;
import com.priralor.android.notes.activities.NotesMainActivity;
import com.priralor.android.notes.database.DBNotesHelper;
import com.priralor.android.notes.database.repository.NoteRepository;
import com.priralor.android.notes.database.repository.TreeRepository;
import com.priralor.android.notes.models.Note;
import com.priralor.android.notes.models.Tree;

import java.util.ArrayList;
import java.util.List;

public class TreesPagerAdapter extends RecyclingPagerAdapter {
    private LayoutInflater layoutInflater;
    /**
     * Cache of note lists keyed by tree id, filled lazily in getView; notifyDataSetChanged
     * replaces it with an empty array.
     */
    private LongSparseArray<ArrayList<Note>> notesByTreeId;
    private List<Tree> trees;

    private DBNotesHelper dbNotesHelper;
    private TreeRepository treeRepository;
    private NoteRepository noteRepository;

    private AppCompatActivity activity;
    /**
     * Keyed by page position, not tree id, so removeTree has to shift its keys.
     */
    private SparseArray<List<Note>> selectedTaskLists;
    /**
     * Keyed by page position; getView replaces the entry every time it builds that page.
     */
    public SparseArray<NotesTreeViewAdapter> treeViewAdapters;
    /**
     * Sort order read from preferences; whether it equals SORT_MANUALLY is passed to each
     * NotesTreeViewAdapter.
     */
    private int orderBy;
    private OnSelectionChangeListener selectionListener;
    /**
     * Toggles the pressed note in its page adapter's selection list: a note already selected is
     * removed and its selection bar cleared, otherwise it is added and the bar painted
     * semi-transparent grey. The listener then gets the selection and the tree's note list, and
     * returning true consumes the press.
     */
    private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            NotesTreeViewAdapter treeViewAdapter = (NotesTreeViewAdapter) parent.getAdapter();
            Note note = (Note) view.getTag();
            long treeId = treeViewAdapter.getListId();

            View selectedItem = view.findViewById(R.id.selection_bar);
            boolean remove = true;
            // Notes are matched by id rather than by reference, so a selection kept in
            // selectedTaskLists still matches after the cache is reloaded with new Note objects.
            for (int i = 0; i < treeViewAdapter.selectedItem.size(); i++) {
                if (treeViewAdapter.selectedItem.get(i).getId().equals(note.getId())) {
                    treeViewAdapter.selectedItem.remove(i);
                    remove = false;
                    selectedItem.setBackgroundColor(Color.TRANSPARENT);
                    break;
                }
            }
            if (remove) {
                treeViewAdapter.selectedItem.add(note);
                selectedItem.setBackgroundColor(0x88888888);
            }

            if (selectionListener != null) {
                selectionListener.onSelectChange(treeViewAdapter.selectedItem, notesByTreeId.get((int) treeId));
            }
            return true;
        }
    };


    public TreesPagerAdapter(AppCompatActivity appCompatActivity) {
        this.activity = appCompatActivity;
        this.layoutInflater = LayoutInflater.from(activity);
        dbNotesHelper = DBNotesHelper.getInstance(activity);
        treeRepository = dbNotesHelper.getTreeRepository();
        noteRepository = dbNotesHelper.getNoteRepository();


        this.trees = treeRepository.get();
        this.notesByTreeId = new LongSparseArray<>();
        SharedPreferences sharedPreferences = activity.getSharedPreferences("notes_preference", Context.MODE_PRIVATE);
        orderBy = sharedPreferences.getInt("nt_pref_key_order_by", NotesMainActivity.SORT_BY_TITLE_ASC);

        this.treeViewAdapters = new SparseArray<>();
        selectedTaskLists = new SparseArray<>();
    }

    /**
     * Adds a note after its parent and then, depth first, all of its children, so a parent is
     * always in the manager before its children. If the parent is not expanded, the parent's
     * direct children are collapsed right after the note is inserted.
     */
    private void addNoteToManager(InMemoryTreeStateManager<Note> treeStateManager, Note note) {
        if (note != null) {
            treeStateManager.addAfterChild(note.getParent(), note, null);
            if (note.getParent() != null && !note.getParent().isExpanded()) {
                treeStateManager.collapseDirectChildren(note.getParent());
            }
            if (note.getChildren() != null && !note.getChildren().isEmpty()) {
                for (int i = 0; i < note.getChildren().size(); i++) {
                    addNoteToManager(treeStateManager, note.getChildren().get(i));
                }
            }
        }
    }

    /**
     * Pull-to-refresh fetches nothing here: it broadcasts a content change and a sync request,
     * then stops the spinner at once.
     */
    private void finishRefresh(SwipeRefreshLayout swipe) {
        activity.sendBroadcast(new Intent("notes_content_changed"));
        activity.sendBroadcast(new Intent("notes_start_sync"));
        swipe.setRefreshing(false);
    }

    /**
     * Started for a result with REQUEST_NOTE_EDIT so that the hosting activity can react when the
     * editor closes.
     */
    private void openNoteEditor(long noteId) {
        Intent intent = new Intent(activity, NoteEditActivity.class);
        intent.putExtra("operation", NoteEditActivity.EDIT_NOTE);
        intent.putExtra("note_id", noteId);
        activity.startActivityForResult(intent, NotesMainActivity.REQUEST_NOTE_EDIT);
    }

    /**
     * Drops every stored selection, so pages built afterwards start with an empty one; adapters
     * that already exist keep the lists they hold.
     */
    public void clearSelectedTaskList(){
        selectedTaskLists = new SparseArray<>();
    }

    public NotesTreeViewAdapter getAdapter(int position) {
        return treeViewAdapters.get(position);
    }

    @Override
    public int getCount() {
        return trees.size();
    }

    /**
     * Finds a Tree's current index by id. Anything else, including a tree no longer in the list,
     * returns POSITION_NONE.
     */
    @Override
    public int getItemPosition(Object object) {
        if (object != null && object instanceof Tree) {
            for (int i = 0; i < trees.size(); i++) {
                if (trees.get(i).getId().equals(((Tree) object).getId())) {
                    return i;
                }
            }
        }
        return POSITION_NONE;
    }

    public LongSparseArray<ArrayList<Note>> getNotesSparseArray() {
        return notesByTreeId;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return trees.get(position).getTitle();
    }

    public List<Note> getSelectedTask(int position) {
        return treeViewAdapters.get(position).getSelected();
    }

    /**
     * Returns null until getView has cached this tree's notes since the last reload.
     */
    public SortedNotesList getSortedNotesList(int position) {
        long treeId = trees.get(position).getId();
        return (SortedNotesList) notesByTreeId.get(treeId);
    }

    public List<Note> getTask(int position) {
        return treeViewAdapters.get(position).getTaskList();
    }

    public List<Tree> getTreesList() {
        return trees;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final View rootView;
        final TreeViewHolder holder;
        // On a recycled view the refresh listener is already attached, but the enabled state is
        // checked again because the login state can change between bindings.
        if (convertView != null) {
            rootView = convertView;
            holder = (TreeViewHolder) convertView.getTag();

            SwipeRefreshLayout swipe = rootView.findViewById(R.id.swipe_refresh);
            swipe.setEnabled(EPIMApplication.isLoggedCloud(rootView.getContext())
                    || EPIMApplication.isLoggedGoogle(rootView.getContext()));
        } else {
            rootView = layoutInflater.inflate(R.layout.notes_pager_fragment, parent, false);
            final SwipeRefreshLayout swipe = rootView.findViewById(R.id.swipe_refresh);
            swipe.setEnabled(EPIMApplication.isLoggedCloud(rootView.getContext()) || EPIMApplication.isLoggedGoogle(rootView.getContext()));
            swipe.setOnRefreshListener(() -> { finishRefresh(swipe); });
            holder = new TreeViewHolder(rootView);
            rootView.setTag(holder);
        }

        long treeId = trees.get(position).getId();

        // The repository is queried only the first time this tree is shown after a reload; later
        // rebuilds reuse the cached list.
        if (notesByTreeId.indexOfKey(treeId) < 0) {
            notesByTreeId.put(treeId, SortedNotesList.createFrom(noteRepository.getByTreeId(treeId, orderBy)));
        }

        // A new state manager is built on every bind, so expansion comes from each note's
        // isExpanded flag.
        InMemoryTreeStateManager<Note> treeStateManager = new InMemoryTreeStateManager<>();

        SortedNotesList notesList = (SortedNotesList) notesByTreeId.get(treeId);
        for (int j = 0; j < notesList.size(); j++) {
            addNoteToManager(treeStateManager, notesList.get(j));
        }

        NotesTreeViewAdapter treeViewAdapter;
        treeViewAdapter = new NotesTreeViewAdapter(activity, treeStateManager, 1, orderBy == NotesMainActivity.SORT_MANUALLY, treeId, notesByTreeId.get((int) treeId), selectedTaskLists.get(position, new ArrayList<Note>()));
        treeViewAdapters.put(position, treeViewAdapter);
        treeViewAdapter.setOnSelectionChangeListener(selectionListener);
        treeViewAdapter.setHasChildren(notesList.containsChildren());
        selectedTaskLists.put(position, treeViewAdapter.getSelected());
        holder.treeViewList.setAdapter(treeViewAdapter);

        // Pull-to-refresh is disabled while a row is dragged, and it stays off after the drop
        // until getView binds this view again.
        holder.treeViewList.setSwapListener(new TreeViewList.OnSwapListener(){
            @Override
            public void onSwapEnd() {
                activity.sendBroadcast(new Intent("notes_start_sync"));

                SwipeRefreshLayout swipe = rootView.findViewById(R.id.swipe_refresh);
                if( swipe != null ) {
                    swipe.setEnabled(false);
                }
            }

            @Override
            public void onSwapStart() {
                SwipeRefreshLayout swipe = rootView.findViewById(R.id.swipe_refresh);
                if( swipe != null ) {
                    swipe.setEnabled(false);
                }
            }
        });

        holder.treeViewList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                NotesTreeViewAdapter treeViewAdapter = (NotesTreeViewAdapter) parent.getAdapter();

                // With at least one note selected, a tap toggles selection like a long press
                // instead of opening the editor.
                if (treeViewAdapter.selectedItem.size() == 0) {
                    Note note = (Note) view.getTag();
                    openNoteEditor(note.getId());
                } else {
                    itemLongClickListener.onItemLongClick(parent, view, position, id);
                }
            }
        });
        holder.treeViewList.setOnItemLongClickListener(itemLongClickListener);

        return rootView;
    }

    /**
     * Refreshes trees, sort order and note cache before super, so pages rebuilt by the pager read
     * fresh data; adapters and selections keyed by position are left as they are.
     */
    @Override
    public void notifyDataSetChanged() {
        this.trees = treeRepository.get();
        this.notesByTreeId = new LongSparseArray<>();
        SharedPreferences sharedPreferences = activity.getSharedPreferences("notes_preference", Context.MODE_PRIVATE);
        orderBy = sharedPreferences.getInt("nt_pref_key_order_by", NotesMainActivity.SORT_BY_TITLE_ASC);
        super.notifyDataSetChanged();
    }

    /**
     * Removes the tree from the list only, then shifts the position-keyed arrays. For example,
     * pages 0, 1 and 2 with page 1 removed leave entries 0 and 1, and the new 1 is the old 2.
     * notesByTreeId is keyed by tree id and needs no shift.
     */
    public void removeTree(int position) {
        trees.remove(position);
        treeViewAdapters = shiftAfterRemoval(treeViewAdapters, position);
        selectedTaskLists = shiftAfterRemoval(selectedTaskLists, position);
        super.notifyDataSetChanged();
    }

    /**
     * Drops the entry at the removed position and moves later entries down by one.
     */
    private static <T> SparseArray<T> shiftAfterRemoval(SparseArray<T> array, int removed) {
        // Keys need not be contiguous: with keys {0, 2, 3} and removed 2, the result has keys {0,
        // 2}.
        SparseArray<T> shifted = new SparseArray<>();
        for (int i = 0; i < array.size(); i++) {
            int key = array.keyAt(i);
            if (key < removed) {
                shifted.put(key, array.valueAt(i));
            } else if (key > removed) {
                shifted.put(key - 1, array.valueAt(i));
            }
        }
        return shifted;
    }

    /**
     * Stored for pages built later and also pushed to every adapter that already exists.
     */
    public void setOnSelectionChangeListener(OnSelectionChangeListener selectionListener) {
        this.selectionListener = selectionListener;
        for (int i = 0; i < treeViewAdapters.size(); i++) {
            treeViewAdapters.valueAt(i).setOnSelectionChangeListener(this.selectionListener);
        }
    }

    /**
     * Kept as the root view's tag so a recycled view can skip lookups; emptyView is registered as
     * the list's empty view.
     */
    private static class TreeViewHolder {
        final TreeViewList treeViewList;
        final TextView emptyView;

        public TreeViewHolder(View view) {
            treeViewList = view.findViewById(R.id.treeViewList);
            emptyView = view.findViewById(android.R.id.empty);
            treeViewList.setEmptyView(emptyView);
        }
    }
}
