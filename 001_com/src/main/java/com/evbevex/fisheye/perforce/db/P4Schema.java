/*
 * Declares the entity-class constants that name Perforce tables and attributes in the item-space
 * database, each wrapping a distinct integer id. The ids fall into three blocks, 1000–1005,
 * 1100–1106 and 1200–1203, matching the I_, E_ and A_ name prefixes.
 */
package com.evbevex.fisheye.perforce.db;

import com.evbevex.obfuscate.idbkexg52._EntityClass;

public class P4Schema {
    public static final _EntityClass I_CHANGESETID_REVID = new _EntityClass(1000);
    public static final _EntityClass I_PATHID_CHANGESETID = new _EntityClass(1001);
    public static final _EntityClass I_PATHID_FILEREV_REVID = new _EntityClass(1002);
    public static final _EntityClass I_REVID_TO_PATHID = new _EntityClass(1003);
    public static final _EntityClass I_REVID_TO_JOBID = new _EntityClass(1004);
    /**
     * The query builder looks up job ids in this table for both the exact and the regex fixes
     * clause.
     */
    public static final _EntityClass I_JOBID_TO_REVID = new _EntityClass(1005);
    public static final _EntityClass E_TAG_TIME = new _EntityClass(1100);
    public static final _EntityClass E_NAMES = new _EntityClass(1101);
    /**
     * Holds the job names that the regex fixes clause is matched against.
     */
    public static final _EntityClass E_JOBS = new _EntityClass(1102);
    public static final _EntityClass E_JOB_FIELDS = new _EntityClass(1103);
    public static final _EntityClass E_JOB_STRINGS = new _EntityClass(1104);
    public static final _EntityClass E_BRANCH_NAMES = new _EntityClass(1105);
    public static final _EntityClass E_BRANCH_TIMES = new _EntityClass(1106);
    public static final _EntityClass A_FILESIZE = new _EntityClass(1200);
    public static final _EntityClass A_FILEREV = new _EntityClass(1201);
    public static final _EntityClass A_UNICODE = new _EntityClass(1202);
    public static final _EntityClass A_P4FILETYPE = new _EntityClass(1203);


}
