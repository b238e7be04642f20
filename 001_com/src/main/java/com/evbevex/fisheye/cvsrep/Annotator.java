package com.evbevex.fisheye.cvsrep;

import com.evbevex.fisheye.rep.Blame;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileHistory;
import com.evbevex.fisheye.rep.FileRevision;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Names, for each line of a revision, the revision that brought it in. A line keeps its place in
 * the RCS file from the delta that added it, so walking the ancestors oldest first, the first
 * revision whose text holds a line's file chunk is the one that added it.
 */
public class Annotator {
    private final FileHistory history;
    private final ChangeTree tree;
    private final List<Blame.BlameChunk> chunks = new ArrayList<Blame.BlameChunk>();

    public Annotator(FileHistory history, ChangeTree tree) {
        this.history = history;
        this.tree = tree;
    }

    public void annotate(Revision rev) throws DbException {
        Map<FileChunk, Revision> origin = new HashMap<FileChunk, Revision>();
        Map<FileChunk, Integer> originLine = new HashMap<FileChunk, Integer>();
        List<FileChunk> lines = null;
        try {
            for (Revision r : tree.getAncestors(rev)) {
                lines = tree.getRevisionText(r);
                for (int i = 0; i < lines.size(); i++) {
                    if (!origin.containsKey(lines.get(i))) {
                        origin.put(lines.get(i), r);
                        originLine.put(lines.get(i), i + 1);
                    }
                }
            }
        } catch (ChangeTree.DiffTextException e) {
            throw new DbException(e.getMessage());
        }
        chunks.clear();
        if (lines == null) return;
        Blame.BlameChunk cur = null;
        Revision curRev = null;
        for (int i = 0; i < lines.size(); i++) {
            Revision r = origin.get(lines.get(i));
            if (cur != null && r.equals(curRev)) {
                cur.incLength(1);
                continue;
            }
            FileRevision fr = history == null ? null : history.getRevision(r.toString());
            if (fr == null) throw new DbException("revision " + r + " is not in the cache");
            cur = new Blame.BlameChunk(fr, i + 1, originLine.get(lines.get(i)));
            curRev = r;
            chunks.add(cur);
        }
    }

    public List<Blame.BlameChunk> getChunks() {
        return chunks;
    }
}
