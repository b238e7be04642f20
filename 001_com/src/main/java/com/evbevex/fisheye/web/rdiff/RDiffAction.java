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

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

/**
 * The raw unified diff between revisions r1 and r2 of the file in the path, as text.
 */
public class RDiffAction extends BaseAction {
    private static final int CONTEXT = 3;

    public BaseAction handleRequest(BaseActionParams params) throws ServletException, IOException, DbException {
        HttpServletRequest req = getRequest();
        RevisionCache rep = getRepositoryCache();
        FileHistory hist = rep.getFileHistory(getPathInfo().getLocalPath());
        String r1 = req.getParameter("r1");
        String r2 = req.getParameter("r2");
        FileRevision rev1 = hist == null || r1 == null ? null : hist.getRevision(r1);
        FileRevision rev2 = hist == null || r2 == null ? null : hist.getRevision(r2);
        if (rev1 == null || rev2 == null) {
            send404("Need two revisions r1 and r2 of " + getPathInfo().getLocalPath());
            return null;
        }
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
            String path = getPathInfo().getLocalPath().getPath();
            out.println("--- " + path + "\t" + r1);
            out.println("+++ " + path + "\t" + r2);
            for (Hunk h : hunks) {
                int start1 = Math.max(0, h.getFrom() - CONTEXT);
                int end1 = Math.min(lines1.getTotalLines(), h.getFrom() + h.getFromCount() + CONTEXT);
                int start2 = Math.max(0, h.getTo() - CONTEXT);
                int end2 = Math.min(lines2.getTotalLines(), h.getTo() + h.getToCount() + CONTEXT);
                out.println("@@ -" + (start1 + 1) + "," + (end1 - start1) + " +" + (start2 + 1) + "," + (end2 - start2) + " @@");
                for (int i = start1; i < h.getFrom(); i++) out.println(" " + lines1.getLine(i));
                for (int i = h.getFrom(); i < h.getFrom() + h.getFromCount(); i++) out.println("-" + lines1.getLine(i));
                for (int i = h.getTo(); i < h.getTo() + h.getToCount(); i++) out.println("+" + lines2.getLine(i));
                for (int i = h.getFrom() + h.getFromCount(); i < end1; i++) out.println(" " + lines1.getLine(i));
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

    private static void write(RevisionCache rep, FileRevision rev, File f) throws IOException, DbException {
        OutputStream out = new FileOutputStream(f);
        try {
            if (!rev.isDead()) rep.getTextRevision(rev.getRevInfoKey(), out, null, null);
        } finally {
            out.close();
        }
    }
}
