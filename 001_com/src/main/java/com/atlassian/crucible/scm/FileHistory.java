/*
 * Ordered set of a file's revisions, each mapped to optional RevisionData. A LinkedHashMap keeps
 * them in the order they were added.
 */
package com.atlassian.crucible.scm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FileHistory {
    private final Map<RevisionKey, RevisionData> revisions = new LinkedHashMap<RevisionKey, RevisionData>();

    /**
     * Re-adding an existing key replaces its details without moving it; the details may be null.
     */
    public void addRevision(RevisionKey key, RevisionData maybeDetails) {
        revisions.put(key, maybeDetails);
    }

    public List<RevisionKey> getRevisions() {
        return new ArrayList<RevisionKey>(revisions.keySet());
    }

    /**
     * Returns true as soon as one revision has non-null details; it returns false for an empty
     * history or when every value is null.
     */
    public boolean anyMaybeDetails() {
        for (RevisionData d : revisions.values()) {
            if (d != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null both for an unknown key and for a key stored with null details.
     */
    public RevisionData getMaybeDetails(RevisionKey key) {
        return revisions.get(key);
    }
}
