/*
 * A review comment as a persistent bean: text, author, review, an optional parent it replies to, a
 * creation date, and draft, deletion and defect flags. Its metric fields come from the metrics
 * config of the version the comment stores. Identity is the database id, so equals and hashCode
 * depend on the id being set.
 */
package com.evbevex.crucible.model;

import com.evbevex.crucible.configuration.metrics.FieldDefinition;
import com.evbevex.crucible.configuration.metrics.MetricsManager;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A comment on a review, either general or on a file revision (then RevisionComment rows point at
 * it), with its replies and metric fields.
 */
public class Comment extends CommonListMixin {
    /**
     * Put before the id to form the perma id: id 42 gives "CMT:42", and a comment without an id
     * gives "CMT:null".
     */
    public static final String PERMAID_PREFIX = "CMT:";

    private Integer id;
    private String message;
    private CrucibleUser user;
    private Review review;
    private Comment replyToComment;
    /**
     * A new comment starts as a draft dated at construction, with no defect raised or approved.
     */
    private Date createDate = new Date();
    private boolean draft = true;
    private boolean deleted = false;
    private boolean defectRaised = false;
    private boolean defectApproved = false;
    private boolean revision = false;
    private Integer metricsVersion;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getPermaId() {
        return PERMAID_PREFIX + id;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public CrucibleUser getUser() {
        return user;
    }

    public void setUser(CrucibleUser user) {
        this.user = user;
    }

    public Review getReview() {
        return review;
    }

    public void setReview(Review review) {
        this.review = review;
    }

    public Comment getReplyToComment() {
        return replyToComment;
    }

    public void setReplyToComment(Comment replyToComment) {
        this.replyToComment = replyToComment;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public boolean isDraft() {
        return draft;
    }

    public void setDraft(boolean draft) {
        this.draft = draft;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public boolean isDefectRaised() {
        return defectRaised;
    }

    public void setDefectRaised(boolean defectRaised) {
        this.defectRaised = defectRaised;
    }

    public boolean isDefectApproved() {
        return defectApproved;
    }

    public void setDefectApproved(boolean defectApproved) {
        this.defectApproved = defectApproved;
    }

    /**
     * True for comments made on a file revision rather than on the review as a whole.
     */
    public boolean isRevision() {
        return revision;
    }

    public void setRevision(boolean revision) {
        this.revision = revision;
    }

    public Integer getMetricsVersion() {
        return metricsVersion;
    }

    public void setMetricsVersion(Integer metricsVersion) {
        this.metricsVersion = metricsVersion;
    }

    /**
     * A comment with no parent starts a thread; replies point at their parent.
     */
    public boolean isRoot() {
        return replyToComment == null;
    }

    /**
     * A raised defect counts as negative; an approved comment without a defect as positive.
     */
    public boolean isNegative() {
        return defectRaised;
    }

    /**
     * With both flags false a comment is neither positive nor negative. Raised and approved
     * together counts only as negative.
     */
    public boolean isPositive() {
        return !defectRaised && defectApproved;
    }

    /**
     * Uses the config of the comment's stored version, not the latest, so an older comment keeps
     * its own fields. With no version, a new empty map is returned on each call.
     */
    public Map<String, FieldDefinition> getFieldDefinitions() {
        if (getMetricsVersion() != null) {
            return MetricsManager.INSTANCE.getConfig(getMetricsVersion()).getCommentFields();
        }
        return new HashMap<String, FieldDefinition>();
    }

    /**
     * Two distinct instances are equal only when both have ids and the ids match; an instance
     * without an id equals only itself.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (id == null) return false;
        if (o instanceof Comment) {
            Integer oid = ((Comment) o).getId();
            return oid != null && id.equals(oid);
        }
        return false;
    }

    /**
     * Throws until an id is set, so a comment needs an id before it goes into a hash-based set or
     * serves as a map key.
     */
    public int hashCode() {
        if (id == null) {
            throw new IllegalStateException("Called hashCode with null id");
        }
        return id;
    }
}
