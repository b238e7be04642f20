/*
 * Rebuilds a token stream from a term vector that has offsets. It makes one token for each
 * occurrence of each term and orders the tokens by their place in the text.
 */
package org.apache.lucene.search.highlight;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.apache.lucene.analysis.Token;
import org.apache.lucene.index.TermPositionVector;
import org.apache.lucene.index.TermVectorOffsetInfo;

/**
 * Rebuilds the token stream of a field from its term vector (terms with offsets), in text order.
 */
public class TokenSources2 {
    public static StoredTokenStream getTokenStream(TermPositionVector tpv) {
        String[] terms = tpv.getTerms();
        List<Token> tokens = new ArrayList<Token>();
        for (int t = 0; t < terms.length; t++) {
            TermVectorOffsetInfo[] offsets = tpv.getOffsets(t);
            // Terms stored without offsets give no tokens.
            if (offsets == null) continue;
            for (TermVectorOffsetInfo o : offsets) {
                tokens.add(new Token(terms[t], o.getStartOffset(), o.getEndOffset()));
            }
        }
        Token[] result = tokens.toArray(new Token[tokens.size()]);
        Arrays.sort(result, new Comparator<Token>() {
            public int compare(Token a, Token b) {
                // Orders by start offset, then by end offset: tokens at 5-9 and 5-7 come out as
                // 5-7, then 5-9. The object sort is stable, so equal spans keep their term order.
                return a.startOffset() != b.startOffset() ? a.startOffset() - b.startOffset() : a.endOffset() - b.endOffset();
            }
        });
        return new StoredTokenStream(result);
    }
}
