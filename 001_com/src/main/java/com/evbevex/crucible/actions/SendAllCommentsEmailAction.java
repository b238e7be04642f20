/*
 * Sends a review's comments as an email. setUpMessage renders the review through the all-comments
 * template into the message body; doDefault uses it and also builds the default subject, and
 * doText uses it alone. execute then sends whatever subject and message were posted back, to a
 * free-text address, the chosen users and optionally all participants. While sending, mail log
 * output is captured into a buffer, which is exposed as maillogHtml when the send fails.
 */
package com.evbevex.crucible.actions;

import com.evbevex.crucible.filters.CrucibleFilter;
import com.evbevex.crucible.model.CrucibleUser;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.model.ReviewParticipant;
import com.evbevex.crucible.model.managers.CrucibleUserManager;
import com.evbevex.crucible.notification.AllCommentsEmail;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.mail.MailMessage;
import com.evbevex.fisheye.mail.Mailer;
import com.evbevex.fisheye.util.StringUtil;

import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;

import org.apache.log4j.Appender;
import org.apache.log4j.NDC;

public class SendAllCommentsEmailAction extends ReviewAction {
    private String to;
    private String subject;
    private String message;
    private String maillogHtml;
    private boolean includeParticipantsInEmail;
    @Resource(name="mailer")    private Mailer mailer;
    private boolean successful;
    /**
     * Holds user names, not addresses; they are resolved to email addresses only when execute
     * sends.
     */
    private Set<String> recipients = new HashSet<String>();

    public boolean isSuccessful() {
        return successful;
    }

    public Set<String> getRecipients() {
        return recipients;
    }

    public void setRecipients(String[] vals) {
        // Adds to the names already held, so repeated setting accumulates and duplicates collapse.
        recipients.addAll(Arrays.asList(vals));
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMaillogHtml() {
        return maillogHtml;
    }

    public boolean isIncludeParticipantsInEmail() {
        return includeParticipantsInEmail;
    }

    public void setIncludeParticipantsInEmail(boolean includeParticipantsInEmail) {
        this.includeParticipantsInEmail = includeParticipantsInEmail;
    }

    private void setUpMessage() throws IOException, TemplateException {
        Map<String, Object> attribs = new HashMap<String, Object>();
        // Fills the template context from the review and the site URL, then renders the template
        // into message.
        AllCommentsEmail.setupEmailContext(attribs, getReview(), AppConfig.getsConfig().getSiteURL(), Logs.APP_LOG);
        message = AllCommentsEmail.getMessage(attribs, AppConfig.getsConfig().getTemplateConfig().getTemplate("review-allcomments.ftl"));
    }

    public String doText() throws Exception {
        setUpMessage();
        return SUCCESS;
    }

    @Override
    public String execute() throws Exception {
        // Anonymous users are turned away before any validation of the form.
        if (CrucibleFilter.getCurrentPrincipal().equals(Principal.Anonymous.ANON)) {
            return "loginRequired";
        }
        // At least one destination is required: a free-text address, participants, or chosen
        // users.
        if (StringUtil.nullOrEmpty(to) && !includeParticipantsInEmail && recipients.isEmpty()) {
            addFieldError("to", "Please choose a user, enter a recipient address for the email, or check the box below");
            return INPUT;
        }
        StringWriter logBuffer = new StringWriter();
        // A per-call tag, passed to the capturing appender and pushed on the NDC for the duration
        // of the send.
        String ndc = "email-" + System.currentTimeMillis();
        /**
         * Create an appender with the test logging
         */
        Appender appender = Logs.makeTestAppender(logBuffer, ndc, null);
        try {
            NDC.push(ndc);
            // Attached before the SMTP reload so messages from reloading and sending both land in
            // the buffer.
            Logs.MAIL_LOG.addAppender(appender);

            // SMTP settings are reloaded on each send so the current configuration is used.
            mailer.reload(AppConfig.getsConfig().getConfig().getSmtp());
            MailMessage msg = new MailMessage();
            CrucibleUser user = CrucibleFilter.getCurrentUser();
            // The sender's own address and name are set only when the mailer is not configured to
            // use its own from address.
            if (user != null && !mailer.getUseFrom()) {
                msg.setFrom(user.getEmail());
                msg.overrideFromDisplayName(user.getDisplayName());
            }
            msg.addRecipient(to);
            if (includeParticipantsInEmail) {
                for (ReviewParticipant p : getReview().getParticipants()) {
                    // A participant is skipped when they were also chosen by name, since the loop
                    // below adds them, or when their address already appears in the free-text
                    // field.
                    if (!recipients.contains(p.getUser().getUserName()) && (to == null || !to.contains(p.getUser().getEmail()))) {
                        msg.addRecipient(p.getUser().getEmail());
                    }
                }
            }
            for (String recipient : recipients) {
                CrucibleUser rUser = CrucibleUserManager.getUserByName(recipient);
                if (to == null || !to.contains(rUser.getEmail())) {
                    msg.addRecipient(rUser.getEmail());
                }
            }
            msg.setSubject(subject);
            msg.setBodyText("text/plain; charset=UTF-8", message);
            if (mailer.sendMessage(msg)) {
                Logs.MAIL_LOG.info("Mail sent successfully.");
                addActionMessage("Mail sent successfully.");
                successful = true;
            } else {
                // Only on a failed send is the captured log kept for the page to show.
                maillogHtml = logBuffer.toString();
            }
        } finally {
            // Runs even if sending throws, so the appender never stays on the mail log and the NDC
            // push is always matched.
            Logs.MAIL_LOG.removeAppender(appender);
            NDC.pop();
        }

        // Returned whether or not the mail went out; isSuccessful tells the two apart.
        return SUCCESS;
    }

    @Override
    public String doDefault() throws Exception {
        // With perma id P and review name N the default subject is "[P] N: All Comments".
        subject = "[" + getPermaId() + "] " + getReview().getName() + ": All Comments";
        setUpMessage();
        return SUCCESS;
    }
}
