/*
 * Runs a query-language search against one repository for plugins, in two forms. query returns
 * file revision keys for queries without a return clause, and queryAsRows returns typed table rows
 * for queries with one. Both check access, parse the text, acquire the repository engine and run
 * the search, then copy at most maxResults items from the result iterator. A query that fails to
 * parse gives null, as does an inaccessible repository. Failures during the search are rethrown as
 * IllegalStateException.
 */
package com.atlassian.fisheye.spi.impl;

import com.atlassian.fisheye.spi.data.FileRevisionKeyData;
import com.atlassian.fisheye.spi.data.TabularQueryResultData;
import com.atlassian.fisheye.spi.services.SearchService;
import com.atlassian.plugin.spring.AvailableToPlugins;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.search.SearchManager;
import com.evbevex.fisheye.search.SearchResults;
import com.evbevex.fisheye.search.query.FishQuery;
import com.evbevex.fisheye.search.query.ReturnClause;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component(value = "searchServiceFE")
@AvailableToPlugins
public class DefaultSearchService implements SearchService {

    public DefaultSearchService()
    {
    }

    public List<FileRevisionKeyData> query(String repository, String query, int maxResults) {
        if (!SpiUtils.isRepAccessible(repository)) {
            return null;
        }
        final RepositoryHandle rep = SpiUtils.getRepositoryHandle(repository);

        final List<String> errors = new ArrayList<String>();
        final FishQuery q = FishQuery.parse(query, errors);
        if (q == null) {
            return null; // TODO: there is a parse error - this needs to be returned to the plugin client code
        }

        try {
            final RepositoryEngine eng = rep.acquireEngine();
            final SearchManager search = eng.getSearchManager();
            // Whether the results are tabular is known only after running the query, so the
            // wrong-method check comes after the search.
            final SearchResults collator = search.runQuery(q, true);
            if (collator.hasTabularResults()) {
                throw new IllegalArgumentException("Query contains a return clause, use queryAsRows");
            }

            final List<FileRevisionKeyData> result = new ArrayList<FileRevisionKeyData>();
            // Iteration starts at offset 0, and each item contributes only its path string and
            // revision.
            final SearchResults.RevisionResultsIterator i = collator.iterateRevisions(0);
            // The counter stops the copy at maxResults even if more results remain, so a
            // maxResults of 0 or less yields an empty list.
            for (int count = 0; i.hasNext() && count < maxResults; count++) {
                final RevInfoKey key = i.nextItem().getRevInfoKey();
                result.add(new FileRevisionKeyData(key.getPath().getPath(), key.getRev()));
            }
            return result;
        } catch (Exception e) {
            throw new IllegalStateException("database error"); // TODO: log the exception
        }
    }

    public TabularQueryResultData queryAsRows(String repository, String query, int maxResults) {
        if (!SpiUtils.isRepAccessible(repository)) {
            return null;
        }
        final RepositoryHandle rep = SpiUtils.getRepositoryHandle(repository);

        final List<String> errors = new ArrayList<String>();
        final FishQuery q = FishQuery.parse(query, errors);
        if (q == null) {
            return null; // TODO: there is a parse error - this needs to be returned to the plugin client code
        }

        try {
            final RepositoryEngine eng = rep.acquireEngine();
            final SearchManager search = eng.getSearchManager();
            final SearchResults collator = search.runQuery(q, true);
            if (!collator.hasTabularResults()) {
                throw new IllegalArgumentException("Query does not contain a return clause, use query");
            }
            // The return clause metadata fixes the column count and types, so the table is built
            // from it before any row is added.
            final ReturnClause md = collator.getMetaData();
            final SearchResults.TabularResultsIterator i = collator.iterateData(0);
            final TabularQueryResultData data = SpiUtils.createTabularQueryResultData(md);

            // Same cap as in query: with maxResults 2 and five rows available, only the first two
            // rows are added.
            for (int count = 0; i.hasNext() && count < maxResults; count++) {
                SpiUtils.addRow(data, i.nextRow(), md);
            }
            return data;
        } catch (Exception e) {
            throw new IllegalStateException("database error"); // TODO: log the exception
        }
    }
}
