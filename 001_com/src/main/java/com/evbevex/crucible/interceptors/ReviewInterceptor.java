/*
 * Checks actions that extend ReviewBaseAction before they run. With no review, the action logs the
 * requested reviewid and Referer and returns "nosuchreview". If the current principal may not view
 * the review, it returns "loginRequired" for the anonymous principal and "nopermission" otherwise.
 * The invocation goes on only when no outcome was chosen, so every other action passes straight
 * through.
 */
package com.evbevex.crucible.interceptors;

import com.evbevex.crucible.actions.ReviewBaseAction;
import com.evbevex.crucible.filters.CrucibleFilter;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.tags.ReviewUtil;
import com.evbevex.fisheye.logging.Logs;
import com.opensymphony.xwork.ActionInvocation;
import com.opensymphony.xwork.interceptor.Interceptor;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class ReviewInterceptor implements Interceptor {
    public void destroy() {
    }

    public void init() {
    }

    public String intercept(ActionInvocation actionInvocation) throws Exception {

        // This stays null unless a check rejects the request, and null is the signal to continue
        // the chain.
        String result = null;
        if (actionInvocation.getAction() instanceof ReviewBaseAction) {
            ReviewBaseAction action = (ReviewBaseAction) actionInvocation.getAction();
            Review review = action.getReview();
            if (review == null) {
                Map contextMap = actionInvocation.getInvocationContext().getContextMap();
                // The servlet request is read from XWork's context map under the dispatcher key,
                // only to log what was asked for.
                HttpServletRequest request = (HttpServletRequest) contextMap.get("com.opensymphony.xwork.dispatcher.HttpServletRequest");
                Logs.APP_LOG.warn("Unable to find requested review: " + request.getParameter("reviewid") + ", referer = " + request.getHeader("Referer"));
                result = "nosuchreview";
            } else {

                if (!ReviewUtil.canDoReviewAction("action:viewReview", review)) {
                    if (CrucibleFilter.getCurrentPrincipal().equals(Principal.Anonymous.ANON)) {
                        result = "loginRequired";
                    } else {
                        result = "nopermission";
                    }
                }
            }
        }

        if (result == null) {
            result = actionInvocation.invoke();
        }

        return result;
    }
}
