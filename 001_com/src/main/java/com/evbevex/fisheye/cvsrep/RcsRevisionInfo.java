package com.evbevex.fisheye.cvsrep;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.cvsrep.cache.CvsRevInfo;
import com.evbevex.fisheye.diff.Hunk;
import com.evbevex.fisheye.rep.AncestorLink;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.RevInfoKey;

import java.io.File;
import java.util.Date;
import java.util.List;

/**
 * One delta of an RCS file as read by RCSParser, linked to the revision it derives from.
 */
public class RcsRevisionInfo extends FileRevision {
    private final CvsRevInfo info;
    private final Revision cvsRev;
    private RcsRevisionInfo ancestor;
    private boolean newlyAdded;

    public RcsRevisionInfo(String sourceName, Path path, Revision rev) {
        info = new CvsRevInfo(sourceName);
        info.setPath(path);
        info.setRevision(rev.toString());
        cvsRev = rev;
    }

    CvsRevInfo getInfo() {
        return info;
    }

    public Revision getCvsRevision() {
        return cvsRev;
    }

    public RcsRevisionInfo getAncestor() {
        return ancestor;
    }

    void setAncestor(RcsRevisionInfo ancestor) {
        this.ancestor = ancestor;
        info.setAncestor(ancestor == null ? null : ancestor.getRevInfoKey());
    }

    /**
     * A branch's first revision grows from its branch point; other revisions follow directly.
     */
    public int getAncestorType() {
        return ancestor != null && ancestor.getCvsRevision().getNumCount() != cvsRev.getNumCount()
                ? AncestorLink.BRANCHPOINT : AncestorLink.DIRECT;
    }

    public String getState() {
        return info.getState();
    }

    public boolean isNewlyAdded() {
        return newlyAdded;
    }

    public void setNewlyAdded(boolean newlyAdded) {
        this.newlyAdded = newlyAdded;
    }

    public void setRevID(int revid) {
        info.setRevID(revid);
    }

    public void setLineCount(int count) {
        info.setLineCount(count);
    }

    public void setLinesChanged(int added, int removed, List<Hunk> hunks) {
        info.setLinesAdded(added);
        info.setLinesRemoved(removed);
        info.setHunks(hunks);
    }

    public String getRevision() { return info.getRevision(); }
    public String getAncestorRevision() { return ancestor == null ? null : ancestor.getRevision(); }
    public RevInfoKey getDiffRevision() { return info.getDiffRevision(); }
    public AncestorLink getAncestorLink() { return info.getAncestorLink(); }
    public Path getPath() { return info.getPath(); }
    public String getComment() { return info.getComment(); }
    public String getAuthor() { return info.getAuthor(); }
    public long getDate() { return info.getDate(); }
    public long getDateEnd() { return info.getDateEnd(); }
    public List<String> getBranches() { return info.getBranches(); }
    public List<String> getTags() { return info.getTags(); }
    public int getRevID() { return info.getRevID(); }
    public String getBranch() { return info.getBranch(); }
    public boolean isTrunkLike() { return info.isTrunkLike(); }
    public boolean isBinary() { return info.isBinary(); }
    public boolean isDead() { return info.isDead(); }
    public boolean isAdded() { return info.isAdded(); }
    public boolean isCopy() { return false; }
    public boolean isMove() { return false; }
    public boolean isModify() { return info.isModify(); }
    public int getLinesAdded() { return info.getLinesAdded(); }
    public int getLinesRemoved() { return info.getLinesRemoved(); }
    public int getLineCount() { return info.getLineCount(); }
    public Date getDateValue() { return info.getDateValue(); }
    public RevInfoKey getRevInfoKey() { return info.getRevInfoKey(); }
    public RevInfoKey getCopySource() { return null; }
    public List<RevInfoKey> getCopyDestinations() throws DbException { return info.getCopyDestinations(); }
    public RevInfoKey getMoveSource() { return null; }
    public RevInfoKey getMoveDestination() { return null; }
    public int getFileType() { return info.getFileType(); }
    public List<Integer> getReviewIds() { return info.getReviewIds(); }
    public List<Hunk> getHunks() { return info.getHunks(); }
    public File getTmpDiffAddedFile() { return null; }
    public File getTmpDiffRemovedFile() { return null; }

    public String toString() {
        return getPath() + "#" + cvsRev;
    }
}
