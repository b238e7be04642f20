/*
 * Collects the parsed terms of one quick search, keeping unprefixed terms apart from terms tied to
 * a field and gathering glob-like filename terms for path matching. Callers first add terms with
 * addTerm, then read them per field with getTerms, which always puts the unprefixed terms first so
 * they apply to every field. The glob list can be checked against a path and widened by
 * relaxAntGlobs when a first glob pass finds nothing.
 */
package com.evbevex.fisheye.search.quicksearch2;

import com.evbevex.fisheye.util.AbstractMultiMap;
import com.evbevex.fisheye.util.AntGlob;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.lucene.search.highlight.WeightedTerm;

public class SearchTerms
{
    /**
     * Per-field term lists, built as an EnumMap of LinkedLists, so each field has a list only once
     * a term has been added to it.
     */
    AbstractMultiMap<Fields, SearchTerm, List<SearchTerm>> fieldTerms = new AbstractMultiMap<Fields, SearchTerm, List<SearchTerm>>()
    {            
        protected Map<Fields, List<SearchTerm>> getMapInstance()
        {
            return new EnumMap<Fields, List<SearchTerm>>(Fields.class);
        }

        protected List<SearchTerm> getCollectionInstance()
        {
            return new LinkedList<SearchTerm>();
        }
    };

    /**
     * Any terms not prefixed by a field name
     */
    private List<SearchTerm> anyTerms = new LinkedList<SearchTerm>();

    /**
     * Subset of terms representing ant-glob expressions for file/path matches
     */
    private List<AntGlob> antGlobFiles = new ArrayList<AntGlob>();

    public void addTerm(SearchTerm searchTerm, Fields field)
    {
        if (field == null)
        {
            anyTerms.add(searchTerm);
        }
        else
        {
            fieldTerms.add(field, searchTerm);
        }
        // A glob-like term is stored in the glob list as well as in anyTerms or fieldTerms, but
        // only when it has no prefix or the FILENAME prefix.
        if ((field == null || field == Fields.FILENAME) && searchTerm.doAntGlob())
        {
            antGlobFiles.add(searchTerm.getAntGlob());
        }

    }

    private List<SearchTerm> getFieldTerms(Fields field)
    {
        List<SearchTerm> terms = fieldTerms.get(field);
        if (terms == null)
        {
            // Returns an empty list when no term was added for the field, so getTerms can append
            // without a null check.
            return Collections.emptyList();
        }
        return terms;
    }

    public List<SearchTerm> getTerms(Fields field)
    {
        // Builds a fresh list on each call, so changing it leaves the stored terms untouched.
        List<SearchTerm> terms = new ArrayList<SearchTerm>(anyTerms);
        terms.addAll(getFieldTerms(field));

        return terms;
    }

    public boolean matchesAnyGlob(String path)
    {
        for (AntGlob glob : antGlobFiles)
        {
            if (glob.matches(path))
            {
                return true;
            }
        }
        return false;
    }

    public void relaxAntGlobs()
    {
        List<AntGlob> newGlobs = new ArrayList<AntGlob>();
        for (AntGlob glob : antGlobFiles)
        {
            String pattern = glob.pattern();
            // Patterns with a wildcard are kept, and others get a trailing star, so src/Foo
            // becomes src/Foo*.
            if (AntGlob.containsWildcards(pattern))
            {
                newGlobs.add(glob);
            }
            else
            {
                newGlobs.add(new AntGlob(pattern + '*'));
            }
        }
        // Replaces the list instead of editing it, so a view returned earlier by getAntGlobFiles
        // still shows the old globs.
        antGlobFiles = newGlobs;
    }

    public List<AntGlob> getAntGlobFiles()
    {
        return Collections.unmodifiableList(antGlobFiles);
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("anyTerms: " + anyTerms + ", fieldTerms:" + fieldTerms + ", antGlobFiles: " + antGlobFiles);
        return sb.toString();
    }

    public void sortTerms(Fields field, List<WeightedTerm> hitTermsDefault, List<WeightedTerm> hitTermsExact)
    {
        for (SearchTerm st : getTerms(field))
        {
            st.sortTerms(hitTermsDefault, hitTermsExact);
        }
    }

    
    /**
     * Unlike the other overload, this puts every term in one list and lowercases it, whether exact
     * or not.
     */
    public void sortTerms(Fields field, List<WeightedTerm> hitTermsAll)
    {
        for (SearchTerm st : getTerms(field))
        {
            hitTermsAll.add(new WeightedTerm(1, st.getTerm().toLowerCase()));
        }
    }

}
