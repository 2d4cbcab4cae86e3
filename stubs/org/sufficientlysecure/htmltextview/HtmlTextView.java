/*
 * Stand-in for org.sufficientlysecure.htmltextview.HtmlTextView (the html-textview library, which
 * no Maven registry serves). A TextView whose setHtml(String) renders the markup through Android's
 * Html.fromHtml and makes links clickable; only the members the app calls are here.
 */
package org.sufficientlysecure.htmltextview;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class HtmlTextView extends AppCompatTextView {

    public HtmlTextView(Context context) {
        super(context);
    }

    public HtmlTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HtmlTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Shows the given HTML as styled text; null shows nothing.
     */
    public void setHtml(String html) {
        if (html == null) {
            setText("");
            return;
        }
        setText(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY));
        setMovementMethod(LinkMovementMethod.getInstance());
    }
}
