package org.apache.lucene.search.highlight;

import java.io.IOException;

import org.apache.lucene.analysis.TokenStream;

/**
 * The library's highlighter, taking the text to highlight as any CharSequence (such as text
 * rebuilt from term vectors).
 */
public class Highlighter2 extends Highlighter {
    public Highlighter2(Formatter formatter, Scorer scorer) {
        super(formatter, scorer);
    }

    public String[] getBestFragments(TokenStream tokenStream, CharSequence text, int maxNumFragments) throws IOException {
        return getBestFragments(tokenStream, text.toString(), maxNumFragments);
    }
}
