package com.evbevex.fisheye.search.query;

import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Searcher;
import org.apache.lucene.search.Similarity;
import org.apache.lucene.search.SimilarityDelegator;

/**
 * A BooleanQuery whose coordination factor (the share of its clauses a document matches) is
 * raised to a power, so documents matching more of the clauses rank much higher.
 */
public class BooleanQueryCoord extends BooleanQuery {
    private final int power;

    public BooleanQueryCoord(int power) {
        this.power = power;
    }

    public Similarity getSimilarity(Searcher searcher) {
        return new SimilarityDelegator(super.getSimilarity(searcher)) {
            public float coord(int overlap, int maxOverlap) {
                return (float) Math.pow((double) overlap / maxOverlap, power);
            }
        };
    }
}
