/*
 * Holds one history row as plain fields, with no behaviour beyond the getters and setters.
 */
package com.evbevex.crucible.model;

import java.util.Date;

/**
 * One entry of a review's state history. superseded is the time the next change replaced it, or
 * null while it is the current state.
 */
public class StateChangeLog {
    private Integer id;
    /**
     * The review is held by its id rather than as a Review object.
     */
    private Integer reviewId;
    /**
     * The state is kept as a name string, not as a State object.
     */
    private String newState;
    private Date timeStamp;
    private Date superseded;

    public StateChangeLog() {
    }

    /**
     * Leaves id and superseded null, so a newly built record is the current one until superseded
     * is set.
     */
    public StateChangeLog(Integer reviewId, String newState, Date timeStamp) {
        this.reviewId = reviewId;
        this.newState = newState;
        this.timeStamp = timeStamp;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getReviewId() {
        return reviewId;
    }

    public void setReviewId(Integer reviewId) {
        this.reviewId = reviewId;
    }

    public String getNewState() {
        return newState;
    }

    public void setNewState(String newState) {
        this.newState = newState;
    }

    public Date getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(Date timeStamp) {
        this.timeStamp = timeStamp;
    }

    public Date getSuperseded() {
        return superseded;
    }

    public void setSuperseded(Date superseded) {
        this.superseded = superseded;
    }
}
