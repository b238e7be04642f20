/*
 * Serves review content for revisions that come from uploaded patches rather than from a
 * repository. Diff printers, blame and file contents are all derived from a PatchDiff built per
 * CrucibleRevision and cached by revision id. Patch metadata and the DiffRevisionsInfo come from
 * PatchManager, and revision identifiers follow the "<index>:F" / "<index>:T" form built in
 * makeFileRevisionInfo. Repository features such as search, history, branches, authors and change
 * sets are reported as unavailable through false or null results.
 */
package com.evbevex.crucible.revision.source;

import com.atlassian.fisheye.scm.RepositoryExplorer;
import com.evbevex.crucible.explorers.ChangelogExplorer;
import com.evbevex.crucible.explorers.CrucibleChangeSet;
import com.evbevex.crucible.explorers.FileHistoryExplorer;
import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.model.FileRevisionException;
import com.evbevex.crucible.model.FileRevisionExtraInfo;
import com.evbevex.crucible.model.Patch;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.managers.FileRevisionManager;
import com.evbevex.crucible.model.managers.PatchManager;
import com.evbevex.crucible.revision.FileRevisionInfo;
import com.evbevex.crucible.revision.diff.DiffRevisionsInfo;
import com.evbevex.crucible.revision.diff.patchDiff.PatchDiff;
import com.evbevex.crucible.revision.diff.patchDiff.PatchException;
import com.evbevex.crucible.revision.diff.patchDiff.PatchSectionView;
import com.evbevex.crucible.revision.managers.ContentManager;
import com.evbevex.crucible.upload.UploadItem;
import com.evbevex.crucible.util.ReviewCreationHelper;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.diff.view.DiffPrinter;
import com.evbevex.fisheye.io.IOHelper;
import com.evbevex.fisheye.io.IndexedLineReader;
import com.evbevex.fisheye.io.StreamIndexedLineReader;
import com.evbevex.fisheye.rep.Blame;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.search.SearchManager;
import com.evbevex.fisheye.syntax.Linker;
import com.evbevex.fisheye.util.Pair;
import com.evbevex.fisheye.web.CookiePreferences;
import com.evbevex.fisheye.web.WaybackSpec;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PatchSource extends Source {

    /**
     * Keyed by CrucibleRevision id; entries are added on first request and never removed by this
     * class, so one PatchDiff is reused per revision.
     */
    private Map<Integer, PatchDiff> patchDiffCache = new HashMap<Integer, PatchDiff>();

    /**
     * Fills the fields inherited from Source; nothing else is initialised.
     */
    public PatchSource(String sourceName, ContentManager contentManager) {
        this.sourceName = sourceName;
        this.contentManager = contentManager;
    }

    public PatchDiff getDiff(FileRevisionExtraInfo frx) {
        return getDiff(frx.getFileRevision());
    }

    public PatchDiff getDiff(CrucibleRevision crucibleRevision) {
        // Creates the PatchDiff lazily, so later calls for the same id get the same instance and
        // its already-parsed state.
        if (!patchDiffCache.containsKey(crucibleRevision.getId())) {
            patchDiffCache.put(crucibleRevision.getId(), new PatchDiff(crucibleRevision));
        }
        return patchDiffCache.get(crucibleRevision.getId());
    }

    public boolean isAvailable() {
        return true;
    }

    public boolean isAuthorized() {
        return true;
    }

    public boolean isAnySuccessorRevisions(CrucibleRevision fr) {
        // A patch revision is a fixed snapshot, so there is never a later revision to report.
        return false;    // no future
    }

    public String getLatestRevIdent(CrucibleRevision fr) {
        return fr.getRevision();
    }


    /**
     * The change-set id is the owning patch's id as text, or null when no patch is found for the
     * revision.
     */
    public String getChangeSetId(CrucibleRevision fr) {
        Patch p = PatchManager.findPatch(fr);
        return p == null ? null : p.getId().toString();
    }

    public DiffPrinter getDiffPrinter(ContentManager contentManager,
                                      FileRevisionExtraInfo fri, String path, String provider, int context,
                                      boolean sideBySide, boolean softWrap) throws Exception {

        // ignore path and provider
        PatchDiff diff = getDiff(fri);

        // Only context reaches PatchDiff; the path, provider and contentManager arguments are not
        // used.
        return new DiffPrinter(diff.getSectionViews(context), sideBySide, softWrap);
    }

    public Blame getBlame(CrucibleRevision fr, int context) throws Exception {
        // ignore context

        PatchDiff diff = getDiff(fr);

        // Passing -1 asks for the section views without a specific context; blame is only possible
        // when the patch yields exactly one section for this file.
        List<PatchSectionView> sects = diff.getSectionViews(-1);
        if (sects.size() != 1)
            throw new Exception("Could not get blame for file.");

        PatchSectionView view = sects.get(0);

        // Every line is attributed to this single author, path, revision, comment and commit time.
        Blame.BlameInfo bInfo = new Blame.BlameInfo(fr.getAuthorName(), fr.getFePath(), fr.getRevision(),
                fr.getDetail("comment"), fr.getCommitDate().getTime());

        List<Blame.BlameChunk> chunks = new ArrayList<Blame.BlameChunk>();
        // One single-line chunk per to-side line; for example, a to length of 4 gives chunks
        // (0,0), (1,1), (2,2) and (3,3), all sharing bInfo.
        for (int line = 0; line < view.getSection().getToLength(); line++) {
            Blame.BlameChunk chunk = new Blame.BlameChunk(bInfo, line, line);
            chunks.add(chunk);
        }
        return new Blame(chunks);
    }

    public IndexedLineReader getFileContents(CrucibleRevision fr, File tmpFile, String keywordOpts) throws Exception {
        // ignore keywordOpts

        PatchDiff diff = getDiff(fr);

        // The same single-section rule as getBlame applies, and keywordOpts has no effect.
        List<PatchSectionView> sects = diff.getSectionViews(-1);
        if (sects.size() != 1)
            throw new Exception("Could not get contents for file.");

        PatchSectionView view = sects.get(0);

        // The to-side text is written to tmpFile, and the returned reader then reads from that
        // file, so tmpFile must stay in place while the reader is used.
        IOHelper.copyCharSequenceToFile(view.getToLines(), tmpFile);

        return new StreamIndexedLineReader(tmpFile);
    }

    public void copyFile(CrucibleRevision revision, File file) throws Exception {
        // Copies the whole uploaded item file for the patch, not a single file's content; without
        // a patch the method throws.
        Patch patch = PatchManager.findPatch(revision);
        if (patch != null) {
            UploadItem item = patch.getUploadItem();
            IOHelper.copy(item.getItemFile(), file);
            return;
        }

        throw new Exception("Could not get contents for file.");
    }

    public Linker getLinker() {
        // Patches carry no per-source linker configuration, so the application-wide default is
        // used.
        return AppConfig.getsConfig().getDefaultLinker();
    }

    /**
     * Returns null rather than an empty list, as do findBranches and the explorer, search and
     * change-set getters below, so callers must check for null.
     */
    public List<String> findAuthors(Path path) {
        return null;
    }

    public boolean isAllowsAuthorConstraint() {
        return false;
    }

    public List<String> findBranches(Path path) {
        return null;
    }

    public boolean isAllowsBranchConstraint() {
        return false;
    }

    public SearchManager getSearchManager() {
        return null;
    }

    public ChangelogExplorer getChangelogExplorer(Path path, WaybackSpec wbSpec, Review review) {
        return null;
    }

    public FileHistoryExplorer getFileHistoryExplorer(Path path, WaybackSpec wb) {
        return null;
    }

    public CrucibleChangeSet getChangeSet(String csid) {
        return null;
    }

    /**
     * Patch revisions are not ordered, so both isAfter and isBefore report false for any pair of
     * keys.
     */
    public boolean isAfter(RevInfoKey revInfoKey, RevInfoKey revInfoKey2) {
        return false;
    }

    public boolean isBefore(RevInfoKey revInfoKey, RevInfoKey revInfoKey2) {
        return false;
    }

    public boolean isFile(Path path) {
        return false;
    }

    public boolean isDir(Path path) {
        return false;
    }

    public RepositoryExplorer getRepositoryExplorer(Path lpath, WaybackSpec wbSpec,
                                                    CookiePreferences userPreferences) {

        return null;
    }

    public boolean isChangesetCapable() {
        return false;
    }

    public boolean isSearchCapable() {
        return false;
    }

    public boolean isStorable() {
        return false;
    }

    public FileRevisionInfo getFileRevisionInfo(String path, String revision)
            throws FileRevisionException {

        // The lookup uses this source's name together with the given path and revision; no match
        // raises FileRevisionException.
        CrucibleRevision cruRev =
                FileRevisionManager.findRevision(getName(), path, revision);
        if (cruRev == null) {
            throw new FileRevisionException("Patch revision not found: " + path + " " + revision);
        } else {
            return getFileRevisionInfo(cruRev);
        }
    }

    private FileRevisionInfo getFileRevisionInfo(CrucibleRevision cruRev) throws FileRevisionException {
        try {
            Patch p = PatchManager.findPatch(cruRev);
            DiffRevisionsInfo dri = p.getDiffRevisionInfo(cruRev);
            // The suffix decides the side: a revision such as "2:F" is the from side, and "2:T" is
            // the to side.
            boolean from = cruRev.getRevision().endsWith("F");
            Pair<Integer, Integer> lines = getLinesAddedRemoved(cruRev);
            return makeFileRevisionInfo(p, dri, from, lines.getFirst(), lines.getSecond());
        } catch (IOException e) {
            throw new FileRevisionException(e);
        }
    }

    public static FileRevisionInfo makeFileRevisionInfo(Patch p,
                                                        DiffRevisionsInfo dri,
                                                        boolean from,
                                                        Integer linesAdded,
                                                        Integer linesRemoved) {
        // Only a to-side revision with a known from revision gets a diff base. For example, with
        // from name "5", the key is (path, "5"). From-side revisions and added files get null.
        RevInfoKey diffRevision = (!from && dri.getFromRevisionName() != null) ?
                new RevInfoKey(dri.getPath(), dri.getFromRevisionName()) : null;

        // For index 2 on the to side the identifier is "2:T". The author, date and description
        // come from the upload item, and the deleted, added, changed, moved and copied flags are
        // forced to false on the from side.
        return new FileRevisionInfo(null, diffRevision, dri.getIndex() + (from ? ":F" : ":T"),
                from ? dri.getFromRevisionName() : dri.getToRevisionName(),
                p.getUploadItem().getUser().getUserName(),
                dri.getPath().getPath(),
                p.getUploadItem().getCreateDate(),
                p.getUploadItem().getDescription(),
                !from && dri.isDeleted(),
                false,
                false,
                true,
                !from && dri.isAdded(),
                !from && dri.isChanged(),
                !from && dri.isMoved(),
                !from && dri.isCopied(),
                linesAdded,
                linesRemoved);
    }

    /**
     * PatchException is wrapped, so callers only deal with FileRevisionException.
     */
    public Pair<Integer, Integer> getLinesAddedRemoved(CrucibleRevision cruRev) throws FileRevisionException {
        try {
            PatchDiff diff = getDiff(cruRev);
            return diff.getLinesAddedRemoved();
        } catch (PatchException e) {
            throw new FileRevisionException(e);
        }
    }

    public RevInfoKey getDiffRevInfoKey(RevInfoKey revInfoKey) throws FileRevisionException {
        return null;
    }

    public ReviewCreationHelper createReviewCreationHelper(Review review) {
        return null;
    }

    /**
     * Charset.forName throws an unchecked exception if the stored name is unsupported or illegal.
     */
    public Charset getTextEncoding(CrucibleRevision fr) throws SourceException {
        // encoding was set at upload time for a patch
        return Charset.forName(fr.getUploadItem().getCharset());
    }

    public String getDisplayName() {
        return getName();
    }
}
