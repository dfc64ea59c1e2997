/*
 * A GridLayoutManager that, when attached, swaps the requested column count for one fitted to the
 * RecyclerView's width if ThemeUtils enables adaptive columns. setSpanCount records the requested
 * count, and calculateSpanCount starts from it. It picks the count whose column width is nearest
 * the reference width divided by the requested count. If the view has no width yet, a one-shot
 * global layout listener runs the calculation again after layout.
 */
package com.car.insurance.music.kenny.g;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * A weak reference, so the manager does not hold the view; it is null while detached.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    /**
     * The requested count; the fitted count is applied only through the superclass.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<>(recyclerView);
        // The result is applied through the superclass only, so a later attach starts from the
        // default count rather than the adapted one.
        int actualSpanCount = calculateSpanCount(spanCount);
        super.setSpanCount(actualSpanCount);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        // With no view, calculateSpanCount returns the requested count unchanged.
        recyclerViewRef = new WeakReference<>(null);
    }

    protected final int calculateSpanCount(int defaultSpanCount) {

        final RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) return defaultSpanCount;

        // A zero width means the view has not been laid out, so the fit is deferred to the
        // listener.
        if (recyclerView.getWidth() == 0) {
            GlobalLayoutSpanListener globalLayoutSpanListener = new GlobalLayoutSpanListener(recyclerView);
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutSpanListener);
            return defaultSpanCount;
        }

        final Context context = recyclerView.getContext();
        int spanCount;
        if (ThemeUtils.useAdaptiveColumns(context)) {
            double width = recyclerView.getWidth();
            // The target column width; for example, a reference width of 720 with 2 requested
            // columns gives 360.
            int minimumSize = ThemeUtils.getReferenceWidth(context) / defaultSpanCount;
            // try a few column counts starting at the default and keep the one whose width is closest
            int maxRange = 9;
            spanCount = defaultSpanCount;
            int minDiffWidth = Integer.MAX_VALUE;
            int prevAbsDiff = Integer.MAX_VALUE;
            // Tries at most 9 counts, from the requested count upward, keeping the first smallest
            // difference and stopping once the difference grows. For example, a width of 1080 and
            // a target of 360: 2 columns give 540 (diff 180), 3 give 360 (diff 0), and 4 give 270
            // (diff 90), so the loop stops and 3 is chosen.
            for (int i = 0; i < maxRange; i++) {
                int column = defaultSpanCount + i;
                double columnWidth = width / column;
                int w = (int)columnWidth;
                int wDiff = Math.abs(w - minimumSize);
                if (wDiff < minDiffWidth) {
                    minDiffWidth = wDiff;
                    spanCount = column;
                } else if (wDiff > prevAbsDiff) {
                    break;
                }
                prevAbsDiff = wDiff;
            }
        } else {
            spanCount = defaultSpanCount;
        }

        return spanCount;
    }

    /**
     * Removes itself before recalculating, so it runs once per zero-width attach.
     */
    protected final class GlobalLayoutSpanListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;
        public GlobalLayoutSpanListener(RecyclerView recyclerView) {
            super();
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // Before Jelly Bean only the older removal method exists.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Recalculates from the requested count and applies the result through the superclass,
            // leaving the spanCount field unchanged.
            ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(spanCount));
        }
    }

}
