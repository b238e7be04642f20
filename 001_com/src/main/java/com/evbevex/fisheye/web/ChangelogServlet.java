/*
 * Routes each changelog request to one handler: a directory changelog page, an RSS feed, a
 * changeset page, a file revision page, a line-count chart image, its HTML image map, a timeline
 * image, or a redirect from a click on that timeline. handleRequest wraps the base parameters in a
 * ChangelogServletParams, stores it as request attribute "p", parses the wayback spec into mWB,
 * and then tests request parameters in a fixed order so that the first one present wins. Page
 * handlers fill the params object and forward to a JSP. Image handlers write bytes straight to the
 * response. doImageMap calls doLineHistory without rendering, so the map is built from the same
 * graph data as the chart image. mWB is shared state: the RSS, directory, chart and redirect code
 * read it as a filter or URL part.
 */
package com.evbevex.fisheye.web;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.bucket.BucketGraph;
import com.evbevex.fisheye.bucket.CalculatedBucketGraphXY;
import com.evbevex.fisheye.bucket.ParameterSetRetrieve;
import com.evbevex.fisheye.cache.RecentChangesParams;
import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.user.UserLogin;
import com.evbevex.fisheye.util.Interval;
import com.evbevex.fisheye.util.StringUtil;
import com.evbevex.fisheye.vis.ImageMapUtils;
import com.evbevex.fisheye.vis.LineCountChartLine;
import com.evbevex.fisheye.vis.LineCountChartUtils;
import com.evbevex.fisheye.vis.TimeframeVisualiser;
import com.evbevex.fisheye.web.parameterbeans.BaseActionParams;
import com.evbevex.fisheye.web.parameterbeans.ChangelogServletParams;
import com.evbevex.fisheye.web.tags.ExpressionUtil;
import com.evbevex.fisheye.web.util.ParamUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jfree.chart.ChartUtilities;
import org.jfree.chart.urls.XYURLGenerator;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;

/**
 * Manage the changelog view.
 *
 * <ul>
 * <li>viewing a folder =============== MANAGED BY doViewDir()</li>
 * <li>showing rss feed ================ MANAGED BY doRssRequest()</li>
 * <li>showing changeset =============== doViewChangeset()</li>
 * <li>showing file revision =========== doViewFileRevision()</li>
 * <li>generating image / image URL map for line graph at top of page ==========
 * doImageMap() -> doLineHistory()</li>
 * <li>generating image for timeline graph ================= doTimelineImage()</li>
 * <li>managing click for timeline graph ================ doTimelineClick()</li>
 * </ul>
 */
public class ChangelogServlet extends BaseAction {

    @Override
    public long computeLastModified() {
        // The last-modified time is the repository's own, so every view here shares one cache
        // validator.
        return computeRepositoryLastModified();
    }

    @Override
    public BaseAction handleRequest(BaseActionParams baseParams) 
            throws ServletException, IOException, DbException {
        final HttpServletRequest req = getRequest();

        // we use this everywhere, so we set it here.
        ChangelogServletParams params = new ChangelogServletParams(baseParams);
        // The params object is stored before any dispatch, so whichever JSP is forwarded to below
        // reads this same instance.
        getRequest().setAttribute("p", params);
        params.setRequiresAuth(requiresAuth());
        // This runs before mWB is read here and by every handler below.
        parseWaybackSpec();
        params.setWbSpec(mWB);

        // Directory tree fragments are handed back as a separate action for the caller to run, and
        // are checked before the wayback jump and the RSS command.
        if (req.getParameter("dirtreefragrender") != null) {
            return new DirTreeFragmentAction("changelog", mWB);
        }
        // A true result means the response was already dealt with, so null is returned and no
        // further work is done.
        if (handleWaybackJump("/changelog")) return null;

        FishEyePathInfo pi = getPathInfo();
        // The rss command word is checked before any query parameter, so a feed request ignores
        // cs, revid and the rest.
        if ("rss".equals(pi.getCommandWord())) {
            doRssRequest(params);
            return null;
        }
        String csidStr = req.getParameter("cs");

        final String lineGraphParam = getRequest().getParameter("linegraph");
        final String timelineParam = getRequest().getParameter("timeline");
        final String timelineClickParam = getRequest().getParameter("timelineclick.x");
        final String imageMapParam = getRequest().getParameter("imageMap");
        final String revid = getRequest().getParameter("revid");

        // Only the first matching branch runs, in the order cs, revid, linegraph, timeline,
        // timelineclick.x, imageMap. For example, a request with both cs and linegraph shows the
        // changeset. A request with none of them falls through to the directory view.
        if (csidStr != null) {
            doViewChangeset(csidStr, params);
        }
        else
        if (revid != null) {
            doViewFileRevision(revid, params);
        }
        else
        if (lineGraphParam != null) {
            // Passing true makes doLineHistory write the PNG to the response. The returned graph
            // data is not needed here.
            doLineHistory(true);
        }
        else
        if (timelineParam != null) {
            doTimelineImage();
        }
        else
        if (timelineClickParam != null) {
            doTimelineClick();
        }
        else
        if (imageMapParam != null) {
            doImageMap(req, imageMapParam, params);
        }
        else {
            doViewDir(params);
        }
        return null;
    }

    /**
     * Computes the graph data with rendering off, records whether there is any data, and writes
     * the map markup, or an empty body when there is none. Every exception is logged and
     * swallowed, so a failure leaves a response with no map text instead of an error status.
     */
    private void doImageMap(HttpServletRequest req, String mapName,
                            ChangelogServletParams params) {
        try {
            CalculatedBucketGraphXY graphs = doLineHistory(false);
            params.setNoData(graphs.noGraphData());
            String imageMap = "";
            // The client-supplied map name is escaped before it is embedded in the generated
            // markup.
            if (!graphs.noGraphData()) imageMap =
                    ImageMapUtils.getImageMapForSubplots(ExpressionUtil.escapeString(mapName), graphs);
            // getBytes uses the platform default charset.
            getResponse().getOutputStream().write(imageMap.getBytes());
            getResponse().getOutputStream().flush();
        }
        catch (IOException e) {
            Logs.APP_LOG.warn("could not create image map for " + req.getRequestURL(), e);
        }
        catch (DbException e) {
            Logs.APP_LOG.warn("could not create image map for " + req.getRequestURL(), e);
        } catch (Throwable e) {
            Logs.APP_LOG.warn("could not create image map for " + req.getRequestURL(), e);
        }
    }


    /**
     * Handle the RSS feed request by querying the repository and directly
     * rendering the JSP page.
     *
     * @throws IOException      if there a response writing error.
     * @throws ServletException on severe error.
     */
    private void doRssRequest(ChangelogServletParams csParams)
            throws IOException, ServletException, DbException {
        final long t0 = System.currentTimeMillis();
        final RepositoryEngine rcfg = getPathInfo().getEngine();
        final RevisionCache crep = rcfg.getRevisionCache();
        HttpServletRequest req = getRequest();
        FishEyePathInfo pi = getPathInfo();

        // A trailing rss.xml segment is dropped so that the feed URL and the path it describes
        // resolve to the same location. trimFirst then removes the leading segment to give the
        // repository-local path.
        Path fpath = pi.getFullPath();
        if ("rss.xml".equals(fpath.getName())) fpath = fpath.trimLast();
        final Path lpath = fpath.trimFirst();
        final Interval spanVal = ParamUtils
                .parseSpan(pi.getCommandParam("feedspan"), ConfigRssAction.DEFAULT_SPAN);
        int maxReturn = ParamUtils.parseInt(pi.getCommandParam("feedmax"), 1000);

        // The requested span is capped at MAX_SPAN and the item count at 3000. For example,
        // feedmax=5000 becomes 3000, and a missing or unparsable feedmax gives 1000.
        long span = Math.min(spanVal.getValueInMillis(), ConfigRssAction.MAX_SPAN.getValueInMillis());
        maxReturn = Math.min(maxReturn, 3000);
        final long now = System.currentTimeMillis();

        RecentChangesParams params = new RecentChangesParams();
        params.setMaxReturn(maxReturn);
        // Only changesets newer than now minus the capped span are requested.
        params.setMinDate(now - span);
        // A path that is not a directory is treated as a file: the query runs on its parent folder
        // and is filtered to that one file.
        if (crep.isDir(lpath)) params.setPath(lpath);
        else {
            params.setPath(lpath.getParent());
            params.setFile(lpath);
        }
        if (mWB != null) params.setConstraint(mWB.getConstraintQuery3(false));
        // Any value for norecurse, even an empty one, turns recursion off.
        if (pi.getCommandParam("norecurse") != null) params.setRecursive(false);
        List<ChangeSet> revs = crep.findRecentChangeSets(params);

        csParams.setPath(lpath);
        csParams.setFpath(fpath);
        csParams.setChanges(revs);

        // t0 to t1 is query time and t1 to t2 is JSP render time. They are logged separately at
        // debug level.
        final long t1 = System.currentTimeMillis();
        req.getRequestDispatcher("/WEB-INF/jsp/recent-changes-rss-feed.jsp")
                .forward(req, getResponse());
        final long t2 = System.currentTimeMillis();
        if (Logs.PERF_LOG.isDebugEnabled()) {
            Logs.PERF_LOG.debug("changelogViewDir-rss for /" + lpath + " in " + (t1 - t0) + "ms then " + (t2 - t1) + "ms for render");
        }

    }


    private void doViewDir(ChangelogServletParams params) throws IOException, ServletException, DbException {
        final long t0 = System.currentTimeMillis();
        // A true result from handleWatches means the watch request produced the response, so no
        // changelog is built.
        if (handleWatches("/changelog", params.getWatchParams())) return;
        // otherwise handle changelog


        final RevisionCache crep = getRepositoryCache();
        final RepositoryEngine engine = getPathInfo().getEngine();
        final Path lpath = getPathInfo().getLocalPath();


        // These defaults stay in force for anonymous users and when the profile lookup throws
        // DbException.
        int changesetsPerPage = UserProfile.DEFAULT_CHANGESETS_PER_PAGE;
        int filesPerChangeset = UserProfile.DEFAULT_MAX_FILES_PER_CHANGESET;
        UserLogin user = AppConfig.getsConfig().getUserManager().getCurrentUser(getRequest());
        if (user != null) {
            try {
                UserProfile profile = AppConfig.getsConfig().getUserProfileManager().getProfile(user.getUsername());
                changesetsPerPage = profile.getChangesetsPerPage();
                filesPerChangeset = profile.getMaxFilesPerChangeset();
            } catch (DbException de) {
                // nothing. user pref will be default
            }
        }
        FisheyeChangelogExplorer clogExplorer =
                new FisheyeChangelogExplorer(lpath, crep, mWB);

        // Bounds are chosen by precedence: fromid first, then toid, then showid.
        final String fromId = parseChangeSetFromRequest("fromid");
        String toId = parseChangeSetFromRequest("toid");
        boolean idBoundInclusive = parseBooleanFromRequest("inc", false);
        final String showId = parseChangeSetFromRequest("showid");
        final String jumpToId = parseChangeSetFromRequest("jumptoid");

        // jumptoid replaces toid and forces inclusive bounds. For example, with jumptoid=X and no
        // fromid, the listing ends at X inclusive. If fromid is also given, fromid still wins, but
        // it is inclusive because of this override.
        if (jumpToId != null) {
            idBoundInclusive = true;
            toId = jumpToId;
            clogExplorer.setJumpToId(jumpToId);
        }

        if (fromId != null) {
            clogExplorer.setFromChangeSetId(fromId);
            clogExplorer.setFromChangeSetIdInc(idBoundInclusive);
        }
        else if (toId != null) {
            clogExplorer.setToChangeSetId(toId);
            clogExplorer.setToChangeSetIdInc(idBoundInclusive);
        }
        else if (showId != null) {
            clogExplorer.setShowChangeSetId(showId);
        }
        // todate is display changesets from this date
        Long toDate = parseLongFromRequest("todate");
        // tofromdate has the form "a-b". Its second part, when parseable, overrides todate. For
        // example, "100-200" sets toDate to 200, and the first part is ignored here.
        String toFromDate = getRequest().getParameter("tofromdate");
        if (toFromDate != null) {
            Long[] d = parseTwoLongs(toFromDate);
            if (d[1] != null) toDate = d[1];
        }
        if (toDate != null) clogExplorer.setToDate(toDate);


        // computeData must run after every bound and date has been set on the explorer, because it
        // builds the page from them.
        clogExplorer.computeData(changesetsPerPage);

        HttpServletRequest req = getRequest();
        params.setRepository(new FisheyeRepositoryExplorer(engine, lpath, mWB, getUserPreferences()));
        params.setChangelog(clogExplorer);
        params.setPath(lpath);
        params.setFpath(getPathInfo().getFullPath());
        params.setMaxFilesPerChangeset(filesPerChangeset);
        setupWaybackDropdowns(
                params.getAvailableBranches(),
                params.getAvailableAuthors());
        final long t1 = System.currentTimeMillis();
        req.getRequestDispatcher("/WEB-INF/jsp/changelogdir.jsp")
                .forward(req, getResponse());
        final long t2 = System.currentTimeMillis();
        if (Logs.PERF_LOG.isDebugEnabled()) {
            Logs.PERF_LOG.debug("changelogViewDir-page for /" + lpath + " in " + (t1 - t0) + "ms then " + (t2 - t1) + "ms for render");
        }
    }

    /**
     * Splits at the first dash and parses each side on its own. An unparsable side becomes null,
     * and both are null when there is no dash. For example, "abc-200" gives {null, 200}, and "-5"
     * gives {null, 5} because the left side is empty.
     */
    private Long[] parseTwoLongs(String s) {
        Long a = null, b = null;
        int idx = s.indexOf('-');
        if (idx != -1) {
            try {
                a = Long.valueOf(s.substring(0, idx));
            }
            catch (NumberFormatException e) {
                // leave it
            }
            try {
                b = Long.valueOf(s.substring(idx + 1));
            }
            catch (NumberFormatException e) {
                // no worries.
            }
        }
        return new Long[]{a, b};
    }


    /**
     * Builds the line-count chart for the local path with the sstart..send range highlighted, and
     * writes it as a PNG only when render is true. The image is produced in both cases, and the
     * computed graphs are always returned for the caller's image map.
     */
    private CalculatedBucketGraphXY doLineHistory(boolean render) throws IOException, DbException {
        Path lpath = getPathInfo().getLocalPath();
        String br = getBranchConstraint(lpath);

        // rgba
        final Color thisPageColour = new Color(4, 255, 4, 96);

        // A missing or unparsable bound defaults to now, so the highlight collapses toward the
        // current time.
        long start = parseLongFromRequest("sstart", System.currentTimeMillis());
        long end = parseLongFromRequest("send", System.currentTimeMillis());
        Dimension d = ParamUtils.getDimension(getRequest(), AppConfig.MINICHART_WIDTH, AppConfig.MINICHART_HEIGHT);

        LineCountChartLine chart = new LineCountChartLine();

        if (render) getResponse().setContentType(LineCountChartUtils.getImageContentType());
        // Extensions are never filtered. The author filter comes from the wayback spec only when
        // the revision cache reports showAuthorLinecount and the author is non-empty.
        String extn = "__ALL_EXTENSIONS__";
        String author = "__ALL_AUTHORS__";
        if (getPathInfo().getEngine().getRevisionCache().showAuthorLinecount()) {
            if (mWB != null) {
                String reqAuthor = mWB.getAuthor();
                if (reqAuthor != null && !reqAuthor.equals("")) author = reqAuthor;
            }
        }
        BucketGraph bucketGraph = getPathInfo().getEngine().getBucketGraph();
        // The chart width is also passed as the data argument, so the series is computed for that
        // pixel width.
        CalculatedBucketGraphXY graphs = bucketGraph.getXYSeries(new ParameterSetRetrieve(lpath, br, extn, author), d.width);

        XYSeries dataset = graphs.getSeriesLinecount();

        // Keeps the highlight from starting before the first data point. For example, with the
        // first x at 1000 and sstart=500, the highlight starts at 1000.
        if (dataset.getItemCount() > 0) start = Math.max(dataset.getDataItem(0).getX().longValue(), start);

        chart.addDateRangeMarker(start, end, thisPageColour);

        // Each chart point links to a changelog ending at that point's x value, except the last
        // point, which links to "?" with no todate.
        XYURLGenerator urlGenerator = new XYURLGenerator() {
            public String generateURL(XYDataset dataset, int series, int item) {
                boolean islast = dataset.getItemCount(series) - 1 == item;
                return islast ? "?" :
                        "?todate=" + dataset.getX(series, item).longValue();
            }
        };

        BufferedImage image = chart.renderPathHistoryImage(graphs, d.width, d.height, urlGenerator, AppConfig.getUserTimeZone(getRequest()), true, null);
        if (render) {
            ChartUtilities.writeBufferedImageAsPNG(getResponse().getOutputStream(), image);
        }

        return graphs;
    }

    /**
     * Generate an image representing the timeline
     *
     * @throws IOException if there is a response write error
     */
    private void doTimelineImage() throws IOException {
        // date range
        long start = parseLongFromRequest("start", System.currentTimeMillis());
        long end = parseLongFromRequest("end", System.currentTimeMillis());

        // highlighted date range
        long sstart = parseLongFromRequest("sstart", System.currentTimeMillis());
        long send = parseLongFromRequest("send", System.currentTimeMillis());

        // The long values are cast to int, so values outside int range wrap. The defaults are 300
        // by 15 pixels.
        int width = (int) parseLongFromRequest("w", 300);
        int height = (int) parseLongFromRequest("h", 15);

        // start..end is the full timeline span and sstart..send is the highlighted range within
        // it.
        TimeframeVisualiser vis = new TimeframeVisualiser(start, end, sstart, send);
        getResponse().setContentType(vis.getImageContentType());
        vis.renderTimeline(width, height, getResponse().getOutputStream());
    }

    /**
     * Redirect the browser to a view changesest page for the directory which is
     * displayed based on the click point on the timeline image.
     *
     * @throws IOException if there is a response write error
     */
    private void doTimelineClick() throws IOException {
        // date range
        long start = parseLongFromRequest("start", System.currentTimeMillis());
        long end = parseLongFromRequest("end", System.currentTimeMillis());
        int width = (int) parseLongFromRequest("w", 300);

        String url = getUrlToDir();
        Long l = parseLongFromRequest("timelineclick.x");
        // A missing or non-numeric x redirects to the directory with no date bound.
        if (l == null) getResponse().sendRedirect(url);
        else {
            int x = l.intValue();
            long date = ((x * (end - start)) / width) + start;
            getResponse().sendRedirect(url + "?todate=" + date);
        }
    }

    private String getUrlToDir() {
        // Builds the context path, then /changelog, then the wayback command (if any), a slash and
        // the full path. The result is used as the redirect base.
        String wb = mWB == null ? "" : mWB.getUrlCommand();
        String url = getRequest().getContextPath()
                + "/changelog" + wb + "/"
                + getPathInfo().getFullPath();
        return url;
    }

    /**
     * Get a long value from the request.
     *
     * @param paramName the parameter name of the long.
     * @param defaultVal a default value
     * @return the long parsed from the request or a default value if there is not one.
     */
    private long parseLongFromRequest(String paramName, long defaultVal) {
        Long l = parseLongFromRequest(paramName);
        if (l == null) return defaultVal;
        return l;
    }

    private boolean parseBooleanFromRequest(String name, boolean defaultValue) {
        String val = getRequest().getParameter(name);
        // With the non-empty names passed here, the result is true only when the value equals
        // "true" ignoring case. A missing parameter gives false.
        return (StringUtil.nullOrEmpty(name)) ?
                defaultValue : "true".equalsIgnoreCase(val);
    }

    private String parseChangeSetFromRequest(String paramName) {
        // Returns the raw parameter, or null when it is absent. No format check is made on the id.
        return getRequest().getParameter(paramName);
    }

    /**
     * Get a long value from the request.
     *
     * @param paramName the parameter name of the long.
     * @return the long parsed from the request or null if there is not one.
     */
    private Long parseLongFromRequest(String paramName) {
        // A missing value and a non-numeric one both yield null. For example, "12a" gives null and
        // "-7" gives -7.
        final String str = getRequest().getParameter(paramName);
        if (str == null) return null;
        try {
            return Long.valueOf(str);
        }
        catch (NumberFormatException e) {
            // no worries...
        }
        return null;
    }



    /**
     * The revid must parse as an int. A NumberFormatException caught here is logged and answered
     * with 400 instead of a page.
     */
    private void doViewFileRevision(String revidParam, ChangelogServletParams params) throws DbException, ServletException, IOException {
        final RevisionCache crep = getRepositoryCache();
        FileRevision info;
        try {
            info = crep.getFileRevision(Integer.parseInt(revidParam));

            HttpServletRequest req = getRequest();
            params.setInfo(info);
            req.getRequestDispatcher("/WEB-INF/jsp/changeset_showfile.jsp")
                    .forward(req, getResponse());
        } catch (NumberFormatException e) {
            Logs.APP_LOG.warn("Could not parse revid param to int. " + e.getMessage());
            getResponse().sendError(HttpServletResponse.SC_BAD_REQUEST);
        }
    }

    private void doViewChangeset(String csidStr, ChangelogServletParams params) throws DbException, ServletException, IOException {
        final long t0 = System.currentTimeMillis();
        HttpServletRequest req = getRequest();
        RevisionCache crep = getRepositoryCache();

        ChangeSet cs = crep.getChangeSet(csidStr);

        // A changeset with no revision infos is treated as not found, so the partial-id search
        // below runs for it.
        if (cs != null && cs.getRevisionInfosCount() == 0) cs = null;
        boolean isPartial = false;
        if (cs == null) {
            // When the exact id fails, ids similar to it are searched. A single match becomes the
            // shown changeset and isPartial stays true. Several matches are listed instead. No
            // match leaves cs null, and the page is still forwarded.
            List partialIds = crep.findSimilarPartialChangeSetIds(csidStr);
            if (!partialIds.isEmpty()) {
                isPartial = true;
                // display a listing of the various revisions
                List<ChangeSet> partialChangesets = new ArrayList<ChangeSet>(partialIds.size());
                for (Object partialId : partialIds) {
                    String id = (String) partialId;
                    partialChangesets.add(crep.getChangeSet(id));
                }
                if (partialChangesets.size() == 1) cs = partialChangesets.get(0);
                else params.setPartialChangeSetMatches(partialChangesets);
            }
        }

        params.setPartialMatch(isPartial);
        params.setPath(getPathInfo().getLocalPath());
        params.setFpath(getPathInfo().getFullPath());
        if (cs != null) {
            params.setChangeset(cs);
            List similarIds = crep.getSimilarChangeSetIds(cs.getId());
            // The similar-id list is passed to the page only when it holds more than one id.
            if (similarIds.size() > 1) {
                params.setSimilarChangeSetIds(similarIds);
            }

            final Path lpath = getPathInfo().getLocalPath();
            // The neighbouring changesets are looked up within the current local path, not the
            // whole repository.
            ChangeSet laterCs = selectLaterCs(cs, crep, lpath);
            ChangeSet earlierCs = selectEarlierCs(cs, crep, lpath);

            params.setLaterCs(laterCs);
            params.setEarlierCs(earlierCs);
        }

        final long t1 = System.currentTimeMillis();
        req.getRequestDispatcher("/WEB-INF/jsp/changeset.jsp")
                .forward(req, getResponse());
        final long t2 = System.currentTimeMillis();
        if (Logs.PERF_LOG.isDebugEnabled()) {
            Logs.PERF_LOG.debug("changelogViewDir-changeset for " + csidStr+ " in " + (t1 - t0) + "ms then " + (t2 - t1) + "ms for render");
        }
    }

    /**
     * Searches with direction 1 from this changeset, exclusive, and takes one result. The result
     * is null when none exists.
     */
    private ChangeSet selectLaterCs(ChangeSet cs, RevisionCache crep, Path path) throws DbException {
        RecentChangesParams params = createSimpleParams(path);
        params.setSearchDirection(1);
        params.setMinChangeset(cs, false);
        return findFirstChangeSet(params, crep);
    }

    /**
     * Same as selectLaterCs but uses direction 0 and an exclusive maximum bound at this changeset.
     */
    private ChangeSet selectEarlierCs(ChangeSet cs, RevisionCache crep, Path path) throws DbException {
        RecentChangesParams params = createSimpleParams(path);
        params.setSearchDirection(0);
        params.setMaxChangeset(cs, false);
        return findFirstChangeSet(params, crep);
    }

    private RecentChangesParams createSimpleParams(Path path) {
        RecentChangesParams params = new RecentChangesParams();
        params.setPath(path);
        // Only one changeset is requested, since callers need just the nearest neighbour.
        params.setMaxReturn(1);
        return params;
    }

    private ChangeSet findFirstChangeSet(RecentChangesParams params, RevisionCache crep) throws DbException {
        List changeSets = crep.findRecentChangeSets(params);
        // Returns the first result, or null when the list is empty.
        return changeSets.size() > 0 ? (ChangeSet) changeSets.get(0) : null;
    }
}
