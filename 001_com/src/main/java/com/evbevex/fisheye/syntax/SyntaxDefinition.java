/*
 * Parses syntaxdef text into rules and applies them to text as regions. parse reads the whole
 * Reader into a string and hands it to DefParser, a recursive-descent parser with one cursor that
 * builds a Rule, made of a compiled Pattern and its RegionSpecs, for each rule line. addRegions
 * runs a matcher for every rule over a span and repeatedly takes the earliest match. It turns that
 * match's RegionSpecs into Regions, with ${n} filled in by substitute, and moves past the match.
 * Parse errors become IllegalArgumentException inside DefParser and are turned into messages in
 * the caller's error list.
 */
package com.evbevex.fisheye.syntax;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * A set of rules that split a text into regions, read from syntaxdef text:
 * <pre>
 * syntaxdef java {
 *   /\/\/.*$/ : { region { type=comment; findlinks=true; } }
 *   /"(\\.|[^"\\])*"/ : { region { type=string; } }
 *   /\b(class|public)\b/ : { region ${1} { type=keyword; } }
 *   /\s+/ : ;
 * }
 * </pre>
 * A rule is a regular expression (flags i, s, x after the closing slash; ^ and $ match at line
 * ends) and what to make of a match: nothing (";") or regions over the whole match or over one of
 * its groups, whose property values may name groups as ${n}. The text is scanned left to right;
 * at each point the rule matching nearest wins, the earlier rule on a tie.
 */
public class SyntaxDefinition {

    /**
     * Highlights nothing: a text parsed with it is one plain region in which links are looked for.
     */
    public static final SyntaxDefinition PASS_THRU = new SyntaxDefinition("none", Collections.<Rule>emptyList()) {
        // Adds no regions itself (its rule list is empty), so Linker's search within the findlinks
        // region is left to the link definitions; empty text gives one region [0,0).
        public RegionList getRegions(CharSequence text) {
            RegionList regions = new RegionList();
            regions.add(new Region(0, text.length(), Collections.singletonMap(Linker.FINDLINKS, "true")));
            return regions;
        }
    };

    /**
     * Matches a ${n} reference with the digits in group 1; used both when parsing region groups
     * and when filling property values.
     */
    private static final Pattern GROUP_REF = Pattern.compile("\\$\\{(\\d+)\\}");

    /**
     * Group 0 means the whole match; the parser rejects numbers above the pattern's group count.
     */
    static class RegionSpec {
        final int group;
        final Map<String, String> props;

        RegionSpec(int group, Map<String, String> props) {
            this.group = group;
            this.props = props;
        }
    }

    /**
     * An empty regions list is a ";" rule: its matches are used up without producing any region.
     */
    static class Rule {
        final Pattern pattern;
        final List<RegionSpec> regions;

        Rule(Pattern pattern, List<RegionSpec> regions) {
            this.pattern = pattern;
            this.regions = regions;
        }
    }

    private final String name;
    private final List<Rule> rules;

    /**
     * For subclasses that override getRegions; with no rules, addRegions adds nothing.
     */
    protected SyntaxDefinition(String name) {
        this(name, Collections.<Rule>emptyList());
    }

    SyntaxDefinition(String name, List<Rule> rules) {
        this.name = name;
        this.rules = rules;
    }

    public String getName() {
        return name;
    }

    /**
     * The regions of the whole text.
     */
    public RegionList getRegions(CharSequence text) {
        RegionList regions = new RegionList();
        addRegions(text, 0, text.length(), regions);
        return regions;
    }

    /**
     * Adds the regions the rules find in text[start, end) to out.
     */
    public void addRegions(CharSequence text, int start, int end, RegionList out) {
        if (rules.isEmpty()) {
            return;
        }
        Matcher[] matchers = new Matcher[rules.size()];
        int[] found = new int[rules.size()];
        for (int i = 0; i < matchers.length; i++) {
            matchers[i] = rules.get(i).pattern.matcher(text);
            // Transparent bounds let lookarounds and \b see text outside the searched span;
            // without anchoring bounds, ^ and $ match only at real line ends, not at the span's
            // edges.
            matchers[i].useTransparentBounds(true);
            matchers[i].useAnchoringBounds(false);
            // found holds each rule's next match start: -2 not searched yet, -1 no match left in
            // the span, otherwise the start index.
            found[i] = -2;
        }
        int pos = start;
        while (pos < end) {
            int best = -1;
            for (int i = 0; i < matchers.length; i++) {
                // A rule is searched again only when it has never been searched or its cached
                // match starts before pos; a rule at -1 is not searched again.
                if (found[i] == -2 || (found[i] >= 0 && found[i] < pos)) {
                    matchers[i].region(pos, end);
                    found[i] = matchers[i].find() ? matchers[i].start() : -1;
                }
                // The strict < keeps the earlier rule on a tie; rules 0 and 2 both matching at 5
                // gives rule 0.
                if (found[i] >= 0 && (best < 0 || found[i] < found[best])) {
                    best = i;
                }
            }
            if (best < 0) {
                break;
            }
            Matcher m = matchers[best];
            for (RegionSpec spec : rules.get(best).regions) {
                // Groups that did not take part in the match (start -1) or matched nothing produce
                // no region.
                if (m.start(spec.group) >= 0 && m.end(spec.group) > m.start(spec.group)) {
                    out.add(new Region(m.start(spec.group), m.end(spec.group), substitute(spec.props, m)));
                }
            }
            // After an empty match the scan moves one character on, so it cannot loop; an empty
            // match at 7 sets pos to 8.
            pos = m.end() > m.start() ? m.end() : m.start() + 1;
        }
    }

    /**
     * Replaces each ${n} with group n's text, or with "" when n is above the group count or the
     * group did not match; with group 1 as "42", "ref-${1}" becomes "ref-42".
     */
    private static Map<String, String> substitute(Map<String, String> props, Matcher m) {
        Map<String, String> result = new HashMap<String, String>();
        for (Map.Entry<String, String> e : props.entrySet()) {
            Matcher ref = GROUP_REF.matcher(e.getValue());
            StringBuffer sb = new StringBuffer();
            while (ref.find()) {
                int g = Integer.parseInt(ref.group(1));
                // quoteReplacement keeps '$' and '\' in the matched text literal in the result.
                String value = g <= m.groupCount() && m.group(g) != null ? m.group(g) : "";
                ref.appendReplacement(sb, Matcher.quoteReplacement(value));
            }
            ref.appendTail(sb);
            result.put(e.getKey(), sb.toString());
        }
        return result;
    }

    /**
     * Reads one syntaxdef. Problems are added to errors (the result then holds the rules read
     * before them); null when nothing could be read.
     */
    public static SyntaxDefinition parse(Reader in, List<String> errors) {
        // The whole definition is read into memory before parsing; a read error gives null and one
        // message.
        StringBuilder sb = new StringBuilder();
        try {
            char[] buf = new char[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                sb.append(buf, 0, n);
            }
        } catch (IOException e) {
            errors.add("error reading syntax definition: " + e.getMessage());
            return null;
        }
        return new DefParser(sb.toString(), errors).parse();
    }

    /**
     * Every token helper skips whitespace and # comments before it looks at pos, and every error
     * carries the line reached.
     */
    private static class DefParser {
        private final String s;
        private final List<String> errors;
        private int pos = 0;

        DefParser(String s, List<String> errors) {
            this.s = s;
            this.errors = errors;
        }

        SyntaxDefinition parse() {
            List<Rule> rules = new ArrayList<Rule>();
            String name = null;
            try {
                expectWord("syntaxdef");
                name = word();
                expect('{');
                // peek throws at end of input, so a missing '}' ends with an error and keeps the
                // rules already read.
                while (peek() != '}') {
                    rules.add(rule());
                }
                expect('}');
            } catch (IllegalArgumentException e) {
                errors.add(e.getMessage());
                // Without a name there is nothing to return; otherwise the rules read before the
                // error are kept, and the rule that failed is dropped.
                if (name == null) {
                    return null;
                }
            }
            return new SyntaxDefinition(name, rules);
        }

        private Rule rule() {
            Pattern pattern = regex();
            expect(':');
            List<RegionSpec> regions = new ArrayList<RegionSpec>();
            // A ";" right after the colon makes a rule whose matches produce no region.
            if (peek() == ';') {
                pos++;
                return new Rule(pattern, regions);
            }
            expect('{');
            while (peek() != '}') {
                expectWord("region");
                int group = 0;
                if (peek() == '$') {
                    // The ${n} has to start exactly at pos; a reference found later in the text is
                    // rejected.
                    Matcher m = GROUP_REF.matcher(s);
                    if (!m.find(pos) || m.start() != pos) {
                        throw error("expected ${n}");
                    }
                    group = Integer.parseInt(m.group(1));
                    // The pattern's group count is taken from a matcher on empty input, so
                    // /(a)(b)/ accepts ${2} but rejects ${3}.
                    if (group > pattern.matcher("").groupCount()) {
                        throw error("no group " + group + " in /" + pattern.pattern() + "/");
                    }
                    pos = m.end();
                }
                expect('{');
                Map<String, String> props = new HashMap<String, String>();
                while (peek() != '}') {
                    String key = word();
                    expect('=');
                    // A value is either a quoted string, which may hold spaces and ';', or a bare
                    // word.
                    String value = peek() == '"' ? string() : word();
                    props.put(key, value);
                    expect(';');
                }
                expect('}');
                regions.add(new RegionSpec(group, props));
            }
            expect('}');
            return new Rule(pattern, regions);
        }

        private Pattern regex() {
            expect('/');
            StringBuilder re = new StringBuilder();
            while (pos < s.length() && s.charAt(pos) != '/') {
                char c = s.charAt(pos++);
                // \/ becomes a plain '/' because '/' ends the expression, so /a\/b/ compiles
                // "a/b"; any other escape is kept with its next character, so \\ cannot end the
                // expression early.
                if (c == '\\' && pos < s.length() && s.charAt(pos) == '/') {
                    re.append('/');
                    pos++;
                } else {
                    re.append(c);
                    if (c == '\\' && pos < s.length()) {
                        re.append(s.charAt(pos++));
                    }
                }
            }
            if (pos >= s.length()) {
                throw error("unterminated regular expression");
            }
            pos++;
            // MULTILINE is always on, so ^ and $ work per line.
            int flags = Pattern.MULTILINE;
            // Flag letters follow the closing slash directly, so /x/is adds CASE_INSENSITIVE and
            // DOTALL, and any other letter is an error.
            while (pos < s.length() && Character.isLetter(s.charAt(pos))) {
                char f = s.charAt(pos++);
                if (f == 'i') {
                    flags |= Pattern.CASE_INSENSITIVE;
                } else if (f == 's') {
                    flags |= Pattern.DOTALL;
                } else if (f == 'x') {
                    flags |= Pattern.COMMENTS;
                } else {
                    throw error("unknown regular expression flag " + f);
                }
            }
            try {
                return Pattern.compile(re.toString(), flags);
            } catch (PatternSyntaxException e) {
                throw error("bad regular expression: " + e.getDescription());
            }
        }

        /**
         * A backslash makes the next character literal, so "a\"b" reads as a"b; \n is read as the
         * letter n.
         */
        private String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            while (pos < s.length() && s.charAt(pos) != '"') {
                char c = s.charAt(pos++);
                if (c == '\\' && pos < s.length()) {
                    c = s.charAt(pos++);
                }
                sb.append(c);
            }
            if (pos >= s.length()) {
                throw error("unterminated string");
            }
            pos++;
            return sb.toString();
        }

        private String word() {
            skipSpace();
            int start = pos;
            // Names may hold letters, digits, '_', '-' and '.', so both "type" and "issue-key.1"
            // are single words.
            while (pos < s.length() && (Character.isLetterOrDigit(s.charAt(pos)) || "_-.".indexOf(s.charAt(pos)) >= 0)) {
                pos++;
            }
            if (start == pos) {
                throw error("expected a name");
            }
            return s.substring(start, pos);
        }

        private void expectWord(String w) {
            int at = pos;
            if (!word().equals(w)) {
                // pos goes back to where the word began to be read, so the error reports that line
                // and not the line after the wrong word.
                pos = at;
                throw error("expected '" + w + "'");
            }
        }

        private void expect(char c) {
            if (peek() != c) {
                throw error("expected '" + c + "'");
            }
            pos++;
        }

        private char peek() {
            skipSpace();
            if (pos >= s.length()) {
                throw error("unexpected end of input");
            }
            return s.charAt(pos);
        }

        /**
         * A '#' starts a comment that runs to the end of its line.
         */
        private void skipSpace() {
            while (pos < s.length()) {
                char c = s.charAt(pos);
                if (c == '#') {
                    while (pos < s.length() && s.charAt(pos) != '\n') {
                        pos++;
                    }
                } else if (Character.isWhitespace(c)) {
                    pos++;
                } else {
                    break;
                }
            }
        }

        /**
         * The line is 1 plus the number of newlines before pos.
         */
        private IllegalArgumentException error(String msg) {
            int line = 1;
            for (int i = 0; i < pos && i < s.length(); i++) {
                if (s.charAt(i) == '\n') {
                    line++;
                }
            }
            return new IllegalArgumentException("line " + line + ": " + msg);
        }
    }
}
