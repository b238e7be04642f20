/*
 * Body tag that gathers revision details for one explorer file into a RevInfoDO, together with the
 * review and the content manager. The details are the file's immediate history explorer at the
 * given wayback point, its latest Crucible revision id, its source and its path. The tag exposes
 * the object in page scope under the var name for the body.
 */
package com.evbevex.crucible.tags;

import com.atlassian.fisheye.scm.FileExplorerInfo;
import com.evbevex.crucible.explorers.FileHistoryExplorer;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.revision.managers.ContentManager;
import com.evbevex.crucible.view.RevInfoDO;
import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.web.WaybackSpec;

import javax.servlet.jsp.tagext.BodyTagSupport;

public class RevInfoWrapperTag extends BodyTagSupport {
    private FileExplorerInfo file;
    private WaybackSpec wb;
    private Review review;
    private String varName;

    private ContentManager contentManager = (ContentManager) SpringContext.getComponent("contentManager");

    public void setFile(FileExplorerInfo file) {
        this.file = file;
    }

    public void setReview(Review review) {
        this.review = review;
    }

    public void setVar(String var) {
        this.varName = var;
    }

    public void setWb(WaybackSpec wb) {
        this.wb = wb;
    }

    public int doStartTag() {
        // file must be set, and there is no catch here, so a null file escapes as an unchecked
        // exception.
        FileHistoryExplorer fhe = file.getImmediateFileHistoryExplorer(wb);
        final int latestCrucibleRevisionId = file.getLatestRevisionCrucibleId();
        RevInfoDO revInfoDo = new RevInfoDO(review, file.getSource(), file.getPath(),
                latestCrucibleRevisionId, fhe, contentManager);
        pageContext.setAttribute(varName, revInfoDo);

        return EVAL_BODY_INCLUDE;
    }
}
