/*
 * Adds a search mode to the revision-editing page. doView runs a search over the chosen repository
 * directory and stores the results in request attributes. execute with command "addSearch" runs a
 * query string and adds every matching revision to the review. execute returns "browse" for
 * sources that cannot search and defers to the parent for other commands. The add path works
 * inside a transaction, commits, and then re-renders through doView.
 */
package com.evbevex.crucible.actions.create;

import com.evbevex.crucible.filters.CrucibleFilter;
import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.revision.source.RepositorySource;
import com.evbevex.crucible.util.ReviewCreationHelper;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.search.SearchManager;
import com.evbevex.fisheye.search.SearchResults;
import com.evbevex.fisheye.search.SimpleSearchParameters;
import com.evbevex.fisheye.search.query.FishQuery;
import com.evbevex.fisheye.util.StringUtil;
import com.evbevex.fisheye.web.SearchResultsExplorer;
import com.evbevex.fisheye.web.UrlHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class EditSearchAction extends EditRevisionsAction {
    private String search;

    public String getSearch() {
        return search;
    }

    public void setSearch(String search) {
        this.search = search;
    }

    public String getEditMode() {
        return "search";
    }

    /**
     * Builds on the parent's view; a "successRedirect" result is returned untouched so no search
     * runs.
     */
    protected String doView() {
        String result = super.doView();
        if ("successRedirect".equals(result))
            return result;

        HttpServletRequest req = CrucibleFilter.getRequest();

        if (!isRepositoryAvailable()) {
            return result;
        }

        Path lpath = getPathInfo().getLocalPath();

        req.setAttribute("repname", getSource().getName());
        try {
            // Normalises the path to a directory: "src/A.java", a file, becomes "src". A path that
            // is still not a directory falls back to the repository root.
            if (getSource().isFile(lpath)) {
                lpath = lpath.getParent();
            }
            if (!getSource().isDir(lpath)) {
                // default to root dir for this repo
                lpath = new Path();
            }
            doSearch(lpath, req);
        } catch (Exception e) {
            addActionError(e.getMessage());
        }

        return result;
    }

    public String execute() throws Exception {
        if (getSource() != null && !getSource().isSearchCapable())
            return "browse";

        // The add path needs all three: the "addSearch" command, a non-empty search string and a
        // source.
        if ("addSearch".equals(command) && !StringUtil.nullOrEmpty(search) && getSource() != null) {
            try {
                beginTx();
                log(" adding search " + search);
                Collection<CrucibleRevision> revs = searchForRevisions(search);

                ReviewCreationHelper reviewCreationHelper = getCreateHelper();
                // A null helper only records an action error. The transaction is still committed
                // and the view still rendered.
                if (reviewCreationHelper != null) {
                    reviewCreationHelper.addRevisions(getCurrentUser(), revs, getAttachMethod(), getFromRevision());
                } else {
                    addActionError("The repository " + getSource().getName() + " is not available. The revisions could not be added to the review.");
                }
                // Commits before doView so the search view runs after the additions are saved. The
                // finally block then finds nothing to roll back.
                commitTx();
                return doView();
            } finally {
                rollbackTxIfNotCommited();
            }
        } else {
            return super.execute();
        }
    }

    private void doSearch(Path path, HttpServletRequest req) throws DbException {

        // The list is placed on the request before any work, so errors added later by parsing or
        // searching still reach the page.
        List<String> errors = new ArrayList<String>(1);
        req.setAttribute("errors", errors);

        if (!isRepositoryAvailable()) {
            Logs.APP_LOG.warn("error doing search: Repository not available. " + getSource().getReason());
            errors.add("Repository not available");
            errors.add(getSource().getReason());

            return;
        }

        // TODO: note, this is set in 2 places during a query.. not very elegant
        Path searchPath = path;

        // searchAllDirs=true widens only the query scope to the root. The URL and path attributes
        // below still use the original path.
        String searchAllDirsStr = req.getParameter("searchAllDirs");
        if (searchAllDirsStr != null && "true".equals(searchAllDirsStr)) {
            // search over all dirs in this repo, not just this one
            searchPath = new Path();
        }

        String ql = req.getParameter("ql");
        UrlHelper searchUrl = new UrlHelper();
        searchUrl.setUrl(req.getContextPath() + "/cru/" + getReview().getPermaId() + "/edit-search/" + getSource().getName() + "/" + path.getPath());
        FishQuery query;
        // A ql parameter selects advanced mode. A blank ql leaves query null, so no search runs
        // but the path attributes are still set.
        if (ql != null) {
            req.setAttribute("qlStr", ql);
            req.setAttribute("isAdvanced", "true");
            searchUrl.getParams().put("ql", ql);
            if (ql.trim().length() > 0) {
                query = FishQuery.parse(ql, errors);
            } else {
                query = null;
            }
        } else {
            // Otherwise the simple form fields are parsed with the repository's master analyzer,
            // scoped to searchPath.
            SimpleSearchParameters params = new SimpleSearchParameters(req,
                    ((RepositorySource) getSource()).getRepositoryHandle().getCfg().getMasterAnalyzer());
            query = params.parseUserData(searchPath, searchUrl);
            if (query != null) {
                req.setAttribute("qlStr", query.makeQueryString());
            }
        }

        if (query != null) {
            // Fills the scope only when the query did not set its own from-path.
            if (query.getFromPath() == null)
                query.setFromPath(searchPath);

        }

        if (query != null) {
            try {
                SearchManager searcher = getSource().getSearchManager();

                // Any value of the refresh parameter, including an empty one, counts as a refresh.
                boolean refresh = req.getParameter("refresh") != null;
                SearchResults collator = searcher.runQuery(query, refresh);
                SearchResultsExplorer results = new SearchResultsExplorer(collator);
                results.init(req, searchUrl);
                req.setAttribute("results", results);
            } catch (Exception e) {
                Logs.APP_LOG.warn("error doing search", e);
                errors.add("General search term error:" + e.getMessage());
            }
        }

        req.setAttribute("path", path);
        req.setAttribute("fpath", new Path(new Path(getSource().getName()), path.getPath()));
        req.setAttribute("authors", getSource().findAuthors(path));
    }

    /**
     * Turns a query string into review revisions. Parse errors become action errors and give an
     * empty list, so no partial set is added.
     */
    private Collection<CrucibleRevision> searchForRevisions(String eyeQL) {
        SearchManager searcher = getSource().getSearchManager();
        List<String> errors = new ArrayList<String>();
        FishQuery query = FishQuery.parse(eyeQL, errors);
        if (!errors.isEmpty()) {
            for (String error : errors) {
                addActionError(error);
            }
            return new ArrayList<CrucibleRevision>();
        }
        try {
            SearchResults results = searcher.runQuery(query, false);
            List<CrucibleRevision> revisions = new ArrayList<CrucibleRevision>(results.size());
            // Walks every result from index 0. Each file path and revision is mapped through
            // contentManager to a CrucibleRevision for this source.
            Iterator<FileRevision> it = results.iterateRevisions(0);
            while (it.hasNext()) {
                FileRevision dfr = it.next();
                revisions.add(contentManager.getCrucibleRevision(getSource(), dfr.getPath().getPath(), dfr.getRevision()));
            }
            return revisions;
        } catch (Exception e) {
            addActionError("Error executing search '" + eyeQL + "': " + e);
            return new ArrayList<CrucibleRevision>();
        }
    }
}
