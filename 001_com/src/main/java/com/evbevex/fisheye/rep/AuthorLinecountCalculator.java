/*
 * calcBlame walks revision ids upward from the graph's stored done-minimum while the DAO has them
 * and no stop is requested, skipping ids the BucketGraph already marks done. For each one, blameOf
 * rebuilds the per-line author list along the ancestor chain and memoises every step in the blames
 * map. The per-author change then goes into the graph. Done marks and the new minimum are
 * committed together at the end, so a stopped run resumes where it left off.
 */
package com.evbevex.fisheye.rep;

import com.evbevex.fisheye.bucket.BucketGraph;
import com.evbevex.fisheye.cache.BaseRevisionCache;
import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.impl.CommonRevInfoDAO;
import com.evbevex.fisheye.util.SumMap;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.LinkedList;

/**
 * Adds the line counts per author of every revision not yet counted to the repository's line
 * count buckets. Each file revision's blame comes from its ancestor's: the removed lines are taken
 * from the top of the file, the added lines are the revision author's.
 */
public class AuthorLinecountCalculator {

    private final BaseRevisionCache cache;
    private final RepositoryStatus status;
    private final String repname;
    /**
     * Blame after each revision, keyed by revid; it is never cleared, so later chains stop at the
     * first memoised ancestor and it grows with every revision visited by this instance.
     */
    private final Int2ObjectOpenHashMap<AuthorBlameLines> blames = new Int2ObjectOpenHashMap<AuthorBlameLines>();

    public AuthorLinecountCalculator(RevisionCache cache, RepositoryStatus status, String repname) {
        // The cast throws ClassCastException unless the cache is a BaseRevisionCache, whose
        // database, case flag and string tables the graph needs.
        this.cache = (BaseRevisionCache) cache;
        this.status = status;
        this.repname = repname;
    }

    public AuthorLinecountCalculator(RepositoryEngine engine) {
        this(engine.getRevisionCache(), engine.getStatus(), engine.getName());
    }

    public void calcBlame() throws DbException {
        BucketGraph graph = new BucketGraph(cache.getInfDb(), repname, cache.isCaseSensitive(), cache.getCommonStringTables());
        CommonRevInfoDAO dao = cache.getCommonRevInfoDAO();
        // A negative stored minimum is clamped, so scanning starts at revid 0 at the lowest.
        int start = Math.max(graph.getAuthorBlameDoneMinimum(), 0);
        int revid = start;
        // Ends at the first revid the DAO lacks; on a stop request revid is left at the first id
        // not handled.
        for (; dao.exists(revid) && !status.isStopRequested(); revid++) {
            if (graph.isAuthorBlameDone(revid)) {
                continue;
            }
            status.setMessage("Calculating line counts: revision " + revid);
            FileRevision rev = cache.getFileRevision(revid);
            SumMap<String> diff = SumMap.getInstance();
            blameOf(rev, diff);
            graph.addRevision(rev.getPath(), rev.getBranch(), rev.getDateValue(), diff, rev.getAuthor(), rev.isTrunkLike(), 1);
            graph.setAuthorBlameDone(revid);
        }
        // Records the first revid not handled; e.g. with revids 0 to 41 present it becomes 42, and
        // ids below it that were not done are rechecked only through isAuthorBlameDone.
        graph.setAuthorBlameDoneMinimum(revid);
        graph.commit();
        status.setMessage("");
    }

    /**
     * The blame after the revision; the change against its ancestor goes into diff.
     */
    private AuthorBlameLines blameOf(FileRevision rev, SumMap<String> diff) throws DbException {
        // Collects revisions oldest first, back to the nearest ancestor that already has a
        // memoised blame.
        LinkedList<FileRevision> chain = new LinkedList<FileRevision>();
        AuthorBlameLines blame = null;
        for (FileRevision r = rev; r != null; ) {
            blame = blames.get(r.getRevID());
            if (blame != null) {
                break;
            }
            chain.addFirst(r);
            AncestorLink link = r.getAncestorLink();
            // A missing link or a negative ancestor revid ends the walk, and the chain then starts
            // from an empty blame.
            r = link == null || link.getRevid() < 0 ? null : cache.getFileRevision(link.getRevid());
        }
        if (blame == null) {
            blame = new AuthorBlameLines();
        }
        for (FileRevision r : chain) {
            // Only the requested revision's change reaches the caller's diff; the ancestors'
            // changes go into maps that are dropped.
            SumMap<String> d = r == rev ? diff : SumMap.<String>getInstance();
            blame = blame.getCopy();
            try {
                if (r.isDead()) {
                    // A dead revision gives up every line.
                    blame.removeBlame(0, blame.size(), d);
                } else {
                    // Removed lines come off the top, capped at the current size; the author then
                    // gets enough top lines to reach the new count, e.g. size 10, 3 removed, 12
                    // lines leaves 7 and adds 5.
                    blame.removeBlame(0, Math.min(r.getLinesRemoved(), blame.size()), d);
                    blame.addBlame(r.getAuthor(), 0, Math.max(r.getLineCount() - blame.size(), 0), d);
                }
            } catch (AuthorBlameException e) {
                // The error is only logged; the blame as edited so far is still stored and used
                // for descendants.
                Logs.APP_LOG.debug("author blame of " + r.getRevInfoKey() + ": " + e.getMessage());
            }
            blames.put(r.getRevID(), blame);
        }
        return blame;
    }
}
