package org.apache.lucene.search.highlight;

/**
 * Keeps the whole text as one fragment.
 */
public class NullFragmenter2 extends NullFragmenter {
}
