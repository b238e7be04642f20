/*
 * Extends the common file revision with the CVS state, a changeset id and a parsed Revision, and
 * builds keyword expansion info from these fields together with the inherited author, date and
 * revision.
 */
package com.evbevex.fisheye.cvsrep.cache;

import com.evbevex.fisheye.cvsrep.KeywordExpansion;
import com.evbevex.fisheye.cvsrep.Revision;
import com.evbevex.fisheye.rep.impl.CommonFileRevision;

/**
 * <p/>
 * records information about a revision of a file
 */
public class CvsRevInfo extends CommonFileRevision {

    private Revision mCvsRev;

    private String state;

    /**
     * changeset id
     */
    private String changeSetId;

    public CvsRevInfo(String sourceName) {
        super(sourceName);
    }


    public Revision getCvsRevision() {
        // The Revision is parsed from getRevision on the first call and reused after that.
        if (mCvsRev == null) mCvsRev = new Revision(getRevision());
        return mCvsRev;
    }

    public String getState() {
        return this.state;
    }

    public void setState(String state) {
        this.state = state;
    }


    public String getChangeSetId() {
        return this.changeSetId;
    }

    public void setChangeSetId(String changeSetId) {
        this.changeSetId = changeSetId;
    }

    public KeywordExpansion.KeywordExpansionInfo makeKeywordExpansionInfo(String tagname) {
        // A tag name equal to this revision's own number is dropped; for example, tagname "1.4" on
        // revision "1.4" is passed on as null.
        if (getRevision().equals(tagname)) tagname = null;
        return new KeywordExpansion.KeywordExpansionInfo(getAuthor(), getDate(), getRevision(), getState(), tagname);
    }
}
