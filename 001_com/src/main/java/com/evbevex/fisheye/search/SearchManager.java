package com.evbevex.fisheye.search;

import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.search.query.BaseQueryEvaluator;
import com.evbevex.fisheye.search.query.FishQuery;

/**
 * Runs queries for one repository through its evaluator.
 */
public class SearchManager {
    private final BaseQueryEvaluator evaluator;

    public SearchManager(BaseQueryEvaluator evaluator) {
        this.evaluator = evaluator;
    }

    /**
     * @param refresh whether a fresh run is wanted; every run reads the repository as it is now
     */
    public SearchResults runQuery(FishQuery query, boolean refresh) throws DbException {
        return evaluator.evaluate(query);
    }
}
