/*
 * Holds the parsed history of one RCS file, namely its binary flag, keyword expansion mode, head,
 * main branch and a map from revision strings to revisions, and answers queries by scanning that
 * map. Lookups resolve revision numbers, tags, branch names and HEAD. Branch queries derive names
 * and branch points from each revision's own branch and its list of child branches. The map passed
 * to the constructor is stored and read directly, so later changes to it show through.
 */
package com.evbevex.fisheye.cvsrep.cache;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.cvsrep.KeywordExpansion;
import com.evbevex.fisheye.cvsrep.Revision;
import com.evbevex.fisheye.rep.FileHistory;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.impl.CommonFileRevision;
import com.evbevex.fisheye.util.MinMaxLongRange;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * <p/>
 * rcs history = the bits that ,v or attic file contain about a file (revision list)
 */
public class CvsFileHistory implements FileHistory {
    private final boolean binary;
    private final KeywordExpansion expand;

    private final Path path;
    private final String head;
    private final String mainBranch;
    private final Map<String, CommonFileRevision> revisions;


    public CvsFileHistory(boolean binary, String expand, Path path, String head, String mainBranch,
                          Map<String, CommonFileRevision> revisions) {
        this.binary = binary;
        // A null expand string stays null; otherwise it is parsed once here.
        this.expand = expand == null ? null : KeywordExpansion.parse(expand);
        this.path = path;
        this.head = head;
        this.mainBranch = mainBranch;
        this.revisions = revisions;
    }

    public boolean isBinary() {
        return this.binary;
    }

    public KeywordExpansion getExpand() {
        return this.expand;
    }

    public Path getPath() {
        return this.path;
    }

    public String getHead() {
        return this.head;
    }

    public String getMainBranch() {
        return this.mainBranch;
    }

    public Collection<? extends FileRevision> getRevisions() {
        return this.revisions.values();
    }

    public FileRevision getRevision(String rev) {
        return this.revisions.get(rev);
    }

    /**
     * The list is sorted ascending with Revision.compareTo and then reversed, giving descending
     * revision order. Every value must be a CvsRevInfo, or the cast in the comparator fails.
     */
    public List<FileRevision> getRevisionsSorted() {
        List<FileRevision> result = new ArrayList<FileRevision>(revisions.values());
        Collections.sort(result, new Comparator<FileRevision>() {
            public int compare(FileRevision a, FileRevision b) {
                final Revision va = ((CvsRevInfo)a).getCvsRevision();
                final Revision vb = ((CvsRevInfo)b).getCvsRevision();
                return va.compareTo(vb);
            }
        });
        Collections.reverse(result);
        return result;
    }

    /**
     * Resolution order is an exact revision key, then the first revision in map order that carries
     * the tag, then the latest-dated revision on a branch of that name, then HEAD. A tag that is
     * named HEAD therefore wins over the file's head.
     */
    public String resolveRevisionFromString(Path lpath, String sym) {
        if (revisions.containsKey(sym)) return sym;
        // see if the string is branch's tip instead, or path's instance of tag
        FileRevision br = null;
        // A tag match returns at once, so it beats a branch match even when the branch revision
        // was seen earlier.
        for (FileRevision info : getRevisions()) {
            if (info.getTags().contains(sym)) return info.getRevision();
            if (info.getBranch().equals(sym)) {
                if (br == null) {
                    br = info;
                }
                else if (info.getDate() > br.getDate()) {
                    br = info;
                }
            }
        }

        if (br != null) return br.getRevision();
        if ("HEAD".equals(sym)) return getHead();
        return null;
    }

    /**
     * An empty history adds no dates to the range.
     */
    public MinMaxLongRange getDateRange() {
        MinMaxLongRange range = new MinMaxLongRange();
        for (FileRevision info : getRevisions()) {
            range.add(info.getDate());
        }
        return range;
    }

    public List<String> getRevisions(String br) {
        // Keys are ordered by OldestFirstComparator, so the values come out oldest first; two
        // revisions that compare equal would collapse into one entry.
        TreeMap<FileRevision, String> result = new TreeMap<FileRevision, String>(FileRevision.OldestFirstComparator.INSTANCE);
        for (FileRevision info : getRevisions()) {
            if (info.getBranch().equals(br)) result.put(info, info.getRevision());
        }
        return new ArrayList<String>(result.values());
    }

    /**
     * Returns the first revision, in map order, that lists the branch among its child branches, or
     * null if none does.
     */
    public String getBranchPoint(String branch) {
        for (FileRevision info : getRevisions()) {
            if (info.getBranches().contains(branch)) {
                return info.getRevision();
            }
        }
        return null;
    }

    /**
     * The result is the union of each revision's own branch and the branches that start from it.
     */
    public Collection getBranches() {
        Set<String> result = new HashSet<String>();
        for (FileRevision info : getRevisions()) {
            result.add(info.getBranch());
            result.addAll(info.getBranches());
        }
        return result;
    }

    /**
     * The first entry of getRevisions(branch) is the oldest revision on the branch, or null when
     * the branch has none.
     */
    public String getFirstRevisionOnBranch(String branch) {
        List<String> revs = getRevisions(branch);
        if (revs.size() > 0) {
            return revs.get(0);
        }
        return null;
    }

    /**
     * Checks if this revision is part of this file.
     */
    public boolean containsRevision(String revision) {
        return revisions.containsKey(revision);
    }
}
