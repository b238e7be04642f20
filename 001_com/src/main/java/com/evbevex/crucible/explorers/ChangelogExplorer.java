/*
 * Declares paging over a repository changelog: string ids with inclusive flags bound the range,
 * computeData takes a page size, and getters return changesets plus ids for stepping further back
 * or forward.
 */
package com.evbevex.crucible.explorers;

import com.evbevex.fisheye.rep.DbException;

import java.util.List;

public interface ChangelogExplorer {

    public void setFromChangeSetId(String str);

    public void setFromChangeSetIdInc(boolean val);

    public void setToChangeSetId(String str);

    public void setToChangeSetIdInc(boolean val);

    public void computeData(int perPage) throws DbException;

    public List<ChangeSetDO> getChangesets() throws DbException;

    public String getNextInPast();

    public String getNextInFuture();

    public boolean isNextInFutureIsInc();

    public boolean isNextInPastIsInc();
}
