/*
 * Builds the change information of one revision from the Subversion client. processMessage goes
 * through the revision's changed paths, makes a ChangeInfo for each path it keeps through
 * createChangeInfo, and collects these in a MessageInfo. createChangeInfo reads properties at the
 * revision and the one before through getProperties, and exports the file versions into temp files
 * from the diff text cache through export. It then diffs them line by line and streams the removed
 * and added lines to the cache between startFileRevision and finishFileRevision. requestStop sets
 * a flag that is checked before each changed path, and any client or IO failure ends the whole
 * revision with an SvnDiffException.
 */
package com.evbevex.fisheye.svn.diff;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.diff.Diff;
import com.evbevex.fisheye.diff.Hunk;
import com.evbevex.fisheye.diff.HunkList;
import com.evbevex.fisheye.diff.LineComparator;
import com.evbevex.fisheye.diff.TextFileDiffSequences;
import com.evbevex.fisheye.io.IOHelper;
import com.evbevex.fisheye.io.IndexedLineReader;
import com.evbevex.fisheye.io.StreamIndexedLineReader;
import com.evbevex.fisheye.rep.DiffTextCache;
import com.evbevex.fisheye.rep.RepositoryClientException;
import com.evbevex.fisheye.rep.RepositoryStatus;
import com.evbevex.fisheye.svn.SvnRepositoryInfo;
import com.evbevex.fisheye.svn.SvnThrottledClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.tigris.subversion.javahl.ChangePath;
import org.tigris.subversion.javahl.DirEntry;
import org.tigris.subversion.javahl.Info2;
import org.tigris.subversion.javahl.LogMessage;
import org.tigris.subversion.javahl.NodeKind;
import org.tigris.subversion.javahl.PropertyData;
import org.tigris.subversion.javahl.Revision;

/**
 * Works out what each path of a revision changed: its line diff against the revision before
 * (modifications) or its whole content (additions and replacements), and its property changes.
 * The added and removed lines go to the diff text cache.
 */
public class DiffProcessor {
    private final SvnRepositoryInfo repInfo;
    private final SvnThrottledClient client;
    private final RepositoryStatus status;
    private final DiffTextCache diffTextCache;
    /**
     * Set by requestStop, which may run on another thread, and read before each changed path;
     * volatile so that loop sees the change.
     */
    private volatile boolean stopRequested = false;

    /**
     * Stands in as the old side of an addition, so the diff of an added file has every line as a
     * single added run.
     */
    private static final IndexedLineReader NO_LINES = new IndexedLineReader() {
        public CharSequence getCharSequence() {
            return "";
        }
    };

    public DiffProcessor(SvnRepositoryInfo repInfo, SvnThrottledClient client, RepositoryStatus status, DiffTextCache diffTextCache) {
        this.repInfo = repInfo;
        this.client = client;
        this.status = status;
        this.diffTextCache = diffTextCache;
    }

    /**
     * Collects a ChangeInfo for each kept changed path of the message; a message with no changed
     * paths gives an empty MessageInfo.
     */
    public MessageInfo processMessage(LogMessage message) throws SvnDiffException {
        long rev = message.getRevisionNumber();
        MessageInfo messageInfo = new MessageInfo(repInfo, message);
        ChangePath[] changePaths = message.getChangedPaths();
        if (changePaths == null) {
            return messageInfo;
        }
        try {
            for (ChangePath changePath : changePaths) {
                // The stop is only noticed between paths, and the revision then fails as a whole
                // instead of returning part of its changes.
                if (stopRequested) {
                    throw new SvnDiffException("Stopped getting diffs for revision " + rev);
                }
                Path path = repInfo.getLocalPath(changePath.getPath(), rev);
                // Deleted paths and paths that map outside the repository get no ChangeInfo.
                if (changePath.getAction() == 'D' || !repInfo.isPathInRepo(path)) {
                    continue;
                }
                status.setMessage("Fetching diffs for " + path + "@" + rev);
                int kind = changePath.getNodeKind();
                // When the log gives no usable node kind, the node is looked up at this revision,
                // and an empty answer is taken as a file.
                if (kind != NodeKind.file && kind != NodeKind.dir) {
                    Revision.Number r = new Revision.Number(rev);
                    Info2[] info = client.info2(repInfo.getPathURL(path, rev), r, r, false);
                    kind = info.length > 0 ? info[0].getKind() : NodeKind.file;
                }
                messageInfo.addChangeInfo(createChangeInfo(path, kind, changePath.getAction() == 'M', rev));
                // A tree copied from outside the repository has no history here, so all of it is
                // added with its content.
                String srcPath = changePath.getCopySrcPath();
                if (kind == NodeKind.dir && srcPath != null
                        && !repInfo.isPathInRepo(repInfo.getLocalPath(srcPath, changePath.getCopySrcRevision()))) {
                    Revision.Number r = new Revision.Number(rev);
                    for (DirEntry entry : client.list(repInfo.getPathURL(path, rev), r, r, true)) {
                        // Entries with an empty relative path are skipped; the directory itself
                        // was already added above.
                        if (entry.getPath().length() > 0) {
                            Path subPath = new Path(path, entry.getPath());
                            messageInfo.addChangeInfo(createChangeInfo(subPath, entry.getNodeKind(), false, rev));
                        }
                    }
                }
            }
        } catch (RepositoryClientException e) {
            // Client failures and IO failures are both wrapped with the revision number, keeping
            // the cause.
            throw new SvnDiffException("Unable to get the diffs of revision " + rev + ": " + e.getMessage(), e);
        } catch (IOException e) {
            throw new SvnDiffException("Unable to get the diffs of revision " + rev + ": " + e.getMessage(), e);
        }
        return messageInfo;
    }

    /**
     * A modification is diffed against the path one revision before; when the path was not there
     * (it came with a copy in this revision) it is taken as added.
     */
    private ChangeInfo createChangeInfo(Path path, int kind, boolean modify, long rev) throws RepositoryClientException, IOException {
        // New properties are always read; a failure here fails the whole change, unlike the old
        // ones below.
        Map<String, String> properties = getProperties(path, rev);
        Map<String, String> oldProperties = new HashMap<String, String>();
        if (modify) {
            try {
                oldProperties = getProperties(path, rev - 1);
            } catch (RepositoryClientException e) {
                // The path did not exist one revision earlier, so the change is handled as an
                // addition with no old properties or old content.
                modify = false;
            }
        }
        ChangeInfo info = new ChangeInfo(path);
        for (Map.Entry<String, String> property : properties.entrySet()) {
            // A property counts as updated when it is new or its value differs, for example
            // "svn:eol-style" going from "LF" to "native".
            if (!property.getValue().equals(oldProperties.get(property.getKey()))) {
                info.updateProperty(property.getKey(), property.getValue());
            }
        }
        // Properties present before and gone now are recorded as removed.
        for (String name : oldProperties.keySet()) {
            if (!properties.containsKey(name)) {
                info.removeProperty(name);
            }
        }
        info.setFileDiff(kind != NodeKind.dir);
        info.setDiffGenerated(modify);
        String mimeType = properties.get("svn:mime-type");
        // Directories and files whose svn:mime-type is set to something not starting with "text/"
        // keep only property changes; a file with no mime type is diffed as text.
        if (kind == NodeKind.dir || (mimeType != null && !mimeType.startsWith("text/"))) {
            return info;
        }
        // Temp files come from the diff text cache and are deleted in the finally block below,
        // whether the diff succeeds or fails.
        File newFile = diffTextCache.getNewTempFile();
        File oldFile = null;
        try {
            export(path, rev, newFile);
            IndexedLineReader oldLines = NO_LINES;
            if (modify) {
                oldFile = diffTextCache.getNewTempFile();
                export(path, rev - 1, oldFile);
                oldLines = new StreamIndexedLineReader(oldFile);
            }
            IndexedLineReader newLines = new StreamIndexedLineReader(newFile);
            // The three false flags passed to LineComparator leave the line comparison at its
            // strictest.
            HunkList hunks = Diff.diff(new TextFileDiffSequences(oldLines, newLines, new LineComparator(false, false, false)));
            // Every line written between this call and finishFileRevision belongs to this
            // ChangeInfo, so finishFileRevision runs even if reading a line fails.
            diffTextCache.startFileRevision(false, info);
            try {
                for (Hunk hunk : hunks) {
                    // The line reader indexes from zero while stored hunks start at one; a hunk at
                    // old index 0 and new index 0 is recorded as (1, 1).
                    info.addHunk(new Hunk(hunk.getFrom() + 1, hunk.getTo() + 1, hunk.getFromCount(), hunk.getToCount()));
                    info.incRemoved(hunk.getFromCount());
                    info.incAdded(hunk.getToCount());
                    for (int i = 0; i < hunk.getFromCount(); i++) {
                        // Removed lines are read from the old file and added lines from the new
                        // one, using the zero-based hunk indexes.
                        diffTextCache.removeLine(oldLines.getLine(hunk.getFrom() + i));
                    }
                    for (int i = 0; i < hunk.getToCount(); i++) {
                        diffTextCache.addLine(newLines.getLine(hunk.getTo() + i));
                    }
                }
            } finally {
                diffTextCache.finishFileRevision();
            }
        } finally {
            newFile.delete();
            if (oldFile != null) {
                oldFile.delete();
            }
        }
        return info;
    }

    /**
     * Properties with a null value are left out, so they count as absent when old and new are
     * compared.
     */
    private Map<String, String> getProperties(Path path, long rev) throws RepositoryClientException {
        Revision.Number r = new Revision.Number(rev);
        Map<String, String> properties = new HashMap<String, String>();
        for (PropertyData property : client.properties(repInfo.getPathURL(path, rev), r, r)) {
            if (property.getValue() != null) {
                properties.put(property.getName(), property.getValue());
            }
        }
        return properties;
    }

    /**
     * Writes the file content at rev into file, closing the stream even when streaming fails.
     */
    private void export(Path path, long rev, File file) throws RepositoryClientException, IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            client.streamFileContent(repInfo.getPathURL(path, rev), new Revision.Number(rev), out);
        } finally {
            IOHelper.close(out);
        }
    }

    /**
     * Besides the flag, cancels the client so that a request already running can end early.
     */
    public void requestStop() {
        stopRequested = true;
        client.cancel();
    }
}
