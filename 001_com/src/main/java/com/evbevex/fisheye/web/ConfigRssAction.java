/*
 * Builds the configuration page for a directory's changelog RSS feed. The wayback spec parsed from
 * the path is replaced by the form's spec only when the form names a branch or author. Span, item
 * count and recursion come from request parameters, with defaults of DEFAULT_SPAN, DEFAULT_MAXRET
 * and recursive. The feed URL is then assembled from these settings and the directory's full path,
 * stored in the bean, and the request is forwarded to rsscfg.jsp.
 */
package com.evbevex.fisheye.web;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.util.Interval;
import com.evbevex.fisheye.web.parameterbeans.BaseActionParams;
import com.evbevex.fisheye.web.parameterbeans.ConfigRssActionParams;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

/**
 * The page that builds a changelog RSS feed URL: span, number of items, recursion and wayback
 * constraints, for the directory in the path.
 */
public class ConfigRssAction extends BaseAction {
    public static final Interval DEFAULT_SPAN = new Interval(7, Interval.DAYS);
    public static final Interval MAX_SPAN = new Interval(365, Interval.DAYS);
    public static final int DEFAULT_MAXRET = 30;

    public BaseAction handleRequest(BaseActionParams baseParams) throws ServletException, IOException, DbException {
        HttpServletRequest req = getRequest();
        ConfigRssActionParams params = new ConfigRssActionParams(baseParams);
        req.setAttribute("p", params);
        parseWaybackSpec();
        WaybackSpec wb = WaybackSpec.fromRequest(req);
        // With neither a branch nor an author in the form, mWB keeps what parseWaybackSpec set.
        if (wb.getBranch() != null || wb.getAuthor() != null) mWB = wb;
        params.setWbSpec(mWB);

        Path fpath = getPathInfo().getFullPath();
        params.setFpath(fpath);
        params.setPath(getPathInfo().getLocalPath());
        params.setDefaultSpan(DEFAULT_SPAN);
        params.setDefaultMaxret(DEFAULT_MAXRET);
        String span = req.getParameter("span");
        // The span text is passed on as given; it is not parsed here.
        params.setSpan(span == null ? DEFAULT_SPAN.toString() : span);
        Integer maxret = DEFAULT_MAXRET;
        // A non-numeric "maxret" keeps the default of 30.
        try {
            if (req.getParameter("maxret") != null) maxret = Integer.valueOf(req.getParameter("maxret"));
        } catch (NumberFormatException e) {
            // keep the default
        }
        params.setMaxret(maxret);
        // Recursion is on unless a "norecurse" parameter is present, whatever its value.
        boolean recurse = req.getParameter("norecurse") == null;
        params.setRecurse(recurse);
        params.setRequiresAuth(requiresAuth());
        // The auth-allowed flag is taken from the security config's allow-anonymous setting.
        params.setAuthAllowed(AppConfig.getsConfig().getConfig().getSecurity().getAllowAnon());
        setupWaybackDropdowns(params.getAvailableBranches(), params.getAvailableAuthors());

        // Example shape: context "/fe", span S, maxret 30 and no recursion give
        // "/fe/changelog/~rss,feedspan=S,feedmax=30,norecurse". The encoded full path and
        // "/rss.xml" follow.
        StringBuffer url = new StringBuffer(req.getContextPath()).append("/changelog/~rss,feedspan=")
                .append(params.getSpan()).append(",feedmax=").append(maxret);
        if (!recurse) url.append(",norecurse");
        // Wayback parameters are appended only when there are some, so no stray comma is added.
        if (mWB != null && mWB.getUrlCommandParams().length() > 0) url.append(',').append(mWB.getUrlCommandParams());
        url.append('/').append(com.evbevex.fisheye.web.tags.ExpressionUtil.urlEncode(fpath.getPath())).append("/rss.xml");
        params.setFeedUrl(url.toString());
        req.getRequestDispatcher("/WEB-INF/jsp/rsscfg.jsp").forward(req, getResponse());
        return null;
    }
}
