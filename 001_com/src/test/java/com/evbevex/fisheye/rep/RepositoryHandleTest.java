/*
 * Tests RepositoryHandle's lifecycle with CountingEngine, which counts scans and records a forced
 * close instead of reading a repository. setUp parses a configuration with two repositories, "rep"
 * and "broken". handle(i) wraps entry i in a RepositoryConfig whose engine factory returns a
 * CountingEngine and whose tester factory returns null. The tests poll the scan counter with
 * waitFor rather than reading it straight after start or a scan request.
 */
package com.evbevex.fisheye.rep;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.RepositoryConfig;
import com.evbevex.fisheye.cache.BaseRevisionCache;
import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.config1.ConfigDocument;
import com.evbevex.fisheye.lucene.LuceneConnection;
import com.evbevex.fisheye.search.SearchManager;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class RepositoryHandleTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ConfigDocument.Config config;

    /** An engine that counts its scans; the handle and the updater are what is tested. */
    static class CountingEngine extends RepositoryEngine {
        /**
         * An atomic counter and a volatile flag let the test thread read values that the engine's
         * methods write.
         */
        final AtomicInteger slurps = new AtomicInteger();
        volatile boolean closed;

        CountingEngine(RepositoryConfig cfg) {
            super(cfg);
        }

        public void startEngine() throws IOException {
            // The check is on the repository name, so only handle(1), named "broken", fails to
            // start.
            if (getName().equals("broken")) {
                throw new IOException("cannot open cache");
            }
            cacheDir.mkdirs();
        }

        public void doSlurp() {
            slurps.incrementAndGet();
        }

        /**
         * The assertions expect exactly one scan after start and one more for each explicit
         * request, and waitFor fails if the count runs past the value.
         */
        protected long getPollPeriod() {
            return -1;
        }

        protected boolean wantInitialSlurp() {
            return true;
        }

        public void forceClose() {
            closed = true;
        }

        public SearchManager getSearchManager() {
            return null;
        }

        public LuceneConnection getLuceneConnection() {
            return null;
        }

        public RevisionCache getRevisionCache() {
            return null;
        }

        protected BaseRevisionCache getBaseRevisionCache() {
            return null;
        }

        public void requestFullscan() {
        }

        /**
         * Throws so that any call to rescan fails the test instead of passing silently.
         */
        public void rescan(String start, String end) {
            throw new UnsupportedOperationException();
        }

        public LogicalPathMatcher getPathMatcher() {
            return null;
        }

        public String getLink(RevInfoKey revInfoKey) {
            return null;
        }
    }

    @Before
    public void setUp() throws Exception {
        AppConfig.overrideAppHome(tmp.getRoot(), tmp.getRoot());
        AppConfig.setTestMode();
        config = ConfigDocument.Factory.parse("<config xmlns=\"http://www.evbevex.com/fisheye/config-1\" version=\"1.0\">"
                + "<repository-defaults><linker/><allow/></repository-defaults>"
                + "<repository name=\"rep\"><svn url=\"file:///none\"/></repository>"
                + "<repository name=\"broken\"><svn url=\"file:///none\"/></repository></config>").getConfig();
    }

    /**
     * i indexes the repositories in the parsed configuration: 0 is "rep" and 1 is "broken".
     */
    private RepositoryHandle handle(int i) {
        return new RepositoryHandle(new RepositoryConfig(config.getRepositoryArray(i), config.getRepositoryDefaults()) {
            public RepositoryEngine createRepositoryEngine() {
                return new CountingEngine(this);
            }

            public RepositoryTester createRepositoryTester() {
                return null;
            }
        });
    }

    /**
     * Polls up to 100 times, 50 ms apart, so about five seconds, and then asserts the exact count.
     * Too many scans fail just as too few do.
     */
    private static void waitFor(AtomicInteger n, int value) throws InterruptedException {
        for (int i = 0; i < 100 && n.get() < value; i++) {
            Thread.sleep(50);
        }
        assertEquals(value, n.get());
    }

    @Test
    public void handleStartsScansReportsItsStateAndStops() throws Exception {
        RepositoryHandle h = handle(0);
        assertTrue(h.isStopped());
        try {
            // acquireEngine throws StateException while the handle is stopped.
            h.acquireEngine();
            fail("a stopped repository has no engine");
        } catch (RepositoryHandle.StateException expected) {
        }

        h.start();
        assertEquals("Running", h.getStateDescription());
        CountingEngine engine = (CountingEngine) h.acquireEngine();
        waitFor(engine.slurps, 1);
        // a review change asks the running engine for another scan
        h.requestCrucibleIncrementalScan();
        waitFor(engine.slurps, 2);

        // Stopping must close the engine through forceClose and leave the stop-requested flag set
        // in the status.
        h.stop();
        assertTrue(h.isStopped());
        assertTrue(engine.closed);
        assertTrue(h.getStatus().isStopRequested());
    }

    @Test
    public void failedStartLeavesTheHandleStoppedWithTheError() throws Exception {
        RepositoryHandle h = handle(1);
        try {
            // The IOException from startEngine reaches the caller, and the handle still ends
            // stopped with that message as its engine error.
            h.start();
            fail();
        } catch (IOException expected) {
        }
        assertTrue(h.isStopped());
        assertEquals("cannot open cache", h.getStatus().getEngineError());
    }
}
