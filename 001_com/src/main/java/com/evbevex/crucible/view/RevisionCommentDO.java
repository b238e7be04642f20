/*
 * Holds one comment as it is anchored on a "to" revision, a "from" revision, or both. The setters
 * take the comment and the last line number of each side's range. The getters give empty strings
 * when a side is absent. The two isLast*Line checks share the matched flag, which lets a two-sided
 * comment be reported at only one of its end lines.
 */
package com.evbevex.crucible.view;

import com.evbevex.crucible.model.Comment;
import com.evbevex.crucible.model.CrucibleUser;
import com.evbevex.crucible.model.RevisionComment;
import com.evbevex.crucible.util.LineRangeUtil;
import com.evbevex.fisheye.util.StringUtil;

public class RevisionCommentDO {

    private RevisionComment toRC;
    private RevisionComment fromRC;
    private int lastTo;
    private int lastFrom;
    private boolean matched = false;
    private Comment comment;
    private CrucibleUser currentUser;

    public RevisionCommentDO() {
    }

    /**
     * setFromRC runs second, so when both sides are given the comment comes from fromRC.
     */
    public RevisionCommentDO(RevisionComment toRC, RevisionComment fromRC) {
        setToRC(toRC);
        setFromRC(fromRC);
    }

    /**
     * lastTo stays 0 if toRC is never set to a non-null value.
     */
    public void setToRC(RevisionComment toRC) {
        this.toRC = toRC;
        if (toRC != null) {
            this.comment = toRC.getComment();
            this.lastTo = LineRangeUtil.getLastLineNo(toRC.getLineRange());
        }
    }

    public void setFromRC(RevisionComment fromRC) {
        this.fromRC = fromRC;
        if (fromRC != null) {
            this.comment = fromRC.getComment();
            this.lastFrom = LineRangeUtil.getLastLineNo(fromRC.getLineRange());
        }
    }

    public Integer getId() {
        return comment == null ? null : comment.getId();
    }

    public boolean isDraft() {
        return comment != null && comment.isDraft();
    }

    public CommentDO getCommentDO() {
        return comment != null ? new CommentDO(comment, currentUser) : null;
    }

    public String getToLineRange() {
        return toRC != null ? toRC.getLineRange() : "";
    }

    public String getFromLineRange() {
        return fromRC != null ? fromRC.getLineRange() : "";
    }

    public String getToRevisionStr() {
        return toRC != null ? toRC.getRevision().getRevision() : "";
    }

    public String getFromRevisionStr() {
        return fromRC != null ? fromRC.getRevision().getRevision() : "";
    }

    public CrucibleUser getCurrentUser() {
        return currentUser;
    }

    public void setCurrentUser(CrucibleUser currentUser) {
        this.currentUser = currentUser;
    }

    public String getLinesPerRevisionString() {
        String str = "";
        if (fromRC != null) {
            str += " Revision " + getFromRevisionStr();
            if (!StringUtil.nullOrEmpty(getFromLineRange()))
                str += " lines " + getFromLineRange();
        }
        if (toRC != null) {
            str += " Revision " + getToRevisionStr();
            if (!StringUtil.nullOrEmpty(getToLineRange()))
                str += " lines " + getToLineRange();
        }
        return str;
    }

    /**
     * Prefers the to side's path; null only when neither side is set.
     */
    public String getPath() {
        if (toRC != null)
            return toRC.getRevision().getPath();
        if (fromRC != null)
            return fromRC.getRevision().getPath();
        return null;
    }

    public RevisionComment getToRC() {
        return toRC;
    }

    public RevisionComment getFromRC() {
        return fromRC;
    }

    public int getLastTo() {
        return lastTo;
    }

    public int getLastFrom() {
        return lastFrom;
    }

    public boolean isFromOnly() {
        return toRC == null && fromRC != null;
    }

    public boolean isToOnly() {
        return toRC != null && fromRC == null;
    }

    /**
     * When both sides are present, the first hit on either last line returns false and sets
     * matched, and later hits return true. Example: lastFrom=10 and lastTo=12; isLastFromLine(10)
     * gives false, then isLastToLine(12) gives true. matched is never reset.
     */
    public boolean isLastFromLine(int line) {
        if (fromRC != null && lastFrom == line) {
            if (!matched && toRC != null) {
                matched = true;
                return false;
            }
            return true;
        }
        return false;
    }

    public boolean isLastToLine(int line) {
        if (toRC != null && lastTo == line) {
            if (!matched && fromRC != null) {
                matched = true;
                return false;
            }
            return true;
        }
        return false;
    }

}
