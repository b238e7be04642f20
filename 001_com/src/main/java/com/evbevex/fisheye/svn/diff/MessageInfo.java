package com.evbevex.fisheye.svn.diff;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.RepositoryClientException;
import com.evbevex.fisheye.svn.SvnRepositoryInfo;
import com.evbevex.fisheye.svn.SvnThrottledClient;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.tigris.subversion.javahl.ChangePath;
import org.tigris.subversion.javahl.Info2;
import org.tigris.subversion.javahl.LogMessage;
import org.tigris.subversion.javahl.PropertyData;
import org.tigris.subversion.javahl.Revision;

/**
 * The diff information of one revision: a ChangeInfo for each physical path its diff touches,
 * and the revision's properties.
 */
public class MessageInfo {
    private final SvnRepositoryInfo repositoryInfo;
    private final LogMessage message;
    private final Map<Path, ChangeInfo> changeInfos = new LinkedHashMap<Path, ChangeInfo>();
    private PropertyData[] revProps;

    public MessageInfo(SvnRepositoryInfo repositoryInfo, LogMessage message) {
        this.repositoryInfo = repositoryInfo;
        this.message = message;
    }

    public LogMessage getMessage() {
        return message;
    }

    public long getRevision() {
        return message.getRevisionNumber();
    }

    public void addChangeInfo(ChangeInfo changeInfo) {
        changeInfos.put(changeInfo.getPath(), changeInfo);
    }

    public ChangeInfo getChangeInfo(Path physicalPath) {
        return changeInfos.get(physicalPath);
    }

    public Collection<ChangeInfo> getChangeInfos() {
        return changeInfos.values();
    }

    /**
     * The physical path of a changed path of this revision.
     */
    public Path getLocalPath(ChangePath changePath) {
        return repositoryInfo.getLocalPath(changePath.getPath(), getRevision());
    }

    /**
     * The paths strictly below path that the diff touches.
     */
    public List<Path> getSubPaths(Path path) {
        List<Path> result = new ArrayList<Path>();
        for (Path p : changeInfos.keySet()) {
            if (!p.equals(path) && path.isAncestor(p)) {
                result.add(p);
            }
        }
        return result;
    }

    /**
     * The node info of the path at the given revision, null when the path did not exist then.
     */
    public Info2 getInfo(SvnThrottledClient client, Path physicalPath, long revision) throws RepositoryClientException {
        Revision rev = new Revision.Number(revision);
        String url = repositoryInfo.getPathURL(physicalPath, revision);
        try {
            Info2[] info = client.info2(url, rev, rev, false);
            return info.length == 0 ? null : info[0];
        } catch (RepositoryClientException e) {
            Logs.APP_LOG.debug("No node at " + url + "@" + revision, e);
            return null;
        }
    }

    public PropertyData[] getRevProps() {
        return revProps;
    }

    public void setRevProps(PropertyData[] revProps) {
        this.revProps = revProps;
    }
}
