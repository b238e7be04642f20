package com.evbevex.crucible.revision.diff.unified;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Recognises the header lines ("--- path (revision 12)", "+++ path (working copy)") and the first
 * section line ("@@ -1,5 +1,6 @@") of a unified diff entry.
 */
public class DiffMatcher {
    private static final Pattern HEADER = Pattern.compile("^(---|\\+\\+\\+) (\\S+)\\s*(?:\\((?:revision )?([^)]*)\\)|\\t.*)?\\s*$");
    private static final Pattern SECTION = Pattern.compile("^@@ -(\\d+)(?:,(\\d+))? \\+(\\d+)(?:,(\\d+))? @@.*");

    public static class Header {
        private final String path;
        private final String revision;

        Header(String path, String revision) {
            this.path = path;
            this.revision = revision;
        }

        public String getPath() {
            return path;
        }

        public String getRevision() {
            return revision;
        }

        /**
         * True when the side names no revision of its own: a new file (revision 0), a working copy
         * or /dev/null.
         */
        public boolean isNullRev() {
            return revision == null || revision.equals("0") || revision.equals("working copy") || path.equals("/dev/null");
        }
    }

    public static class Section {
        private final String numberFromLines;
        private final String numberToLines;

        Section(String numberFromLines, String numberToLines) {
            this.numberFromLines = numberFromLines;
            this.numberToLines = numberToLines;
        }

        public String getNumberFromLines() {
            return numberFromLines;
        }

        public String getNumberToLines() {
            return numberToLines;
        }
    }

    public Header matchHeader(boolean from, String line) {
        Matcher m = HEADER.matcher(line);
        if (!m.matches() || !m.group(1).equals(from ? "---" : "+++")) {
            return null;
        }
        return new Header(m.group(2), m.group(3));
    }

    /**
     * A missing count means one line, as in "@@ -3 +3 @@".
     */
    public Section matchSection(String line) {
        Matcher m = SECTION.matcher(line);
        if (!m.matches()) {
            return null;
        }
        return new Section(m.group(2) == null ? "1" : m.group(2), m.group(4) == null ? "1" : m.group(4));
    }
}
