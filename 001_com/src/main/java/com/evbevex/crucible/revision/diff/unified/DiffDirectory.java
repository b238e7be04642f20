/*
 * Reads a unified diff file in the given charset and returns one DiffRevisionsInfo for each file
 * entry it recognises. list() scans the file line by line for a from-header that is directly
 * followed by a to-header and then a section line. It hands each such triple to processMatches,
 * which derives line counts, path and revision names, and then list() gives the result a running
 * index. The line reader and the underlying stream are closed in a finally block even when reading
 * fails.
 */
package com.evbevex.crucible.revision.diff.unified;

import com.evbevex.crucible.revision.diff.DiffRevisionsInfo;
import com.evbevex.crucible.revision.diff.Directory;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.io.IOHelper;
import com.evbevex.fisheye.io.LineReader;
import com.evbevex.fisheye.io.ReaderLineReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.List;

public class DiffDirectory implements Directory {
    private final File file;
    private final String charset;
    /**
     * Revision name given to the "to" side whenever that side is not a null revision.
     */
    private static final String WORKING_COPY = "working copy";

    /**
     * Stateful only as far as DiffMatcher is; each list() call reuses this one matcher.
     */
    private DiffMatcher diffMatcher = new DiffMatcher();

    public DiffDirectory(File file, String charset) {
        this.file = file;
        this.charset = charset;
    }

    public List<DiffRevisionsInfo> list() throws IOException {
        ReaderLineReader lineReader = null;
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            lineReader = new ReaderLineReader(LineReader.Mode.MODE_MIXED,
                    new BufferedReader(new InputStreamReader(in, charset)));

            LinkedList<DiffRevisionsInfo> files = new LinkedList<DiffRevisionsInfo>();
            String line, nextLine;
            DiffMatcher.Header fromHeader, toHeader;
            DiffMatcher.Section section;
            // Counts only accepted entries, so indexes run 0, 1, 2… in file order with no gaps for
            // skipped lines.
            int idx = 0;
            while ((line = lineReader.readLine()) != null) {
                fromHeader = diffMatcher.matchHeader(true, line);
                if (fromHeader != null) {
                    // If this line is not a to-header, it has already been consumed and is not
                    // re-examined as a possible from-header; scanning continues with the line
                    // after it.
                    nextLine = lineReader.readLine();
                    if (nextLine != null) {
                        toHeader = diffMatcher.matchHeader(false, nextLine);
                        if (toHeader != null) {
                            nextLine = lineReader.readLine();
                            if (nextLine != null) {
                                // If matchSection yields null here, the entry is still added, and
                                // processMatches falls back to zero line counts.
                                section = diffMatcher.matchSection(nextLine);
                                DiffRevisionsInfo dri = processMatches(fromHeader, toHeader, section);
                                dri.setIndex(idx++);
                                files.add(dri);
                            }
                        }
                    }
                }
            }
            return files;
        } finally {
            // Closes the reader first and then the raw stream, so the stream is released even if
            // closing the reader does not reach it.
            IOHelper.close(lineReader);
            IOHelper.close(in);
        }
    }

    private DiffRevisionsInfo processMatches(DiffMatcher.Header fromHeader, DiffMatcher.Header toHeader,
                                             DiffMatcher.Section section) {
        DiffRevisionsInfo dri = new DiffRevisionsInfo();

        // Counts arrive as strings; a missing section or missing count becomes 0, while a
        // non-numeric count would throw NumberFormatException out of list().
        int fromLines = section != null && section.getNumberFromLines() != null ?
                Integer.parseInt(section.getNumberFromLines()) : 0;
        dri.setFromLines(fromLines);

        int toLines = section != null && section.getNumberToLines() != null ?
                Integer.parseInt(section.getNumberToLines()) : 0;
        dri.setToLines(toLines);

        // A null revision on the from side marks an added file: the path comes from the to header
        // and there is no from revision. A from path is still recorded if the section reports,
        // say, 3 from-lines.
        if (fromHeader.isNullRev()) {
            dri.setPath(new Path(toHeader.getPath()));
            if (fromLines > 0)
                dri.setFromPath(new Path(fromHeader.getPath()));
            dri.setFromRevisionName(null);
            dri.setToRevisionName(WORKING_COPY);

        } else if (toHeader.isNullRev()) {
            // A null revision on the to side marks a removal: the path and revision come from the
            // from header, and there is no to revision.
            dri.setPath(new Path(fromHeader.getPath()));
            dri.setFromRevisionName(fromHeader.getRevision());
            dri.setToRevisionName(null);

        } else {
            // Both sides are real, so the from header's revision is compared against the working
            // copy.
            dri.setPath(new Path(fromHeader.getPath()));
            dri.setFromRevisionName(fromHeader.getRevision());
            dri.setToRevisionName(WORKING_COPY);
        }

        return dri;
    }
}
