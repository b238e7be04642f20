package com.evbevex.crucible.model;

import com.evbevex.crucible.upload.UploadItem;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.rep.RevInfoKey;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class CrucibleRevision {

    private Integer id;

    private String source; // a fisheye repository
    private String path;
    private String revisionDisplayName;
    private String revision;

    private Date commitDate;
    private String authorName;
    private String fileType;
    private Boolean deletion = false;

    private Map<String, String> details = new HashMap<String, String>();
    private Date createDate;

    private UploadItem uploadItem = null;

    /**
     * Stamps the creation time as now. The other constructor takes it from the caller.
     */
    public CrucibleRevision() {
        setCreateDate(new Date());
    }

    public CrucibleRevision(String source, String path, String revision, String revisionDisplayName, Date createDate) {
        setSourceName(source);
        setPath(path);
        setRevisionDisplayName(revisionDisplayName);
        setRevision(revision);
        setCreateDate(createDate);
    }

    /**
     * The key uses the path and the version-control revision, not the display name.
     */
    public RevInfoKey getRevInfoKey() {
        return new RevInfoKey(getFePath(), getRevision());
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    /**
     * normally the version number for version control systems but can be anything
     *
     * @return displayed revision
     */
    public String getRevisionDisplayName() {
        return revisionDisplayName;
    }

    public void setRevisionDisplayName(String revision) {
        this.revisionDisplayName = revision;
    }

    /**
     * revision used by the version control system for retrieving files/diffs
     *
     * @return revision text
     */
    public String getRevision() {
        return revision;
    }

    public void setRevision(String revision) {
        this.revision = revision;
    }

    /**
     * This returns the source name, a repository name in FishEye
     *
     * @return source name
     */
    public String getSourceName() {
        return source;
    }

    public void setSourceName(String source) {
        this.source = source;
    }

    /**
     * A revision can be an uploaded file in which case this class is used as a holder of data
     *
     * @return true if it has an upload item
     */
    public boolean isStored() {
        return uploadItem != null;
    }

    /**
     * @return full path to file
     */
    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * @return full path as FishEye's Path object
     */
    public Path getFePath() {
        // Builds a new Path from the string on each call.
        return new Path(path);
    }

    /**
     * @return filename (this is calculated from the path)
     */
    public String getFileName() {
        return getFePath().getName();
    }

    public Date getCommitDate() {
        return commitDate;
    }

    public void setCommitDate(Date commitDate) {
        this.commitDate = commitDate;
    }

    public String getAuthorName() {
        return authorName;
    }

    public void setAuthorName(String authorName) {
        this.authorName = authorName;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    /**
     * @return true if the file has been deleted in this commit
     */
    public Boolean isDeletion() {
        return deletion;
    }

    public void setDeletion(Boolean deletion) {
        this.deletion = deletion;
    }


    public Map<String, String> getDetails() {
        return details;
    }

    public String getDetail(String detail) {
        return getDetails().get(detail);
    }

    /**
     * A missing key gives false. Otherwise Boolean.valueOf applies, so "TRUE" also counts as true.
     */
    public boolean isDetailSetTrue(String detail) {
        String value = getDetails().get(detail);
        return value == null ? false : Boolean.valueOf(value);
    }

    public void setDetails(Map<String, String> details) {
        this.details = details;
    }

    public UploadItem getUploadItem() {
        return uploadItem;
    }

    public void setUploadItem(UploadItem uploadItem) {
        this.uploadItem = uploadItem;
    }

    /**
     * Only compares ids for equality.
     *
     * @param o object to check equality against
     * @return true if they are equal
     */
    public boolean equals(Object o) {
        // With a null id, an instance equals only itself. Two unsaved revisions with the same path
        // and revision are not equal.
        if (this == o) {
            return true;
        }
        if (id == null) {
            return false;
        }
        if (o == null || !(o instanceof CrucibleRevision)) {
            return false;
        }
        Integer oid = ((CrucibleRevision) o).getId();
        return oid != null && id.equals(oid);
    }

    /**
     * Throws while id is null, so an unsaved revision must not be placed in a HashSet or used as a
     * HashMap key.
     */
    public int hashCode() {
        if (id == null) {
            throw new IllegalStateException("Called hashCode with null id");
        }
        return id.hashCode();
    }

    public String toString() {
        return getPath() + " : " + getRevision() + "(" + super.toString() + ")";
    }

    /**
     * Unlike isDetailSetTrue, this needs exactly "true"; "TRUE" gives false.
     */
    public boolean isBinary() {
        return "true".equals(getDetail("binary"));
    }
}
