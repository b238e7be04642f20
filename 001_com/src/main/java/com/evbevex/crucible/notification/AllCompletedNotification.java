/*
 * Builds the notification for the "All Reviewers Completed" event, addressed to the review's
 * author and moderator roles. The constructor records the acting user and the review. The
 * overrides then supply the type code, email template, link, RSS title and the user preference
 * that governs delivery.
 */
package com.evbevex.crucible.notification;

import com.evbevex.crucible.model.CrucibleUser;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.managers.ReviewManager;
import com.evbevex.fisheye.AppConfig;

import freemarker.template.TemplateException;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class AllCompletedNotification extends Notification {

    public AllCompletedNotification() {
    }

    /**
     * Passes the acting user to the superclass before the review is set; getLink and getRSSTitle
     * later need that review to be non-null.
     */
    public AllCompletedNotification(CrucibleUser u, Review r) {
        super(u);
        setReview(r);
    }

    @Override
    protected Integer getType() {
        return NotificationManager.TYPE_ALL_COMPLETE;
    }

    @Override
    public String getLink() {
        // Appends cru/ and the review's perma id to the configured site URL. A review with perma
        // id CR-12 links to the site URL followed by cru/CR-12.
        return AppConfig.getsConfig().getSiteURL() + "cru/" + getReview().getPermaId();
    }

    @Override
    protected String getEmailTemplateName() {
        return "all-completed-notification.ftl";
    }

    @Override
    public String getRSSNote() throws IOException, TemplateException {
        return getEmailNote();
    }

    @Override
    public String getRSSTitle() {
        // Prefixes the perma id, giving for example CR-12: All Reviewers Completed.
        return getReview().getPermaId() + ": " + getDescription();
    }

    @Override
    public String getDescription() {
        return "All Reviewers Completed";
    }

    @Override
    public List getRolesToNotify() {
        // Returns a new fixed-size list on each call, naming only author and moderator, so
        // reviewers are not addressed.
        return Arrays.asList(ReviewManager.AUTHOR, ReviewManager.MODERATOR);
    }

    @Override
    public Integer getEmailNotificationPref(CrucibleUser user) {
        return user.getCompleteEmailNotification();
    }

    @Override
    public Integer getRssNotificationPref(CrucibleUser user) {
        // RSS reads the same completion setting as email, so one user preference governs both
        // channels.
        return user.getCompleteEmailNotification();
    }
}
