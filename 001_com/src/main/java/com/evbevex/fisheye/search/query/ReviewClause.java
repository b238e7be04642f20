/*
 * Decides whether a file revision is linked to a review, chosen either by perma id or by a set of
 * meta states, and writes the clause back as query text. When the in flag is set, matches first
 * tests the revision's own review ids. When before is set, it then scans the file's history for a
 * later-dated revision that passes the same test. isReviewed resolves each review id through
 * ReviewManager and skips ids that load nothing.
 */
package com.evbevex.fisheye.search.query;

import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.State;
import com.evbevex.crucible.model.managers.ReviewManager;
import com.evbevex.crucible.model.managers.StateManager;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileHistory;
import com.evbevex.fisheye.rep.FileRevision;

import java.io.IOException;
import java.util.EnumSet;

/**
 * "in review R", "in any [states] review", "before review R", "in or before ...", "reviewed".
 * "before" matches a revision when a later revision of the same file is in such a review.
 */
public class ReviewClause extends Clause {
    private final boolean in;
    private final boolean before;
    private final String permaId;
    private final EnumSet<StateManager.MetaState> metaStates;

    public ReviewClause(boolean in, boolean before, String permaId, EnumSet<StateManager.MetaState> metaStates) {
        this.in = in;
        this.before = before;
        this.permaId = permaId;
        this.metaStates = metaStates;
    }

    public boolean matches(FileRevision rev, BaseQueryEvaluator ev) throws IOException, DbException {
        if (in && isReviewed(rev)) return true;
        if (before) {
            FileHistory hist = ev.getFileHistory(rev);
            if (hist != null) {
                for (FileRevision later : hist.getRevisions()) {
                    // Only strictly later dates count, so a revision never matches "before"
                    // through itself or through a revision with the same date.
                    if (later.getDate() > rev.getDate() && isReviewed(later)) return true;
                }
            }
        }
        return false;
    }

    private boolean isReviewed(FileRevision rev) {
        for (Integer rid : rev.getReviewIds()) {
            Review r = ReviewManager.getReviewById(rid);
            if (r == null) continue;
            // A set permaId takes precedence, and metaStates is then not consulted.
            if (permaId != null) {
                if (permaId.equalsIgnoreCase(r.getPermaId())) return true;
            } else if (metaStates != null && hasMetaState(r.getState())) {
                return true;
            }
        }
        return false;
    }

    private boolean hasMetaState(State state) {
        return (metaStates.contains(StateManager.MetaState.DRAFT) && state.isDraftMetaState())
                || (metaStates.contains(StateManager.MetaState.OPEN) && state.isOpenMetaState())
                || (metaStates.contains(StateManager.MetaState.CLOSED) && state.isClosedMetaState());
    }

    void toString(StringBuffer buf) {
        // Both flags set print "in or before ", in alone prints "in ", and any other combination
        // prints "before ".
        buf.append(in && before ? "in or before " : in ? "in " : "before ");
        if (permaId != null) {
            buf.append("review ");
            quoteString(permaId, buf);
        } else {
            buf.append("any ");
            int i = 0;
            // With no permaId this iterates metaStates, so a non-null set is needed here. EnumSet
            // iterates in the enum's declaration order, so the printed list has a stable order.
            for (StateManager.MetaState s : metaStates) {
                if (i++ > 0) buf.append(", ");
                buf.append(s.name().toLowerCase());
            }
            buf.append(" review");
        }
    }
}
