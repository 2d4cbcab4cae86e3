/*
 * Filters typing into a tag field so separators do not create empty tags: a space or comma is
 * rejected when the field is empty, at position 0, or next to an existing space, and an accepted
 * comma is turned into a space.
 */
package com.priralor.android.essentialpim.utils;

import android.text.InputFilter;
import android.text.Spanned;

public class TagInputfilter implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

        String tempString = source.toString();
        String destString = dest.toString();

        if (tempString.equals(" ")) {
            if (destString.length() == 0) {
                    return "";
            }

            if (destString.length() >= 1) {
                // && binds tighter than ||, so the space is dropped when a space sits just before
                // or at the cursor, or the cursor is at 0; e.g. dest "ab " with dstart 3 rejects a
                // second space.
                if (dstart > 0 && destString.charAt(dstart - 1) == ' ' || destString.length() > dstart && destString.charAt(dstart) == ' ' || dstart == 0) {
                    return "";
                }
            }
        }

        if (tempString.equals(",")) {
            if (destString.length() == 0) {
                return "";
            }

            if (dstart > 0 && destString.charAt(dstart - 1) == ' ' || destString.length() > dstart && destString.charAt(dstart) == ' ' || dstart == 0) {
                return "";
            }

                return " ";
        }

        return null;
    }
}
