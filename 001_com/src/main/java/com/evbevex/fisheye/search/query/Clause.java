package com.evbevex.fisheye.search.query;

import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.search.QueryBuilder;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * One condition of a query's where-clause. A clause hands itself to a {@link QueryBuilder}, which
 * turns what it can into an index query, and it decides for a single revision whether it matches.
 */
public abstract class Clause {

    public void accept(QueryBuilder qb) throws IOException {
        qb.visitClause(this);
    }

    /**
     * By default a revision matches when it is in the clause's own index query; a clause with no
     * index query matches every revision.
     */
    public boolean matches(FileRevision rev, BaseQueryEvaluator ev) throws IOException, DbException {
        return ev.inQuery(this, rev);
    }

    abstract void toString(StringBuffer buf);

    public String toString() {
        StringBuffer buf = new StringBuffer();
        toString(buf);
        return buf.toString();
    }

    public static void quoteString(String s, StringBuffer buf) {
        buf.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') buf.append('\\');
            buf.append(c);
        }
        buf.append('"');
    }

    /**
     * A date as the lexer reads it back, in GMT: 2008-01-31T10:00:00Z.
     */
    static String dateString(long date) {
        if (date <= MIN_DATE) date = MIN_DATE;
        if (date >= MAX_DATE) date = MAX_DATE;
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date(date));
    }

    private static final long MIN_DATE = -62135769600000L;
    private static final long MAX_DATE = 253402300799000L;

    static void opString(int op, StringBuffer buf) {
        buf.append(new String[]{"", "=", "!=", "<", "<=", ">", ">="}[op]);
    }

    static boolean compare(long a, long b, int op) {
        switch (op) {
            case 1: return a == b;
            case 2: return a != b;
            case 3: return a < b;
            case 4: return a <= b;
            case 5: return a > b;
            default: return a >= b;
        }
    }
}
