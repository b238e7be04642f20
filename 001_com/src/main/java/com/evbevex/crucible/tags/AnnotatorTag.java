/*
 * JSP body tag that builds an AnnotateDO from the frxDO and prefs attributes plus the content
 * manager, and puts it in page scope under varName before the body runs, so the body markup can
 * read it.
 */
package com.evbevex.crucible.tags;

import com.evbevex.crucible.revision.managers.ContentManager;
import com.evbevex.crucible.view.AnnotateDO;
import com.evbevex.crucible.view.FRXDO;
import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.web.CookiePreferences;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class AnnotatorTag extends BodyTagSupport {
    private FRXDO frxDO;
    private CookiePreferences prefs;
    private String varName;
    /**
     * Looked up from the Spring context once for each tag instance, when the instance is created.
     */
    private ContentManager contentManager = (ContentManager) SpringContext.getComponent("contentManager");

    public void setFrxDO(FRXDO frxDO) {
        this.frxDO = frxDO;
    }

    public void setPrefs(CookiePreferences prefs) {
        this.prefs = prefs;
    }

    public void setVarName(String varName) {
        this.varName = varName;
    }

    public int doStartTag() throws JspException {
        AnnotateDO adao = new AnnotateDO(frxDO, prefs, contentManager);
        pageContext.setAttribute(varName, adao);
        return EVAL_BODY_INCLUDE;
    }
}
