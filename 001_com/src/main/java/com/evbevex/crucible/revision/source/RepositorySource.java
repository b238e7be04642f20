/*
 * Adapts one named repository into a review content source that answers revision, change set,
 * history and file-content queries. The constructor resolves the repository handle, checks the
 * user's access and acquires an engine only if the repository is running. It stores a reason
 * message whenever one of those steps fails. Later calls go through the engine's revision cache
 * and turn its DbException into SourceException, FileRevisionException or RuntimeException. Some
 * methods check isAvailable first and report the stored reason; others use the engine directly.
 * getAnnotatedAncestors walks a revision's ancestors with ReviewCreationHelper and returns one
 * AncestorAnnotationDO per visited ancestor.
 */
package com.evbevex.crucible.revision.source;

import com.atlassian.fisheye.scm.RepositoryExplorer;
import com.evbevex.crucible.explorers.ChangelogExplorer;
import com.evbevex.crucible.explorers.CrucibleChangeSet;
import com.evbevex.crucible.explorers.FileHistoryExplorer;
import com.evbevex.crucible.explorers.RepositoryChangelogExplorer;
import com.evbevex.crucible.explorers.RepositoryFileHistoryExplorer;
import com.evbevex.crucible.explorers.RepositoryRepositoryExplorer;
import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.model.FileRevisionException;
import com.evbevex.crucible.model.FileRevisionExtraInfo;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.revision.FileRevisionInfo;
import com.evbevex.crucible.revision.managers.ContentManager;
import com.evbevex.crucible.util.ReviewCreationHelper;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.cache.RevisionContentsUtil;
import com.evbevex.fisheye.io.IndexedLineReader;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.Blame;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileHistory;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.search.SearchManager;
import com.evbevex.fisheye.syntax.Linker;
import com.evbevex.fisheye.user.UserManager;
import com.evbevex.fisheye.web.CookiePreferences;
import com.evbevex.fisheye.web.FisheyeChangelogExplorer;
import com.evbevex.fisheye.web.FisheyeFileHistoryExplorer;
import com.evbevex.fisheye.web.WaybackSpec;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Source backed by a repository engine; sourceName, contentManager and reason are inherited fields
 * that the constructor fills.
 */
public class RepositorySource extends Source {
    /**
     * False when the repository is missing or the user lacks permission; it stays true even if the
     * engine could not be acquired.
     */
    private final boolean authorized;
    private final RepositoryHandle rh;
    /**
     * Null unless the handle exists, the user is authorized, the repository is running and
     * acquireEngine succeeds.
     */
    private final RepositoryEngine engine;

    /**
     * Runs the checks in a fixed order (existence, permission, running state, engine acquisition)
     * and stops at the first failure, recording its message as the reason.
     */
    public RepositorySource(String sourceName, Principal user, ContentManager contentManager) {

        // Locals collect the outcome of the branches so the final fields below are each assigned
        // exactly once.
        RepositoryEngine engine = null;
        String reason = "";
        boolean authorized = false;
        this.sourceName = sourceName;
        this.contentManager = contentManager;
        // The handle is looked up by source name through the global configuration; a null result
        // means the repository does not exist.
        rh = AppConfig.getsConfig().getRepositoryManager().getRepository(sourceName);
        if (rh == null) {
            reason = "Repository " + sourceName + " does not exist";
        } else {
            final UserManager feum = AppConfig.getsConfig().getUserManager();
            // Permission is checked before the running state, so an unauthorized user gets the
            // permission message even for a stopped repository.
            authorized = feum.hasPermissionToAccess(user, rh);
            if (!authorized) {
                reason = "You are not authorized to access this repository";
            } else {
                if (rh.isRunning()) {
                    try {
                        engine = rh.acquireEngine();
                    } catch (RepositoryHandle.StateException e) {
                        Logs.APP_LOG.error(e);
                        reason = e.getMessage();
                    }
                } else {
                    reason = "Repository " + sourceName + " is not running.";
                }
            }
        }
        this.engine = engine;
        this.authorized = authorized;
        this.reason = reason;
    }

    public boolean isAuthorized() {
        return authorized;
    }

    /**
     * Availability needs both an acquired engine and a non-null engine status; methods that call
     * this first refuse to work otherwise.
     */
    public boolean isAvailable() {
        return getRepoEngine() != null && getRepoEngine().getStatus() != null;
    }

    public RepositoryHandle getRepositoryHandle() {
        return rh;
    }

    public RepositoryEngine getRepoEngine() {
        return engine;
    }

    /**
     * The encoding comes from the revision cache, keyed by the revision's RevInfoKey; an
     * unavailable source throws SourceException carrying the stored reason.
     */
    public Charset getTextEncoding(CrucibleRevision cruRev) throws SourceException {
        if (isAvailable()) {
            try {
                return getRepoEngine().getRevisionCache().getTextEncoding(cruRev.getRevInfoKey());
            } catch (DbException e) {
                Logs.APP_LOG.error("Unexpected problem getting charset", e);
                throw new SourceException(e);
            }
        } else {
            Logs.APP_LOG.warn("Unexpected problem getting charset " + getReason());
            throw new SourceException(getReason());
        }

    }

    public String getDisplayName() {
        return getName();
    }

    /**
     * Returns null when the cache has no revision for the key, rather than throwing.
     */
    public RevInfoKey getDiffRevInfoKey(RevInfoKey revInfoKey) throws FileRevisionException {
        FileRevision fr = getFeFileRevision(revInfoKey);
        return fr != null ? fr.getDiffRevision() : null;
    }

    private FileRevision getFeFileRevision(CrucibleRevision crucibleRevision) throws FileRevisionException {
        return getFeFileRevision(crucibleRevision.getRevInfoKey());
    }

    /**
     * May return null when the cache holds no revision for the key. Callers handle that
     * differently: getFileRevision(String, String) throws, while getChangeSetId and
     * getDiffRevInfoKey return null.
     */
    public FileRevision getFeFileRevision(RevInfoKey key) throws FileRevisionException {
        if (isAvailable()) {
            try {
                FileRevision feFileRevision = getRepoEngine().getRevisionCache().getFileRevision(key);
                return feFileRevision;
            } catch (DbException e) {
                Logs.APP_LOG.error("Unexpected problem getting fe revision", e);
                throw new FileRevisionException(e);
            }
        } else {
            Logs.APP_LOG.warn("Unexpected problem getting fe revision " + getReason());
            throw new FileRevisionException(getReason());
        }
    }

    /**
     * A FileRevisionException from the lookup is logged and rewrapped as SourceException; a
     * revision missing from the cache gives a null change set id.
     */
    public String getChangeSetId(CrucibleRevision crucibleRevision) throws SourceException {
        try {
            FileRevision fr = getFeFileRevision(crucibleRevision);
            return fr == null ? null : fr.getChangeSetId();
        } catch (FileRevisionException e) {
            Logs.APP_LOG.error(e);
            throw new SourceException("Error getting change set for revision.", e);
        }
    }

    /**
     * Returns null for an unknown change set id. Otherwise each cache revision is converted
     * through the content manager, and the list follows the change set's iterator order.
     */
    public CrucibleChangeSet getChangeSet(String csid) throws SourceException {
        try {
            final List<CrucibleRevision> frs = new ArrayList<CrucibleRevision>();
            final ChangeSet cs = getRepoEngine().getRevisionCache().getChangeSet(csid);
            if (cs == null) {
                return null;
            }
            final Iterator<FileRevision> i = cs.getRevisionInfos();
            while (i.hasNext()) {
                final FileRevision ffr = i.next();
                frs.add(createCrucibleFileRevision(ffr));
            }
            return new CrucibleChangeSet(csid, frs, cs.getComment(), cs.getDateValue(), cs.getAuthor());
        } catch (DbException e) {
            throw new SourceException("Error getting change set for " + csid, e);
        }
    }

    public boolean isAfter(RevInfoKey thisRevIdent, RevInfoKey thatRevIdent) throws SourceException {
        return isBeforeAfter(thisRevIdent, thatRevIdent, false);
    }

    public boolean isBefore(RevInfoKey thisRevIdent, RevInfoKey thatRevIdent) throws SourceException {
        return isBeforeAfter(thisRevIdent, thatRevIdent, true);
    }

    /**
     * Both keys are resolved to cache revisions before comparing, and the comparison uses their
     * internal revision ids. The before flag picks isBefore or isAfter.
     */
    private boolean isBeforeAfter(RevInfoKey thisRevKey, RevInfoKey thatRevKey, boolean before) throws SourceException {
        try {
            final FileRevision thisRev = getRepoEngine().getRevisionCache().getFileRevision(thisRevKey);
            final FileRevision thatRev = getRepoEngine().getRevisionCache().getFileRevision(thatRevKey);
            // A key the cache does not know raises NullPointerException naming that key, not
            // SourceException.
            if (thisRev == null) {
                throw new NullPointerException("Couln't find revision with key " + thisRevKey);
            }
            if (thatRev == null) {
                throw new NullPointerException("Couln't find revision with key " + thatRevKey);
            }
            return before ? getRepoEngine().getRevisionCache().isBefore(thisRev.getRevID(), thatRev.getRevID()) :
                    getRepoEngine().getRevisionCache().isAfter(thisRev.getRevID(), thatRev.getRevID());
        } catch (DbException e) {
            throw new SourceException("Error comparing revisions " + thisRevKey + " and " + thatRevKey, e);
        }
    }

    /**
     * Asks the revision cache whether the path is a file; a database error becomes SourceException
     * naming the path.
     */
    public boolean isFile(Path path) throws SourceException {
        try {
            return getRepoEngine().getRevisionCache().isFile(path);
        } catch (DbException e) {
            throw new SourceException("Error accessing repository for " + path, e);
        }
    }

    public boolean isDir(Path path) throws SourceException {
        try {
            return getRepoEngine().getRevisionCache().isDir(path);
        } catch (DbException e) {
            throw new SourceException("Error accessing repository for " + path, e);
        }
    }

    /**
     * The explorer is built on the current engine; its checked DbException is rethrown unchecked,
     * so callers see a RuntimeException.
     */
    public RepositoryExplorer getRepositoryExplorer(Path lpath, WaybackSpec wbSpec, CookiePreferences userPreferences) {
        try {
            return new RepositoryRepositoryExplorer(contentManager,
                    this, getRepoEngine(),
                    lpath,
                    wbSpec, userPreferences);
        } catch (DbException e) {
            throw new RuntimeException("Error creating repository explorer", e);
        }
    }

    /**
     * This source always reports change set, search and storage support; these three flags are
     * constants.
     */
    public boolean isChangesetCapable() {
        return true;
    }

    public boolean isSearchCapable() {
        return true;
    }

    public boolean isStorable() {
        return true;
    }

    /**
     * Builds a RevInfoKey from the path string and revision label, and turns a null lookup into
     * FileRevisionException naming both.
     */
    private FileRevision getFileRevision(String path, String revision) throws FileRevisionException {
        FileRevision fr = getFeFileRevision(new RevInfoKey(new Path(path), revision));
        if (fr == null)
            throw new FileRevisionException("Can't find revision for " + path + " " + revision);
        return fr;
    }

    public FileRevisionInfo getFileRevisionInfo(String path, String revision) throws FileRevisionException {
        return getFileRevisionInfo(getFileRevision(path, revision));
    }

    /**
     * Copies the cache revision's fields into a FileRevisionInfo. The revision label fills two
     * consecutive constructor arguments.
     */
    public FileRevisionInfo getFileRevisionInfo(FileRevision fr) {
        final FileRevisionInfo fri = new FileRevisionInfo(
                                                           fr.getBranch(), fr.getDiffRevision(),
                                                           fr.getRevision(),
                                                           fr.getRevision(),
                                                           fr.getAuthor(),
                                                           fr.getPath().getPath(),
                                                           fr.getDateValue(),
                                                           fr.getComment(),
                                                           fr.isDead(),
                                                           fr.isBinary(),
                                                           fr.isDir(),
                                                           fr.isAnnotatable(),
                                                           fr.isAdded(),
                                                           fr.isModify(),
                                                           fr.isMove(),
                                                           fr.isCopy(),
                                                           fr.getLinesAdded(),
                                                           fr.getLinesRemoved()
        );
        // The change set id and the engine's link for the revision go into the details map, not
        // into constructor fields.
        fri.getDetails().put("changeset", fr.getChangeSetId());
        fri.getDetails().put("revisionLink", getRepoEngine().getLink(fr.getRevInfoKey()));
        return fri;
    }

    /**
     * Converts a cache revision into a review revision via the content manager, under this
     * source's name.
     */
    private CrucibleRevision createCrucibleFileRevision(FileRevision fr) {
        return contentManager.makeCrucibleRevision(sourceName, getFileRevisionInfo(fr));
    }

    /**
     * One row of ancestor annotation data: the review revision id, revision label, author, commit
     * date, whether it is the selected from-revision, and the reviews covering it.
     */
    public static class AncestorAnnotationDO {
        private final Integer crucibleRevisionId;
        private final String revision;
        private final String authorName;
        private final Date commitDate;
        private final boolean currentlySelected;
        /**
         * Raw list; getReviewsString casts each element to Review, so it must hold only Review
         * objects.
         */
        private final List otherReviews;

        public AncestorAnnotationDO(Integer crucibleRevisionId, String revision, String authorName, Date commitDate,
                                    boolean currentlySelected, List otherReviews) {
            this.crucibleRevisionId = crucibleRevisionId;
            this.revision = revision;
            this.authorName = authorName;
            this.commitDate = commitDate;
            this.currentlySelected = currentlySelected;
            this.otherReviews = otherReviews;
        }

        /**
         * Takes the id, revision, author and commit date from the review revision;
         * currentlySelected and reviews are passed as given.
         */
        public AncestorAnnotationDO(CrucibleRevision crucibleRevision, boolean currentlySelected, List<Review> reviews) {
            this.crucibleRevisionId = crucibleRevision.getId();
            this.revision = crucibleRevision.getRevision();
            this.authorName = crucibleRevision.getAuthorName();
            this.commitDate = crucibleRevision.getCommitDate();
            this.currentlySelected = currentlySelected;
            this.otherReviews = reviews;
        }

        public Integer getCrucibleRevisionId() {
            return crucibleRevisionId;
        }

        public String getRevision() {
            return revision;
        }

        public String getAuthorName() {
            return authorName;
        }

        public Date getCommitDate() {
            return commitDate;
        }

        public boolean isCurrentlySelected() {
            return currentlySelected;
        }

        public List getReviews() {
            return otherReviews;
        }

        /**
         * Joins each review's perma id with single spaces and no leading or trailing separator, so
         * two reviews give their two ids separated by one space. An empty list gives an empty
         * string.
         */
        public String getReviewsString() {
            final StringBuffer buf = new StringBuffer();
            String sep = "";
            for (Object otherReview : otherReviews) {
                Review r = (Review) otherReview;
                buf.append(sep).append(r.getPermaId());
                sep = " ";
            }
            return buf.toString();
        }
    }

    /**
     * Gets the review revision for a key through the content manager, passing this source along
     * with the key.
     */
    private CrucibleRevision getLazyCrucibleRevision(RevInfoKey revInfoKey) {
        return contentManager.getLazyCrucibleRevision(this, revInfoKey);
    }

    /**
     * Lists annotated ancestors of the review's file revision, in the order the helper visits
     * them. Each row marks whether it matches the review's from-revision.
     */
    public List<AncestorAnnotationDO> getAnnotatedAncestors(final FileRevisionExtraInfo frx) throws SourceException {
        final CrucibleRevision cruToRev = frx.getFileRevision();
        final CrucibleRevision cruFromRev = frx.getFromRevision();

        // The availability check comes before any helper or cache work, so an unavailable source
        // fails with its stored exception.
        if (!isAvailable())
            throw getException();

        final ReviewCreationHelper ch = new ReviewCreationHelper(this, frx.getReview(), contentManager);
        // The from-revision is optional; when it is null, currentlySelected is false for every
        // ancestor.
        final FileRevision fromRev = cruFromRev == null ? null : getFeFileRevision(cruFromRev);

        final List<AncestorAnnotationDO> result = new LinkedList<AncestorAnnotationDO>();
        // Each visit appends to the shared result list. A failure is logged and reported to the
        // helper as false instead of propagating.
        ch.visitAncestors(cruToRev.getRevInfoKey(),
                new ReviewCreationHelper.AncestorVisitor() {
                    public boolean visitUnreviewed(RevInfoKey fr) {
                        try {
                            // Unreviewed ancestors get an empty review list, so getReviewsString
                            // returns an empty string for them.
                            result.add(makeAncestorAnnotation(fr, currentlySelected(fr), Collections.emptyList()));
                            return true;
                        } catch (Exception e) {
                            Logs.APP_LOG.error("Error geting revision " + fr, e);
                            return false;
                        }
                    }

                    public boolean visitReviewed(RevInfoKey fr, Collection<Review> reviews) {
                        try {
                            // The reviews collection is copied into a new list, so the row does
                            // not share the helper's collection.
                            result.add(makeAncestorAnnotation(fr, currentlySelected(fr), new ArrayList<Review>(reviews)));
                            return true;
                        } catch (Exception e) {
                            Logs.APP_LOG.error("Error geting revision " + fr, e);
                            return false;
                        }
                    }

                    // An ancestor is selected only when both its path and its revision label equal
                    // the from-revision's.
                    private boolean currentlySelected(RevInfoKey fr) {
                        return fromRev != null &&
                                fr.getPath().equals(fromRev.getPath()) &&
                                fr.getRev().equals(fromRev.getRevision());
                    }
                });
        return result;
    }

    /**
     * The review revision id comes from the lazy review revision. Author and date come from the
     * cache revision, so a key missing from the cache fails here and the visitor logs it.
     */
    private AncestorAnnotationDO makeAncestorAnnotation(RevInfoKey fr, boolean currentlySelected, List<Review> reviews)
            throws FileRevisionException {
        final CrucibleRevision cruRevision = getLazyCrucibleRevision(fr);
        final FileRevision feRevision = getFeFileRevision(fr);
        return new AncestorAnnotationDO(cruRevision.getId(), fr.getRev(), feRevision.getAuthor(),
                feRevision.getDateValue(), currentlySelected, reviews);
    }

    /**
     * Compares revision labels. It is true only when the last successor's label differs from the
     * current revision's label.
     */
    public boolean isAnySuccessorRevisions(CrucibleRevision currentRevision) {
        return !getLatestRevIdent(currentRevision).equals(currentRevision.getRevision());
    }

    /**
     * Falls back to the current revision's own label when there is no engine, when the revision is
     * not in the cache, or when a lookup fails.
     */
    public String getLatestRevIdent(CrucibleRevision currentRevision) {
        final RepositoryEngine repEngine = getRepoEngine();
        try {
            if (repEngine != null) {
                final RevisionCache revCache = repEngine.getRevisionCache();
                final FileRevision current = getFeFileRevision(currentRevision);
                if (current == null) {
                    return currentRevision.getRevision();
                }
                // The successor is found by internal revision id and then mapped back to its label
                // through a second cache lookup.
                final int last = revCache.findLastSuccessor(current.getRevID());
                Logs.APP_LOG.debug("last revid:" + last + " currentRevIdent:" + currentRevision.getRevision());
                return revCache.getFileRevision(last).getRevision();
            }
        } catch (DbException e) {
            Logs.APP_LOG.error("Database error while getting latest revision. ", e);
        } catch (FileRevisionException e) {
            Logs.APP_LOG.error("Problem finding own revision.", e);
        }
        return currentRevision.getRevision();
    }

    /**
     * The blame is computed for the key of the cache revision that matches the review revision.
     */
    public Blame getBlame(CrucibleRevision toRevision, int lineCount) throws Exception {
        final RevisionCache rc = getRepoEngine().getRevisionCache();
        final FileRevision toRev = getFeFileRevision(toRevision);
        return rc.getBlame(toRev.getRevInfoKey());
    }

    /**
     * Fetches the contents of the file at this revision into the given temp file.
     */
    public IndexedLineReader getFileContents(CrucibleRevision crucibleRevision, File tmpFile, String kopts) throws Exception {
        // Resolves the cache revision, then has the contents util write its text into tmpFile,
        // with kopts passed through; the returned reader is indexed by line.
        final RevisionCache rc = getRepoEngine().getRevisionCache();
        final FileRevision toRev = getFeFileRevision(crucibleRevision);
        return RevisionContentsUtil.getUnicodeTextRevision(rc, toRev, tmpFile, kopts, null);
    }

    /**
     * Copies the raw bytes into the given file, keyed directly by the review revision's RevInfoKey
     * without a separate cache lookup.
     */
    public void copyFile(CrucibleRevision crucibleRevision, File file) throws Exception {
        final RevisionCache rc = getRepoEngine().getRevisionCache();
        RevisionContentsUtil.getBinaryRevision(rc, crucibleRevision.getRevInfoKey(), file);
    }

    /**
     * Returns null when no repository handle was found; otherwise the linker comes from the
     * handle's configuration.
     */
    public Linker getLinker() {
        return getRepositoryHandle() == null ? null : getRepositoryHandle().getCfg().getLinker();
    }

    /**
     * Authors known to the cache for the path; a database error is rethrown unchecked.
     */
    public List<String> findAuthors(Path path) {
        try {
            return getRepoEngine().getRevisionCache().findAuthors(path);
        } catch (DbException e) {
            throw new RuntimeException("Error getting authors", e);
        }
    }

    public boolean isAllowsAuthorConstraint() {
        return true;
    }

    /**
     * Branches known to the cache for the path; a database error is rethrown unchecked.
     */
    public List<String> findBranches(Path path) {
        try {
            return getRepoEngine().getRevisionCache().findBranches(path);
        } catch (DbException e) {
            throw new RuntimeException("Error getting branches", e);
        }
    }

    public boolean isAllowsBranchConstraint() {
        return true;
    }

    public SearchManager getSearchManager() {
        return getRepoEngine().getSearchManager();
    }

    /**
     * Looks up a revision by its internal integer id, unlike the overloads that take a path and a
     * revision label.
     */
    public FileRevision getFileRevision(int revId) {
        try {
            return getRepoEngine().getRevisionCache().getFileRevision(revId);
        } catch (DbException e) {
            throw new RuntimeException("Error getting revision " + revId, e);
        }
    }

    /**
     * Wraps a changelog explorer built on the revision cache with this source, the review and the
     * content manager.
     */
    public ChangelogExplorer getChangelogExplorer(Path path, WaybackSpec wbSpec, Review review) {
        final RevisionCache cache = getRepoEngine().getRevisionCache();
        try {
            return new RepositoryChangelogExplorer(this,
                    new FisheyeChangelogExplorer(path, cache, wbSpec),
                    review,
                    contentManager);
        } catch (DbException e) {
            throw new RuntimeException("Error creating change log explorer", e);
        }
    }

    /**
     * Loads the path's full history up front, then wraps it in an explorer for the given wayback
     * spec.
     */
    public FileHistoryExplorer getFileHistoryExplorer(Path path, WaybackSpec wb) {
        try {
            final FileHistory fh = getRepoEngine().getRevisionCache().getFullFileHistory(path);
            return new RepositoryFileHistoryExplorer(new FisheyeFileHistoryExplorer(fh, wb));
        } catch (DbException e) {
            throw new RuntimeException("Error creating file history explorer", e);
        }
    }
}
