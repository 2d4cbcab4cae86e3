/*
 * Stand-in for xyz.danoz.recyclerviewfastscroller.sectionindicator.title.SectionTitleIndicator
 * (see VerticalRecyclerViewFastScroller in this folder): a label beside the fast scroller that
 * shows the title of the section being scrolled to.
 */
package xyz.danoz.recyclerviewfastscroller.sectionindicator.title;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

public class SectionTitleIndicator extends AppCompatTextView {

    public SectionTitleIndicator(Context context) {
        this(context, null);
    }

    public SectionTitleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(View.INVISIBLE);
    }

    public void setSection(Object section) {
        setText(section == null ? "" : section.toString());
    }

    /** Moves the label down its parent as the scroll progress goes from 0 to 1. */
    public void setProgress(float progress) {
        View parent = (View) getParent();
        if (parent != null) {
            setY(Math.max(0f, parent.getHeight() - getHeight()) * progress);
        }
    }
}
