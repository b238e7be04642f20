/*
 * Holds a parsed changeset as its id, author, comment, date and list of revisions, all set once by
 * the constructor and exposed through getters only.
 */
package com.evbevex.crucible.explorers;

import com.evbevex.crucible.model.CrucibleRevision;

import java.util.Date;
import java.util.List;

/**
 * For representing a changeset in Crucible, in a parsed out way.
 */
public class CrucibleChangeSet {
    private final String id;
    /**
     * Not final, yet no method reassigns it; the list passed in is stored and returned as is.
     */
    private List<CrucibleRevision> revisions;
    private final String comment;
    private final Date date;
    private final String author;


    public CrucibleChangeSet(String id, List<CrucibleRevision> revisions, String comment, Date date, String author) {
        this.id = id;
        this.revisions = revisions;

        this.comment = comment;
        this.date = date;
        this.author = author;
    }

    public String getId() {
        return id;
    }


    public List<CrucibleRevision> getRevisions() {
        return revisions;
    }

    public String getComment() {
        return comment;
    }

    public Date getDate() {
        return date;
    }

    public String getAuthor() {
        return author;
    }
}
