package com.evbevex.fisheye.search.quicksearch2;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.lucene.CharAnalyzer;
import com.evbevex.fisheye.lucene.DateWeightingQuery;
import com.evbevex.fisheye.lucene.LuceneIndexes;
import com.evbevex.fisheye.lucene.PathAnalyzer;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.search.query.BooleanQueryCoord;
import com.evbevex.fisheye.util.AntGlob;
import com.evbevex.fisheye.util.MultiMap;
import com.evbevex.fisheye.util.Timer;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.DisjunctionMaxQuery;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryWrapperFilter;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Searcher;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocCollector;

/**
 * Runs quick searches against the lucene indexes held in mReaders, one reader per LuceneIndexes
 * value; every index that a search touches must have a reader in the map.
 */
public class QuickSearcher
{
    private final EnumMap<LuceneIndexes, IndexReader> mReaders;
    private final RepositoryEngine eng;
    private final Boosts boosts;

    public QuickSearcher(EnumMap<LuceneIndexes, IndexReader> readers, RepositoryEngine eng)
    {
        mReaders = readers;
        this.eng = eng;
        boosts = new Boosts();
    }

    EnumMap<LuceneIndexes, IndexReader> getReaders()
    {
        return mReaders;
    }

    public RepositoryEngine getEngine()
    {
        return eng;
    }

    /**
     * Search method for the quicksearch drop down UI, all searches are done on the lucene metadata index.
     * Does not search content or diff text.
     * Returns the top matches as separate lists for changeset, path, branch and tag.
     *
     * @return the top-scoring matches for each doctype
     *
     * @throws IOException
     * @throws DbException
     */
    public Map<DocTypes, List<QuickSearchMatch>> searchAjax(QuickSearchParams params) throws IOException, DbException
    {

        // for each field, parse out searched terms and turn them into phrase queries
        EnumMap<Fields, MultiMap<String, Query>> queries = new EnumMap<Fields, MultiMap<String, Query>>(Fields.class);
        for (Fields field : Fields.values())
        {               
            // Every Fields value gets an entry, possibly empty, because getTermQueries calls
            // queries.get(f) for any field without a null check.
            queries.put(field,getQuery(field, params.getTerms(field), eng.getCfg().getMasterAnalyzer()));               
        }        

        // Query each index
        Map<DocTypes, List<QuickSearchMatch>> results = new EnumMap<DocTypes, List<QuickSearchMatch>>(DocTypes.class);

        // search ChangeSets on comment/author and filename
        Query changeSetQuery = getComboQuery(queries, DocTypes.CHANGESET, new Fields[]{Fields.COMMENT, Fields.AUTHOR, Fields.CSID, Fields.DATE}, new Fields[]{Fields.FILENAME, Fields.BRANCH, Fields.TAG}, true);

        // filepaths
        Query pathQuery = getComboQuery(queries, DocTypes.PATH, new Fields[]{Fields.FILENAME}, null, false);

        // branches
        Query branchQuery = getComboQuery(queries, DocTypes.BRANCH, new Fields[]{Fields.BRANCH}, null, false);

        // tags
        Query tagQuery = getComboQuery(queries, DocTypes.TAG, new Fields[]{Fields.TAG}, null, false);


        // Each doc type is searched separately, so each list gets its own top three rather than
        // sharing three slots across all types.
        results.put(DocTypes.CHANGESET, doSearchAjax(changeSetQuery, LuceneIndexes.METADATA));
        results.put(DocTypes.PATH, doSearchAjax(pathQuery, LuceneIndexes.METADATA));
        results.put(DocTypes.BRANCH, doSearchAjax(branchQuery, LuceneIndexes.METADATA));
        results.put(DocTypes.TAG, doSearchAjax(tagQuery, LuceneIndexes.METADATA));

        return results;
    }


    public QuickSearchResults search(QuickSearchParams params) throws IOException, DbException
    {
        Timer timer = new Timer("QUICKSEARCH query");
        QuickSearchResults results = new QuickSearchResults(eng);

        // collection of the hits from all the query indexes
        HitLists allHits = new HitLists();

        // build queries based on the fields to be searched

        // for each field, parse out searched terms and turn them into phrase queries
        EnumMap<Fields, MultiMap<String, Query>> queries = new EnumMap<Fields, MultiMap<String, Query>>(Fields.class);
        for (Fields field : Fields.values())
        {               
            queries.put(field,getQuery(field, params.getTerms(field), eng.getCfg().getMasterAnalyzer()));               
        }
       
        // if a query is specified, construct 3 boolean queries corresponding to the different dataspaces
        // Metadata : changeset, path
        // Content : content
        // DiffText : added, removed

        Query queryMetadata = getMetaQuery(queries);
        // FILEREVISION gets the file revision boost, but getComboQuery adds no doctype clause for
        // it, so any document in the content index can match.
        Query queryContent = getComboQuery(queries,DocTypes.FILEREVISION, new Fields[]{Fields.CONTENT}, null, true);
        Query queryDiffText = getDifftextQuery(queries);

        // A path with no components gives a null filter, so the whole index is searched.
        Filter filter = getPathFilter(params.getPath());

        //now search each index with the appropriate query
        doSearch(filter,queryMetadata, allHits, LuceneIndexes.METADATA, params);
        doSearch(filter,queryContent, allHits, LuceneIndexes.CONTENT, params);
        doSearch(filter,queryDiffText, allHits, LuceneIndexes.DIFFTEXT, params);

        //now apply path globbing, e.g. *java or product/**/*.js
        doAntGlobSearch(filter, params, allHits, true);

        // process the list of hits
        timer.mark("finished lucene search, processing results");
        results.createMatches(allHits, mReaders, queries, params);
        timer.mark("finished query");

        return results;
    }

    private Query getMetaQuery(EnumMap<Fields, MultiMap<String, Query>> queries)
    {
        // Doc types with no primary terms give null queries, and the set collapses them into a
        // single null entry.
        Set<Query> disjuncts = new HashSet<Query>(4);

        disjuncts.add(getComboQuery(queries, DocTypes.CHANGESET, new Fields[]{Fields.COMMENT, Fields.AUTHOR, Fields.CSID, Fields.DATE}, new Fields[]{Fields.FILENAME, Fields.BRANCH, Fields.TAG}, true));
        disjuncts.add(getComboQuery(queries, DocTypes.PATH, new Fields[]{Fields.FILENAME}, null, false));
        disjuncts.add(getComboQuery(queries, DocTypes.BRANCH, new Fields[]{Fields.BRANCH}, null, false));
        disjuncts.add(getComboQuery(queries, DocTypes.TAG, new Fields[]{Fields.TAG}, null, false));

        disjuncts.remove(null); // Remove the null queries: if you have a null disjunct in a disjunctionmax query, you get a NPE

        if (disjuncts.isEmpty())
            return null;
        else
            return new DisjunctionMaxQuery(disjuncts, 0.1F);
    }

    /**
     * A document passes if its own path tokenizes to the phrase for "/" + path, or if its
     * parentpaths hold the components as a phrase.
     */
    private Filter getPathFilter(Path path)
    {
        if (path.numComponents()==0)
        {
            return null;
        }
        else
        {
            BooleanQuery bq = new BooleanQuery();
            bq.setMinimumNumberShouldMatch(1);
            bq.add(tokenizedQueryTerm('/' + path.toString(), Fields.PATH.name(0), new PathAnalyzer()), BooleanClause.Occur.SHOULD);
            bq.add(parentPathQuery(path), BooleanClause.Occur.SHOULD);
            return new QueryWrapperFilter(bq);
        }
    }

    private static Query parentPathQuery(Path path)
    {
        PhraseQuery pq = new PhraseQuery();
        // Components are added last to first, so a/b/c becomes the parentpaths phrase "c b a".
        for (int i = path.numComponents() - 1; i >= 0; i--)
        {
            pq.add(new Term("parentpaths",path.getComponent(i)));
        }

        return pq;
    }

    /**
     * Returns null when the analyzer yields no tokens, a TermQuery for one token, and otherwise a
     * PhraseQuery over consecutive positions.
     */
    private static Query tokenizedQueryTerm(String term, String field, Analyzer analyzer)
    {
        TokenStream ts = analyzer.tokenStream(field, new StringReader(term));
        //create a phrase of the tokenized terms
        PhraseQuery pq = new PhraseQuery();

        try
        {
            Token tk = ts.next();
            if (tk == null)
                return null;
           
            while (tk != null)
            {
                String s = new String(tk.termBuffer());

                // The term buffer can be longer than the token; only the first termLength chars
                // belong to it.
                s = s.substring(0, tk.termLength());
                Term t = new Term(field, s);
                pq.add(t);

                tk = ts.next();
            }
        }
        catch (IOException e)
        {
            // shouldnt happen since it's a string reader
            Logs.APP_LOG.error(e);
        }
        if(pq.getTerms().length == 1)
        {
            //Only one term so make it a TermQuery rather than PhraseQuery
            return new TermQuery(pq.getTerms()[0]);
        }
        else
        {
            return pq;
        }
    }

    /**
     * @param queries map of term queries for each field
     * @param fields  the fields to create the combined term query per term, i.e. if term appears for any field it appears in the resulting query
     *                if null, just return empty map
     * @return a map containing a separate combined query for each term in the list of fields
     */
    private Map<String, Query> getTermQueries(Fields[] fields, Map<Fields, MultiMap<String, Query>> queries, boolean isDisjunct)
    {
        if (fields == null)
            return Collections.emptyMap();

        Map<String, Query> termQueries = new HashMap<String, Query>();
       
        for (Fields f : fields)
        {
            for (Map.Entry<String,List<Query>> entry : queries.get(f).entrySet())
            {
                String term = entry.getKey();
                Query q;
                if (isDisjunct)
                {
                    // Within one call the map only holds the type chosen by isDisjunct, so these
                    // casts hold.
                    DisjunctionMaxQuery q2 = (DisjunctionMaxQuery) termQueries.get(term);
                    q = getTermQuery(q2, entry.getValue());
                }
                else
                {
                    BooleanQuery q2 = (BooleanQuery) termQueries.get(term);
                    q = getTermQuery(q2, entry.getValue());
                }
                // put back in map
                termQueries.put(term, q);
            }
        }
        return termQueries;
    }

    /**
     * Adds to and returns the existing query, creating it when the term has not been seen in an
     * earlier field.
     */
    private Query getTermQuery(BooleanQuery query, List<Query> value)
    {
        if (query == null)
            query = new BooleanQuery();
        for (Query q : value)
        {
            query.add(q, BooleanClause.Occur.SHOULD);
        }
        return query;
    }

    private Query getTermQuery(DisjunctionMaxQuery query, List<Query> value)
    {
        if (query == null)
            return new DisjunctionMaxQuery(value, 0.1F);
        for (Query q : value)
        {
            query.add(q);
        }
        return query;
    }

    /**
     * creates a combined query for the given doctype
     *
     * @param doctype         filter by a specific document type
     * @param primary         fields for primary terms, the term must match at least one of these fields
     * @param secondary       fields for secondary terms, the term can match any an all of these fields
     * @param isDateWeighting whether date weighting should adjust the score for any matches
     * @return a combination query based on the given parameters
     */
    private Query getComboQuery(EnumMap<Fields, MultiMap<String, Query>> queries, DocTypes doctype, Fields[] primary, Fields[] secondary, boolean isDateWeighting)
    {
        // construct a map of term queries for each term

        Map<String, Query> termQueriesPrimary = getTermQueries(primary, queries, false);
        // Without primary terms the doc type is not searched at all, even if secondary terms
        // exist; callers treat null as "skip".
        if(termQueriesPrimary.isEmpty())
        {
            return null;
        }
        Map<String, Query> termQueriesSecondary = getTermQueries(secondary, queries, false);

        // combine keys
        Collection<String> terms = new HashSet<String>(termQueriesPrimary.size() + termQueriesSecondary.size());
        terms.addAll(termQueriesPrimary.keySet());
        terms.addAll(termQueriesSecondary.keySet());

        // iterate each term and construct a query
        BooleanQuery bq = new BooleanQuery();
        if (doctype != null)
        {
            bq.setBoost(boosts.getBoost(doctype));
            if(doctype != DocTypes.FILEREVISION)//Don't filter for CONTENT
                bq.add(new TermQuery(new Term("doctype", doctype.name)), BooleanClause.Occur.MUST);
        }

        BooleanQuery bqTerms = new BooleanQueryCoord(5);
        for (String term : terms)
        {
            Query qP = termQueriesPrimary.get(term);
            Query qS = termQueriesSecondary.get(term);
            // A term found in both field groups may match through either one.
            if (qP != null && qS != null)
            {
                BooleanQuery q = new BooleanQuery();
                q.add(qP, BooleanClause.Occur.SHOULD);
                q.add(qS, BooleanClause.Occur.SHOULD);
                bqTerms.add(q, BooleanClause.Occur.SHOULD);
            }
            else if (qP != null)
            {
                bqTerms.add(qP, BooleanClause.Occur.SHOULD);
            }
            else if (qS != null)
            {
                bqTerms.add(qS, BooleanClause.Occur.SHOULD);
            }
            // ignore if both null
        }
        // At least one term, primary or secondary, must match.
        bq.add(bqTerms, BooleanClause.Occur.MUST);
       
           
        //Rest of query must contain 1 or more of the regular terms
        if (!termQueriesSecondary.isEmpty())
        {
            BooleanQuery bqPrimary = new BooleanQuery();
            for (Query query : termQueriesPrimary.values())
            {
                bqPrimary.add(query, BooleanClause.Occur.SHOULD);
            }
            bq.add(bqPrimary, BooleanClause.Occur.MUST);
        }

        // A dropoff of zero or less turns date weighting off.
        if (isDateWeighting && boosts.getDateDropoff() > 0)
            return new DateWeightingQuery(bq, boosts.getDateDropoff());
        else
            return bq;

    }

    /**
     * Every term must match in ADDED or REMOVED. Each term takes its better field plus 0.1 of the
     * other.
     */
    private Query getDifftextQuery(EnumMap<Fields, MultiMap<String, Query>> queries)
    {
        Fields[] fields = new Fields[]{Fields.ADDED, Fields.REMOVED};
        Map<String, Query> termQueriesPrimary = getTermQueries(fields, queries, true);
        if(termQueriesPrimary.isEmpty())
        {
            return null;
        }
       
        // iterate each term and construct a query
        BooleanQuery bqTerms = new BooleanQueryCoord(5);

        bqTerms.setBoost(boosts.getBoost(DocTypes.FILEREVISION));

        // add all terms to the generated query, adding preference to terms occurring in multiple fields, i.e. coord query
        for (Query q : termQueriesPrimary.values())
        {
            bqTerms.add(q, BooleanClause.Occur.MUST);
        }

        if (boosts.getDateDropoff() > 0)
            return new DateWeightingQuery(bqTerms, boosts.getDateDropoff());
        else
            return bqTerms;
    }



    /**
     * A null query is logged and skipped, adding no hits and no match count.
     */
    public void doSearch(Filter filter, Query bq, HitLists allHits, LuceneIndexes index, QuickSearchParams params) throws IOException
    {
        if (bq == null)
        {
            Logs.APP_LOG.debug("Query is null for lucene index " + index + ": filter " + filter);
            return;
        }

        Logs.APP_LOG.debug("Running query on lucene index " + index + ": " + bq + ", filter " + filter);
        IndexReader reader = mReaders.get(index);
        Searcher searcher = new IndexSearcher(reader);
        Hits hits;
        if (filter != null)
            hits = searcher.search(bq, filter);
        else
            hits = searcher.search(bq);       
        Logs.APP_LOG.debug(hits.length() + " hits for query in lucene index " + index);

        // Adds the raw lucene hit count to the params before any further processing.
        params.addMatches(hits.length());

        allHits.add(hits, index, bq);
    }

    public List<QuickSearchMatch> doSearchAjax(Query bq, LuceneIndexes index) throws IOException, DbException
    {
        List<QuickSearchMatch> matches = new ArrayList<QuickSearchMatch>();

        if (bq == null)
            return matches;

        IndexReader reader = mReaders.get(index);
        Searcher searcher = new IndexSearcher(reader);
        // Only the three best-scoring documents are kept.
        TopDocCollector tdc = new TopDocCollector(3);
        searcher.search(bq, tdc);       

        for(ScoreDoc doc : tdc.topDocs().scoreDocs)
        {
            matches.add(new QuickSearchMatch(reader.document(doc.doc), eng.getRevisionCache()));
        }

        return matches;
    }

    /**
     * If no hit really satisfies a glob, the globs are relaxed in params and the search runs once
     * more with firstTry false, so the recursion is at most two deep. The relaxed globs stay in
     * params for later matching.
     */
    public void doAntGlobSearch(Filter filter, QuickSearchParams params, HitLists allHits, boolean firstTry) throws IOException
    {
        List<AntGlob> antGlobFiles = params.getAntGlobFiles();
        if (!antGlobFiles.isEmpty())
        {
            Logs.APP_LOG.debug("Running ant glob query on lucene index 0");

            BooleanQuery bqFiles = getAntGlobQuery(antGlobFiles);
            IndexReader reader = mReaders.get(LuceneIndexes.METADATA);

            Searcher searcher = new IndexSearcher(reader);
            Hits hits;
            if (filter != null)
                hits = searcher.search(bqFiles, filter);
            else
                hits = searcher.search(bqFiles);

            // post process the glob queries to remove things not acually matching the globs

            if (hasAntGlobHit(hits,params))
            {
                // One hit matching a glob is enough to add every hit, and to count all of them.
                params.addMatches(hits.length());

                Logs.APP_LOG.debug(hits.length() + " hits from query " + bqFiles+ ", filter "+filter);
                allHits.add(hits, LuceneIndexes.METADATA,params,bqFiles);
            }
            else if (firstTry)
            {
                params.relaxAntGlobs();
                doAntGlobSearch(filter, params, allHits, false);
            }
            else
            {
                Logs.APP_LOG.debug("no hits from query " + bqFiles+ ", filter "+filter);
            }
        }
    }

    private BooleanQuery getAntGlobQuery(Collection<AntGlob> antGlobFiles)
    {
        // Construct a tokenised query, the final query is an AND of OR s of a tokenizeds of the different parts the glob pattern
        // e.g. test/**/*.java becomes (test+java).
        BooleanQuery bqFiles = new BooleanQuery();
        bqFiles.setMinimumNumberShouldMatch(1);
        for (AntGlob glob : antGlobFiles)
        {
            String s = glob.pattern();

            String[] components = s.split("[\\*/\\?]");

            BooleanQuery bqComps = new BooleanQuery();
            for (String comp : components)
            {
                // Adjacent separators leave empty strings in the split, and those are skipped.
                if (comp != null && comp.length() > 0)
                {
                    // for each component
                    BooleanQuery bq = new BooleanQuery();
                    bq.setMinimumNumberShouldMatch(1);
                    //The char analyzer preserves delimiters so that partial filenames can be queried
                    bq.add(tokenizedQueryTerm(comp, Fields.PATH.name(1), new CharAnalyzer()),BooleanClause.Occur.SHOULD);
                    bq.add(tokenizedQueryTerm(comp, Fields.FILENAME.name(1),new CharAnalyzer()),BooleanClause.Occur.SHOULD);
                    bqComps.add(bq,BooleanClause.Occur.MUST);
                }
            }

            // ANT: If multiple include or exclude patterns are specified,
            // any file that matches one or more of the patterns will be
            // included or excluded

            // TODO this sould be adding to a different bq in order to apply + - properly
            if(antGlobFiles.size()>1)
                bqFiles.add(bqComps, BooleanClause.Occur.SHOULD);
            else
                bqFiles = bqComps;
        }
        // Restricts the glob query to path documents.
        bqFiles.add(new TermQuery(new Term("doctype", "path")), BooleanClause.Occur.MUST);

        return bqFiles;
    }

    /**
     * Post-process matches for ant glob tests.  Generated query may match more than is considered matched
     * by Ant's glob implementation.  Only supports a subset of glob pattern matches.
     *
     * @param hits the hits from the glob query
     * @return whether any hit matches one of the globs
     */
    private boolean hasAntGlobHit(Hits hits, QuickSearchParams params) throws IOException
    {
        // Walks the hits in score order and stops at the first path that matches a glob.
        for (Iterator<org.apache.lucene.search.Hit> i = hits.iterator(); i.hasNext();)
        {
            org.apache.lucene.search.Hit hit = i.next();
            Document doc = hit.getDocument();
            String path = QuickSearchMatch.formatPath(doc.get(Fields.PATH.name(0)), doc.get(Fields.FILENAME.name(0)));

            if (params.matchesAnyGlob(path))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * A field missing from the document appears as "null".
     */
    public static String toString(Document doc)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(doc.get("doctype")).append(' ');

        for (Fields field : new Fields[]{Fields.REVID, Fields.PATH, Fields.BRANCH, Fields.DATE, Fields.AUTHOR, Fields.COMMENT})
        {
            sb.append(field.name(0))
                    .append("=\"")
                    .append(doc.get(field.name(0)))
                    .append("\"  ");
        }
        return sb.toString();
    }

    /**
     * Sorting orders higher scores first.
     */
    public static class Hit implements Comparable<Hit>
    {
        public final float score;
        public final int docid;
        public final LuceneIndexes index;

        public Hit(int docid, float score, LuceneIndexes index)
        {
            this.index = index;
            this.score = score;
            this.docid = docid;
        }

        public int compareTo(Hit hit)
        {
            return Float.compare(hit.score, score);
        }

        public boolean equals(Hit hit)
        {
            return index == hit.index && docid == hit.docid && hit.score == score;
        }
    }
   
    /**
     * Keys each query by the term text, and one text can map to several queries. Exact terms on
     * keyword fields become one untokenized TermQuery on the first field name. Every other term
     * gives one tokenized query per analyzer variant of the field, and variants that yield no
     * tokens are dropped.
     */
    private static MultiMap<String,Query> getQuery(Fields field, List<SearchTerm> terms, Analyzer analyzer)
    {
        MultiMap<String, Query> queries = new MultiMap<String, Query>();
       
        for( SearchTerm term : terms)
        {
            String termText = term.getTerm();           
            
            if(term.isExact() && field.isKeyword())
            {
                queries.add(termText, new TermQuery(new Term(field.name(0), termText)));
            }
            else
            {
                for (int i = 0; i < field.Analyzers().length; i++)
                {
                    Query q = tokenizedQueryTerm(termText, field.name(i), analyzer);
                    if (q != null)
                        queries.add(termText, q);                    
                }
            }
        }
        
        return queries;
    }

}
