/*
 * Static helpers shared by the plugin services. They resolve a repository by name, check the
 * current user's permission on it and reach its revision cache. They also convert repository,
 * changeset, file revision and search-result objects into plugin data objects. Lookups go through
 * the application configuration, and the permission check reads the current user from the active
 * request. Callers run isRepAccessible before getCache or getFileRevision, since those helpers use
 * the handle without a null check. Database errors are turned into IllegalStateException.
 */
package com.atlassian.fisheye.spi.impl;

import com.atlassian.fisheye.spi.data.ChangesetData;
import com.atlassian.fisheye.spi.data.FileRevisionData;
import com.atlassian.fisheye.spi.data.FileRevisionKeyData;
import com.atlassian.fisheye.spi.data.RepositoryData;
import com.atlassian.fisheye.spi.data.TabularQueryResultData;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.search.SearchResults;
import com.evbevex.fisheye.search.query.ReturnClause;
import com.evbevex.fisheye.user.UserLogin;
import com.evbevex.fisheye.user.UserManager;
import com.evbevex.fisheye.web.filters.TotalityFilter;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class SpiUtils {


    public static boolean isRepAccessible(RepositoryHandle rep) {
        // A null handle is reported as inaccessible rather than failing.
        if (rep == null) {
            return false; // param error
        }
        final UserManager um = AppConfig.getsConfig().getUserManager();
        // The current user is looked up from the request returned by TotalityFilter.getRequest(),
        // and the user manager decides whether that user may access the repository.
        final UserLogin login = um.getCurrentUser(TotalityFilter.getRequest());
        return um.hasPermissionToAccess(login, rep);
    }

    public static RepositoryData createRepositoryData(RepositoryHandle rep) {
        // The enabled flag comes from the repository configuration, and the state is mapped from
        // its state description text.
        return new RepositoryData(
                rep.getName(),
                rep.getCfg().isEnabled(),
                RepositoryData.State.getState(rep.getStateDescription()));
    }

    public static RepositoryHandle getRepositoryHandle(String name) {
        return AppConfig.getsConfig().getRepositoryManager().getRepository(name);
    }

    public static ChangesetData createChangeset(ChangeSet cs) {
        final String branch;
        final Iterator<RevInfoKey> revKeysIterator;
        try {
            // Only the branch and the revision key iterator can raise DbException; the remaining
            // getters are read outside the try.
            branch = cs.getBranch();
            revKeysIterator = cs.getRevisionInfoKeys();
        } catch (DbException e) {
            throw new IllegalStateException("database error");
        }
        final String csid = cs.getId();
        final Date date = cs.getDateValue();
        final String author = cs.getAuthor();
        final String comment = cs.getComment();
        final List<FileRevisionKeyData> revs = new ArrayList<FileRevisionKeyData>();
        // Each revision key is reduced to its path string and revision, keeping the iterator's
        // order.
        for (Iterator<RevInfoKey> i = revKeysIterator; i.hasNext();) {
            final RevInfoKey revInfoKey = i.next();
            revs.add(new FileRevisionKeyData(revInfoKey.getPath().getPath(), revInfoKey.getRev()));
        }
        return new ChangesetData(csid, date, author, branch, comment, revs);
    }

    public static FileRevisionData createFileRevision(FileRevision rinfo) {
        final String path = rinfo.getPath().getPath();
        final String rev = rinfo.getRevision();
        final String author = rinfo.getAuthor();
        final Date date = rinfo.getDateValue();
        final FileRevisionData.State state;
        // Dead is tested first, so a revision that is both dead and added reports REMOVED;
        // anything neither dead nor added is CHANGED.
        if (rinfo.isDead()) {
            state = FileRevisionData.State.REMOVED;
        } else if (rinfo.isAdded()) {
            state = FileRevisionData.State.ADDED;
        } else {
            state = FileRevisionData.State.CHANGED;
        }
        final int totalLines = rinfo.getLineCount();
        final int linesAdded = rinfo.getLinesAdded();
        final int linesRemoved = rinfo.getLinesRemoved();
        final String csid = rinfo.getChangeSetId();
        final String ancestor = rinfo.getAncestorRevision();
        final String comment = rinfo.getComment();
        return new FileRevisionData(path, rev, author, date, state, totalLines, linesAdded, linesRemoved, csid, ancestor, comment);
    }

    public static RevisionCache getCache(String repository) {
        final RepositoryHandle rep = SpiUtils.getRepositoryHandle(repository);
        final RevisionCache mDB;
        try {
            // The handle is used without a null check, so the name must resolve; the services
            // ensure this by passing the access check first.
            mDB = rep.acquireEngine().getRevisionCache();
        } catch (RepositoryHandle.StateException e) {
            throw new IllegalStateException("repository is in wrong state");
        }
        return mDB;
    }

    public static boolean isRepAccessible(String repository) {
        // Name-based form: resolution and the null-handle case both flow into the handle overload.
        return SpiUtils.isRepAccessible(SpiUtils.getRepositoryHandle(repository));
    }

    public static FileRevision getFileRevision(String repository, String path, String rev) {
        final FileRevision rinfo;
        try {
            // The key pairs the path with the revision string, and its string form appears in the
            // not-found message.
            final RevInfoKey rik = new RevInfoKey(new Path(path), rev);
            final RevisionCache mDB = SpiUtils.getCache(repository);
            rinfo = mDB.getFileRevision(rik);
            // A missing revision is an argument error, distinct from the IllegalStateException
            // used for database failures.
            if (rinfo == null) {
                throw new IllegalArgumentException("file/revision not found: " + rik);
            }
        } catch (DbException e) {
            throw new IllegalStateException("database error");
        }
        return rinfo;
    }

    public static void addRow(TabularQueryResultData data, SearchResults.ResultRow row, ReturnClause md) {
        // Copies the first numFields columns of the row in order, so each row array matches the
        // column count set up by createTabularQueryResultData.
        final Object[] values = new Object[md.numFields()];
        for (int c = 0; c < md.numFields(); c++) {
            values[c] = row.get(c);
        }
        data.addRow(values);
    }

    public static TabularQueryResultData createTabularQueryResultData(ReturnClause md) {
        final TabularQueryResultData.ColumnType[] types;
        final String[] names;
        types = new TabularQueryResultData.ColumnType[md.numFields()];
        names = new String[md.numFields()];
        for (int c = 0; c < md.numFields(); c++) {
            final ReturnClause.Field f = md.getField(c);
            names[c] = f.getColumnName();
            // Four field types map to matching column types; any other field type falls back to
            // STRING.
            switch (f.getType()) {
                case DATE:
                    types[c] = TabularQueryResultData.ColumnType.DATE;
                    break;
                case INTEGER:
                    types[c] = TabularQueryResultData.ColumnType.INTEGER;
                    break;
                case STRING_ARRAY:
                    types[c] = TabularQueryResultData.ColumnType.STRING_ARRAY;
                    break;
                case MAP_ARRAY:
                    types[c] = TabularQueryResultData.ColumnType.MAP_ARRAY;
                    break;
                default:
                    types[c] = TabularQueryResultData.ColumnType.STRING;
                    break;
            }
        }
        return new TabularQueryResultData(types, names);
    }
}
