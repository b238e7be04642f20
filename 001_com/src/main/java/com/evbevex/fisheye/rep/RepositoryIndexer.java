/*
 * indexBatch opens the metadata and diff-text Lucene writers nested, feeds indexItems up to
 * batchSize items, then indexes tags and paths on the metadata writer. The caller's list is
 * consumed: finished changesets are removed from its front, and headId with headProgress carry a
 * partly indexed head across calls, kept only while the next call's head has the same id. Indexing
 * failures are logged and skipped unless failFast is set. Content documents are added per revision
 * from a reader or file and removed by revid set.
 */
package com.evbevex.fisheye.rep;

import com.evbevex.fisheye.cache.BaseRevisionCache;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.lucene.LuceneConnection;
import com.evbevex.fisheye.lucene.LuceneIndexes;
import com.evbevex.fisheye.rep.impl.CommonFileRevision;
import com.evbevex.fisheye.rep.impl.CommonIndexer;
import com.evbevex.fisheye.rep.impl.CommonRevInfoDAO;
import com.evbevex.fisheye.util.bitset.SortedIntSet;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.List;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;

/**
 * Indexes a scanner's changesets in batches: the changeset's metadata document, then the diff text
 * of each of its revisions, each counting as one item. A changeset cut by the batch end stays at
 * the head of the list and the next batch carries on with it.
 */
public class RepositoryIndexer {

    private final CommonIndexer commonIndexer = new CommonIndexer();
    private LuceneConnection connection;
    /**
     * When true, an indexing DbException is rethrown and ends the batch; otherwise it is logged
     * and the item still counts.
     */
    private boolean failFast = false;
    /** items of the changeset at the head of the list already indexed */
    private int headProgress = 0;
    /**
     * Id of the changeset headProgress refers to; null once a changeset completes.
     */
    private String headId;

    public void setConnection(LuceneConnection connection) {
        this.connection = connection;
    }

    public void setFailFast(boolean failFast) {
        this.failFast = failFast;
    }

    public void indexBatch(final List<ChangeSet> changesets, final DiffTextCache diffTextCache, final CommonRevInfoDAO dao,
                           final BaseRevisionCache cache, final int batchSize) throws DbException {
        connection.withWriter(LuceneIndexes.METADATA, new LuceneConnection.WriterAction() {
            public void perform(final IndexWriter metadata) throws IOException, DbException {
                connection.withWriter(LuceneIndexes.DIFFTEXT, new LuceneConnection.WriterAction() {
                    public void perform(IndexWriter difftext) throws IOException, DbException {
                        indexItems(changesets, metadata, difftext, diffTextCache, dao, batchSize);
                    }
                });
                // Runs after the diff-text writer's action ends, while the metadata writer is
                // still open.
                commonIndexer.indexTagsAndPaths(metadata, cache);
            }
        });
    }

    private void indexItems(List<ChangeSet> changesets, IndexWriter metadata, IndexWriter difftext,
                            DiffTextCache diffTextCache, CommonRevInfoDAO dao, int batchSize) throws DbException {
        int items = 0;
        // batchSize counts items, not changesets: e.g. batchSize 3 with a 5-revision head indexes
        // its changeset document and revisions 0 and 1, leaving headProgress 3; the next call does
        // revisions 2 to 4.
        while (!changesets.isEmpty() && items < batchSize) {
            ChangeSet cs = changesets.get(0);
            int count = cs.getRevisionInfosCount();
            // A head different from last time resets progress, so the new head starts with its
            // changeset document.
            if (!cs.getId().equals(headId)) {
                headId = cs.getId();
                headProgress = 0;
            }
            // 0 means the changeset document is still due; a value h means it is done, along with
            // h - 1 revisions.
            if (headProgress == 0) {
                try {
                    commonIndexer.insertNewChangesetSolo(metadata, cs, false);
                } catch (DbException e) {
                    failed("changeset " + cs.getId(), e);
                }
                // Advances even after a logged failure, so a bad item is skipped, not retried.
                headProgress = 1;
                items++;
            }
            while (headProgress <= count && items < batchSize) {
                // The revision at index i is indexed while headProgress is i + 1.
                FileRevision revision = cs.getRevisionInfo(headProgress - 1);
                try {
                    commonIndexer.insertNewFilerevisionSolo(difftext, revision, diffTextCache, dao, false);
                } catch (DbException e) {
                    // The key is read only when the revision is non-null, so the log line itself
                    // cannot fail on null.
                    failed("revision " + (revision == null ? null : revision.getRevInfoKey()), e);
                }
                headProgress++;
                items++;
            }
            // Past count means every revision is done; a changeset with no revisions is removed
            // right after its document.
            if (headProgress > count) {
                changesets.remove(0);
                headProgress = 0;
                headId = null;
            }
        }
    }

    private void failed(String what, DbException e) throws DbException {
        if (failFast) {
            throw e;
        }
        Logs.APP_LOG.warn("Unable to index " + what + ": " + e.getMessage(), e);
    }

    /**
     * Adds the content document of a revision, read from the reader (already decoded).
     */
    public void indexContent(final CommonFileRevision revision, final Reader in, Charset encoding, final boolean isCvs) throws DbException {
        connection.withWriter(LuceneIndexes.CONTENT, new LuceneConnection.WriterAction() {
            public void perform(IndexWriter writer) throws DbException {
                // The document is indexed with the revision's revid, the value deleteContent later
                // removes by.
                commonIndexer.indexContents(writer, revision.getRevID(), revision, in, isCvs);
            }
        });
    }

    public void indexContent(CommonFileRevision revision, File content, Charset encoding, boolean isCvs) throws DbException, IOException {
        // Decoded with the given charset; the finally closes the reader even when indexing throws.
        Reader in = new InputStreamReader(new FileInputStream(content), encoding);
        try {
            indexContent(revision, in, encoding, isCvs);
        } finally {
            in.close();
        }
    }

    /**
     * Removes the content documents of the given revisions.
     */
    public void deleteContent(final SortedIntSet revids) throws DbException {
        try {
            connection.withReader(LuceneIndexes.CONTENT, new LuceneConnection.ReaderAction() {
                public void perform(IndexReader reader) throws IOException {
                    // Visits set bits in ascending order; a negative result after the last bit
                    // ends the loop.
                    for (int revid = revids.nextSetBit(0); revid >= 0; revid = revids.nextSetBit(revid + 1)) {
                        commonIndexer.deleteDocumentsForRevid(reader, revid);
                    }
                }
            });
        } catch (IOException e) {
            // Reader IOExceptions are wrapped, as DbException is the only checked exception this
            // method declares.
            throw new DbException(e);
        }
    }
}
