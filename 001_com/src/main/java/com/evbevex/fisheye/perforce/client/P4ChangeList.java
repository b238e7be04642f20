/*
 * Holds one change list while it is read from the server: the id is fixed at construction, and the
 * other fields are filled in by setters and add methods as p4 output is parsed. Files are keyed by
 * depot path in a LinkedHashMap, so they come back in the order added, and a second path with the
 * same depot path replaces the first while keeping its place.
 */
package com.evbevex.fisheye.perforce.client;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A submitted change list: id, user, client, date (ms), description, the files it changed (by depot
 * path) and the jobs it fixed.
 */
public class P4ChangeList {
    private final long id;
    private String user;
    private String client;
    private long date;
    private String comment;
    private final Map<String, P4ChangePath> changePaths = new LinkedHashMap<String, P4ChangePath>();
    private final List<P4Fix> fixes = new ArrayList<P4Fix>();

    public P4ChangeList(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    /**
     * Returns the value given to setUser.
     */
    public String getAuthor() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public String getComment() {
        return comment;
    }

    /**
     * Appends to the description, a new line between parts.
     */
    public void addComment(String text) {
        // The first call stores the text as is, so "a" followed by "b" gives "a\nb".
        comment = comment == null ? text : comment + "\n" + text;
    }

    public Collection<P4ChangePath> getChangePaths() {
        // A live view of the map's values, in insertion order.
        return changePaths.values();
    }

    public void addChangePath(P4ChangePath changePath) {
        changePaths.put(changePath.getPath(), changePath);
    }

    /**
     * Null when no file with exactly this depot path was added.
     */
    public P4ChangePath getChangePath(String depotPath) {
        return changePaths.get(depotPath);
    }

    public List<P4Fix> getFixes() {
        return fixes;
    }

    public void addFix(P4Fix fix) {
        fixes.add(fix);
    }

    public String toString() {
        return "change " + id;
    }
}
