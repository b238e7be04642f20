/*
 * Binds the query evaluator to one CVS repository engine by handing BaseQueryEvaluator that
 * engine's revision cache and Lucene connection.
 */
package com.evbevex.fisheye.search.query;

import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.cvsrep.CvsRepositoryEngine;
import com.evbevex.fisheye.lucene.LuceneConnection;

public class CVSQueryEvaluator extends BaseQueryEvaluator {
    /**
     * Both accessors ask the engine again on every call rather than keeping their results.
     */
    private final CvsRepositoryEngine engine;

    public CVSQueryEvaluator(CvsRepositoryEngine engine) {
        this.engine = engine;
    }

    protected RevisionCache getRevisionCache() {
        return engine.getRevisionCache();
    }

    protected LuceneConnection getLuceneConnection() {
        return engine.getLuceneConnection();
    }
}
