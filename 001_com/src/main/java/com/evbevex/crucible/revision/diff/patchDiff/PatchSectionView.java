package com.evbevex.crucible.revision.diff.patchDiff;

import java.util.List;

/**
 * The part of a patch section that is shown: the lines from start (inclusive) to end
 * (exclusive) of the section.
 */
public class PatchSectionView {
    private final PatchDiff.Section section;
    private final int start;
    private final int end;

    public PatchSectionView(PatchDiff.Section section, int start, int end) {
        this.section = section;
        this.start = start;
        this.end = end;
    }

    public PatchDiff.Section getSection() {
        return section;
    }

    /**
     * The lines shown, each with its ' ', '-' or '+' prefix.
     */
    public List<String> getLines() {
        return section.getLines().subList(start, end);
    }

    /**
     * The 0 based number of the first from line shown (or of the from line that would follow).
     */
    public int getFromStart() {
        return section.getFromStart() - 1 + count(" -");
    }

    /**
     * The 0 based number of the first to line shown (or of the to line that would follow).
     */
    public int getToStart() {
        return section.getToStart() - 1 + count(" +");
    }

    private int count(String prefixes) {
        int n = 0;
        for (String line : section.getLines().subList(0, start)) {
            if (prefixes.indexOf(line.charAt(0)) >= 0) {
                n++;
            }
        }
        return n;
    }

    /**
     * The text of the to side lines shown, each ending in a newline.
     */
    public CharSequence getToLines() {
        StringBuilder sb = new StringBuilder();
        for (String line : getLines()) {
            if (line.charAt(0) != '-') {
                sb.append(line, 1, line.length()).append('\n');
            }
        }
        return sb;
    }
}
