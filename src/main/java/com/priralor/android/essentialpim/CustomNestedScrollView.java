package com.priralor.android.essentialpim;

import android.content.Context;
import android.util.AttributeSet;

import androidx.core.widget.NestedScrollView;

/**
 * A NestedScrollView whose running fling or smooth scroll can be stopped, so that a scroll set
 * right after it is not overridden.
 */
public class CustomNestedScrollView extends NestedScrollView {

    public CustomNestedScrollView(Context context) {
        super(context);
    }

    public CustomNestedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomNestedScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Stops a running fling or smooth scroll where it is.
     */
    public void cancelScroll() {
        // a fling without speed replaces the running one and ends at once
        fling(0);
    }
}
