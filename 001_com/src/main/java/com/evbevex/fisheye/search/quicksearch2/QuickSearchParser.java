/*
 * Splits a quick-search query into terms and assigns each term to a search field. getTerms finds
 * the quoted runs with a regex: it emits the text between them as space-separated unquoted terms
 * and each quoted run as one quoted term. addTerms then maps those terms to fields through the
 * prefix table built from Fields, falling back to the caller's default field.
 */
package com.evbevex.fisheye.search.quicksearch2;

import com.evbevex.fisheye.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QuickSearchParser {

    static final String NOT_BACKSLASH = "[^\\\\]";
    static final String QUOTE_CHARS = "([\"\'])";
    static final String BEFORE_QUOTE = "(" + NOT_BACKSLASH + "|^)";
    /**
     * The content group is lazy, so a quoted run ends at the first closing quote that has no
     * backslash before it. The group after it needs one more non-backslash character, so an empty
     * pair of quotes is not read as a quoted term.
     */
    static final String CONTENT = "(.*?)";

    // $1 = character before the opening quote, $2 = quote, $3 + $4 = quoted text
    static final Pattern PATTERN = Pattern.compile(BEFORE_QUOTE + QUOTE_CHARS + CONTENT + "(" + NOT_BACKSLASH + ")" + "\\2");

    /**
     * Filled once from every Fields value that has a non-null prefix, keyed by the lower-cased
     * prefix; the lookups below use the term text unchanged.
     */
    private static Map<String, Fields> prefixes = new HashMap<String, Fields>();

    static {
        for (Fields field : Fields.values()) {
            if (field.prefix != null) {
                prefixes.put(field.prefix.toLowerCase(), field);
            }
        }
    }

    public static SearchTerms parse(String query, Fields defaultField) {
        return addTerms(getTerms(query), defaultField);
    }

    public static List<SearchTerm> getTerms(String query) {
        Matcher m = PATTERN.matcher(query);
        int index = 0;
        List<SearchTerm> matches = new ArrayList<SearchTerm>();
        while (m.find()) {
            // Each match begins with the character before the opening quote, so that character is
            // appended back to the preceding text before splitting. For example, in a "b c" the
            // match starts at the space: "a " splits to a, and b c becomes one quoted term.
            if (index < m.start())
                for (String term : (query.substring(index, m.start()) + m.group(1)).split(" ")) {
                    if (term.length() > 0)
                        matches.add(new SearchTerm(term, false));
                }
            matches.add(new SearchTerm(m.group(3) + m.group(4), true));
            index = m.end();
        }
        if (index < query.length())
            for (String term : query.substring(index, query.length()).split(" ")) {
                if (term.length() > 0)
                    matches.add(new SearchTerm(term, false));
            }
        return matches;
    }

    private static SearchTerms addTerms(List<SearchTerm> terms, Fields defaultField) {
        SearchTerms searchTerms = new SearchTerms();
        Fields field = null;

        for (SearchTerm term : terms) {
            // A term equal to a prefix sets field, and the very next term, quoted or not, goes to
            // that field; a prefix that is the last term adds nothing.
            if (field != null) {
                searchTerms.addTerm(term, field);
                field = null;
            } else {
                if (prefixes.keySet().contains(term.getTerm())) {
                    field = prefixes.get(term.getTerm());
                } else {
                    processTerm(term, searchTerms, defaultField);
                }
            }
        }
        return searchTerms;
    }

    private static void processTerm(SearchTerm searchTerm, SearchTerms searchTerms, Fields defaultField) {
        // Otherwise the term may carry its prefix inline: a known non-empty prefix sends the rest,
        // now marked unquoted, to that field, else the whole term goes to the default field.
        Pair<String, String> split = searchTerm.splitPrefix();
        if (split.getFirst().length() != 0 && prefixes.containsKey(split.getFirst())) {
            searchTerms.addTerm(new SearchTerm(split.getSecond(), false), prefixes.get(split.getFirst()));
        } else {
            searchTerms.addTerm(searchTerm, defaultField);
        }
    }


}
