/*
 * Abstract base for review notifications that are stored through NotificationStore. Subclasses
 * provide the type, email template, description, roles to notify and per-user email and RSS
 * delivery preferences. doNotify looks up the users holding those roles on the review and creates
 * and saves one Recipient each. getEmailNote builds the FreeMarker model from this notification
 * and the site URL, lets the subclass add to it, and renders the template into a string.
 * getMailThreadId gives every notification for one review the same message id so mail clients can
 * thread them.
 */
package com.evbevex.crucible.notification;

import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.model.CrucibleUser;
import com.evbevex.crucible.model.Review;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.logging.Logs;

import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class Notification extends NotificationStore {

    public Notification() {
    }

    protected Notification(CrucibleUser u) {
        super(u);
    }

    protected abstract Integer getType();

    public String getEmailSubject() {
        // Subject has the form "[<perma id>] <description>: <review name>".
        return "[" + getReview().getPermaId() + "] " + getDescription() + ": " + getReview().getName();
    }

    public abstract String getLink();

    /**
     * Declared final so every subclass renders with the same base attributes. setupEmailContext
     * runs after they are added, so a subclass can add keys or replace them. A missing actioner is
     * only logged and rendering still goes ahead.
     */
    public final String getEmailNote() throws TemplateException, IOException {
        Map<String, Object> attributes = new HashMap<String, Object>();
        if (getActioner() == null) {
            Logs.APP_LOG.warn("Actioner doesn't exist. Notification: " + this.getId());
        }
        attributes.put("notification", this);
        attributes.put("baseURL", AppConfig.getsConfig().getSiteURL());
        setupEmailContext(attributes);
        return makeEmailNote(getEmailTemplateName(), attributes);
    }

    /**
     * Returns freemarker template that is used for sending emails for this notification type.
     *
     * @return - freemarker template filename
     */
    protected abstract String getEmailTemplateName();

    /**
     * Add additional email context/attributes that will be used in email template.
     *
     * @param  attribs - to add new attributes into.
     */
    protected void setupEmailContext(Map<String, Object> attribs) {
        // do nothing
    }

    public abstract String getRSSNote() throws IOException, TemplateException;

    public abstract String getRSSTitle();

    public abstract String getDescription();

    public abstract List getRolesToNotify();

    public abstract Integer getEmailNotificationPref(CrucibleUser user);

    /**
     * The value depends only on the review, so every notification for it threads together. Review
     * 42 created at 1000 ms gives "<r42.d1000@cruciblethreadindicator>". A review without a create
     * date uses "dateunknown", and no review gives null.
     */
    public String getMailThreadId() {
        Review r = getReview();
        if (r == null)
            return null;

        String ts = "dateunknown";
        if (r.getCreateDate() != null)
            ts = Long.toString(r.getCreateDate().getTime());
        return "<r" + r.getId() + ".d" + ts + "@cruciblethreadindicator>";
    }

    public abstract Integer getRssNotificationPref(CrucibleUser user);

    public void doNotify() {
        // getUsersFromRoles returns a Set, so a user holding several notified roles gets one
        // recipient.
        List roles = getRolesToNotify();
        Set<CrucibleUser> users = getReview().getUsersFromRoles(roles);
        for (CrucibleUser user : users) {
            // Inactive users are skipped. So is the actioner, if that user has chosen not to
            // receive notifications about their own actions.
            if (user.isActive() && !(user.getDontSendMeMyNotifications() && user.equals(getActioner())))
                createAndAddRecipient(user);
        }
    }

    /**
     * Notifies one named user directly, with no check of roles, of whether the user is active, or
     * of their own-action setting.
     */
    public void doNotify(CrucibleUser user) {
        createAndAddRecipient(user);
    }


    /**
     * Takes a snapshot of the user's current email and RSS preferences, leaves uiACK unset, links
     * the recipient to this notification and saves it in the current session, with no transaction
     * of its own.
     */
    private Recipient createAndAddRecipient(CrucibleUser user) {
        Recipient r = new Recipient();
        r.setEmail(getEmailNotificationPref(user));
        r.setRss(getRssNotificationPref(user));
        r.setUser(user);
        r.setUiACK(null);
        r.setNotification(this);

        addRecipient(r);
        HibernateUtil.currentSession().save(r);
        return r;
    }

    private Template findEmailTemplate(String filename) throws IOException {
        return AppConfig.getsConfig().getTemplateConfig().getTemplate(filename);
    }

    /**
     * Loads the template from the application's template configuration and renders the attributes
     * into a string.
     */
    private String makeEmailNote(String filename, Map attribs) throws IOException, TemplateException {
        StringWriter writer = new StringWriter();

        Template template = findEmailTemplate(filename);
        template.process(attribs, writer);
        writer.flush();

        return writer.toString();
    }
}
