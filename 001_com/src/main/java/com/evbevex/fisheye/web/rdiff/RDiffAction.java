/*
 * Writes a unified diff of two revisions of the requested file as plain text. It resolves r1 and
 * r2 in the file's history, copies both texts to temporary files, and diffs them line by line with
 * the comparator that diffopts chooses. Nearby hunks are then merged into @@ blocks with three
 * lines of context. The temp files and line readers are released in a finally block however the
 * diff ends, and the method returns null because it writes the response itself or sends a 404.
 */
package com.evbevex.fisheye.web.rdiff;

import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.diff.Diff;
import com.evbevex.fisheye.diff.Hunk;
import com.evbevex.fisheye.diff.HunkList;
import com.evbevex.fisheye.diff.LineComparator;
import com.evbevex.fisheye.diff.TextFileDiffSequences;
import com.evbevex.fisheye.io.IndexedLineReader;
import com.evbevex.fisheye.io.StreamIndexedLineReader;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileHistory;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.web.BaseAction;
import com.evbevex.fisheye.web.parameterbeans.BaseActionParams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

/**
 * The raw unified diff between revisions r1 and r2 of the file in the path, as text.
 */
public class RDiffAction extends BaseAction {
    /**
     * Unchanged lines printed before and after each change.
     */
    private static final int CONTEXT = 3;

    public BaseAction handleRequest(BaseActionParams params) throws ServletException, IOException, DbException {
        HttpServletRequest req = getRequest();
        RevisionCache rep = getRepositoryCache();
        FileHistory hist = rep.getFileHistory(getPathInfo().getLocalPath());
        String r1 = req.getParameter("r1");
        String r2 = req.getParameter("r2");
        // A missing history or parameter leaves the revision null, which ends in the 404 below.
        FileRevision rev1 = hist == null || r1 == null ? null : hist.getRevision(r1);
        FileRevision rev2 = hist == null || r2 == null ? null : hist.getRevision(r2);
        // Used only when r1 is not in this file's history but equals rev2's diff revision, so the
        // old side is read from another path and that path appears in the --- header.
        if (rev1 == null && rev2 != null && rev2.getDiffRevision() != null && rev2.getDiffRevision().getRev().equals(r1)) {
            // a branch point's or copy's ancestor lies on another path
            rev1 = rep.getFileRevision(rev2.getDiffRevision());
        }
        if (rev1 == null || rev2 == null) {
            send404("Need two revisions r1 and r2 of " + getPathInfo().getLocalPath());
            return null;
        }
        // Both texts go to disk so the line readers can index them; write leaves a dead revision's
        // file empty, so it diffs as all lines added or removed.
        File f1 = File.createTempFile("rdiff", ".txt");
        File f2 = File.createTempFile("rdiff", ".txt");
        IndexedLineReader lines1 = null;
        IndexedLineReader lines2 = null;
        try {
            write(rep, rev1, f1);
            write(rep, rev2, f2);
            lines1 = new StreamIndexedLineReader(f1);
            lines2 = new StreamIndexedLineReader(f2);
            HunkList hunks = Diff.diff(new TextFileDiffSequences(lines1, lines2, LineComparator.fromDiffOption(req.getParameter("diffopts"))));
            getResponse().setContentType("text/plain; charset=UTF-8");
            PrintWriter out = getResponse().getWriter();
            out.println("--- " + rev1.getPath().getPath() + "\t" + r1);
            out.println("+++ " + rev2.getPath().getPath() + "\t" + r2);
            List<Hunk> list = hunks.getHunks();
            for (int k = 0; k < list.size(); ) {
                // hunks whose contexts touch or overlap print as one
                int last = k;
                while (last + 1 < list.size() && list.get(last + 1).getFrom() - end(list.get(last)) <= 2 * CONTEXT) last++;
                Hunk first = list.get(k);
                int start1 = Math.max(0, first.getFrom() - CONTEXT);
                int end1 = Math.min(lines1.getTotalLines(), end(list.get(last)) + CONTEXT);
                // Unchanged lines pair up one to one, so file 2's block starts the same context
                // before the first hunk's to, and end2 is end1 shifted by the last hunk's change
                // in size. For example, from=10 and to=12 give start1=7 and start2=9.
                int start2 = first.getTo() - (first.getFrom() - start1);
                int end2 = list.get(last).getTo() + list.get(last).getToCount() + end1 - end(list.get(last));
                out.println("@@ -" + range(start1, end1) + " +" + range(start2, end2) + " @@");
                // pos walks file 1; the lines between one hunk's end and the next hunk's start
                // print as context.
                int pos = start1;
                for (; k <= last; k++) {
                    Hunk h = list.get(k);
                    for (int i = pos; i < h.getFrom(); i++) line(out, ' ', lines1, i);
                    for (int i = h.getFrom(); i < end(h); i++) line(out, '-', lines1, i);
                    for (int i = h.getTo(); i < h.getTo() + h.getToCount(); i++) line(out, '+', lines2, i);
                    pos = end(h);
                }
                // Trailing context up to end1.
                for (int i = pos; i < end1; i++) line(out, ' ', lines1, i);
            }
            out.flush();
        } finally {
            if (lines1 != null) lines1.dispose();
            if (lines2 != null) lines2.dispose();
            f1.delete();
            f2.delete();
        }
        return null;
    }

    private static int end(Hunk h) {
        return h.getFrom() + h.getFromCount();
    }

    private static String range(int start, int end) {
        // Printed line numbers are one-based, and an empty range is named by the line before it:
        // start 7 and end 10 give "8,3", start 5 and end 5 give "5,0".
        return (end > start ? start + 1 : start) + "," + (end - start);
    }

    private static void line(PrintWriter out, char prefix, IndexedLineReader lines, int i) {
        out.println(prefix + lines.getLine(i));
        // The marker follows the last line of either file when that file has no final newline.
        if (i == lines.getTotalLines() - 1 && !lines.isEolTerminated()) out.println("\\ No newline at end of file");
    }

    private static void write(RevisionCache rep, FileRevision rev, File f) throws IOException, DbException {
        OutputStream out = new FileOutputStream(f);
        try {
            // A dead revision leaves the file empty; the stream is closed even when fetching the
            // text fails.
            if (!rev.isDead()) rep.getTextRevision(rev.getRevInfoKey(), out, null, null);
        } finally {
            out.close();
        }
    }
}
