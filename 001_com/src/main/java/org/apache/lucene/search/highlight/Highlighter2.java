package org.apache.lucene.search.highlight;

import java.io.IOException;

import org.apache.lucene.analysis.TokenStream;

/**
 * The library's highlighter, HTML-escaping the text around the highlighted terms, and taking the
 * text as any CharSequence (such as text rebuilt from term vectors).
 */
public class Highlighter2 extends Highlighter {
    public Highlighter2(Formatter formatter, Scorer scorer) {
        super(formatter, new SimpleHTMLEncoder2(), scorer);
    }

    public String[] getBestFragments(TokenStream tokenStream, CharSequence text, int maxNumFragments) throws IOException {
        return getBestFragments(tokenStream, text.toString(), maxNumFragments);
    }
}
