/*
 * Serves repository browse requests, choosing what to do with the path in a fixed order: a
 * directory-tree fragment, a wayback jump, a watch change, a tarball, a directory or a file, with
 * a 404 for anything else. A directory request then does one of three things. It streams a
 * line-count chart as PNG, writes an HTML image map for that chart, or fills the parameter bean
 * and forwards to the directory listing JSP. setup must run before handleRequest, because the
 * repository engine it stores serves every revision lookup and all chart data. A null return means
 * no further action object follows.
 */
package com.evbevex.fisheye.web;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.RepositoryConfig;
import com.evbevex.fisheye.bucket.BucketGraph;
import com.evbevex.fisheye.bucket.CalculatedBucketGraph;
import com.evbevex.fisheye.bucket.CalculatedBucketGraphXY;
import com.evbevex.fisheye.bucket.ParameterSetRetrieve;
import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.util.Timer;
import com.evbevex.fisheye.vis.LineCountChartLine;
import com.evbevex.fisheye.vis.LineCountChartUtils;
import com.evbevex.fisheye.web.parameterbeans.BaseActionParams;
import com.evbevex.fisheye.web.parameterbeans.ViewRepositoryServletParams;
import com.evbevex.fisheye.web.tarball.TarballAction;
import com.evbevex.fisheye.web.util.ParamUtils;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jfree.chart.ChartUtilities;
import org.jfree.chart.imagemap.ImageMapUtilities;

public class ViewRepositoryServlet extends BaseAction {
    private RepositoryEngine engine;

    public void setup() {
		// The engine comes from the parsed path info, and every later lookup in this class uses
		// it.
		engine = getPathInfo().getEngine();
    }

    public long computeLastModified() {
        return computeRepositoryLastModified();
    }

    public BaseAction handleRequest(BaseActionParams baseParams) throws ServletException, IOException, DbException {
        FishEyePathInfo pi = getPathInfo();
        Path lPath = pi.getLocalPath();
        HttpServletRequest req = getRequest();
        ViewRepositoryServletParams params = new ViewRepositoryServletParams(baseParams);
        // Stored as request attribute "p" before any branch, so any view the request is forwarded
        // to can read it.
        getRequest().setAttribute("p", params);

        // Wayback parsing precedes every branch, including the directory-tree fragment branch,
        // which passes mWB on.
        parseWaybackSpec();

        if (null != req.getParameter("dirtreefragrender")) {
            return new DirTreeFragmentAction("browse", mWB);
        }

        if (handleWaybackJump("/browse")) {
            return null;
        }
        params.setWbSpec(mWB);

        RevisionCache rep = engine.getRevisionCache();

        if (handleWatches("/browse", params.getWatchParams())) {
            return null;
        }

        // Tarball requests are recognised before the directory and file checks, so they take
        // priority for any path.
        if (pi.getCommandParam("tarball") != null) {
            return new TarballAction();
        }
        // Directories are tested first, so a path the cache reports as both a directory and a file
        // is treated as a directory.
        if (rep.isDir(lPath)) {
            return handleDirRequest(params);
        }

        if (rep.isFile(lPath)) {
            return (ViewFileAction) SpringContext.createComponent(ViewFileAction.class);
        }
        send404("Don't know how to handle path " + lPath);
        return null;
    }

    private BaseAction handleDirRequest(ViewRepositoryServletParams params) throws IOException, ServletException, DbException {
        long t0 = System.currentTimeMillis();
        FishEyePathInfo pi = getPathInfo();
        HttpServletRequest req = getRequest();
        HttpServletResponse resp = getResponse();
        RepositoryConfig cfg = pi.getRepository();
        Path fpath = pi.getFullPath();
        Path lpath = pi.getLocalPath();

        // linegraph takes precedence when a request carries both linegraph and imageMap.
        if (null != req.getParameter("linegraph")) {
            doLineGraph(req, resp, lpath, params);
        } else if (null != req.getParameter("imageMap")) {
            doImageMap(lpath, req, resp);
        } else {
            params.setPath(lpath);
            params.setFpath(fpath);
            params.setTarballNamePrefix(TarballAction.makeTarballFilename(fpath));
            params.setRepository(new FisheyeRepositoryExplorer(engine, lpath, mWB, getUserPreferences()));
            // Tarballs are offered only when they are enabled for the repository and this path is
            // not excluded.
            params.setTarballEnabled(cfg.getTarballConfig().isEnabled() && !cfg.getTarballConfig().isExcluded(lpath));
            params.setRequiresAuth(requiresAuth());
            if (handleWatches("/browse", params.getWatchParams())) {
                return null;
            }
            setupWaybackDropdowns(params.getAvailableBranches(), params.getAvailableAuthors());
            // t0 to t1 times the preparation and t1 to t2 the JSP render; both are logged only at
            // debug level.
            long t1 = System.currentTimeMillis();
            req.getRequestDispatcher("/WEB-INF/jsp/dirlist.jsp").forward(req, resp);
            long t2 = System.currentTimeMillis();
            if (Logs.PERF_LOG.isDebugEnabled())
                Logs.PERF_LOG.debug("handleDirRequest-page for /" + lpath + " in " + (t1 - t0) + "ms then " + (t2 - t1) + "ms for render");
        }

        return null;
    }

    private void doLineGraph(HttpServletRequest req, HttpServletResponse resp, Path lpath, ViewRepositoryServletParams params) throws DbException, IOException {
        // The content type is set before renderLineGraph writes the image bytes.
        resp.setContentType(LineCountChartUtils.getImageContentType());
        // convert to graph svr params
        Dimension d = ParamUtils.getDimension(req, AppConfig.MINICHART_WIDTH, AppConfig.MINICHART_HEIGHT);
        Timer t = new Timer("'" + getRequest().getRequestURI() + "' doLineGraph:");
        // The image is written as a side effect; params only records whether there was any data to
        // plot.
        params.setNoData(renderLineGraph(true, d, lpath).noGraphData());
        t.end();
    }

    private void doImageMap(Path lpath, HttpServletRequest req, HttpServletResponse resp) throws DbException, IOException {
        Logs.APP_LOG.debug(req.getRequestURI() + "?" + req.getQueryString());
        Dimension d = ParamUtils.getDimension(req, AppConfig.MINICHART_WIDTH, AppConfig.MINICHART_HEIGHT);
        // The name is written into the map's HTML markup, so HTML-special characters are escaped
        // first; a missing parameter stays null.
        String name = escapeHtml(req.getParameter("imageMap"));

        CalculatedBucketGraph graphs = renderLineGraph(false, d, lpath);
        // With no graph data nothing is written, yet the stream is still flushed, which commits an
        // empty response.
        if (!graphs.noGraphData()) {
            final String imageMap = ImageMapUtilities.getImageMap(name, graphs.getChartRenderingInfo());
            resp.getOutputStream().write(imageMap.getBytes());
        }
        resp.getOutputStream().flush();
    }

    /**
     * Replaces the five HTML-special characters, e.g. a<b becomes a&lt;b. Null returns null.
     */
    private static String escapeHtml(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        // Example: x"y becomes x&quot;y, and any character outside the five is copied unchanged.
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private CalculatedBucketGraph renderLineGraph(Boolean writeImage, Dimension d, Path lpath) throws DbException, IOException {
        String br = getBranchConstraint(lpath);
        // These fixed markers select all extensions and, unless narrowed below, all authors.
        String extn = "__ALL_EXTENSIONS__";
        String author = "__ALL_AUTHORS__";
        // Author narrowing applies only when the cache enables per-author line counts and the
        // wayback spec holds a non-empty author.
        if (engine.getRevisionCache().showAuthorLinecount() && mWB != null) {
            String reqAuthor = mWB.getAuthor();
            if (reqAuthor != null && !reqAuthor.equals("")) {
                author = reqAuthor;
            }
        }
        BucketGraph bucketGraph = engine.getBucketGraph();
        // Chart data is bucketed by the requested pixel width.
        CalculatedBucketGraphXY graphs = bucketGraph.getXYSeries(new ParameterSetRetrieve(lpath, br, extn, author), d.width);
        // The image is rendered whether or not it is written; only the PNG output depends on
        // writeImage.
        BufferedImage image = new LineCountChartLine().renderPathHistoryImage(graphs, d.width, d.height, null,
                AppConfig.getUserTimeZone(getRequest()), true, null);
        if (writeImage) {
            ChartUtilities.writeBufferedImageAsPNG(getResponse().getOutputStream(), image);
        }
        return graphs;
    }
}
