/*
 * Runs a query on a repository, capped by maxResults, and returns either file revision keys or a
 * table of rows.
 */
package com.atlassian.fisheye.spi.services;

import com.atlassian.fisheye.spi.data.FileRevisionKeyData;
import com.atlassian.fisheye.spi.data.TabularQueryResultData;

import java.util.List;

public interface SearchService {
    List<FileRevisionKeyData> query(String repository, String query, int maxResults);

    TabularQueryResultData queryAsRows(String repository, String query, int maxResults);
}
