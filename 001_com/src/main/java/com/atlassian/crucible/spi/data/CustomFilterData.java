/*
 * JAXB data object holding filter criteria: a title, a states string, author, moderator, creator
 * and reviewer names, a role-combining flag, two completion flags and a project. Every value is
 * set once, through the full constructor or by unmarshalling, and exposed only by getters.
 */
package com.atlassian.crucible.spi.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class CustomFilterData {
    private String title;
    /**
     * Kept as one raw string; nothing here splits or checks it.
     */
    private String states;
    private String author;
    private String moderator;
    private String creator;
    private String reviewer;
    /**
     * Primitive, so it reads false when the no-arg constructor is used and nothing sets it.
     */
    private boolean orRoles;
    /**
     * Boxed, so unlike orRoles this field and the next can be null as well as true or false.
     */
    private Boolean complete;
    private Boolean allReviewersComplete;
    private String project;

    public CustomFilterData() {
    }

    public CustomFilterData(String title, String states, String author, String moderator, String creator, String reviewer, boolean orRoles, Boolean complete, Boolean allReviewersComplete, String project) {
        this.title = title;
        this.states = states;
        this.author = author;
        this.moderator = moderator;
        this.creator = creator;
        this.reviewer = reviewer;
        this.orRoles = orRoles;
        this.complete = complete;
        this.allReviewersComplete = allReviewersComplete;
        this.project = project;
    }

    public String getTitle() {
        return title;
    }

    public String getStates() {
        return states;
    }

    public String getAuthor() {
        return author;
    }

    public String getModerator() {
        return moderator;
    }

    public String getCreator() {
        return creator;
    }

    public String getReviewer() {
        return reviewer;
    }

    public boolean isOrRoles() {
        return orRoles;
    }

    public Boolean getComplete() {
        return complete;
    }

    public Boolean getAllReviewersComplete() {
        return allReviewersComplete;
    }

    public String getProject() {
        return project;
    }
}
