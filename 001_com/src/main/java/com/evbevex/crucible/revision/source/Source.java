package com.evbevex.crucible.revision.source;

import com.atlassian.fisheye.scm.RepositoryExplorer;
import com.evbevex.crucible.explorers.ChangelogExplorer;
import com.evbevex.crucible.explorers.CrucibleChangeSet;
import com.evbevex.crucible.explorers.FileHistoryExplorer;
import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.model.FileRevisionException;
import com.evbevex.crucible.model.FileRevisionExtraInfo;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.revision.FileRevisionInfo;
import com.evbevex.crucible.revision.managers.ContentManager;
import com.evbevex.crucible.util.ReviewCreationHelper;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.diff.DiffHelper;
import com.evbevex.fisheye.diff.view.DiffPrinter;
import com.evbevex.fisheye.io.IndexedLineReader;
import com.evbevex.fisheye.rep.Blame;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.search.SearchManager;
import com.evbevex.fisheye.syntax.Linker;
import com.evbevex.fisheye.util.Pair;
import com.evbevex.fisheye.web.CookiePreferences;
import com.evbevex.fisheye.web.DiffExplorer;
import com.evbevex.fisheye.web.WaybackSpec;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * This is the abstract representation of an SCM.
 */
public abstract class Source
{
    /**
     * Names beginning with this prefix or UPLOAD_SPACE are routed by SourceFactory to PatchSource
     * or UploadSource before any repository lookup, so a repository named like "PATCH:x" cannot be
     * reached.
     */
    public static final String SEPARATOR = ":";
    public static final String PATCH_SPACE = "PATCH" + SEPARATOR;
    public static final String UPLOAD_SPACE = "UPLOAD" + SEPARATOR;

    /**
     * a reason string that can be used to display why a source is not available/authorized
     */
    protected String reason = "";

    /**
     * the source name.  The fisheye repository name for instance
     */
    protected String sourceName = "";

    /**
     * Where file contents are managed
     */
    protected ContentManager contentManager;

    /**
     * Shared comparator for sorting a collection of Sources by name, ignoring case.
     */
    public static SourceNameComparator COMPARATOR = new SourceNameComparator();

    /**
     * Orders sources by getName() ignoring case, so "alpha" sorts before "Beta". The name defaults
     * to "" and is never null here.
     */
    static class SourceNameComparator implements Comparator<Source>
    {
        public int compare(Source o1, Source o2)
        {
            return o1.getName().compareToIgnoreCase(o2.getName());
        }
    }

    /**
     * Decompose a list of file revisions into their unique files, defined by Path & branch.
     *
     * @param revisions the file revisions that need decomposing.
     * @return a list of pairs, one per unique file, holding the file's path and its revisions in order.
     */
    public List<Pair<Path, List<CrucibleRevision>>> groupFileRevisions(Collection<CrucibleRevision> revisions)
    {
        // Returns early because the grouping below reads element 0. The returned empty list is
        // immutable.
        if (revisions.isEmpty()) return Collections.emptyList();

        ArrayList<CrucibleRevision> sortedRevisions;
        List<Pair<Path, List<CrucibleRevision>>> list = new ArrayList<Pair<Path, List<CrucibleRevision>>>();

        sortedRevisions = new ArrayList<CrucibleRevision>(revisions);
        // Sorting by path, then branch, then revision order puts all revisions of one file next to
        // each other. The single pass below depends on that. If a comparison fails, the
        // SourceException is rethrown unchecked.
        Collections.sort(sortedRevisions, new BranchPathComparator());

        list.add(new Pair<Path, List<CrucibleRevision>>(sortedRevisions.get(0).getFePath(), new ArrayList<CrucibleRevision>()));
        list.get(0).getSecond().add(sortedRevisions.get(0));

        for (int i = 1; i < sortedRevisions.size(); i++)
        {
            // A new group starts only when path or branch differs from the previous revision.
            // Example: A@main r2, B@main r1, A@main r1 sort to A r1, A r2, B r1 and give two
            // groups, A:[r1, r2] and B:[r1]. Each group's Path is taken from its first, oldest
            // revision.
            if (comparePathCongruence(sortedRevisions.get(i - 1), sortedRevisions.get(i)) != 0)
            {
                Path p = sortedRevisions.get(i).getFePath();
                list.add(new Pair<Path, List<CrucibleRevision>>(p, new ArrayList<CrucibleRevision>()));
            }
            list.get(list.size() - 1).getSecond().add(sortedRevisions.get(i));
        }


        return list;
    }

    class BranchPathComparator implements Comparator<CrucibleRevision>
    {
        public int compare(CrucibleRevision dfr1, CrucibleRevision dfr2)
        {
            try
            {
                return compareFileRevisions(dfr1, dfr2);
            }
            catch (SourceException se)
            {
                // Comparator.compare cannot throw checked exceptions, so the SourceException is
                // wrapped.
                throw new RuntimeException("Unable to compare revisions.", se);
            }
        }
    }


    public int compareFileRevisions(CrucibleRevision dfr1, CrucibleRevision dfr2) throws SourceException
    {
        // Path and branch decide the order first. Within the same file, isBefore decides. If
        // neither revision is before the other, for example when a source cannot resolve one of
        // them, they compare as equal (0).
        int result = comparePathCongruence(dfr1, dfr2);
        if (result == 0)
        {
            if (isBefore(dfr1.getRevInfoKey(), dfr2.getRevInfoKey()))
            {
                return -1;
            }
            else if (isBefore(dfr2.getRevInfoKey(), dfr1.getRevInfoKey()))
            {
                return 1;
            }
        }
        return result;
    }

    /**
     * Determines if two CrucibleRevisions are on the same branch, and that their paths are the same.
     *
     * @return 0 if [dfr1] on the same path and branch as [dfr2], else any non-zero integer.
     */
    public int comparePathCongruence(CrucibleRevision dfr1, CrucibleRevision dfr2)
    {
        // The path is compared first, so the branch only matters for revisions of the same path.
        int path = dfr1.getPath().compareTo(dfr2.getPath());

        if (path == 0)
            return compareBranch(dfr1, dfr2);
        else
            return path;
    }

    private int compareBranch(CrucibleRevision dfr1, CrucibleRevision dfr2)
    {
        String branch1 = dfr1.getDetails().get("branch");
        String branch2 = dfr2.getDetails().get("branch");
        // Reference equality covers both-null and the same instance. Equal strings held in
        // different instances fall through to compareTo, which also returns 0.
        if (branch1 == branch2)
        {
            return 0;
        }
        else if (branch1 != null && branch2 != null)
        {
            return branch1.compareTo(branch2);
        }
        else
        {
            // A revision with no "branch" detail sorts before any revision with a named branch.
            return branch1 == null ? -1 : 1;
        }
    }

    public String getName()
    {
        return sourceName;
    }

    /**
     * Return the changeSet id for a revision.  This is needed for all changeSet membership work, like grouping revisions.
     *
     * @return the id of the change set that this file revision belongs to, or null if there isnt one.
     */
    public abstract String getChangeSetId(CrucibleRevision dfr) throws SourceException;

    /**
     * @return the reason why this source is not available/authorized.
     */
    public String getReason()
    {
        return reason;
    }

    public SourceException getException()
    {
        // Builds a new exception on each call from the current reason, which is "" unless a
        // subclass sets it.
        return new SourceException(reason);
    }

    public abstract boolean isAvailable();

    public abstract boolean isAuthorized();

    /**
     * By default a source has no annotated ancestors; subclasses may override.
     */
    public List<RepositorySource.AncestorAnnotationDO> getAnnotatedAncestors(FileRevisionExtraInfo frx) throws SourceException
    {
        // Returns null rather than an empty list, so callers must check for null.
        return null;
    }

    public abstract boolean isAnySuccessorRevisions(CrucibleRevision dfr);

    public abstract String getLatestRevIdent(CrucibleRevision dfr);

    public DiffPrinter getDiffPrinter(ContentManager contentManager, FileRevisionExtraInfo frx, String keywordOpts, String diffOpts, int context, boolean sideBySide, boolean softWrap) throws Exception
    {
        DiffExplorer diffExp = DiffHelper.getDiffExp(contentManager, this, frx, keywordOpts, diffOpts, context, sideBySide, softWrap);

        // Null when DiffHelper produces no explorer for this revision.
        return diffExp == null ? null : diffExp.getPrinter();
    }

    public abstract Blame getBlame(CrucibleRevision cruRev, int i) throws Exception;

    public abstract IndexedLineReader getFileContents(CrucibleRevision dfr, File tempFile, String textOptions) throws Exception;

    public abstract void copyFile(CrucibleRevision committedFileRevision, File content) throws Exception;

    public abstract Linker getLinker();

    public abstract List<String> findAuthors(Path path);

    public abstract boolean isAllowsAuthorConstraint();

    public abstract List<String> findBranches(Path path);

    public abstract boolean isAllowsBranchConstraint();

    public abstract SearchManager getSearchManager();

    public abstract ChangelogExplorer getChangelogExplorer(Path constraintPath, WaybackSpec wbSpec, Review review);

    public abstract FileHistoryExplorer getFileHistoryExplorer(Path path, WaybackSpec wbSpec);

    public abstract CrucibleChangeSet getChangeSet(String csid) throws SourceException;

    /**
     * @param thisRevisionIdent the source specific revision identifier
     * @param thatRevisionIdent another source specific revision identifier
     * @return true if [thisRevisionIdent] is AFTER [thatRevisionIdent], false otherwise.
     */
    public abstract boolean isAfter(RevInfoKey thisRevisionIdent, RevInfoKey thatRevisionIdent) throws SourceException;

    /**
     * @param thisRevisionIdent the source specific revision identifier
     * @param thatRevisionIdent another source specific revision identifier
     * @return true if [thisRevisionIdent] is BEFORE [thatRevisionIdent], false otherwise.
     */
    public abstract boolean isBefore(RevInfoKey thisRevisionIdent, RevInfoKey thatRevisionIdent) throws SourceException;

    public abstract boolean isFile(Path p) throws SourceException;
    
    public abstract boolean isDir(Path p) throws SourceException;

    public abstract RepositoryExplorer getRepositoryExplorer(Path constraintPath, WaybackSpec waybackSpec, CookiePreferences prefs);

    public abstract boolean isChangesetCapable();

    public boolean isDirectoryBrowseCapable()
    {
        return true;
    }

    public abstract boolean isSearchCapable();

    public abstract boolean isStorable();

    public abstract FileRevisionInfo getFileRevisionInfo(String path, String srcRev) throws FileRevisionException;

    public abstract RevInfoKey getDiffRevInfoKey(RevInfoKey key) throws FileRevisionException;

    public ReviewCreationHelper createReviewCreationHelper(Review review)
    {
        try
        {
            return new ReviewCreationHelper(this, review, contentManager);
        }
        catch (SourceException e)
        {
            // The SourceException is rethrown unchecked so this factory method keeps a signature
            // with no checked exceptions.
            throw new RuntimeException("error creating ReviewCreationHelper", e);
        }
    }

    public abstract Charset getTextEncoding(CrucibleRevision committedFileRevision) throws SourceException;

    public abstract String getDisplayName();
}
