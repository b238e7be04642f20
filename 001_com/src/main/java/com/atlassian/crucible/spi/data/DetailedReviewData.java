/*
 * Extends ReviewData with a review's reviewers, items, general comments, versioned comments,
 * transitions and actions, so one JAXB document carries the whole review. It is built from an
 * existing ReviewData plus six wrapper objects and offers only getters.
 */
package com.atlassian.crucible.spi.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class DetailedReviewData extends ReviewData {
    private Reviewers reviewers;
    private ReviewItems reviewItems;
    /**
     * Both comment fields use the Comments wrapper; which Comments constructor built each one
     * decides whether it holds general or versioned comments.
     */
    private Comments generalComments;
    private Comments versionedComments;
    private Transitions transitions;
    private Actions actions;

    public DetailedReviewData() {
    }

    /**
     * Copies the base fields through ReviewData's copy constructor, which shares the same
     * UserData, PermId and Date objects rather than cloning them. The six wrappers are stored as
     * passed and may be null; a null review throws NullPointerException.
     */
    public DetailedReviewData(ReviewData review, Reviewers reviewers, ReviewItems reviewItems, Comments generalComments,
                              Comments versionedComments, Transitions transitions, Actions actions) {
        super(review);
        this.reviewers = reviewers;
        this.reviewItems = reviewItems;
        this.generalComments = generalComments;
        this.versionedComments = versionedComments;
        this.transitions = transitions;
        this.actions = actions;
    }

    public Reviewers getReviewers() {
        return reviewers;
    }

    public ReviewItems getReviewItems() {
        return reviewItems;
    }

    public Comments getGeneralComments() {
        return generalComments;
    }

    public Comments getVersionedComments() {
        return versionedComments;
    }

    public Transitions getTransitions() {
        return transitions;
    }

    public Actions getActions() {
        return actions;
    }
}
