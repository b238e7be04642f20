/*
 * JAXB bean for one changeset: its id, date, author, branch, commit comment and the file revisions
 * it touched. Under FIELD access the private fields themselves are marshalled, so renaming a field
 * changes the serialized element names. The empty constructor is what unmarshalling uses.
 */
package com.atlassian.fisheye.spi.data;

import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ChangesetData {
    private String csid;
    private Date date;
    private String author;
    private String branch;
    private String comment;
    private List<FileRevisionKeyData> revisions;

    public ChangesetData() {
    }

    /**
     * Stores the given revisions list as is, without copying it.
     */
    public ChangesetData(String csid, Date date, String author, String branch, String comment, List<FileRevisionKeyData> revisions) {
        this.csid = csid;
        this.date = date;
        this.author = author;
        this.branch = branch;
        this.comment = comment;
        this.revisions = revisions;
    }

    public String getCsid() {
        return csid;
    }

    public Date getDate() {
        return date;
    }

    public String getAuthor() {
        return author;
    }

    public String getBranch() {
        return branch;
    }

    public String getComment() {
        return comment;
    }

    public List<FileRevisionKeyData> getRevisions() {
        return revisions;
    }
}
