/*
 * Builds three UniqueStringTable instances over one InfinityDbHandle, each bound to its own
 * P4Schema key, and exposes them as final fields so callers share one table per kind.
 */
package com.evbevex.fisheye.perforce.db;

import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.infinitydb.UniqueStringTable;

/**
 * The Perforce string tables: file names, job names and branch names.
 */
public class P4StringTables {

    public final UniqueStringTable namesDB;
    public final UniqueStringTable jobsDB;
    public final UniqueStringTable branchNamesDB;

    public P4StringTables(InfinityDbHandle dbh) {
        namesDB = new UniqueStringTable(dbh, P4Schema.E_NAMES);
        jobsDB = new UniqueStringTable(dbh, P4Schema.E_JOBS);
        branchNamesDB = new UniqueStringTable(dbh, P4Schema.E_BRANCH_NAMES);
    }
}
