/*
 * Stand-in for xyz.danoz.recyclerviewfastscroller.vertical.VerticalRecyclerViewFastScroller. The
 * registry's recyclerviewfastscroller 0.1.3 is built against the old support RecyclerView and has
 * no hide() or animateAlpha(), which the contact list calls, so this small AndroidX version
 * replaces it: a bar with a handle that follows the list's scroll, scrolls the list when dragged,
 * and shows the section of the first visible row in a SectionTitleIndicator.
 */
package xyz.danoz.recyclerviewfastscroller.vertical;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SectionIndexer;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import xyz.danoz.recyclerviewfastscroller.sectionindicator.title.SectionTitleIndicator;

/**
 * Unlike the library's scroller, which takes its bar and handle colours from XML attributes such
 * as rfs_barColor and rfs_handleColor, this one reads no custom attributes and always draws a gray
 * handle 8 dp wide and 32 dp tall at the top right.
 */
public class VerticalRecyclerViewFastScroller extends FrameLayout {
    private final View handle;
    private RecyclerView recyclerView;
    private SectionTitleIndicator sectionIndicator;

    private final RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
            int range = rv.computeVerticalScrollRange() - rv.computeVerticalScrollExtent();
            float progress = range <= 0 ? 0f : rv.computeVerticalScrollOffset() / (float) range;
            moveHandleToPosition(progress);
        }
    };

    public VerticalRecyclerViewFastScroller(Context context) {
        this(context, null);
    }

    public VerticalRecyclerViewFastScroller(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VerticalRecyclerViewFastScroller(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        int width = (int) (8 * context.getResources().getDisplayMetrics().density);
        handle = new View(context);
        handle.setBackgroundColor(Color.GRAY);
        addView(handle, new LayoutParams(width, width * 4, Gravity.TOP | Gravity.END));
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    public void setSectionIndicator(SectionTitleIndicator sectionIndicator) {
        this.sectionIndicator = sectionIndicator;
    }

    public RecyclerView.OnScrollListener getOnScrollListener() {
        return onScrollListener;
    }

    /** Fades out and leaves the bar invisible. */
    public void hide() {
        animate().alpha(0f).withEndAction(() -> setVisibility(INVISIBLE)).start();
        if (sectionIndicator != null) {
            sectionIndicator.setVisibility(INVISIBLE);
        }
    }

    /** Shows the bar and fades it to the given opacity. */
    public void animateAlpha(float alpha) {
        setVisibility(VISIBLE);
        animate().alpha(alpha).start();
    }

    public void moveHandleToPosition(float progress) {
        float travel = getHeight() - handle.getHeight();
        handle.setY(Math.max(0f, travel) * Math.min(1f, Math.max(0f, progress)));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (recyclerView == null || recyclerView.getAdapter() == null) {
            return super.onTouchEvent(event);
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            float progress = getHeight() <= 0 ? 0f : Math.min(1f, Math.max(0f, event.getY() / getHeight()));
            int count = recyclerView.getAdapter().getItemCount();
            int position = Math.min(count - 1, (int) (progress * count));
            if (position >= 0) {
                RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
                if (manager instanceof LinearLayoutManager) {
                    ((LinearLayoutManager) manager).scrollToPositionWithOffset(position, 0);
                } else {
                    recyclerView.scrollToPosition(position);
                }
                showSection(position, progress);
            }
            moveHandleToPosition(progress);
            return true;
        }
        if (sectionIndicator != null) {
            sectionIndicator.setVisibility(INVISIBLE);
        }
        return super.onTouchEvent(event);
    }

    private void showSection(int position, float progress) {
        if (sectionIndicator == null || !(recyclerView.getAdapter() instanceof SectionIndexer)) {
            return;
        }
        SectionIndexer indexer = (SectionIndexer) recyclerView.getAdapter();
        Object[] sections = indexer.getSections();
        int section = indexer.getSectionForPosition(position);
        if (sections != null && section >= 0 && section < sections.length) {
            sectionIndicator.setSection(sections[section]);
            sectionIndicator.setProgress(progress);
            sectionIndicator.setVisibility(VISIBLE);
        }
    }
}
