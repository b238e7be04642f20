/*
 * Assigns the fixed numbers that name each entity class and attribute in a repository's cache
 * store: the revision record (10) with attributes 0x101 to 0x116, two indexes (11, 12), the
 * directory record (13) with attributes 0x201 to 0x204, value-to-revid inversions (20 to 29),
 * three string tables (40 to 42) and the property store (50). The other code shown only refers to
 * these constants: CommonStringTables opens tables on 40 to 42, CommonUtilDAO keys properties
 * under 50, and QueryBuilder builds index lookups on the inversions.
 */
package com.evbevex.fisheye.rep.impl;

import com.evbevex.fisheye.infinitydb.SimpleIndex;
import com.evbevex.obfuscate.idbkexg52._Attribute;
import com.evbevex.obfuscate.idbkexg52._EntityClass;

/**
 * The entities and attributes every repository type keeps in its cache store. The numbers are
 * stored in the data files and must not change. Inversion entities hold items of
 * (entity, value, revid).
 */
public class CommonSchema {

    /**
     * Attributes of a revision record, numbered consecutively from 0x101 to 0x116.
     */
    public static class RevInfo {
        public static final _EntityClass ENTITY = new _EntityClass(10);

        public static final _Attribute A_PATH = new _Attribute(0x101);
        public static final _Attribute A_REV = new _Attribute(0x102);
        public static final _Attribute A_AUTHOR = new _Attribute(0x103);
        public static final _Attribute A_COMMENTID = new _Attribute(0x104);
        public static final _Attribute A_BRANCH = new _Attribute(0x105);
        public static final _Attribute A_DATE = new _Attribute(0x106);
        public static final _Attribute A_DATE_END = new _Attribute(0x107);
        public static final _Attribute A_CSID = new _Attribute(0x108);
        public static final _Attribute A_FLAGS = new _Attribute(0x109);
        public static final _Attribute A_LINECOUNT = new _Attribute(0x10A);
        public static final _Attribute A_LINES_ADDED = new _Attribute(0x10B);
        public static final _Attribute A_LINES_REMOVED = new _Attribute(0x10C);
        public static final _Attribute A_FILETYPE = new _Attribute(0x10D);
        public static final _Attribute A_ANCESTOR = new _Attribute(0x10E);
        public static final _Attribute A_TAG = new _Attribute(0x10F);
        public static final _Attribute A_BRANCHPOINT = new _Attribute(0x110);
        public static final _Attribute A_TMPDIFF_ADDED = new _Attribute(0x111);
        public static final _Attribute A_TMPDIFF_REMOVED = new _Attribute(0x112);
        public static final _Attribute A_REVIEW = new _Attribute(0x113);
        public static final _Attribute A_COPY_DEST = new _Attribute(0x114);
        public static final _Attribute A_MOVE_DEST = new _Attribute(0x115);
        public static final _Attribute A_TRUNKLIKE = new _Attribute(0x116);
    }

    /**
     * Each index is a SimpleIndex over its own entity number, 11 or 12, distinct from every other
     * number in this class.
     */
    public static class RevInfoIndexes {
        /** (index, csid, revid) */
        public static final SimpleIndex I_CSID = new SimpleIndex(new _EntityClass(11));
        /** (index, path, rev, revid) */
        public static final SimpleIndex I_PATH_REV = new SimpleIndex(new _EntityClass(12));
    }

    /**
     * Directory attributes use the 0x200 range, so none shares a number with a RevInfo attribute.
     */
    public static class DirInfo {
        public static final _EntityClass ENTITY = new _EntityClass(13);

        public static final _Attribute A_CHILD_DIRS = new _Attribute(0x201);
        public static final _Attribute A_CHILD_FILES = new _Attribute(0x202);
        public static final _Attribute A_CHILDPRESERVED_ID = new _Attribute(0x203);
        public static final _Attribute A_SUBTREE_DATERANGE = new _Attribute(0x204);
    }

    /**
     * QueryBuilder looks authors up here with a term lower-cased in Locale.US, whatever the
     * repository's case setting.
     */
    public static final _EntityClass E_AUTHOR_TO_REVID = new _EntityClass(20);
    /**
     * QueryBuilder uses this inversion only for branch clauses limited to modified revisions.
     */
    public static final _EntityClass E_MOD_ON_BRANCH_TO_REVID = new _EntityClass(21);
    /**
     * QueryBuilder queries this entity with AnyLongRangeQuery3 for every date and date-range
     * clause, so its values are read as longs.
     */
    public static final _EntityClass E_DATE_TO_REVID = new _EntityClass(22);
    public static final _EntityClass E_ISADDED_TO_REVID = new _EntityClass(23);
    public static final _EntityClass E_ISDELETED_TO_REVID = new _EntityClass(24);
    /**
     * QueryBuilder queries this with a _Cu from _Cu.alloc() in place of a branch name, for head
     * clauses that name no branch.
     */
    public static final _EntityClass E_HEAD_IN_ANY_BRANCH_REVIDS = new _EntityClass(25);
    public static final _EntityClass E_COMMENT_ID_TO_REVID = new _EntityClass(26);
    /** the revision's own path (lower case when the repository is case insensitive) */
    public static final _EntityClass E_PATH_TO_REVID = new _EntityClass(27);
    /** the directory that holds the revision's file */
    public static final _EntityClass E_DIR_TO_REVID = new _EntityClass(28);
    /** every directory above the revision's file, the root included */
    public static final _EntityClass E_UNDER_DIR_TO_REVID = new _EntityClass(29);

    /**
     * Each of these three backs one UniqueStringTable in CommonStringTables.
     */
    public static final _EntityClass E_PATH_STRINGS = new _EntityClass(40);
    public static final _EntityClass E_COMMENT_STRINGS = new _EntityClass(41);
    public static final _EntityClass E_TAG_STRINGS = new _EntityClass(42);

    /** (entity, property name, value) */
    public static final _EntityClass E_PROPERTIES = new _EntityClass(50);
}
