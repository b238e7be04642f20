package com.evbevex.fisheye.svn;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryClientException;
import com.evbevex.fisheye.rep.RevInfoKey;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Where the content of a file revision comes from when it is indexed: the repository itself
 * (SvnCache) or, while a dump is loaded, the dump.
 */
public interface SvnContentProvider {

    /**
     * Writes the content of the path at the revision to the file; false when there is none.
     */
    boolean exportContent(Path physicalPath, File file, long revision) throws RepositoryClientException, IOException;

    Charset getTextEncoding(RevInfoKey key) throws DbException;
}
