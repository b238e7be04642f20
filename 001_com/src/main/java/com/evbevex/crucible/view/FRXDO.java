/*
 * Wraps one reviewed file revision for display, resolving its source for the current principal,
 * sorting its comments into groups and building the diff on demand. Construction stores the
 * settings, resolves the user, then resolves the source and maps the comments. The diff printer is
 * created lazily and cached, and every setter of a diff option clears that cache so the next
 * getDiffPrinter call rebuilds it with the current options. The rendered line list comes from
 * DiffDO, which is created once with this object. Many is/get helpers read revision details such
 * as "added", "binary" or "annotatable" to decide which views apply.
 */
package com.evbevex.crucible.view;

import com.atlassian.fisheye.scm.SCMSource;
import com.evbevex.crucible.model.Comment;
import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.model.CrucibleUser;
import com.evbevex.crucible.model.FileRevisionException;
import com.evbevex.crucible.model.FileRevisionExtraInfo;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.ReviewParticipant;
import com.evbevex.crucible.model.RevisionComment;
import com.evbevex.crucible.model.managers.CrucibleUserManager;
import com.evbevex.crucible.model.managers.ParticipantManager;
import com.evbevex.crucible.revision.managers.ContentManager;
import com.evbevex.crucible.revision.source.PatchSource;
import com.evbevex.crucible.revision.source.RepositorySource;
import com.evbevex.crucible.revision.source.Source;
import com.evbevex.crucible.revision.source.SourceFactory;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.diff.view.DiffPrinter;
import com.evbevex.fisheye.diff.view.LinePair;
import com.evbevex.fisheye.logging.Logs;

import java.net.FileNameMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class FRXDO {

    private FileRevisionExtraInfo frx;
    /**
     * One entry per line-anchored Comment, pairing its revision comment on the to revision with
     * the one on the from revision; filled only by mapComments.
     */
    private HashMap<Comment, RevisionCommentDO> rcCommentMap;
    /**
     * The values of rcCommentMap, sorted oldest first by creation time.
     */
    private ArrayList<RevisionCommentDO> comments;
    private ArrayList<RevisionCommentDO> wholeRevisionComments;
    private ArrayList<RevisionComment> deletedComments;
    private LinkedList lines;           // list of LineDO or CommentlineDO objects for this diff

    private CrucibleUser currentUser;
    private Principal principal;

    private CrucibleRevision fromRevision;

    // settings
    private int diffContext = 3;           // number of lines for diff context
    private boolean ignore_BL = true;      // during diff should we ignore blank lines
    private boolean ignore_w = false;      // during diff should we ignore whitespace
    private boolean ignore_b = true;       // during diff should we ignore whitespace changes
    private String keywordOpts;            // unix diff argument for scheme for replacing keywords

    private String errorMsg;
    private Source source;
    private DiffDO diffDO;
    /**
     * Null until getDiffPrinter first runs; reset to null by each diff-setting setter.
     */
    private DiffPrinter diffPrinterCache;
    private boolean sideBySide;
    private final boolean softWrap;
    private final boolean displayable;
    private final SourceFactory sourceFactory;
    private final ContentManager contentManager;

    /**
     * setPrincipal must run before setFRX, because setFRX resolves the source with the principal
     * and mapComments compares draft authors with currentUser.
     */
    public FRXDO(ContentManager contentManager, FileRevisionExtraInfo frx, Principal principal,
                 String keywordOpts, boolean sideBySide, boolean softWrap, SourceFactory sourceFactory, boolean displayable) {
        this.sourceFactory = sourceFactory;
        this.softWrap = softWrap;
        this.sideBySide = sideBySide;
        this.displayable = displayable;
        this.contentManager = contentManager;
        setPrincipal(principal);
        setKeywordOpts(keywordOpts);
        setFRX(frx);
    }

    public Integer getId() {
        return frx.getId();
    }

    public Review getReview() {
        return frx.getReview();
    }

    public String getPermaId() {
        return frx.getPermaId();
    }

    private void setPrincipal(Principal p) {
        this.principal = p;
        // The user is looked up by the principal's user name, so a null principal fails here.
        currentUser = CrucibleUserManager.getUserByName(principal.getUserName());
    }

    /**
     * A null frx throws. An unavailable source does not throw: its reason goes into errorMsg and
     * comments are still mapped.
     */
    private void setFRX(FileRevisionExtraInfo frx) {
        if (frx == null)
            throw new NullPointerException("Setting FRXDO frx to null.");
        this.frx = frx;
        this.fromRevision = frx.getFromRevision();

        this.source = sourceFactory.getSource(frx.getFileRevision().getSourceName(), principal);
        if (!source.isAvailable()) {
            this.errorMsg = source.getReason();
        }

        mapComments();
    }

    public CrucibleRevision getFromRevision() {
        return fromRevision;
    }

    public void setFromRevision(CrucibleRevision fromRevision) {
        this.fromRevision = fromRevision;
    }

    public int getDiffContext() {
        return diffContext;
    }

    /**
     * Changing the context drops the cached printer; the cached line list in lines is left as it
     * is.
     */
    public void setDiffContext(int diffContext) {
        this.diffContext = diffContext;
        this.diffPrinterCache = null;
    }

    public boolean isIgnore_BL() {
        return ignore_BL;
    }

    public void setIgnore_BL(boolean ignore_BL) {
        this.ignore_BL = ignore_BL;
        this.diffPrinterCache = null;
    }

    public boolean isIgnore_w() {
        return ignore_w;
    }

    public void setIgnore_w(boolean ignore_w) {
        this.ignore_w = ignore_w;
        this.diffPrinterCache = null;
    }

    public boolean isIgnore_b() {
        return ignore_b;
    }

    public void setIgnore_b(boolean ignore_b) {
        this.ignore_b = ignore_b;
        this.diffPrinterCache = null;
    }

    /**
     * Builds the diff flag letters in B, b, w order. With the defaults (blank lines ignored,
     * whitespace changes ignored, whitespace not ignored) this returns "Bb"; with all three false
     * it returns "".
     */
    public String getDiffOption() {
        return (ignore_BL ? "B" : "") + (ignore_b ? "b" : "") + (ignore_w ? "w" : "");
    }

    public String getKeywordOpts() {
        return keywordOpts;
    }

    public void setKeywordOpts(String keywordOpts) {
        this.diffPrinterCache = null;
        this.keywordOpts = keywordOpts;
    }

    public CrucibleRevision getToRevision() {
        return frx.getFileRevision();
    }

    public Path getFePath() {
        return frx.getFileRevision().getFePath();
    }

    public String getPath() {
        return frx.getFileRevision().getPath();
    }

    public ReviewParticipant getParticipant() {
        // Resolves the participant again on each call; it can be null when the current user does
        // not take part in the review.
        return ParticipantManager.getByUser(getReview(), getCurrentUser());
    }

    public CrucibleUser getCurrentUser() {
        return currentUser;
    }

    /**
     * False when the current user is not a participant.
     */
    public boolean isComplete() {
        ReviewParticipant p = getParticipant();
        return p != null && p.getCompletedFrxs().contains(frx);
    }

    public boolean isPatch() {
        return source instanceof PatchSource;
    }

    public boolean isRepositorySource() {
        return source instanceof RepositorySource;
    }

    public boolean isSCMSource() {
        return source instanceof SCMSource;
    }

    /**
     * Builds the diff printer if needed, so it can throw; false when the content manager returns
     * no printer.
     */
    public boolean isSideBySide() throws Exception {
        return getDiffPrinter() != null && getDiffPrinter().isSideBySide();
    }

    /**
     * Eight columns for the side-by-side layout and four for the unified one.
     */
    public String getDiffColumns() throws Exception {
        return isSideBySide() ? "8" : "4";
    }

    public boolean isAnySuccessorRevisions() {
        return source.isAvailable() && source.isAnySuccessorRevisions(frx.getFileRevision());
    }

    public String getLatestRevIdent() {
        return source.isAvailable() ? source.getLatestRevIdent(frx.getFileRevision()) : null;
    }

    public String getLink() {
        return frx.getFileRevision().getDetail("revisionLink");
    }

    /**
     * A "changeset" detail on the revision takes precedence; otherwise the source is asked, and
     * any exception it throws is turned into null.
     */
    public String getChangeSetId() {
        String csid = frx.getFileRevision().getDetail("changeset");
        if (csid != null)
            return csid;
        try {
            return source.isAvailable() ? source.getChangeSetId(frx.getFileRevision()) : null;
        } catch (Exception e) {
            return null;
        }
    }

    public String getCommitComment() {
        return frx.getFileRevision().getDetail("comment");
    }

    public String getErrorMessage() {
        return errorMsg;
    }

    public boolean isDisplayable() {
        return displayable;
    }

    public boolean isUpToDate() {
        return !contentManager.needsUpdate(frx.getFileRevision());
    }

    public Source getSource() {
        return source;
    }

    public boolean isAdded() {
        return isDetailSetTrue("added");
    }

    /**
     * A missing deletion flag counts as deleted.
     */
    public boolean isDeleted() {
        Boolean d = frx.getFileRevision().isDeletion();
        return d == null || d.booleanValue();
    }

    /**
     * False when there is no from revision; otherwise the same rule applies, where a null flag
     * means deleted.
     */
    public boolean isFromDeleted() {
        if (frx.getFromRevision() == null) return false;
        Boolean d = frx.getFromRevision().isDeletion();
        return d == null || d.booleanValue();
    }

    public boolean isChanged() {
        return isDetailSetTrue("modified");
    }

    public boolean isMoved() {
        return isDetailSetTrue("moved");
    }
    
    public boolean isCopied() {
        return isDetailSetTrue("copied");
    }

    /**
     * Only the exact string "true" counts; a missing or other value gives false.
     */
    private boolean isDetailSetTrue(String detail) {
        String value = frx.getFileRevision().getDetails().get(detail);
        return value != null && value.equals("true");
    }

    public boolean isText() {
        return !isBinary() && !isDir();
    }

    public boolean isDir() {
        String type = frx.getFileRevision().getFileType();
        return ContentManager.FileType.DIRECTORY.name().equals(type);
    }

    /**
     * Uses the to revision's "binary" detail unless that detail is missing or the file is deleted,
     * in which case a MIME guess from the file name is used. The from side only matters when it
     * carries a "binary" detail: a deletion then takes the from side alone, otherwise either side
     * being binary makes the result true. Example: a to file with no detail whose guessed type
     * starts with "text", and a from revision marked binary and not deleted, gives false || true =
     * true.
     */
    public boolean isBinary() {
        final CrucibleRevision toRev = frx.getFileRevision();
        final CrucibleRevision fromRev = frx.getFromRevision();

        boolean deleted = toRev.isDeletion()!=null && toRev.isDeletion();
        boolean toBinarySet = toRev.getDetail("binary") != null;
        boolean toIsBinary = toBinarySet && !deleted ? toRev.isBinary() : guessIfText(toRev.getFileName());
        if (fromRev==null || fromRev.getDetail("binary")==null) {
            return toIsBinary;
        } else if (deleted) {
            return fromRev.isBinary();
        } else {
            return toIsBinary || fromRev.isBinary();
        }
    }

    /**
     * Returns true when the mime map has no guess or the guess does not start with "text", so
     * callers use its result as "is binary". Both the name and the guess are lowercased with
     * Locale.US.
     */
    private boolean guessIfText(String fileName) {
        FileNameMap fnm = AppConfig.getsConfig().getRawMimeMap();
        String guess = fnm.getContentTypeFor(fileName.toLowerCase(Locale.US));
        return guess == null || !guess.toLowerCase(Locale.US).startsWith("text");
    }

    public boolean isAnnotatable() {
        return "true".equals(frx.getFileRevision().getDetail("annotatable"));
    }

    public boolean isOneFile() {
        // A missing from revision means a single revision is shown, not a diff.
        return getFromRevision() == null;
    }

    public boolean isDisplayDiff() throws FileRevisionException {
        return isText() && !isOneFile();
    }

    public boolean isDisplayBinary() {
        return isBinary() && !isDeleted() && !isDir();
    }

    public boolean isDisplayAnnotation() throws FileRevisionException {
        // Annotation is offered only for a single, undeleted text revision marked "annotatable".
        return !isDeleted() && isAnnotatable() && isText() && isOneFile();
    }

    /**
     * Both "diffRevision" and "diffPath" details must be present.
     */
    public boolean isDiffable() {
        CrucibleRevision fr = frx.getFileRevision();
        return fr.getDetail("diffRevision") != null && fr.getDetail("diffPath") != null;
    }

    /**
     * Rebuilds all three comment collections from the revision comments. Drafts by other users are
     * dropped before anything else, so they never appear even among deleted comments. Deleted ones
     * are then set aside, whole-revision ones are wrapped one each, and the rest are grouped by
     * their Comment.
     */
    private void mapComments() {
        rcCommentMap = new HashMap<Comment, RevisionCommentDO>();
        wholeRevisionComments = new ArrayList<RevisionCommentDO>();
        deletedComments = new ArrayList<RevisionComment>();

        for (RevisionComment rcomment : frx.getRevisionComments()) {
            if (rcomment.isDraft() && !rcomment.getComment().getUser().equals(currentUser))
                continue;
            if (rcomment.isDeleted()) {
                deletedComments.add(rcomment);
                continue;
            }
            if (rcomment.isWholeRevisionComment()) {
                wholeRevisionComments.add(new RevisionCommentDO(rcomment, null));
                continue;
            }
            // The first revision comment seen for a Comment creates its group; later ones for the
            // same Comment fill in the other side.
            if (!rcCommentMap.containsKey(rcomment.getComment())) {
                RevisionCommentDO rcdo = new RevisionCommentDO();
                rcdo.setCurrentUser(currentUser);
                rcCommentMap.put(rcomment.getComment(), rcdo);
            }
            // A comment on the to revision fills the to side; a comment on any other revision is
            // treated as the from side.
            if (rcomment.getRevision().equals(frx.getFileRevision()))
                rcCommentMap.get(rcomment.getComment()).setToRC(rcomment);
            else
                rcCommentMap.get(rcomment.getComment()).setFromRC(rcomment);
        }
        comments = new ArrayList<RevisionCommentDO>();
        comments.addAll(rcCommentMap.values());
        // Only line-anchored groups are sorted; whole-revision comments keep their input order.
        Collections.sort(comments, OldestFirstComparator.INSTANCE);
    }

    public RevisionCommentDO getRCDOFromComment(Comment comment) {
        return rcCommentMap.get(comment);
    }

    /**
     * Scans every group on each call, and the list is in map order, not creation order.
     */
    public List<RevisionCommentDO> getFromCommentsOnLine(int line) {
        List<RevisionCommentDO> comments = new ArrayList<RevisionCommentDO>();
        for (RevisionCommentDO rcdo : rcCommentMap.values())
            if (rcdo.isLastFromLine(line))
                comments.add(rcdo);
        return comments;
    }

    public List<RevisionCommentDO> getToCommentsOnLine(int line) {
        List<RevisionCommentDO> comments = new ArrayList<RevisionCommentDO>();
        for (RevisionCommentDO rcdo : rcCommentMap.values())
            if (rcdo.isLastToLine(line))
                comments.add(rcdo);
        return comments;
    }

    /**
     * Unlike getToCommentsOnLine, this matches the stored last to line number directly.
     */
    public List<RevisionCommentDO> getToCommentsOnLastLine(int line) {
        List<RevisionCommentDO> comments = new ArrayList<RevisionCommentDO>();
        for (RevisionCommentDO rcdo : rcCommentMap.values())
            if (rcdo.getLastTo() == line)
                comments.add(rcdo);
        return comments;
    }

    public List<RevisionCommentDO> getFromCommentsOnLastLine(int line) {
        List<RevisionCommentDO> comments = new ArrayList<RevisionCommentDO>();
        for (RevisionCommentDO rcdo : rcCommentMap.values())
            if (rcdo.getLastFrom() == line)
                comments.add(rcdo);
        return comments;
    }

    /**
     * Returns comments only when both ranges span the same number of lines and that span is more
     * than 1; otherwise the list is empty. The to range is searched unless endTo is -1, and the
     * bounds are exclusive. Example: startTo=10, endTo=15, startFrom=20, endFrom=25 gives a span
     * of 5 on both sides, and the result holds the comments whose last to line is 11 to 14.
     */
    public List<RevisionCommentDO> getAllCommentsBetweenLines(int startTo, int startFrom, int endTo, int endFrom) {
        List<RevisionCommentDO> comments = new ArrayList<RevisionCommentDO>();
        // to & from same number of lines longer that 1 line (special case)
        if ((endTo - startTo) == (endFrom - startFrom) && (endTo - startTo) > 1) {
            // side by side diff in this block (no fulls)
            if (endTo != -1) {
                for (RevisionCommentDO rcdo : rcCommentMap.values()) {
                    int lastTo = rcdo.getLastTo();
                    if (lastTo != -1 && lastTo > startTo && lastTo < endTo)
                        comments.add(rcdo);
                }
            } else if (endFrom != -1) {
                for (RevisionCommentDO rcdo : rcCommentMap.values()) {
                    int lastFrom = rcdo.getLastFrom();
                    if (lastFrom != -1 && lastFrom > startFrom && lastFrom < endFrom)
                        comments.add(rcdo);
                }
            }
        }
        return comments;
    }

    /**
     * Subtracts 1 from the stored last lines before comparing them with the LinePair line numbers,
     * and skips a side whose Line is null. Example: a last to line of 12 becomes 11, which is
     * greater than a to line numbered 10, so the comment is included.
     */
    private List<RevisionCommentDO> getCommentsAfterLine(LinePair.Line to, LinePair.Line from) {
        List<RevisionCommentDO> comments = new ArrayList<RevisionCommentDO>();
        for (RevisionCommentDO rcdo : rcCommentMap.values()) {
            int lastTo = rcdo.getLastTo() - 1;
            int lastFrom = rcdo.getLastFrom() - 1;
            if ((lastTo != -1 && to != null && lastTo > to.getLineNumber()) || (lastFrom != -1 && from != null && lastFrom > from.getLineNumber()))
                comments.add(rcdo);
        }
        return comments;
    }

    public List<RevisionCommentDO> getFromOnlyComments() {
        List<RevisionCommentDO> comments = new ArrayList<RevisionCommentDO>();
        for (RevisionCommentDO rcdo : rcCommentMap.values())
            if (rcdo.isFromOnly())
                comments.add(rcdo);
        return comments;
    }

    public List<RevisionCommentDO> getToOnlyComments() {
        List<RevisionCommentDO> comments = new ArrayList<RevisionCommentDO>();
        for (RevisionCommentDO rcdo : rcCommentMap.values())
            if (rcdo.isToOnly())
                comments.add(rcdo);
        return comments;
    }

    /**
     * Compares the millisecond values directly instead of subtracting them, so the sign is right
     * for any two longs; equal times return 0.
     */
    public static class OldestFirstComparator implements Comparator<RevisionCommentDO> {

        public static final OldestFirstComparator INSTANCE = new OldestFirstComparator();

        public int compare(RevisionCommentDO o1, RevisionCommentDO o2) {
            long a = o1.getCommentDO().getCreateDate().getTime();
            long b = o2.getCommentDO().getCreateDate().getTime();
            if (a > b) return 1;
            if (a < b) return -1;
            return 0;
        }
    }

    public List getComments() {
        return comments;
    }

    public ArrayList<RevisionCommentDO> getWholeRevisionComments() {
        return wholeRevisionComments;
    }

    public ArrayList<RevisionComment> getDeletedComments() {
        return deletedComments;
    }

    /**
     * Counts line-anchored and whole-revision comments; deleted ones do not count.
     */
    public boolean isHasComments() {
        return !rcCommentMap.isEmpty() || !wholeRevisionComments.isEmpty();
    }

    public List<RepositorySource.AncestorAnnotationDO> getAnnotatedAncestors() throws Exception {
        // An unavailable source gives an empty list, not an error.
        return source.isAvailable() ? source.getAnnotatedAncestors(frx) : Collections.<RepositorySource.AncestorAnnotationDO>emptyList();
    }

    /**
     * The last entry of the line list must be a LineDO; an empty list makes LinkedList.getLast
     * throw NoSuchElementException.
     */
    public List<RevisionCommentDO> getCommentsAfterLastLine() throws Exception {
        LineDO lastLine = (LineDO) getLines().getLast();
        return getCommentsAfterLine(lastLine.getLinePair().getTo(), lastLine.getLinePair().getFrom());
    }

    /**
     * True only when a diff is shown and it produced no lines; errors are logged and rethrown.
     */
    public boolean isNoChange() throws Exception {
        try {
            return isDisplayDiff() && (getLines() == null || getLines().isEmpty());
        } catch (Exception e) {
            Logs.APP_LOG.error(e);
            throw e;
        }
    }

    public DiffDO getDiffDO() {
        // Created once, with this object, and reused.
        if (diffDO == null)
            diffDO = new DiffDO(this);
        return diffDO;
    }

    /**
     * Built on the first call by mapping comments onto the diff, then kept; the diff setters only
     * clear the printer cache, not this list. Failures are logged and rethrown.
     */
    public LinkedList getLines() throws Exception {
        try {
            if (lines == null)
                lines = getDiffDO().mapCommentsToDiff();
            return lines;
        } catch (Exception e) {
            Logs.APP_LOG.error(e);
            throw e;
        }
    }

    public DiffPrinter getDiffPrinter() throws Exception {
        if (diffPrinterCache==null) {
            // Uses the settings current at the time of building; each setter nulls the cache so a
            // changed option takes effect on the next call.
            diffPrinterCache = contentManager.getDiffPrinter(source, frx, getKeywordOpts(), getDiffOption(), getDiffContext(), sideBySide, softWrap);
        }
        return diffPrinterCache;
    }

    public void setSideBySide(boolean sideBySide) {
        this.sideBySide = sideBySide;
        this.diffPrinterCache = null;
    }
}
