/*
 * Adapts a repository plugin to the Source contract the rest of the application calls. The plugin
 * is looked up by name through the module manager on every use. Many capabilities, such as search,
 * author and branch constraints, revision ordering and changesets by id, return fixed false, null
 * or empty values. The working ones need the plugin to be loaded and available to the stored
 * principal, and may also need it to implement a browser interface. File content is streamed into
 * a file and read back. Revision details come back as a map with an "annotatable" flag added, and
 * file histories become a history explorer keyed by one empty branch name.
 */
package com.atlassian.fisheye.scm;

import com.atlassian.crucible.scm.ChangelogBrowser;
import com.atlassian.crucible.scm.DirectoryBrowser;
import com.atlassian.crucible.scm.FileHistory;
import com.atlassian.crucible.scm.HasChangelogBrowser;
import com.atlassian.crucible.scm.HasDirectoryBrowser;
import com.atlassian.crucible.scm.RevisionData;
import com.atlassian.crucible.scm.RevisionKey;
import com.atlassian.crucible.scm.SCMRepository;
import com.evbevex.crucible.explorers.ChangelogExplorer;
import com.evbevex.crucible.explorers.CrucibleChangeSet;
import com.evbevex.crucible.explorers.FileHistoryExplorer;
import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.model.FileRevisionException;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.revision.FileRevisionInfo;
import com.evbevex.crucible.revision.managers.ContentManager;
import com.evbevex.crucible.revision.source.Source;
import com.evbevex.crucible.revision.source.SourceException;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.io.IndexedLineReader;
import com.evbevex.fisheye.io.StreamIndexedLineReader;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.Blame;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.search.SearchManager;
import com.evbevex.fisheye.syntax.Linker;
import com.evbevex.fisheye.web.CookiePreferences;
import com.evbevex.fisheye.web.WaybackSpec;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Fisheye Source implementation for SCM plugin system.
 *
 */
public class SCMSource extends Source {
    /**
     * Identity passed to every plugin call: the availability check, listings, content streaming,
     * revision data and diff keys.
     */
    private final Principal principal;
    private final SCMModuleManager scmModuleManager;

    public SCMSource(final SCMRepository repository, final Principal principal, final ContentManager contentManager, final SCMModuleManager scmModuleManager) {
        this.scmModuleManager = scmModuleManager;
        // Only the repository's name is kept, in the inherited sourceName field; getRepository
        // finds the plugin again through that name.
        this.sourceName = repository.getName();
        this.principal = principal;
        this.contentManager = contentManager;
    }

    public Principal getPrincipal() {
        return principal;
    }

    @Override
    public String getReason() {
        // A null repository means no plugin is loaded under this name; otherwise the plugin's own
        // state text is reported.
        return getRepository() == null ? "Repository plugin for repository " + sourceName + " not loaded." : getRepository().getStateDescription();
    }

    @Override
    public String getChangeSetId(final CrucibleRevision crucibleRevision) {
        return null;
    }

    @Override
    public boolean isAvailable() {
        // Needs both a loaded plugin and the plugin accepting the principal; most of the working
        // methods below check this first.
        return getRepository() != null && getRepository().isAvailable(principal);
    }

    @Override
    public boolean isAuthorized() {
        return true;
    }

    @Override
    public boolean isAnySuccessorRevisions(final CrucibleRevision fr) {
        return false;
    }

    @Override
    public String getLatestRevIdent(final CrucibleRevision fr) {
        return null;
    }

    @Override
    public List<String> findAuthors(final Path path) {
        return Collections.emptyList();
    }

    @Override
    public boolean isAllowsAuthorConstraint() {
        return false;
    }

    @Override
    public List<String> findBranches(final Path path) {
        return Collections.emptyList();
    }

    @Override
    public boolean isAllowsBranchConstraint() {
        return false;
    }

    @Override
    public SearchManager getSearchManager() {
        return null;
    }

    @Override
    public ChangelogExplorer getChangelogExplorer(final Path path, final WaybackSpec wbSpec, final Review review) {
        // Returns null when the repository is unavailable and also when it has no changelog
        // browser; the cast below depends on the instanceof test inside isChangesetCapable.
        if (isAvailable()) {
            if (isChangesetCapable()) {
                final ChangelogBrowser changelogProvider = ((HasChangelogBrowser) getRepository()).getChangelogBrowser();
                return new SCMChangelogExplorer(this, path, wbSpec, review, changelogProvider);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    @Override
    public FileHistoryExplorer getFileHistoryExplorer(final Path path, final WaybackSpec wb) {
        // Unlike getChangelogExplorer, an unavailable or non-browsable repository raises an
        // unchecked exception here instead of returning null, so callers need to check
        // isDirectoryBrowseCapable first.
        if (isAvailable()) {
            if (isDirectoryBrowseCapable()) {
                final DirectoryBrowser b = ((HasDirectoryBrowser) getRepository()).getDirectoryBrowser();
                final FileHistory fh = b.getFileHistory(principal, path.getPath());
                return makeFileHistoryExplorer(fh);
            } else {
                throw new RuntimeException("getFileHistoryExplorer called on non directory capable repository:" + toString());
            }
        } else {
            throw new RuntimeException("getFileHistoryExplorer called on unavailable repository.");
        }
    }

    @Override
    public boolean isDirectoryBrowseCapable() {
        return isAvailable() && getRepository() instanceof HasDirectoryBrowser;
    }

    @Override
    public CrucibleChangeSet getChangeSet(final String csid) {
        return null;
    }

    @Override
    public boolean isAfter(final RevInfoKey thisRevisionIdent, final RevInfoKey thatRevisionIdent) {
        return false;
    }

    @Override
    public boolean isBefore(final RevInfoKey thisRevisionIdent, final RevInfoKey thatRevisionIdent) {
        return false;
    }

    @Override
    public boolean isFile(final Path path) {
        return false;
    }

    @Override
    public boolean isDir(final Path path) {
        return false;
    }

    @Override
    public RepositoryExplorer getRepositoryExplorer(final Path path, final WaybackSpec wbSpec, final CookiePreferences userPreferences) {
        // Same test as isDirectoryBrowseCapable; each call builds a fresh explorer, so its cached
        // directory tree lasts only as long as that explorer.
        if (isAvailable() && getRepository() instanceof HasDirectoryBrowser) {
            return new com.atlassian.fisheye.scm.SCMRepositoryExplorer(this, path, userPreferences, (HasDirectoryBrowser) getRepository());
        } else {
            return null;
        }
    }

    @Override
    public boolean isChangesetCapable() {
        return isAvailable() && getRepository() instanceof HasChangelogBrowser;
    }

    @Override
    public boolean isSearchCapable() {
        return false;
    }

    @Override
    public Blame getBlame(final CrucibleRevision cruRev, final int lineCount) throws Exception {
        // Blame is not taken from the plugin; the content manager builds its default blame for
        // lineCount lines.
        return contentManager.makeDefaultBlame(lineCount, cruRev);
    }

    @Override
    public IndexedLineReader getFileContents(final CrucibleRevision fileRevision, final File tmpFile, final String kopts) throws Exception {
        // The revision is first written into tmpFile, replacing its content, and then read back
        // from disk; if copyFile fails, its exception propagates and no reader is built.
        copyFile( fileRevision, tmpFile );
        return new StreamIndexedLineReader( tmpFile );
    }

    @Override
    public void copyFile(final CrucibleRevision revision, final File file) throws Exception {
        if (isAvailable()) {
            OutputStream os = null;

            try {
                // Commons IO creates missing parent directories and throws IOException if the
                // target is a directory or cannot be written.
                os = FileUtils.openOutputStream(file);
                getRepository().streamContents(principal, new RevisionKey(revision.getPath(), revision.getRevision()), os);
            } catch (IOException ioe) {
                // Only IOException is wrapped; other exceptions from streamContents propagate
                // unchanged.
                throw new FileRevisionException(ioe);
            } finally {
                // Runs on every path; closeQuietly ignores a null stream, which covers a failure
                // while opening it.
                IOUtils.closeQuietly(os);
            }
        } else {
            throw new FileRevisionException("copyFile called on unavailable repository.");
        }
    }

    @Override
    public Linker getLinker() {
        return AppConfig.getsConfig().getDefaultLinker();
    }

    @Override
    public boolean isStorable() {
        return true;
    }

    @Override
    public FileRevisionInfo getFileRevisionInfo(final String path, final String revision) throws FileRevisionException {
        if (isAvailable()) {
            final RevisionKey key = new RevisionKey(path, revision);
            Logs.APP_LOG.debug("getting revision data for " + path + " " + revision);
            RevisionData revisionData = getRepository().getRevisionData(principal, key);
            // A missing record is logged but does not stop the method; the result still gets its
            // details map and flag.
            if (revisionData == null) {
                Logs.APP_LOG.warn("No revision data found for " + path + " " + revision);
            }
            // Use empty details rather than null when no revision data exists
            final FileRevisionInfo fri = new FileRevisionInfo(path, revision, revision, (revisionData == null ? new HashMap() : revisionData.getDetails()));
            // The flag is stored as the string "true" or "false"; when no revision data exists it
            // is always "false".
            fri.getDetails().put("annotatable", isAnnotatable(revisionData) ? "true" : "false");
            return fri;
        } else {
            throw new FileRevisionException("getFileRevisionInfo called on unavailable repository.");
        }
    }

    /**
     * Examples: filetype "dir" gives false; filetype "file", or no filetype entry at all, gives
     * true; null data gives false.
     */
    private boolean isAnnotatable(final RevisionData revisionData) {
        if (revisionData == null) {
            return false;
        }
        return !"dir".equals(revisionData.getDetails().get("filetype"));
    }


    @Override
    public RevInfoKey getDiffRevInfoKey(final RevInfoKey revInfoKey) throws FileRevisionException {
        if (isAvailable()) {
            // Converts the key both ways, from RevInfoKey with its Path object to RevisionKey with
            // its string path and back again. A null answer from the plugin, meaning no revision
            // to diff against, is returned as null.
            final RevisionKey key = getRepository().getDiffRevisionKey(principal, new RevisionKey(revInfoKey.getPath().getPath(), revInfoKey.getRev()));
            return key == null ? null : new RevInfoKey(new Path(key.getPath()), key.getRevision());
        } else {
            throw new FileRevisionException("getDiffRevInfoKey called on unavailable repository.");
        }
    }

    @Override
    public Charset getTextEncoding(final CrucibleRevision fr) throws SourceException {
        // Every revision is decoded as UTF-8, whatever its actual content.
        return Charset.forName("UTF8");
    }

    @Override
    public String getDisplayName() {
        // When no plugin is loaded, the display name falls back to the "not loaded" message from
        // getReason.
        return getRepository() == null ? getReason() : getRepository().getDescription();
    }

    @Override
    public String toString() {
        return "SCMSource:" + getDisplayName();
    }

    private SCMRepository getRepository() {
        // Looked up on every call, so a plugin loaded or unloaded after construction is seen; the
        // result is null when no plugin is loaded under this name.
        return scmModuleManager.getRepository(sourceName);
    }

    /**
     * Builds a revision from a key plus optional details. With null details, detailMap stays null
     * and deleted is false; otherwise deleted is true only for an exact "true" entry, so "TRUE" or
     * no entry gives false.
     */
    public CrucibleRevision makeMinimalRevision(final RevisionKey rk, final RevisionData maybeDetails) {
        Map<String, String> detailMap = null;
        boolean deleted = false;

        if (maybeDetails != null) {
            detailMap = maybeDetails.getDetails();
            deleted = "true".equals(detailMap.get("deleted"));
        }

        return contentManager.makeMinimalCrucibleRevision(getName(), rk.getPath(), rk.getRevision(), deleted, detailMap);
    }

    /**
     * Builds a history explorer from a plugin history. Each revision key becomes a RevInfoKey,
     * kept in the order fh.getRevisions returns.
     */
    public SCMFileHistoryExplorer makeFileHistoryExplorer(final FileHistory fh) {
        final Map<String, List<RevInfoKey>> map = new HashMap<String, List<RevInfoKey>>();
        final List<RevInfoKey> revisions = new ArrayList<RevInfoKey>();
        for (RevisionKey rk : fh.getRevisions()) {
            if (fh.anyMaybeDetails()) {
                makeMinimalRevision(rk, fh.getMaybeDetails(rk));
            }
            final RevInfoKey rik = new RevInfoKey(rk);
            revisions.add(rik);
        }

        // All revisions go under the single empty-string key; no per-branch split is made.
        map.put("", revisions);

        return new SCMFileHistoryExplorer(map);
    }
}
