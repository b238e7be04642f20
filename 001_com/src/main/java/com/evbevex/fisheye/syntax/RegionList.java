/*
 * Keeps regions sorted as they are added, using binary search, so readers such as Linker can walk
 * them in text order without sorting.
 */
package com.evbevex.fisheye.syntax;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Regions of one text, kept in order of their start (an enclosing region before the ones inside
 * it).
 */
public class RegionList implements Iterable<Region> {

    /**
     * Sorts by start ascending, then by end descending, so [2,9) comes before [2,5), which it
     * encloses.
     */
    private static final Comparator<Region> ORDER = new Comparator<Region>() {
        public int compare(Region a, Region b) {
            if (a.getStart() != b.getStart()) {
                return a.getStart() < b.getStart() ? -1 : 1;
            }
            return b.getEnd() - a.getEnd();
        }
    };

    private final List<Region> regions = new ArrayList<Region>();

    public void add(Region region) {
        int i = Collections.binarySearch(regions, region, ORDER);
        if (i < 0) {
            i = -i - 1;
        } else {
            // binarySearch may land on any of several equal regions, so the new one goes after all
            // of them and equal regions keep the order they were added in.
            while (i < regions.size() && ORDER.compare(regions.get(i), region) == 0) {
                i++;
            }
        }
        regions.add(i, region);
    }

    public void addAll(RegionList other) {
        for (Region r : other) {
            add(r);
        }
    }

    public List<Region> asList() {
        return Collections.unmodifiableList(regions);
    }

    public int size() {
        return regions.size();
    }

    public Region get(int i) {
        return regions.get(i);
    }

    public boolean isEmpty() {
        return regions.isEmpty();
    }

    /**
     * The iterator is read-only; calling remove on it throws UnsupportedOperationException.
     */
    public Iterator<Region> iterator() {
        return asList().iterator();
    }

    public String toString() {
        return regions.toString();
    }
}
