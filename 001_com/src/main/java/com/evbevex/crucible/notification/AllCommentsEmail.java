package com.evbevex.crucible.notification;

import com.evbevex.crucible.model.Comment;
import com.evbevex.crucible.model.FileRevisionExtraInfo;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.managers.CommentManager;
import com.evbevex.crucible.util.EmailAllCommentsFormatter;

import freemarker.ext.beans.BeansWrapper;
import freemarker.template.Template;
import freemarker.template.TemplateException;
import freemarker.template.TemplateHashModel;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Builds the template model for the email that lists every comment on a review.
 */
public class AllCommentsEmail {

    public static final String allCommentsEmailTemplate = "review-allcomments.ftl";

    /**
     * Adds all the data that can be used to email all comments added to a review and
     * add this data to a template (email) context.
     *
     * @param attribs  - to add new attributes into.
     * @param review   - to get comments from.
     * @param siteURL  - link that points to a root of the Crucible web application.
     * @param logger   - used for logging error messages.
     */
    public static void setupEmailContext(Map<String, Object> attribs, Review review, String siteURL, Logger logger) {
        Collection<Comment> reviewComments = new ArrayList<Comment>();

        Set<FileRevisionExtraInfo> frxs = review.getFrxs();
        // Comments are grouped per file revision, in the set's iteration order. Within each group
        // the CommentPairComparator sets the order.
        for (FileRevisionExtraInfo frx : frxs) {
            List<CommentManager.CommentPair> commentPairs = new ArrayList<CommentManager.CommentPair>(frx.getCommentPairs());
            Collections.sort(commentPairs, new CommentManager.CommentPairComparator());
            for (CommentManager.CommentPair commentPair : commentPairs) {
                reviewComments.add(commentPair.getComment());
            }
        }

        attribs.put("frxComments", reviewComments);
        attribs.put("commentManager", new CommentManager());
        attribs.put("review", review);
        attribs.put("baseURL", siteURL);

        // add new formatter
        try {
            // Exposes the static methods of EmailAllCommentsFormatter to the template as
            // "formatter". If that lookup fails, the error is logged and "formatter" is not set,
            // so the template must cope without it.
            BeansWrapper wrapper = BeansWrapper.getDefaultInstance();
            TemplateHashModel formatter = (TemplateHashModel) wrapper.getStaticModels().get(EmailAllCommentsFormatter.class.getName());
            attribs.put("formatter", formatter);

        } catch (TemplateException e) {
            logger.error("Exception processing ", e);
        }
    }

    public static String getMessage(Map<String, Object> attribs, Template template) throws IOException, TemplateException {
        StringWriter writer = new StringWriter();
        template.process(attribs, writer);
        writer.flush();
        return writer.toString();
    }
}
