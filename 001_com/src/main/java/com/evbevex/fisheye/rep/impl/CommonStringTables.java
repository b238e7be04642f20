/*
 * Opens one UniqueStringTable per string kind (paths, comments, tags) over the same handle, each
 * on its own CommonSchema entity, and exposes them as final fields for the DAOs.
 */
package com.evbevex.fisheye.rep.impl;

import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.infinitydb.UniqueStringTable;

/**
 * The string tables shared by the repository types: paths, comments and tags.
 */
public class CommonStringTables {

    public final UniqueStringTable pathDB;
    public final UniqueStringTable commentDB;
    public final UniqueStringTable tagDB;

    public CommonStringTables(InfinityDbHandle dbh) {
        pathDB = new UniqueStringTable(dbh, CommonSchema.E_PATH_STRINGS);
        commentDB = new UniqueStringTable(dbh, CommonSchema.E_COMMENT_STRINGS);
        tagDB = new UniqueStringTable(dbh, CommonSchema.E_TAG_STRINGS);
    }
}
