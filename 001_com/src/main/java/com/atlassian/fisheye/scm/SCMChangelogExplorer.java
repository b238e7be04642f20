/*
 * Builds one page of change sets for a path by querying a ChangelogBrowser and converts them into
 * the display objects the changelog view uses. It also derives the bounds for paging to newer and
 * older pages. Callers set the from and to ids and their inclusive flags, call computeData, and
 * only then read the change sets and next-page values. Before computeData those getters return
 * null. Each file revision is marked with whether the review already contains it.
 */
package com.atlassian.fisheye.scm;

import com.atlassian.crucible.scm.ChangeSet;
import com.atlassian.crucible.scm.ChangelogBrowser;
import com.atlassian.crucible.scm.RevisionKey;
import com.evbevex.crucible.explorers.ChangeSetDO;
import com.evbevex.crucible.explorers.ChangeSetItemDO;
import com.evbevex.crucible.explorers.ChangelogExplorer;
import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.model.Review;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.web.WaybackSpec;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * This class performs data collection and is falling into Fisheye's change history explorer implementation.
 * <p/>
 *
 */
public class SCMChangelogExplorer implements ChangelogExplorer
{

    private final SCMSource source;
    private final Path path;
    private final WaybackSpec wbSpec;
    private final Review review;
    private final ChangelogBrowser browser;
    /**
     * These paging bounds are passed straight to listChanges, and null values are forwarded
     * unchanged.
     */
    private String fromId;
    private boolean includeFrom;
    private String toId;
    private boolean includeTo;
    private List<ChangeSetDO> changeSets;
    /**
     * Null unless computeData finds a further page or gets an empty page.
     */
    private String nextInFuture;
    private String nextInPast;
    /**
     * Only an empty page sets these to true, and computeData never resets them to false.
     */
    private boolean nextInFutureIsInc = false;
    private boolean nextInPastIsInc = false;

    public SCMChangelogExplorer(
            SCMSource source,
            Path path,
            WaybackSpec wbSpec,
            Review review,
            ChangelogBrowser browser)
    {
        this.source = source;
        this.path = path;
        this.wbSpec = wbSpec;
        this.review = review;
        this.browser = browser;
    }

    public void setFromChangeSetId(String fromid)
    {
        this.fromId = fromid;
    }

    public void setFromChangeSetIdInc(boolean inc)
    {
        this.includeFrom = inc;
    }

    public void setToChangeSetId(String toid)
    {
        this.toId = toid;
    }

    public void setToChangeSetIdInc(boolean inc)
    {
        this.includeTo = inc;
    }

    public void computeData(int perPage) throws DbException
    {
        // The source's principal is passed as the user for the listing, and perPage is passed as
        // the page size.
        ChangelogBrowser.ChangeSets changes = browser.listChanges(source.getPrincipal(), path.getPath(), fromId, includeFrom, toId, includeTo, perPage);

        //convert result to support classes
        List<ChangeSet> list = changes.getChangeSets();
        changeSets = new ArrayList<ChangeSetDO>(list.size());

        // Fetched once per call and reused for every revision's membership test.
        List<CrucibleRevision> cruRevsInReview = review.getFileRevisions();

        for (ChangeSet changeSet : list)
        {
            List<ChangeSetItemDO> items = new ArrayList<ChangeSetItemDO>();

            for(RevisionKey rk : changeSet.getRevisions())
            {
                // Builds a Crucible revision from the key plus whatever details the change set
                // carries for it.
                CrucibleRevision cruRev = source.makeMinimalRevision(rk, changeSet.getMaybeDetails(rk));

                // contains relies on CrucibleRevision equality to mark revisions already in the
                // review.
                items.add(new ChangeSetItemDO(cruRev, cruRevsInReview.contains(cruRev)));
            }

            // Each change set keeps its item count, id, author, comment and date, and both boolean
            // flags are false.
            changeSets.add(new ChangeSetDO(items, false, items.size(), changeSet.getCsid(), changeSet.getAuthor(), changeSet.getComment(), changeSet.getDate(), false));
        }

        //an empty page keeps the requested bounds, inclusive, for navigation
        if (changeSets.isEmpty())
        {
            // Example: from A to B with no results gives nextInFuture B and nextInPast A, both
            // inclusive.
            nextInFuture = toId;
            nextInFutureIsInc = true;
            nextInPast = fromId;
            nextInPastIsInc = true;
        }
        else
        {
            if (changes.isNewerChangeSetsExist())
            {
                // The first change set's id becomes the bound toward newer changes and the last
                // one's the bound toward older changes. Example: a page C, B, A with both flags
                // set gives nextInFuture C and nextInPast A, both exclusive.
                nextInFuture = changeSets.get(0).getId();
            }
            if (changes.isOlderChangeSetsExist())
            {
                nextInPast = changeSets.get(changeSets.size() - 1).getId();
            }
        }
    }

    /**
     * Null until computeData has run.
     */
    public List<ChangeSetDO> getChangesets() throws DbException
    {
        return changeSets;
    }

    public String getNextInPast()
    {
        return nextInPast;
    }

    public String getNextInFuture()
    {
        return nextInFuture;
    }

    public boolean isNextInFutureIsInc()
    {
        return nextInFutureIsInc;
    }

    public boolean isNextInPastIsInc()
    {
        return nextInPastIsInc;
    }
}
