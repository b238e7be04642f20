/*
 * Reads revision data of a repository: the paths under a path, one file revision and its tags, the
 * history of a path, and change sets singly or as lists.
 */
package com.atlassian.fisheye.spi.services;

import com.atlassian.fisheye.spi.data.ChangesetData;
import com.atlassian.fisheye.spi.data.ChangesetsData;
import com.atlassian.fisheye.spi.data.FileRevisionData;
import com.atlassian.fisheye.spi.data.PathInfoData;

import java.util.Date;
import java.util.List;

public interface RevisionDataService {
    List<PathInfoData> listPaths(String repository, String path);

    FileRevisionData getRevision(String repository, String path, String rev);

    List<String> listTagsForRevision(String repository, String path, String rev);

    List<FileRevisionData> listPathHistory(String repository, String path);

    ChangesetData getChangeset(String repository, String csid);

    ChangesetsData listChangesets(String repository, String path);

    ChangesetsData listChangesets(String repository, String path, Date start);

    /**
     * The three listChangesets forms take, in turn, only a path, then also a start date, then also
     * an end date and a maximum count.
     */
    ChangesetsData listChangesets(String repository, String path, Date start, Date end, int max);
}
