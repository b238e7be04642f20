/*
 * Carries one changeset for display, together with its file items and two flags that summarise how
 * many of those items are already in the review. The constructor computes the flags once from the
 * item list and keeps the list as given, so later changes to the list do not update them. Only the
 * truncation flag and total size can be changed after construction.
 */
package com.evbevex.crucible.explorers;

import java.util.Date;
import java.util.List;

public class ChangeSetDO {
    /**
     * True only when the list has at least one item and every item reports isInThisIteration().
     */
    private boolean allItemsInReview;
    /**
     * True only for a partial match: at least one item is in the review but not all, so this flag
     * and allItemsInReview are never both true.
     */
    private boolean someItemsInReview;

    private boolean truncated;
    /**
     * Count of revisions in the source changeset, which can exceed items.size() when truncated is
     * set.
     */
    private int totalSize;
    private String id;
    private String author;
    private String comment;
    private Date dateValue;
    private final boolean showFisheyeLinks;

    private List<ChangeSetItemDO> items;

    public ChangeSetDO(List<ChangeSetItemDO> items_, boolean truncated_, int totalSize_, String id_, String author_, String comment_, Date dateValue_, boolean fish) {
        items = items_;
        showFisheyeLinks = fish;

        // Seeding with size()>0 makes an empty list give false rather than a vacuous true; a null
        // list throws here.
        allItemsInReview = items.size()>0;
        someItemsInReview = false;
        for (ChangeSetItemDO csido : items) {
            allItemsInReview = allItemsInReview && csido.isInThisIteration();
            someItemsInReview = someItemsInReview || csido.isInThisIteration();
        }
        // Example: with three items of which two are in the review, all is false and some stays
        // true; with all three in, some is cleared to false.
        someItemsInReview = someItemsInReview && !allItemsInReview;

        truncated = truncated_;
        totalSize = totalSize_;
        id = id_;
        author = author_;
        comment = comment_;
        dateValue = dateValue_;

    }

    
    public boolean isAllItemsInReview() {
        return allItemsInReview;
    }

    public boolean isSomeItemsInReview() {
        return someItemsInReview;
    }

    public boolean isTruncated() {
        return truncated;
    }

    public void setTruncated(boolean truncated) {
        this.truncated = truncated;
    }

    public int getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(int totalSize) {
        this.totalSize = totalSize;
    }


    public List<ChangeSetItemDO> getItems() {
        return items;
    }

    public String getId() {
        return id;
    }

    public String getAuthor() {
        return author;
    }

    public String getComment() {
        return comment;
    }

    public Date getDateValue() {
        return dateValue;
    }

    public boolean isShowFisheyeLinks() {
        return showFisheyeLinks;
    }
}
