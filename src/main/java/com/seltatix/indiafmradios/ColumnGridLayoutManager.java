package com.seltatix.indiafmradios;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Responsive grid layout manager; can work with any no. of columns and will adjust the best layout depending on the width of the container
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * This holds the count last requested through setSpanCount and is the starting point for
     * computeSpanCount.
     */
    protected int spanCount;
    /**
     * A weak reference, so a detached RecyclerView is not kept alive by its layout manager.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Returns the best number of columns for screen; returns the best column count >= spanCount
     */
    protected final int computeSpanCount(int spanCount) {
        RecyclerView recyclerView = recyclerRef.get();

        if (recyclerView == null) {
            return spanCount;
        }
        // The width is 0 before the first layout pass. The count is computed again once the layout
        // listener fires.
        if (recyclerView.getWidth() == 0) {
            // If not yet layed out, sign up for global layout
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutListener(recyclerView));
            return spanCount;
        }
        else {
            Context context = recyclerView.getContext();
            int viewWidth = recyclerView.getWidth();
            // Look for the column count that yields the best item width
            if (ThemeUtils.isWideLayout(context)) {
                // For example, content width 1200 and spanCount 2 give itemWidth 600. With
                // viewWidth 1800, scores are 300 for 2 columns, 0 for 3 and 150 for 4, so 3 is
                // returned. The result is never below spanCount.
                int itemWidth = ThemeUtils.getContentWidth(context) / spanCount, minScore = Integer.MAX_VALUE,
                    bestColCount = spanCount, score, lastScore = Integer.MAX_VALUE, curColCount;

                // Try up to 9 column counts, starting at spanCount
                for (int i = 0; i < 9; i++) {
                    curColCount = spanCount + i;
                    // Integer division truncates the per-column width before it is compared.
                    score = Math.abs(viewWidth / curColCount - itemWidth);
                    if (score < minScore) {
                        minScore = score;
                        bestColCount = curColCount;
                    }
                    // As soon as score deteorates, stop, as we have found the local minimum
                    else if (score > lastScore) {
                        return bestColCount;
                    }
                    lastScore = score;
                }
                return bestColCount;
            }
            else {
                // Keep the given column count
                return spanCount;
            }
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);

        // The view must be stored before computeSpanCount, which reads it through recyclerRef.
        recyclerRef = new WeakReference<>(view);

        // Set to right number of columns
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);

        this.spanCount = spanCount;
    }

    /**
     * The listener removes itself on its first callback, so it recomputes the span count only once
     * per registration.
     */
    protected final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public LayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            View view = recyclerView;

            // Before JELLY_BEAN, only the older removal method name exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
