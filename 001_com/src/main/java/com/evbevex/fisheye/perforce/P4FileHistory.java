package com.evbevex.fisheye.perforce;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.SortedMapFileHistory;
import com.evbevex.fisheye.util.SortedMultiMap;

import java.util.ArrayList;
import java.util.List;

public  class P4FileHistory extends SortedMapFileHistory {

    public P4FileHistory(Path path, SortedMultiMap<Long, FileRevision> revisions) {
        super(path, revisions);
    }

    /**
     * Resolution order is: an exact changelist, then the nearest earlier changelist with a
     * revision at lpath, then a tag, then a branch, then HEAD. Returns null when nothing matches.
     */
    public String resolveRevisionFromString(Path lpath, String s) {
        try {
            // try the rev first
            Long rev = Long.valueOf(s);
            if (getRevisionMap().containsKey(rev)) {
                return s;
            } else {
                // With revisions at 10 and 20, "15" resolves to "10". If no earlier revision has
                // lpath, a numeric string falls through to the tag search.
                SortedMultiMap<Long, FileRevision> headMap = getRevisionMap().headMap(rev);
                List<Long> keys = new ArrayList<Long>(headMap.keySet());

                // reverse search, starting with the end
                for (int i = keys.size() - 1; i >= 0; i--) {
                    Long key = keys.get(i);
                    List<FileRevision> valueList = headMap.getList(key);

                    // for the value list, find one with the matching path and return the revision
                    for (FileRevision revision : valueList) {
                        if (revision.getPath().equals(lpath)) {
                            return key.toString(); // exit quickly
                        }
                    }
                }
            }
        } catch (NumberFormatException e) {
            // not a number; try tags next
        }
        // linear search for tag or branch match
        FileRevision br = null;
        for (FileRevision info : getRevisions()) {
            if (info.getTags().contains(s))
                return info.getRevision();

            // Among revisions on branch s, the one with the latest date wins. On equal dates the
            // earlier entry is kept.
            if (info.getBranch().equals(s)) {
                if (br == null)
                    br = info;
                else if (info.getDate() > br.getDate())
                    br = info;
            }
        }
        if (br != null)
            return br.getRevision();

        // finally try HEAD keyword
        if ("HEAD".equals(s))
            return getHead();

        return null;
    }


    public String getMainBranch() {
        return "head";
    }

}
