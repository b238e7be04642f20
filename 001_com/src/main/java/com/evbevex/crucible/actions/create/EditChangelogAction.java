/*
 * Serves the changelog mode of the review file editor and sends repositories that cannot report
 * changesets to the browse result instead. Request parameters set the changeset bounds. The first
 * read of the explorer or of the recent changes builds a changelog explorer from them once,
 * computes its data and wraps the resulting changesets for the view.
 */
package com.evbevex.crucible.actions.create;

import com.evbevex.crucible.explorers.ChangeSetDO;
import com.evbevex.crucible.explorers.ChangelogExplorer;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.util.StringUtil;

import java.util.List;

public class EditChangelogAction extends EditRevisionsAction {


    /**
     * Holds the changeset list it was given, as given, for the view to read.
     */
    public static class RecentChangesDO {
        private final List<ChangeSetDO> changesetInfos;

        public RecentChangesDO(final List<ChangeSetDO> changesets) {
            this.changesetInfos = changesets;
        }

        public List<ChangeSetDO> getChangeSetInfos() {
            return changesetInfos;
        }
    }

    public String execute() throws Exception {
        // Only a source that exists and is not changeset capable goes to browse; with no source
        // the base execute still runs.
        if ( getSource() != null && !getSource().isChangesetCapable() ) return "browse";
        return super.execute();
    }

    public String getEditMode() {
        return "changelog";
    }

    public void setFromid(final String fromid) {
        this.fromid = fromid;
    }

    public void setToid(final String toid) {
        this.toid = toid;
    }

    public String getJumptoid() {
        return jumptoid;
    }

    public void setJumptoid(final String jumptoid) {
        this.jumptoid = jumptoid;
    }

    public ChangelogExplorer getExplorer() throws Exception {
        initChangesets();
        return explorer;
    }

    public RecentChangesDO getRecentChanges() throws Exception {
        initChangesets();
        return recentChanges;
    }

    public void setInc(final boolean inc) {this.inc = inc; }

    private RecentChangesDO recentChanges;

    /**
     * Runs once, since a non-null recentChanges means done. While the repository is unavailable or
     * not changeset capable, nothing is built and both getters return null. It reads wbSpec as
     * doView left it.
     */
    private void initChangesets() throws DbException {
        if (recentChanges == null && isRepositoryAvailable() && getSource().isChangesetCapable()) {

            explorer = getSource().getChangelogExplorer(getPathInfo().getLocalPath(), wbSpec, getReview());
            // A jump target overrides toid and makes the bound inclusive. For example, jumptoid
            // "c" with no fromid sets the explorer's upper bound to "c", inclusive.
            if (jumptoid != null) {
                toid = jumptoid;
                inc = true;
            }
            // A non-empty fromid wins over toid, and inc then applies to the lower bound; for
            // example, fromid "a" with jumptoid "c" uses "a" inclusive and ignores "c".
            if (!StringUtil.nullOrEmpty(fromid)) {
                explorer.setFromChangeSetId(fromid);
                explorer.setFromChangeSetIdInc(inc);

            } else if (!StringUtil.nullOrEmpty(toid)) {
                explorer.setToChangeSetId(toid);
                explorer.setToChangeSetIdInc(inc); }

            explorer.computeData(10);
            final List<ChangeSetDO> changesets = explorer.getChangesets();
            recentChanges = new RecentChangesDO(changesets);
        }
    }


    private String fromid;
    private String toid;
    private ChangelogExplorer explorer;
    private boolean inc;
    private String jumptoid;
}
