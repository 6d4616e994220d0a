package com.dorsatro.qasidah.nasidaria;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * GridLayoutManager that, starting from the given column count, picks the number of columns
 * whose width is closest to the preferred column width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Left without an initializer: the super constructor sets it through the overridden
     * setSpanCount, and an initializer would reset it afterwards.
     */
    protected int columnCount;
    /**
     * Weak so the manager does not keep a detached RecyclerView alive. While empty,
     * calculateSpanCount returns the count unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    protected final class RecyclerViewLayoutListener
            implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public RecyclerViewLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            RecyclerView recyclerView = this.recyclerView;
            // Removing itself first makes the listener run only once per registration.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            GridLayoutManager layoutManager =
                    (GridLayoutManager)this.recyclerView.getLayoutManager();
            layoutManager.setSpanCount(calculateSpanCount(columnCount));
        }
    }

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * In landscape, tries counts from columnCount to columnCount + 8, so the result is never lower
     * than columnCount. columnCount must be above zero. Example: portrait width 1080 and 2 columns
     * give an optimum of 540. At width 1920, 3 columns gives 640 (diff 100) and 4 gives 480 (diff
     * 60). 5 gives 384 (diff 156), which stops the search, so the answer is 4.
     */
    protected final int calculateSpanCount(int columnCount) {
        final int minimumColumnCount = columnCount;
        final int maximumColumnCount = columnCount + 9;
        final int optimalColumnWidth;
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return columnCount;
        }

        // Without a width yet, recalculate from a global layout listener once the view is laid out
        int width = recyclerView.getWidth();
        if (width == 0) {
            ViewTreeObserver viewTreeObserver = recyclerView.getViewTreeObserver();
            viewTreeObserver.addOnGlobalLayoutListener(new RecyclerViewLayoutListener(recyclerView));
            return columnCount;
        } else {
            Context context = recyclerView.getContext();
            if (ScreenUtils.isLandscape(context)) {
                // Get the number of columns that is closest to the optimal column width
                optimalColumnWidth = ScreenUtils.getPortraitWidth(context) / columnCount;
                int bestDiff = Integer.MAX_VALUE;
                int bestColumnCount = columnCount;
                int prevDiff = bestDiff;
                for (int colCount = minimumColumnCount; colCount < maximumColumnCount; ++colCount) {
                    int colWidth = width / colCount;
                    int colWidthDiff = Math.abs(colWidth - optimalColumnWidth);
                    if (colWidthDiff < bestDiff) {
                        bestColumnCount = colCount;
                        bestDiff = colWidthDiff;
                    } else if (colWidthDiff > prevDiff) {
                        // Closest fit is past the optimal column count; stop looking.
                        break;
                    }
                    prevDiff = colWidthDiff;
                }
                return bestColumnCount;
            }
        }
        return columnCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<>(recyclerView);
        setSpanCount(calculateSpanCount(columnCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Only the first call, from the super constructor, sets columnCount, so every calculation
        // starts from the count first given.
        if (columnCount == 0)
            columnCount = spanCount;
    }
}
