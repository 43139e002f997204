package com.obririo.powerinlock.common;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Asks for the next page when the last visible row comes within VISIBLE_THRESHOLD rows of the
 * list's end. The screen loads page 1 itself, so the first call asks for page 2. No page is asked
 * for again until the list has grown, so an empty or failed page ends the paging.
 */
public abstract class InfiniteRecyclerViewOnScrollListener extends RecyclerView.OnScrollListener {
    private static final int VISIBLE_THRESHOLD = 5;

    private LinearLayoutManager linearLayoutManager;
    private int currentPage = 1;
    private int previousTotalItemCount = 0;
    /**
     * True while a page is awaited; page 1 is awaited from the start.
     */
    private boolean loading = true;

    public InfiniteRecyclerViewOnScrollListener(LinearLayoutManager linearLayoutManager) {
        this.linearLayoutManager = linearLayoutManager;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        int totalItemCount = linearLayoutManager.getItemCount();
        int lastVisibleItemPosition = linearLayoutManager.findLastVisibleItemPosition();

        if (loading && totalItemCount > previousTotalItemCount) {
            loading = false;
            previousTotalItemCount = totalItemCount;
        }

        if (!loading && lastVisibleItemPosition + VISIBLE_THRESHOLD >= totalItemCount) {
            currentPage++;
            loading = true;
            onLoadMore(currentPage);
        }
    }

    /**
     * page is the number of the page to load: 2, 3, ...
     */
    public abstract void onLoadMore(int page);
}
