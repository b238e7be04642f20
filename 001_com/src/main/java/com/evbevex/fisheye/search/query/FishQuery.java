/*
 * Holds the parts of a parsed query and turns them back into query text. parse feeds a string
 * through QueryLangLexer and QueryLangParser and reports failures through the caller's error list
 * instead of throwing. makeQueryString, which toString uses, writes from, where, order, group,
 * return and limit in that fixed order, each only when set. The parts are filled through plain
 * setters by whoever builds the query.
 */
package com.evbevex.fisheye.search.query;

import antlr.RecognitionException;
import antlr.TokenStreamException;
import antlr.TokenStreamRecognitionException;

import com.evbevex.fisheye.Path;

import java.io.StringReader;
import java.util.List;

/**
 * A parsed query: "select revisions [from dir D] [where ...] [order by date [asc|desc]]
 * [group by file|dir|changeset] [return ...] [limit ...]".
 */
public class FishQuery {
    public enum ORDER_BY_TYPE {
        DATE
    }

    public enum ORDER_BY_DIR {
        ASCENDING, DESCENDING
    }

    /**
     * makeQueryString writes a group phrase only for GROUP_FILE, GROUP_DIR and GROUP_CHANGESET;
     * GROUP_NONE and any other value write nothing.
     */
    public static final int GROUP_NONE = 0;
    public static final int GROUP_FILE = 2;
    public static final int GROUP_DIR = 3;
    public static final int GROUP_CHANGESET = 4;

    private Path fromPath;
    private Clause whereClause;
    private ReturnClause returnClause;
    private ORDER_BY_TYPE orderBy;
    /**
     * The direction defaults to descending and is written out only when orderBy is set.
     */
    private ORDER_BY_DIR orderByDirection = ORDER_BY_DIR.DESCENDING;
    private int groupBy = GROUP_NONE;
    private int limitOffset = 0;
    /**
     * -1 means no limit. isLimited tests duration >= 0, so setLimit(5, 0) counts as limited while
     * setLimit(5, -1) does not.
     */
    private int limitDuration = -1;

    /**
     * @return the query, or null with the syntax errors added to errors
     */
    public static FishQuery parse(String ql, List<String> errors) {
        QueryLangLexer lexer = new QueryLangLexer(new StringReader(ql));
        QueryLangParser parser = new QueryLangParser(lexer);
        try {
            return parser.query();
        } catch (RecognitionException e) {
            // Each failure adds one message, and the method then returns null.
            errors.add(e.toString());
        } catch (TokenStreamRecognitionException e) {
            // The lexer wraps its RecognitionException in this type, so the inner exception's text
            // is reported. This catch must come before the one for TokenStreamException, its
            // superclass.
            errors.add(e.recog.toString());
        } catch (TokenStreamException e) {
            errors.add(e.getMessage());
        }
        return null;
    }

    public String makeQueryString() {
        StringBuffer buf = new StringBuffer("select revisions");
        if (fromPath != null) {
            buf.append(" from dir ");
            // The from-path is written with a leading "/" and quoted through Clause.quoteString,
            // so quotes and backslashes in it are escaped.
            Clause.quoteString("/" + fromPath.getPath(), buf);
        }
        if (whereClause != null) {
            buf.append(" where ");
            whereClause.toString(buf);
        }
        if (orderBy != null) {
            buf.append(" order by date ").append(orderByDirection == ORDER_BY_DIR.ASCENDING ? "asc" : "desc");
        }
        if (groupBy == GROUP_FILE) buf.append(" group by file");
        if (groupBy == GROUP_DIR) buf.append(" group by dir");
        if (groupBy == GROUP_CHANGESET) buf.append(" group by changeset");
        if (returnClause != null) {
            buf.append(" return ");
            returnClause.toString(buf);
        }
        if (isLimited()) {
            // Reached only when isLimited is true; the duration is written first, then the offset.
            buf.append(" limit ").append(limitDuration).append(", ").append(limitOffset);
        }
        return buf.toString();
    }

    public String toString() {
        return makeQueryString();
    }

    public Path getFromPath() {
        return fromPath;
    }

    public void setFromPath(Path fromPath) {
        this.fromPath = fromPath;
    }

    public Clause getWhereClause() {
        return whereClause;
    }

    public void setWhereClause(Clause whereClause) {
        this.whereClause = whereClause;
    }

    public ReturnClause getReturnClause() {
        return returnClause;
    }

    public void setReturnClause(ReturnClause returnClause) {
        this.returnClause = returnClause;
    }

    public ORDER_BY_TYPE getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(ORDER_BY_TYPE orderBy) {
        this.orderBy = orderBy;
    }

    public ORDER_BY_DIR getOrderByDirection() {
        return orderByDirection;
    }

    public void setOrderByDirection(ORDER_BY_DIR orderByDirection) {
        this.orderByDirection = orderByDirection;
    }

    public int getGroupBy() {
        return groupBy;
    }

    public void setGroupBy(int groupBy) {
        this.groupBy = groupBy;
    }

    public void setLimit(int offset, int duration) {
        this.limitOffset = offset;
        this.limitDuration = duration;
    }

    public boolean isLimited() {
        return limitDuration >= 0;
    }

    public int getLimitOffset() {
        return limitOffset;
    }

    public int getLimitDuration() {
        return limitDuration;
    }
}
