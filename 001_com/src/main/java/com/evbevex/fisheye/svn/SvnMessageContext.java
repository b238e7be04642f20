package com.evbevex.fisheye.svn;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.svn.diff.ChangeInfo;
import com.evbevex.fisheye.svn.diff.MessageInfo;
import com.evbevex.fisheye.svn.util.ChangePathUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.tigris.subversion.javahl.ChangePath;
import org.tigris.subversion.javahl.LogMessage;
import org.tigris.subversion.javahl.PropertyData;

/**
 * One revision being turned into a changeset: its log message, its changed paths (server paths,
 * walked parents first), the one being processed now, and the diff information if there is any.
 */
public class SvnMessageContext {
    private final SvnRepositoryInfo repositoryInfo;
    private final LogMessage message;
    private final MessageInfo messageInfo;
    private final ChangePath[] changePaths;
    private ChangePath currentPath;

    public SvnMessageContext(SvnRepositoryInfo repositoryInfo, LogMessage message, MessageInfo messageInfo) {
        this.repositoryInfo = repositoryInfo;
        this.message = message;
        this.messageInfo = messageInfo;
        ChangePath[] paths = message.getChangedPaths();
        changePaths = paths == null ? new ChangePath[0] : paths.clone();
        Arrays.sort(changePaths);
    }

    public long getRevision() {
        return message.getRevisionNumber();
    }

    public String getAuthor() {
        return message.getAuthor() == null ? "" : message.getAuthor();
    }

    public long getDate() {
        return message.getDate() == null ? 0 : message.getDate().getTime();
    }

    public String getMessage() {
        return message.getMessage();
    }

    public MessageInfo getMessageInfo() {
        return messageInfo;
    }

    public boolean hasMessageInfo() {
        return messageInfo != null;
    }

    public PropertyData[] getRevProps() {
        return messageInfo == null ? null : messageInfo.getRevProps();
    }

    public ChangeInfo getChangeInfo(Path physicalPath) {
        return messageInfo == null ? null : messageInfo.getChangeInfo(physicalPath);
    }

    public boolean hasChangePaths() {
        return changePaths.length > 0;
    }

    /**
     * Walks the changed paths; each one returned becomes the current path.
     */
    public Iterator getPathIterator() {
        return new Iterator() {
            private int index = 0;

            public boolean hasNext() {
                return index < changePaths.length;
            }

            public Object next() {
                currentPath = changePaths[index++];
                return currentPath;
            }

            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    public ChangePath getCurrentPath() {
        return currentPath;
    }

    public boolean isCurrentPathCopy() {
        return currentPath != null && currentPath.getCopySrcPath() != null;
    }

    private Path serverPath(Path physicalPath) {
        return new Path(repositoryInfo.getServerPath(physicalPath, getRevision()));
    }

    /**
     * The changed paths at or above the path.
     */
    public List<ChangePath> getApplicableChangePaths(Path physicalPath) {
        Path serverPath = serverPath(physicalPath);
        List<ChangePath> result = new ArrayList<ChangePath>();
        for (ChangePath changePath : changePaths) {
            if (new Path(changePath.getPath()).isAncestor(serverPath)) {
                result.add(changePath);
            }
        }
        return result;
    }

    /**
     * The changed path closest above (or at) the path, null when none covers it.
     */
    public ChangePath getMostSpecificChange(Path physicalPath) {
        return ChangePathUtil.getMostSpecific(getApplicableChangePaths(physicalPath));
    }

    public boolean isCurrentMostSpecific(Path physicalPath) {
        ChangePath mostSpecific = getMostSpecificChange(physicalPath);
        return mostSpecific != null && mostSpecific == currentPath;
    }

    /**
     * The changed paths covering the path that lie strictly below basePath.
     */
    public List<ChangePath> getMoreSpecificChange(Path physicalPath, Path basePath) {
        Path baseServerPath = serverPath(basePath);
        List<ChangePath> result = new ArrayList<ChangePath>();
        for (ChangePath changePath : getApplicableChangePaths(physicalPath)) {
            Path changed = new Path(changePath.getPath());
            if (!changed.equals(baseServerPath) && baseServerPath.isAncestor(changed)) {
                result.add(changePath);
            }
        }
        return result;
    }

    /**
     * The copy made in this revision to a directory strictly above the path, null for none.
     */
    public ChangePath getContainingCopy(Path physicalPath) {
        Path serverPath = serverPath(physicalPath);
        ChangePath best = null;
        for (ChangePath changePath : changePaths) {
            Path changed = new Path(changePath.getPath());
            if (changePath.getCopySrcPath() != null && !changed.equals(serverPath) && changed.isAncestor(serverPath)) {
                if (best == null || changePath.getPath().length() > best.getPath().length()) {
                    best = changePath;
                }
            }
        }
        return best;
    }

    /**
     * True when this revision deletes the server path or a directory above it, so a copy from
     * there is a move.
     */
    public boolean isPathMoved(String serverPath) {
        Path path = new Path(serverPath);
        for (ChangePath changePath : changePaths) {
            if (changePath.getAction() == 'D' && new Path(changePath.getPath()).isAncestor(path)) {
                return true;
            }
        }
        return false;
    }
}
