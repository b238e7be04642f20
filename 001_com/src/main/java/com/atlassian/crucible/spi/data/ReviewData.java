/*
 * JAXB data object for a review's core fields: project key, name, description, the author,
 * moderator and creator users, permanent id, summary text, state, join flag, metrics version, and
 * create and close dates. An instance is filled once, by the full constructor, by copying another
 * ReviewData, or by unmarshalling, and it has only getters. DetailedReviewData builds on it
 * through the copy constructor.
 */
package com.atlassian.crucible.spi.data;

import com.atlassian.crucible.spi.PermId;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ReviewData {
    /**
     * States a review can report; ReviewStateChangedEvent exposes an old and a new value of this
     * type.
     */
    public enum State {
        DRAFT, APPROVAL, REVIEW, SUMMARIZE, CLOSED, DEAD, REJECTED, UNKNOWN
    }

    private String projectKey;
    private String name;
    private String description;
    private UserData author;
    private UserData moderator;
    private UserData creator;
    /**
     * Typed to ReviewData so that, at compile time, it cannot be passed where a comment or item id
     * is expected. PermId.equals still compares only the string.
     */
    private PermId<ReviewData> permaId;
    private String summary;
    private State state;
    private boolean allowReviewersToJoin;
    /**
     * Primitive, so it reads 0 when absent.
     */
    private int metricsVersion;
    private Date createDate;
    private Date closeDate;

    public ReviewData() {
    }

    public ReviewData(String projectKey, String name, String description, UserData author, UserData moderator,
                      UserData creator, PermId<ReviewData> permaId, String summary, State state,
                      boolean allowReviewersToJoin, int metricsVersion, Date createDate, Date closeDate) {
        this.projectKey = projectKey;
        this.name = name;
        this.description = description;
        this.author = author;
        this.moderator = moderator;
        this.creator = creator;
        this.permaId = permaId;
        this.summary = summary;
        this.state = state;
        this.allowReviewersToJoin = allowReviewersToJoin;
        this.metricsVersion = metricsVersion;
        this.createDate = createDate;
        this.closeDate = closeDate;
    }

    /**
     * Shallow copy: the new object shares other's UserData, PermId and Date instances, so a change
     * to a shared Date shows in both objects. A null argument throws NullPointerException.
     */
    public ReviewData(ReviewData other) {
        this(other.projectKey, other.name, other.description, other.author, other.moderator, other.creator,
                other.permaId, other.summary, other.state, other.allowReviewersToJoin, other.metricsVersion,
                other.createDate, other.closeDate);
    }

    public String getProjectKey() {
        return projectKey;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public UserData getAuthor() {
        return author;
    }

    public UserData getModerator() {
        return moderator;
    }

    public UserData getCreator() {
        return creator;
    }

    public PermId<ReviewData> getPermaId() {
        return permaId;
    }

    public String getSummary() {
        return summary;
    }

    public State getState() {
        return state;
    }

    public boolean isAllowReviewersToJoin() {
        return allowReviewersToJoin;
    }

    public int getMetricsVersion() {
        return metricsVersion;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public Date getCloseDate() {
        return closeDate;
    }
}
