package com.evbevex.fisheye.lucene;

import java.io.IOException;
import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;

/**
 * Makes every character (lower-cased) a token of its own, delimiters included, so a phrase of
 * characters finds any part of a name: "Foo.java" gives "f", "o", "o", ".", "j", ...
 */
public class CharAnalyzer extends Analyzer {
    private static class CharTokenizer extends Tokenizer {
        private int pos;

        CharTokenizer(Reader input) {
            super(input);
        }

        public Token next() throws IOException {
            int ch;
            do {
                ch = input.read();
                if (ch == -1) return null;
                pos++;
            } while (Character.isWhitespace((char) ch));
            return new Token(String.valueOf(Character.toLowerCase((char) ch)), pos - 1, pos);
        }
    }

    public TokenStream tokenStream(String fieldName, Reader reader) {
        return new CharTokenizer(reader);
    }
}
