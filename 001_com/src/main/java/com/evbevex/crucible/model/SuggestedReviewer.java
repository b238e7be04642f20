/*
 * Gathers, for one candidate reviewer, the file revisions they contributed to with a line count
 * per file, a running line total and an open-review count set from outside. getMostContributed
 * sorts the files by line count, largest first. It sorts only when files were added since the last
 * sort, then returns the top entry.
 */
package com.evbevex.crucible.model;

import com.evbevex.fisheye.rep.FileRevision;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SuggestedReviewer {
    private final CrucibleUser crucibleUser;
    private int openReviews;
    private int loc;
    private List<SuggestedReviewerFile> files = new ArrayList<SuggestedReviewerFile>();
    /**
     * True at the start because an empty list is trivially sorted; each addFile clears it, and
     * getMostContributed sets it again after sorting.
     */
    private boolean sorted = true;

    public SuggestedReviewer(CrucibleUser crucibleUser) {
        this.crucibleUser = crucibleUser;
    }

    public void addFile(FileRevision file, int loc) {
        this.files.add(new SuggestedReviewerFile(file, loc));
        // Running total over all added files, for example addFile(a, 10) then addFile(b, 25) gives
        // getLoc() of 35.
        this.loc = this.loc + loc;
        sorted = false;
    }

    public int getOpenReviews() {
        return openReviews;
    }

    public void setOpenReviews(int openReviews) {
        this.openReviews = openReviews;
    }

    public CrucibleUser getCrucibleUser() {
        return crucibleUser;
    }

    public int getLoc() {
        return loc;
    }

    /**
     * With files of 10 and 25 lines, the sort puts 25 first and that entry is returned.
     * Collections.sort is stable, so on a tie the earlier-added file wins. With no files it
     * returns a placeholder with a null revision and 0 lines rather than null.
     */
    public SuggestedReviewerFile getMostContributed() {
        if (!sorted) {
            Collections.sort(files, new LOCComparator());
            sorted = true;
        }
        if (files.isEmpty()) {
           return new SuggestedReviewerFile(null, 0); 
        }
        return files.get(0);
    }

    class LOCComparator implements Comparator<SuggestedReviewerFile> {
        public int compare(SuggestedReviewerFile f1, SuggestedReviewerFile f2) {
            // Orders by line count descending, because f2 is compared before f1.
            return f2.getLoc() - f1.getLoc();
        }
    }

    public class SuggestedReviewerFile {
        private FileRevision filerevision;
        private int loc;

        public SuggestedReviewerFile(FileRevision filerevision, int loc) {
            this.filerevision = filerevision;
            this.loc = loc;
        }

        public FileRevision getFilerevision() {
            return filerevision;
        }

        public void setFilerevision(FileRevision filerevision) {
            this.filerevision = filerevision;
        }

        public int getLoc() {
            return loc;
        }

        public void setLoc(int loc) {
            this.loc = loc;
        }
    }
}
