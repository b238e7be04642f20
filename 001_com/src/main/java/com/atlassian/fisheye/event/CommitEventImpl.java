/*
 * Event announcing one commit, identified by repository name and changeset id. The repository name
 * is also passed to the Event superclass constructor.
 */
package com.atlassian.fisheye.event;

import com.atlassian.event.Event;

public class CommitEventImpl extends Event {
    private final String repositoryName;
    private final String changeSetId;

    public CommitEventImpl(String repositoryName, String changeSetId) {
        super(repositoryName);
        this.repositoryName = repositoryName;
        this.changeSetId = changeSetId;
    }

    public String getRepositoryName() {
        return repositoryName;
    }

    public String getChangeSetId() {
        return changeSetId;
    }
}
