/*
 * RepositoryCache stores these by ordinal, so reordering changes stored meanings.
 */
package com.evbevex.fisheye.rep;

public enum IndexingState {
    PROCESSING_REVISIONS,
    INDEXING_METADATA,
    INDEXING_CONTENT
}
