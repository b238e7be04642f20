/*
 * Writes the content of one file revision in a repository to the given stream.
 */
package com.atlassian.fisheye.spi.services;

import com.atlassian.fisheye.spi.data.FileRevisionKeyData;

import java.io.OutputStream;

public interface ContentService {
    void getContent(String repository, FileRevisionKeyData fileRevision, OutputStream os);
}
