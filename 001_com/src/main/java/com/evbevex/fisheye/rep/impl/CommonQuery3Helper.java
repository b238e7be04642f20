/*
 * Builds one-clause AndQuery3 queries over the path inversion rows written for each revision. They
 * match the revisions of one file path, of files directly in a directory, or of files anywhere
 * below it.
 */
package com.evbevex.fisheye.rep.impl;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.infinitydb.query3.AndQuery3;
import com.evbevex.fisheye.infinitydb.query3.TermQuery3;
import com.evbevex.obfuscate.idbkexg52._EntityClass;

/**
 * Queries for the revisions by path, over the path inversions CommonRevInfoDAO writes.
 */
public class CommonQuery3Helper {

    public static AndQuery3 findRevisionsAtPathQuery3(Path path, boolean caseSensitive) {
        return query(CommonSchema.E_PATH_TO_REVID, path, caseSensitive);
    }

    public static AndQuery3 findRevisionsUnderDirQuery3(Path dir, boolean caseSensitive) {
        return query(CommonSchema.E_UNDER_DIR_TO_REVID, dir, caseSensitive);
    }

    public static AndQuery3 findRevisionsInDirQuery3(Path dir, boolean caseSensitive) {
        return query(CommonSchema.E_DIR_TO_REVID, dir, caseSensitive);
    }

    private static AndQuery3 query(_EntityClass entity, Path path, boolean caseSensitive) {
        AndQuery3 q = new AndQuery3();
        // The term is built with path.getPath(caseSensitive), as the writer builds its keys, so
        // the flag must equal the one the rows were written with for terms to line up.
        q.addClause(new TermQuery3(entity, path.getPath(caseSensitive), null));
        return q;
    }
}
