/*
 * Lucene analyzer that splits text into maximal runs of letters or digits and runs of
 * OPERATOR_CHARS, lowercasing them and dropping every other character. For example, "a+=b c"
 * yields "a", "+=", "b", "c". Token offsets count characters read from the stream, and runs longer
 * than MAX_TOKEN_LEN are cut short in the token text.
 */
package com.evbevex.fisheye.lucene;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;

public class FreeTextAnalyzer extends Analyzer {
    /**
     * Only this many characters are kept per token; the rest of the run is still read and counted
     * in mCurrentPos, so the next token's offsets stay correct.
     */
    private static final int MAX_TOKEN_LEN = 100;
    /**
     * Underscore and dot count as operators here, so "foo_bar.baz" splits into five tokens.
     */
    private final static IntSet OPERATOR_CHARS = new IntOpenHashSet();

    static {
        OPERATOR_CHARS.add('+');
        OPERATOR_CHARS.add('-');
        OPERATOR_CHARS.add('*');
        OPERATOR_CHARS.add('/');
        OPERATOR_CHARS.add('%');
        OPERATOR_CHARS.add('\\');
        OPERATOR_CHARS.add('=');
        OPERATOR_CHARS.add('<');
        OPERATOR_CHARS.add('>');
        OPERATOR_CHARS.add('!');
        OPERATOR_CHARS.add('~');
        OPERATOR_CHARS.add('.');
        OPERATOR_CHARS.add('&');
        OPERATOR_CHARS.add('|');
        OPERATOR_CHARS.add('^');
        OPERATOR_CHARS.add('[');
        OPERATOR_CHARS.add(']');
        OPERATOR_CHARS.add('_');
    }

    private static class SmartyPantsTokenStream extends Tokenizer {
        /**
         * Number of characters consumed so far. A character that is pushed back is not counted
         * until it is read again.
         */
        private int mCurrentPos;
        private final PushbackReader pb;

        public SmartyPantsTokenStream(Reader input) {
            super(input);
            // A one-character pushback lets the character that ended a run be returned to the
            // stream, so it starts the next token. All reads go through pb, not through input
            // directly.
            pb = new PushbackReader(input, 1);
        }

        public static final int WORD = 1;
        public static final int OPER = 2;
        public static final int SKIP = 3;

        public static int typeOf(char c) {
            if (isWord(c)) {
                return WORD;
            }

            if (isOper(c)) {
                return OPER;
            }

            return SKIP;

        }

        /**
         * Returns null at end of input. Leading characters that are neither word nor operator are
         * skipped, and the first kept character fixes the token's type.
         */
        public Token next() throws IOException {
            int type = SKIP;
            int ch;


            while (-1 != (ch = pb.read())) {
                mCurrentPos++;
                type = typeOf((char) ch);
                if (type != SKIP) {
                    break;
                }
            }

            if (ch == -1) {
                return null;
            }

            // mCurrentPos was already incremented for the first character, so start is its
            // zero-based offset.
            int start = mCurrentPos - 1;
            StringBuffer buf = new StringBuffer();
            buf.append(normalize((char) ch));


            while (-1 != (ch = pb.read())) {
                int nextType = typeOf((char) ch);
                // Any change of type ends the token, including a skipped character, which is
                // pushed back and then skipped at the start of the next call.
                if (nextType != type) {
                    pb.unread(ch);
                    break;
                }

                mCurrentPos++;
                if (buf.length() < MAX_TOKEN_LEN) {
                    buf.append(normalize((char) ch));
                }
            }


            // The end offset comes from the kept length, so for a truncated run it is start plus
            // MAX_TOKEN_LEN, not the position where the run ended.
            final Token tok = new Token(buf.toString(), start, start + buf.length());
            return tok;
        }

        private char normalize(char c) {
            // Character.toLowerCase ignores locale, so case folding does not depend on the default
            // locale.
            return Character.toLowerCase(c);
        }

        private static boolean isOper(char c) {
            return OPERATOR_CHARS.contains(c);
        }

        private static boolean isWord(char c) {
            return Character.isLetterOrDigit(c);
        }
    }

    public TokenStream tokenStream(String fieldName, Reader reader) {
        return new SmartyPantsTokenStream(reader);
    }
}
