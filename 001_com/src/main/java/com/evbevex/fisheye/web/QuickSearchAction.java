/*
 * Runs the repository quick search and renders it either as JSON for requests with type=ajax or as
 * a full results page. handleRequest narrows the request path to a directory scope and builds
 * QuickSearchParams with setupParams. It then runs the search and the forward inside a
 * withAllReaders callback, so the index readers stay available for both. The ajax branch groups
 * matches by document type, and getJSONForAjax turns them into link entries. The other branch
 * either redirects, when the results carry a redirect URL, or forwards to the results JSP;
 * whichever JSP renders the response shares the same "p" params bean.
 */
package com.evbevex.fisheye.web;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.RepositoryConfig;
import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.lucene.LuceneConnection;
import com.evbevex.fisheye.lucene.LuceneIndexes;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.search.quicksearch2.DocTypes;
import com.evbevex.fisheye.search.quicksearch2.Fields;
import com.evbevex.fisheye.search.quicksearch2.QuickSearchMatch;
import com.evbevex.fisheye.search.quicksearch2.QuickSearchParams;
import com.evbevex.fisheye.search.quicksearch2.QuickSearchResults;
import com.evbevex.fisheye.search.quicksearch2.QuickSearcher;
import com.evbevex.fisheye.web.parameterbeans.BaseActionParams;
import com.evbevex.fisheye.web.parameterbeans.QuickSearchActionParams;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import lombok.SneakyThrows;

import org.apache.lucene.index.IndexReader;
import org.json.JSONException;
import org.json.JSONObject;

public class QuickSearchAction extends BaseAction {

    /**
     * Reports the repository's last-modified value as this page's own.
     */
    @Override
    public long computeLastModified() {
        return computeRepositoryLastModified();
    }

    @Override
    @SneakyThrows
    public BaseAction handleRequest(BaseActionParams baseParams) throws ServletException, DbException {
        final HttpServletRequest req = getRequest();
        RepositoryConfig rcfg = getPathInfo().getRepository();
        final RepositoryEngine engine = getPathInfo().getEngine();
        Path lpath = getPathInfo().getLocalPath();
        Path fpath = getPathInfo().getFullPath();

        final QuickSearchActionParams jspParams = new QuickSearchActionParams(baseParams);
        // Set before any forward so whichever JSP renders the response finds the bean under "p".
        getRequest().setAttribute("p", jspParams);


        final RevisionCache rep = engine.getRevisionCache();
        LuceneConnection lConn = engine.getLuceneConnection();
        // A file path is moved to its parent, local and full path together, so the search is
        // scoped to the file's directory.
        if (rep.isFile(lpath)) {
            lpath = lpath.getParent();
            fpath = fpath.getParent();
        }
        // Checked after the parent step; an unknown directory falls back to an empty Path, which
        // searches the whole repository.
        if (!rep.isDir(lpath)) {
            lpath = new Path(); // if dir doesn't exist, then search whole repository.
        }

        final QuickSearchParams params = setupParams(lpath, getRequest());
        jspParams.setParams(params.isSearchAllDirs(), rcfg.getName(), new Path(rcfg.getName()), lpath, fpath, params);

        // The search and the forward both run inside the callback, so the readers stay available
        // while the response is produced.
        lConn.withAllReaders(new LuceneConnection.ReaderActionN() {
            public void perform(EnumMap<LuceneIndexes, IndexReader> readers) throws IOException, DbException {
                QuickSearcher searcher = new QuickSearcher(readers, engine);
                if ("ajax".equals(req.getParameter("type"))) {
                    // return the hits as json.
                    Map<DocTypes, List<QuickSearchMatch>> ajaxResults = searcher.searchAjax(params);

                    // A ServletException from the forward is logged and wrapped in an IOException,
                    // one of the checked types perform may throw.
                    try {
                        getRequest().setAttribute("errorMsg", "");
                        getRequest().setAttribute("worked", true);
                        getRequest().setAttribute("json", getJSONForAjax(jspParams, params, ajaxResults));
                        req.getRequestDispatcher("/WEB-INF/jsp/quickajaxresults.jsp").forward(req, getResponse());
                    } catch (ServletException e) {
                        Logs.APP_LOG.warn("error in quicksearchajax", e);
                        throw new IOException("error in quicksearchajax", e);
                    }
                } else {
                    QuickSearchResults results = searcher.search(params);
                    jspParams.setResults(results);

                    UrlHelper redirect = results.getRedirectUrl();
                    // The redirect URL is relative to the application, so the context path is put
                    // in front of it.
                    if (redirect != null) {
                        getResponse().sendRedirect(req.getContextPath() + redirect.toString());
                    } else {
                        try {
                            req.getRequestDispatcher("/WEB-INF/jsp/quickresults.jsp").forward(req, getResponse());
                        } catch (ServletException e) {
                            Logs.APP_LOG.warn("error in quicksearch", e);
                            throw new IOException("error in quicksearch", e);
                        }
                    }
                }
            }
        });
        // The response has already been forwarded or redirected inside the callback.
        return null;
    }

    /**
     * A non-empty q wins. Otherwise a non-empty filename becomes the query "file:" plus the name
     * and turns searchAllDirs off, and an explicit searchAllDirs parameter overrides both, giving
     * true only for "true" in any case. Example: filename=Foo.java with no q gives "file:Foo.java"
     * with searchAllDirs false, unless searchAllDirs=TRUE is sent. With neither q nor filename,
     * the query is empty and searchAllDirs is true.
     */
    public static QuickSearchParams setupParams(Path lpath, HttpServletRequest req) {
        String q = req.getParameter("q");
        String filename = req.getParameter("filename");

        String query = "";
        Fields defaultField = null;
        boolean searchAllDirs = true;
        if (q != null && q.length() > 0) {
            query = q;
        } else if (filename != null && filename.length() > 0) {
            query = "file:" + filename;
            searchAllDirs = false;
        }
        String page = req.getParameter("page");
        String matchesPerPage = req.getParameter("maxPerPage");
        String searchAllDirsStr = req.getParameter("searchAllDirs");
        if (searchAllDirsStr != null) {
            searchAllDirs = "true".equalsIgnoreCase(searchAllDirsStr);
        }

        // page and maxPerPage pass through as raw strings, and defaultField stays null.
        return new QuickSearchParams(lpath, query, defaultField, searchAllDirs, page, matchesPerPage);
    }

    /**
     * Builds contentNameMatches as a list of groups in the order paths, branches, tags,
     * changesets, adding each group only when it is non-empty, followed by a single search-entry
     * group that is always present. All four types must be keys of results, possibly with empty
     * lists, since a missing key gives null and its loop would throw NullPointerException.
     */
    public static JSONObject getJSONForAjax(QuickSearchActionParams jspParams, QuickSearchParams params, Map<DocTypes, List<QuickSearchMatch>> results) throws DbException {
        List<QuickSearchMatch> branches = results.get(DocTypes.BRANCH);
        List<QuickSearchMatch> paths = results.get(DocTypes.PATH);
        List<QuickSearchMatch> changesets = results.get(DocTypes.CHANGESET);
        List<QuickSearchMatch> tags = results.get(DocTypes.TAG);

        JSONObject json = new JSONObject();

        // look for namematches
        List jsonMatches = new ArrayList();

        // paths
        List jsonPaths = new ArrayList();
        for (QuickSearchMatch pathMatch : paths) {
            String path = pathMatch.getPathRaw();
            Map hitMap = new HashMap();
            // Hrefs are relative to the application and are built from the repository name and the
            // raw match text.
            hitMap.put("href", "/browse/" + jspParams.getRepname() + "/" + path);
            hitMap.put("name", getJSPath(path));
            hitMap.put("icon", "");
            if (pathMatch.isDir()) {    // use different class if it's a dir.
                hitMap.put("className", "quick-search-dir");
            } else {
                hitMap.put("className", "quick-search-file");
            }
            jsonPaths.add(hitMap);
        }
        if (!jsonPaths.isEmpty()) jsonMatches.add(jsonPaths);

        // branches
        List jsonBranches = new ArrayList();
        for (QuickSearchMatch branch : branches) {
            Map hitMap = new HashMap();
            // Branch and tag links reuse the browse URL with a ~br= or ~tag= segment before the
            // repository name.
            hitMap.put("href", "/browse/~br=" + branch.getBranchRaw() + "/" + jspParams.getRepname() + "/");
            hitMap.put("className", "quick-search-branch");
            hitMap.put("name", branch.getBranchRaw());
            hitMap.put("icon", "");
            jsonBranches.add(hitMap);
        }
        if (!jsonBranches.isEmpty()) jsonMatches.add(jsonBranches);

        // tags
        List jsonTags = new ArrayList();
        for (QuickSearchMatch tag : tags) {
            Map hitMap = new HashMap();
            hitMap.put("href", "/browse/~tag=" + tag.getTagRaw() + "/" + jspParams.getRepname() + "/");
            hitMap.put("className", "quick-search-tag");
            hitMap.put("name", tag.getTagRaw());
            hitMap.put("icon", "");
            jsonTags.add(hitMap);
        }
        if (!jsonTags.isEmpty()) jsonMatches.add(jsonTags);

        // changesets
        List jsonChangesets = new ArrayList();
        for (QuickSearchMatch match : changesets) {
            Map hitMap = new HashMap();
            // Changesets link to the changelog with the id in the cs query parameter; the label is
            // the id, a colon and the raw comment.
            hitMap.put("href", "/changelog/" + jspParams.getRepname() + "/" + "?cs=" + match.getCsid());
            hitMap.put("className", "quick-search-cs");
            hitMap.put("name", match.getCsid() + ": " + match.getCommentRaw());
            hitMap.put("icon", "");
            jsonChangesets.add(hitMap);
        }
        if (!jsonChangesets.isEmpty()) jsonMatches.add(jsonChangesets);

        // offer search search
        List queryTokens = new ArrayList();
        // queryTokens holds just the one raw search string.
        queryTokens.add(params.getSearchStringRaw());

        Map hitMap = new HashMap();
        // The href uses the URL form of the search string, while the label and the query key use
        // the raw form.
        hitMap.put("href", "/qsearch/" + jspParams.getRepname() + "/" + "?q=" + params.getSearchStringUrl());
        hitMap.put("className", "quick-search-search");
        hitMap.put("name", "Search for '" + params.getSearchStringRaw() + "'");
        hitMap.put("icon", "");
        List jsonSearch = new ArrayList();
        jsonSearch.add(hitMap);
        jsonMatches.add(jsonSearch);

        //  assemble json from all elements...
        try {
            json.put("contentNameMatches", jsonMatches);

            json.put("query", params.getSearchStringRaw());
            json.put("queryTokens", queryTokens);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * "src/a/Foo.java" becomes "Foo.java (src/a/Foo.java)". A path with no slash is returned
     * unchanged, and one ending in a slash gets an empty name before the parenthesis.
     */
    private static String getJSPath(String path) {
        int lastSlash = path.lastIndexOf('/');
        if (lastSlash >= 0) {
            return path.substring(lastSlash + 1) + " (" + path + ")";
        } else {
            return path;
        }
    }

}
