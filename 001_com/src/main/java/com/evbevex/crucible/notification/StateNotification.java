/*
 * Notification for a review's change of state. It records the state name in its note field when it
 * is created. For a closed state it renders the all-comments template with the context from
 * AllCommentsEmail; for any other state it renders the state-changed template. Who is notified
 * follows the state-change rules for that state, and both the email and RSS schedules come from
 * the user's state-change email setting.
 */
package com.evbevex.crucible.notification;

import com.evbevex.crucible.model.CrucibleUser;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.State;
import com.evbevex.crucible.model.managers.StateManager;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.logging.Logs;

import freemarker.template.TemplateException;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class StateNotification extends Notification {

    private static final String STATE_CLOSED_TEMPLATE = "review-allcomments.ftl";
    private static final String STATE_CHANGED_TEMPLATE = "state-changed-notification.ftl";

    public StateNotification() {
    }

    public StateNotification(CrucibleUser u, Review r) {
        super(u);
        setReview(r);
        // Stores the state name at the time of the change, so later changes to the review do not
        // alter what this notification reports.
        setNote(r.getStateName());
    }

    @Override
    protected Integer getType() {
        return NotificationManager.TYPE_STATE_CHANGE;
    }

    @Override
    public String getLink() {
        // The link is the site URL followed by "cru/" and the review's perma id.
        return AppConfig.getsConfig().getSiteURL() + "cru/" + getReview().getPermaId();
    }

    public String getState() {
        return getNote();
    }

    @Override
    public String getEmailSubject() {
        // Uses the state name in place of the description, giving "[<perma id>] <state>: <review
        // name>".
        return "[" + getReview().getPermaId() + "] " + getState() + ": " + getReview().getName();
    }

    @Override
    protected String getEmailTemplateName() {
        // Closed states are detected the same way as in setupEmailContext, so the all-comments
        // template always gets the frxComments and formatter attributes it is paired with.
        State state = StateManager.INSTANCE.getStateByName(getState());
        if (state.isClosedState()) {
            return AllCommentsEmail.allCommentsEmailTemplate;
        }
        return STATE_CHANGED_TEMPLATE;
    }

    @Override
    protected void setupEmailContext(Map<String, Object> attribs) {
        State state = StateManager.INSTANCE.getStateByName(getState());
        if (state.isClosedState()) {
            AllCommentsEmail.setupEmailContext(attribs, getReview(), AppConfig.getsConfig().getSiteURL(), Logs.APP_LOG);
        }
    }

    @Override
    public String getRSSNote() throws IOException, TemplateException {
        // The RSS body is the same rendered text as the email body.
        return getEmailNote();
    }

    @Override
    public String getRSSTitle() {
        return getReview().getPermaId() + ": " + getState();
    }

    @Override
    public String getDescription() {
        return "State Change";
    }

    @Override
    public List getRolesToNotify() {
        return StateManager.INSTANCE.getStateChangeNotificationRules(getState());
    }


    @Override
    public Integer getEmailNotificationPref(CrucibleUser user) {
        return user.getStateChangeEmailNotification();
    }

    @Override
    public Integer getRssNotificationPref(CrucibleUser user) {
        // The RSS schedule is read from the same state-change email setting as the email schedule.
        return user.getStateChangeEmailNotification();
    }

}
