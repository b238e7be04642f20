/*
 * Builds a free-text notification about a review that carries a caller-supplied message, addressed
 * to all four review roles. The constructor stores the actor, the review and the message as the
 * note. The overrides give the type code, template, link, RSS title and the general preference.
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

public class GeneralNotification extends Notification {

    public GeneralNotification() {
    }

    /**
     * The message is kept as the stored note, unlike the other events here, which do not set one.
     */
    public GeneralNotification(CrucibleUser u, Review r, String message) {
        super(u);
        setReview(r);
        setNote(message);
    }

    @Override
    protected Integer getType() {
        return NotificationManager.TYPE_GENERAL;
    }

    @Override
    public String getLink() {
        // Site URL, then cru/, then the perma id; for CR-12 it ends in cru/CR-12.
        return AppConfig.getsConfig().getSiteURL() + "cru/" + getReview().getPermaId();
    }

    @Override
    protected String getEmailTemplateName() {
        return "general-notification.ftl";
    }

    @Override
    public String getRSSNote() throws IOException, TemplateException {
        return getEmailNote();
    }

    @Override
    public String getRSSTitle() {
        // Gives, for example, CR-12: General Message, whatever the note says.
        return getReview().getPermaId() + ": " + getDescription();
    }

    @Override
    public String getDescription() {
        return "General Message";
    }

    @Override
    public List getRolesToNotify() {
        // Author, moderator, reviewer and creator, in a new fixed-size list per call.
        return Arrays.asList(ReviewManager.AUTHOR, ReviewManager.MODERATOR, ReviewManager.REVIEWER, ReviewManager.CREATOR);
    }

    @Override
    public Integer getEmailNotificationPref(CrucibleUser user) {
        return user.getGeneralEmailNotification();
    }

    @Override
    public Integer getRssNotificationPref(CrucibleUser user) {
        // RSS follows the general email setting, so one preference covers both channels.
        return user.getGeneralEmailNotification();
    }
}
