package com.onegravity.rteditor.effects;

import android.text.Layout;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;

import com.onegravity.rteditor.RTEditText;
import com.onegravity.rteditor.spans.RTSpan;
import com.onegravity.rteditor.spans.SearchHighlightSpan;
import com.onegravity.rteditor.utils.Selection;

import java.util.ArrayList;
import java.util.List;

public class SearchHighlightEffect extends SingleSpanEffect<SearchHighlightSpan> {

	/**
	 * Replaces all highlights in the text, marks every case-insensitive match of each query part,
	 * appends each match's layout line to lines and returns whether anything matched. A match gets
	 * sh_current_color when lines holds currentLine entries; with lines empty at entry and
	 * currentLine 2, that is the third match.
	 */
	public boolean applyToSelection(RTEditText editText, Integer sh_color, Integer sh_current_color, String searchTerm, List<Integer> lines, int currentLine) {
		// the whole text
		Selection selection = new Selection(0, editText.length());

		// whether any match was found
		boolean addLine = false;

		int SPANFLAG = selection.isEmpty() ? Spanned.SPAN_INCLUSIVE_INCLUSIVE : Spanned.SPAN_EXCLUSIVE_INCLUSIVE;
		Spannable editable = editText.getText();
		// remove all spans and create new spans when the spanned portion is not the same
		List<RTSpan<Integer>> oldSpans = getSpans(editable, selection, SpanCollectMode.SPAN_FLAGS);

		// remove the existing highlight spans
		for (RTSpan<Integer> searchHighlightSpan : oldSpans) {

			// if old color and new color are equal then take 'em
			boolean nessy = searchHighlightSpan.getValue().equals(sh_color);

			// region before the selection
			int spanStart = editable.getSpanStart(searchHighlightSpan);
			if (spanStart < selection.start()) {
				if (nessy) {
					selection.offset(selection.start() - spanStart, 0);
					SPANFLAG = Spanned.SPAN_EXCLUSIVE_INCLUSIVE;
				} else {
					Object span = newSpan(searchHighlightSpan.getValue());
					editable.setSpan(span, spanStart, selection.start(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}

			// region after the selection
			int spanEnd = editable.getSpanEnd(searchHighlightSpan);
			if (spanEnd > selection.end()) {
				if (nessy) {
					selection.offset(0, spanEnd - selection.end());
				} else {
					Object span = newSpan(searchHighlightSpan.getValue());
					editable.setSpan(span, selection.end(), spanEnd, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
				}
			}

			// Every old highlight is removed, so highlights from an earlier search never remain.
			editable.removeSpan(searchHighlightSpan);
		}

		Integer new_sh_color = sh_color;

		// search matches if current search term has more than zero chars
		Layout layout = editText.getLayout();
		// Called before the empty check, so searchTerm must not be null; the first part is always
		// the whole term.
		ArrayList<String> queryParts = getSplitQuery(searchTerm, new ArrayList<String>());

		if (!TextUtils.isEmpty(searchTerm) && layout != null) {
			String str = editable.toString().toLowerCase();

			for (int j = 0; j < queryParts.size(); j++) {
				// skip empty parts, they would match endlessly
				if (TextUtils.isEmpty(queryParts.get(j))) {
					continue;
				}
				int idx = str.indexOf(queryParts.get(j));
				while (0 <= idx) {
					editable.setSpan(newSpan(currentLine == lines.size() ? sh_current_color : new_sh_color), idx, idx + queryParts.get(j).length(), SPANFLAG);
					// map the match to its line
					for (int i = layout.getLineCount() - 1; i >= 0; i--) {
						if (idx < layout.getLineEnd(i) && idx >= layout.getLineStart(i)) {
							// One line is added once per match, so lines can hold duplicates and
							// follows part order, not line order.
							lines.add(i);
							break;
						}
					}
					// The search resumes after the match, so matches don't overlap: "aa" is found
					// once in "aaa".
					idx = str.indexOf(queryParts.get(j), idx + queryParts.get(j).length());
					addLine = true;
				}
			}
		}

		return addLine;
	}

	/**
	 * Clears matchStrings and returns it; element 0 is always the whole lowercase term. Operators
	 * are recognised in upper case only.
	 */
	public ArrayList<String> getSplitQuery(String searchTerm, ArrayList<String> matchStrings) {
		// reset the split query and prime with search term
		matchStrings.clear();
		matchStrings.add(searchTerm.toLowerCase());

		// Terms with no quote or upper-case operator text return only the whole term; a word like
		// "ORANGE" still goes on to parsing.
		if (!searchTerm.contains("\"") && !searchTerm.contains("NOT") && !searchTerm.contains("OR") && !searchTerm.contains("AND")) {
			return matchStrings;
		}

		// replace multiple white space chars (may be a mix) with a space
		searchTerm = searchTerm.replaceAll("\\p{javaSpaceChar}{2,}", " ");

		String strExcluded = "";

		// prefix a leading NOT with a space so that it matches " NOT "
		if (searchTerm.startsWith("NOT ")) {
			searchTerm = " " + searchTerm;
		}
		// drop a single quote at the end of the search term
		if (searchTerm.indexOf("\"") == searchTerm.trim().length() - 1) {
			if (searchTerm.trim().length() == 1) {
				return matchStrings;
			} else {
				searchTerm = searchTerm.substring(0, searchTerm.length() - 1);
			}
		}

		// a search term that is a single quoted phrase is added as a whole
		if (searchTerm.trim().startsWith("\"") && (searchTerm.trim().indexOf('\"', 1) == -1 || searchTerm.trim().indexOf('\"', 1) == searchTerm.trim().length() - 1)) {
			matchStrings.add(searchTerm.replaceAll("\"", "").trim().toLowerCase());
			return matchStrings;
		}

		// does search string end with AND NOT, OR NOT, NOT, OR, AND? If so they can be taken out (take off)
		if (searchTerm.endsWith(" AND ")) {
			searchTerm = searchTerm.substring(0, searchTerm.lastIndexOf(" AND "));
		} else if (searchTerm.endsWith(" OR ")) {
			searchTerm = searchTerm.substring(0, searchTerm.lastIndexOf(" OR "));
		} else if (searchTerm.endsWith(" AND NOT ")) {
			searchTerm = searchTerm.substring(0, searchTerm.lastIndexOf(" AND NOT "));
		} else if (searchTerm.endsWith(" OR NOT ")) {
			searchTerm = searchTerm.substring(0, searchTerm.lastIndexOf(" OR NOT "));
		} else if (searchTerm.endsWith(" NOT ")) {
			searchTerm = searchTerm.substring(0, searchTerm.lastIndexOf(" NOT "));
		}

		// split on quotes and operators
		if (searchTerm.contains("\"") || searchTerm.contains(" OR ") || searchTerm.contains(" AND ") || searchTerm.contains(" NOT ")) {

			// Handle tokens up to a space or quote.
			while (searchTerm.contains(" ") || searchTerm.contains("\"")) {
				int spaceIdx = searchTerm.indexOf(" ");
				int quoteIdx = searchTerm.indexOf("\"");
				if (!(quoteIdx == -1) && (quoteIdx < spaceIdx || spaceIdx == -1)) {
					// see if the quote is ending at end
					if (searchTerm.trim().startsWith("\"") && (searchTerm.trim().indexOf('\"', 1) == -1 || searchTerm.trim().indexOf('\"', 1) == searchTerm.trim().length() - 1)) { // search string only contains ""
						strExcluded = searchTerm.replaceAll("\"", "");
						searchTerm = "";
					} else { // two quotes
						// For "\"red fox\" OR dog" this takes red fox and leaves " OR dog" for the
						// next pass.
						strExcluded += searchTerm.substring(0, searchTerm.indexOf('\"', 1));
						strExcluded = strExcluded.replaceAll("\"", "");
						searchTerm = searchTerm.substring(searchTerm.indexOf('\"', 1) + 1);
					}
				} else if (searchTerm.regionMatches(false, spaceIdx, " AND NOT ", 0, 9)) {
					strExcluded += searchTerm.substring(0, spaceIdx);
					searchTerm = searchTerm.substring(spaceIdx + 9);
					matchStrings.add(strExcluded.toLowerCase());
					strExcluded = "";
				} else if (searchTerm.regionMatches(false, spaceIdx, " OR NOT ", 0, 8)) {
					strExcluded += searchTerm.substring(0, spaceIdx);
					searchTerm = searchTerm.substring(spaceIdx + 8);
					matchStrings.add(strExcluded.toLowerCase());
					strExcluded = "";
				} else if (searchTerm.regionMatches(false, spaceIdx, " OR ", 0, 4)) {
					strExcluded += searchTerm.substring(0, spaceIdx);
					searchTerm = searchTerm.substring(spaceIdx + 4);
					matchStrings.add(strExcluded.toLowerCase());
					strExcluded = "";
				} else if (searchTerm.regionMatches(false, spaceIdx, " AND ", 0, 5)) {
					strExcluded += searchTerm.substring(0, spaceIdx);
					searchTerm = searchTerm.substring(spaceIdx + 5);
					matchStrings.add(strExcluded.toLowerCase());
					strExcluded = "";
				} else if (searchTerm.regionMatches(false, spaceIdx, " NOT ", 0, 5)) {
					// A NOT with nothing before it, such as the leading one padded above, is
					// dropped without adding an empty part.
					if (!(strExcluded + searchTerm.substring(0, spaceIdx)).isEmpty()) {
						strExcluded += searchTerm.substring(0, spaceIdx);
						searchTerm = searchTerm.substring(spaceIdx + 5);
						matchStrings.add(strExcluded.toLowerCase());
						strExcluded = "";
					} else { 	//  this is the first char or an NOT token that will be ignored
						searchTerm = searchTerm.substring(spaceIdx + 5);
						strExcluded = "";
					}
				} else {
					strExcluded += searchTerm.substring(0, (spaceIdx + 1));
					searchTerm = searchTerm.substring(spaceIdx + 1);
				}
			}
		}

		// final token add
		matchStrings.add((strExcluded + searchTerm.trim()).toLowerCase());

		return matchStrings;
	}


}
