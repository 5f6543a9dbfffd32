// Stand-in for the Android support library's ViewPager (not served here): shows one adapter page
// at a time, filling the pager; a horizontal swipe or setCurrentItem changes the page. Only the
// current page is instantiated. A smooth change reports SETTLING and onPageSelected at once and
// IDLE on a later turn of the main looper (no animation).
package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class ViewPager extends ViewGroup {

    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;
    public static final int SCROLL_STATE_SETTLING = 2;

    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    public static class LayoutParams extends ViewGroup.LayoutParams {
        public LayoutParams() {
            super(MATCH_PARENT, MATCH_PARENT);
        }
    }

    private final List<OnPageChangeListener> listeners = new ArrayList<>();
    private final int touchSlop;
    private PagerAdapter adapter;
    private int current;
    // The adapter's object for the page on screen (null if none) and the position it was made for.
    private Object page;
    private int pagePosition;
    private int scrollState = SCROLL_STATE_IDLE;
    private float downX, downY;
    private boolean dragging;

    public ViewPager(Context context) {
        this(context, null);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAdapter(PagerAdapter adapter) {
        if (this.adapter != null) {
            removePage();
            this.adapter.pager = null;
        }
        this.adapter = adapter;
        current = 0;
        if (adapter != null) {
            adapter.pager = this;
        }
        requestLayout();
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        listeners.add(listener);
    }

    public int getCurrentItem() {
        return current;
    }

    public void setCurrentItem(int item) {
        setCurrentItem(item, true);
    }

    public void setCurrentItem(int item, boolean smoothScroll) {
        if (adapter == null || adapter.getCount() == 0) {
            return;
        }
        item = clamp(item);
        if (item != current || page == null) {
            moveTo(item, smoothScroll && isLaidOut());
        }
    }

    private int clamp(int item) {
        return Math.max(0, Math.min(item, adapter.getCount() - 1));
    }

    private void moveTo(int item, boolean smooth) {
        boolean changed = item != current;
        current = item;
        populate();
        scrollTo(0, 0);
        if (smooth) {
            setScrollState(SCROLL_STATE_SETTLING);
        }
        for (int i = 0; i < listeners.size(); i++) {
            if (changed) {
                listeners.get(i).onPageSelected(item);
            }
            listeners.get(i).onPageScrolled(item, 0f, 0);
        }
        if (smooth) {
            post(new Runnable() {
                @Override
                public void run() {
                    setScrollState(SCROLL_STATE_IDLE);
                }
            });
        }
    }

    private void setScrollState(int state) {
        if (scrollState != state) {
            scrollState = state;
            for (int i = 0; i < listeners.size(); i++) {
                listeners.get(i).onPageScrollStateChanged(state);
            }
        }
    }

    // Makes the page on screen the current one.
    private void populate() {
        if (adapter == null) {
            return;
        }
        if (page != null && pagePosition != current) {
            removePage();
        }
        if (page == null && adapter.getCount() > 0) {
            page = adapter.instantiateItem(this, current);
            pagePosition = current;
        }
    }

    private void removePage() {
        if (page != null) {
            Object old = page;
            page = null;
            adapter.destroyItem(this, pagePosition, old);
        }
    }

    // Called by PagerAdapter.notifyDataSetChanged.
    void dataSetChanged() {
        // Only POSITION_NONE is acted on; a new index returned by getItemPosition leaves current
        // where it is, whereas the library moves the current item to that index.
        if (page != null && adapter.getItemPosition(page) == PagerAdapter.POSITION_NONE) {
            removePage();
        }
        int item = clamp(current);
        boolean changed = item != current;
        current = item;
        populate();
        for (int i = 0; changed && i < listeners.size(); i++) {
            listeners.get(i).onPageSelected(item);
        }
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        populate();
        int w = MeasureSpec.makeMeasureSpec(
                getMeasuredWidth() - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY);
        int h = MeasureSpec.makeMeasureSpec(
                getMeasuredHeight() - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(w, h);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(getPaddingLeft(), getPaddingTop(),
                    r - l - getPaddingRight(), b - t - getPaddingBottom());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
            dragging = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !dragging) {
            // When intercepting a child's touches, the library asks for the horizontal move to
            // exceed twice the vertical one; here exceeding it at all is enough.
            startDragIfNeeded(ev);
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (adapter == null || adapter.getCount() == 0) {
            return false;
        }
        // getX reads the first pointer only; the library follows the active pointer as a second
        // finger goes down and up.
        float dx = ev.getX() - downX;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    startDragIfNeeded(ev);
                }
                // Only the current page exists, so a drag uncovers blank space beside it where the
                // library shows the neighbouring page.
                if (dragging) {
                    // The page follows the finger.
                    scrollTo((int) -dx, 0);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    // Released after moving over a quarter of the width: one page in that
                    // direction; otherwise back to the current page.
                    int item = current;
                    // Only distance decides the target here; the library also turns a quick fling
                    // into a page change.
                    if (ev.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(dx) > getWidth() / 4) {
                        item += dx < 0 ? 1 : -1;
                    }
                    moveTo(clamp(item), true);
                }
                break;
        }
        return true;
    }

    private void startDragIfNeeded(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - downX);
        if (dx > touchSlop && dx > Math.abs(ev.getY() - downY)) {
            dragging = true;
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            setScrollState(SCROLL_STATE_DRAGGING);
        }
    }
}
