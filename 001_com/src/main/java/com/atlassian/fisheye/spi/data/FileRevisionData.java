/*
 * JAXB bean for one revision of one file: path, revision, author, date, kind of change, line
 * counts, owning changeset id, ancestor and comment. Fields are marshalled directly under FIELD
 * access, and the class exposes no setters.
 */
package com.atlassian.fisheye.spi.data;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class FileRevisionData {
    private String path;
    private String rev;
    private String author;
    private Date date;
    /**
     * Null unless a value is given.
     */
    private State state;
    /**
     * The three line counts are primitive ints, so absent values read as 0 rather than null.
     */
    private int totalLines;
    private int linesAdded;
    private int linesRemoved;
    private String csid;
    private String ancestor;
    private String comment;

    public FileRevisionData() {
    }

    /**
     * Arguments follow field order. Six of them are Strings, so the compiler cannot catch two of
     * those being swapped.
     */
    public FileRevisionData(String path, String rev, String author, Date date, State state, int totalLines, int linesAdded, int linesRemoved, String csid, String ancestor, String comment) {
        this.path = path;
        this.rev = rev;
        this.author = author;
        this.date = date;
        this.state = state;
        this.totalLines = totalLines;
        this.linesAdded = linesAdded;
        this.linesRemoved = linesRemoved;
        this.csid = csid;
        this.ancestor = ancestor;
        this.comment = comment;
    }

    public String getPath() {
        return path;
    }

    public String getRev() {
        return rev;
    }

    public String getAuthor() {
        return author;
    }

    public Date getDate() {
        return date;
    }

    public State getState() {
        return state;
    }

    public int getTotalLines() {
        return totalLines;
    }

    public int getLinesAdded() {
        return linesAdded;
    }

    public int getLinesRemoved() {
        return linesRemoved;
    }

    public String getCsid() {
        return csid;
    }

    public String getAncestor() {
        return ancestor;
    }

    public String getComment() {
        return comment;
    }

    /**
     * Kind of change this revision made to the file.
     */
    public enum State {
        ADDED, CHANGED, REMOVED
    }
}
