/*
 * Grid layout manager that, once attached to a RecyclerView, replaces its span count with one
 * derived from the view's width. On large screens computeSpanCount searches span counts from the
 * current one upward for the column width nearest to the screen width divided by that count. On
 * other screens the count is kept. If the view has no width yet, a one-shot SpanCountListener
 * redoes the calculation after the next global layout.
 */
package com.ixvovel.ahadite.kodssiya;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Helper class used to manage the recycler view's columns.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    protected int spanCount;
    /**
     * Set on attach and emptied on detach; while it is empty, computeSpanCount returns its
     * argument unchanged.
     */
    protected WeakReference<RecyclerView> recyclerView =
        new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    protected final int computeSpanCount(int minSpanCount) {
        RecyclerView rv = recyclerView.get();
        int result = minSpanCount;

        if (rv == null) {
            return result;
        }

        // (not laid out yet: recompute once the layout is known)
        if (rv.getWidth() == 0) {
            ViewTreeObserver vto = rv.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new SpanCountListener(rv));
            return result;
        }

        final Context context = rv.getContext();

        if (DisplayUtils.isLargeScreen(context)) {
            final int rvWidth = rv.getWidth();
            final int maxSpanCount = 9;
            // Example: screen 1200, minSpanCount 3 and a RecyclerView 1600 wide give a target of
            // 400. Span 3 scores |533-400| = 133, span 4 scores 0 and becomes best, and span 5
            // scores 80, which exceeds the last score, so the loop stops and returns 4.
            int targetColumnWidth = DisplayUtils.getScreenWidth(context) / minSpanCount;
            int bestSpanCount = minSpanCount;
            int columnWidth;
            int score;
            int lastScore = Integer.MAX_VALUE;
            int bestScore = Integer.MAX_VALUE;

            // try increasing span counts, picking the one whose column width is
            // closest to the target and stopping once the distance grows again
            for (int scIdx = 0; scIdx < maxSpanCount; scIdx++) {
                columnWidth = rvWidth / (minSpanCount + scIdx);
                score = Math.abs(columnWidth - targetColumnWidth);

                if (score < bestScore) {
                    bestScore = score;
                    bestSpanCount = minSpanCount + scIdx;
                }
                else if (score > lastScore) {
                    break;
                }

                lastScore = score;
            }

            result = bestSpanCount;
        }

        return result;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerView = new WeakReference<RecyclerView>(view);
        // The current span count is passed as the minimum, so the result is never lower than it.
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerView = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Kept in step so that onAttachedToWindow and the listener use the last count set as their
        // minimum.
        this.spanCount = spanCount;
    }

    protected final class SpanCountListener
        implements ViewTreeObserver.OnGlobalLayoutListener {
        @Override
        @SuppressWarnings("deprecation")
        public final void onGlobalLayout() {
            // recyclerView here is the listener's own strong field, not the outer WeakReference.
            // Versions before JELLY_BEAN offer only the older removal method.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // The listener removes itself before recomputing, so each registration runs once.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ((GridLayoutManager) recyclerView.getLayoutManager()).
                setSpanCount(computeSpanCount(spanCount));
        }

        private RecyclerView recyclerView;

        public SpanCountListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }
    }
}
