/*
 * Builds the "is deleted" and "is added" query terms: each factory pairs a CommonSchema entity
 * class with the keyword that toString writes back as query text.
 */
package com.evbevex.fisheye.search.query;

import com.evbevex.fisheye.rep.impl.CommonSchema;
import com.evbevex.obfuscate.idbkexg52._Cu;
import com.evbevex.obfuscate.idbkexg52._EntityClass;

public class StateClause extends AbstractTermClause {
    private final String state;

    public static StateClause isDeleted() {
        return new StateClause(CommonSchema.E_ISDELETED_TO_REVID, "deleted");
    }

    public static StateClause isAdded() {
        return new StateClause(CommonSchema.E_ISADDED_TO_REVID, "added");
    }

    private StateClause(_EntityClass ec, String state) {
        super(ec, _Cu.alloc(), null);
        this.state = state;
    }

    void toString(StringBuffer buf) {
        buf.append("is ").append(state);
    }
}
