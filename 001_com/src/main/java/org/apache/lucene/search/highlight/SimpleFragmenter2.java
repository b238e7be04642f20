package org.apache.lucene.search.highlight;

/**
 * Cuts the text into fragments of about the given number of characters.
 */
public class SimpleFragmenter2 extends SimpleFragmenter {
    public SimpleFragmenter2(int fragmentSize) {
        super(fragmentSize);
    }
}
