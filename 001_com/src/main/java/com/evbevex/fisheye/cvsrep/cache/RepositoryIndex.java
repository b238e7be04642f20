/*
 * Answers searches over the Lucene index and cache database of a CVS repository and writes
 * changeset metadata and file content into that index. Recent changeset lookups map each hit's
 * revid to its changeset id string. Partial id lookups and full reindexing walk every stored
 * changeset id. indexMetaData loads the changesets from the CachedCvsRepository, indexes them in
 * batches and, when content indexing is on, reindexes the content of each path they touched.
 */
package com.evbevex.fisheye.cvsrep.cache;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.cache.RecentChangesParams;
import com.evbevex.fisheye.cvsrep.cache.infdb.EAV;
import com.evbevex.fisheye.infinitydb.UniqueStringTable;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.lucene.LuceneConnection;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.DiffTextCache;
import com.evbevex.fisheye.rep.FileHistory;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.RecentChangesSearcher;
import com.evbevex.fisheye.rep.RepositoryIndexer;
import com.evbevex.fisheye.rep.impl.CommonFileRevision;
import com.evbevex.fisheye.util.bitset.SegmentedIntSet;
import com.evbevex.fisheye.util.bitset.SortedIntSet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The Lucene side of a CVS cache: recent changesets, partial changeset ids and the metadata
 * index of changesets.
 */
public class RepositoryIndex {
    /**
     * Passed to indexBatch as its batch size argument.
     */
    private static final int BATCH_SIZE = 100;

    private final LuceneConnection conn;
    private final RevisionInfoCache db;
    private final boolean contentIndexingEnabled;
    private final boolean caseSensitive;

    public RepositoryIndex(LuceneConnection conn, RevisionInfoCache db, boolean contentIndexingEnabled, boolean caseSensitive) {
        this.conn = conn;
        this.db = db;
        this.contentIndexingEnabled = contentIndexingEnabled;
        this.caseSensitive = caseSensitive;
    }

    public List<String> findRecentChangeSetIds(RecentChangesParams params) throws DbException {
        RecentChangesSearcher s = new RecentChangesSearcher(conn, db.getInfDb().get(), params, null, caseSensitive) {
            // Goes from revid to revinfo key to changeset id; a revision with no changeset id
            // gives a null result.
            protected String extractResult(int revid) throws IOException, DbException {
                CvsCSID id = db.getChangeSetId(db.getCommonRevInfoDAO().getKey(revid));
                return id == null ? null : id.toString();
            }
        };
        try {
            return s.findRecentChangeSets();
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    private List<String> allChangeSetIds() throws DbException {
        final List<String> ids = new ArrayList<String>();
        try {
            // Collects every string the visitor is handed from the changeset id table, starting
            // from 0; the visitor returns true for each one.
            UniqueStringTable.visit(db.getInfDb().get(), EAV.CHANGESET_ID_DB, new UniqueStringTable.Visitor() {
                public boolean visit(long id, CharSequence str) {
                    ids.add(str.toString());
                    return true;
                }
            }, 0);
        } catch (IOException e) {
            throw new DbException(e);
        }
        return ids;
    }

    public List<String> findSimilarPartialChangeSetIds(PartialCvsCSID partialId) throws DbException {
        List<String> result = new ArrayList<String>();
        // Loads every stored id and tests it by prefix: MAIN:ann:2006 matches
        // MAIN:ann:20060102150405 and MAIN:ann:20060102150405_1.
        for (String id : allChangeSetIds()) {
            if (partialId.matches(id)) result.add(id);
        }
        return result;
    }

    public void indexMetaData(Collection<String> changesets, CachedCvsRepository cache) throws DbException {
        List<ChangeSet> list = new ArrayList<ChangeSet>();
        for (String id : changesets) {
            ChangeSet cs = cache.getChangeSet(id);
            // Ids the cache no longer resolves to a changeset are skipped.
            if (cs != null) list.add(cs);
        }
        RepositoryIndexer indexer = new RepositoryIndexer();
        indexer.setConnection(conn);
        // Paths are gathered before the batches run because the batch loop empties list.
        Set<Path> paths = new HashSet<Path>();
        for (ChangeSet cs : list) {
            for (Iterator<FileRevision> i = cs.getRevisionInfos(); i.hasNext();) {
                paths.add(i.next().getPath());
            }
        }
        DiffTextCache diffTextCache = new DiffTextCache(cache.getRepositoryName());
        // Ends only when list is empty, so each indexBatch call must take the changesets it
        // handled out of list.
        while (!list.isEmpty()) {
            indexer.indexBatch(list, diffTextCache, db.getCommonRevInfoDAO(), cache, BATCH_SIZE);
        }
        // Content is indexed once per path after all metadata, even when several changesets touch
        // the same path.
        if (contentIndexingEnabled) {
            for (Path path : paths) {
                indexContent(path, cache, indexer);
            }
        }
    }

    /**
     * Replaces the content documents of a path's revisions by one of its newest live trunk revision.
     */
    private void indexContent(Path path, CachedCvsRepository cache, RepositoryIndexer indexer) throws DbException {
        // A path with no history is skipped, and its earlier content documents are left as they
        // are.
        FileHistory history = cache.getFileHistory(path);
        if (history == null) return;
        SortedIntSet revids = new SegmentedIntSet();
        FileRevision head = null;
        for (FileRevision rev : history.getRevisions()) {
            revids.set(rev.getRevID());
            // head is the trunk-like revision with the latest date; on a tie the one met first
            // stays, since the test is strictly greater.
            if (rev.isTrunkLike() && (head == null || rev.getDate() > head.getDate())) head = rev;
        }
        // The content of all the path's revisions is deleted first, so a dead or binary head
        // leaves the path with no content documents.
        indexer.deleteContent(revids);
        if (head == null || head.isDead() || head.isBinary()) return;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            cache.getTextRevision(head.getRevInfoKey(), out, null, null);
            Charset charset = cache.getTextEncoding(head.getRevInfoKey());
            // The text is written out as bytes and decoded with the revision's stored encoding
            // before indexing.
            indexer.indexContent((CommonFileRevision) head, new StringReader(out.toString(charset.name())), charset, true);
        } catch (IOException e) {
            // A text that can't be read is logged and skipped; its earlier content has already
            // been deleted above.
            Logs.APP_LOG.warn("Unable to index the content of " + head.getRevInfoKey() + ": " + e.getMessage());
        }
    }

    /**
     * Rebuilds the metadata of every stored changeset through the same path as incremental
     * indexing.
     */
    public void reindexMetadata(CachedCvsRepository cache) throws DbException {
        indexMetaData(allChangeSetIds(), cache);
    }
}
