/*
 * Lets the shared query evaluator search Subversion data by giving it the Subversion cache as its
 * revision cache, and that cache's Lucene connection as its index.
 */
package com.evbevex.fisheye.svn.search;

import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.lucene.LuceneConnection;
import com.evbevex.fisheye.search.query.BaseQueryEvaluator;
import com.evbevex.fisheye.svn.SvnCache;

public class SVNQueryEvaluator extends BaseQueryEvaluator {
    private final SvnCache cache;

    public SVNQueryEvaluator(SvnCache cache) {
        this.cache = cache;
    }

    protected RevisionCache getRevisionCache() {
        return cache;
    }

    protected LuceneConnection getLuceneConnection() {
        return cache.getLuceneConnection();
    }
}
