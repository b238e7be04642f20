/*
 * Finds one file entry inside a stored unified-diff upload and parses its sections into line
 * lists. getSections looks up the revision's patch, takes the entry index from the part of the
 * revision name before the colon, reads the upload file and calls parse, which skips to that entry
 * and hands off to parseSections. The result is cached per object, and getSectionViews and
 * getLinesAddedRemoved both work from that cached list.
 */
package com.evbevex.crucible.revision.diff.patchDiff;

import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.model.Patch;
import com.evbevex.crucible.model.managers.PatchManager;
import com.evbevex.crucible.revision.diff.unified.DiffMatcher;
import com.evbevex.crucible.upload.UploadItem;
import com.evbevex.fisheye.io.IOHelper;
import com.evbevex.fisheye.io.LineReader;
import com.evbevex.fisheye.io.ReaderLineReader;
import com.evbevex.fisheye.util.Pair;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One file's part of an uploaded unified diff: its sections ("@@ -a,b +c,d @@" and the lines
 * after it), read from the patch on first use. The entry is found the way DiffDirectory numbers
 * them, by the index in the revision ident ("3:F", "3:T").
 */
public class PatchDiff {
    /**
     * Groups 1 and 3 are the from and to start lines; groups 2 and 4 are their optional counts.
     */
    private static final Pattern SECTION = Pattern.compile("^@@ -(\\d+)(?:,(\\d+))? \\+(\\d+)(?:,(\\d+))? @@.*");

    /**
     * A section of the diff. Starts are 1 based as in the patch; each line keeps its ' ', '-' or
     * '+' prefix.
     */
    public static class Section {
        private final int fromStart;
        private final int fromLength;
        private final int toStart;
        private final int toLength;
        private final List<String> lines = new ArrayList<String>();

        Section(int fromStart, int fromLength, int toStart, int toLength) {
            this.fromStart = fromStart;
            this.fromLength = fromLength;
            this.toStart = toStart;
            this.toLength = toLength;
        }

        public int getFromStart() {
            return fromStart;
        }

        public int getFromLength() {
            return fromLength;
        }

        public int getToStart() {
            return toStart;
        }

        public int getToLength() {
            return toLength;
        }

        public List<String> getLines() {
            return lines;
        }
    }

    private final CrucibleRevision revision;
    /**
     * Null until the first successful getSections; after that the parsed list is reused.
     */
    private List<Section> sections;

    public PatchDiff(CrucibleRevision revision) {
        this.revision = revision;
    }

    /**
     * Synchronized so concurrent callers parse the file only once; when reading or parsing fails,
     * sections stays null and the next call tries again.
     */
    private synchronized List<Section> getSections() throws PatchException {
        if (sections == null) {
            Patch patch = PatchManager.findPatch(revision);
            if (patch == null) {
                throw new PatchException("No patch for revision " + revision);
            }
            String rev = revision.getRevision();
            int index;
            try {
                // "3:F" gives 3; a name without a colon makes substring throw and a non-number
                // makes parseInt throw, and both become a PatchException here.
                index = Integer.parseInt(rev.substring(0, rev.indexOf(':')));
            } catch (RuntimeException e) {
                throw new PatchException("Not a patch revision: " + rev, e);
            }
            UploadItem item = patch.getUploadItem();
            ReaderLineReader lineReader = null;
            FileInputStream in = null;
            try {
                in = new FileInputStream(item.getItemFile());
                lineReader = new ReaderLineReader(LineReader.Mode.MODE_MIXED, new BufferedReader(new InputStreamReader(
                        in, item.getCharset() == null ? "UTF-8" : item.getCharset())));
                sections = parse(lineReader, index);
            } catch (IOException e) {
                throw new PatchException("Could not read patch " + patch.getId(), e);
            } finally {
                // Both are closed whatever happens; the stream is closed on its own because the
                // reader may never have been built.
                IOHelper.close(lineReader);
                IOHelper.close(in);
            }
        }
        return sections;
    }

    /**
     * The sections of the entry with the given index: entries are counted as DiffDirectory counts
     * them, a from header, a to header and one more line; that line starts the first section.
     */
    static List<Section> parse(LineReader lineReader, int index) throws IOException, PatchException {
        DiffMatcher matcher = new DiffMatcher();
        int idx = 0;
        String line;
        while ((line = lineReader.readLine()) != null) {
            // Only a "---" header can start an entry; every other line is skipped.
            if (matcher.matchHeader(true, line) == null) {
                continue;
            }
            String next = lineReader.readLine();
            // An entry needs the "+++" header right after the "---" one; otherwise the search goes
            // on from the line after.
            if (next == null || matcher.matchHeader(false, next) == null) {
                continue;
            }
            next = lineReader.readLine();
            if (next == null) {
                // A header pair at the very end has no section, so it is not counted and the
                // search ends in the exception below.
                break;
            }
            // The post-increment compares before counting, so index 0 selects the first complete
            // entry.
            if (idx++ == index) {
                return parseSections(lineReader, next);
            }
        }
        throw new PatchException("No entry " + index + " in patch");
    }

    private static List<Section> parseSections(LineReader lineReader, String line) throws IOException, PatchException {
        List<Section> result = new ArrayList<Section>();
        Matcher m;
        // Sections are read one after another until a line that is not a section header, such as
        // the next entry's "---" line, or the end of the patch.
        while (line != null && (m = SECTION.matcher(line)).matches()) {
            // A missing count means one line.
            Section s = new Section(Integer.parseInt(m.group(1)), m.group(2) == null ? 1 : Integer.parseInt(m.group(2)),
                    Integer.parseInt(m.group(3)), m.group(4) == null ? 1 : Integer.parseInt(m.group(4)));
            int from = 0;
            int to = 0;
            // Reads until both sides reach their counts: for "@@ -3,2 +3,3 @@" with lines " a",
            // "-b", "+c", "+d" the from side counts 2 and the to side 3, so the loop stops after
            // four lines.
            while (from < s.fromLength || to < s.toLength) {
                line = lineReader.readLine();
                if (line == null) {
                    throw new PatchException("Patch ends inside section " + m.group());
                }
                // An empty line is taken as a context line.
                char c = line.length() == 0 ? ' ' : line.charAt(0);
                if (c == '\\') {
                    // "\" lines such as "\ No newline at end of file" are neither counted nor
                    // kept.
                    continue;
                } else if (c == ' ') {
                    from++;
                    to++;
                } else if (c == '-') {
                    from++;
                } else if (c == '+') {
                    to++;
                } else {
                    throw new PatchException("Bad line in section " + m.group() + ": " + line);
                }
                // Empty lines are stored as a single space, so every kept line has a first
                // character for the prefix checks in getSectionViews and getLinesAddedRemoved.
                s.lines.add(line.length() == 0 ? " " : line);
            }
            // One side can overshoot while the other is still short: for "@@ -3,1 +3,2 @@" the
            // lines "-a", "-b", "+c", "+d" end with from at 2 against a count of 1.
            if (from > s.fromLength || to > s.toLength) {
                throw new PatchException("Section " + m.group() + " has more lines than it says");
            }
            result.add(s);
            line = lineReader.readLine();
            // Skips "\" markers after the section's last line before testing for the next header.
            while (line != null && line.startsWith("\\")) {
                line = lineReader.readLine();
            }
        }
        return result;
    }

    /**
     * The sections cut to show context lines around each change; all of every section when
     * context is negative.
     */
    public List<PatchSectionView> getSectionViews(int context) throws PatchException {
        List<PatchSectionView> views = new ArrayList<PatchSectionView>();
        for (Section s : getSections()) {
            List<String> lines = s.getLines();
            // A negative context gives one view of the whole section.
            if (context < 0) {
                views.add(new PatchSectionView(s, 0, lines.size()));
                continue;
            }
            int start = -1;
            int end = -1;
            // Each change line (any line not starting with ' ') claims a window from context lines
            // before it to context lines after it; windows that overlap or touch are merged, and a
            // gap closes the open view.
            for (int i = 0; i < lines.size(); i++) {
                if (lines.get(i).charAt(0) == ' ') {
                    continue;
                }
                int lo = Math.max(0, i - context);
                if (start >= 0 && lo > end) {
                    views.add(new PatchSectionView(s, start, end));
                    start = -1;
                }
                if (start < 0) {
                    start = lo;
                }
                end = Math.min(lines.size(), i + 1 + context);
            }
            // A section with only context lines yields no view.
            if (start >= 0) {
                views.add(new PatchSectionView(s, start, end));
            }
        }
        return views;
    }

    /**
     * Lines added (first) and removed (second) over all sections.
     */
    public Pair<Integer, Integer> getLinesAddedRemoved() throws PatchException {
        int added = 0;
        int removed = 0;
        for (Section s : getSections()) {
            for (String line : s.getLines()) {
                // Context lines count for neither side.
                if (line.charAt(0) == '+') {
                    added++;
                } else if (line.charAt(0) == '-') {
                    removed++;
                }
            }
        }
        return new Pair<Integer, Integer>(added, removed);
    }
}
