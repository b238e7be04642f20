/*
 * Runs an admin test of outgoing mail: it sends one plain-text message and captures what the mail
 * logger records while doing so. doDefault pre-fills the recipient with the logged-in user's
 * email, and it relies on setServletRequest having supplied the request first. execute checks the
 * recipient and pushes a unique tag on the log4j NDC. It then raises MAIL_LOG to DEBUG with a
 * temporary appender writing into a buffer, reloads the mailer from the current SMTP settings and
 * sends. A finally block restores the logger whatever happens, and the captured text is then
 * exposed through getMaillog.
 */
package com.evbevex.fisheye.web.admin.actions;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.mail.MailMessage;
import com.evbevex.fisheye.mail.Mailer;
import com.evbevex.fisheye.user.FEUser;
import com.evbevex.fisheye.user.UserLogin;
import com.opensymphony.webwork.interceptor.ServletRequestAware;
import com.opensymphony.xwork.ActionSupport;

import java.io.StringWriter;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Appender;
import org.apache.log4j.Level;
import org.apache.log4j.NDC;

public class SendTestEmailAction extends ActionSupport implements ServletRequestAware {

    /**
     * Subject and message have defaults so the form can post only the addresses; the setters
     * replace them when the form supplies values.
     */
    private String subject = "Test email from FishEye 1.6.6";
    private String message = "This is a test email from FishEye 1.6.6";
    private String from;
    private String to;
    /**
     * Stays null until execute finishes normally; a blank recipient or an exception from the send
     * leaves it unset.
     */
    private String maillog;
    private HttpServletRequest request;

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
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

    public String getMaillog() {
        return maillog;
    }

    public String execute() throws Exception {
        // A null or whitespace-only recipient stops here with a field error and INPUT, before any
        // logger state is touched.
        if (nullOrEmpty(to)) {
            addFieldError("to", "Please enter a recipient address for the test email");
            return INPUT;
        }
        StringWriter logBuffer = new StringWriter();
        // The timestamp suffix makes the tag differ between runs started in different
        // milliseconds; the same tag goes to the appender and onto this thread's NDC.
        String ndc = "test-email-" + System.currentTimeMillis();
        Appender appender = Logs.makeTestAppender(logBuffer, ndc, null);
        // Saved so the finally block can put it back; log4j returns null when the level is
        // inherited, and setting null restores that inheritance.
        Level currentLevel = Logs.MAIL_LOG.getLevel();
        try {
            NDC.push(ndc);
            // DEBUG makes the mailer's detailed output reach the buffer, not just info-level
            // lines.
            Logs.MAIL_LOG.setLevel(Level.DEBUG);
            Logs.MAIL_LOG.addAppender(appender);

            // reload the mailer with the current smtp settings before sending
            AppConfig.getsConfig().getMailer().reload(AppConfig.getsConfig().getConfig().getSmtp());

            MailMessage msg = new MailMessage();
            msg.setFrom(from);
            msg.addRecipient(to);
            msg.setSubject(subject);
            msg.setBodyText("text/plain; charset=UTF-8", message);

            Mailer mailer = AppConfig.getsConfig().getMailer();
            // Only a true result adds the success line; a false result leaves just what the mailer
            // itself logged, and an exception skips straight to the finally block.
            if (mailer.sendMessage(msg)) {
                Logs.MAIL_LOG.info("Test mail sent successfully.");
            }
        } finally {
            // Undoes the setup in reverse order, so later mail logging neither stays at DEBUG nor
            // keeps filling this buffer.
            Logs.MAIL_LOG.removeAppender(appender);
            Logs.MAIL_LOG.setLevel(currentLevel);
            NDC.pop();
        }
        // Read only after the appender is detached, so nothing more can be appended.
        maillog = logBuffer.toString();
        return SUCCESS;
    }

    public String doDefault() throws Exception {
        UserLogin user = AppConfig.getsConfig().getUserManager().getCurrentUser(request);
        // With no logged-in user, the recipient field is left empty for the admin to type.
        if (user != null) {
            FEUser feu = AppConfig.getsConfig().getUserManager().getUser(user.getUsername());
            to = feu.getEmail();
        }
        return SUCCESS;
    }

    /**
     * Trims before measuring, so an input such as "   " counts as empty.
     */
    private static boolean nullOrEmpty(String s) {
        return s == null || s.trim().length() == 0;
    }

    public void setServletRequest(HttpServletRequest httpServletRequest) {
        this.request = httpServletRequest;
    }
}
