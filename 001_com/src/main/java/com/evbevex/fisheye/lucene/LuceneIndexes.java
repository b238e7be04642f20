/*
 * Names three Lucene indexes with fixed slot numbers 0 to 2; NUM_LUCENE_INDEXES equals the number
 * of constants.
 */
package com.evbevex.fisheye.lucene;

public enum LuceneIndexes {
    METADATA(0),
    CONTENT(1),
    DIFFTEXT(2);

    private final int index;
    public static final int NUM_LUCENE_INDEXES = LuceneIndexes.values().length;
    public static final int QUICKSEARCH_VERSION = 7;

    private LuceneIndexes(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
