/*
 * Serves the browse mode of the review file editor. It lazily builds a repository explorer for the
 * current local path and turns the explorer's files into the Crucible ids of their latest
 * revisions. It can also swap the view result for a directory-tree fragment. The explorer is built
 * with whatever wayback spec the inherited doView has set.
 */
package com.evbevex.crucible.actions.create;

import com.atlassian.fisheye.scm.FileExplorerInfo;
import com.atlassian.fisheye.scm.RepositoryExplorer;
import com.evbevex.crucible.revision.managers.ContentManager;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.rep.DbException;

import java.util.ArrayList;
import java.util.List;

public class EditBrowseAction extends EditRevisionsAction {

    public String getEditMode() {
        return "browse";
    }

    private RepositoryExplorer explorer;

    private boolean dirtreefragrender = false;

    public void setDirtreefragrender(boolean frag) {
        this.dirtreefragrender = frag;
    }


    /**
     * Built once and cached. While the repository is unavailable it stays null, and every call
     * checks again.
     */
    public RepositoryExplorer getRepositoryExplorer() throws DbException {
        if (explorer == null && isRepositoryAvailable()) {
            Path lpath = getPathInfo().getLocalPath();
            explorer = getSource().getRepositoryExplorer(lpath, getWbSpec(), getUserPreferences());
        }
        return explorer;
    }



    /**
     * Falls back to the base empty list when there is no explorer or no file list. Otherwise it
     * returns one string id per file, in the explorer's order.
     */
    public List<String> getIdsToRemove() throws Exception {
        if ( getRepositoryExplorer() == null )  return super.getIdsToRemove();
        final List<FileExplorerInfo> files = getRepositoryExplorer().getFiles();
        if ( files == null ) return super.getIdsToRemove();
        List<String> result = new ArrayList<String>();
        for ( FileExplorerInfo file : files) result.add(String.valueOf(file.getLatestRevisionCrucibleId()));
        return result;
    }

    /**
     * The base view still runs first, so the wayback spec is parsed, but a set fragment flag
     * replaces its result, even a redirect.
     */
    protected String doView() {
        String result = super.doView();
        return dirtreefragrender?"dirTreeFrag":result;
    }

    public void setContentManager(ContentManager contentManager) {
        this.contentManager = contentManager;
    }
}
