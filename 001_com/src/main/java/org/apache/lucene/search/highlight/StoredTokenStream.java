package org.apache.lucene.search.highlight;

import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenStream;

/**
 * A token stream over tokens already made, which can also hand them all back at once.
 */
public class StoredTokenStream extends TokenStream {
    private final Token[] tokens;
    private int current;

    public StoredTokenStream(Token[] tokens) {
        this.tokens = tokens;
    }

    public Token[] getTokens() {
        return tokens;
    }

    public Token next() {
        return current < tokens.length ? tokens[current++] : null;
    }
}
