package com.evbevex.fisheye.rep.impl;

import com.evbevex.fisheye.Path;

/**
 * What the indexer reads from a file revision.
 */
public interface CommonFileRevisionInput {

    Path getPath();

    String getRevision();

    String getChangeSetId();

    long getDate();
}
