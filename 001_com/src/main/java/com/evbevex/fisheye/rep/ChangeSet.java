package com.evbevex.fisheye.rep;

import com.evbevex.fisheye.logging.Logs;

import java.util.Date;
import java.util.Iterator;
import java.util.Set;

public abstract class ChangeSet {

    public abstract String getComment();

    public abstract long getDate();

    public Date getDateValue() { return new Date(getDate()); }

    public abstract String getAuthor();

    public abstract String getBranch() throws DbException;

    public abstract int getRevisionInfosCount() throws DbException;



    /**
     * Return a iterator of the revision infos in this change set. This method
     * may return a read-through iterator, from DB and not pre-cache all values as
     * a list.
     *
     * @return iterator of type FileRevision
     * @throws com.evbevex.fisheye.rep.DbException
     *
     */
    public Iterator<FileRevision> getRevisionInfos() throws DbException {

        // The count is read once, so the iterator covers exactly that many indexes whatever
        // changes later.
        final int revInfoCount = getRevisionInfosCount();

        Iterator<FileRevision> revInfoIter = new Iterator<FileRevision>() {
            int idx = 0;
            public boolean hasNext() {
                return idx < revInfoCount;
            }

            public FileRevision next() {
                try{
                    // The index advances even when the lookup fails. A database error is logged
                    // and yields a null element, so callers may see null entries.
                    return getRevisionInfo(idx++);
                }
                catch(DbException e){
                    Logs.APP_LOG.warn("unexpected db exception",e);
                    return null;
                }
            }

            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
        return revInfoIter;
    }

    public abstract Iterator<RevInfoKey> getRevisionInfoKeys() throws DbException;

    /** get a revision info object at the given index.
     *
     * @param idx
     */
    public abstract FileRevision getRevisionInfo(int idx) throws DbException;

    public abstract String getId();

    /** return the review ids derived from this changeset */
    public abstract Set getReviewIds() throws DbException;
}
