/*
 * Checks that a DiffFetcher running on its own thread passes a diff failure back to the caller
 * waiting on that message's info. It also checks that after stopProcessing, a request for a
 * message that was never queued returns null. The repository URL points to a missing directory, so
 * every diff fails.
 */
package com.evbevex.fisheye.svn.diff;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.rep.DiffTextCache;
import com.evbevex.fisheye.rep.RepositoryStatus;
import com.evbevex.fisheye.svn.SvnClientFactory;
import com.evbevex.fisheye.svn.SvnLogicalPathMatcher;
import com.evbevex.fisheye.svn.SvnRepositoryInfo;
import com.evbevex.fisheye.svn.util.SvnLoader;
import com.evbevex.fisheye.util.Throttle;

import java.io.File;
import java.util.Collections;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tigris.subversion.javahl.JavaHLObjectFactory;
import org.tigris.subversion.javahl.LogMessage;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.SVNURL;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class DiffFetcherTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Builds a log message for the given revision in which alice adds /a.txt.
     */
    private static LogMessage message(long rev) {
        return JavaHLObjectFactory.createLogMessage(new SVNLogEntry(
                Collections.singletonMap("/a.txt", new SVNLogEntryPath("/a.txt", 'A', null, -1)), rev, "alice", new Date(), "add"));
    }

    @Test
    public void aFailedDiffReachesTheWaitingScannerAndStopReleasesIt() throws Exception {
        AppConfig.overrideAppHome(tmp.getRoot(), tmp.getRoot());
        AppConfig.setTestMode();
        SvnLoader.setup(null);
        String url = SVNURL.fromFile(new File(tmp.getRoot(), "gone")).toString();
        // The URL names a directory that does not exist, so the processor cannot read any diff.
        SvnRepositoryInfo repInfo = new SvnRepositoryInfo(url, "", new SvnLogicalPathMatcher(null), true, false, 0);
        DiffFetcher fetcher = new DiffFetcher();
        fetcher.setProcessor(new DiffProcessor(repInfo, new SvnClientFactory("rep", new Throttle(), null, 0).createClient(),
                new RepositoryStatus("rep"), new DiffTextCache("rep")));
        // The fetcher runs as a Runnable on its own thread, so the processing happens off the test
        // thread.
        new Thread(fetcher).start();

        // Revision 1 is queued, and the next call waits for its info and receives the failure as
        // an SvnDiffException.
        fetcher.processMessages(new LogMessage[]{message(1)});
        try {
            fetcher.getMessageInfo(message(1));
            fail("there is no repository to diff");
        } catch (SvnDiffException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Unable to get the diffs of revision 1"));
        }
        fetcher.stopProcessing();
        // Revision 2 was never queued. Once processing has stopped, the call gives null.
        assertNull(fetcher.getMessageInfo(message(2)));
    }
}
