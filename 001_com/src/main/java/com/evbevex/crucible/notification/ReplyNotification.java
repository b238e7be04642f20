/*
 * Builds the notification for a reply to a comment on a review, addressed to the author,
 * moderator, reviewer and creator roles. The actor is the reply's user, and the review, the
 * original comment and the reply are all stored. The overrides give the type code, template, link,
 * RSS title and the reply preference.
 */
package com.evbevex.crucible.notification;

import com.evbevex.crucible.model.Comment;
import com.evbevex.crucible.model.CrucibleUser;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.managers.ReviewManager;
import com.evbevex.fisheye.AppConfig;

import freemarker.template.TemplateException;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class ReplyNotification extends Notification {

    public ReplyNotification() {
    }

    /**
     * Takes the actor from reply, so a null reply fails immediately. The comment is stored as the
     * comment being answered, and the reply separately.
     */
    public ReplyNotification(Review r, Comment comment, Comment reply) {
        super(reply.getUser());
        setReview(r);
        setComment(comment);
        setReply(reply);
    }

    @Override
    protected Integer getType() {
        return NotificationManager.TYPE_REPLIED;
    }

    @Override
    public String getLink() {
        // Joins the site URL, cru/ and the perma id; for CR-12 the link ends in cru/CR-12.
        return AppConfig.getsConfig().getSiteURL() + "cru/" + getReview().getPermaId();
    }

    @Override
    protected String getEmailTemplateName() {
        return "reply-notification.ftl";
    }

    @Override
    public String getRSSNote() throws IOException, TemplateException {
        return getEmailNote();
    }

    @Override
    public String getRSSTitle() {
        // Gives, for example, CR-12: Reply Added.
        return getReview().getPermaId() + ": " + getDescription();
    }

    @Override
    public String getDescription() {
        return "Reply Added";
    }

    @Override
    public List getRolesToNotify() {
        // Addresses all four roles, returned as a new fixed-size list each time.
        return Arrays.asList(ReviewManager.AUTHOR, ReviewManager.MODERATOR, ReviewManager.REVIEWER, ReviewManager.CREATOR);
    }

    @Override
    public Integer getEmailNotificationPref(CrucibleUser user) {
        return user.getReplyEmailNotification();
    }

    @Override
    public Integer getRssNotificationPref(CrucibleUser user) {
        // RSS reads the reply email setting, so a single preference governs both channels.
        return user.getReplyEmailNotification();
    }
}
