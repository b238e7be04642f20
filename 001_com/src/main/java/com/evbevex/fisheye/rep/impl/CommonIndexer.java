/*
 * Turns revision data into Lucene documents for two writers: a metadata index of changesets,
 * branches, tags and paths, and a diff-text index of added and removed lines per file revision.
 * Changeset, branch, tag and path documents are written with updateDocument under a key term made
 * of the document type name and an id. Indexing the same item again therefore replaces its
 * document instead of adding a second one. Diff text is streamed from each revision's temporary
 * files through Readers, which are closed and the files deleted only after the writer has added
 * the document. Values added through a Fields entry get one field per analyzer of that entry.
 */
package com.evbevex.fisheye.rep.impl;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.bucket.PeriodUnit;
import com.evbevex.fisheye.cache.BaseRevisionCache;
import com.evbevex.fisheye.infinitydb.UniqueStringTable;
import com.evbevex.fisheye.io.IOHelper;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.lucene.LuceneHelper;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.DiffTextCache;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.search.quicksearch2.DocTypes;
import com.evbevex.fisheye.search.quicksearch2.Fields;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;

public class CommonIndexer {
    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes.
     */
    public static final long MAX_HEAD_BYTES = 5 * 1024 * 1024; // 5 Megabytes

    /**
     * Formats the DATE field as year-month-day. This SimpleDateFormat uses the JVM default time
     * zone, while the TIMESTAMP buckets use TZ.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    /**
     * Read once when the class is loaded, so AppConfig must be available by then, and later
     * time-zone changes are not seen.
     */
    private static final TimeZone TZ = AppConfig.getsConfig().getTimezone();

    /**
     * Builds one diff-text document per file revision. The revision metadata is always added, but
     * diff lines are attached only when a DiffTextCache is given, and the document is written only
     * if at least one temporary file existed. With no cache, or with both files absent, nothing is
     * written, and the temporary files and DAO records are left as they are.
     */
    void insertNewFileRevision(IndexWriter writer, FileRevision ri, DiffTextCache diffTextCache, CommonRevInfoDAO dao, boolean cvs, long date) throws DbException {
        // added lines
        Reader added = null;
        Reader removed = null;
        try {
            final Document doc = new Document();
            insertFileRevisionInfo(doc, ri.getRevID(), ri, cvs, date);
            File addedFile = null;
            File removedFile = null;
            if (diffTextCache != null) {
                addedFile = ri.getTmpDiffAddedFile();
                added = addDiffLines(addedFile, doc, Fields.ADDED);

                removedFile = ri.getTmpDiffRemovedFile();
                removed = addDiffLines(removedFile, doc, Fields.REMOVED);
            }
            // Without this check, a revision with neither file would produce a document holding
            // only metadata.
            if (added == null && removed == null) {
                //don't add a doc if there is no diff text
            } else {
                // Lucene reads Reader-backed fields while adding the document, so the readers must
                // stay open until this call returns; only then are they closed and the files
                // deleted.
                writer.addDocument(doc);
                finaliseDiffLines(added, removed, addedFile, removedFile, ri.getRevID(), dao, diffTextCache);
            }
        } catch (IOException e) {
            throw new DbException(e);
        } finally {
            // Runs on success and on failure, so readers opened before an exception are still
            // released.
            IOHelper.close(added);
            IOHelper.close(removed);
        }
    }

    /**
     * Adds the term's field and text through LuceneHelper.Keyword, so the document carries the
     * same term that is later passed to updateDocument.
     */
    private static void addField(Document doc, Term keyTerm) {
        doc.add(LuceneHelper.Keyword(keyTerm.field(), keyTerm.text()));
    }

    /**
     * Adds the parent directory of the path as a PATH field
     */
    private static void insertPath(Path path, Document doc) {
        final String s = "/" + path.trimLast().toString();
        addField(doc, s, Fields.PATH);
    }

    /**
     * Index path, so that it is visible with filename:path_name_from_db
     */
    private static void insertPath(IndexWriter writer, String name, Path path, long id) throws IOException {
        Document doc = new Document();
        // The id-specific key makes a repeated visit of the same path id replace the earlier
        // document, and the plain doctype term is shared by every path document.
        Term keyTerm = new Term("doctype", DocTypes.PATH.name + "_" + id);
        addField(doc, keyTerm);
        addField(doc, new Term("doctype", DocTypes.PATH.name));
        insertPath(path, doc);
        addField(doc, name, Fields.FILENAME);
        writer.updateDocument(keyTerm, doc);
    }

    private void insertBranch(IndexWriter writer, String branch) throws IOException {
        Document doc = new Document();
        Term keyTerm = new Term("doctype", DocTypes.BRANCH.name + "_" + branch);
        addField(doc, keyTerm);
        addField(doc, new Term("doctype", DocTypes.BRANCH.name));
        addField(doc, branch, Fields.BRANCH);
        writer.updateDocument(keyTerm, doc);
    }

    private static void insertTag(IndexWriter writer, String tag) throws IOException {
        Document doc = new Document();
        Term keyTerm = new Term("doctype", DocTypes.TAG.name + "_" + tag);
        addField(doc, keyTerm);
        addField(doc, new Term("doctype", DocTypes.TAG.name));
        addField(doc, tag, Fields.TAG);
        writer.updateDocument(keyTerm, doc);
    }

    private static void addField(Document doc, String value, Fields field) {
        // Adds one Field per analyzer name of the Fields entry. Null or empty values add nothing,
        // so callers need not guard against a missing author, branch or comment.
        for (int i = 0; i < field.Analyzers().length; i++) {
            if (value == null || value.length() == 0) continue;
            Field newField = new Field(field.name(i), value, field.store(), field.tokenised(), field.getTermVector());
            doc.add(newField);
        }

    }

    private void addField(Document doc, Reader reader, Fields field) {
        // A null reader adds no fields, which is how a missing diff file leaves that side out of
        // the document.
        if (reader != null) {
            for (int i = 0; i < field.Analyzers().length; i++) {
                Field newField = new Field(field.name(i), reader, field.getTermVector());
                doc.add(newField);
            }
        }
    }

    private void finaliseDiffLines(Reader addedReader, Reader removedReader, File addedFile, File removedFile, int revid, CommonRevInfoDAO dao, DiffTextCache diffTextCache) throws IOException, DbException {
        // Closes the readers, deletes the temporary files through the cache, then clears the DAO's
        // added-file records for this revid, so the files are closed before they are deleted.
        if (addedReader != null) {
            addedReader.close();
        }
        if (removedReader != null) {
            removedReader.close();
        }
        if (diffTextCache != null) {
            diffTextCache.deleteFile(addedFile);
            diffTextCache.deleteFile(removedFile);
        }
        if (dao != null) {
            dao.deleteTmpDiffAddedFiles(revid);
        }
    }

    private Reader addDiffLines(File file, Document doc, Fields field) throws FileNotFoundException {
        Reader reader = null;
        // A null or missing file yields a null reader, which the caller treats as no diff text for
        // that side.
        if (file != null && file.exists()) {
            reader = new FileReader(file);
            addField(doc, reader, field);
        }
        return reader;
    }


    /**
     * Deletes documents for a particular revid (i.e. FileRevision Id)
     *
     * @throws java.io.IOException Exception deleting/updating index
     */
    public void deleteDocumentsForRevid(IndexReader reader, int revid) throws IOException {
        // Matches the literal field name revid with the id in decimal; for example, revid 42
        // deletes every document with the term revid:42.
        Term t = new Term("revid", Integer.toString(revid));
        reader.deleteDocuments(t);
    }


    /**
     * Writes one document whose CONTENT field streams from in, tagged with the same revision
     * metadata as the diff documents; this method does not close in.
     */
    public void indexContents(IndexWriter writer, int revid, CommonFileRevisionInput ri, Reader in, boolean isCvs) throws DbException {

        try {
            Document doc = new Document();
            addField(doc, in, Fields.CONTENT);
            insertFileRevisionInfo(doc, revid, ri, isCvs, ri.getDate());
            writer.addDocument(doc);
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    /**
     * Either reader may be null, which leaves that side out. Unlike insertNewFileRevision, the
     * document is written even when both readers are null.
     */
    public void indexDiffText(IndexWriter writer, int revid, CommonFileRevisionInput ri, Reader inAdded, Reader inRemoved, boolean isCvs) throws DbException {
        try {
            final Document doc = new Document();
            addField(doc, inAdded, Fields.ADDED);
            addField(doc, inRemoved, Fields.REMOVED);
            insertFileRevisionInfo(doc, revid, ri, isCvs, ri.getDate());
            writer.addDocument(doc);
        } catch (IOException e) {
            throw new DbException(e);
        }
    }


    /**
     * Adds the metadata shared by per-revision documents: the parent directory, file name,
     * changeset id, revid and the day bucket of date in TZ, with the numbers written as decimal
     * strings. CVS repositories also get the file's revision string.
     */
    private void insertFileRevisionInfo(Document doc, int revid, CommonFileRevisionInput ri, boolean isCvs, long date) {
        insertPath(ri.getPath(), doc);
        addField(doc, ri.getPath().getName(), Fields.FILENAME);
        addField(doc, ri.getChangeSetId(), Fields.CSID);
        addField(doc, Integer.toString(revid), Fields.REVID);
        addField(doc, Integer.toString(PeriodUnit.DAY.dateToBucket(date, TZ)), Fields.TIMESTAMP);
        if (isCvs) {
            addField(doc, ri.getRevision(), Fields.CVSFILEREVISION);
        }
    }

    /**
     * Builds one metadata document per changeset with changeset-level fields, plus repeated path,
     * file name, branch and revid fields for each file revision, so a search on any of them finds
     * the changeset. A null changeset is ignored.
     */
    public void insertNewChangeset(IndexWriter writerMetadata, IndexWriter writerDifftext, ChangeSet csInfo, DiffTextCache diffTextCache, CommonRevInfoDAO dao, boolean isCvs) throws DbException {
        if (csInfo == null) {
            return;
        }
        try {
            final Document doc = new Document();
            final Term keyTerm = new Term("doctype", DocTypes.CHANGESET.name + "_" + csInfo.getId());
            addField(doc, keyTerm);
            addField(doc, new Term("doctype", DocTypes.CHANGESET.name));
            addField(doc, csInfo.getComment(), Fields.COMMENT);
            addField(doc, csInfo.getAuthor(), Fields.AUTHOR);
            addField(doc, csInfo.getId(), Fields.CSID);
            addField(doc, DATE_FORMAT.format(new Date(csInfo.getDate())), Fields.DATE);
            addField(doc, Integer.toString(PeriodUnit.DAY.dateToBucket(csInfo.getDate(), TZ)), Fields.TIMESTAMP);
            for (Iterator<FileRevision> i = csInfo.getRevisionInfos(); i.hasNext();) {
                final FileRevision fileRevInfo = i.next();
                insertPath(fileRevInfo.getPath(), doc);
                addField(doc, fileRevInfo.getPath().getName(), Fields.FILENAME);
                addField(doc, fileRevInfo.getBranch(), Fields.BRANCH);
                addField(doc, Integer.toString(fileRevInfo.getRevID()), Fields.REVID);
                if (isCvs) {
                    addField(doc, fileRevInfo.getRevision(), Fields.CVSFILEREVISION);
                }
                // Diff text goes to the separate index only when a diff writer is given. Its
                // DbException passes straight out, while IOExceptions in this method become
                // DbException.
                if (writerDifftext != null) {
                    insertNewFileRevision(writerDifftext, fileRevInfo, diffTextCache, dao, isCvs, fileRevInfo.getDate());
                }
                // Called for every revision, but updateDocument keyed on the branch name keeps a
                // single branch document per name.
                insertBranch(writerMetadata, fileRevInfo.getBranch());


            }
            // Written last, after every revision's fields have been appended, and replaces any
            // earlier document for the same changeset id.
            writerMetadata.updateDocument(keyTerm, doc);
        } catch (IOException e) {
            throw new DbException("Error indexing metadata", e);
        }
    }

    private static class PathIndexer implements UniqueStringTable.Visitor{
        private final IndexWriter writer;

        public PathIndexer(IndexWriter writer) {
            this.writer = writer;
        }

        /**
         * Converts the stored string to a Path and indexes it under its table id. An IOException
         * is logged at debug level and not rethrown, and true is returned in both cases.
         */
        public boolean visit(long id, CharSequence str) {
            final Path path = new Path(str);
            try {
                insertPath(writer, path.getName(), path, id);
            } catch (IOException e) {
                Logs.APP_LOG.debug("Error adding path " + str + " into metadata index", e);
            }
            return true;
        }
    }

    private static class TagIndexer implements UniqueStringTable.Visitor {
        private final IndexWriter writer;

        public TagIndexer(IndexWriter writer) {
            this.writer = writer;
        }

        public boolean visit(long id, CharSequence str) {
            try {
                insertTag(writer, str.toString());
            } catch (IOException e) {
                Logs.APP_LOG.debug("Error adding tag " + str + " into metadata index", e);
            }
            return true;
        }
    }

    public void indexTagsAndPaths(IndexWriter writer, BaseRevisionCache cache) throws DbException {
        // Both tables are visited from the last indexed ids held by the cache, and
        // updateMetaLastScanned is called only after both visits return.
        cache.getCommonStringTables().pathDB.visit(new PathIndexer(writer), cache.getLastIndexedPathId());
        cache.getCommonStringTables().tagDB.visit(new TagIndexer(writer), cache.getLastIndexedTagId());
        cache.updateMetaLastScanned();
    }

    /**
     * Builds the same metadata document as insertNewChangeset but leaves the diff-text index
     * alone; diff text can be indexed separately through insertNewFilerevisionSolo.
     */
    public void insertNewChangesetSolo(IndexWriter writerMetadata, ChangeSet csInfo, boolean isCvs) throws DbException {
        if (csInfo == null) {
            return;
        }
        try {
            final Document doc = new Document();
            final Term keyTerm = new Term("doctype", DocTypes.CHANGESET.name + "_" + csInfo.getId());
            addField(doc, keyTerm);
            addField(doc, new Term("doctype", DocTypes.CHANGESET.name));
            addField(doc, csInfo.getComment(), Fields.COMMENT);
            addField(doc, csInfo.getAuthor(), Fields.AUTHOR);
            addField(doc, csInfo.getId(), Fields.CSID);
            addField(doc, DATE_FORMAT.format(new Date(csInfo.getDate())), Fields.DATE);
            addField(doc, Integer.toString(PeriodUnit.DAY.dateToBucket(csInfo.getDate(), TZ)), Fields.TIMESTAMP);
            for (Iterator<FileRevision> i = csInfo.getRevisionInfos(); i.hasNext();) {
                final FileRevision fileRevInfo = i.next();
                insertPath(fileRevInfo.getPath(), doc);
                addField(doc, fileRevInfo.getPath().getName(), Fields.FILENAME);
                addField(doc, fileRevInfo.getBranch(), Fields.BRANCH);
                addField(doc, Integer.toString(fileRevInfo.getRevID()), Fields.REVID);
                if (isCvs) {
                    addField(doc, fileRevInfo.getRevision(), Fields.CVSFILEREVISION);
                }
                insertBranch(writerMetadata, fileRevInfo.getBranch());


            }
            writerMetadata.updateDocument(keyTerm, doc);
        } catch (IOException e) {
            throw new DbException("Error indexing metadata", e);
        }
    }

    public void insertNewFilerevisionSolo(IndexWriter writerDifftext, FileRevision fileRevInfo, DiffTextCache diffTextCache, CommonRevInfoDAO dao, boolean isCvs) throws DbException {
        // Does nothing when either the revision or the diff writer is missing.
        if (fileRevInfo == null || writerDifftext == null) {
            return;
        }
        insertNewFileRevision(writerDifftext, fileRevInfo, diffTextCache, dao, isCvs, fileRevInfo.getDate());
    }

}
