/*
 * Performs one search for a query in the editor of the pager's current page, which is found by a
 * tag equal to the page index. If that editor has no text layout yet, the work is handed to a
 * SearchLayoutChangeListener that repeats it after layout. Otherwise it searches immediately
 * through the activity's rtManager and styles the search view from the result.
 */
package com.priralor.android.notes.activities;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;

import com.priralor.android.essentialpim.R;

import com.onegravity.rteditor.RTEditText;

class SearchRunnable implements Runnable {
    final SearchQueryListener searchQueryListener;
    final String query;

    SearchRunnable(SearchQueryListener searchQueryListener, String query) {
        this.searchQueryListener = searchQueryListener;
        this.query = query;
    }

    @Override
    public void run() {
        // The current page's editor must already be attached to the pager, because the result is
        // used below without a null check.
        RTEditText editText = searchQueryListener.noteEditActivity.pager.findViewWithTag(
                searchQueryListener.noteEditActivity.pager.getCurrentItem());

        if (editText.getLayout() == null) {
            // search once the editor has been laid out
            editText.addOnLayoutChangeListener(new SearchLayoutChangeListener(this));
        } else {
            // searchIndex is reset to -1 after every search, so match navigation restarts with
            // each new query.
            boolean isFound = searchQueryListener.noteEditActivity.rtManager.onSearch(
                    query,
                    searchQueryListener.noteEditActivity.searchMatches,
                    editText,
                    -1);
            searchQueryListener.noteEditActivity.searchIndex = -1;
            // Example: the query "cat" with no hit turns the field red and hides the match and up
            // controls. An empty query leaves the field transparent and the controls hidden,
            // whatever onSearch returns.
            if (!isFound && !TextUtils.isEmpty(query)) {
                searchQueryListener.searchView.findViewById(R.id.search_src_text).setBackgroundColor(Color.RED);
            } else {
                searchQueryListener.searchView.findViewById(R.id.search_src_text).setBackgroundColor(Color.TRANSPARENT);
            }
            if (!TextUtils.isEmpty(query) && isFound) {
                searchQueryListener.searchView.findViewById(R.id.match).setVisibility(View.VISIBLE);
                searchQueryListener.searchView.findViewById(com.github.clans.fab.R.id.up).setVisibility(View.VISIBLE);
            } else {
                searchQueryListener.searchView.findViewById(R.id.match).setVisibility(View.GONE);
                searchQueryListener.searchView.findViewById(com.github.clans.fab.R.id.up).setVisibility(View.GONE);
            }
        }
    }
}
