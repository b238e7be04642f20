package com.evbevex.fisheye.perforce.db;

import com.evbevex.fisheye.rep.impl.CommonFileRevision;

import java.util.ArrayList;
import java.util.List;

/**
 * A revision of a Perforce file: its revision string is the change list id; it also has the
 * file revision (#n), size, Perforce file type and the jobs its change list fixed.
 */
public class P4RevInfo extends CommonFileRevision {
    private long p4ChangeSetId;
    private int fileRev;
    private long fileSize;
    private boolean unicode;
    private String p4FileType;
    private final List<String> fixes = new ArrayList<String>();

    public P4RevInfo(String repositoryName) {
        super(repositoryName);
    }

    public long getP4ChangeSetId() {
        return p4ChangeSetId;
    }

    public void setP4ChangeSetId(long p4ChangeSetId) {
        this.p4ChangeSetId = p4ChangeSetId;
        setRevision(Long.toString(p4ChangeSetId));
    }

    public int getFileRev() {
        return fileRev;
    }

    public void setFileRev(int fileRev) {
        this.fileRev = fileRev;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public boolean isUnicode() {
        return unicode;
    }

    public void setUnicode(boolean unicode) {
        this.unicode = unicode;
    }

    public String getP4FileType() {
        return p4FileType;
    }

    public void setP4FileType(String p4FileType) {
        this.p4FileType = p4FileType;
    }

    public List<String> getFixes() {
        return fixes;
    }

    public void addFix(String jobName) {
        if (!fixes.contains(jobName)) {
            fixes.add(jobName);
        }
    }
}
