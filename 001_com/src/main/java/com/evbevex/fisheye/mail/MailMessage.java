/*
 * Collects one outgoing email's recipients, subject, body or multipart content, extra headers and
 * sender override, then builds and sends a JavaMail MimeMessage in send, using the Session and
 * default sender that Mailer passes in. setupEmail copies these fields onto the message. When
 * allowed, it then looks for a leading "Subject:" line followed by a blank line in the body text
 * and moves that line into the subject. setupFrom then picks the sender: the from string if it
 * parses, otherwise the default, with any display name applied to a copy.
 */
package com.evbevex.fisheye.mail;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.logging.Logs;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;

public class MailMessage {

    public static final String CONTENT_TYPE_TEXT = "text/plain; charset=UTF-8";
    public static final String CONTENT_TYPE_HTML = "text/html; charset=UTF-8";

    /**
     * Matches a body whose first line is "Subject:" plus text, followed by exactly two line breaks
     * of any style. Group 1 is the subject without the spaces after the colon, and group 3 is
     * everything after the breaks; DOTALL lets it span lines. For example, "Subject:
     * Hi\r\n\r\nBody" gives subject "Hi" and body "Body".
     */
    private static final Pattern CUSTOM_SUBJECT_FORMAT = Pattern.compile("^Subject: *([^\\n\\r]*)(\\n\\r|\\r\\n|\\r|\\n){2}(.*)$", Pattern.DOTALL);
    private static final int SUBJECT_GROUP = 1;
    private static final int BODY_GROUP = 3;

    /**
     * Defaults apply when a caller sets nothing: a fixed placeholder subject, an empty plain-text
     * UTF-8 body, and no recipients.
     */
    private String subject = "(no subject)";
    private String bodyText = "";
    private String contentType = CONTENT_TYPE_TEXT;
    private List<String> to = new LinkedList<String>();
    private String from;
    private String fromDisplayName;
    private Multipart multipart = null;
    /**
     * Insertion order is kept, so custom headers are added to the message in the order they were
     * first put; putting the same name again replaces its value.
     */
    private Map<String, String> headers = new LinkedHashMap<String, String>();
    /**
     * When true, a "Subject:" line at the top of the body text overrides the subject set through
     * setSubject.
     */
    private boolean allowCustomBodyHeader = true;

    private static class BodyHeaderParseResult {
        private String subject;
        private String body;
        private boolean hasHeader = false;

        @SuppressWarnings({"ParameterHidesMemberVariable"})
        public BodyHeaderParseResult(String subject, String body, boolean hasHeader) {
            this.subject = subject;
            this.body = body;
            this.hasHeader = hasHeader;
        }

        public String getSubject() {
            return subject;
        }

        String getBody() {
            return body;
        }

        boolean hasSubjectHeader() {
            return hasHeader;
        }
    }

    public void addRecipient(String address) {
        // Null is ignored; duplicate addresses are kept and each is added to the message.
        if (address != null) to.add(address);
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getSubject() {
        return subject;
    }

    /**
     * contentType is also used when a custom subject line is stripped from the body, so it must
     * match bodyText.
     */
    public void setBodyText(String contentType, String bodyText) {
        this.contentType = contentType;
        this.bodyText = bodyText;
    }

    public void overrideFromDisplayName(String fromDisplayName) {
        this.fromDisplayName = fromDisplayName;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setAllowCustomBodyHeaders(boolean allow) {
        this.allowCustomBodyHeader = allow;
    }

    public void setMultiPartContent(Multipart multipart) {
        this.multipart = multipart;
    }

    public void addHeader(String header, String value) {
        headers.put(header, value);
    }

    /**
     * Returns false without building a message when there are no recipients; otherwise JavaMail
     * exceptions propagate to the caller. setupFrom runs after setupEmail and sets only the From
     * address.
     */
    boolean send(Session session, InternetAddress defaultFrom) throws MessagingException {
        if (to.isEmpty()) {
            Logs.MAIL_LOG.info("No recipients specified for email with subject: " + subject);
            return false;
        }

        MimeMessage email = new MimeMessage(session);

        setupEmail(email);
        setupFrom(email, defaultFrom);

        Transport.send(email);

        Logs.MAIL_LOG.info("Sent: to=" + Arrays.asList(email.getAllRecipients()) + ",from=" + Arrays.asList(email.getFrom()) + ",subject=''" + email.getSubject() + "'");

        return true;
    }

    private void setupEmail(MimeMessage email) throws MessagingException {
        // X-Mailer is set before the custom headers; since they are added with addHeader, a custom
        // X-Mailer is added as a second value rather than replacing it.
        email.setHeader("X-Mailer", "Evbevex-" + AppConfig.getProductName());

        for (String header : headers.keySet()) {
            email.addHeader(header, headers.get(header));
        }

        email.setSentDate(new Date());

        for (String addr : to) {
            // Non-strict parsing accepts a comma-separated list, so one entry may add several TO
            // recipients.
            email.addRecipients(Message.RecipientType.TO, InternetAddress.parse(addr, false));
        }

        email.setSubject(subject);

        // Multipart content, when set, takes the place of the plain body text.
        if (multipart != null) {
            email.setContent(multipart);
        } else {
            email.setContent(bodyText, contentType);
        }

        // Set our custom subject if we have one.
        if (allowCustomBodyHeader) {
            // The body text is parsed even when multipart content was set. A match replaces the
            // message content with the remaining text and contentType, and the subject with the
            // one from the body.
            BodyHeaderParseResult result = parseCustomBodyHeaders(bodyText);
            if (result.hasSubjectHeader()) {
                email.setSubject(result.getSubject());
                email.setContent(result.getBody(), contentType);
            }
        }
    }

    private BodyHeaderParseResult parseCustomBodyHeaders(String bodyText) {
        Matcher matcher = CUSTOM_SUBJECT_FORMAT.matcher(bodyText);

        // With no match, the current subject and the whole body text come back unchanged, with the
        // flag false.
        String customSubject = subject;
        String restofBody = this.bodyText;
        boolean hasCustomSubjectHeader = matcher.matches();
        if (hasCustomSubjectHeader) {
            customSubject = matcher.group(SUBJECT_GROUP);
            restofBody = matcher.group(BODY_GROUP);
        }

        return new BodyHeaderParseResult(customSubject, restofBody, hasCustomSubjectHeader);
    }

    private void setupFrom(MimeMessage email, InternetAddress defaultFrom) throws MessagingException {

        // Try and set the from field 
        InternetAddress addr = defaultFrom;
        try {
            // A from value that does not parse is logged to both logs, and defaultFrom is used
            // instead.
            if (from != null) {
                addr = new InternetAddress(from);
                Logs.MAIL_LOG.debug("Using from address: '" + from + "'");
            }
        } catch (AddressException e) {
            Logs.MAIL_LOG.debug("Invalid user email '" + from + "' - using server email as from address.");
            Logs.APP_LOG.error("Invalid user email '" + from + "' - using server email as from address.");
        }

        // Use it.
        if (addr != null) {
            if (fromDisplayName != null) {
                // The address is cloned so the display name does not change defaultFrom, which
                // Mailer shares across messages.
                addr = (InternetAddress) addr.clone();

                try {
                    addr.setPersonal(fromDisplayName, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    Logs.APP_LOG.warn("Character encoding problem setting personal from name.", e);
                }
            }


            email.setFrom(addr);
        }
    }

    public String toString() {
        // Prints every field by reflection, including the recipients and body, for logging and
        // debugging.
        return ReflectionToStringBuilder.reflectionToString(this);
    }
}
