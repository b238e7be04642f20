/*
 * Keeps the Lucene writers and readers of each index in two enum maps and hands them to callers
 * through small action interfaces, so callers never open or close them. Writers are made lazily by
 * getWriter and kept open between withWriter calls, each of which commits after its action.
 * Readers are made lazily by getReader and reopened when their index has changed. withReader first
 * closes the index's writer so the reader sees every write, and withAllReaders pins each reader
 * with incRef so a later reopen cannot close it under the action. Every access to the two maps
 * happens under the object's lock.
 */
package com.evbevex.fisheye.lucene;

import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;

import java.io.File;
import java.io.IOException;
import java.util.EnumMap;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

/**
 * The Lucene indexes of one repository (one directory per {@link LuceneIndexes} under the base
 * directory), written through one shared writer per index and read through readers reopened when
 * the index has changed.
 */
public class LuceneConnection {
    /**
     * Receives one reader per index, keyed by index; the readers stay pinned only while perform
     * runs.
     */
    public interface ReaderActionN {
        void perform(EnumMap<LuceneIndexes, IndexReader> readers) throws IOException, DbException;
    }

    /**
     * Receives the index's cached reader; withReader flushes any deletions it makes after perform
     * returns.
     */
    public interface ReaderAction {
        void perform(IndexReader reader) throws IOException, DbException;
    }

    /**
     * Receives the shared writer of one index; withWriter commits after perform returns, so the
     * action need not commit.
     */
    public interface WriterAction {
        void perform(IndexWriter writer) throws IOException, DbException;
    }

    private final File baseDir;
    private final Analyzer analyzer;
    /**
     * Holds a writer only while it is open; closeWriter removes the entry before closing it.
     */
    private final EnumMap<LuceneIndexes, IndexWriter> writers = new EnumMap<LuceneIndexes, IndexWriter>(LuceneIndexes.class);
    /**
     * Holds the newest reader of each index; getReader replaces an entry when it reopens and
     * closes the old reader.
     */
    private final EnumMap<LuceneIndexes, IndexReader> readers = new EnumMap<LuceneIndexes, IndexReader>(LuceneIndexes.class);

    public LuceneConnection(File baseDir, Analyzer analyzer) {
        this.baseDir = baseDir;
        this.analyzer = analyzer;
    }

    public Analyzer getAnalyzer() {
        return analyzer;
    }

    public File getIndexDir(LuceneIndexes index) {
        // The directory name is the enum constant in lower case, so a constant FOO lives in
        // baseDir/foo.
        return new File(baseDir, index.name().toLowerCase());
    }

    private Directory getDirectory(LuceneIndexes index) throws IOException {
        return FSDirectory.getDirectory(getIndexDir(index));
    }

    /**
     * @param create true to start every index empty, false to create only the missing ones
     */
    public synchronized void createIndexes(boolean create) throws DbException {
        for (LuceneIndexes index : LuceneIndexes.values()) {
            // With create false an index is made only where no index exists yet, so existing
            // content is kept.
            if (create || !IndexReader.indexExists(getIndexDir(index))) {
                createIndex(index);
            }
        }
    }

    private void createIndex(LuceneIndexes index) throws DbException {
        // Any open writer and reader are dropped first, so the writer below does not compete for
        // the lock and no stale reader stays in the map.
        closeIndex(index);
        try {
            getIndexDir(index).mkdirs();
            // Opening with create=true writes an empty index, replacing any existing one, and
            // closing at once commits it.
            new IndexWriter(getDirectory(index), analyzer, true, IndexWriter.MaxFieldLength.UNLIMITED).close();
        } catch (IOException e) {
            throw new DbException("could not create index " + getIndexDir(index), e);
        }
    }

    public synchronized void recreateIndex(LuceneIndexes index) throws DbException {
        createIndex(index);
    }

    /**
     * Clears write locks left behind by a process that did not shut down cleanly.
     */
    public synchronized void killLuceneLocks() {
        for (LuceneIndexes index : LuceneIndexes.values()) {
            try {
                File dir = getIndexDir(index);
                // Directories that do not exist are skipped; a failure on one index is logged and
                // the loop goes on with the next.
                if (dir.exists() && IndexWriter.isLocked(dir.getPath())) {
                    Logs.APP_LOG.info("removing lock on index " + dir);
                    IndexWriter.unlock(getDirectory(index));
                }
            } catch (IOException e) {
                Logs.APP_LOG.warn("could not clear lock on index " + index, e);
            }
        }
    }

    private IndexWriter getWriter(LuceneIndexes index) throws IOException {
        IndexWriter w = writers.get(index);
        if (w == null) {
            File dir = getIndexDir(index);
            // create is true only when no index exists yet, so an existing index is added to
            // rather than wiped.
            boolean create = !IndexReader.indexExists(dir);
            dir.mkdirs();
            w = new IndexWriter(getDirectory(index), analyzer, create, IndexWriter.MaxFieldLength.UNLIMITED);
            writers.put(index, w);
        }
        return w;
    }

    /**
     * Runs the action with the index's writer, and commits what it wrote.
     */
    public synchronized void withWriter(LuceneIndexes index, WriterAction action) throws DbException {
        try {
            IndexWriter w = getWriter(index);
            // If the action throws, no commit is made here and the writer stays in the map.
            action.perform(w);
            w.commit();
        } catch (IOException e) {
            throw new DbException("error writing index " + index, e);
        }
    }

    /**
     * Runs the action with a reader that sees everything written so far; the reader may delete
     * documents, which are committed afterwards.
     */
    public synchronized void withReader(LuceneIndexes index, ReaderAction action) throws IOException, DbException {
        // The writer is closed, which commits its changes, before the reader is obtained, so the
        // reader sees all writes; the next withWriter opens a fresh writer.
        closeWriter(index);
        IndexReader r = getReader(index);
        action.perform(r);
        // flush commits the reader's deletions without closing it, so it stays cached in the map.
        r.flush();
    }

    public void withAllReaders(ReaderActionN action) throws IOException, DbException {
        EnumMap<LuceneIndexes, IndexReader> rs = new EnumMap<LuceneIndexes, IndexReader>(LuceneIndexes.class);
        try {
            // The lock is held only while the readers are collected; the action runs without it,
            // so other callers are not blocked.
            synchronized (this) {
                for (LuceneIndexes index : LuceneIndexes.values()) {
                    IndexReader r = getReader(index);
                    // incRef keeps each reader open even if getReader reopens it and closes the
                    // map's copy while the action runs; decRef in the finally block releases it.
                    r.incRef();
                    rs.put(index, r);
                }
            }
            action.perform(rs);
        } finally {
            // Only readers that were actually pinned are in rs, so a failure part-way through the
            // loop releases just those.
            for (IndexReader r : rs.values()) {
                r.decRef();
            }
        }
    }

    private synchronized IndexReader getReader(LuceneIndexes index) throws IOException {
        IndexReader r = readers.get(index);
        if (r == null) {
            File dir = getIndexDir(index);
            // A missing index is created by committing a fresh writer, because IndexReader.open
            // needs an existing index.
            if (!IndexReader.indexExists(dir)) {
                getWriter(index).commit();
            }
            r = IndexReader.open(getDirectory(index));
            readers.put(index, r);
        } else if (!r.isCurrent()) {
            IndexReader nr = r.reopen();
            // reopen returns the same instance when nothing changed; only a new reader replaces
            // the old one, which is then closed but stays usable for holders of an incRef.
            if (nr != r) {
                readers.put(index, nr);
                r.close();
                r = nr;
            }
        }
        return r;
    }

    public synchronized void optimize() throws DbException {
        for (LuceneIndexes index : LuceneIndexes.values()) {
            try {
                IndexWriter w = getWriter(index);
                // Each index is merged and committed in turn; a failure stops the loop, so later
                // indexes are not optimized.
                w.optimize();
                w.commit();
            } catch (IOException e) {
                throw new DbException("error optimizing index " + index, e);
            }
        }
    }

    private void closeWriter(LuceneIndexes index) {
        // The writer is removed before it is closed, so a failed close still forgets it and the
        // error is only logged.
        IndexWriter w = writers.remove(index);
        if (w != null) {
            try {
                w.close();
            } catch (IOException e) {
                Logs.APP_LOG.warn("error closing index writer " + index, e);
            }
        }
    }

    private void closeIndex(LuceneIndexes index) {
        closeWriter(index);
        // The reader is removed before it is closed, so a failed close still drops it from the
        // map.
        IndexReader r = readers.remove(index);
        if (r != null) {
            try {
                r.close();
            } catch (IOException e) {
                Logs.APP_LOG.warn("error closing index reader " + index, e);
            }
        }
    }

    /**
     * After close the connection can still be used, because writers and readers are made again on
     * demand.
     */
    public synchronized void close() {
        for (LuceneIndexes index : LuceneIndexes.values()) {
            closeIndex(index);
        }
    }
}
