/*
 * Converts between stored HTML text and styled text: reading turns newlines into <br/> before
 * parsing, writing strips the paragraph tag and rewrites <br>; from API 24 both use the newer mode
 * flags.
 */
package com.priralor.android.essentialpim.utils;

import android.os.Build;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;

public class TextHelper {

    public static CharSequence textFromHtml(String str){
        // Null, empty or blank input returns an empty string without parsing.
        if (TextUtils.isEmpty(str) || TextUtils.isEmpty(str.trim())){
            return "";
        }

        // E.g. "a\r\nb " becomes "a<br/>b".
        str = str.trim().replace("\r", "").replace("\n", "<br/>");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(str, Html.FROM_HTML_MODE_COMPACT);
        }
        else{
            return Html.fromHtml(str);
        }
    }

    public static String textToHtml(Editable text){
        String result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = Html.toHtml(text,Html.TO_HTML_PARAGRAPH_LINES_CONSECUTIVE);
        }
        else{
            result = Html.toHtml(text);
        }

        if (TextUtils.isEmpty(result) || TextUtils.isEmpty(result.trim())){
            return "";
        }

        result = result.replace("<p dir=\"ltr\">", "")
                .replace("</p>", "")
                .replace("<br>", "<br/>");
        return result;
    }
}
