/*
 * Wraps one SearchResults set and splits it into pages of 30 hits for view code, reading the
 * requested page from the "spage" request parameter. init must run once after construction. It
 * stores the base URL and fixes the current page and the page count, and every iteration range,
 * link and neighbour-page method reads those values. Page content comes out in three forms: raw
 * revisions, tabular rows with cell accessors, or groups of revisions whose boundaries are
 * reported by the underlying iterator. Page links are built by cloning the base URL and setting
 * "spage" on the clone, so these methods leave the base itself unchanged.
 */
package com.evbevex.fisheye.web;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.search.SearchResults;
import com.evbevex.fisheye.search.query.ReturnClause;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * Encapsulates a query engine result set to model paging and so on so we don't
 * repeat code in JSP views.
 *
 */
public class SearchResultsExplorer {
    /**
     * Hits per page; all range and page-count arithmetic multiplies or divides by this.
     */
    private final int mPageSize = 30;
    private final SearchResults mHits;
    private UrlHelper mBaseUrl;
    /**
     * The 1-based current page, clamped by init into 1..mTotalPages. It stays 1 when there are no
     * hits, even though mTotalPages is then 0.
     */
    private int mThisPageNum;
    private int mTotalPages;
    /**
     * The number of pages on each side of the current page that get direct links; on page 15 of 30
     * the window is pages 5 to 25.
     */
    private int mNeighbours = 10;
    /**
     * Cursor for walking the neighbour window; it holds a meaningful page only after
     * initNeighbours.
     */
    private int mNeighbourPageNum;

    public SearchResultsExplorer(SearchResults hits) {
        this.mHits = hits;
    }

    //call after construction to init stuff
    public void init(HttpServletRequest req, UrlHelper base) {
        this.mBaseUrl = base;
        int firstPageNum = 1;
        // Example: 61 hits gives 61/30+1 = 3, and 2*30 = 60 < 61 keeps 3. 60 hits also starts at
        // 3, but 60 >= 60 drops it to 2. 0 hits drops 1 to 0.
        int lastPageNum = (getSize() / mPageSize)+1;  // 1-based
        if ((lastPageNum-1) * mPageSize >= getSize()) { // last page completely full, means the preceding page is really last
            --lastPageNum;
        }
        int thisPageNum = 1;
        // A missing or non-numeric value leaves page 1; numbers outside the range are clamped
        // below.
        String thisPageNumStr = req.getParameter("spage");
        if (thisPageNumStr != null) {
            try {
                thisPageNum = Integer.parseInt(thisPageNumStr);
            } catch (NumberFormatException e) {
                // ignore
            }
        }
        // The upper clamp runs before the lower one, so with zero hits (lastPageNum 0) the page
        // ends as 1, not 0.
        thisPageNum = Math.min(thisPageNum, lastPageNum);
        thisPageNum = Math.max(thisPageNum, 1);
        mThisPageNum = thisPageNum;
        mTotalPages = lastPageNum;
    }

    public UrlHelper getBaseUrl() {
        return mBaseUrl;
    }

    public int getThisPageNum() {
        return mThisPageNum;
    }

    public int getTotalPages() {
        return mTotalPages;
    }

    public boolean isEmpty() {
        return mHits.size() == 0;
    }

    public int getSize() {
        return mHits.size();
    }

    public int getIterationStart() {
        // Zero-based index of the page's first hit; page 3 starts at (3-1)*30 = 60.
        return (mThisPageNum-1) * mPageSize;
    }

    public int getIterationEnd() {
        // Exclusive end index, cut to the hit count so the last page can be short; 61 hits on page
        // 3 gives min(90, 61) = 61.
        int len = getIterationStart() + mPageSize;
        return Math.min(len, getSize());
    }

    /**
     * The items in the result set for this page.
     */
    public Iterator getItems() throws DbException {
        // The returned iterator counts positions from start to end itself, because the revision
        // iterator only receives start and is given no page end.
        final int start = getIterationStart();
        final int end = getIterationEnd();
        final SearchResults.RevisionResultsIterator iter = mHits.iterateRevisions(start);
        return new Iterator() {
            int i = start;
            public boolean hasNext() {
                return i < end;
            }

            public Object next() {
                i++;
                return iter.next();
            }

            public void remove() {
                throw new UnsupportedOperationException();
            }
        };

    }

    // generic tabular (non-grouped) results
    public Iterator getTabularRows() throws DbException {
        final int start = getIterationStart();
        final int end = getIterationEnd();
        final SearchResults.TabularResultsIterator iter = mHits.iterateData(start);
        return new Iterator() {
            int i = start;
            public boolean hasNext() {
                return i<end;
            }
            // Iterator.next cannot throw checked exceptions, so any failure reading the row is
            // rethrown wrapped in a RuntimeException.
            public Object next() {
                try {
                    SearchResults.ResultRow row = iter.nextRow();
                    // Group starts are reported only when the results are grouped; otherwise every
                    // row gets false.
                    boolean startOfGroup = mHits.isGrouped() && iter.isStartOfGroup();
                    // i is read before it is incremented, so the row index is the absolute
                    // zero-based position in the whole result set, not the position within the
                    // page.
                    RowDetail rowDetail = new RowDetail(row, i, startOfGroup, mHits.getMetaData());
                    i++;
                    return rowDetail;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * Column headings in return-clause field order, which matches the cell order produced by
     * RowDetail.getColumns.
     */
    public List<String> getTabularColumnNames() {
        ReturnClause md = mHits.getMetaData();
        List<String> result = new ArrayList<String>(md.numFields());
        for (int i = 0; i < md.numFields(); i++)
            result.add(md.getField(i).getColumnName());
        return result;
    }

    /**
     * Returns a sequence of group items for this page
     */
    public List<GroupItem> getGroups() throws Exception {
        final int start = getIterationStart();
        final int end = getIterationEnd();

        final SearchResults.RevisionResultsIterator iter = mHits.iterateRevisions(start);
        List<GroupItem> groups = new ArrayList(end - start);
        GroupItem group = null;
        for (int i = start; i < end; i++) {
            FileRevision item = iter.nextItem();
            boolean startOfGroup = iter.isStartOfGroup();
            // A group opens for the first item on the page even if that item continues a group
            // begun on an earlier page. Such a group is flagged as having previous items because
            // its first item is not a group start.
            if (group == null || startOfGroup) {
                group = new GroupItem(!startOfGroup);
                groups.add(group);
            }
            group.add(item);
        }
        // examine next item to see if it is in the same group
        if (group != null && iter.hasNext()) {
            iter.nextItem();
            if (!iter.isStartOfGroup()) {
                group.setMoreItemsInGroup(true);
            }
        }
        return groups;
    }

    public String getResultType() {
        return mHits.getType();
    }

    public boolean isTabularData() {
        return mHits.hasTabularResults();
    }

    public boolean isLimited() {
        return mHits.isLimited();
    }

    public int getPreLimitSize() {
        return mHits.getPreLimitSize();
    }

    public int getLimitOffset() {
        return mHits.getLimitOffset();
    }

    public int getLimitDuration() {
        return mHits.getLimitDuration();
    }

    public String getLinkPrevious() {
        // Returns an empty string on page 1, otherwise an anchor to the previous page.
        return getURL(mThisPageNum > 1, mThisPageNum - 1, "&lt&lt previous");
    }

    public String getLinkFirst() {
        // The link to page 1 appears only when page 1 lies outside the neighbour window, from page
        // 12 onward with 10 neighbours.
        return getURL(mThisPageNum > mNeighbours+1, 1, "1");
    }

    private String getURL(boolean condition, int page, String text) {
        if (!condition) {
            return "";
        }
        // Setting spage on a clone keeps the shared base URL that all the other links use
        // unaltered.
        UrlHelper url = mBaseUrl.getClone();
        url.putParam("spage", page);
        return "<a href=" + url.toString() + "> " + text + " </a>";
    }

    public String getFirstEllipsis() {
        // Shown from page 13 onward with 10 neighbours, when at least one page lies between page 1
        // and the window start.
        if (mThisPageNum > mNeighbours+2) {
            return "&#0133"; //first ellipsis
        }
        return "";
    }

    public String getPageUrl(int page) {
        UrlHelper url = mBaseUrl.getClone();
        url.putParam("spage", page);
        return url.toString();
    }

    public String getPageUrlNext(int page) {
        UrlHelper url = mBaseUrl.getClone();
        url.putParam("spage", page);
        return url.toString();
    }

    public boolean showLinkPrevious() {
        return mThisPageNum > 1;
    }

    public boolean showLink1() {
        return mThisPageNum > mNeighbours+1;
    }

    public boolean showLinkLast() {
        // True when the last page lies beyond the window; page 15 of 30 gives 25 < 30.
        return mThisPageNum+mNeighbours < mTotalPages;
    }

    public boolean showLinkNext() {
        return mThisPageNum < mTotalPages;
    }

    public boolean showFirstEllipsis() {
        return mThisPageNum > mNeighbours+2;
    }

    public boolean showSecondEllipsis() {
        // Needs at least one page between the window end and the last page; page 15 of 30 gives 25
        // < 29.
        return mThisPageNum+mNeighbours < mTotalPages-1;
    }

    public void initNeighbours() {
        // Starts the cursor at the window's lower end, and nextNeighbour steps it one page at a
        // time. The cursor has no upper limit of its own; getMaxPage gives the window's last page.
        mNeighbourPageNum = getMinPage();
    }

    public void nextNeighbour() {
        mNeighbourPageNum++;
    }

    public String getNeighbourUrl() {
        return getPageUrl(mNeighbourPageNum);
    }

    public int getMinPage() {
        // Example: page 3 gives max(-7, 1) = 1.
        return Math.max(mThisPageNum - mNeighbours, 1);
    }

    public int getMaxPage() {
        // Example: page 28 of 30 gives min(38, 30) = 30.
        return Math.min(mThisPageNum + mNeighbours, mTotalPages);
    }



    /**
     * One tabular row tied to the column metadata, carrying its absolute row index and whether it
     * opens a group.
     */
    public static class RowDetail {
        final private SearchResults.ResultRow row;
        final private int rowIndex;
        final private boolean startOfGroup;
        final private ReturnClause metadata;

        public RowDetail(SearchResults.ResultRow row, int rowIndex, boolean startOfGroup, ReturnClause metadata) {
            this.row = row;
            this.rowIndex = rowIndex;
            this.startOfGroup = startOfGroup;
            this.metadata = metadata;
        }

        public boolean isStartOfGroup() {
            return startOfGroup;
        }

        public int getRowIndex() {
            return rowIndex;
        }

        public List<CellDetail> getColumns() {
            // Builds a new list on each call, one cell per return-clause field, in field order.
            ArrayList<CellDetail> result = new ArrayList<CellDetail>();
            for (int i = 0; i < metadata.numFields(); i++) {
                ReturnClause.Field field = metadata.getField(i);
                result.add(new CellDetail(row, i, field));
            }
            return result;
        }
    }


    /**
     * Wraps access to the underlying cell data.  Has type-specific functions - the appropriate one should be called for
     * the CellDetail in question.
     */
    public static class CellDetail {
        final private SearchResults.ResultRow row;
        final private int index;
        final private ReturnClause.Field field;

        public CellDetail(SearchResults.ResultRow row, int index, ReturnClause.Field field) {
            this.row = row;
            this.index = index;
            this.field = field;
        }

        /** A convenience function that calls isInt */
        public boolean isNumber() {
            return field.isInt();
        }

        /** A convenience function that calls isDate */
        public boolean isDate() {
            return field.isDate();
        }

        /** The original field name declared in the query (e.g. 'revision.name' in "return revision.name as Filename") */
        public String getField() {
            return field.getField();
        }

        public String getAsString() {
            // Each accessor reads column index from the same row; which one fits depends on the
            // field type checked through isNumber, isDate and the field itself.
            return row.getString(index);
        }

        public String getAsStringArray() {
            return row.getStringFromArray(index);
        }

        public Map[] getAsMapArray() {
            return row.getMapArray(index);
        }

        public Path getAsPath() {
            return row.getPath(index);
        }

        public int getAsInt() {
            return row.getInt(index);
        }

        public long getAsDate() {
            // assumption is getAsDate() should only be called when isDate() returns true
            return row.getDate(index);
        }

        public Collection getAsList() {
            return row.getList(index);
        }

    }

    /**
     * Consecutive revisions of one group shown on a page, with flags telling whether the group
     * began on an earlier page or continues past this one.
     */
    public static class GroupItem {
        final private List<FileRevision> items = new LinkedList<FileRevision>();
        final private boolean previousItemsInGroup;
        /**
         * Set only by getGroups, after it peeks at the item following the page end.
         */
        private boolean moreItemsInGroup = false;

        public GroupItem(boolean previousItemsInGroup) {
            this.previousItemsInGroup = previousItemsInGroup;
        }

        void add(FileRevision item) {
            items.add(item);
        }

        void setMoreItemsInGroup(boolean moreItemsInGroup) {
            this.moreItemsInGroup = moreItemsInGroup;
        }

        public boolean isPreviousItemsInGroup() {
            return previousItemsInGroup;
        }

        public boolean isMoreItemsInGroup() {
            return moreItemsInGroup;
        }

        public FileRevision getFirst() {
            // Groups built by getGroups always hold at least one item, so this call succeeds for
            // them.
            return items.get(0);
        }

        public List<FileRevision> getItems() {
            return items;
        }

        public Set<Integer> getReviewIds() {
            // The LinkedHashSet drops review ids repeated across the group's revisions while
            // keeping first-seen order.
            Set<Integer> reviewIds = new LinkedHashSet();
            for (FileRevision frx : items) {
                reviewIds.addAll(frx.getReviewIds());
            }
            return reviewIds;
        }

    }
}
