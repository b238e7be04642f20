/*
 * Holds an ordered pair of revisions, one step of an RCS delta chain. Equality and hashing use
 * both ends in order, so an edge and its reverse are distinct keys in hash collections.
 */
package com.evbevex.fisheye.cvsrep;

/**
 * The step from one revision of a file to another that an RCS delta describes.
 */
public class RevisionEdge {
    private final Revision from;
    private final Revision to;

    public RevisionEdge(Revision from, Revision to) {
        this.from = from;
        this.to = to;
    }

    public Revision getFrom() {
        return from;
    }

    public Revision getTo() {
        return to;
    }

    /**
     * Swaps the ends, giving a new edge that compares unequal to this one unless from equals to.
     */
    public RevisionEdge getReverse() {
        return new RevisionEdge(to, from);
    }

    public boolean equals(Object o) {
        if (!(o instanceof RevisionEdge)) return false;
        RevisionEdge e = (RevisionEdge) o;
        return from.equals(e.from) && to.equals(e.to);
    }

    public int hashCode() {
        return from.hashCode() * 31 + to.hashCode();
    }

    public String toString() {
        return from + "->" + to;
    }
}
