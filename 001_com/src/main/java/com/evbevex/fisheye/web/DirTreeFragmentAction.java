/*
 * Serves a directory-tree fragment for the request path. handleRequest wraps the base parameters,
 * exposes them to the page as request attribute "p", and asks the repository cache whether the
 * local path is a directory. For a directory, handleDirRequest adds the target command, a
 * query-string suffix rebuilt from the request parameters, and a repository explorer, then
 * forwards to the dirtreefrag JSP. Otherwise a short error snippet is written straight to the
 * response. Both paths return null, and the last-modified time is the repository's.
 */
package com.evbevex.fisheye.web;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.web.parameterbeans.BaseActionParams;
import com.evbevex.fisheye.web.parameterbeans.DirTreeFragmentActionParams;
import com.evbevex.fisheye.web.tags.ExpressionUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DirTreeFragmentAction extends BaseAction {

    private final String targetCommand;

    /**
     * targetCommand is passed on to the page. mWB is an inherited field set here and handed to
     * both the parameters and the explorer.
     */
    public DirTreeFragmentAction(String targetCommand, WaybackSpec wbSpec) {
        this.targetCommand = targetCommand;
        mWB = wbSpec;
    }

    @Override
    public long computeLastModified() {
        return computeRepositoryLastModified();
    }

    @Override
    public BaseAction handleRequest(BaseActionParams baseParams) throws ServletException, IOException, DbException {
        FishEyePathInfo pi = getPathInfo();
        Path lPath = pi.getLocalPath();

        DirTreeFragmentActionParams params = new DirTreeFragmentActionParams(baseParams);
        // The same object is completed later in handleDirRequest, so the page sees every value set
        // before the forward.
        getRequest().setAttribute("p", params);
        params.setWbSpec(mWB);

        RevisionCache rep = getRepositoryCache();
        if (rep.isDir(lPath)) {
            return handleDirRequest(params);
        } else {
            Logs.APP_LOG.info("AJAX dirtree fragment was not a directory: " + lPath);
            // A non-directory gets a small HTML marker, and the writer is closed instead of
            // forwarding.
            PrintWriter writer = getResponse().getWriter();
            writer.write("<b>error</b>");
            writer.close();
        }

        return null;
    }

    private BaseAction handleDirRequest(DirTreeFragmentActionParams jspParams) throws IOException, ServletException, DbException {
        long t0 = System.currentTimeMillis();

        FishEyePathInfo pi = getPathInfo();
        HttpServletRequest req = getRequest();
        HttpServletResponse resp = getResponse();
        Path lpath = pi.getLocalPath();

        // The servlet API returns an immutable parameter map, so it is copied before removing
        // "dirtreefragrender". This keeps that flag out of the suffix passed to the page.
        Map<String, String[]> params = new HashMap<String, String[]>(req.getParameterMap());
        params.remove("dirtreefragrender");

        jspParams.setTargetCommand(targetCommand);
        jspParams.setQueryStrSuffix(parameterMapToString(params));
        jspParams.setRepository(new FisheyeRepositoryExplorer(pi.getEngine(), lpath, mWB, getUserPreferences()));

        // t1 - t0 measures setup and t2 - t1 the JSP render.
        long t1 = System.currentTimeMillis();
        req.getRequestDispatcher("/WEB-INF/jsp/dirtreefrag.jsp").forward(req, resp);
        long t2 = System.currentTimeMillis();
        if (Logs.PERF_LOG.isDebugEnabled()) {
            Logs.PERF_LOG.debug("handleDirRequest-dirtreefrag for /" + lpath + " in " + (t1 - t0) + "ms then " + (t2 - t1) + "ms for render");
        }
        return null;
    }


    /**
     * Builds "k=v&k=v" with each key and value URL-encoded, repeating the key for a multi-valued
     * parameter: {a:[1,2]} gives "a=1&a=2". Order follows the HashMap, so it is not fixed. Null
     * value arrays are skipped, and an empty map gives "".
     */
    private String parameterMapToString(Map<String, String[]> params) {
        StringBuffer qs = new StringBuffer();
        String sep = "";
        for (Map.Entry<String, String[]> entry : params.entrySet()) {
            String key = entry.getKey();
            String[] values = entry.getValue();
            if (values != null) {
                for (String value : values) {
                    qs.append(sep);
                    qs.append(ExpressionUtil.urlEncode(key)).append("=").append(ExpressionUtil.urlEncode(value));
                    sep = "&";
                }
            }
        }
        return qs.toString();
    }


}
