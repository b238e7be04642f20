/*
 * Immutable summary of a file: its head revision key, the optional details of that revision, and
 * an optional FileHistory. Nothing here checks the maybe-prefixed values, so callers should expect
 * them to be null.
 */
package com.atlassian.crucible.scm;

public class FileSummary {
    private final RevisionKey headRevision;
    private final RevisionData headMaybeDetail;
    private final FileHistory maybeHistory;

    public FileSummary(RevisionKey headRevision, RevisionData headMaybeDetail, FileHistory maybeHistory) {
        this.headRevision = headRevision;
        this.headMaybeDetail = headMaybeDetail;
        this.maybeHistory = maybeHistory;
    }

    public RevisionKey getHeadRevision() {
        return headRevision;
    }

    public RevisionData getHeadMaybeDetail() {
        return headMaybeDetail;
    }

    public FileHistory getMaybeHistory() {
        return maybeHistory;
    }
}
