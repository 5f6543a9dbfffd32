// Stand-in for the Android support library's GridLayoutManager (not served here): lays the
// RecyclerView stand-in's cells out in rows of spanCount equal-width columns.
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

public class GridLayoutManager extends RecyclerView.LayoutManager {

    private final int spanCount;

    public GridLayoutManager(Context context, int spanCount) {
        this.spanCount = spanCount;
    }

    @Override
    int measureCells(int width) {
        // Integer division drops the remainder, e.g. width 1000 over 3 spans gives 333 per column
        // with 1 pixel unused; the library spreads leftover pixels across the columns.
        int columnWidth = width / spanCount;
        int rowTop = 0;
        int rowHeight = 0;
        for (int i = 0; i < recyclerView.holders.size(); i++) {
            RecyclerView.ViewHolder holder = recyclerView.holders.get(i);
            View child = holder.itemView;
            Rect in = recyclerView.getItemInsets(child, holder.insets);
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            child.measure(
                    ViewGroup.getChildMeasureSpec(View.MeasureSpec.makeMeasureSpec(columnWidth,
                            View.MeasureSpec.EXACTLY), in.left + in.right, lp.width),
                    ViewGroup.getChildMeasureSpec(View.MeasureSpec.makeMeasureSpec(0,
                            View.MeasureSpec.UNSPECIFIED), in.top + in.bottom, lp.height));
            int column = i % spanCount;
            if (column == 0) {
                rowTop += rowHeight;
                rowHeight = 0;
            }
            int height = child.getMeasuredHeight() + in.top + in.bottom;
            rowHeight = Math.max(rowHeight, height);
            holder.cell.set(column * columnWidth, rowTop, (column + 1) * columnWidth, rowTop + height);
        }
        return rowTop + rowHeight;
    }

    public int findFirstCompletelyVisibleItemPosition() {
        return recyclerView == null ? RecyclerView.NO_POSITION
                : recyclerView.findFirstCompletelyVisiblePosition();
    }
}
