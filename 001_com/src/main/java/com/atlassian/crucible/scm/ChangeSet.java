/*
 * Holds one changeset's id, author, comment and date, plus the revisions it contains. Each
 * revision key is paired with optional RevisionData. The revisions are kept in a LinkedHashMap, so
 * they come back in the order they were added.
 */
package com.atlassian.crucible.scm;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ArrayList;
import java.util.Map;

public class ChangeSet {
    private final String csid;
    private final String author;
    private final String comment;
    private final Date date;
    private final Map<RevisionKey, RevisionData> revisions = new LinkedHashMap<RevisionKey, RevisionData>();

    public ChangeSet(String csid, String author, String comment, Date date) {
        this.csid = csid;
        this.author = author;
        this.comment = comment;
        this.date = date;
    }

    /**
     * Adding a key that is already present replaces its details but keeps its first position,
     * because LinkedHashMap keeps insertion order on re-put. The details may be null.
     */
    public void addRevision(RevisionKey key, RevisionData maybeDetails) {
        revisions.put(key, maybeDetails);
    }

    /**
     * Returns a new list of the keys in insertion order, so changing the list does not change this
     * changeset.
     */
    public List<RevisionKey> getRevisions() {
        return new ArrayList<RevisionKey>(revisions.keySet());
    }

    /**
     * Returns null both for an unknown key and for a key that was added with null details; use
     * getRevisions to tell the two cases apart.
     */
    public RevisionData getMaybeDetails(RevisionKey key) {
        return revisions.get(key);
    }

    public String getCsid() {
        return csid;
    }

    public String getAuthor() {
        return author;
    }

    public String getComment() {
        return comment;
    }

    public Date getDate() {
        return date;
    }
}
