package com.evbevex.crucible.explorers;

import com.evbevex.crucible.model.CrucibleRevision;

/**
 * One file revision of a change set, and whether the review already holds it.
 */
public class ChangeSetItemDO {
    private final CrucibleRevision revision;
    private final boolean inThisIteration;

    public ChangeSetItemDO(CrucibleRevision revision, boolean inThisIteration) {
        this.revision = revision;
        this.inThisIteration = inThisIteration;
    }

    public CrucibleRevision getRevision() {
        return revision;
    }

    public boolean isInThisIteration() {
        return inThisIteration;
    }
}
