/*
 * Holds one file's revisions in a sorted multimap keyed by numeric changeset id, where one key can
 * carry several revisions, and answers history queries by scanning or ranging over it. Lookups by
 * revision string parse the string as that id, so a non-numeric string misses rather than throws.
 * The static addFileAncestry walks the cache's histories recursively, gathering revisions up to a
 * point plus those reached through non-direct ancestor links into a shared multimap.
 */
package com.evbevex.fisheye.rep;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.util.MinMaxLongRange;
import com.evbevex.fisheye.util.MultiMapList;
import com.evbevex.fisheye.util.SortedMultiMap;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

public abstract class SortedMapFileHistory implements FileHistory {
    private final SortedMultiMap<Long, FileRevision> revisions;

    private final Path path;

    public SortedMapFileHistory(Path path, SortedMultiMap<Long, FileRevision> revisions) {
        this.path = path;
        this.revisions = revisions;
    }

    /**
     * Oldest entry: the first revision under the smallest key; null on an empty map.
     */
    private FileRevision getFirst() {
        if (revisions.isEmpty()) {
            return null;
        }
        return revisions.getFirst(revisions.firstKey());
    }

    /**
     * Newest entry: the last revision under the largest key; null on an empty map.
     */
    private FileRevision getLast() {
        if (revisions.isEmpty()) {
            return null;
        }
        return revisions.getLast(revisions.lastKey());
    }

    public boolean isBinary() {
        FileRevision last = getLast();
        return last != null && last.isBinary();
    }

    public Path getPath() {
        return path;
    }


    public MinMaxLongRange getDateRange() {
        FileRevision last = getLast();
        // An empty history yields a range of zero length at the current time.
        long now = System.currentTimeMillis();
        long firstDate = last == null ? now : getFirst().getDate();
        long lastDate = last == null ? now : last.getDate();
        return new MinMaxLongRange(true, firstDate, lastDate);
    }


    public Collection<? extends FileRevision> getRevisions() {
        return revisions.values();
    }

    public List<FileRevision> getRevisionsSorted() {
        // Copies the values so sorting leaves the map untouched; sorting with the oldest-first
        // comparator and then reversing gives newest first.
        List<FileRevision> revs = new ArrayList<FileRevision>(getRevisions());
        Collections.sort(revs, FileRevision.OldestFirstComparator.INSTANCE);
        Collections.reverse(revs);
        return revs;
    }

    public FileRevision getRevision(String rev) {
        if (rev == null) {
            return null;
        }

        Long changeSetId;
        try {
            // Revision strings are decimal changeset ids, so "42" looks up key 42 while "abc"
            // yields null.
            changeSetId = Long.valueOf(rev);
        } catch (NumberFormatException e) {
            return null;
        }

        return revisions.getFirst(changeSetId);
    }


    public String getHead() {
        // Keys are copied and walked from the largest down, so the newest trunk-like revision
        // wins; within one key the list order decides.
        List<Long> csids = new ArrayList<Long>(revisions.keySet());
        ListIterator<Long> i = csids.listIterator(csids.size());
        while (i.hasPrevious()) {
            Long key = i.previous();
            List<FileRevision> revs = revisions.getList(key);
            for (FileRevision revision : revs) {
                if (revision.isTrunkLike())
                    return revision.getRevision();
            }
        }
        return null;
    }


    public List<String> getRevisions(String br) {
        List<String> branchRevisions = new ArrayList<String>();
        // Collects changeset ids, not revision strings, in the map's iteration order.
        for (FileRevision revision : revisions) {
            if (br.equals(revision.getBranch())) {
                branchRevisions.add(revision.getChangeSetId());
            }
        }
        return branchRevisions;
    }


    public Collection<String> getBranches() {
        Set<String> branches = new HashSet<String>();
        for (FileRevision revision : revisions) {
            // Both the branch a revision is on and the branches recorded on it are counted.
            branches.add(revision.getBranch());
            branches.addAll(revision.getBranches());
        }
        return branches;
    }


    public String getBranchPoint(String branch) {
        // Returns the first revision, in iteration order, that lists the branch among its
        // branches.
        for (FileRevision info : revisions) {
            if (info.getBranches().contains(branch)) {
                return info.getRevision();
            }
        }
        return null;
    }

    public String toString() {
        StringWriter writer = new StringWriter();
        PrintWriter pw = new PrintWriter(writer);
        pw.println("History for :" + path);
        for (FileRevision revision : revisions) {
            pw.println(revision);
        }
        pw.println("-----");
        pw.flush();
        return writer.toString();
    }

    public boolean containsRevision(String revision) {
        if (revision == null) {
            return false;
        }

        try {
            return revisions.containsKey(Long.valueOf(revision));
        } catch (NumberFormatException nfe) {
            return false;
        }

    }

    public String getFirstRevisionOnBranch(String branch) {
        List<FileRevision> branchRevisions = getBranchRevisions(branch);
        if (branchRevisions.isEmpty()) {
            return null;
        }
        // The first match in iteration order is taken as the first on the branch.
        FileRevision firstOnBranch = branchRevisions.get(0);
        return firstOnBranch.getChangeSetId();
    }

    private List<FileRevision> getBranchRevisions(String branch) {
        List<FileRevision> branchRevisions = new ArrayList<FileRevision>();
        for (FileRevision fileRevision : revisions) {
            if (fileRevision.getBranch().equals(branch)) {
                branchRevisions.add(fileRevision);
            }
        }
        return branchRevisions;
    }

    public SortedMultiMap<Long, FileRevision> getRevisionMap() {
        return revisions;
    }

    /**
     * Adds to ancestry the revisions of the key's path up to and including the key's changeset,
     * then recurses into earlier histories through the first revision and through ancestor links.
     * A changeset id already present ends the call, which stops cycles and repeated walks. Only
     * the top call may include dead revisions; each recursive call passes false.
     */
    public static void addFileAncestry(RepositoryCache cache, MultiMapList<Long, FileRevision> ancestry, final RevInfoKey key, boolean includeDead, boolean physicalOnly) throws DbException {
        long rev = Long.parseLong(key.getRev());
        if (ancestry.containsKey(rev)) {
            return;
        }
        SortedMapFileHistory history = (SortedMapFileHistory) cache.getFileHistory(key.getPath(), physicalOnly);
        // drop everything after this revision, and work back.
        SortedMultiMap<Long, FileRevision> revisionMap = history.getRevisionMap().headMap(rev + 1);
        if (revisionMap.size() == 0) {
            return;
        }

        List<FileRevision> firstList = revisionMap.getList(revisionMap.firstKey());
        FileRevision firstRevision = firstList.get(0);
        // A first revision not marked as added came from elsewhere, so its own key is followed;
        // the equality check keeps the call from repeating itself.
        if (!firstRevision.isAdded()) {

            RevInfoKey firstRevKey = firstRevision.getRevInfoKey();
            if (!firstRevKey.equals(key)) {
                addFileAncestry(cache, ancestry, firstRevKey, false, physicalOnly);
            }
        }

        for (Long csid : revisionMap.keySet()) {
            List<FileRevision> csidRevisions = revisionMap.getList(csid);
            for (FileRevision fileRevision : csidRevisions) {
                if (!fileRevision.isDead() || includeDead) {
                    // A revision already listed under this changeset is not added a second time.
                    if (ancestry.containsKey(csid))
                        // avoid duplicates
                        if (!ancestry.getList(csid).contains(fileRevision))
                            ancestry.add(csid, fileRevision);
                        else
                            ;
                    else
                        ancestry.add(csid, fileRevision);
                }
                AncestorLink ancestorLink = fileRevision.getAncestorLink();
                // Links of type DIRECT are not followed.
                if (ancestorLink != null && ancestorLink.getType() != AncestorLink.DIRECT) {

                    // The linked revision id is turned into a key through the cache; a null key
                    // means nothing is followed.
                    RevInfoKey ancestorKey = cache.getKey(ancestorLink.getRevid());
                    if (ancestorKey != null && !ancestorKey.equals(key)) {
                        addFileAncestry(cache, ancestry, ancestorKey, false, physicalOnly);
                    }
                }
            }
        }

    }
}
