/*
 * Turns space-separated words in an editable field into tag chips. beforeTextChanged saves the old
 * text, onTextChanged compares lengths and records one pending action with a character range, and
 * afterTextChanged carries it out: a word ended by a space gets image and click spans, a deletion
 * touching a tag removes the whole tag or a doubled space, and text typed before existing tags is
 * moved to the end. The flags and range are state shared between these callbacks.
 */
package com.priralor.android.essentialpim.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.priralor.android.essentialpim.activities.TagSearchActivity;

public class TagTextWatcher implements TextWatcher {

    private boolean tagPending = false;
    private boolean deletePending = false;
    private boolean reorderPending = false;

    private int rangeStart = 0;
    private int rangeEnd = 0;

    private int tagPadding;
    private int tagHeight;

    private String previousText;

    private Context context;

    public TagTextWatcher(Context context) {
        this.context = context;
        // 3dp and 28dp are converted to pixels; the first is passed to the tile provider as its
        // corner radius, the second as its height.
        tagPadding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, context.getResources().getDisplayMetrics());
        tagHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 28, this.context.getResources().getDisplayMetrics());
    }

    /**
     * Covers [start, end) with a rendered tile plus a clickable span; both are exclusive so text
     * typed at either edge stays outside the tag. A click lays a pressed tile over the same range,
     * removes it after 150 ms, and opens tag search with the tag text as the query extra.
     */
    public static void setTagSpan(final Context context, Editable editable, int start, int end, final int tagPadding, final int tagHeight){
        TagTileProvider tileProvider  = new TagTileProvider(context);
        final String displayName = editable.subSequence(start, end).toString();
        Bitmap letterTile = tileProvider.getTagTile(displayName, tagPadding, tagHeight);
        final ImageSpan span = new ImageSpan(context, letterTile, ImageSpan.ALIGN_BOTTOM);
        //to work clicks
        ClickableSpan clickSpan = new ClickableSpan() {
            @Override
            public void onClick(final View widget) {
                TextView txt = (TextView)widget;
                Spanned spanned = (Spanned)txt.getText();
                int spannedStart = spanned.getSpanStart(this);
                int spannedEnd = spanned.getSpanEnd(this);

                Bitmap letterTilePressed;
                TagTileProvider tileProvider  = new TagTileProvider(context);
                letterTilePressed = tileProvider.getTagTilePressed(displayName, tagPadding, tagHeight);
                final ImageSpan pressedSpan = new ImageSpan(context, letterTilePressed, ImageSpan.ALIGN_BOTTOM);
                ((Spannable)txt.getText()).setSpan(pressedSpan, spannedStart, spannedEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                widget.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ((Spannable)((TextView)widget).getText()).removeSpan(pressedSpan);
                    }
                }, 150);
                Intent tagSearchIntent = new Intent(context, TagSearchActivity.class);
                tagSearchIntent.putExtra("query", spanned.subSequence(spannedStart, spannedEnd).toString());
                context.startActivity(tagSearchIntent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
            }
        };
        editable.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        editable.setSpan(clickSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    @Override
    public void afterTextChanged(Editable editable) {
        if (tagPending) {
            // Each flag is cleared before editing, because changing the Editable here runs this
            // watcher again.
            tagPending = false;
            setTagSpan(context, editable, rangeStart, rangeEnd, tagPadding, tagHeight);
            rangeStart = 0;
            rangeEnd = 0;
        }
        else if (deletePending) {
            deletePending = false;
            // When the range overlaps a tag span the whole range goes, not only the one removed
            // character.
            if (editable.getSpans(rangeStart, rangeEnd, ImageSpan.class).length > 0) {
                editable.delete(rangeStart, rangeEnd);
            }
            else if (rangeEnd - rangeStart == 1 && editable.charAt(rangeStart) == ' ') {
                editable.delete(rangeStart, rangeEnd);
            }
        }
        else if (reorderPending) {
            reorderPending = false;
            // Typed text is moved to the end when a tag or a space follows it; e.g. typing "x"
            // before tag "ab" in "ab " gives "ab x" with the cursor at the end.
            if (editable.getSpans(rangeEnd, editable.length(), ImageSpan.class).length > 0 || (rangeEnd < editable.length() && editable.charAt(rangeEnd) == ' ')) {
                CharSequence temp = editable.subSequence(rangeStart, rangeEnd);
                editable.delete(rangeStart, rangeEnd);
                editable.append(temp);
                Selection.setSelection(editable, editable.length());
            }
        }

        // A leading space is removed so the field does not start with a separator.
        if (editable.length() > 0 && editable.charAt(0) == ' ') {
            editable.delete(0, 1);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        previousText = charSequence.toString();
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        // Shorter text means a deletion; start is clamped because deleting the last character
        // leaves it equal to the new length, e.g. "ab c" to "ab " moves start from 3 to 2.
        if (previousText.length() > charSequence.length()) {
            if (start >= charSequence.length()) {
                start = charSequence.length() - 1;
            }

            if (start >= 0) {
                // The deletion landed inside or at the end of a word. For example, "ab cd" becomes "ab c": start 3,
                // rangeEnd 4, and the previous space is at 2, so rangeStart is 3 and "c" is
                // removed.
                if (charSequence.charAt(start) != ' ' || (start > 0 && charSequence.charAt(start - 1) != ' ' && previousText.charAt(start) != ' ')) {
                    deletePending = true;
                    String text = charSequence.toString();

                    // The character at start joins the range only when it is the last one or a
                    // space; e.g. "abcd" to "acd" gives start 1 and range [0, 1).
                    if (start == charSequence.length() - 1 || charSequence.charAt(start) == ' ') {
                        rangeEnd = start + 1;
                    }
                    else {
                        rangeEnd = start;
                    }

                    // A space found at index 0 is not counted, so the range then starts at 0.
                    int spaceIndex = text.lastIndexOf(" ", start - 1);
                    if (spaceIndex > 0) {
                        rangeStart = spaceIndex + 1;
                    }
                    else {
                        rangeStart = 0;
                    }
                }
                else if (start > 0 && charSequence.charAt(start - 1) == ' '){
                    // Two spaces now sit side by side, so the first one is queued for deletion.
                    rangeStart = start - 1;
                    rangeEnd = start;
                    deletePending = true;
                }
            }
        }
        else if (count > 0) {
            // An inserted space ends the word around it: the range runs from after the previous
            // space to the first space at or after start, e.g. "ab" plus a space gives range [0,
            // 2).
            if (String.valueOf(charSequence.subSequence(start, start + count)).contains(" ")) {
                String text = charSequence.toString();
                rangeEnd = text.indexOf(" ", start);
                int spaceIndex = text.lastIndexOf(" ", start - 1);
                if (spaceIndex > 0) {
                    rangeStart = spaceIndex + 1;
                }
                else {
                    rangeStart = 0;
                }
                tagPending = true;
            }
            else {
                reorderPending = true;
                rangeStart = start;
                rangeEnd = start + count;
            }
        }
        else {
            // Nothing was inserted and the text did not shrink, so pending tag and delete actions
            // are dropped.
            tagPending = false;
            deletePending = false;
            rangeStart = 0;
            rangeEnd = 0;
        }
    }
}
