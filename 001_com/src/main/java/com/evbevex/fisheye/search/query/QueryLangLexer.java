/*
 * Splits query text into tokens for QueryLangParser, as an ANTLR CharScanner that also serves as
 * the parser's TokenStream. nextToken skips whitespace, records the start position and dispatches
 * on the first character. Punctuation and comparison operators become fixed tokens, and a quote
 * starts a string literal. Anything else is read as a bare run that becomes a keyword, a date or a
 * word, tried in that order. Keywords come from the parser's token names, gathered once per class,
 * and relative dates resolve against the public now and timezone fields, which a caller may set
 * before lexing.
 */
package com.evbevex.fisheye.search.query;

import antlr.CharBuffer;
import antlr.CharStreamException;
import antlr.CharStreamIOException;
import antlr.CommonToken;
import antlr.NoViableAltForCharException;
import antlr.RecognitionException;
import antlr.Token;
import antlr.TokenStream;
import antlr.TokenStreamException;
import antlr.TokenStreamIOException;
import antlr.TokenStreamRecognitionException;

import java.io.Reader;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The lexer of the query language. Keywords are matched without regard to case; dates are
 * yyyy-MM-dd (or yyyy/MM/dd) with an optional "THH:mm[:ss]" time and zone, or one of now, today,
 * yesterday and tomorrow, each optionally followed by offsets such as "-2d" or "+1w"
 * (s, m, h, d, w, M, y); they are read in {@link #timezone} relative to {@link #now}.
 */
public class QueryLangLexer extends antlr.CharScanner implements QueryLangParserTokenTypes, TokenStream {

    /**
     * Keeps the parsed instant in milliseconds alongside the source text.
     */
    public static class DateToken extends CommonToken {
        public long date;

        public DateToken(String text, long date) {
            super(DATE, text);
            this.date = date;
        }
    }

    /**
     * text is the literal as written, with quotes and escapes included; value is the content with
     * escapes resolved.
     */
    public static class StringLiteralToken extends CommonToken {
        public String value;

        public StringLiteralToken(String text, String value) {
            super(STRING_LITERAL, text);
            this.value = value;
        }
    }

    private static final Map<String, Integer> LITERALS = new HashMap<String, Integer>();
    static {
        // Token names written with surrounding double quotes are keyword literals; each is stored
        // without the quotes and lower-cased. readThing lower-cases its word before the lookup, so
        // keywords match in any case.
        for (int i = 0; i < QueryLangParser._tokenNames.length; i++) {
            String n = QueryLangParser._tokenNames[i];
            if (n.startsWith("\"")) {
                LITERALS.put(n.substring(1, n.length() - 1).toLowerCase(Locale.US), i);
            }
        }
    }

    /**
     * Characters that end a bare word even without whitespace, so "date>=today" splits into date,
     * >= and today.
     */
    private static final String DELIMS = ",()[]\"'=<>!";
    /**
     * Groups 1 to 3 are year, month and day, and 4 to 6 an optional time. Group 7 is an optional
     * zone, either Z or a signed offset with or without a colon, and group 8 holds any trailing
     * offsets such as "-1d+2h".
     */
    private static final Pattern DATETIME = Pattern.compile(
            "(\\d{4})[-/](\\d{1,2})[-/](\\d{1,2})(?:T(\\d{1,2}):(\\d{2})(?::(\\d{2}))?)?(Z|[+-]\\d{2}:?\\d{2})?((?:[+-]\\d+[smhdwMy])*)");
    private static final Pattern DATECONSTANT = Pattern.compile(
            "((?i:now|today|yesterday|tomorrow))((?:[+-]\\d+[smhdwMy])*)");
    /**
     * One offset: sign, amount and unit letter, where M is months and m is minutes.
     */
    private static final Pattern DURATION = Pattern.compile("([+-])(\\d+)([smhdwMy])");

    /**
     * Fixed when the lexer is made, so every relative date in one query refers to the same
     * instant.
     */
    public long now = System.currentTimeMillis();
    public TimeZone timezone = TimeZone.getDefault();

    public QueryLangLexer(Reader in) {
        super(new CharBuffer(in));
    }

    public Token nextToken() throws TokenStreamException {
        try {
            char c = LA(1);
            while (c != EOF_CHAR && Character.isWhitespace(c)) {
                consume();
                c = LA(1);
            }
            // The position is taken after whitespace, so each token points at its own first
            // character.
            int line = getLine();
            int col = getColumn();
            Token t = readToken(c);
            t.setLine(line);
            t.setColumn(col);
            return t;
        } catch (RecognitionException e) {
            // Wrapped to fit the TokenStream contract; FishQuery.parse reports the inner
            // exception.
            throw new TokenStreamRecognitionException(e);
        } catch (CharStreamException e) {
            // An I/O failure of the character buffer keeps its IOException; other character errors
            // carry only their message.
            if (e instanceof CharStreamIOException) {
                throw new TokenStreamIOException(((CharStreamIOException) e).io);
            }
            throw new TokenStreamException(e.getMessage());
        }
    }

    private Token readToken(char c) throws RecognitionException, CharStreamException {
        switch (c) {
            case EOF_CHAR:
                // End of input gives the EOF token with null text, every time it is asked.
                return new CommonToken(Token.EOF_TYPE, null);
            case ',':
                consume();
                return new CommonToken(COMMA, ",");
            case '(':
                consume();
                return new CommonToken(LPAREN, "(");
            case ')':
                consume();
                return new CommonToken(RPAREN, ")");
            case '[':
                consume();
                return new CommonToken(LBRACK, "[");
            case ']':
                consume();
                return new CommonToken(RBRACK, "]");
            case '=':
                consume();
                // One character of look-ahead picks the longer operator: "==", then "=~",
                // otherwise "=".
                if (LA(1) == '=') {
                    consume();
                    return new CommonToken(EQEQ, "==");
                }
                if (LA(1) == '~') {
                    consume();
                    return new CommonToken(REMATCH, "=~");
                }
                return new CommonToken(EQ, "=");
            case '!':
                consume();
                // A lone '!' is an error; only "!=" is valid.
                if (LA(1) != '=') {
                    throw new NoViableAltForCharException(LA(1), getFilename(), getLine(), getColumn());
                }
                consume();
                return new CommonToken(NEQ, "!=");
            case '<':
                consume();
                if (LA(1) == '=') {
                    consume();
                    return new CommonToken(LTE, "<=");
                }
                if (LA(1) == '>') {
                    consume();
                    // "<>" is a second spelling of not-equal.
                    return new CommonToken(NEQ, "<>");
                }
                return new CommonToken(LT, "<");
            case '>':
                consume();
                if (LA(1) == '=') {
                    consume();
                    return new CommonToken(GTE, ">=");
                }
                return new CommonToken(GT, ">");
            case '"':
            case '\'':
                return readString(c);
            default:
                return readThing();
        }
    }

    /**
     * Either quote character opens a string, and only the same character closes it, so 'say "hi"'
     * keeps its inner double quotes as text.
     */
    private Token readString(char quote) throws RecognitionException, CharStreamException {
        StringBuffer text = new StringBuffer();
        StringBuffer value = new StringBuffer();
        text.append(quote);
        consume();
        while (true) {
            char c = LA(1);
            // End of input before the closing quote, or right after a backslash, is an error.
            if (c == EOF_CHAR) {
                throw new RecognitionException("unterminated string literal", getFilename(), getLine(), getColumn());
            }
            consume();
            text.append(c);
            if (c == quote) {
                break;
            }
            // A backslash takes the next character. n, t and r become control characters, u takes
            // four hex digits, and anything else stands for itself, so \" and \\ give a quote and
            // a backslash, as Clause.quoteString writes them.
            if (c == '\\') {
                char e = LA(1);
                if (e == EOF_CHAR) {
                    throw new RecognitionException("unterminated string literal", getFilename(), getLine(), getColumn());
                }
                consume();
                text.append(e);
                switch (e) {
                    case 'n': value.append('\n'); break;
                    case 't': value.append('\t'); break;
                    case 'r': value.append('\r'); break;
                    case 'u': {
                        StringBuffer hex = new StringBuffer();
                        for (int i = 0; i < 4; i++) {
                            char h = LA(1);
                            if (Character.digit(h, 16) < 0) {
                                throw new NoViableAltForCharException(h, getFilename(), getLine(), getColumn());
                            }
                            consume();
                            hex.append(h);
                        }
                        text.append(hex);
                        value.append((char) Integer.parseInt(hex.toString(), 16));
                        break;
                    }
                    default: value.append(e);
                }
            } else {
                value.append(c);
            }
        }
        return new StringLiteralToken(text.toString(), value.toString());
    }

    /**
     * readToken handles every delimiter and whitespace is already skipped, so the run read here
     * always holds at least one character.
     */
    private Token readThing() throws RecognitionException, CharStreamException {
        StringBuffer buf = new StringBuffer();
        char c = LA(1);
        while (c != EOF_CHAR && !Character.isWhitespace(c) && DELIMS.indexOf(c) < 0) {
            buf.append(c);
            consume();
            c = LA(1);
        }
        String text = buf.toString();
        Integer literal = LITERALS.get(text.toLowerCase(Locale.US));
        // Keywords take precedence: a word equal to a keyword in any case is never read as a date
        // or a plain word.
        if (literal != null) {
            return new CommonToken(literal.intValue(), text);
        }
        Long date = parseDate(text);
        if (date != null) {
            return new DateToken(text, date.longValue());
        }
        return new CommonToken(WORD, text);
    }

    /**
     * Returns null when the text has neither date form, and throws when it has the absolute form
     * but names no real calendar date.
     */
    private Long parseDate(String text) throws RecognitionException {
        Calendar cal;
        String durations;
        Matcher m = DATETIME.matcher(text);
        if (m.matches()) {
            TimeZone tz = timezone;
            // An explicit zone replaces the lexer's timezone: "Z" means GMT, and "+05:30" becomes
            // the zone id "GMT+05:30".
            if (m.group(7) != null) {
                tz = m.group(7).equals("Z") ? TimeZone.getTimeZone("GMT") : TimeZone.getTimeZone("GMT" + m.group(7));
            }
            cal = new GregorianCalendar(tz, Locale.US);
            // Non-lenient, so out-of-range fields fail instead of rolling over, and clear zeroes
            // the milliseconds. getTimeInMillis below forces that check, turning a month 13 or a
            // February 30 into a RecognitionException.
            cal.setLenient(false);
            cal.clear();
            // Calendar months count from 0, so month 1 in the text becomes 0.
            cal.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)),
                    m.group(4) == null ? 0 : Integer.parseInt(m.group(4)),
                    m.group(5) == null ? 0 : Integer.parseInt(m.group(5)),
                    m.group(6) == null ? 0 : Integer.parseInt(m.group(6)));
            try {
                cal.getTimeInMillis();
            } catch (IllegalArgumentException e) {
                throw new RecognitionException("invalid date " + text, getFilename(), getLine(), getColumn());
            }
            durations = m.group(8);
        } else {
            m = DATECONSTANT.matcher(text);
            if (!m.matches()) {
                return null;
            }
            // Constants start at now in the lexer's timezone. All but "now" drop to midnight, and
            // yesterday and tomorrow then step one day back or forward, so at 15:20 "yesterday" is
            // 00:00 of the previous day.
            cal = new GregorianCalendar(timezone, Locale.US);
            cal.setTimeInMillis(now);
            String k = m.group(1).toLowerCase(Locale.US);
            if (!k.equals("now")) {
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                if (k.equals("yesterday")) cal.add(Calendar.DAY_OF_MONTH, -1);
                if (k.equals("tomorrow")) cal.add(Calendar.DAY_OF_MONTH, 1);
            }
            durations = m.group(2);
        }
        // Offsets apply left to right with Calendar.add, so "today-1M+2d" first goes back a month,
        // then forward two days.
        Matcher d = DURATION.matcher(durations);
        while (d.find()) {
            int n = Integer.parseInt(d.group(2));
            if (d.group(1).equals("-")) n = -n;
            // Unit letters are case-sensitive, and the regex admits only s, m, h, d, w, M and y,
            // so the default branch is always y.
            switch (d.group(3).charAt(0)) {
                case 's': cal.add(Calendar.SECOND, n); break;
                case 'm': cal.add(Calendar.MINUTE, n); break;
                case 'h': cal.add(Calendar.HOUR_OF_DAY, n); break;
                case 'd': cal.add(Calendar.DAY_OF_MONTH, n); break;
                case 'w': cal.add(Calendar.WEEK_OF_YEAR, n); break;
                case 'M': cal.add(Calendar.MONTH, n); break;
                default: cal.add(Calendar.YEAR, n);
            }
        }
        return cal.getTimeInMillis();
    }
}
