/*
 * Builds the database query for a Perforce search. Every query starts as an AND over the revisions
 * under the query's from-path, and a where clause, if present, is translated by a P4QueryBuilder
 * and added as one more clause. The repository cache supplies both the revision cache and the
 * Lucene connection for the base evaluator.
 */
package com.evbevex.fisheye.perforce.search;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.infinitydb.query3.AndQuery3;
import com.evbevex.fisheye.infinitydb.query3.Query3;
import com.evbevex.fisheye.lucene.LuceneConnection;
import com.evbevex.fisheye.perforce.P4Cache;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.impl.CommonQuery3Helper;
import com.evbevex.fisheye.search.QueryBuilder;
import com.evbevex.fisheye.search.query.BaseQueryEvaluator;
import com.evbevex.fisheye.search.query.Clause;
import com.evbevex.fisheye.search.query.FishQuery;

import java.io.IOException;

public class P4QueryEvaluator extends BaseQueryEvaluator {
    private P4Cache cache;

    public P4QueryEvaluator(P4Cache cache) {
        this.cache = cache;
    }

    protected RevisionCache getRevisionCache() {
        return cache;
    }

    protected LuceneConnection getLuceneConnection() {
        return cache.getLuceneConnection();
    }


    protected AndQuery3 createQuery3(FishQuery query) throws IOException, DbException {
        Path fromPath = query.getFromPath();
        // A query without a from-path falls back to a new Path, so the directory restriction is
        // always built.
        if (fromPath == null) fromPath = new Path();
        AndQuery3 bq = CommonQuery3Helper.findRevisionsUnderDirQuery3(fromPath,isCaseSensitive());
        Clause where = query.getWhereClause();
        if (where != null) {
            // A fresh builder per call, since the builder keeps the query it produced as state.
            QueryBuilder qb = new P4QueryBuilder(cache);
            where.accept(qb);
            Query3 q = qb.getQuery();
            // A where clause that yields no query leaves only the directory restriction.
            if (q != null) bq.addClause(q);
        }
        return bq;
    }


}
