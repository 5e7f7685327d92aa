package com.mivorio.dev706653.app1030015;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * GridLayoutManager that can raise the span count to fit the RecyclerView's width when adaptive
 * columns are enabled.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Weak, so the manager does not keep the view alive; cleared on detach.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    protected int columnCount;

    /**
     * One-shot listener: removes itself on the first layout pass, then recomputes the span count
     * now that the width is known.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            RecyclerView view = recyclerView;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // The adapted count goes to the superclass alone, so columnCount keeps the base count
            // the next computation starts from.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(columnCount));
        }
    }

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Returns spanCount unchanged when there is no view or it has no width yet.
     */
    protected final int computeSpanCount(int spanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null)
            return spanCount;
        if (recyclerView.getWidth() == 0) {
            // not laid out yet, recompute once the width is known
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return spanCount;
        }

        Context context = recyclerView.getContext();

        if (ScreenUtils.useAdaptiveColumns(context)) {
            int width = recyclerView.getWidth();
            // Example: base width 1000 with spanCount 2 gives a desired width of 500. A view width
            // of 2000 gives diffs of 500, 166, 0 and 100 for 2 to 5 columns, so 4 is returned.
            int desireWidth = ScreenUtils.getBaseWidth(context) / spanCount;

            // try spanCount to spanCount + 8 columns and keep the count whose column width is closest to the desired one
            int currentColumn = spanCount;
            int currentDiff = Integer.MAX_VALUE;
            int prevDiff = Integer.MAX_VALUE;
            // Stops as soon as the diff grows, since more columns only move further from the
            // desired width.
            for (int i = 0; i < 9; i++) {
                int newColumn = i + spanCount;
                int columnWidth = width / newColumn;
                int diff = Math.abs(columnWidth - desireWidth);
                if (diff < currentDiff) {
                    currentColumn = newColumn;
                    currentDiff = diff;
                } else if (diff > prevDiff)
                    break;
                prevDiff = diff;
            }
            return currentColumn;
        } else {
            return spanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        super.setSpanCount(computeSpanCount(columnCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * Keeps columnCount in step with every span count asked for, including the superclass
     * constructor's; the adapted counts set on attach and layout leave it alone.
     */
    @Override
    public void setSpanCount(int count) {
        super.setSpanCount(count);
        columnCount = count;
    }
}
