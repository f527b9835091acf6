/*
 * Grid layout manager that raises its column count to fit the RecyclerView's measured width. The
 * count given through setSpanCount is kept as a starting point. When the view is attached, or
 * after its first layout if it has no width yet, calculateSpanCount derives the applied count from
 * that starting count and DisplayHelper's minimum column width.
 */
package com.valtevan.lullabies;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * One-shot listener for views that had zero width when attached. After layout it removes
     * itself and recalculates from the recorded count. It holds the view strongly until it fires.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener{

        private RecyclerView recyclerView;

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener exists only from Jelly Bean on, so older versions need
            // the deprecated name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Calls the base setter so the recorded starting count is not overwritten by the
            // result.
            ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(spanCount));
        }

        public SpanCountUpdater(RecyclerView recyclerView){
            this.recyclerView = recyclerView;
        }
    }

    protected int spanCount;

    /**
     * Weak so the manager doesn't keep a detached view alive. It is empty until the view is
     * attached and again after it is detached.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Tries counts from initialValue up to initialValue + 8 and returns the one whose column
     * width, viewWidth / count, is closest to the minimum column width divided by initialValue.
     * The search stops once the gap starts to grow. Example: initialValue 2, minimum 400 and width
     * 1080 give a target of 200; counts 2 to 6 give gaps 340, 160, 70, 16 and 20, so the search
     * stops at 6 and returns 5.
     */
    protected final int calculateSpanCount(int initialValue) {
        final int maxGuess = 9;
        RecyclerView rview;
        int val = initialValue;
        rview = recyclerViewRef.get();
        if(rview == null){
            //no view attached; keep the given count
        }
        else {
            if(rview.getWidth() == 0){
                //layout hasn't been performed yet, so we have to
                //add a one-time handler that will adjust the number of
                //columns after layout has been performed
                ViewTreeObserver obs = rview.getViewTreeObserver();
                // Returns initialValue for now; the listener applies the calculated count later.
                obs.addOnGlobalLayoutListener(new SpanCountUpdater(rview));
            }
            else {
                Context context = rview.getContext();
                // When DisplayHelper declines the adjustment, the given count is used unchanged.
                if(DisplayHelper.shouldAdjustColumns(context)){
                    int viewWidth = rview.getWidth();
                    int minColWidth = DisplayHelper.getMinColumnWidth(context);
                    int targetColWidth = minColWidth / initialValue;
                    int prevDiff = Integer.MAX_VALUE;
                    int minDiff = Integer.MAX_VALUE;
                    int bestVal = initialValue;
                    for(int i = 0; i < maxGuess; ++i) {
                        int guess = initialValue + i;
                        int diff = Math.abs(viewWidth / guess - targetColWidth);
                        if(diff < minDiff) {
                            minDiff = diff;
                            bestVal = guess;
                        }
                        else if(diff > prevDiff) {
                            break;
                        }
                        prevDiff = diff;
                    }
                    val = bestVal;
                }
            }
        }
        return val;
    }


    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        // Applies the calculated count through the base setter, so spanCount keeps the given
        // count.
        super.setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // The given count is recorded as initialValue for later recalculations. Calculated counts
        // are applied through super.setSpanCount, so re-attaching starts from the given count.
        this.spanCount = spanCount;
    }

}
