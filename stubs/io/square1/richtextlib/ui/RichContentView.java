// Stand-in for io.square1.richtextlib.ui.RichContentView (square1's rich-text library, which no
// Maven registry serves). The to-do part only declares a field of this type (DueDateAdapter's
// view holder); this is a plain FrameLayout under that name.
package io.square1.richtextlib.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class RichContentView extends FrameLayout {
    public RichContentView(Context context) {
        super(context);
    }

    public RichContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
