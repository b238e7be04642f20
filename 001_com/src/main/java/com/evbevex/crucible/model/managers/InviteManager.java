package com.evbevex.crucible.model.managers;

import com.evbevex.crucible.filters.CrucibleFilter;
import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.model.CrucibleUser;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.StateTransition;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.mail.MailMessage;
import com.evbevex.fisheye.mail.Mailer;

import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.hibernate.Query;

public class InviteManager {

    /**
     * Replaces the invitation of the given address by the named user in every review
     * the address was invited to.
     *
     * @param addr
     * @param userName
     */
    public static void deleteCrucibleInviteUser(String addr, String userName) {
        // If no user has this name, the overload below receives a null user and changes nothing.
        deleteCrucibleInviteUser(addr, CrucibleUserManager.getUserByName(userName));
    }

    public static void deleteCrucibleInviteUser(String addr, CrucibleUser user) {
        if (addr == null || user == null)
            return;

        // Reviews are read before the transaction starts. All replacements then commit together,
        // so a failure leaves none applied.
        Collection<Review> reviews = getReviewsByInvitee(addr);
        HibernateUtil.beginTransaction();
        for (Review review : reviews) {
            // Removal comes before the add, so the address stops being an invitee and the user
            // becomes a reviewer in its place.
            review.removeInviteReviewer(addr);
            review.addReviewer(user);
        }
        HibernateUtil.commitTransaction();
    }

    /**
     * Invites every address in the given list to the review.
     *
     * @param addressString comma and/or space separated list of email addresses to invite to the review
     * @param review        the review to invite
     * @return error messages for the addresses that were not invited
     * @throws Exception
     */
    public static List<String> inviteReviewer(String addressString, Review review) throws Exception {
        List<String> actionErrors = new ArrayList<String>();
        List<InternetAddress> addresses;
        try {
            // One malformed entry makes parse reject the whole string, and then nobody is invited.
            // An empty string parses to no addresses and gives no errors.
            addresses = Arrays.asList(InternetAddress.parse(addressString));
        } catch (AddressException e) {
            actionErrors.add(addressString + " is not a valid email address, and was not added.");
            return actionErrors;
        }

        for (InternetAddress iAddress : addresses) {
            // Each address is handled on its own. One failure is reported and does not stop the
            // rest.
            String error = inviteReviewer(iAddress, review);
            if (error != null) {
                actionErrors.add(error);
            }

        }
        return actionErrors;

    }


    public static String inviteReviewer(InternetAddress iAddress, Review review) throws Exception {
        try {
            // validate throws AddressException, which the catch below turns into an error message.
            iAddress.validate();
            // Addresses that belong to an existing user are not invited and are reported back.
            if (AppConfig.getsConfig().getUserManager().getUsernameByEmail(iAddress.getAddress()) != null) {
                return iAddress.getAddress() + " is already in the user database.";
            } else if (!review.getInvitees().contains(iAddress.getAddress())) {
                // The invitee is recorded before the mail is sent. If sending throws, the
                // invitation stays on the review.
                review.inviteReviewer(iAddress.getAddress());
                sendInviteEmail(iAddress.getAddress(), review);
                return null;
            } else {
                return iAddress.getAddress() + " is already invited to this review.";
            }
        } catch (AddressException e) {
            return iAddress.getAddress() + " is not a valid email address, and was not added.";
        }
    }


    /**
     * Sends an email to <code>user</code> with a invite link to the <code>review</code>
     *
     * @param user
     * @param review
     * @throws IOException
     * @throws freemarker.template.TemplateException
     *
     */
    public static void sendInviteEmail(String user, Review review) throws IOException,
            TemplateException {
        // While the review is in a draft meta state no mail goes out. processReviewStateChange
        // sends these invites once the review leaves draft.
        if (!review.getState().isDraftMetaState()) {
            String template = "invite.ftl";
            Template csTmpl = AppConfig.getsConfig().getTemplateConfig().getTemplate(template);
            Map<String, Object> root = new HashMap<String, Object>();


            // The address is URL-encoded so characters like '+' and '@' survive the query string.
            // The path is appended straight onto the site URL.
            root.put("link", AppConfig.getsConfig().getSiteURL() + "login/acceptInvite.do?invited=true&address=" + URLEncoder.encode(user, "UTF-8"));
            // The inviter is the current user if there is one, otherwise the review author,
            // otherwise the literal "Crucible".
            root.put("inviter", (CrucibleFilter.getCurrentUser() == null) ?
                    ((review.getAuthor() == null) ? "Crucible" : review.getAuthor().getDisplayName()) :
                    CrucibleFilter.getCurrentUser().getDisplayName());
            root.put("review", review);

            StringWriter msg = new StringWriter();
            csTmpl.process(root, msg);
            msg.flush();

            MailMessage mail = new MailMessage();
            mail.addRecipient(user);
            mail.setSubject("You have been invited to review " + review.getPermaId());
            mail.setBodyText("text/plain; charset=UTF-8", msg.toString());
            Mailer mailer = AppConfig.getsConfig().getMailer();
            mailer.sendMessage(mail);
        }
    }

    /**
     * Informs an invitee that they are no longer required to reply to an invitation
     * to a review.
     *
     * @param address  email address of this invitee
     * @param review   review that this invitee is no longer required to respond to
     * @throws IOException
     * @throws freemarker.template.TemplateException
     */
    public static void sendUninviteEmail(String address, Review review) throws IOException,
            TemplateException {
        if (!review.getState().isDraftMetaState()) {
            MailMessage mail = new MailMessage();
            mail.addRecipient(address);
            mail.setSubject("You have been uninvited from review " + review.getPermaId());
            String body = "You are no longer required to participate in this review.";
            // The extra sentence appears only when the address is still an invitee of at least one
            // review.
            final int reviewCount = getReviewsByInvitee(address).size();
            if (reviewCount > 0)
                body += "\n\nYour invitations to " + reviewCount + " reviews still stand.";
            mail.setBodyText("text/plain; charset=UTF-8", body);
            Mailer mailer = AppConfig.getsConfig().getMailer();
            mailer.sendMessage(mail);
        }
    }

    /**
     * Send invite emails for all invitees on the review, if the last state is
     * a draft meta state and the next state isn't one.
     *
     * @param st
     * @param review
     * @throws IOException
     * @throws freemarker.template.TemplateException
     *
     */
    public static void processReviewStateChange(StateTransition st, Review review)
            throws IOException, TemplateException {

        // Sends only on a step from a draft meta state to a non-draft one. Steps within draft, or
        // between non-draft states, send nothing.
        if (st.getState().isDraftMetaState() && !st.getNextState().isDraftMetaState()) {
            for (String address : review.getInvitees()) {
                sendInviteEmail(address, review);
            }
        }
    }

    /**
     * Gets a list of reviews that the user has been invited to
     *
     * @param address the invitee
     * @return the reviews, or null if address is null
     */
    @SuppressWarnings("unchecked")
    public static List<Review> getReviewsByInvitee(String address) {
        // Returns null, not an empty list, for a null address. deleteCrucibleInviteUser checks its
        // address before calling.
        if (address == null)
            return null;

        Query q = HibernateUtil.currentSession().createQuery("select review from Review review left join" +
                " review.invitees as invites where invites = :address");
        q.setString("address", address);
        return q.list();
    }
}
