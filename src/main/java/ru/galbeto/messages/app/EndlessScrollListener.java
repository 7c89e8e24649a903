/*
 * Watches list scrolling to ask a subclass for the next page of items and to show or hide a button
 * based on how many items lie below the visible window. onScroll compares totalItemCount with the
 * last count it saw. A growth ends the pending load and advances currentPage, and a shrink resets
 * to the starting page. With direction "top" it requests more while the first visible item index
 * is below 10, and with "bottom" when the end of the list is within visibleThreshold items. Any
 * other direction string never loads.
 */
package ru.galbeto.messages.app;

import android.widget.AbsListView;

public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {
    private int visibleThreshold = 5;
    private int currentPage = 0;
    private int previousTotalItemCount = 0;
    /**
     * Starts true so the first onScroll with items counts them as page one instead of requesting.
     * Example: previousTotalItemCount 0 and total 20 gives loading false, previous 20, page 1, and
     * with "top" and firstVisibleItem below 10 it then calls loadMore(2, 20).
     */
    private boolean loading = true;
    private int startingPageIndex = 0;

    private String direction = "top";

    public EndlessScrollListener(int visibleThreshold) {
        this.visibleThreshold = visibleThreshold;
    }

    public EndlessScrollListener(int visibleThreshold, int startPage) {
        this.visibleThreshold = visibleThreshold;
        this.startingPageIndex = startPage;
        this.currentPage = startPage;
    }

    public EndlessScrollListener(String direction) {
        this.direction = direction;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The cutoff of 5 is fixed and ignores visibleThreshold. Example: total 50, first 30,
        // visible 10 leaves 10 below and calls showButton, while first 38 leaves 2 below and calls
        // hideButton.
        Integer itemsBelow = totalItemCount - firstVisibleItem - visibleItemCount;
        if (itemsBelow > 5) {
            showButton();
        } else if(itemsBelow <= 5) {
            hideButton();
        }
        // A shrinking list, such as one cleared for reloading, restarts page counting from
        // startingPageIndex and waits for the next growth.
        if (!loading && (totalItemCount < previousTotalItemCount)) {
            this.currentPage = this.startingPageIndex;
            this.previousTotalItemCount = totalItemCount;
            this.loading = true;
        }
        if (loading && (totalItemCount > previousTotalItemCount)) {
            loading = false;
            previousTotalItemCount = totalItemCount;
            currentPage++;
        }
        if (direction.equals("top")) {
            if (!loading && (firstVisibleItem < 10)) {
                // loading stays true after this call until totalItemCount grows, so later scroll
                // events do not repeat the request for the same page.
                loadMore(currentPage + 1, totalItemCount);
                loading = true;
            }
        } else if (direction.equals("bottom")) {
            if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
                loadMore(currentPage + 1, totalItemCount);
                loading = true;
            }
        }
    }

    public abstract void loadMore(int page, int totalItemsCount);

    public abstract void showButton();

    public abstract void hideButton();

    /**
     * Restores the field defaults rather than the constructor arguments, and keeps direction.
     */
    public void reset () {
        this.visibleThreshold = 5;
        this.currentPage = 0;
        this.previousTotalItemCount = 0;
        this.loading = true;
        this.startingPageIndex = 0;
    }
}
