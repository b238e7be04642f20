/*
 * A Source whose review content comes from uploaded files rather than a repository. Contents and
 * file copies are read from each revision's upload item. Revision ordering and lookups go through
 * FileRevisionManager under this source's name and compare commit dates. A diff base is taken
 * first from the content manager's cache, then by falling back to date order. It supports no
 * search, branches or explorers, treats every path as a file, and reports itself storable and
 * changeset capable.
 */
package com.evbevex.crucible.revision.source;

import com.atlassian.fisheye.scm.RepositoryExplorer;
import com.evbevex.crucible.explorers.ChangelogExplorer;
import com.evbevex.crucible.explorers.CrucibleChangeSet;
import com.evbevex.crucible.explorers.FileHistoryExplorer;
import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.model.FileRevisionException;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.managers.FileRevisionManager;
import com.evbevex.crucible.revision.FileRevisionInfo;
import com.evbevex.crucible.revision.managers.ContentManager;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.io.IOHelper;
import com.evbevex.fisheye.io.IndexedLineReader;
import com.evbevex.fisheye.rep.Blame;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.search.SearchManager;
import com.evbevex.fisheye.syntax.Linker;
import com.evbevex.fisheye.web.CookiePreferences;
import com.evbevex.fisheye.web.WaybackSpec;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.List;

/**
 * UploadSource is a Source for review contents held in uploaded files.
 */
public class UploadSource extends Source {

    /**
     * Only the inherited name and content manager are set; reason keeps its empty default.
     */
    public UploadSource(String sourceName, ContentManager contentManager) {
        this.sourceName = sourceName;
        this.contentManager = contentManager;
    }

    /**
     * Returning null means no uploaded revision belongs to a change set.
     */
    public String getChangeSetId(CrucibleRevision crucibleRevision) {
        return null;
    }

    /**
     * Availability and authorization are unconditional, so the inherited reason stays empty.
     */
    public boolean isAvailable() {
        return true;
    }

    public boolean isAuthorized() {
        return true;
    }

    /**
     * True when FileRevisionManager returns at least one revision for dfr with the flag set to
     * false; getLatestRevIdent reads the same list.
     */
    public boolean isAnySuccessorRevisions(CrucibleRevision dfr) {
        return FileRevisionManager.getRevisions(dfr, false).size() > 0;
    }

    public String getLatestRevIdent(CrucibleRevision dfr) {
        List<CrucibleRevision> revisions = FileRevisionManager.getRevisions(dfr, false);

        // The first entry of that list supplies the revision string; a null or empty list gives
        // null.
        if (revisions != null && revisions.size() > 0)
            return revisions.get(0).getRevision();
        else
            return null;

    }

    public Blame getBlame(CrucibleRevision crucibleRevision, int major) throws Exception {
        // No history exists to blame against, so the content manager builds its default blame from
        // the major index and the revision.
        return contentManager.makeDefaultBlame(major, crucibleRevision);
    }

    public IndexedLineReader getFileContents(CrucibleRevision dfr, File tempFile, String textOptions) throws Exception {
        // The upload item writes its contents via tempFile; textOptions is not used.
        return dfr.getUploadItem().getContents(tempFile);
    }

    public void copyFile(CrucibleRevision committedFileRevision, File content) throws Exception {
        // The stored item file is copied byte for byte into content.
        IOHelper.copy(committedFileRevision.getUploadItem().getItemFile(), content);
    }


    public Linker getLinker() {
        return AppConfig.getsConfig().getDefaultLinker();
    }

    public List<String> findAuthors(Path path) {
        // Authors come from stored revisions at the path's string form; findBranches stays empty,
        // matching isAllowsBranchConstraint.
        return FileRevisionManager.getUserNamesForStoredRevisionPath(path.getPath());
    }

    public List<String> findBranches(Path path) {
        return Collections.emptyList();
    }

    public SearchManager getSearchManager() {
        // Returns null, in line with isSearchCapable reporting false.
        return null;
    }

    public CrucibleChangeSet getChangeSet(String csid) {
        return null;
    }

    public boolean isFile(Path p) {
        // Every path counts as a file and none as a directory, so isDir always returns false.
        return true;
    }

    public boolean isDir(Path p) {
        return false;
    }

    public RepositoryExplorer getRepositoryExplorer(Path constraintPath, WaybackSpec waybackSpec, CookiePreferences prefs) {
        return null;
    }

    public boolean isChangesetCapable() {
        return true;
    }

    public boolean isSearchCapable() {
        return false;
    }

    public boolean isStorable() {
        return true;
    }

    public boolean isAllowsAuthorConstraint() {
        return false;
    }

    public boolean isAllowsBranchConstraint() {
        return false;
    }

    public ChangelogExplorer getChangelogExplorer(Path constraintPath, WaybackSpec wbSpec, Review review) {
        return null;
    }

    public FileHistoryExplorer getFileHistoryExplorer(Path path, WaybackSpec wbSpec) {
        return null;
    }

    public boolean isAfter(RevInfoKey thisRevisionIdent, RevInfoKey thatRevisionIdent) {
        // Both keys are resolved under this source's name, and a missing revision makes the result
        // false. The comparison is strict, so two revisions committed at 1000 ms give false from
        // both isAfter and isBefore.
        CrucibleRevision thisRev = FileRevisionManager.findRevision(getName(), thisRevisionIdent);
        CrucibleRevision thatRev = FileRevisionManager.findRevision(getName(), thatRevisionIdent);

        return (thisRev != null && thatRev != null && thisRev.getCommitDate().getTime() > thatRev.getCommitDate().getTime());
    }

    public boolean isBefore(RevInfoKey thisRevisionIdent, RevInfoKey thatRevisionIdent) {
        CrucibleRevision thisRev = FileRevisionManager.findRevision(getName(), thisRevisionIdent);
        CrucibleRevision thatRev = FileRevisionManager.findRevision(getName(), thatRevisionIdent);

        return (thisRev != null && thatRev != null && thisRev.getCommitDate().getTime() < thatRev.getCommitDate().getTime());
    }

    public FileRevisionInfo getFileRevisionInfo(String path, String srcRev) throws FileRevisionException {
        // The revision is found by path and source revision. A miss throws FileRevisionException;
        // a hit is turned into info by the content manager.
        CrucibleRevision cruRev = FileRevisionManager.findRevision(getName(), path, srcRev);
        if (cruRev == null)
        {
            throw new FileRevisionException("Revision not found");
        }
        return contentManager.loopBackFRI(cruRev);
    }


    public RevInfoKey getDiffRevInfoKey(RevInfoKey key) throws FileRevisionException {
        CrucibleRevision cruRev = FileRevisionManager.findRevision(getName(), key);
        if (cruRev != null)
        {
            // The cached ancestor wins. Only without one is the date-based fallback tried, and
            // null is returned when the key is unresolved or neither lookup finds a revision.
            CrucibleRevision diffRev = getAncestor(cruRev);
            if (diffRev == null) // no explicit ancestor, try finding one by date revision
            {
                diffRev = getAncestorByDate(cruRev);
            }
            return diffRev == null ? null : diffRev.getRevInfoKey();
        }
        return null;
    }

    private CrucibleRevision getAncestorByDate(CrucibleRevision cruRev) {
        // The first element of getRevisions with the flag set to true is used; an empty list gives
        // null.
        List<CrucibleRevision> revs = FileRevisionManager.getRevisions(cruRev, true);
        return revs.size() > 0 ? revs.get(0) : null;
    }

    public CrucibleRevision getAncestor(CrucibleRevision cruRev) {
        // The cached diff key from the content manager is turned back into a revision through the
        // content manager, with this source as scope.
        RevInfoKey diffRevKey = contentManager.getDiffRevKeyFromCache(cruRev);
        return (diffRevKey == null) ? null : contentManager.getCrucibleRevision(this, diffRevKey);
    }
    
    @Override
    public Charset getTextEncoding(CrucibleRevision committedFileRevision) throws SourceException {
        // An encoding is given only for stored revisions whose upload item records a charset name.
        // Charset.forName throws for an illegal or unsupported name, and every other case returns
        // null.
        if (committedFileRevision.isStored() && committedFileRevision.getUploadItem().getCharset() != null)
            return Charset.forName(committedFileRevision.getUploadItem().getCharset());
        else
            return null;
    }

    @Override
    public String getDisplayName() {
        // The label is fixed and does not depend on sourceName.
        return "Local uploads";
    }
}
