/*
 * Stores an index entity, a value and an attribute given by a subclass's constructor, and routes
 * itself to QueryBuilder.visitTermClause, which turns those three into one TermQuery3. Matching of
 * single revisions is left to the subclasses.
 */
package com.evbevex.fisheye.search.query;

import com.evbevex.fisheye.search.QueryBuilder;
import com.evbevex.obfuscate.idbkexg52._Attribute;
import com.evbevex.obfuscate.idbkexg52._Cu;
import com.evbevex.obfuscate.idbkexg52._EntityClass;

import java.io.IOException;

/**
 * A clause answered by one index term: the revisions listed under the value in an index entity.
 */
public abstract class AbstractTermClause extends Clause {
    private final _EntityClass entity;
    private final _Cu value;
    private final _Attribute attribute;

    protected AbstractTermClause(_EntityClass entity, _Cu value, _Attribute attribute) {
        this.entity = entity;
        this.value = value;
        this.attribute = attribute;
    }

    public _EntityClass getEntity() {
        return entity;
    }

    public _Cu getValue() {
        return value;
    }

    public _Attribute getAttribute() {
        return attribute;
    }

    public void accept(QueryBuilder qb) throws IOException {
        qb.visitTermClause(this);
    }
}
