package com.evbevex.fisheye.svn;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryClientException;

import java.io.File;
import java.io.IOException;

import org.tigris.subversion.javahl.DirEntry;
import org.tigris.subversion.javahl.Info;
import org.tigris.subversion.javahl.Info2;
import org.tigris.subversion.javahl.NodeKind;
import org.tigris.subversion.javahl.Revision;

/**
 * Walks the tree of the repository as it stood at one revision, parents before children, handing
 * each node to a visitor.
 */
public class RepositoryWalker {

    public interface Visitor {
        /**
         * A node read from the repository at the walked revision. Returns false to leave the
         * node's children out.
         */
        boolean visitRemoteEntry(SvnThrottledClient client, Path localPath, long revision, Info2 info) throws RepositoryClientException, IOException, DbException;

        /**
         * A node of a checked out working copy, with the revision it last changed in. Returns
         * false to leave the node's children out.
         */
        boolean visitWorkingCopyEntry(SvnThrottledClient client, File wcFile, Info fileInfo, long revision) throws RepositoryClientException, IOException, DbException;
    }

    private final SvnRepositoryInfo repositoryInfo;
    private final SvnThrottledClient client;
    private final long revision;
    private boolean skipTags;

    public RepositoryWalker(SvnRepositoryInfo repositoryInfo, SvnThrottledClient client, long revision) {
        this.repositoryInfo = repositoryInfo;
        this.client = client;
        this.revision = revision;
    }

    public void setSkipTags(boolean skipTags) {
        this.skipTags = skipTags;
    }

    /**
     * Visits the directory and, where the visitor asks for it, everything below it. Nothing is
     * visited before revision 1.
     */
    public void walkDir(Path physicalPath, Visitor visitor) throws RepositoryClientException, IOException, DbException {
        if (revision < 1) {
            return;
        }
        Revision rev = new Revision.Number(revision);
        Info2[] info = client.info2(repositoryInfo.getPathURL(physicalPath, revision), rev, rev, false);
        if (info.length != 0) {
            walk(physicalPath, info[0], visitor);
        }
    }

    private void walk(Path physicalPath, Info2 info, Visitor visitor) throws RepositoryClientException, IOException, DbException {
        if (skipTags && repositoryInfo.getPathMatcher().isTag(physicalPath)) {
            return;
        }
        if (!visitor.visitRemoteEntry(client, physicalPath, revision, info) || info.getKind() != NodeKind.dir) {
            return;
        }
        Revision rev = new Revision.Number(revision);
        DirEntry[] entries = client.list(repositoryInfo.getPathURL(physicalPath, revision), rev, rev, false);
        for (DirEntry entry : entries) {
            if (entry.getPath().length() == 0) {
                continue;
            }
            Path childPath = new Path(physicalPath, entry.getPath());
            Info2[] childInfo = client.info2(repositoryInfo.getPathURL(childPath, revision), rev, rev, false);
            if (childInfo.length != 0) {
                walk(childPath, childInfo[0], visitor);
            }
        }
    }
}
