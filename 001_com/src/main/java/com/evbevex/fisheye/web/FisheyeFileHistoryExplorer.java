/*
 * Groups a file's revisions by branch name, reversing each branch's revision list before adding
 * them. With a wayback spec, only matching revisions are kept and the rest are counted.
 * getBranchNames sorts branch names alphabetically and moves the main branch to the front.
 */
package com.evbevex.fisheye.web;

import com.evbevex.fisheye.rep.FileHistory;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.util.MultiMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class FisheyeFileHistoryExplorer {

    private final MultiMap<String, FileRevision> mBranchMap = new MultiMap<String, FileRevision>();
    private int mWbSkippedCount = 0;
    private String mMainBranchName;

    public FisheyeFileHistoryExplorer(FileHistory history, WaybackSpec wb) {
        mMainBranchName = history.getMainBranch();
        for (String br : history.getBranches()) {
            List revs = history.getRevisions(br);
            // Reverses the list returned by getRevisions in place, so revisions are added in the
            // opposite order to the history's listing.
            Collections.reverse(revs);

            for (Object obj : revs) {
                String rev = (String) obj;
                FileRevision info = history.getRevision(rev);

                if (wb != null) {
                    if (wb.matches(info, true)) {
                        mBranchMap.add(br, info);
                    } else {
                        mWbSkippedCount++;
                    }
                } else {
                    mBranchMap.add(br, info);
                }
            }
        }
    }

    public int getWaybackSkippedCount() {
        return mWbSkippedCount;
    }

    public Map<String,List<FileRevision>> getInfoMap() {
        return mBranchMap.map();
    }

    public List<String> getBranchNames() {
        List<String> l = new ArrayList<String>(mBranchMap.keySet());
        Collections.sort(l);
        int i = l.indexOf(mMainBranchName);
        // An index of 0 (already first) or -1 (main branch absent) leaves the sorted order
        // unchanged.
        if (i > 0) {
            l.add(0, l.remove(i));
        }
        return l;
    }
}
