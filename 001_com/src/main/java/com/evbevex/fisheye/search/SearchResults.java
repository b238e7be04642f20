/*
 * Fixes the final shape of a query's hits at construction. It copies the hits, sorts them by date
 * with the revision id as tie-breaker, regroups them when the query groups, and then slices out
 * the limit window. The result is two parallel lists: revisions and, when grouped, groups, which
 * holds each revision's group key at the same index. The iterators share a Cursor whose next index
 * walks those lists, and the group methods read the item just returned.
 */
package com.evbevex.fisheye.search;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.search.query.FishQuery;
import com.evbevex.fisheye.search.query.ReturnClause;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The revisions a query found: ordered by date, gathered into groups when the query groups them,
 * and cut to the query's limit.
 */
public class SearchResults {
    private final FishQuery query;
    private final List<FileRevision> revisions;
    private final List<Object> groups;
    /**
     * Number of revisions before the limit window was applied.
     */
    private final int preLimitSize;

    public SearchResults(FishQuery query, List<FileRevision> found) {
        this.query = query;
        List<FileRevision> sorted = new ArrayList<FileRevision>(found);
        // Any direction other than ASCENDING, including an unset one, sorts newest first.
        final boolean asc = query.getOrderByDirection() == FishQuery.ORDER_BY_DIR.ASCENDING;
        Collections.sort(sorted, new Comparator<FileRevision>() {
            public int compare(FileRevision a, FileRevision b) {
                int c = a.getDate() < b.getDate() ? -1 : a.getDate() > b.getDate() ? 1 : 0;
                // Equal dates fall back to the revision id, so ties keep a fixed order: with
                // revids 7 and 9 on one date, ascending gives 7 then 9 and descending gives 9 then
                // 7.
                if (c == 0) c = a.getRevID() - b.getRevID();
                return asc ? c : -c;
            }
        });
        List<Object> keys = new ArrayList<Object>();
        if (isGrouped()) {
            // The LinkedHashMap orders groups by each group's first revision in sorted order and
            // keeps sorted order inside a group: keys A, B, A for r1, r2, r3 become r1, r3, r2
            // with keys A, A, B.
            Map<Object, List<FileRevision>> byGroup = new LinkedHashMap<Object, List<FileRevision>>();
            for (FileRevision rev : sorted) {
                Object key = groupKey(rev);
                List<FileRevision> l = byGroup.get(key);
                if (l == null) {
                    l = new ArrayList<FileRevision>();
                    byGroup.put(key, l);
                }
                l.add(rev);
            }
            sorted.clear();
            for (Map.Entry<Object, List<FileRevision>> e : byGroup.entrySet()) {
                for (FileRevision rev : e.getValue()) {
                    sorted.add(rev);
                    keys.add(e.getKey());
                }
            }
        }
        preLimitSize = sorted.size();
        int from = 0;
        int to = sorted.size();
        // Offset and length are clamped to the list: with 25 results, offset 20 and duration 10
        // keep indexes 20 to 24, and offset 30 keeps none.
        if (query.isLimited()) {
            from = Math.min(query.getLimitOffset(), to);
            to = Math.min(from + query.getLimitDuration(), to);
        }
        revisions = new ArrayList<FileRevision>(sorted.subList(from, to));
        // groups.get(i) is the key of revisions.get(i); the list is null when ungrouped.
        groups = isGrouped() ? new ArrayList<Object>(keys.subList(from, to)) : null;
    }

    private Object groupKey(FileRevision rev) {
        switch (query.getGroupBy()) {
            case FishQuery.GROUP_FILE:
                return rev.getPath();
            case FishQuery.GROUP_DIR:
                Path p = rev.getPath().getParent();
                // A path with no parent is grouped under a new Path().
                return p == null ? new Path() : p;
            default:
                // Reached for GROUP_CHANGESET and any other value; GROUP_NONE never gets here,
                // since grouping runs only when isGrouped is true.
                return rev.getChangeSetId();
        }
    }

    public boolean isGrouped() {
        return query.getGroupBy() != FishQuery.GROUP_NONE;
    }

    /**
     * @return "revisions", or what the results are grouped by: "file", "dir" or "changeset"
     */
    public String getType() {
        switch (query.getGroupBy()) {
            case FishQuery.GROUP_FILE: return "file";
            case FishQuery.GROUP_DIR: return "dir";
            case FishQuery.GROUP_CHANGESET: return "changeset";
            default: return "revisions";
        }
    }

    public int size() {
        return revisions.size();
    }

    public int getPostLimitSize() {
        return revisions.size();
    }

    public int getPreLimitSize() {
        return preLimitSize;
    }

    public boolean isLimited() {
        return query.isLimited();
    }

    public int getLimitOffset() {
        return query.getLimitOffset();
    }

    public int getLimitDuration() {
        return query.getLimitDuration();
    }

    public boolean hasTabularResults() {
        return query.getReturnClause() != null;
    }

    public ReturnClause getMetaData() {
        return query.getReturnClause();
    }

    public RevisionResultsIterator iterateRevisions(int start) {
        return new RevisionResultsIterator(start);
    }

    public TabularResultsIterator iterateData(int start) {
        return new TabularResultsIterator(start);
    }

    /**
     * next is the index of the next item to return. isStartOfGroup and currentGroup look at next -
     * 1, so call them only after an item has been taken.
     */
    private class Cursor {
        int next;

        Cursor(int start) {
            next = start;
        }

        public boolean hasNext() {
            return next < revisions.size();
        }

        /**
         * @return whether the item last returned opens its group
         */
        public boolean isStartOfGroup() {
            int i = next - 1;
            // Index 0 always opens a group; any other item compares its key with the previous one,
            // so keys A, A, B give true, false, true.
            return isGrouped() && (i == 0 || !groups.get(i).equals(groups.get(i - 1)));
        }

        /**
         * @return the group key of the item last returned: a path, or a changeset id
         */
        public Object currentGroup() {
            return isGrouped() ? groups.get(next - 1) : null;
        }
    }

    public class RevisionResultsIterator extends Cursor implements Iterator<FileRevision> {
        RevisionResultsIterator(int start) {
            super(start);
        }

        /**
         * No bounds check here: call hasNext first, because reading past the end fails in
         * revisions.get.
         */
        public FileRevision nextItem() {
            return revisions.get(next++);
        }

        public FileRevision next() {
            return nextItem();
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    public class TabularResultsIterator extends Cursor {
        TabularResultsIterator(int start) {
            super(start);
        }

        public ResultRow nextRow() {
            // Builds a new row on each call; the row's getters evaluate the return clause's fields
            // against the revision each time they are asked.
            return new ResultRow(revisions.get(next++), query.getReturnClause());
        }
    }

    /**
     * The values of the return clause's fields for one revision.
     */
    public static class ResultRow {
        private final FileRevision rev;
        private final ReturnClause md;

        public ResultRow(FileRevision rev, ReturnClause md) {
            this.rev = rev;
            this.md = md;
        }

        public Object get(int i) {
            return md.getField(i).asObject(rev);
        }

        public String getString(int i) {
            return md.getField(i).asString(rev);
        }

        /**
         * @return the field's values joined by ", "
         */
        public String getStringFromArray(int i) {
            // Values a and b give "a, b"; a single value comes back with no separator.
            StringBuffer buf = new StringBuffer();
            for (String s : md.getField(i).asStringArray(rev)) {
                if (buf.length() > 0) buf.append(", ");
                buf.append(s);
            }
            return buf.toString();
        }

        public Map[] getMapArray(int i) {
            return md.getField(i).asMapArray(rev);
        }

        public Path getPath(int i) {
            return md.getField(i).asPath(rev);
        }

        public int getInt(int i) {
            return md.getField(i).asInt(rev);
        }

        public long getDate(int i) {
            return md.getField(i).asDate(rev);
        }

        public Collection getList(int i) {
            return md.getField(i).asList(rev);
        }
    }
}
