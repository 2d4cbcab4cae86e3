package com.priralor.android.notes.activities;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;

import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.activities.EpimActivity;
import com.priralor.android.essentialpim.managers.ThemeManager;
import com.priralor.android.notes.adapters.SearchListAdapter;
import com.priralor.android.notes.database.DBNotesHelper;
import com.priralor.android.notes.models.Note;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the notes whose title, sheet text or tags match the query of an ACTION_SEARCH intent. A
 * row opens the note in the editor, which then searches the note for the same text.
 */
public class SearchActivity extends EpimActivity {
    private static final int REQUEST_NOTE_EDIT = 24;

    private String query;
    private final List<Note> notes = new ArrayList<>();
    private SearchListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(ThemeManager.getThemeRes());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notes_search);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        Intent intent = getIntent();
        query = Intent.ACTION_SEARCH.equals(intent.getAction()) ? intent.getStringExtra(SearchManager.QUERY) : null;
        if (query == null) {
            query = "";
        }
        setTitle(query);

        ListView listView = findViewById(R.id.notes_search_list);
        listView.setEmptyView(findViewById(R.id.notes_search_empty));
        adapter = new SearchListAdapter(this, notes, new ArrayList<>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> openNote(notes.get(position)));
        search();
    }

    private void search() {
        notes.clear();
        if (query.trim().length() > 0) {
            notes.addAll(DBNotesHelper.getInstance(this).searchNotes(query));
        }
        adapter.notifyDataSetChanged();
    }

    private void openNote(Note note) {
        Intent intent = new Intent(this, NoteEditActivity.class);
        intent.putExtra(NoteEditActivity.OPERATION, NoteEditActivity.EDIT_NOTE);
        intent.putExtra(NoteEditActivity.NOTE_ID, note.getId());
        intent.putExtra(NoteEditActivity.SEARCH_STRING, query);
        startActivityForResult(intent, REQUEST_NOTE_EDIT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_NOTE_EDIT && resultCode == RESULT_OK) {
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
