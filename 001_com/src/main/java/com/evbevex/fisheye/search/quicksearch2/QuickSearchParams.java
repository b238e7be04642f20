/*
 * Holds one quick search's inputs and paging state: the parsed search terms, the scope path, page
 * number and page size, plus a running match total and last-page flag set while results are
 * gathered. The constructor parses the query with QuickSearchParser and keeps raw, URL-encoded and
 * HTML-encoded copies of it for display and links. Term sorting and glob methods delegate to the
 * parsed SearchTerms. Page strings are parsed leniently, falling back to the current value.
 */
package com.evbevex.fisheye.search.quicksearch2;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.util.AntGlob;
import com.evbevex.fisheye.web.tags.ExpressionUtil;

import java.util.List;

import org.apache.lucene.search.highlight.SimpleHTMLEncoder2;
import org.apache.lucene.search.highlight.WeightedTerm;

/*
    INPUT PARAMETERS
 - page and matches-per-page
 - search text (one or more SearchTerms)
 - search parameters (scope, matches-per-page, page)

    RESULTS
 - total matches
 - last page or estimated matches from page count
 - formatting functions (i.e. page X of X)
 */
public class QuickSearchParams {

    private SearchTerms searchTerms;

    // Search all directories instead of restricting to path?
    private boolean searchAllDirs = false;

    private final Path path;

    /**
     * Defaults that stay in place when the page parameters are null, negative or not numbers.
     */
    private int page = 1;
    private int matchesPerPage = 10;
    private boolean lastPage = true;

    private String searchStringRaw;
    private String searchStringUrl;
    private String searchStringHtml;
    private int totalMatches;

    public QuickSearchParams(final Path path,
                             String query,
                             final Fields defaultField,
                             final boolean searchAllDirs,
                             String page,
                             String matchesPerPage) {
        this.path = path;
        this.searchAllDirs = searchAllDirs;

        searchTerms = QuickSearchParser.parse(query, defaultField);

        searchStringRaw = query;
        searchStringUrl = ExpressionUtil.urlEncode(query);
        searchStringHtml = SimpleHTMLEncoder2.htmlEncode(query);

        // setPage and setMatchesPerPage fall back to the current field values, so the field
        // defaults must already be set, which the initializers ensure.
        setPage(page);
        setMatchesPerPage(matchesPerPage);
    }

    public boolean isSearchAllDirs() {
        return searchAllDirs;
    }

    public void setSearchAllDirs(final boolean searchAllDirs) {
        this.searchAllDirs = searchAllDirs;
    }

    public Path getPath() {
        // Searching all directories replaces the stored path with a newly built Path from the
        // no-argument constructor.
        return searchAllDirs ? new Path() : path;
    }

    public List<SearchTerm> getTerms(Fields field) {
        return searchTerms.getTerms(field);
    }

    public boolean matchesAnyGlob(final String path) {
        return searchTerms.matchesAnyGlob(path);
    }

    public int getPage() {
        return page;
    }

    public void setPage(String page) {
        this.page = parseInt(page, this.page);
    }

    public int getMatchesPerPage() {
        return matchesPerPage;
    }

    public void setMatchesPerPage(String matchesPerPage) {
        this.matchesPerPage = parseInt(matchesPerPage, this.matchesPerPage);
    }

    /**
     * Zero is accepted; negative or non-numeric input is logged at debug level and the default is
     * kept. Example: "-3" or "abc" returns def.
     */
    private int parseInt(String val, int def) {
        if (val == null) {
            return def;
        }
        try {
            int newVal = Integer.parseInt(val);
            if (newVal > -1) {
                return newVal;
            } else {
                Logs.APP_LOG.debug("Parameter must not be negative: " + val);
                return def;
            }
        } catch (NumberFormatException e) {
            Logs.APP_LOG.debug("Could not parse parameter as integer: " + val);
            return def;
        }
    }

    public void setLastPage(final boolean b) {
        lastPage = b;
    }

    public boolean isLastPage() {
        return lastPage;
    }

    public int getLastPageNumber() {
        // When more pages exist, only one further page is known for sure.
        return lastPage ? page : page + 1;
    }

    public int getNextPage() {
        return page + 1;
    }

    public int getPrevPage() {
        return page - 1;
    }

    public boolean isFirstPage() {
        return page == 1;
    }

    public int getTotalMatches() {
        return totalMatches;
    }

    /**
     * Totals add up over successive calls and are never reset here.
     */
    public void addMatches(int matches) {
        totalMatches += matches;
    }

    public String getSearchStringRaw() {
        return searchStringRaw;
    }

    public String getSearchStringHtml() {
        return searchStringHtml;
    }

    public String getSearchStringUrl() {
        return searchStringUrl;
    }

    public void relaxAntGlobs() {
        searchTerms.relaxAntGlobs();
    }

    public List<AntGlob> getAntGlobFiles() {
        return searchTerms.getAntGlobFiles();
    }

    public void sortTerms(final Fields field, final List<WeightedTerm> hitTermsDefault, final List<WeightedTerm> hitTermsExact) {
        searchTerms.sortTerms(field, hitTermsDefault, hitTermsExact);
    }

    public void sortTerms(final Fields field, final List<WeightedTerm> hitTermsAll) {
        searchTerms.sortTerms(field, hitTermsAll);
    }

    /**
     * Returns a string that represents the approximate number of pages.
     */
    public String getHitCountText() {
        if (lastPage) {
            return "Page " + page + " of " + page;
        } else {
            // Example: 25 matches at 10 per page gives 25 / 10 = 2, plus 1, so "about 3". A page
            // size of 0 falls back to getLastPageNumber, which is page + 1 here.
            final int numPages = matchesPerPage > 0 ? (int) Math.ceil(totalMatches / matchesPerPage) + 1 : getLastPageNumber(); // On a page boundary, this still counts a further page.
            return "Page " + page + " of about " + numPages;
        }
    }
}
