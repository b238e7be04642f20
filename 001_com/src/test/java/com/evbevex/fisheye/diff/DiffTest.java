/*
 * Checks line diffs built with Diff over two strings under LineComparator options, and the
 * word-level regions found by EDiff. A hunk prints as "start,count -> start,count" for the old and
 * new text, counting lines from 0.
 */
package com.evbevex.fisheye.diff;

import static org.junit.Assert.assertEquals;

import com.evbevex.fisheye.io.IndexedLineReader;
import com.evbevex.fisheye.syntax.RegionList;
import java.io.IOException;
import org.junit.Test;

public class DiffTest {

    /**
     * The reader only supplies getCharSequence, which is all the diff needs here.
     */
    private static IndexedLineReader lines(final String text) {
        return new IndexedLineReader() {
            public CharSequence getCharSequence() {
                return text;
            }
        };
    }

    private static String diff(String a, String b, String opts) {
        return Diff.diff(new TextFileDiffSequences(lines(a), lines(b), LineComparator.fromDiffOption(opts))).toString();
    }

    @Test
    public void diffOfTwoTextsGivesTheHunks() {
        assertEquals("[]", diff("a\nb\nc\n", "a\nb\nc\n", ""));
        assertEquals("[1,0 -> 1,2]", diff("a\nd\n", "a\nb\nc\nd\n", ""));
        assertEquals("[0,1 -> 0,0]", diff("a\nb\n", "b\n", ""));
        // The final "d" has no newline but still counts as a line, which gives the second hunk 3,0
        // -> 3,1.
        assertEquals("[1,1 -> 1,1, 3,0 -> 3,1]", diff("a\nb\nc\n", "a\nB\nc\nd", ""));
        assertEquals("[0,2 -> 0,1]", diff("x\ny\nsame\n", "z\nsame\n", ""));
    }

    @Test
    public void diffOptionsIgnoreWhiteSpaceAndBlankLines() {
        // "b" ignores only a change in the amount of whitespace ("b  c" against "b c "), but not
        // its full removal ("b c" against "bc"); "w" ignores both; "B" ignores blank lines.
        assertEquals("[1,1 -> 1,1]", diff("a\nb  c\n", "a\nb c \n", ""));
        assertEquals("[]", diff("a\nb  c\n", "a\nb c \n", "b"));
        assertEquals("[1,1 -> 1,1]", diff("a\nb c\n", "a\nbc\n", "b"));
        assertEquals("[]", diff("a\nb c\n", "a\nbc\n", "w"));
        assertEquals("[]", diff("a\n\nb\n", "a\nb\n\n\n", "B"));
        HunkList hunks = Diff.diff(new TextFileDiffSequences(lines("a\n\nb\n"), lines("a\nc\n"), LineComparator.fromDiffOption("B")));
        assertEquals("[2,1 -> 1,1]", hunks.toString());
    }

    @Test
    public void ediffMarksChangedWords() throws IOException {
        String a = "int x = foo(1);";
        String b = "int y = foo(1, 2);";
        // EDiff marks "x" in the original. The revised regions joined give "y,2", so the space
        // before 2 is not in any region.
        EDiff e = new EDiff(a, b);
        e.doDiff();
        RegionList orig = e.getOriginalRegions();
        assertEquals(1, orig.size());
        assertEquals("x", a.substring(orig.get(0).getStart(), orig.get(0).getEnd()));
        StringBuilder changed = new StringBuilder();
        for (int i = 0; i < e.getRevisedRegions().size(); i++) {
            changed.append(b, e.getRevisedRegions().get(i).getStart(), e.getRevisedRegions().get(i).getEnd());
        }
        assertEquals("y,2", changed.toString());
    }
}
