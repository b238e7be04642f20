/*
 * Serves an author page in one of two ways. With the authorHistoryChart parameter it writes a PNG
 * line-count history chart of the repository root on the main branch. Otherwise it fills author
 * page parameters and forwards to the author JSP. The author name is the whole local path, and an
 * empty path means no author filter. getRecentChangeSets gives the page the latest changesets,
 * filtered by that author when one is present, and the action passes itself into the page
 * parameters.
 */
package com.evbevex.fisheye.web;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.bucket.BucketGraph;
import com.evbevex.fisheye.bucket.CalculatedBucketGraphXY;
import com.evbevex.fisheye.bucket.ParameterSetRetrieve;
import com.evbevex.fisheye.cache.RecentChangesParams;
import com.evbevex.fisheye.infinitydb.query3.AndQuery3;
import com.evbevex.fisheye.infinitydb.query3.TermQuery3;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.rep.impl.CommonSchema;
import com.evbevex.fisheye.vis.LineCountChartLine;
import com.evbevex.fisheye.vis.LineCountChartUtils;
import com.evbevex.fisheye.web.parameterbeans.AuthorPageActionParams;
import com.evbevex.fisheye.web.parameterbeans.BaseActionParams;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jfree.chart.ChartUtilities;

/**
 * AuthorPageAction.
 *
 * @jsp /WEB-INF/jsp/author.jsp
 */
public class AuthorPageAction extends BaseAction {

    private RepositoryEngine engine;
    /**
     * Upper limit on how many changesets getRecentChangeSets asks the cache for; the default is
     * 10.
     */
    int numRecentChangeSets = 10;

    public int getNumRecentChangeSets() {
        return numRecentChangeSets;
    }

    public void setNumRecentChangeSets(int numRecentChangeSets) {
        this.numRecentChangeSets = numRecentChangeSets;
    }


    @Override
    public void setup() {
        this.engine = getPathInfo().getEngine();
    }

    @Override
    public BaseAction handleRequest(final BaseActionParams baseParams) throws ServletException, IOException, DbException {
        Path localPath = getPathInfo().getLocalPath();
        HttpServletResponse resp = getResponse();
        HttpServletRequest req = getRequest();

        // Replaces the dispatcher's "p" attribute with author-specific parameters built from the
        // base ones.
        AuthorPageActionParams params = new AuthorPageActionParams(baseParams);
        getRequest().setAttribute("p", params);

        String author = extractAuthorName(localPath);

        // the chart covers the whole repository from its root path on the main branch
        LineCountChartLine charter = new LineCountChartLine();
        if (req.getParameterMap().containsKey("authorHistoryChart")) {
            // The content type is set before any image bytes are written to the output stream.
            resp.setContentType(LineCountChartUtils.getImageContentType());
            Logs.APP_LOG.warn("AuthorPageAction handleRequest: - params all blank");

            // Finds the main branch from the file history of the root path.
            String br = getPathInfo().getEngine().getRevisionCache().getFileHistory(new Path("")).getMainBranch();
            final BucketGraph bucketGraph = getPathInfo().getEngine().getBucketGraph();

            // The same mini-chart width is passed to series retrieval and to rendering.
            CalculatedBucketGraphXY graphs = bucketGraph.getXYSeries(new ParameterSetRetrieve(new Path(""), br), AppConfig.MINICHART_WIDTH);
            final BufferedImage image
                    = charter.renderPathHistoryImage(graphs, AppConfig.MINICHART_WIDTH, AppConfig.MINICHART_HEIGHT,
                    null,
                    AppConfig.getUserTimeZone(getRequest())
                    , true, null);
            ChartUtilities.writeBufferedImageAsPNG(resp.getOutputStream(), image);
        } else {
            params.setAuthor(author);
            params.setFpath(getPathInfo().getFullPath());
            params.setLpath(getPathInfo().getLocalPath());
            params.setAction(this);
            getRequest().getRequestDispatcher("/WEB-INF/jsp/author.jsp").forward(getRequest(), getResponse());
        }
        // Returning null ends the dispatcher's action chain after this action.
        return null;
    }

    private String extractAuthorName(final Path localPath) {
        String author;
        // An empty local path means no author; otherwise the whole path is used, so "dev1" names
        // the author dev1.
        if ("".equals(localPath.toString())) {
            author = null;
        } else {
            author = localPath.toString();
        }
        return author;
    }


    /**
     * @return List of {@link com.evbevex.fisheye.cache.ChangeSetEntry} or null if an error occurred. This is the list of recent changesets, limited to the author named by the current path if there is one.
     */
    public List getRecentChangeSets() {
        try {
            RecentChangesParams params = new RecentChangesParams();
            params.setMaxReturn(numRecentChangeSets);

            String author = extractAuthorName(getPathInfo().getLocalPath());
            if (author != null) {
                AndQuery3 and = new AndQuery3();
                and.addClause(
                        new TermQuery3(CommonSchema.E_AUTHOR_TO_REVID, author.toLowerCase(Locale.US), null));
                params.setConstraint(and);
            }

            // On a DbException the error is logged and null is returned instead of a list.
            return getRepositoryCache().findRecentChangeSets(params);
        } catch (DbException e) {
            Logs.APP_LOG.warn("could not compute recent changed", e);
        }
        return null;
    }
}
