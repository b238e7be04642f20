/*
 * Wraps another iterator so that each element returned by next has gone through every registered
 * filter, in the order they were registered.
 */
package com.evbevex.crucible.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An iterator that passes each element of another through the registered filters, in order.
 */
public class FilterWrap implements Iterator {
    private final Iterator source;
    private final List<Filter> filters = new ArrayList<Filter>();

    public FilterWrap(Iterator source) {
        this.source = source;
    }

    public void registerFilter(Filter filter) {
        filters.add(filter);
    }

    public boolean hasNext() {
        return source.hasNext();
    }

    public Object next() {
        Object o = source.next();
        for (Filter f : filters) {
            // With filters A then B, an element x comes out as B.filter(A.filter(x)); with no
            // filters, x is returned unchanged.
            o = f.filter(o);
        }
        return o;
    }

    public void remove() {
        // Delegated, so it removes the last element taken from the source.
        source.remove();
    }
}
