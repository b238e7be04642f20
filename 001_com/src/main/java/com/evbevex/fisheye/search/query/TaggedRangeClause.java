package com.evbevex.fisheye.search.query;

import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileRevision;

import java.io.IOException;

/**
 * "between tags [A, B)", "after tag A", "before tag B": revisions of a file from its revision
 * tagged A to its revision tagged B (on the same branch). A file without such a tagged revision
 * has no revision in the range.
 */
public class TaggedRangeClause extends Clause {
    private String startTag;
    private String endTag;
    private boolean startInclusive = true;
    private boolean endInclusive = true;

    public void setStartTag(String startTag) {
        this.startTag = startTag;
    }

    public void setEndTag(String endTag) {
        this.endTag = endTag;
    }

    public void setStartInclusive(boolean startInclusive) {
        this.startInclusive = startInclusive;
    }

    public void setEndInclusive(boolean endInclusive) {
        this.endInclusive = endInclusive;
    }

    public boolean matches(FileRevision rev, BaseQueryEvaluator ev) throws IOException, DbException {
        if (startTag != null) {
            FileRevision start = ev.findTaggedRevision(rev, startTag);
            if (start == null || !compare(rev.getDate(), start.getDate(), startInclusive ? 6 : 5)) return false;
        }
        if (endTag != null) {
            FileRevision end = ev.findTaggedRevision(rev, endTag);
            if (end == null || !compare(rev.getDate(), end.getDate(), endInclusive ? 4 : 3)) return false;
        }
        return true;
    }

    void toString(StringBuffer buf) {
        if (startTag != null && endTag != null) {
            buf.append("between tags ").append(startInclusive ? '[' : '(');
            quoteString(startTag, buf);
            buf.append(", ");
            quoteString(endTag, buf);
            buf.append(endInclusive ? ']' : ')');
        } else if (startTag != null) {
            buf.append("after tag ");
            quoteString(startTag, buf);
        } else {
            buf.append("before tag ");
            quoteString(endTag, buf);
        }
    }
}
