/*
 * Checks an svn repository setting in two separate steps. checkRepoSettings only parses the
 * repository URL locally, while pingAndValidateAccess asks the server for HEAD info at a given
 * URL. Each step turns its failure into a ConfigException that names the URL.
 */
package com.evbevex.fisheye.svn;

import com.evbevex.fisheye.config.ConfigException;
import com.evbevex.fisheye.rep.RepositoryClientException;
import com.evbevex.fisheye.rep.RepositoryStatus;
import com.evbevex.fisheye.rep.RepositoryTester;

import org.tigris.subversion.javahl.Revision;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;

/**
 * Checks a Subversion repository setting: its URL is one the client can use and the repository
 * answers there.
 */
public class SvnRepositoryTester implements RepositoryTester {
    private final SvnThrottledClient client;
    private final SvnRepositoryInfo repInfo;

    public SvnRepositoryTester(SvnThrottledClient client, SvnRepositoryInfo repInfo, String accessKey) {
        this.client = client;
        this.repInfo = repInfo;
    }

    public void checkRepoSettings() throws ConfigException {
        // The URL checked is the root URL with the encoded base path appended, or the root URL
        // alone for an empty base.
        String url = repInfo.getRepositoryRoot(-1);
        try {
            // Only parses the URL as already URI-encoded, and nothing is sent to the server.
            SVNURL.parseURIEncoded(url);
        } catch (SVNException e) {
            throw new ConfigException("Invalid Subversion URL " + url + ": " + e.getErrorMessage().getMessage());
        }
    }

    public void pingAndValidateAccess(String url, RepositoryStatus status) throws ConfigException {
        // The status message is set before the request, so it shows while the request is pending.
        status.setMessage("Checking access to " + url);
        try {
            // The returned info is discarded, because the call succeeding is itself the proof of
            // access.
            client.info2(url, Revision.HEAD, Revision.HEAD, false);
        } catch (RepositoryClientException e) {
            throw new ConfigException("Unable to access the Subversion repository at " + url + ": " + e.getMessage(), e);
        }
    }
}
