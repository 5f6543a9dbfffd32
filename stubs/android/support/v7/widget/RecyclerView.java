// Stand-in for the Android support library's RecyclerView (not served here): a vertically
// scrolling container that creates and binds one view holder per adapter item (no recycling) and
// lets its LayoutManager measure and place the cells, with the item decorations' offsets around
// each cell. A vertical drag scrolls it.
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends ViewGroup {

    public static final int NO_POSITION = -1;

    public abstract static class Adapter<VH extends ViewHolder> {
        RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public final void notifyDataSetChanged() {
            if (recyclerView != null) {
                recyclerView.rebuild();
            }
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        // Decoration offsets, and the cell (item plus offsets) in content coordinates.
        final Rect insets = new Rect();
        final Rect cell = new Rect();

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    public abstract static class ItemDecoration {
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
            outRect.set(0, 0, 0, 0);
        }
    }

    public static class State {
    }

    public abstract static class LayoutManager {
        RecyclerView recyclerView;

        // Measures the cells for the given content width, fills each holder's cell and insets,
        // and returns the content height.
        abstract int measureCells(int width);

        public void scrollToPosition(int position) {
            if (recyclerView != null) {
                recyclerView.scrollToPosition(position);
            }
        }

        public View findViewByPosition(int position) {
            if (recyclerView == null || position < 0 || position >= recyclerView.holders.size()) {
                return null;
            }
            return recyclerView.holders.get(position).itemView;
        }
    }

    // holders.get(i) is the holder of position i and of child i.
    final List<ViewHolder> holders = new ArrayList<>();
    private final List<ItemDecoration> decorations = new ArrayList<>();
    private final State state = new State();
    private final int touchSlop;
    private Adapter<?> adapter;
    private LayoutManager layout;
    private int contentHeight;
    private int pendingScroll = NO_POSITION;
    private float downY, lastY;
    private boolean dragging;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * The flag is ignored; in the library it lets adapter content changes skip remeasuring the
     * RecyclerView itself.
     */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LayoutManager layout) {
        this.layout = layout;
        // A null layout manager throws NullPointerException here; the library accepts null.
        layout.recyclerView = this;
        requestLayout();
    }

    public void setAdapter(Adapter<?> adapter) {
        if (this.adapter != null) {
            this.adapter.recyclerView = null;
        }
        this.adapter = adapter;
        // A null adapter throws NullPointerException here, whereas the library accepts null and
        // clears the list.
        adapter.recyclerView = this;
        rebuild();
    }

    public void addItemDecoration(ItemDecoration decoration) {
        decorations.add(decoration);
        requestLayout();
    }

    public int getChildAdapterPosition(View child) {
        // A view that is not a child gives -1, which equals NO_POSITION; the library throws
        // IllegalArgumentException for it instead.
        return indexOfChild(child);
    }

    private void rebuild() {
        // Rebuilds at once: every holder is dropped and a new one created and bound per item,
        // where the library defers rebinding to the next layout pass.
        removeAllViews();
        holders.clear();
        bindAll(adapter);
        requestLayout();
    }

    private <VH extends ViewHolder> void bindAll(Adapter<VH> adapter) {
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // viewType is always 0; the library passes getItemViewType for the position.
            VH holder = adapter.onCreateViewHolder(this, 0);
            adapter.onBindViewHolder(holder, i);
            holders.add(holder);
            addView(holder.itemView);
        }
    }

    // Sum of all decorations' offsets for a child.
    Rect getItemInsets(View child, Rect insets) {
        Rect tmp = new Rect();
        insets.set(0, 0, 0, 0);
        for (ItemDecoration decoration : decorations) {
            tmp.set(0, 0, 0, 0);
            decoration.getItemOffsets(tmp, child, this, state);
            insets.set(insets.left + tmp.left, insets.top + tmp.top,
                    insets.right + tmp.right, insets.bottom + tmp.bottom);
        }
        return insets;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        contentHeight = layout == null ? 0
                : layout.measureCells(width - getPaddingLeft() - getPaddingRight());
        setMeasuredDimension(width,
                resolveSize(contentHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (ViewHolder holder : holders) {
            View child = holder.itemView;
            int left = getPaddingLeft() + holder.cell.left + holder.insets.left;
            int top = getPaddingTop() + holder.cell.top + holder.insets.top;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
        scrollTo(0, clampScroll(getScrollY()));
        applyPendingScroll();
    }

    private int clampScroll(int y) {
        return Math.max(0, Math.min(y, contentHeight + getPaddingTop() + getPaddingBottom() - getHeight()));
    }

    // Ignores positions out of range; otherwise scrolls the least needed to show that cell, now
    // if laid out, else on the next layout.
    void scrollToPosition(int position) {
        if (position < 0 || position >= holders.size()) {
            return;
        }
        pendingScroll = position;
        if (isLaidOut() && !isLayoutRequested()) {
            applyPendingScroll();
        } else {
            requestLayout();
        }
    }

    private void applyPendingScroll() {
        if (pendingScroll < 0 || pendingScroll >= holders.size()) {
            pendingScroll = NO_POSITION;
            return;
        }
        Rect cell = holders.get(pendingScroll).cell;
        pendingScroll = NO_POSITION;
        int visible = getHeight() - getPaddingTop() - getPaddingBottom();
        int y = getScrollY();
        if (cell.top < y) {
            y = cell.top;
        } else if (cell.bottom > y + visible) {
            y = cell.bottom - visible;
        }
        scrollTo(0, clampScroll(y));
    }

    // First position whose whole cell is inside the visible area, or NO_POSITION.
    int findFirstCompletelyVisiblePosition() {
        int top = getScrollY();
        int bottom = top + getHeight() - getPaddingTop() - getPaddingBottom();
        for (int i = 0; i < holders.size(); i++) {
            Rect cell = holders.get(i).cell;
            if (cell.top >= top && cell.bottom <= bottom && cell.height() > 0) {
                return i;
            }
        }
        return NO_POSITION;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = lastY = ev.getY();
            dragging = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !dragging) {
            startDragIfNeeded(ev);
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = lastY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    startDragIfNeeded(ev);
                }
                if (dragging) {
                    scrollTo(0, clampScroll(getScrollY() + (int) (lastY - ev.getY())));
                    lastY = ev.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Release leaves the scroll where it is; the library keeps scrolling with the
                // finger's velocity as a fling.
                dragging = false;
                break;
        }
        return true;
    }

    private void startDragIfNeeded(MotionEvent ev) {
        if (Math.abs(ev.getY() - downY) > touchSlop) {
            dragging = true;
            lastY = ev.getY();
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
    }
}
