/*
 * Adapts a Commons FileUpload item to FileData. Content type and name come from the item, while
 * the charset and description are fixed by the caller. The constructor opens the item's input
 * stream once, and getInputStream returns that same stream on every call. close releases the
 * stream and deletes the item's stored data, so the content should not be read after close.
 */
package com.atlassian.crucible.spi.rpc;

import com.atlassian.crucible.spi.services.FileData;
import com.evbevex.fisheye.io.IOHelper;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.fileupload.FileItem;

/**
 * An implementation of the FileData interface for FileItem
 */
public class FileDataImpl implements FileData
{
    private final FileItem item;
    private final InputStream stream;
    private final String charSet;
    private final String description;

    public FileDataImpl(FileItem item, String charSet, String description) throws IOException
    {
        this.item = item;
        this.charSet = charSet;
        this.description = description;
        // Opening here means a failure to read the upload shows up as an IOException from the
        // constructor.
        stream = item.getInputStream();
    }

    public InputStream getInputStream()
    {
        return stream;
    }

    public String getContentType()
    {
        return item.getContentType();
    }

    public String getName()
    {
        return item.getName();
    }

    public String getCharSet()
    {
        return charSet;
    }

    public String getDescription()
    {
        return description;
    }

    /**
     * Deletes the item's stored content. The stream handed out earlier is closed here first.
     */
    public void close()
    {
        // The stream is closed before the delete so the stored content is no longer open when it
        // is removed.
        IOHelper.close(stream);
        item.delete();
    }
}
