/*
 * Tokenizes a path into one token per component, reading a character at a time, with pos counting
 * the characters read so far to give each token's offsets. Runs of '/' between components are
 * skipped, so "a//b" gives "a" and "b", and a trailing slash gives no empty token.
 */
package com.evbevex.fisheye.lucene;

import java.io.IOException;
import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;

/**
 * Splits a path at '/' into its components. A leading '/' gives a first token "/", so a phrase
 * query for "/a/b" matches only paths that start with a/b.
 */
public class PathAnalyzer extends Analyzer {
    public static final String ROOT = "/";

    private static class PathTokenizer extends Tokenizer {
        private int pos;

        PathTokenizer(Reader input) {
            super(input);
        }

        public Token next() throws IOException {
            int ch = input.read();
            if (ch == -1) return null;
            pos++;
            // Only a '/' as the very first character gives the ROOT token, at offsets 0..1; any
            // later slash is a separator.
            if (pos == 1 && ch == '/') {
                return new Token(ROOT, 0, 1);
            }
            while (ch == '/') {
                ch = input.read();
                if (ch == -1) return null;
                pos++;
            }
            // pos already counts ch, so start is ch's offset; "/ab" gives "/" at 0..1 and "ab" at
            // 1..3.
            int start = pos - 1;
            StringBuffer buf = new StringBuffer();
            while (ch != -1 && ch != '/') {
                buf.append((char) ch);
                ch = input.read();
                pos++;
            }
            return new Token(buf.toString(), start, start + buf.length());
        }
    }

    public TokenStream tokenStream(String fieldName, Reader reader) {
        return new PathTokenizer(reader);
    }
}
