package com.atlassian.fisheye.scm;

import com.evbevex.fisheye.rep.DbException;

import java.util.List;

/**
 * Repository explorer with Fisheye-compatible API
 *
 */
public interface RepositoryExplorer
{
	/**
	 * Subdirectories shown for the path whose files getFiles lists.
	 */
	DirTree getDirTree();

    int getDeletedFilesCount();

    boolean isHideDeletedFiles();



    /**
     * @return list of repository files
     *
     * @throws DbException
     */
    List<FileExplorerInfo> getFiles() throws DbException;
}
