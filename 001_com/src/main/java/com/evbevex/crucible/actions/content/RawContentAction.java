/*
 * Serves the raw contents of one file revision that belongs to the current review. execute first
 * checks that the user may view the review. It then reads a numeric revision id from the start of
 * actionPathInfo, loads that revision and confirms it is part of this review. Only after a
 * "success" result do contentType and inputStream hold the content, so setActionPathInfo must be
 * called before execute.
 */
package com.evbevex.crucible.actions.content;

import com.evbevex.crucible.actions.ReviewBaseAction;
import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.model.managers.FRXManager;
import com.evbevex.crucible.revision.managers.ContentManager;
import com.evbevex.crucible.tags.ReviewUtil;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.util.Disposer;

import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Resource;

public class RawContentAction extends ReviewBaseAction {
    /**
     * An optional leading slash, a run of digits, then an optional path: "/42/src/Foo.java" gives
     * group 1 "42", while "abc" does not match and is answered with "404".
     */
    private final static Pattern PATH_PROG = Pattern.compile("^/?([0-9]+)(/.*)?$");

    @Resource(name = "contentManager")
    private ContentManager contentManager;
    private String actionPathInfo;
    /**
     * Stays "text/plain" unless execute reaches the content lookup.
     */
    private String contentType = "text/plain";
    private InputStream inputStream;

    public void setActionPathInfo(String actionPathInfo) {
        this.actionPathInfo = actionPathInfo;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public String getContentType() {
        return contentType;
    }

    public String execute() throws Exception {
        if (!ReviewUtil.canDoReviewAction("action:viewReview", getReview())) {
            return "nopermission";
        }

        Matcher m = PATH_PROG.matcher(actionPathInfo);
        if (!m.matches()) {
            return "404";
        }
        // A digit run too large for an int is answered with "404".
        int id;
        try {
            id = Integer.parseInt(m.group(1));
        } catch (NumberFormatException e) {
            return "404";
        }
        try {
            CrucibleRevision cruRev = contentManager.getLazyCrucibleRevisionById(id);
            if (cruRev == null) {
                Logs.APP_LOG.info("Couldn't find CrucibleRevision with id " + id);
                return "404";
            }
            // A revision that exists but belongs to another review gets the same "404" answer as a
            // missing one.
            if (!FRXManager.isInReview(cruRev, getReview().getId())) {
                Logs.APP_LOG.info("given id not in review " + id);
                return "404";
            }
            contentType = contentManager.getContentType(cruRev);
            inputStream = contentManager.getRawContents(cruRev, getPrincipal(), Disposer.threadInstance());
            return "success";
        } catch (Exception e) {
            Logs.APP_LOG.error(e);
            return "none";
        }
    }
}
