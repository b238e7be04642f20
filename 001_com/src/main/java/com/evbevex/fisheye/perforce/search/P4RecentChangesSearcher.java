/*
 * Specializes the recent-changes search for Perforce. Matched revision ids become revision strings
 * through the revision DAO, and date results are sorted with the inherited date sort.
 */
package com.evbevex.fisheye.perforce.search;

import com.evbevex.fisheye.cache.RecentChangesParams;
import com.evbevex.fisheye.lucene.LuceneConnection;
import com.evbevex.fisheye.perforce.db.P4RevInfoDAO;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RecentChangesSearcher;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.obfuscate.idbkexg52._ItemSpace;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

public class P4RecentChangesSearcher extends RecentChangesSearcher{

    private P4RevInfoDAO dao;

    public P4RecentChangesSearcher(LuceneConnection conn, _ItemSpace db, RecentChangesParams params, P4RevInfoDAO dao, boolean caseSensitive) throws DbException {
        // The directory info for the requested path is fetched through the dao argument, because
        // super must run before the field is set.
        super(conn,db,params,dao.getDirInfo(params.getPath()),caseSensitive);
        this.dao = dao;
    }

    protected String extractResult(int rid) throws IOException, DbException {
        RevInfoKey key= dao.getKey(rid);
        // A revision id with no key yields null instead of a revision string.
        if (key == null) return null;
        return key.getRev();
    }

    protected Collection<String> sortDateResults(long date, Set<String> csids, int searchDirection) {
        return doDateSort(date,csids,searchDirection);
    }

}
