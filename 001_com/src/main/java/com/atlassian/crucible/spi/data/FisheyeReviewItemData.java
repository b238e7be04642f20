/*
 * Concrete review item that names a repository and a from and to pair of path and revision; the
 * permanent id is held by ReviewItemData.
 */
package com.atlassian.crucible.spi.data;

import com.atlassian.crucible.spi.PermId;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class FisheyeReviewItemData extends ReviewItemData {
    private String repositoryName;
    private String fromPath;
    private String fromRevision;
    private String toPath;
    private String toRevision;

    public FisheyeReviewItemData() {
    }

    /**
     * Passes permId up to ReviewItemData and stores the five strings as given; none of them is
     * checked, so any may be null.
     */
    public FisheyeReviewItemData(PermId<ReviewItemData> permId, String repositoryName, String fromPath, String fromRevision, String toPath, String toRevision) {
        super(permId);
        this.repositoryName = repositoryName;
        this.fromPath = fromPath;
        this.fromRevision = fromRevision;
        this.toPath = toPath;
        this.toRevision = toRevision;
    }

    public String getRepositoryName() {
        return repositoryName;
    }

    public String getFromPath() {
        return fromPath;
    }

    public String getFromRevision() {
        return fromRevision;
    }

    public String getToPath() {
        return toPath;
    }

    public String getToRevision() {
        return toRevision;
    }
}
