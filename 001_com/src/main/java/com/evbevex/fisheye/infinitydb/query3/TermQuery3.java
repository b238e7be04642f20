/*
 * Builds a key prefix of index, value and an optional attribute once, in the constructor, and
 * answers the query as an _ItemSubspace of db under that prefix. The four constructors differ only
 * in the type of value they append.
 */
package com.evbevex.fisheye.infinitydb.query3;

import com.evbevex.fisheye.lucene.LuceneConnection;
import com.evbevex.obfuscate.idbkexg52._Attribute;
import com.evbevex.obfuscate.idbkexg52._Cu;
import com.evbevex.obfuscate.idbkexg52._EntityClass;
import com.evbevex.obfuscate.idbkexg52._ItemSpace;
import com.evbevex.obfuscate.idbkexg52._ItemSubspace;

/**
 * Matches the ids filed under one value of an index: the items (index, value, attribute, id), or
 * (index, value, id) when attribute is null.
 */
public class TermQuery3 extends Query3 {
    /**
     * Every subspace this query creates is handed this same prefix, so it must not change after
     * construction.
     */
    private final _Cu prefix;

    public TermQuery3(_EntityClass index, _Cu value, _Attribute attribute) {
        prefix = _Cu.alloc().append(index).append(value);
        // Without an attribute the prefix ends after the value, and the subspace covers (index,
        // value, id) items.
        if (attribute != null) prefix.append(attribute);
    }

    public TermQuery3(_EntityClass index, String value, _Attribute attribute) {
        prefix = _Cu.alloc().append(index).append(value);
        if (attribute != null) prefix.append(attribute);
    }

    public TermQuery3(_EntityClass index, long value, _Attribute attribute) {
        prefix = _Cu.alloc().append(index).append(value);
        if (attribute != null) prefix.append(attribute);
    }

    public TermQuery3(_EntityClass index, boolean value, _Attribute attribute) {
        prefix = _Cu.alloc().append(index).append(value);
        if (attribute != null) prefix.append(attribute);
    }

    /**
     * Nothing is read here, which is why this method, unlike the other queries, declares no
     * DbException.
     */
    public _ItemSpace asItemSpace(_ItemSpace db, LuceneConnection conn) {
        return new _ItemSubspace(db, prefix);
    }

    public String toString() {
        return "Term" + prefix;
    }
}
