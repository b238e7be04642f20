/*
 * Builds a repository's search page. It fills the page bean with the repository name, the local
 * and full paths, the authors and an error list. It then turns either the raw query text or the
 * simple form's fields into a query, runs it through the engine's search manager and forwards to
 * the search page. The same UrlHelper collects the query's parameters, so the results explorer can
 * build links back to this search.
 */
package com.evbevex.fisheye.web;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.search.SearchResults;
import com.evbevex.fisheye.search.SimpleSearchParameters;
import com.evbevex.fisheye.search.query.FishQuery;
import com.evbevex.fisheye.web.parameterbeans.BaseActionParams;
import com.evbevex.fisheye.web.parameterbeans.SearchRepositoryServletParams;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

/**
 * The search page of a repository: a query in the query language ("ql") or the simple form's
 * fields, run over the directory of the path.
 */
public class SearchRepositoryServlet extends BaseAction {

    public BaseAction handleRequest(BaseActionParams baseParams) throws ServletException, IOException, DbException {
        HttpServletRequest req = getRequest();
        SearchRepositoryServletParams params = new SearchRepositoryServletParams(baseParams);
        req.setAttribute("p", params);
        Path lpath = getPathInfo().getLocalPath();
        Path fpath = getPathInfo().getFullPath();
        params.setRepname(getPathInfo().getRepname());
        params.setPath(lpath);
        params.setFpath(fpath);
        params.setAuthors(getRepositoryCache().findAuthors(lpath));
        List<String> errors = new ArrayList<String>();
        // The list is handed to the bean before parsing, so errors that FishQuery.parse adds to it
        // appear on the page.
        params.setErrors(errors);

        UrlHelper url = new UrlHelper();
        url.setUrl(req.getContextPath() + "/search/" + fpath.getPath());
        FishQuery query = null;
        String ql = req.getParameter("ql");
        // Any ql parameter, even an empty one, selects the advanced form. Only non-blank text is
        // parsed, so "  " shows the form with no results.
        if (ql != null) {
            params.setAdvanced("true");
            params.setQlStr(ql);
            url.getParams().put("ql", ql);
            if (ql.trim().length() > 0) {
                query = FishQuery.parse(ql, errors);
            }
        } else {
            SimpleSearchParameters simple = new SimpleSearchParameters(req, getPathInfo().getRepository().getMasterAnalyzer());
            // The simple form adds its fields to the URL and may yield no query. A query it does
            // build is echoed back to the page as query text.
            query = simple.parseUserData(lpath, url);
            if (query != null) params.setQlStr(query.makeQueryString());
        }
        if (query != null) {
            // A query that names no starting path searches under the requested directory.
            if (query.getFromPath() == null) query.setFromPath(lpath);
            // Whether a refresh parameter is present, whatever its value, is passed as the second
            // argument.
            SearchResults results = getPathInfo().getEngine().getSearchManager().runQuery(query, req.getParameter("refresh") != null);
            SearchResultsExplorer explorer = new SearchResultsExplorer(results);
            explorer.init(req, url);
            params.setResults(explorer);
        }
        req.getRequestDispatcher("/WEB-INF/jsp/search.jsp").forward(req, getResponse());
        return null;
    }
}
