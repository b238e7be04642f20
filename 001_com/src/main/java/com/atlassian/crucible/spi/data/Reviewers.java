/*
 * JAXB wrapper around a list of ReviewerData bound through its public field. The list is stored as
 * given and is null after the no-arg constructor.
 */
package com.atlassian.crucible.spi.data;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class Reviewers {
    public List<ReviewerData> reviewer;

    public Reviewers() {
    }

    public Reviewers(List<ReviewerData> reviewers) {
        this.reviewer = reviewers;
    }
}
