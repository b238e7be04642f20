package com.evbevex.fisheye.search.query;

import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileRevision;

import java.io.IOException;

/**
 * "tagged T" (op 1) is the revision carrying tag T; the other operators compare a revision with
 * the tagged revision of the same file on the same branch (op as in {@link DateClause}).
 */
public class TaggedClause extends Clause {
    private final String tag;
    private final int op;

    public TaggedClause(String tag, int op) {
        this.tag = tag;
        this.op = op;
    }

    public boolean matches(FileRevision rev, BaseQueryEvaluator ev) throws IOException, DbException {
        if (op == 1) return rev.getTags().contains(tag);
        if (op == 2) return !rev.getTags().contains(tag);
        FileRevision tagged = ev.findTaggedRevision(rev, tag);
        return tagged != null && compare(rev.getDate(), tagged.getDate(), op);
    }

    void toString(StringBuffer buf) {
        buf.append("tagged ");
        opString(op, buf);
        buf.append(' ');
        quoteString(tag, buf);
    }
}
