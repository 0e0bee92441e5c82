package com.zalverix.app.ui.listener;

import android.widget.AbsListView;

/**
 * Reports page numbers for endless loading, and resets to startPage when the list shrinks.
 * Subclasses get every first-visible position for SwipeRefreshLayout handling.
 */
public abstract class SwipeRefreshEndlessScrollListener implements AbsListView.OnScrollListener
{
    // The minimum number of items to have below your current scroll position before loading more.
    private int visibleThreshold;
    // The current offset index of data you have loaded
    private int currentPage;
    // The total number of items in the dataset after the last load
    private int previousTotalItemCount;
    // True if we are still waiting for the last set of data to load.
    private boolean loading = true;
    // Sets the starting page index
    private int startPage;

    public SwipeRefreshEndlessScrollListener(int visibleThreshold, int startPage)
    {
        this.visibleThreshold = visibleThreshold;
        this.startPage = startPage;
        this.currentPage = this.startPage;
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int i)
    {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
        // This runs on every scroll before the adapter check, so it fires even while no adapter is
        // set.
        onScrollSwipeRefreshLayout(firstVisibleItem);

        // If the totalItemCount is less than the previous totalItemCount
        // that typically means a refresh was performed
        if(totalItemCount < previousTotalItemCount)
        {
            // A smaller count than before means the list was reset, so paging restarts and the
            // next growth is taken as a fresh load; until then no further page is asked for.
            currentPage = this.startPage;
            previousTotalItemCount = 0;
            loading = true;
        }

        if(view.getAdapter() == null)
            return;

        // If it’s still loading, we check to see if the dataset count has
        // changed, if so we conclude it has finished loading and update the
        // total item count.
        if(loading)
        {
            // loading starts true, so the first growth in item count ends the initial wait and
            // becomes the baseline.
            if(totalItemCount > previousTotalItemCount)
            {
                loading = false;
                previousTotalItemCount = totalItemCount;
            }
        }

        // If it isn’t currently loading, we check to see if we have breached
        // the visibleThreshold and need to reload more data.
        // If we do need to reload some more data, we execute onLoadMore to fetch the data.
        if(!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold))
        {
            // With 50 items, 10 visible and threshold 5, a load fires once firstVisibleItem
            // reaches 35. Because the page is incremented first, the first request is for
            // startPage + 1.
            currentPage++;
            loading = true;
            onLoadMore(currentPage);
        }
    }

    /**
     * Handle SwipeRefreshLayout Scrolling
     */
    public abstract void onScrollSwipeRefreshLayout(int firstVisibleItem);

    /**
     * Defines the process for actually fetching more data based on the page.
     */
    public abstract void onLoadMore(int page);
}
