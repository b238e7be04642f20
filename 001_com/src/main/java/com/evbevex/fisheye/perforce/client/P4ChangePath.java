/*
 * Records one file's entry in a Perforce change: its file spec, action, file type, size, optional
 * integration source, and the diff hunks gathered for it. Hunks come in through addHunk, which
 * merges a delete that is directly followed by a matching add into a single hunk. The stored list
 * can therefore hold fewer hunks than were added.
 */
package com.evbevex.fisheye.perforce.client;

import com.evbevex.fisheye.diff.Hunk;
import com.evbevex.fisheye.rep.impl.CommonChangeInfo;

import java.util.ArrayList;

public class P4ChangePath extends CommonChangeInfo {

    public static final String FILETYPE_UNKNOWN = "unknown";

    private P4FileSpec fileSpec;
    private String action;
    /**
     * Defaults to "unknown", which isBinary treats as binary until a real type is set.
     */
    private String fileType = FILETYPE_UNKNOWN;
    private String integrationAction;
    private P4FileSpec sourceFileSpec;
    private long fileSize;

    public P4ChangePath(P4FileSpec fileSpec) {
        this.fileSpec = fileSpec;
    }

    public String getPath() {
        return fileSpec.getPath();
    }

    public String getAction() {
        return action;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getFileType() {
        return fileType;
    }

    public int getFileRev() {
        return fileSpec.getFileRev();
    }

    public void setSourceInfo(String integrationAction, P4FileSpec sourceFileSpec) {
        this.integrationAction = integrationAction;
        this.sourceFileSpec = sourceFileSpec;
    }

    public String toString() {
        String result = "P4ChangePath - " + fileSpec.toString() + " " + action + " " + fileType;
        // The source spec is shown only when an integration action was set through setSourceInfo.
        if (integrationAction != null) {
            result += " " + integrationAction + " from " + sourceFileSpec;
        }
        return result;
    }

    public String toStringChild() {
        return toString();
    }

    public P4FileSpec getFileSpec() {
        return fileSpec;
    }

    public P4FileSpec getSourceFileSpec() {
        return sourceFileSpec;
    }

    public String getIntegrationAction() {
        return integrationAction;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setFileSize(long fileSize) {
        this.fileSize=fileSize;
    }

    public long getFileSize() {
        return fileSize;
    }

    public boolean isBinary() {
        // The lower-cased type counts as text when it contains text, unicode or utf16 anywhere, so
        // "ktext" and "utf16" are text while "binary+F" and "unknown" are binary.
        String type = fileType.toLowerCase();
        return !(type.matches(".*(text|unicode|utf16).*"));
    }

    /** Stitch hunks together if we encounter consecutive delete followed by add. */
    public void addHunk(Hunk hunk) {
        // The inherited hunks list may be null until the first hunk arrives.
        if (hunks==null) hunks = new ArrayList<Hunk>();
        if (hunks.isEmpty()) {
            hunks.add(hunk);
            return;
        }
        int lastIndex = hunks.size()-1;
        Hunk lastHunk = hunks.get(lastIndex);
        // Merging happens only when the previous hunk is a delete, the new one is an add, and the
        // delete's from line equals the add's to line. Example: a delete from 10 with counts 3 and
        // 0 followed by an add to 10 with counts 0 and 2 becomes one hunk from 10 to 10 with
        // counts 3 and 2.
        if (lastHunk.isDelete() && hunk.isAdd() && lastHunk.getFrom()==hunk.getTo()) {
            hunks.remove(lastIndex);
            int fromCount = lastHunk.getFromCount() + hunk.getFromCount();
            int toCount = lastHunk.getToCount() + hunk.getToCount();
            Hunk combinedHunk = new Hunk(lastHunk.getFrom(), hunk.getTo(), fromCount, toCount);
            hunks.add(combinedHunk);
        } else {
            hunks.add(hunk);
        }

    }
}
