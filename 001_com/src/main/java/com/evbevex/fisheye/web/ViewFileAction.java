/*
 * Handles a file's browse page. After reading the wayback spec and letting watch requests take
 * over, it loads the file history. Based on the revision parameter and the command word, it then
 * shows one of: the history page, a 404, the deleted-file page, raw contents written straight to
 * the response, or the file view with optional annotation.
 */
package com.evbevex.fisheye.web;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileHistory;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.vis.AnnotationColourerFactory;
import com.evbevex.fisheye.web.parameterbeans.BaseActionParams;
import com.evbevex.fisheye.web.parameterbeans.ViewFileActionParams;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

/**
 * A file of the repository: its history ("~br=..." limits it), or with "r" the contents of that
 * revision ("~raw,r=1.2" sends them as they are, "~annotate,r=1.2" shows each line's revision and
 * author).
 */
public class ViewFileAction extends BaseAction {

    public BaseAction handleRequest(BaseActionParams baseParams) throws ServletException, IOException, DbException {
        HttpServletRequest req = getRequest();
        ViewFileActionParams params = new ViewFileActionParams(baseParams);
        req.setAttribute("p", params);
        parseWaybackSpec();
        params.setWbSpec(mWB);
        Path lpath = getPathInfo().getLocalPath();
        RevisionCache rep = getRepositoryCache();
        params.setPath(lpath);
        params.setFpath(getPathInfo().getFullPath());
        params.setRequiresAuth(requiresAuth());
        // When handleWatches reports that it handled the request, this action stops here.
        if (handleWatches("/browse", params.getWatchParams())) {
            return null;
        }
        FileHistory hist = rep.getFileHistory(lpath);
        params.setHist(hist);
        params.setHistExplorer(new FisheyeFileHistoryExplorer(hist, mWB));

        // The revision named in the command part of the path wins over an r request parameter.
        // With neither, the history page is shown.
        String r = getPathInfo().getCommandParam("r");
        if (r == null) r = req.getParameter("r");
        if (r == null) {
            req.getRequestDispatcher("/WEB-INF/jsp/filehistory.jsp").forward(req, getResponse());
            return null;
        }
        // A file with no history also yields null here, so both cases answer 404.
        FileRevision rev = hist == null ? null : hist.getRevision(r);
        if (rev == null) {
            send404("No revision " + r + " of " + lpath);
            return null;
        }
        if (rev.isDead()) {
            sendFileDeleted(rev, params);
            return null;
        }
        params.setRev(r);
        params.setInfo(rev);
        params.setFileRevision(rev);
        if ("raw".equals(getPathInfo().getCommandWord())) {
            // Text is labelled with the revision's own stored encoding, so the browser decodes it
            // as stored; binary content gets a generic type.
            getResponse().setContentType(rev.isBinary() ? "application/octet-stream" : "text/plain; charset=" + rep.getTextEncoding(rev.getRevInfoKey()).name());
            if (rev.isBinary()) {
                rep.getBinaryRevision(rev.getRevInfoKey(), getResponse().getOutputStream());
            } else {
                rep.getTextRevision(rev.getRevInfoKey(), getResponse().getOutputStream(), null, null);
            }
            return null;
        }
        // Annotation is set up only for revisions that allow it. Otherwise the annotate command
        // falls through to the plain view.
        if ("annotate".equals(getPathInfo().getCommandWord()) && rev.isAnnotatable()) {
            params.setAnnotator(rep.getBlame(rev.getRevInfoKey()));
            params.setColourer(AnnotationColourerFactory.create(params.getAnnotator(), getUserPreferences().getPreference("annotateMode")));
        }
        // Text is read fully into memory and decoded with the same encoding as raw output. Binary
        // revisions pass null contents to the page.
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        if (!rev.isBinary()) {
            rep.getTextRevision(rev.getRevInfoKey(), out, null, null);
        }
        req.setAttribute("contents", rev.isBinary() ? null : out.toString(rep.getTextEncoding(rev.getRevInfoKey()).name()));
        req.getRequestDispatcher("/WEB-INF/jsp/fileview.jsp").forward(req, getResponse());
        return null;
    }
}
