/*
 * Holds a user's name, id and email notification settings, and finds the matching FishEye user
 * through the application's UserManager the first time a name, email or active check needs it. The
 * display name falls back to the user name when no FishEye user is found, and the email falls back
 * to null. Active means a FishEye user was found. Equality and hash codes use only the user name,
 * while ordering uses the lower-cased display name, so two users can compare as 0 yet be unequal.
 */
package com.evbevex.crucible.model;

import com.evbevex.crucible.notification.DeliverySchedule;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.user.FEUser;
import com.evbevex.fisheye.user.UserManager;

import java.util.Date;
import java.util.Locale;

/**
 * A person who uses Crucible, backed by a FishEye user where one can be found.
 */

public class CrucibleUser implements Comparable {
    private String userName;
    private Integer id;

    private FEUser feuser;
    /**
     * This is set once a lookup has finished or setFeuser was called, even when the result is
     * null, so a user unknown to FishEye is not looked up again.
     */
    private boolean feUserLazyLoaded = false;
    
    /**
     * Own-notification suppression defaults to true, and every kind of email defaults to immediate
     * delivery.
     */
    private Boolean dontSendMeMyNotifications = true;
    private Integer stateChangeEmailNotification = DeliverySchedule.IMMEDIATE;
    private Integer commentEmailNotification = DeliverySchedule.IMMEDIATE;
    private Integer replyEmailNotification = DeliverySchedule.IMMEDIATE;
    private Integer generalEmailNotification = DeliverySchedule.IMMEDIATE;
    private Integer completeEmailNotification = DeliverySchedule.IMMEDIATE;
    
    /**
     * Supplying the FishEye user directly marks it loaded, so no lookup by name happens
     * afterwards, even when null is passed.
     */
    public void setFeuser(FEUser feuser) {
        this.feuser = feuser;
        feUserLazyLoaded = true;
    }

    private boolean initFeUser() {
        if (!feUserLazyLoaded) {
            UserManager feum = AppConfig.getsConfig().getUserManager();
            // Without a UserManager the flag stays false, so a later call retries the lookup.
            if (feum == null) {
                return false;
            }
            try {
                feuser = feum.getUser(userName);
                feUserLazyLoaded = true;
            } catch (DbException e) {
                Logs.APP_LOG.error("Could not lazily initialize user", e);
                return false;
            }
        }
        return feuser != null;
    }

    public Date getCreateDate() {
        // Returns the current time on each call, and nothing is stored.
        return new Date();
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * Lazily pulls the external FE user. Caches it after retrieval.
     * @return fishEye user
     */
    public FEUser getFEUser() {
        return initFeUser() ? feuser : null;
    }

    /**
     * Looks up the display name from FishEye. Uses the default username if user cannot be retrieved.
     *
     * @return displayname or {@link #getUserName} when no FishEye user is found
     */
    public String getDisplayName() {
        return initFeUser() ? feuser.getDisplayName() : userName;
    }

    /**
     * Looks up the email from FE or null if none could be found
     *
     * @return email address
     */
    public String getEmail() {
        return initFeUser() ? feuser.getEmail() : null;
    }

    /**
     * @return {@link #getEmail()} or empty "" when null
     */
    public String getEmailStr() {
        final String email = getEmail();
        return email == null ? "" : email;
    }

    public boolean isActive() {
        return initFeUser();
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CrucibleUser)) {
            return false;
        }

        final CrucibleUser user = (CrucibleUser) o;

        // Only user names are compared, and ids and FishEye data are ignored.
        return userName.equals(user.getUserName());

    }

    public int hashCode() {
        return getUserName().hashCode();
    }

    public Boolean getDontSendMeMyNotifications() {
        return dontSendMeMyNotifications;
    }

    public void setDontSendMeMyNotifications(Boolean dontSendMeMyNotifications) {
        this.dontSendMeMyNotifications = dontSendMeMyNotifications;
    }

    public Integer getStateChangeEmailNotification() {
        return stateChangeEmailNotification;
    }

    public void setStateChangeEmailNotification(Integer stateChangeEmailNotification) {
        this.stateChangeEmailNotification = stateChangeEmailNotification;
    }

    public Integer getCommentEmailNotification() {
        return commentEmailNotification;
    }

    public void setCommentEmailNotification(Integer commentEmailNotification) {
        this.commentEmailNotification = commentEmailNotification;
    }

    public Integer getReplyEmailNotification() {
        return replyEmailNotification;
    }

    public void setReplyEmailNotification(Integer replyEmailNotification) {
        this.replyEmailNotification = replyEmailNotification;
    }

    public Integer getGeneralEmailNotification() {
        return generalEmailNotification;
    }

    public void setGeneralEmailNotification(Integer generalEmailNotification) {
        this.generalEmailNotification = generalEmailNotification;
    }

    public Integer getCompleteEmailNotification() {
        return completeEmailNotification;
    }

    public void setCompleteEmailNotification(Integer completeEmailNotification) {
        this.completeEmailNotification = completeEmailNotification;
    }

    public String toString() {
        return getId() + ": " + getUserName() + " - " + super.toString();
    }

    public int compareTo(Object o) {
        // Lower-casing in Locale.US makes the order case-insensitive. For example, "alice" sorts
        // before "Bob" because "alice" precedes "bob", whereas a plain compareTo would put "Bob"
        // first.
        String displayName = getDisplayName().toLowerCase(Locale.US);
        String otherName = ((CrucibleUser) o).getDisplayName().toLowerCase(Locale.US);
        return displayName.compareTo(otherName);
    }
}
