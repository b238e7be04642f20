package com.evbevex.fisheye.svn.db;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.rep.impl.CommonFileRevision;

import java.util.HashMap;
import java.util.Map;

import org.tigris.subversion.javahl.PropertyData;

/**
 * A revision of a path in a Subversion repository: its revision string is the svn revision number;
 * it also carries the path's svn properties at that revision.
 */
public class SvnRevInfo extends CommonFileRevision {
    private long svnRevision;
    private Map<String, String> properties = new HashMap<String, String>();
    private Path logicalPath;

    public SvnRevInfo(String repositoryName) {
        super(repositoryName);
    }

    public long getSvnRevision() {
        return svnRevision;
    }

    public void setSVNRevision(long svnRevision) {
        this.svnRevision = svnRevision;
        setRevision(Long.toString(svnRevision));
    }

    public void setLogicalPath(Path logicalPath) {
        this.logicalPath = logicalPath;
    }

    public boolean isFile() {
        return getFileType() == TYPE_FILE;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    /**
     * Also marks the revision binary when its svn:mime-type is set to a non-text type, as svn
     * itself does.
     */
    public void setProperties(Map<String, String> properties) {
        this.properties = properties == null ? new HashMap<String, String>() : properties;
        String mimeType = this.properties.get("svn:mime-type");
        setBinary(mimeType != null && !mimeType.startsWith("text/"));
    }

    public void setProperties(PropertyData[] properties) {
        Map<String, String> map = new HashMap<String, String>();
        if (properties != null) {
            for (PropertyData property : properties) {
                if (property.getValue() != null) {
                    map.put(property.getName(), property.getValue());
                }
            }
        }
        setProperties(map);
    }
}
