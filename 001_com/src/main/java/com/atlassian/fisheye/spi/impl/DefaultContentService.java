/*
 * Streams the text of one file revision into the caller's stream, after checking that the current
 * user may access the named repository. An unknown or inaccessible repository produces no output
 * and no error, while read or database failures surface as IllegalStateException.
 */
package com.atlassian.fisheye.spi.impl;

import com.atlassian.fisheye.spi.data.FileRevisionKeyData;
import com.atlassian.fisheye.spi.services.ContentService;
import com.atlassian.plugin.spring.AvailableToPlugins;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RevInfoKey;

import java.io.IOException;
import java.io.OutputStream;

import org.springframework.stereotype.Component;

@Component(value = "contentService")
@AvailableToPlugins
public class DefaultContentService implements ContentService {
    public DefaultContentService() {
    }

    public void getContent(String repository, FileRevisionKeyData fileRevision, OutputStream os) {
        if (!SpiUtils.isRepAccessible(repository)) {
            return;
        }
        final RevisionCache cache = SpiUtils.getCache(repository);

        try {
            // The path and revision from the key are combined into a cache key, and the two
            // trailing null arguments are passed as is.
            cache.getTextRevision(new RevInfoKey(new Path(fileRevision.getPath()), fileRevision.getRev()), os, null, null);
        } catch (IOException e) {
            throw new IllegalStateException("IOException");
        } catch (DbException e) {
            throw new IllegalStateException("DbException");
        }
    }
}
