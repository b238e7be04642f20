package com.evbevex.fisheye.diff.view;

import com.evbevex.fisheye.diff.Diff;
import com.evbevex.fisheye.diff.LineComparator;
import com.evbevex.fisheye.diff.TextFileDiffSequences;
import com.evbevex.fisheye.io.IndexedLineReader;
import com.evbevex.fisheye.syntax.SyntaxDefinition;
import com.evbevex.fisheye.web.FileDiffExplorer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class DiffPrinterTest {

    private static IndexedLineReader lines(final String text) {
        return new IndexedLineReader() {
            public CharSequence getCharSequence() {
                return text;
            }
        };
    }

    /**
     * Each row as "from|to" with "n:text" per side (0 based numbers) and "-" for a missing side.
     */
    private static List<String> rows(String a, String b, int context, boolean sideBySide) throws Exception {
        IndexedLineReader l1 = lines(a);
        IndexedLineReader l2 = lines(b);
        // PASS_THRU syntax is used, with "1" and "2" as the revision labels; the boolean before
        // the last one selects side-by-side.
        FileDiffExplorer exp = new FileDiffExplorer(l1, l2,
                Diff.diff(new TextFileDiffSequences(l1, l2, LineComparator.fromDiffOption(""))),
                "1", "2", SyntaxDefinition.PASS_THRU, sideBySide, false);
        exp.setContextLines(context);
        DiffPrinter printer = exp.getPrinter();
        assertEquals(sideBySide, printer.isSideBySide());
        List<String> rows = new ArrayList<String>();
        for (LinePair p : printer.getLinePairs()) {
            rows.add(side(p.getFrom()) + "|" + side(p.getTo()));
        }
        return rows;
    }

    private static String side(LinePair.Line l) {
        return l == null ? "-" : l.getLineNumber() + ":" + l;
    }

    private static final String OLD = "a\nb\nc\nd\ne\nf\ng\nh\ni\nj\n";
    private static final String NEW = "a\nb\nc\nD\ne\nf\ng\nh\ni\nj\nk\n";

    @Test
    public void anEditIsShownWithItsContextLinesOnly() throws Exception {
        assertEquals("[1:b|1:b, 2:c|2:c, 3:d|-, -|3:D, 4:e|4:e, 5:f|5:f, 8:i|8:i, 9:j|9:j, -|10:k]", rows(OLD, NEW, 2, false).toString());
        assertEquals("[2:c|2:c, 3:d|3:D, 4:e|4:e, 9:j|9:j, -|10:k]", rows(OLD, NEW, 1, true).toString());
    }

    @Test
    public void contextThatMeetsTheNextChangeIsNotCut() throws Exception {
        List<String> rows = rows(OLD, NEW, 3, true);
        assertEquals(11, rows.size());
        assertEquals("0:a|0:a", rows.get(0));
        assertEquals("3:d|3:D", rows.get(3));
    }

    @Test
    public void negativeContextShowsTheWholeFileAndNoChangeShowsNothing() throws Exception {
        // A negative context shows all lines: 9 unchanged, d, D and k give 12 unified rows.
        assertEquals(12, rows(OLD, NEW, -1, false).size());
        assertTrue(rows(OLD, OLD, 3, false).isEmpty());
        // An empty old text gives only added rows.
        assertEquals("[-|0:x, -|1:y]", rows("", "x\ny\n", 3, false).toString());
    }
}
