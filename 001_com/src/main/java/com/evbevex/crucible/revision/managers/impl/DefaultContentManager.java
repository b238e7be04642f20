/*
 * Builds and caches CrucibleRevisions from what a Source reports, and serves their contents,
 * diffs, blame and content types through that source. getCrucibleRevision looks up the stored
 * revision and, when there is none or needsUpdate finds its stamp stale, fetches a
 * FileRevisionInfo from the source and passes it to makeCrucibleRevision. That method writes the
 * info's fields and details and stamps DETAIL_VERSION last. loopBackFRI and getDiffRevKeyFromCache
 * read the same detail keys back, so the key names written in makeCrucibleRevision must stay in
 * step with them.
 */
package com.evbevex.crucible.revision.managers.impl;

import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.model.FileRevisionException;
import com.evbevex.crucible.model.FileRevisionExtraInfo;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.managers.FileRevisionManager;
import com.evbevex.crucible.revision.FileRevisionInfo;
import com.evbevex.crucible.revision.managers.ContentManager;
import com.evbevex.crucible.revision.source.Source;
import com.evbevex.crucible.revision.source.SourceFactory;
import com.evbevex.crucible.view.FRXDO;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.diff.view.DiffPrinter;
import com.evbevex.fisheye.io.IndexedLineReader;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.Blame;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.util.Disposer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

/**
 * Keeps what a source knows about a revision in the revision's details, stamped with
 * DETAIL_VERSION; a revision with an older stamp is refetched from its source when next asked for.
 */
@Component("contentManager")
public class DefaultContentManager implements ContentManager {

    /**
     * The detail under which the version stamp is kept; a revision without it counts as stale.
     */
    private static final String DETAIL_VERSION_KEY = "detailVersion";

    /**
     * Filled by Spring from the "sourceFactory" bean; the setter allows wiring it by hand.
     */
    @Resource(name = "sourceFactory")
    private SourceFactory sourceFactory;

    public void setSourceFactory(SourceFactory sourceFactory) {
        this.sourceFactory = sourceFactory;
    }

    public FRXDO makeFRXDO(FileRevisionExtraInfo fri, Principal principal, String kopts, boolean sideBySide, boolean softWrap) {
        Source source = sourceFactory.getSource(fri.getFileRevision().getSourceName(), principal);
        // The last argument tells the view whether this principal can read the source now, which
        // needs it to be both available and authorized.
        return new FRXDO(this, fri, principal, kopts, sideBySide, softWrap, sourceFactory,
                source.isAvailable() && source.isAuthorized());
    }

    public CrucibleRevision getCrucibleRevision(Source source, RevInfoKey key) {
        CrucibleRevision cruRev = FileRevisionManager.findRevision(source.getName(), key);
        // A stored revision whose stamp is current is returned as it is, without asking the
        // source.
        if (cruRev == null || needsUpdate(cruRev)) {
            try {
                cruRev = makeCrucibleRevision(source.getName(), source.getFileRevisionInfo(key.getPath().getPath(), key.getRev()));
            } catch (FileRevisionException e) {
                Logs.APP_LOG.warn("Could not get revision " + key + " from " + source.getName() + ": " + e.getMessage());
            }
        }
        return cruRev;
    }

    public CrucibleRevision getCrucibleRevision(Source source, String path, String effectiveRev) {
        return getCrucibleRevision(source, new RevInfoKey(new Path(path), effectiveRev));
    }

    public CrucibleRevision getLazyCrucibleRevisionById(int id) {
        return FileRevisionManager.getById(id);
    }

    public CrucibleRevision getLazyCrucibleRevision(Source source, String path, String effectiveRev) {
        return getLazyCrucibleRevision(source, new RevInfoKey(new Path(path), effectiveRev));
    }

    /**
     * Unlike getCrucibleRevision, this returns a stored revision even when it is stale; the source
     * is asked only when none is stored, and a null key gives null.
     */
    public CrucibleRevision getLazyCrucibleRevision(Source source, RevInfoKey key) {
        if (key == null) {
            return null;
        }
        CrucibleRevision cruRev = FileRevisionManager.findRevision(source.getName(), key);
        return cruRev != null ? cruRev : getCrucibleRevision(source, key);
    }

    public CrucibleRevision makeCrucibleRevision(String source, FileRevisionInfo info) {
        CrucibleRevision cruRev = FileRevisionManager.createRevision(source, info.getPath(), info.getRevision(),
                info.getDisplayRevision(), new Date());
        // If the returned revision already carries the current stamp, it is returned without being
        // rewritten.
        if (!needsUpdate(cruRev)) {
            return cruRev;
        }
        // A transaction is ensured before the setters and detail writes below.
        HibernateUtil.ensureTransaction();
        cruRev.setRevisionDisplayName(info.getDisplayRevision());
        cruRev.setCommitDate(info.getDate());
        cruRev.setAuthorName(info.getAuthor());
        // Stored as the enum's name; loopBackFRI compares it with FileType.DIRECTORY.name() to
        // read it back.
        cruRev.setFileType((info.isDir() ? FileType.DIRECTORY : FileType.FILE).name());
        cruRev.setDeletion(info.isDead());

        // The revision's own details map is changed in place, and entries under other names are
        // kept.
        Map<String, String> details = cruRev.getDetails();
        putDetail(details, "branch", info.getBranch());
        putDetail(details, "comment", info.getComment());
        putDetail(details, "binary", String.valueOf(info.isBinary()));
        putDetail(details, "annotatable", String.valueOf(info.isAnnotatable()));
        putDetail(details, "added", String.valueOf(info.isAdded()));
        putDetail(details, "modified", String.valueOf(info.isModified()));
        putDetail(details, "moved", String.valueOf(info.isMoved()));
        putDetail(details, "copied", String.valueOf(info.isCopied()));
        if (info.getLinesAdded() != null) {
            putDetail(details, "linesAdded", info.getLinesAdded().toString());
        }
        if (info.getLinesRemoved() != null) {
            putDetail(details, "linesRemoved", info.getLinesRemoved().toString());
        }
        if (info.getDiffRevision() != null) {
            putDetail(details, "diffPath", info.getDiffRevision().getPath().getPath());
            putDetail(details, "diffRevision", info.getDiffRevision().getRev());
        }
        // Source-specific details come after the fixed keys, so an entry with the same name, such
        // as "branch", replaces the fixed value.
        putDetails(details, info.getDetails());
        // The stamp is written last; once it matches DETAIL_VERSION, needsUpdate returns false and
        // the revision is not fetched again.
        details.put(DETAIL_VERSION_KEY, String.valueOf(DETAIL_VERSION));
        return cruRev;
    }

    public CrucibleRevision makeMinimalCrucibleRevision(String sourceName, String path, String revision,
                                                        boolean isDelete, Map<String, String> requestMap) {
        // An existing revision is returned unchanged, so isDelete and requestMap apply only to a
        // newly created one.
        CrucibleRevision cruRev = FileRevisionManager.findRevision(sourceName, path, revision);
        if (cruRev == null) {
            // The display revision is the revision itself, and this method writes no version
            // stamp, so unless requestMap supplies one, needsUpdate stays true and
            // getCrucibleRevision will fetch it again from the source.
            cruRev = FileRevisionManager.createRevision(sourceName, path, revision, revision, new Date());
            cruRev.setDeletion(isDelete);
            if (requestMap != null) {
                putDetails(cruRev.getDetails(), requestMap);
            }
        }
        return cruRev;
    }

    public IndexedLineReader getContents(Source s, Project project, CrucibleRevision fr, Disposer disposer, String kopts) throws Exception {
        if (!s.isAvailable()) {
            // An unavailable source throws the exception it holds instead of returning contents.
            throw s.getException();
        }
        File tmpFile = File.createTempFile("crucible", null);
        // The file is registered for deletion before the source fills it, so it goes away on
        // dispose even when getFileContents fails.
        disposer.deleteFileOnDispose(tmpFile);
        return s.getFileContents(fr, tmpFile, kopts);
    }

    public DiffPrinter getDiffPrinter(Source s, FileRevisionExtraInfo fri, String path, String provider, int context, boolean sideBySide, boolean softWrap) throws Exception {
        return s.getDiffPrinter(this, fri, path, provider, context, sideBySide, softWrap);
    }

    public Blame getBlame(Source s, CrucibleRevision fr, int context) throws Exception {
        return s.getBlame(fr, context);
    }

    /**
     * Credits every line to the revision itself, in chunks of at most Blame.MAX_CHUNK_LENGTH lines.
     */
    public Blame makeDefaultBlame(int length, CrucibleRevision crucibleRevision) throws IOException {
        // Falls back to the create date when no commit date was recorded.
        Date date = crucibleRevision.getCommitDate() != null ? crucibleRevision.getCommitDate() : crucibleRevision.getCreateDate();
        Blame.BlameInfo info = new Blame.BlameInfo(crucibleRevision.getAuthorName(), crucibleRevision.getFePath(),
                crucibleRevision.getRevision(), crucibleRevision.getDetail("comment"), date.getTime());
        List<Blame.BlameChunk> chunks = new ArrayList<Blame.BlameChunk>();
        // Each chunk is created at start and grown by incLength with one less than its line count;
        // with length 250 and a maximum of 100, the chunks start at 0, 100 and 200 and cover 100,
        // 100 and 50 lines, and length 0 gives no chunks.
        for (int start = 0; start < length; start += Blame.MAX_CHUNK_LENGTH) {
            Blame.BlameChunk chunk = new Blame.BlameChunk(info, start, start);
            chunk.incLength(Math.min(Blame.MAX_CHUNK_LENGTH, length - start) - 1);
            chunks.add(chunk);
        }
        return new Blame(chunks);
    }

    public InputStream getRawContents(CrucibleRevision fr, Principal viewer, Disposer closer) throws Exception {
        Source s = sourceFactory.getSource(fr.getSourceName(), viewer);
        if (!s.isAvailable()) {
            throw s.getException();
        }
        // Both the temp file and the stream are left to the closer, so the caller must dispose it
        // to close the stream and delete the file.
        File tmpFile = File.createTempFile("crucible", null);
        closer.deleteFileOnDispose(tmpFile);
        s.copyFile(fr, tmpFile);
        InputStream in = new FileInputStream(tmpFile);
        closer.closeOnDispose(in);
        return in;
    }

    /**
     * The configured mime map decides first, then the type the file was uploaded with, then the
     * revision's binary detail.
     */
    public String getContentType(CrucibleRevision fr) {
        // Lower-casing with Locale.US keeps name matching independent of the server's default
        // locale.
        String type = AppConfig.getsConfig().getRawMimeMap().getContentTypeFor(fr.getFileName().toLowerCase(Locale.US));
        if (type == null && fr.isStored()) {
            // Only a stored upload has an original content type to fall back on.
            type = fr.getUploadItem().getOriginalContentType();
        }
        if (type == null) {
            type = fr.isBinary() ? "application/octet-stream" : "text/plain";
        }
        return type;
    }

    public FileRevisionInfo loopBackFRI(CrucibleRevision fr) {
        // Rebuilds the info that makeCrucibleRevision took in, from the same detail keys; a null
        // deletion flag reads as false.
        FileRevisionInfo fri = new FileRevisionInfo(fr.getDetail("branch"), getDiffRevKeyFromCache(fr), fr.getRevision(),
                fr.getRevisionDisplayName(), fr.getAuthorName(), fr.getPath(), fr.getCommitDate(), fr.getDetail("comment"),
                Boolean.TRUE.equals(fr.isDeletion()), fr.isBinary(), FileType.DIRECTORY.name().equals(fr.getFileType()),
                fr.isDetailSetTrue("annotatable"), fr.isDetailSetTrue("added"), fr.isDetailSetTrue("modified"),
                fr.isDetailSetTrue("moved"), fr.isDetailSetTrue("copied"),
                intDetail(fr, "linesAdded"), intDetail(fr, "linesRemoved"));
        // All stored details are copied as well, including the fixed keys and the version stamp.
        fri.getDetails().putAll(fr.getDetails());
        return fri;
    }

    public RevInfoKey getDiffRevKeyFromCache(CrucibleRevision fr) {
        String diffPath = fr.getDetail("diffPath");
        String diffRevision = fr.getDetail("diffRevision");
        // Both details must be present; if either is missing the result is null, as for revisions
        // made without a diff revision.
        return diffPath == null || diffRevision == null ? null : new RevInfoKey(new Path(diffPath), diffRevision);
    }

    public boolean needsUpdate(CrucibleRevision fr) {
        // A missing stamp never equals the current one, so such a revision always needs an update.
        return !String.valueOf(DETAIL_VERSION).equals(fr.getDetail(DETAIL_VERSION_KEY));
    }

    private static Integer intDetail(CrucibleRevision fr, String name) {
        String value = fr.getDetail(name);
        // A non-numeric value makes Integer.valueOf throw NumberFormatException.
        return value == null ? null : Integer.valueOf(value);
    }

    /**
     * The details table keeps no null values, so those are left out.
     */
    private static void putDetail(Map<String, String> details, String name, String value) {
        if (value != null) {
            details.put(name, value);
        }
    }

    /**
     * Each entry goes through putDetail, so null values in the given map are dropped.
     */
    private static void putDetails(Map<String, String> details, Map<String, String> values) {
        for (Map.Entry<String, String> e : values.entrySet()) {
            putDetail(details, e.getKey(), e.getValue());
        }
    }
}
