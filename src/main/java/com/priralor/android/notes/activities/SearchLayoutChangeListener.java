/*
 * Runs a deferred note search once an editor view has a text layout; SearchRunnable attaches this
 * listener when the editor is not laid out yet. It searches through the activity's rtManager into
 * searchMatches and resets searchIndex to -1. It then updates the search view: the query field
 * turns red when a non-empty query has no match, and the match and up controls appear only when a
 * non-empty query matched.
 */
package com.priralor.android.notes.activities;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.priralor.android.essentialpim.R;

import com.onegravity.rteditor.RTEditText;

class SearchLayoutChangeListener implements View.OnLayoutChangeListener {
    final SearchRunnable searchRunnable;

    SearchLayoutChangeListener(SearchRunnable searchRunnable) {
        this.searchRunnable = searchRunnable;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Layout changes can fire before a text layout exists; those calls are ignored and the
        // listener stays attached.
        if (((EditText)v).getLayout() != null) {
            // Detaching first means the search runs once per attached listener, even though layout
            // changes keep firing.
            v.removeOnLayoutChangeListener(this);
            boolean isFound = searchRunnable.searchQueryListener.noteEditActivity.rtManager.onSearch(
                    searchRunnable.query,
                    searchRunnable.searchQueryListener.noteEditActivity.searchMatches,
                    (RTEditText) v,
                    -1);
            searchRunnable.searchQueryListener.noteEditActivity.searchIndex = -1;
            if (!isFound && !TextUtils.isEmpty(searchRunnable.query)) {
                searchRunnable.searchQueryListener.searchView.findViewById(R.id.search_src_text).setBackgroundColor(Color.RED);
            } else {
                searchRunnable.searchQueryListener.searchView.findViewById(R.id.search_src_text).setBackgroundColor(Color.TRANSPARENT);
            }
            if (!TextUtils.isEmpty(searchRunnable.query) && isFound) {
                searchRunnable.searchQueryListener.searchView.findViewById(R.id.match).setVisibility(View.VISIBLE);
                searchRunnable.searchQueryListener.searchView.findViewById(com.github.clans.fab.R.id.up).setVisibility(View.VISIBLE);
            } else {
                searchRunnable.searchQueryListener.searchView.findViewById(R.id.match).setVisibility(View.GONE);
                searchRunnable.searchQueryListener.searchView.findViewById(com.github.clans.fab.R.id.up).setVisibility(View.GONE);
            }
        }
    }
}
