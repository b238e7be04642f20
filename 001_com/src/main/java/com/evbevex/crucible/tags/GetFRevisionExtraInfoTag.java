/*
 * JSP body tag that asks the given review for the extra info of one file revision, stores the
 * result in page scope under the var name, and then includes the body.
 */
package com.evbevex.crucible.tags;

import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.model.Review;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class GetFRevisionExtraInfoTag extends BodyTagSupport {
    private CrucibleRevision crucibleRevision;
    private Review review;
    private String varName;


    public void setFileRevision(CrucibleRevision crucibleRevision) {
        this.crucibleRevision = crucibleRevision;
    }

    public void setReview(Review review) {
        this.review = review;
    }

    public void setVar(String varName) {
        this.varName = varName;
    }

    public int doStartTag() throws JspException {
        try {
            pageContext.setAttribute(varName, review.getFRExtraInfo(crucibleRevision));
            return EVAL_BODY_INCLUDE;
        }
        catch (Exception e) {
            throw new JspException("GetFRevisionExtraInfoTag: " + e.getMessage());
        }
    }
}
