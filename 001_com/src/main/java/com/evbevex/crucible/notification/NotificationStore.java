/*
 * A base bean for a stored notification event: the acting user, the review, an optional note,
 * comment and reply, a creation time, and the set of recipients. Subclasses call the protected
 * constructor, which stamps the creation time, and then fill the review and other fields through
 * the setters. The public no-argument constructor leaves every field except recipients null.
 */
package com.evbevex.crucible.notification;

import com.evbevex.crucible.model.Comment;
import com.evbevex.crucible.model.CrucibleUser;
import com.evbevex.crucible.model.Review;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * The persistent part of a notification (NotificationStore.hbm.xml): who did what to which review,
 * and the recipients it was delivered to.
 */
public abstract class NotificationStore {
    /**
     * Stays null until assigned through setId.
     */
    private Integer id;
    private Date createDate;
    private Review review;
    private CrucibleUser actioner;
    private String note;
    /**
     * Set for comment and reply events; in a reply it is the comment being answered.
     */
    private Comment comment;
    /**
     * Holds the answering comment, whose user is the actioner of a reply notification.
     */
    private Comment reply;
    /**
     * Starts as an empty HashSet so that addRecipient works on a fresh object; whether two
     * recipients are duplicates depends on Recipient's equals.
     */
    private Set<Recipient> recipients = new HashSet<Recipient>();

    public NotificationStore() {
    }

    protected NotificationStore(CrucibleUser actioner) {
        this.actioner = actioner;
        // Records when this object was built. The no-argument constructor leaves it null until
        // setCreateDate runs.
        this.createDate = new Date();
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public Review getReview() {
        return review;
    }

    public void setReview(Review review) {
        this.review = review;
    }

    public CrucibleUser getActioner() {
        return actioner;
    }

    public void setActioner(CrucibleUser actioner) {
        this.actioner = actioner;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public Comment getComment() {
        return comment;
    }

    public void setComment(Comment comment) {
        this.comment = comment;
    }

    public Comment getReply() {
        return reply;
    }

    public void setReply(Comment reply) {
        this.reply = reply;
    }

    /**
     * Returns the live set, so callers that change it change this notification's recipients.
     */
    public Set<Recipient> getRecipients() {
        return recipients;
    }

    /**
     * Replaces the whole set. After a null is passed here, addRecipient throws a
     * NullPointerException.
     */
    public void setRecipients(Set<Recipient> recipients) {
        this.recipients = recipients;
    }

    public void addRecipient(Recipient recipient) {
        recipients.add(recipient);
    }
}
