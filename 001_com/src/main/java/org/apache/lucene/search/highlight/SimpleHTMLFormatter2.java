package org.apache.lucene.search.highlight;

/**
 * Wraps each highlighted term in the given tags.
 */
public class SimpleHTMLFormatter2 extends SimpleHTMLFormatter {
    public SimpleHTMLFormatter2(String preTag, String postTag) {
        super(preTag, postTag);
    }
}
