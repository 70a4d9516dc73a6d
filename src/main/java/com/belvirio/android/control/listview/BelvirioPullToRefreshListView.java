/*
 * A ListView that reports a downward pull started at the top as a refresh and, once a scroll
 * settles, hands each visible child to the listener to draw. PullDetector holds the gesture state;
 * its refreshing flag stays set after a pull until onRefreshComplete is called, so no second
 * refresh starts in between. busy follows the scroll state so row drawing can be put off during a
 * fling.
 */
package com.belvirio.android.control.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.view.View;
import android.widget.ListView;

/**
 * A list that asks its listener to refresh when pulled down at the top, and to draw the rows shown
 * once a scroll comes to rest (isBusy is true while it flings).
 */
public class BelvirioPullToRefreshListView extends ListView implements AbsListView.OnScrollListener {

    public interface OnBelvirioListViewListener {
        void onDrawView(View view, int position);

        void onRefresh();
    }

    private OnBelvirioListViewListener listener;
    private final PullDetector pull = new PullDetector();
    /**
     * True only while the scroll state is FLING; touch scrolling and idle both clear it.
     */
    private boolean busy;

    public BelvirioPullToRefreshListView(Context context) {
        super(context);
        setOnScrollListener(this);
    }

    public BelvirioPullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnScrollListener(this);
    }

    public void setOnBelvirioListViewListener(OnBelvirioListViewListener listener) {
        this.listener = listener;
    }

    public boolean isBusy() {
        return busy;
    }

    /**
     * Must be called when the refresh work ends; until then pulled returns false for every
     * gesture.
     */
    public void onRefreshComplete() {
        pull.refreshing = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The event always goes on to super afterwards, so normal scrolling still works during a
        // pull.
        if (pull.pulled(this, event) && listener != null) {
            listener.onRefresh();
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        busy = scrollState == SCROLL_STATE_FLING;
        if (scrollState == SCROLL_STATE_IDLE && listener != null) {
            // Positions are absolute: child i is item getFirstVisiblePosition() + i, which
            // includes any header rows.
            for (int i = 0; i < getChildCount(); i++) {
                listener.onDrawView(getChildAt(i), getFirstVisiblePosition() + i);
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    /** A pull: a touch that starts with the list at its top and moves down far enough. */
    static class PullDetector {
        /**
         * Set by a successful pull and cleared only by the owning list; package-visible so both
         * list classes can reset it.
         */
        boolean refreshing;
        /**
         * Y of a down event that began at the top, or -1 meaning no pull is being tracked.
         */
        private float startY = -1;

        boolean pulled(ListView list, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // At the top means the first item is position 0 and its top is not above the
                    // padding; an empty list also counts as at the top.
                    boolean atTop = list.getFirstVisiblePosition() == 0 && (list.getChildCount() == 0 || list.getChildAt(0).getTop() >= list.getPaddingTop());
                    startY = atTop ? event.getY() : -1;
                    return false;
                case MotionEvent.ACTION_UP:
                    // Only the up event decides; moves in between are ignored. The threshold is 80
                    // dp, so at density 2.0 the finger must end more than 160 px below where it
                    // went down.
                    boolean pulled = startY >= 0 && !refreshing
                            && event.getY() - startY > 80 * list.getResources().getDisplayMetrics().density;
                    startY = -1;
                    // |= keeps the flag set once a pull fires, even across later gestures that
                    // fail.
                    refreshing |= pulled;
                    return pulled;
                case MotionEvent.ACTION_CANCEL:
                    // A cancelled gesture drops the tracked start so it cannot count toward a
                    // later up event.
                    startY = -1;
                    return false;
                default:
                    return false;
            }
        }
    }
}
