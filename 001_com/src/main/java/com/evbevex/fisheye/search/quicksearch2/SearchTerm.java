/*
 * Holds one query word and whether it is exact, and derives the forms other code needs from it: an
 * ant glob, a split-off field prefix and weighted highlight terms; exact terms are never split or
 * globbed and keep their case.
 */
package com.evbevex.fisheye.search.quicksearch2;

import com.evbevex.fisheye.util.AntGlob;
import com.evbevex.fisheye.util.Pair;

import java.util.List;

import org.apache.lucene.search.highlight.WeightedTerm;

public class SearchTerm
{
    private final String term;
    private final boolean exact;

    public SearchTerm(String term, boolean exact)
    {
        this.exact = exact;
        this.term = term;
    }

    public String toString()
    {
        // Exact terms print in double quotes and others between tildes, so foo prints as ~foo~.
        char c = exact ? '"' : '~';

        return c + term + c;
    }

    public String getTerm()
    {
        return term;
    }

    public boolean isExact()
    {
        return exact;
    }

    public AntGlob getAntGlob()
    {
        return new AntGlob(term);
    }

    public boolean doAntGlob()
    {
        // Only non-exact terms with a wildcard or a path separator count as globs.
        return !exact && (AntGlob.containsWildcards(term) || AntGlob.containsPathSeperator(term));
    }

    /**
     * Splits off QuickSearch field prefixes, e.g. 'path:*.java'
     *
     * @return Pair with left string = prefix (including ':', or empty string if no prefix), and right string = suffix (term without prefix)
     */
    public Pair<String, String> splitPrefix()
    {
        String prefix = "";
        String suffix = term;
        // Splits at the first colon only, keeps the colon in the lowercased prefix, and leaves
        // exact terms whole: Path:src:x gives "path:" and "src:x".
        if (!exact && term.contains(":"))
        {
            int index = term.indexOf(":") + 1;
            prefix = term.substring(0, index).toLowerCase();
            suffix = term.substring(index);
        }
        return new Pair<String, String>(prefix, suffix);
    }

    public void sortTerms(List<WeightedTerm> hitTermsDefault, List<WeightedTerm> hitTermsExact)
    {
        if (isExact())
        {
            hitTermsExact.add(new WeightedTerm(1, getTerm()));
        }
        else
        {
            // Non-exact terms are lowercased for highlighting, while exact ones keep their case.
            hitTermsDefault.add(new WeightedTerm(1, getTerm().toLowerCase()));
        }
    }
}
