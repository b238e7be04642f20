/*
 * Runs a background pass on each repository update: it loads the repository's stored notification
 * state, finds changesets newer than its saved marker, publishes one commit event per changeset
 * and saves the advanced state. Database reads and writes happen under the shared dbLock, while
 * the search and the event publishing run outside it. Every task goes to one single-thread
 * executor per listener, so passes run one at a time in submission order. getChangeSets changes
 * the CommitNotification in place, so saving after publishing records how far notifications have
 * got.
 */
package com.evbevex.fisheye.rep;

import com.atlassian.event.EventManager;
import com.atlassian.fisheye.event.CommitEventImpl;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.infinitydb.query3.EntityRangeQuery3;
import com.evbevex.fisheye.infinitydb.query3.Query3;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.impl.CommonSchema;
import com.evbevex.fisheye.search.SearchResults;
import com.evbevex.fisheye.search.query.Clause;
import com.evbevex.fisheye.search.query.DateRangeClause;
import com.evbevex.fisheye.search.query.FishQuery;
import com.evbevex.fisheye.search.query.Query3Clause;
import com.evbevex.fisheye.util.Disposer;
import com.evbevex.obfuscate.idbkexg52._Cu;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class CommitNotificationRepositoryListener implements RepositoryListener {

    /**
     * One worker thread, so two passes never read and update the same stored state at the same
     * time.
     */
    private final Executor singleThreadExecutor = Executors.newSingleThreadExecutor();
    private final InfinityDbHandle db;
    /**
     * Supplied by the caller and shared with other users of db; it is held only for the short read
     * and the short save, never during the search.
     */
    private final Object dbLock;

    public CommitNotificationRepositoryListener(InfinityDbHandle db, Object dbLock) {
        this.db = db;
        this.dbLock = dbLock;
    }

    /**
     * Returns at once; the work runs later on the executor thread, so errors are only logged and
     * never reach the caller.
     */
    public void onRepositoryUpdate(final String repositoryName) {
        singleThreadExecutor.execute(new Runnable() {
            public void run() {
                try {
                    CommitNotification commitNotification;
                    synchronized (dbLock) {
                        CommitNotificationEAV eav = new CommitNotificationEAV(db.get());
                        commitNotification = eav.getCommitNotification(repositoryName);
                    }
                    RepositoryHandle repHandle = AppConfig.getsConfig().getRepositoryManager().getRepository(repositoryName);
                    // Returning here skips both publishing and the save, so the stored state stays
                    // as it was; the disposer has not been pushed yet, so there is nothing to pop.
                    if (!repHandle.isRunning()) {
                        return;
                    }
                    try {
                        // Pushed before the engine is acquired; the finally pops it even when
                        // acquireEngine throws StateException.
                        Disposer.pushThreadInstance();
                        RepositoryEngine repEngine = repHandle.acquireEngine();
                        List<ChangeSet> changeSets = getChangeSets(commitNotification, repEngine);

                        for (ChangeSet changeSet : changeSets) {
                            CommitEventImpl commitEvent = new CommitEventImpl(repositoryName, changeSet.getId());
                            EventManager eventManager = (EventManager) SpringContext.getComponent("eventManager");
                            eventManager.publishEvent(commitEvent);
                        }
                        // A new EAV is opened under the lock to persist the last revision, serial
                        // number and check time set by getChangeSets.
                        synchronized (dbLock) {
                            CommitNotificationEAV eav = new CommitNotificationEAV(db.get());
                            eav.saveCommitNotification(commitNotification);
                        }
                    } catch (RepositoryHandle.StateException se) {
                        Logs.APP_LOG.error("Unexpected state exception", se);
                    } finally {
                        Disposer.popThreadInstance();
                    }
                } catch (DbException dbe) {
                    Logs.APP_LOG.error("Error accessing commit notification data", dbe);
                }
            }
        });
    }

    /**
     * Builds a search grouped by changeset and ordered by date, then takes one ChangeSet per
     * result group. Caught exceptions are logged, and an empty list is returned in that case.
     * lastChecked is always set before returning, while the last revision and cache serial number
     * change only when the search returns results.
     */
    private List<ChangeSet> getChangeSets(CommitNotification commitNotification, RepositoryEngine repEngine) {
        List<ChangeSet> changeSets = new ArrayList<ChangeSet>();

        RevisionCache revCache = repEngine.getRevisionCache();
        // Taken before querying, so a cache change made while the search runs gets a later
        // modified date than the stored check time and triggers another pass.
        long checked = System.currentTimeMillis();
        try {
            long revLastMod = revCache.getLastModifiedDate();
            long currentCSN = revCache.getCacheSerialNumber();
            // When the cache has not changed since the last check, no search runs and an empty
            // list is returned.
            if (revLastMod > commitNotification.getLastChecked()) {
                FishQuery query = new FishQuery();
                query.setGroupBy(FishQuery.GROUP_CHANGESET);

                Clause where = null;

                RevInfoKey lastRevision = commitNotification.getLastRevision();
                int lastRevid = -1;
                if (lastRevision != null) {
                    long lastCSN = commitNotification.getCacheSerialOfLastRevision();
                    // The stored revision is trusted only if the cache serial number recorded with
                    // it still matches. For example, stored 7 and current 8 leaves where null, so
                    // the date range from lastChecked is used instead.
                    if (lastCSN != currentCSN) {
                        Logs.APP_LOG.debug("CSN changed, skipping lastRevisionSent");
                    } else {
                        FileRevision rev = revCache.getFileRevision(lastRevision);
                        if (rev != null) {
                            lastRevid = rev.getRevID();
                            where = revidClauseAfter(lastRevid);
                        }
                    }
                }
                // Also reached when there is no stored revision or the cache no longer finds it.
                if (where == null) {
                    where = dateRangeClauseFrom(commitNotification.getLastChecked());
                }

                query.setWhereClause(where);
                query.setOrderBy(FishQuery.ORDER_BY_TYPE.DATE);

                SearchResults collator = repEngine.getSearchManager().runQuery(query, true);

                if (collator.getPostLimitSize() > 0) {
                    SearchResults.RevisionResultsIterator it = collator.iterateRevisions(0);
                    while (it.hasNext()) {
                        FileRevision fr = it.nextItem();
                        // Keeps the highest revid seen; since lastRevid starts at -1 or the stored
                        // revid, only newer revisions move the marker.
                        if (fr.getRevID() > lastRevid) {
                            lastRevid = fr.getRevID();
                            lastRevision = fr.getRevInfoKey();
                        }
                        // Only the first revision of each group adds a changeset, so a changeset
                        // with many files is added once per group.
                        if (it.isStartOfGroup()) {
                            String csid = (String) it.currentGroup();
                            ChangeSet cs = revCache.getChangeSet(csid);
                            changeSets.add(cs);
                        }
                    }

                    // Reached only when results exist, so an empty search keeps the previous
                    // marker.
                    commitNotification.setLastRevision(lastRevision);
                    commitNotification.setCacheSerialOfLastRevision(currentCSN);
                }
            }
        } catch (DbException e) {
            Logs.APP_LOG.error("Exception processing search results", e);
        } catch (Exception e) {
            Logs.APP_LOG.error("Exception running search", e);
        }
        // Set even after a caught exception, so a failed search is not repeated until the cache's
        // modified date passes this time.
        commitNotification.setLastChecked(checked);
        return changeSets;
    }

    /**
     * Range query over revision entities whose start is built from the given revid followed by an
     * infinity marker, with no end bound (null).
     */
    private static Clause revidClauseAfter(int revid) {
        _Cu start = _Cu.alloc().append(revid).appendInfinity();
        Query3 q = new EntityRangeQuery3(CommonSchema.RevInfo.ENTITY, start, null);
        return new Query3Clause(q);
    }

    /**
     * Inclusive minimum with no maximum, so revisions dated exactly at d are included.
     */
    private static DateRangeClause dateRangeClauseFrom(long d) {
        DateRangeClause clause = new DateRangeClause();
        clause.setMin(d);
        clause.setMinInclusive(true);
        return clause;
    }
}
