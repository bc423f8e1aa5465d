/*
 * A grid layout manager that, when adaptive columns are on, may raise the requested column count
 * so each item's width in the RecyclerView stays near the screen width divided by that count.
 * setSpanCount stores the requested base count in spanCount. The count applied to the grid is
 * recomputed from that base when the manager is attached to a window. If the view has no width
 * yet, a one-shot global layout listener redoes the calculation after layout. The RecyclerView is
 * held weakly and cleared on detach.
 */
package com.mivorio.dev693312.app717373;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<RecyclerView>(null);
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Returns the input unchanged when there is no attached view, when its width is still zero, or
     * when adaptive columns are off; spanCount must be positive, or the division below throws.
     */
    protected final int calculateSpanCount(int spanCount) {
        RecyclerView recyclerView = this.recyclerRef.get();
        if (recyclerView == null) {
            return spanCount;
        }
        else if (recyclerView.getWidth() == 0) {
            // The added listener removes itself after the first layout pass and then repeats this
            // calculation with a real width.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountListener(recyclerView));
            return spanCount;
        }
        else {
            Context context = recyclerView.getContext();
            if (DisplayUtils.hasAdaptiveColumns(context)) {
                int recyclerViewWidth = recyclerView.getWidth();
                int displayWidth = DisplayUtils.getScreenWidth(context);
                // Example: screen 1080 and base count 3 give a target of 360; on a 1600-wide view,
                // 3 columns give 533 (diff 173), 4 give 400 (40), 5 give 320 (40, a tie, so 4 is
                // kept) and 6 give 266 (94, so the loop stops), returning 4.
                int targetItemWidth = displayWidth / spanCount;
                int previousDiff = Integer.MAX_VALUE;
                int calculatedSpanCountReturnValue = spanCount;
                // Try up to 9 extra columns and keep the count whose item width is closest to the target
                for (int i = 0; i < 9; i ++)
                {
                    int totalSpanCount = spanCount + i;
                    int calculatedItemWidth = recyclerViewWidth / totalSpanCount;
                    int currentDiff = Math.abs(calculatedItemWidth - targetItemWidth);
                    if (currentDiff < previousDiff)
                    {
                        previousDiff = currentDiff;
                        calculatedSpanCountReturnValue = totalSpanCount;
                    }
                    else if (currentDiff > previousDiff)
                    {
                        break;
                    }
                }
                return calculatedSpanCountReturnValue;
            }
            else {
                return spanCount;
            }
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        this.recyclerRef = new WeakReference<>(view);
        // The grid's own count changes; spanCount keeps the base count the next calculation starts from.
        super.setSpanCount(this.calculateSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // A weak reference keeps the manager from holding a detached view alive; clearing it makes
        // later calculations return the base count.
        this.recyclerRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // The recalculation paths call super.setSpanCount directly so the calculated count never
        // replaces this base.
        this.spanCount = spanCount;
    }

    protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            View view = this.recyclerView;
            // Before Jelly Bean, only the older removeGlobalOnLayoutListener method exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // As on attach, the spanCount field keeps the base count.
            ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(spanCount));
        }
    }
}
