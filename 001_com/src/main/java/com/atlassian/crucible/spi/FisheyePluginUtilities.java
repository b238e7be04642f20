/*
 * Utility contract giving plugins a static directory, a base URL and a check of whether a
 * repository name is already in use for a request.
 */
package com.atlassian.crucible.spi;

import javax.servlet.http.HttpServletRequest;

public interface FisheyePluginUtilities {
    String getStaticDir();

    String getBaseUrl();

    boolean isRepoNameInUse(String name, HttpServletRequest req);
}
