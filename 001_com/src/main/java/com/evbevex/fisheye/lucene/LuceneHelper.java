package com.evbevex.fisheye.lucene;

import org.apache.lucene.document.Field;

public class LuceneHelper {
    /**
     * A stored, untokenized field: the value is one term, as given.
     */
    public static Field Keyword(String name, String value) {
        return new Field(name, value, Field.Store.YES, Field.Index.UN_TOKENIZED);
    }
}
