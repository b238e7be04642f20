package com.evbevex.crucible.actions;

/**
 * An action listing one page of a longer result: start is the index of the first row shown and
 * size the number of rows per page.
 */
public abstract class PagedSearch extends BaseAction {
    private int start = 0;
    private int size = 30;

    public abstract int getNumberOfResults();

    public abstract String getFilterParams();

    public int getStart() {
        return Math.max(0, Math.min(start, getNumberOfResults()));
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getEnd() {
        return Math.min(getStart() + size, getNumberOfResults());
    }
}
