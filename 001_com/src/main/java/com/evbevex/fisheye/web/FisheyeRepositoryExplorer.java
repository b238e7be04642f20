/*
 * Lists the entries under one repository path for the directory explorer, choosing for each entry
 * the revision to display and collecting the counts the page reports alongside the list. getFiles
 * drives the work: it asks the revision cache for the paths, runs bestRevisionForFile on each, and
 * caches the result. The deleted-file and wayback-skipped counters are filled during that single
 * pass, so their getters call getFiles first. Without a wayback spec the newest head revision is
 * taken, and trunk-like heads win over other branches; with a spec, the newest revision in the
 * file's history that the spec matches is taken. Each row object reads the explorer's wayback spec
 * to decide whether its branch needs explaining.
 */
package com.evbevex.fisheye.web;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.cache.RecentChangesParams;
import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.infinitydb.query3.AndQuery3;
import com.evbevex.fisheye.infinitydb.query3.TermQuery3;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.lucene.LuceneConnection;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileHistory;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.rep.impl.CommonQuery3Helper;
import com.evbevex.fisheye.rep.impl.CommonSchema;
import com.evbevex.fisheye.web.dirtree.FisheyeDirTree;
import com.evbevex.obfuscate.idbkexg52._Cu;
import com.evbevex.obfuscate.idbkexg52._ItemSpace;
import com.evbevex.obfuscate.idbkexg52._kexg52IDB;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FisheyeRepositoryExplorer {

    public final RepositoryEngine engine;
    public final RevisionCache cRep;
    private final Path lPath; // starting path for explorer
    public final WaybackSpec wb;
    public final LuceneConnection conn;
    public final CookiePreferences up;

    /**
     * Read once from the cookie preferences in the constructor, so it stays fixed for this
     * explorer's life; it decides whether dead revisions drop their file from the listing.
     */
    private final boolean hideDeletedFiles;

    /**
     * One listing row; it is an inner class so isLatestBranchNeedsExplaining can consult the
     * enclosing explorer's wayback spec.
     */
    public class FisheyeFileExplorerInfo {

        private final Path mPath;
        private final FileRevision mLatestRevision;
        private final boolean isTrunk;

        /**
         * Used for paths with no revision info; the null revision makes
         * isLatestBranchNeedsExplaining return false.
         */
        public FisheyeFileExplorerInfo(Path p) {
            mPath = p;
            mLatestRevision = null;
            isTrunk = true;
        }

        public FisheyeFileExplorerInfo(Path p, FileRevision latestRevision, boolean isTrunk) {
            mPath = p;
            mLatestRevision = latestRevision;
            this.isTrunk = isTrunk;
        }

        public Path getPath() {
            return mPath;
        }

        public FileRevision getLatestRevision() {
            return mLatestRevision;
        }

        /**
         * With a wayback branch set, returns true when the shown revision sits on another branch
         * (spec branch B1 with a revision on B2 gives true); without one, returns true when the
         * revision was not chosen as trunk-like.
         */
        public boolean isLatestBranchNeedsExplaining() {
            if (mLatestRevision == null) return false;
            if (wb != null && wb.getBranch() != null) {
                return !mLatestRevision.getBranch().equals(wb.getBranch());
            } else {
                return !(isTrunk);
            }
        }
    }

    static class BestMatch {
        final RevInfoKey rkey;
        final long date;

        public BestMatch(RevInfoKey rkey, long date) {
            this.rkey = rkey;
            this.date = date;
        }
    }

    /**
     * Incremented by isDiscardDeleted for every dead revision picked during the getFiles pass,
     * whether or not the file is then hidden.
     */
    private int mDeletedFilesCount = 0;
    /**
     * Upper bound passed as maxReturn when fetching recent change sets.
     */
    private int mNumRecentChangeSets = 10;
    /**
     * Null until getFiles first completes; after that, every call returns this same list.
     */
    private List<FisheyeFileExplorerInfo> mCachedFiles = null;
    /**
     * Counts files whose history holds no revision the wayback spec matches; such files are left
     * out of the listing.
     */
    private int mWbSkippedCount = 0;
    private FisheyeDirTree dirTree;

    public FisheyeRepositoryExplorer(RepositoryEngine eng, Path aLocalPath, WaybackSpec wb, CookiePreferences up)
            throws DbException {
        this.engine = eng;
        lPath = aLocalPath;
        this.cRep = engine.getRevisionCache();
        this.conn = eng.getLuceneConnection();
        this.wb = wb;
        this.up = up;
        // up must be non-null here, since its preference is read immediately.
        hideDeletedFiles = this.up.isHideDeletedFiles();
        // Built last, once every final field is assigned, because the tree is handed this
        // explorer.
        dirTree = new FisheyeDirTree(this);
    }

    public int getNumRecentChangeSets() {
        return mNumRecentChangeSets;
    }

    public boolean isCaseSensitive() {
        return cRep.isCaseSensitive();
    }

    public String getName() {
        return engine.getName();
    }

    public void setNumRecentChangeSets(int numRecentChangeSets) {
        mNumRecentChangeSets = numRecentChangeSets;
    }

    public FisheyeDirTree getDirTree() {
        return dirTree;
    }

    public FileRevision getDirRevision() throws DbException {
        return cRep.getLatestFileRevision(lPath);
    }

    public boolean isHideDeletedFiles() {
        return hideDeletedFiles;
    }

    public boolean isShowChangelogCalendar() {
        return engine.getCfg().getRepositoryProperties().isShowChangelogCalendar();
    }
    public boolean isLineHistoryEnabled(){
        return engine.getCfg().getRepositoryProperties().isLineHistoryEnabled();
    }

    /**
     * Relies on getFiles to fill the counter; on a database error it logs and reports 0 instead of
     * a partial count.
     */
    public int getDeletedFilesCount() {
        try {
            getFiles(); // will calculate mDeletedFilesCount...
        } catch (DbException e) {
            Logs.APP_LOG.warn("could not get count of deleted files.", e);
            return 0;
        }
        return mDeletedFilesCount;
    }

    /**
     * Returns at most mNumRecentChangeSets change sets under the local path, limited by the
     * wayback constraint when one is set; null signals a database error, which is only logged.
     */
    public List getRecentChangeSets() {
        try {
            RecentChangesParams params = new RecentChangesParams();
            params.setPath(getLocalPath());
            params.setMaxReturn(mNumRecentChangeSets);
            if (wb != null) params.setConstraint(wb.getConstraintQuery3(false));
            return cRep.findRecentChangeSets(params);
        } catch (DbException e) {
            Logs.APP_LOG.warn("could not compute recent changed", e);
            return null;
        }
    }

    /**
     * Paths for which bestRevisionForFile returns null (hidden deleted files, files outside the
     * wayback spec) are skipped, so the list can be shorter than the path array.
     */
    public List<FisheyeFileExplorerInfo> getFiles() throws DbException {
        if (mCachedFiles == null) {
            final Path[] paths = cRep.listFiles(getLocalPath());
            List<FisheyeFileExplorerInfo> files = new ArrayList<FisheyeFileExplorerInfo>(paths.length);

            for (Path path : paths) {
                FisheyeFileExplorerInfo info = bestRevisionForFile(path);
                if (info != null) {
                    files.add(info);
                }
            }

            mCachedFiles = files;
        }
        return mCachedFiles;
    }

    private FisheyeFileExplorerInfo bestRevisionForFile(Path path) throws DbException {
        if (wb == null) {
            // Restricts the query to revisions at this path that are the head of some branch, so
            // only heads are compared below.
            AndQuery3 query = CommonQuery3Helper.findRevisionsAtPathQuery3(path, cRep.isCaseSensitive());
            query.addClause(new TermQuery3(CommonSchema.E_HEAD_IN_ANY_BRANCH_REVIDS, _Cu.alloc(), null));
            _kexg52IDB db = cRep.getInfDb().get();
            _ItemSpace results = query.asItemSpace(db, null);

            _Cu row = _Cu.alloc();
            FileRevision mostRecentTrunkRev = null;
            FileRevision mostRecentRev = null;
            try {
                while (results.next(row)) {
                    // The first column of each result row is read as the revision id and narrowed
                    // to int.
                    int revid = (int) row.longAt(0);
                    FileRevision info = cRep.getFileRevision(revid);
                    // The comparison is strict greater-than, so when two heads share a date the
                    // one seen first is kept.
                    if (mostRecentRev == null || info.getDate() > mostRecentRev.getDate()) {
                        mostRecentRev = info;
                    }

                    if (info.isTrunkLike() && (mostRecentTrunkRev == null || info.getDate() > mostRecentTrunkRev.getDate())) {
                        mostRecentTrunkRev = info;
                    }
                }
            } catch (IOException e) {
                throw new DbException("Error reading database", e);
            }

            // A trunk-like head always wins: a trunk head dated 100 against a branch head dated
            // 200 shows the trunk one with isTrunk true. The branch head is used, flagged
            // non-trunk, only when no trunk-like head exists.
            if (mostRecentTrunkRev != null) {
                if (isDiscardDeleted(mostRecentTrunkRev)) return null;
                return new FisheyeFileExplorerInfo(path, mostRecentTrunkRev, true);
            } else if (mostRecentRev != null) {
                if (isDiscardDeleted(mostRecentRev)) return null;
                return new FisheyeFileExplorerInfo(path, mostRecentRev, false);
            } else {
                // show file if it has no rev info
                return new FisheyeFileExplorerInfo(path);
            }
        } else {
            // Wayback mode skips the head query and scans the file's full history instead.
            FileHistory hist = cRep.getFileHistory(path);
            if (hist == null) {
                return new FisheyeFileExplorerInfo(path);
            } else {
                FileRevision mostRecentRev = null;
                // search for most recent rev inside wayback spec if any....
                for (FileRevision rev : hist.getRevisions()) {
                    // Only revisions the spec accepts compete; the newest of them by date is kept,
                    // and the first one seen wins ties.
                    if (wb.matches(rev, true)) {
                        if (mostRecentRev == null || rev.getDate() > mostRecentRev.getDate()) {
                            mostRecentRev = rev;
                        }
                    }
                }
                if (mostRecentRev != null) {
                    if (isDiscardDeleted(mostRecentRev)) return null;
                    return new FisheyeFileExplorerInfo(path, mostRecentRev, mostRecentRev.isTrunkLike());
                } else {
                    // Nothing matched, so the file is counted as skipped and dropped without the
                    // deleted-file check.
                    mWbSkippedCount++;
                    return null;
                }
            }
        }
    }

    /**
     * Counts each dead revision it is given and returns the hide preference, so dead files are
     * still listed when hiding is off; live revisions are never discarded.
     */
    private boolean isDiscardDeleted(FileRevision info) {
        if (info.isDead()) {
            mDeletedFilesCount++;
            return hideDeletedFiles;
        }
        return false;
    }

    /**
     * Calls getFiles so the skipped count is populated before it is read.
     */
    public int getWaybackSkippedCount() throws DbException {
        getFiles();
        return mWbSkippedCount;
    }

    public Path getLocalPath() {
        return lPath;
    }

    @Override
    public String toString() {
        return "FisheyeRepositoryExplorer[" + getName() + "/" + getLocalPath() + "]";
    }
}
