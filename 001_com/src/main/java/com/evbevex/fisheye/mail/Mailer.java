/*
 * Spring service that builds a JavaMail Session from SMTP settings and sends MailMessage objects
 * through it. reload replaces the session under the object's lock. sendMessage reads the session
 * and default sender under that same lock and then sends outside it. A null session means mail is
 * not configured: sendMessage returns false and logs a notice only once after each reload. When
 * debug is on, the session's protocol trace is written to the mail log one line at a time.
 */
package com.evbevex.fisheye.mail;

import com.evbevex.fisheye.config1.SmtpType;
import com.evbevex.fisheye.io.NullOutputStream;
import com.evbevex.fisheye.logging.Logs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.springframework.stereotype.Service;

@SuppressWarnings("ClassWithoutLogger")
@Service("mailer")
public class Mailer {
    /**
     * Null until reload runs with a non-null cfg; isConfigured and sendMessage use that null to
     * mean mail is off.
     */
    private Session session;
    private InternetAddress defaultFrom;
    /**
     * The inverse of the config's send-as-actioner flag; it is exposed through getUseFrom and
     * setUseFrom, and nothing in this class reads it.
     */
    private boolean useFrom;
    private boolean debug;


    /**
     * Leaves the mailer unconfigured until reload is called.
     */
    public Mailer() {
    }

    public Mailer(SmtpType cfg) {
        reload(cfg);
    }

    public synchronized void reload(final SmtpType cfg) {
        // Cleared first so that a null cfg, or a failure later in this method, leaves the mailer
        // unconfigured rather than holding the old session.
        session = null;

        // Re-arms the one-time "not configured" notice in sendMessage after every reload.
        Logs.Warnings.warnMailerNotConfiguredJustOnce = true;

        if (cfg == null) {
            Logs.MAIL_LOG.info("Mail system not configured.");
            return;
        }

        Logs.MAIL_LOG.info("Initialising mail system.");

        Properties props = new Properties();
        props.setProperty("mail.smtp.host", cfg.getHost());
        // The starttls value is stored as the string "true" or "false".
        props.put("mail.smtp.starttls.enable", String.valueOf(cfg.getStarttls()));

        Logs.MAIL_LOG.debug("mail.smtp.host = " + cfg.getHost());
        Logs.MAIL_LOG.debug("mail.smtp.starttls.enable = " + String.valueOf(cfg.getStarttls()));

        if (cfg.isSetPort()) {
            props.setProperty("mail.smtp.port", cfg.getPort().toString());
            Logs.MAIL_LOG.debug("mail.smtp.port = " + cfg.getPort());
        }


        try {
            props.setProperty("mail.from", cfg.getFrom());
            Logs.MAIL_LOG.debug("mail.from = " + cfg.getFrom());

            useFrom = !cfg.getSendEmailsAsActioner();
            // Cleared before parsing, so an invalid From address leaves null instead of the
            // previous reload's address, and messages then use only their own from.
            defaultFrom = null;
            defaultFrom = new InternetAddress(cfg.getFrom());
        } catch (AddressException e) {
            Logs.MAIL_LOG.warn("Invalid SMTP From address '" + cfg.getFrom() + "': " + e.getMessage());
        }

        if (cfg.isSetUsername()) {
            // A missing password becomes the empty string; the log shows only whether one is set,
            // never its value.
            final String password = cfg.isSetPassword() ? cfg.getPassword() : "";

            props.put("mail.smtp.auth", "true");
            Logs.MAIL_LOG.debug("mail.smtp.auth = true");
            Logs.MAIL_LOG.debug(" username = " + cfg.getUsername());
            Logs.MAIL_LOG.debug(" password = " + (password.length() > 0 ? "********" : ""));

            // The authenticator returns the username read from cfg and the password captured here
            // whenever the session asks for credentials.
            session = Session.getInstance(props, new Authenticator() {
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(cfg.getUsername(),
                            password);
                }
            });
        } else {
            session = Session.getInstance(props);
        }

        debug = cfg.isSetDebug() && cfg.getDebug();

        if (debug) {
            // forward the session's debug output to the mail log, one line at a time
            PrintStream debug = new PrintStream(new NullOutputStream() {
                private ByteArrayOutputStream baos = new ByteArrayOutputStream();

                @Override
                public void write(int i) throws IOException {
                    if (i != '\n' && i != '\r') {
                        baos.write(i);
                    } else if (baos.size() > 0) {
                        Logs.MAIL_LOG.debug(new String(baos.toByteArray()));
                        baos.reset();
                    }
                }
            });
            session.setDebug(true);
            session.setDebugOut(debug);
        }
    }

    public synchronized boolean isConfigured() {
        return session != null;
    }

    public boolean getUseFrom() {
        return useFrom;
    }

    public void setUseFrom(boolean useFrom) {
        this.useFrom = useFrom;
    }

    public boolean isDebug() {
        return debug;
    }

    /**
     * Never throws: any exception from building or sending the message is logged, and false is
     * returned.
     */
    public boolean sendMessage(MailMessage msg) {
        // The session and sender are copied under the lock so sending happens outside it, and
        // reload() does not wait on a slow SMTP server.
        Session sess;
        InternetAddress from;
        synchronized (this) {
            if (session == null) {

                // Logs only the first attempt after a reload, so repeated sends while unconfigured
                // do not flood the mail log.
                if (Logs.Warnings.warnMailerNotConfiguredJustOnce) {
                    Logs.Warnings.warnMailerNotConfiguredJustOnce = false;
                    Logs.MAIL_LOG.info("Tried to send an email, but SMTP not configured.");
                }
                return false;
            }
            sess = session;
            from = defaultFrom;
        }

        try {
            return msg.send(sess, from);
        }
        catch (Exception e) {
            Logs.MAIL_LOG.error("problem sending email", e);
            return false;
        }
    }
}
