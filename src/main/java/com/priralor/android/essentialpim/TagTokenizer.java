/*
 * Splits the text of a multi-autocomplete field into tags separated by commas or spaces. When a
 * tag is completed, a space is appended unless the tag already ends with a comma, ignoring
 * trailing spaces. Styled text keeps its spans through that append.
 */
package com.priralor.android.essentialpim;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.MultiAutoCompleteTextView;

public class TagTokenizer implements MultiAutoCompleteTextView.Tokenizer {

    @Override
    public int findTokenStart(CharSequence text, int cursor) {
        /* this tokenizer break any token on ',' comma or space */
        int i = cursor;

        while (i > 0 && text.charAt(i - 1) != ',' && text.charAt(i - 1) != ' ') {
            i--;
        }
        // Moves forward past leading spaces. In "red, gr" with the cursor at 7, the backward scan
        // stops at 5, just after the space.
        while (i < cursor && text.charAt(i) == ' ') {
            i++;
        }

        return i;
    }

    @Override
    public int findTokenEnd(CharSequence text, int cursor) {
        // Scans forward to the next comma or space, or to the end of the text; in "red, gr" from 0
        // it returns 3.
        int i = cursor;
        int len = text.length();

        while (i < len) {
            if (text.charAt(i) == ',' || text.charAt(i) == ' ') {
                return i;
            } else {
                i++;
            }
        }

        return len;
    }

    @Override
    public CharSequence terminateToken(CharSequence text) {
        int i = text.length();

        // Trailing spaces are ignored when looking for a final comma, so "red, " is returned
        // unchanged while "red" becomes "red ".
        while (i > 0 && text.charAt(i - 1) == ' ') {
            i--;
        }

        if (i > 0 && text.charAt(i - 1) == ',') {
            return text;
        } else {
            if (text instanceof Spanned) {
                // The original spans are copied onto the longer copy so styling survives the
                // appended space.
                SpannableString sp = new SpannableString(text + " ");
                TextUtils.copySpansFrom((Spanned) text, 0, text.length(),
                        Object.class, sp, 0);
                return sp;
            } else {
                return text + " ";
            }
        }
    }

}
