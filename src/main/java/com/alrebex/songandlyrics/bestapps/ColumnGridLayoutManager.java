package com.alrebex.songandlyrics.bestapps;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Grid layout manager that adjusts its number of columns to the width of the attached RecyclerView.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * A weak reference, so the layout manager does not keep a detached RecyclerView alive.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    /**
     * Requested column count, kept in sync by {@link #setSpanCount(int)}.
     */
    protected int columnCount;

    /**
     * Follows constructor of {@link GridLayoutManager}.
     */
    public ColumnGridLayoutManager(Context context, int columnCount) {
        super(context, columnCount);
    }

    protected final int computeSpanCount(int columnCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null)
            return columnCount; // Not attached to a view

        // The requested count is used until the first layout pass gives the view a width.
        if (recyclerView.getWidth() == 0) { // Not measured yet; recompute after the next layout pass
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnUpdateListener(recyclerView));
            return columnCount;
        }

        Context context = recyclerView.getContext();

        int bestColumnCount = columnCount;
        if (ThemeUtils.hasReferenceWidth(context))
        {
            // Try up to 9 column counts and keep the one whose column width is closest to the reference column width
            int recyclerViewContentWidth = recyclerView.getWidth(), idealColumnWidth = ThemeUtils.getReferenceWidth(context) / columnCount, leastDifference = Integer.MAX_VALUE;
            for (int i = 0; i < 9;) {
                int trialColumnCount = (columnCount + i++);
                int thisDifference = Math.abs((recyclerViewContentWidth / trialColumnCount) - idealColumnWidth); // 0 == ideal match
                if (thisDifference < leastDifference) {
                    leastDifference = thisDifference;
                    bestColumnCount = trialColumnCount;
                } else if (thisDifference > leastDifference) // The difference grows again, stop searching
                    break;
            }
        }
        return bestColumnCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        // The computed count bypasses setSpanCount, so columnCount keeps the requested count that
        // each computation starts from.
        super.setSpanCount(computeSpanCount(columnCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    /** {@inheritDoc} | This sets {@link #columnCount} to param 'spanCount'.*/
    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.columnCount = spanCount;
    }

    protected final class ColumnUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public ColumnUpdateListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener is removed first so it runs only once. API levels below Jelly Bean only
            // have the older method name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            else
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(columnCount));
        }
    }
}
