package com.evbevex.fisheye.infinitydb.query3;

import com.evbevex.fisheye.lucene.LuceneConnection;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.obfuscate.idbkexg52._ItemSpace;

/**
 * A query over the database whose answer is an item space of matching ids, one long per item.
 */
public abstract class Query3 {

    /**
     * @param conn the repository's index, for queries that need it; may be null
     */
    public abstract _ItemSpace asItemSpace(_ItemSpace db, LuceneConnection conn) throws DbException;
}
