/*
 * Per-user delivery record that links a stored notification to a user, with email and RSS schedule
 * codes and a UI acknowledgement flag. NotificationManager's timer run calls emailNotification on
 * recipients whose email is IMMEDIATE. That call builds one mail from the notification's subject,
 * thread id and rendered note, marks the email SENT and hands the mail to the configured Mailer.
 */
package com.evbevex.crucible.notification;

import com.evbevex.crucible.model.CrucibleUser;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.mail.MailMessage;
import com.evbevex.fisheye.mail.Mailer;

import freemarker.template.TemplateException;

import java.io.IOException;

public class Recipient {
    private Integer id;

    /**
     * Typed as NotificationStore, while getNotification and setNotification expose it as a
     * Notification.
     */
    private NotificationStore note = null; // associate with notification entity
    private CrucibleUser user = null;

    private Integer email = null;
    private Integer rss = null;
    private Boolean uiACK = null;


    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * Private accessors under the NoteStore name, the property that the bulk delete in
     * NotificationManager.deleteNotifications refers to.
     */
    private NotificationStore getNoteStore() {
        return note;
    }

    private void setNoteStore(NotificationStore note) {
        this.note = note;
    }

    public Notification getNotification() {
        // The cast throws ClassCastException if the stored note is not a Notification.
        return (Notification) note;
    }

    public void setNotification(Notification notification) {
        this.note = notification;
    }

    public CrucibleUser getUser() {
        return user;
    }

    public void setUser(CrucibleUser user) {
        this.user = user;
    }

    public Integer getEmail() {
        return email;
    }

    public void setEmail(Integer email) {
        this.email = email;
    }

    public Integer getRss() {
        return rss;
    }

    public void setRss(Integer rss) {
        this.rss = rss;
    }

    public Boolean getUiACK() {
        return uiACK;
    }

    public void setUiACK(Boolean uiACK) {
        this.uiACK = uiACK;
    }

    /**
     * For an inactive user or one with no email address, nothing is sent and email keeps its
     * value.
     */
    public synchronized void emailNotification() {
        if (user.isActive() && user.getEmail() != null) {
            if (Logs.APP_LOG.isDebugEnabled())
                Logs.APP_LOG.debug("Notifying user [" + user.getUserName() + "]");
            // email becomes SENT before the message is built, so a template or I/O error below is
            // only logged and the mail is not retried on later runs.
            email = DeliverySchedule.SENT;
            Notification note = getNotification();
            MailMessage msg = new MailMessage();
            msg.addRecipient(user.getEmail());
            msg.setSubject(note.getEmailSubject());
            // the actioner may no longer exist
            CrucibleUser actioner = note.getActioner();
            if (actioner != null)
                msg.overrideFromDisplayName(actioner.getDisplayName());

            // Both headers carry the review's thread id, so every mail about one review joins one
            // thread.
            String inReplyTo = note.getMailThreadId();
            if (inReplyTo != null) {
                msg.addHeader("In-Reply-To", inReplyTo);
                msg.addHeader("References", inReplyTo); // lets mail clients thread the messages
            }

            try {
                // The From address becomes the actioner's email only when the mailer is not set to
                // use its own From address and the actioner still exists.
                if (!AppConfig.getsConfig().getMailer().getUseFrom() && actioner != null)
                    msg.setFrom(actioner.getEmail());

                msg.setBodyText("text/plain; charset=UTF-8", note.getEmailNote());
                Mailer mailer = AppConfig.getsConfig().getMailer();
                mailer.sendMessage(msg);
            } catch (TemplateException e) {
                Logs.APP_LOG.error("Error in template", e);
            } catch (IOException e) {
                Logs.APP_LOG.error("Email template file not found", e);
            }
        }
    }
}
