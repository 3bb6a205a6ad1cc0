package com.jalralio.qasemi.habibullahapp;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A RecyclerView.LayoutManager which automatically
 * sets the number of columns to an optimal number
 * depending on the width of the RecyclerView.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * When we can't measure the RecyclerView, we have to use a default
     * number of columns.
     */
    protected int spanCount;

    /**
     * The RecyclerView this layout manager is attached to, if any.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    /**
     * @param context   the activity context
     * @param spanCount the default num. of columns (used if we can't find the width)
     */
    public ColumnGridLayoutManager(Context context, int spanCount) {

        // The superclass constructor calls setSpanCount, whose override fills the spanCount field.
        // That field has no initializer, so the value is kept.
        super(context, spanCount);
    }

    /**
     * Determine column quantity based on size of the attached RecyclerView.
     *
     * @param defaultCols the default num. of columns (used if we can't find the width)
     * @return the number of columns to use
     */
    protected final int computeSpanCount(int defaultCols) {

        // The reference is empty before attachment and after detachment, and then the given
        // default is returned.
        RecyclerView recyclerView = recyclerViewRef.get();

        if (recyclerView == null)
            return defaultCols;

        // Width is 0 until the view has been laid out
        if (recyclerView.getWidth() == 0) {

            // Wait until the width becomes measurable
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ColumnLayoutListener(recyclerView));

            return defaultCols;
        }

        Context context = recyclerView.getContext();

        if (DeviceUtils.useAdaptiveColumns(context)) {

            int screenWidth = recyclerView.getWidth();
            // defaultCols must be positive, otherwise this division and the one in the loop fail.
            int targetColWidth = DeviceUtils.getReferenceWidth(context) / defaultCols;
            int cols = defaultCols;
            int minDelta = Integer.MAX_VALUE;
            int lastDelta = Integer.MAX_VALUE;

            // Tries defaultCols up to defaultCols + 8 columns and keeps the count whose column
            // width is nearest the target. Example: with defaultCols 2, a reference width of 1080
            // gives a target of 540. With a view width of 1600, 2 columns gives a delta of 260, 3
            // gives 7, and 4 gives 140; the loop stops there and returns 3.
            for (int i = 0; i < 9; i++) {

                int newCols = defaultCols + i;
                int newColWidth = screenWidth / newCols;
                int delta = Math.abs(newColWidth - targetColWidth);

                if (delta < minDelta) {

                    cols = newCols;
                    minDelta = delta;

                } else if (delta > lastDelta) {

                    // Continuing this direction won't yield further improvements
                    break;
                }

                lastDelta = delta;
            }

            return cols;

        } else {

            return defaultCols;
        }

    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {

        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        // The configured default is passed, so each attach searches from the same start.
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {

        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {

        super.setSpanCount(spanCount);
        // Only the first count, from the constructor, is kept as the default.
        if (this.spanCount == 0) this.spanCount = spanCount;
    }

    /**
     * 这个监听器为了监听 recyclerview 成功渲染出来
     */
    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener exists only from API 16, so older versions use the
            // earlier name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // This cast assumes the RecyclerView still uses a GridLayoutManager.
            GridLayoutManager newLm = (GridLayoutManager) recyclerView.getLayoutManager();

            newLm.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
