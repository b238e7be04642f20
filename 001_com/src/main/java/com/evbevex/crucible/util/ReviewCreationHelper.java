/*
 * Adds and removes file revisions on a review for one source, recording the outcome in addedItems,
 * removedItems and user-facing messages that callers read afterwards. addRevisions groups incoming
 * revisions by path and widens each group into a from/to range. It finds the range start by
 * walking the source's diff-ancestor chain with an AncestorVisitor. Each range either creates a
 * new review entry or merges into an existing entry for a congruent path, and merging only ever
 * widens that entry's range. Nothing in this class clears the three result lists, so they
 * accumulate across calls on one instance.
 */
package com.evbevex.crucible.util;

import com.evbevex.crucible.explorers.CrucibleChangeSet;
import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.model.CrucibleUser;
import com.evbevex.crucible.model.FileRevisionException;
import com.evbevex.crucible.model.FileRevisionExtraInfo;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.managers.FRXManager;
import com.evbevex.crucible.model.managers.FileRevisionManager;
import com.evbevex.crucible.model.managers.LogManager;
import com.evbevex.crucible.revision.managers.ContentManager;
import com.evbevex.crucible.revision.source.Source;
import com.evbevex.crucible.revision.source.SourceException;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.util.Pair;
import com.evbevex.fisheye.util.StringUtil;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class ReviewCreationHelper {
    private final Review review;
    private final Source source;
    private final List<FileRevisionExtraInfo> addedItems = new LinkedList<FileRevisionExtraInfo>();
    private final List<CrucibleRevision> removedItems = new LinkedList<CrucibleRevision>();
    private final List<String> messages = new LinkedList<String>();
    private ContentManager contentManager;

    /**
     * Throws the source's own exception when the source is unavailable, so no helper is ever built
     * for an unreachable source.
     */
    public ReviewCreationHelper(Source source, Review review, ContentManager contentManager) throws SourceException {
        this.source = source;
        this.review = review;
        this.contentManager = contentManager;
        if (!source.isAvailable()) {
            throw source.getException();
        }
    }

    /**
     * These getters return the live lists, so callers also see additions made by later calls.
     */
    public List<FileRevisionExtraInfo> getAddedItems() {
        return addedItems;
    }

    public List<CrucibleRevision> getRemovedItems() {
        return removedItems;
    }

    public List<String> getMessages() {
        return messages;
    }

    /**
     * True when the review already has an extra-info entry for this revision.
     */
    public boolean inThisReview(CrucibleRevision revision) {
        FileRevisionExtraInfo frx = FRXManager.getFRExtraInfo(revision, review.getId());
        return frx != null;
    }

    /**
     * Callback for visitAncestors; each method returns whether the walk should continue.
     */
    public static interface AncestorVisitor {
        boolean visitUnreviewed(RevInfoKey fr);
        boolean visitReviewed(RevInfoKey fr, Collection<Review> reviews);
    }
    public void visitAncestors(RevInfoKey cfr, AncestorVisitor v) throws FileRevisionException {
        visitAncestors(source,cfr,v);
    }
    /**
     * Walks the diff ancestors of fr from nearest to oldest, starting with fr's own ancestor, so
     * fr itself is never visited. The next key is fetched before the visitor runs. The walk ends
     * when there is no further ancestor or the visitor returns false. If the source is
     * unavailable, its reason goes into messages and nothing is visited.
     */
    public void visitAncestors(Source source, RevInfoKey fr, AncestorVisitor v) throws FileRevisionException {
        if (!source.isAvailable()) {
            messages.add(source.getReason());
            return;
        }
        // A fresh mapper is built for each walk, so each path is queried at most once during that
        // walk.
        FileRevisionToReviewMapper finder = new FileRevisionToReviewMapper(source);

        RevInfoKey next = source.getDiffRevInfoKey(fr);
        boolean keepGoing = true;
        while (next != null && keepGoing) {
            RevInfoKey current = next;
            next = source.getDiffRevInfoKey(current);
            Collection<Review> reviews = finder.findReviewsForRevision(current);
            if (reviews.isEmpty()) {
                keepGoing = v.visitUnreviewed(current);
            } else {
                keepGoing = v.visitReviewed(current, reviews);
            }
        }
    }

    /***
     * Returns the most recent reviewed diff ancestor.
     * If no diffs have been reviewed in the past, the most recent diff ancestor is returned.
     * If no diff ancestors exist, null is returned
     *
     * @param fr
     * @return The result description above.
     * @throws FileRevisionException
     */
    public RevInfoKey firstReviewedDiffAncestor(RevInfoKey fr) throws FileRevisionException {
        // Records the nearest ancestor in first and stops at the first reviewed one, which it
        // keeps in guess. With A and B unreviewed and C reviewed, the walk visits A, B, C and
        // returns C. With none reviewed it returns A, and with no ancestors it returns null.
        class Guesser implements AncestorVisitor {
            RevInfoKey first;
            RevInfoKey guess;

            public boolean visitUnreviewed(RevInfoKey fr) {
                if (first == null) {
                    first = fr;
                }
                return true;
            }

            public boolean visitReviewed(RevInfoKey fr, Collection<Review> reviews) {
                if (first == null) {
                    first = fr;
                }
                guess = fr;
                return false;
            }
        }
        Guesser v = new Guesser();
        visitAncestors(fr, v);
        return v.guess != null ? v.guess : v.first;
    }

    /***
     * Returns the most recent diff ancestor.
     * If no diffs exist, null is returned
     *
     * @param fr
     * @return The result description above.
     * @throws FileRevisionException
     */
    public RevInfoKey firstDiffAncestor(RevInfoKey fr) throws FileRevisionException {
        // Stops at the very first ancestor visited, reviewed or not, so the result is fr's
        // immediate diff ancestor, or null when there is none.
        class Guesser implements AncestorVisitor {
            RevInfoKey first;

            public boolean visitUnreviewed(RevInfoKey fr) {
                first = fr;
                return false;
            }

            public boolean visitReviewed(RevInfoKey fr, Collection<Review> reviews) {
                first = fr;
                return false;
            }
        }
        Guesser v = new Guesser();
        visitAncestors(fr, v);
        return v.first;
    }


    /**
     * Each revision goes through removeRevision, so a refused removal becomes a message rather
     * than an exception.
     */
    public void removeRevisions(final CrucibleUser currentUser, final CrucibleRevision[] revisions) {
        for (final CrucibleRevision revision : revisions) {
            removeRevision(currentUser, revision);
        }
    }

    /**
     * Applies the same per-revision handling as removeRevision to the review's current file
     * revisions.
     */
    public void removeAllRevisions(CrucibleUser currentUser) {
        List<CrucibleRevision> revisions = review.getFileRevisions();
        for (final CrucibleRevision fr : revisions) {
            if (review.removeFileRevision(fr)) {
                LogManager.log(currentUser.getDisplayName() + " removing revision " + fr.getPath() + " r" + fr.getRevision() + " from " + review.getPermaId());
                removedItems.add(fr);
            } else {
                messages.add("Could not remove " + fr.getPath() + " " + fr.getRevision() + " it's already been removed or it has comments.");
            }
        }
    }

    /**
     * When removeFileRevision returns false, the message reports the revision as already removed
     * or commented. A successful removal is logged and recorded in removedItems.
     */
    private void removeRevision(CrucibleUser currentUser, CrucibleRevision rev) {
        if (review.removeFileRevision(rev)) {
            LogManager.log(currentUser.getDisplayName() + " removing revision " + rev.getPath() + " r" + rev.getRevision() + " from " + review.getPermaId());
            removedItems.add(rev);
        } else {
            messages.add("Could not remove " + rev.getPath() + " " + rev.getRevision() + " it's already been removed or it has comments.");
        }
    }


    /**
     * Adds the range min..max to the review, or updates the range of existingFrx if it is not null.
     */
    private void addRevision(CrucibleUser currentUser, FileRevisionExtraInfo existingFrx, CrucibleRevision min, CrucibleRevision max, String attachMethod) throws SourceException {
        // A null existingFrx means a new review entry is created for max; otherwise existingFrx is
        // updated in place.
        final boolean newlyAddedFrx = existingFrx == null;
        final boolean hasComments = !newlyAddedFrx && !existingFrx.getCommentPairs().isEmpty();

        // The previous from and file revisions are captured before any change, so the outcome can
        // be compared with them at the end.
        String prevFrom = null;
        CrucibleRevision prevFile = null;
        FileRevisionExtraInfo frx;
        if (newlyAddedFrx) {
            frx = review.addFileRevision(max);
        } else {
            frx = existingFrx;
            if (frx.getFromRevision() != null) {
                prevFrom = frx.getFromRevision().getRevision();
            }
            prevFile = frx.getFileRevision();
        }
        if ("wholeFile".equals(attachMethod) || max.getId().equals(min.getId())) { //the range is a single file
            // A merge into an existing entry keeps the later of its file revision and max and
            // drops any from revision, which turns the entry into a whole-file entry.
            if (newlyAddedFrx) {
                frx.setFileRevision(max);

            } else {
                if (source.isBefore(frx.getFileRevision().getRevInfoKey(), max.getRevInfoKey())) {
                    frx.setFileRevision(max);
                }
                frx.setFromRevision(null);
            }
        } else { //the range is a diff
            if (newlyAddedFrx) {
                frx.setFileRevision(max);
                frx.setFromRevision(min);

            } else {
                // The from revision only ever moves earlier, and only when the entry already had
                // one, so a whole-file entry stays whole-file even when a diff range is merged
                // into it. For example, an entry 1.3 to 1.5 merged with 1.2 to 1.6 becomes 1.2 to
                // 1.6.
                if (frx.getFromRevision() != null && source.isBefore(min.getRevInfoKey(), frx.getFromRevision().getRevInfoKey())) {
                    frx.setFromRevision(min);
                }
                if (source.isBefore(frx.getFileRevision().getRevInfoKey(), max.getRevInfoKey())) {
                    frx.setFileRevision(max);
                }
            }
        }

        if (newlyAddedFrx) {
            logAddingFrx(frx, currentUser);
            addedItems.add(frx);
        } else {
            // When the entry has comments, only a warning is added; the update is neither logged
            // nor put into the result lists.
            if (hasComments) {
                messages.add("Note that line-based comments for " + frx.getFileRevision().getPath() + " may no longer display correctly because the revisions have been updated.");
            } else {
                // The entry counts as unchanged when its file revision string matches the snapshot
                // and its from revision string also matches, or is absent on both sides.
                if (prevFile.getRevision().equals(frx.getFileRevision().getRevision())
                        && ((frx.getFromRevision() == null && prevFrom == null) || (frx.getFromRevision() != null && frx.getFromRevision().getRevision().equals(prevFrom)))) {

                    messages.add(frx.getFileRevision().getPath() + " " + frx.getFileRevision().getRevision() + " is already included in this review.");
                } else {
                    logUpdatingFrx(frx, prevFile.getRevision(), prevFrom, currentUser);
                    messages.add(getUpdateMessage(frx, prevFile.getRevision(), prevFrom));
                    // Only a forward move of the file revision counts as replacing the old
                    // revision. A change confined to the from revision is just logged and
                    // messaged.
                    if (source.isBefore(prevFile.getRevInfoKey(), frx.getFileRevision().getRevInfoKey())) {
                        addedItems.add(frx);
                        removedItems.add(prevFile);
                    }
                }
            }
        }
    }

    /**
     * An unknown change set id raises IllegalArgumentException. Otherwise every revision of the
     * change set goes through addRevisions.
     */
    public CrucibleChangeSet addChangeSet(CrucibleUser currentUser, String csid, String attachMethod, String fromRevisionStr) throws SourceException {
        CrucibleChangeSet cs = source.getChangeSet(csid);
        if (cs == null) {
            throw new IllegalArgumentException("Specified change set id does not exist: " + csid);
        }
        addRevisions(currentUser, cs.getRevisions(), attachMethod, fromRevisionStr);
        return cs;
    }

    /**
     * The previous range uses raw revision strings, as in was (1.3 to 1.5), while the new range
     * uses display names. Either range omits its from part when it has none.
     */
    private String getUpdateMessage(FileRevisionExtraInfo frx, String prevFile, String prevFrom) {
        return "Updated " + frx.getFileRevision().getPath() + ", was (" + (prevFrom != null ? prevFrom + " to " : "") + prevFile + "), "
            + "now (" + (frx.getFromRevision() != null ? frx.getFromRevision().getRevisionDisplayName() + " to " : "") + frx.getFileRevision().getRevisionDisplayName() + ")";
    }

    public void addRevisions(CrucibleUser currentUser, Collection<CrucibleRevision> revisions, final String attachMethod, final String fromRevisionStr) throws SourceException {
        // Revisions are grouped per path. The first revision of each group is taken as the start
        // of the range and the last as its end.
        final List<Pair<Path, List<CrucibleRevision>>> list = source.groupFileRevisions(revisions);
        for (Pair<Path, List<CrucibleRevision>> pair : list) {
            List<CrucibleRevision> crucibleRevisions = pair.getSecond();
            Path path = pair.getFirst();
            CrucibleRevision min = crucibleRevisions.get(0);
            CrucibleRevision max = crucibleRevisions.get(crucibleRevisions.size() - 1);

            // The range start moves back to min's nearest diff ancestor when one exists, so the
            // earliest selected revision itself shows as a change.
            RevInfoKey rikMin = firstDiffAncestor(min.getRevInfoKey());
            if (rikMin != null) {
                min = contentManager.getLazyCrucibleRevision(source, rikMin);
            }
            // reviewedDiff starts instead from the most recent reviewed ancestor of max, or from
            // max's nearest ancestor if none was reviewed. When that yields no revision, the start
            // chosen above stays.
            if ("reviewedDiff".equals(attachMethod)) {
                CrucibleRevision lastReviewed = contentManager.getLazyCrucibleRevision(source, firstReviewedDiffAncestor(max.getRevInfoKey()));
                if (lastReviewed != null) {
                    min = lastReviewed;
                }
            } else if ("specificDiff".equals(attachMethod) && !StringUtil.nullOrEmpty(fromRevisionStr)) {
                // specificDiff: a found revision before max becomes the start and one after max
                // becomes the end. A revision that is not found, or is neither before nor after
                // max, leaves the range unchanged.
                RevInfoKey specifiedRevInfoKey = new RevInfoKey(path, fromRevisionStr);
                CrucibleRevision specified = FileRevisionManager.findRevision(source.getName(), specifiedRevInfoKey);
                if (specified != null) {
                    //revisions that are not found are ignored
                    if (source.isBefore(specifiedRevInfoKey, max.getRevInfoKey())) {
                        min = specified;
                    } else if (source.isAfter(specifiedRevInfoKey, max.getRevInfoKey())) {
                        max = specified;
                    }
                }
            }
            // The range merges into the first entry from the same source whose file revision path
            // is congruent with max. Without such an entry, addRevision creates a new one.
            FileRevisionExtraInfo existing = null;
            for (FileRevisionExtraInfo frx : review.getFrxs()) {
                if (frx.getFileRevision().getSourceName().equals(source.getName())
                        && source.comparePathCongruence(frx.getFileRevision(), max) == 0) {
                    existing = frx;
                    break;
                }
            }
            addRevision(currentUser, existing, min, max, attachMethod);
        }
    }


    /**
     * The log line is the user's display name followed by the same text as the update message.
     */
    private void logUpdatingFrx(final FileRevisionExtraInfo updatedFrx, String prevFile, String prevFrom, CrucibleUser currentUser) {
        LogManager.log(currentUser.getDisplayName() + " " + getUpdateMessage(updatedFrx, prevFile, prevFrom));
    }

    /**
     * The log shows rFROM-TO for a diff entry and rTO for an entry with no from revision.
     */
    private void logAddingFrx(FileRevisionExtraInfo frx, CrucibleUser currentUser) {
        LogManager.log(currentUser.getDisplayName() + " adding revision " + frx.getFileRevision().getPath() + " r"
                + ((frx.getFromRevision() != null) ? (frx.getFromRevision().getRevision() + "-") : "")
                + frx.getFileRevision().getRevision() + " to " + review.getPermaId());
    }
}
