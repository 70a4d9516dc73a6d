/*
 * A ListView that asks for more rows as the user scrolls to its end, and reports a pull-down at
 * the top as a refresh. onScroll calls onMoreData, passing the current data-row count as the
 * offset, whenever the last item is visible and the listener is not locked. onTouchEvent feeds
 * touches to the shared PullDetector and calls onRefresh on a pull. When scrolling stops, onView
 * is called for each visible data row. The progress footer is added at construction, and paging
 * only runs while a footer is present.
 */
package com.belvirio.android.control.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;

/**
 * A paging list: reaching its "more" footer while the listener is not locked asks for the next page
 * from the number of rows shown; pulled down at the top, it asks for a refresh. Registering a new
 * listener starts it.
 */
public class BelvirioPagingPullToRefreshListView extends ListView implements AbsListView.OnScrollListener {

    public interface OnBelvirioPagingListViewListener {
        boolean isListViewLock();

        void onMoreData(int offset);

        void onView(View view, int position);

        void onRefresh();

        void onStartPagingListView();
    }

    /**
     * Optional; while it is null no paging, refresh or row callbacks happen.
     */
    private OnBelvirioPagingListViewListener listener;
    /**
     * Same detector as the plain pull list, but here its refreshing flag is cleared right after
     * onRefresh returns, so no completion call is needed before the next pull.
     */
    private final BelvirioPullToRefreshListView.PullDetector pull = new BelvirioPullToRefreshListView.PullDetector();
    private final View footer;
    /**
     * Data-row count passed with the most recent onMoreData; the owner can read it or reset it
     * through setLastOffset.
     */
    private int lastOffset;

    public BelvirioPagingPullToRefreshListView(Context context) {
        this(context, null);
    }

    public BelvirioPagingPullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        footer = new ProgressBar(context);
        addFooterView();
        setOnScrollListener(this);
    }

    public void setOnBelvirioPagingListViewListener(OnBelvirioPagingListViewListener listener) {
        // Only a different listener triggers onStartPagingListView; setting the same one again
        // does nothing, and null just detaches the current one.
        if (this.listener != listener) {
            this.listener = listener;
            if (listener != null) {
                listener.onStartPagingListView();
            }
        }
    }

    public int getLastOffset() {
        return lastOffset;
    }

    public void setLastOffset(int lastOffset) {
        this.lastOffset = lastOffset;
    }

    public void addFooterView() {
        // Checks the total footer count, so any footer already present blocks adding this one, and
        // calling this twice never adds it twice.
        if (getFooterViewsCount() == 0) {
            // Added as not selectable and with no data object.
            addFooterView(footer, null, false);
        }
    }

    public void removeFooterView() {
        removeFooterView(footer);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (pull.pulled(this, event) && listener != null) {
            listener.onRefresh();
            // Without this reset the detector would refuse every later pull, because nothing else
            // clears the flag in this class.
            pull.refreshing = false;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_IDLE && listener != null) {
            // only the data rows shown: the "more" footer has no row to draw
            for (int i = 0; i < getChildCount(); i++) {
                if (getChildAt(i) != footer) {
                    listener.onView(getChildAt(i), getFirstVisiblePosition() + i);
                }
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Counts only data rows. Example: 1 header, 20 data rows and the footer give
        // totalItemCount 22 and rows 20, so onMoreData receives 20.
        int rows = totalItemCount - getHeaderViewsCount() - getFooterViewsCount();
        // onScroll fires repeatedly while the end stays visible, so isListViewLock is what keeps
        // one page from being asked for many times. rows > 0 keeps an empty list from paging, and
        // removing the footer stops paging.
        if (listener != null && getFooterViewsCount() > 0 && rows > 0
                && firstVisibleItem + visibleItemCount >= totalItemCount && !listener.isListViewLock()) {
            lastOffset = rows;
            listener.onMoreData(lastOffset);
        }
    }
}
