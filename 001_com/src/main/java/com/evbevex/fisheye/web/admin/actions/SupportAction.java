/*
 * Backs the support form: recipient, subject, message and three flags choosing logs, config and
 * plugins. doDefault shows the form with all three ticked. doSave writes a zip through
 * FisheyeSupportUtility and records its absolute path in savedZip. execute builds a multipart mail
 * of the chosen parts and sends it. Each failure in execute adds an error and returns INPUT, so
 * the form shows again with the user's values.
 */
package com.evbevex.fisheye.web.admin.actions;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.mail.MailMessage;
import com.evbevex.fisheye.util.FisheyeSupportUtility;
import com.opensymphony.xwork.ActionSupport;

import java.io.IOException;

/**
 * The support bundle (the logs, config.xml and the user plugins, as chosen): saved as a zip in the
 * instance, or mailed to the address given through the configured mailer.
 */
public class SupportAction extends ActionSupport {

    private String to;
    /**
     * Used as the subject when the form does not set one.
     */
    private String subject = "FishEye support request";
    private String message = "";
    private boolean logs;
    private boolean config;
    private boolean plugins;
    private String savedZip;
    /**
     * Set only by execute, from the mailer's result.
     */
    private boolean sent;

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

    public boolean isLogs() {
        return logs;
    }

    public void setLogs(boolean logs) {
        this.logs = logs;
    }

    public boolean isConfig() {
        return config;
    }

    public void setConfig(boolean config) {
        this.config = config;
    }

    public boolean isPlugins() {
        return plugins;
    }

    public void setPlugins(boolean plugins) {
        this.plugins = plugins;
    }

    public String getSavedZip() {
        return savedZip;
    }

    public boolean isSent() {
        return sent;
    }

    /**
     * Mails the bundle.
     */
    public String execute() throws Exception {
        // A blank or whitespace-only recipient stops here, before the mailer is reloaded or any
        // attachment is built.
        if (to == null || to.trim().length() == 0) {
            addFieldError("to", "Please enter a recipient address for the support email");
            return INPUT;
        }
        // The mailer is reloaded with the config's current SMTP settings before each send.
        AppConfig.getsConfig().getMailer().reload(AppConfig.getsConfig().getConfig().getSmtp());
        MailMessage msg = new MailMessage();
        msg.addRecipient(to);
        msg.setSubject(subject);
        try {
            // The bundle is built from the instance directory with the three flags; an IOException
            // while building becomes an action error and nothing is sent.
            msg.setMultiPartContent(SupportMultipartBuilder.INSTANCE.buildSupportMartipart(message, AppConfig.getInstanceDir().getPath(), logs, config, plugins));
        } catch (IOException e) {
            addActionError(e.getMessage());
            return INPUT;
        }
        // The mailer's boolean result is kept, so the page can tell whether the mail went.
        sent = AppConfig.getsConfig().getMailer().sendMessage(msg);
        if (!sent) {
            addActionError("The support email was not sent: see the mail log");
            return INPUT;
        }
        return SUCCESS;
    }

    public String doSave() throws Exception {
        // No input is checked here, and any exception from createSupportZip propagates out of the
        // action.
        savedZip = new FisheyeSupportUtility().createSupportZip(logs, config, plugins).getAbsolutePath();
        return SUCCESS;
    }

    /**
     * The form, with everything chosen.
     */
    public String doDefault() throws Exception {
        // The chained assignment ticks all three parts; INPUT shows the form without building or
        // sending anything.
        logs = config = plugins = true;
        return INPUT;
    }
}
