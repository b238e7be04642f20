/*
 * Describes one uploaded file by its owner, description, original name, content type and charset.
 * The bytes themselves are reached through getItemFile, which asks UploadManager for the file of
 * this item. getContents reads lines from a copy of that file rather than from the file itself.
 * Two items are equal only when both carry the same non-null id.
 */
package com.evbevex.crucible.upload;

import com.evbevex.crucible.model.CrucibleUser;

import com.evbevex.fisheye.io.IndexedLineReader;
import com.evbevex.fisheye.io.StreamIndexedLineReader;
import com.evbevex.fisheye.io.IOHelper;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * An uploaded file: the row describes it, the bytes live in the file UploadManager derives from
 * the id.
 */
public class UploadItem {
    private Integer id;
    private CrucibleUser user;
    private String description;
    private String originalName;
    private String originalContentType;
    private String charset;
    /**
     * Set when the object is constructed; setCreateDate can replace it afterwards.
     */
    private Date createDate = new Date();

    /**
     * Leaves every field except createDate null.
     */
    public UploadItem() {
    }

    public UploadItem(CrucibleUser user, String description) {
        this.user = user;
        this.description = description;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public CrucibleUser getUser() {
        return user;
    }

    public void setUser(CrucibleUser user) {
        this.user = user;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getOriginalName() {
        return originalName;
    }

    public void setOriginalName(String originalName) {
        this.originalName = originalName;
    }

    public String getOriginalContentType() {
        return originalContentType;
    }

    public void setOriginalContentType(String originalContentType) {
        this.originalContentType = originalContentType;
    }

    public String getCharset() {
        return charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public File getItemFile() {
        return UploadManager.getItemFile(this);
    }

    /**
     * @return the item's lines, read from a copy of the item in tempFile
     */
    public IndexedLineReader getContents(File tempFile) throws IOException {
        // The item file is copied to the caller's tempFile first, and the reader is built on the
        // copy, so reading never works on the item file directly.
        IOHelper.copy(getItemFile(), tempFile);
        // A null charset falls back to UTF-8 when decoding the lines.
        return new StreamIndexedLineReader(tempFile, charset == null ? "UTF-8" : charset);
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        // An item without an id equals only itself, even when another unsaved item has identical
        // fields.
        if (id == null || !(o instanceof UploadItem)) return false;
        return id.equals(((UploadItem) o).getId());
    }

    public int hashCode() {
        // Kept in line with equals: every null id hashes to 0, and otherwise the id's int value is
        // the hash, e.g. id 42 gives 42.
        return id == null ? 0 : id;
    }
}
