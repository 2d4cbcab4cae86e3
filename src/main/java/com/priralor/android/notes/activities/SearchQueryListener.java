/*
 * Handles text typed into the note search view. Each change cancels all pending work on the
 * activity's handler and schedules a fresh SearchRunnable after NoteEditActivity.DELAY. Submitting
 * jumps to the next match while matches are shown; otherwise it collapses the search action and
 * resets searchIndex to -1.
 */
package com.priralor.android.notes.activities;

import android.view.Menu;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import com.priralor.android.essentialpim.R;

class SearchQueryListener implements SearchView.OnQueryTextListener {
    final NoteEditActivity noteEditActivity;
    final SearchView searchView;
    final Menu menu;

    SearchQueryListener(NoteEditActivity noteEditActivity, SearchView searchView, Menu menu) {
        this.noteEditActivity = noteEditActivity;
        this.searchView = searchView;
        this.menu = menu;
    }

    @Override
    public boolean onQueryTextChange(final String newText) {
        // debounce the search while the user is typing
        noteEditActivity.handler.removeCallbacksAndMessages(null);
        // removeCallbacksAndMessages(null) above drops every pending callback on that handler, not
        // only earlier searches.
        noteEditActivity.handler.postDelayed(new SearchRunnable(this, newText) , NoteEditActivity.DELAY);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // The match control is made visible by the search only after a non-empty query found
        // something, so its visibility decides between jumping and closing.
        if (searchView.findViewById(R.id.match).getVisibility() == View.VISIBLE) {
            noteEditActivity.findNextMatch(searchView);
        } else {
            MenuItemCompat.collapseActionView(menu.findItem(R.id.search));
            noteEditActivity.searchIndex = -1;
        }

        return true;
    }
}
