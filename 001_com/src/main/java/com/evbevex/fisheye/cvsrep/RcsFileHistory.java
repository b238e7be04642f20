package com.evbevex.fisheye.cvsrep;

import com.evbevex.fisheye.Path;

import java.util.Collection;
import java.util.Map;

/**
 * The revisions of one RCS file, keyed by revision number.
 */
public class RcsFileHistory {
    private final Path path;
    private final Map<Revision, RcsRevisionInfo> revisions;

    public RcsFileHistory(Path path, Map<Revision, RcsRevisionInfo> revisions) {
        this.path = path;
        this.revisions = revisions;
    }

    public Path getPath() {
        return path;
    }

    public Collection<RcsRevisionInfo> getRevisions() {
        return revisions.values();
    }
}
