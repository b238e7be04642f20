/*
 * Wires a DefaultContentManager and a SourceFactory to each other, then gets the upload source
 * "UPLOAD:1" for carol. Tests create revisions through the manager and read them back through that
 * source. One test stores two uploads, the second diffed against the first, and reads them after
 * the session is closed. Another fills a minimal revision only when it is fetched non-lazily. A
 * third splits the default blame into chunks of capped length. Teardown rolls back before closing,
 * so a transaction a failed test left open is ended.
 */
package com.evbevex.crucible.revision.managers.impl;

import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.model.CrucibleUser;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.model.managers.CrucibleUserManager;
import com.evbevex.crucible.revision.FileRevisionInfo;
import com.evbevex.crucible.revision.source.SourceFactory;
import com.evbevex.crucible.revision.source.UploadSource;
import com.evbevex.crucible.upload.UploadItem;
import com.evbevex.crucible.upload.UploadManager;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.io.IndexedLineReader;
import com.evbevex.fisheye.rep.Blame;
import com.evbevex.fisheye.util.Disposer;

import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class DefaultContentManagerTest {
    /**
     * Used both to get the source and as the source of every revision made here, so the manager
     * can find these revisions again through that source.
     */
    private static final String SRC = "UPLOAD:1";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final DefaultContentManager cm = new DefaultContentManager();
    private UploadSource source;
    /**
     * Its name matches the user created in the tests, and it is the principal raw contents are
     * read for.
     */
    private final Principal carol = new Principal() {
        public String getUserName() {
            return "carol";
        }
    };

    @Before
    public void setUp() throws Exception {
        File inst = tmp.newFolder("inst");
        AppConfig.overrideAppHome(inst, inst);
        AppConfig.resetConfig(new RootConfig());
        HibernateUtil.setUp((Properties) null);
        // The factory and the manager each need the other, and both links must be set before the
        // source is asked for. The cast requires the factory to return an UploadSource for this
        // key.
        SourceFactory sf = new SourceFactory();
        sf.setContentManager(cm);
        cm.setSourceFactory(sf);
        source = (UploadSource) sf.getSource(SRC, carol);
    }

    @After
    public void tearDown() {
        HibernateUtil.rollbackTransaction();
        HibernateUtil.closeSession();
        HibernateUtil.destroy();
    }

    @Test
    public void uploadedRevisionsAreStoredAndReadBackThroughTheirSource() throws Exception {
        HibernateUtil.beginTransaction();
        CrucibleUser user = CrucibleUserManager.createUser("carol");
        UploadItem fromUi = UploadManager.createUploadItem(user, "a.txt", "one\ntwo\n", "text/plain", "first");
        CrucibleRevision from = cm.makeCrucibleRevision(SRC, UploadManager.getFromFRI(fromUi, "carol", "a.txt", "first", "text/plain"));
        from.setUploadItem(fromUi);
        UploadItem toUi = UploadManager.createUploadItem(user, "a.txt", "one\nthree\n", "text/plain", "second");
        // The second revision is built with the first passed in, which makes the first its diff
        // base.
        CrucibleRevision to = cm.makeCrucibleRevision(SRC, UploadManager.getToFRI(toUi, from, "carol", "a.txt", "second", "text/plain"));
        to.setUploadItem(toUi);
        HibernateUtil.commitTransaction();
        // The session is closed so that the checks below load the revisions from the database.
        HibernateUtil.closeSession();

        HibernateUtil.beginTransaction();
        // Upload revisions are looked up by the upload item's id as a string.
        CrucibleRevision stored = cm.getCrucibleRevision(source, "a.txt", toUi.getId().toString());
        assertEquals(to.getId(), stored.getId());
        assertFalse(cm.needsUpdate(stored));
        assertEquals(from.getRevInfoKey(), source.getDiffRevInfoKey(stored.getRevInfoKey()));

        FileRevisionInfo fri = source.getFileRevisionInfo("a.txt", toUi.getId().toString());
        assertEquals("carol", fri.getAuthor());
        assertEquals("second", fri.getComment());
        assertTrue(fri.isModified());
        // A changed upload must report only the modified flag.
        assertFalse(fri.isAdded() || fri.isBinary() || fri.isDir() || fri.isDead());
        assertEquals(from.getRevInfoKey(), fri.getDiffRevision());

        // Collects the reader and the stream so that disposeAll releases them at the end.
        Disposer disposer = new Disposer();
        IndexedLineReader lines = cm.getContents(source, null, stored, disposer, null);
        disposer.add(lines);
        // Reads to the end so that the character sequence holds the whole file.
        lines.scanRestOfFile();
        assertEquals("one\nthree\n", lines.getCharSequence().toString());
        assertEquals("one\nthree\n", IOUtils.toString(cm.getRawContents(stored, carol, disposer), "UTF-8"));
        assertEquals("text/plain", cm.getContentType(stored));
        disposer.disposeAll();
        HibernateUtil.commitTransaction();
    }

    /**
     * A minimal revision is marked as needing an update. The lazy lookup returns that same object
     * without filling it in. The full lookup fills it, keeps its id and clears the flag, and the
     * detail map passed at creation is still readable afterwards.
     */
    @Test
    public void aMinimalRevisionIsRefreshedFromItsSourceOnlyWhenNotLazy() throws Exception {
        HibernateUtil.beginTransaction();
        CrucibleRevision min = cm.makeMinimalCrucibleRevision(SRC, "b.txt", "7", true,
                Collections.singletonMap("branch", "main"));
        assertTrue(cm.needsUpdate(min));
        assertSame(min, cm.getLazyCrucibleRevision(source, "b.txt", "7"));
        assertTrue(cm.needsUpdate(min));

        CrucibleRevision full = cm.getCrucibleRevision(source, "b.txt", "7");
        assertEquals(min.getId(), full.getId());
        assertFalse(cm.needsUpdate(full));
        assertTrue(full.isDeletion());
        assertEquals("main", full.getDetail("branch"));
        // With no revision info, the lazy lookup returns null.
        assertNull(cm.getLazyCrucibleRevision(source, null));
        HibernateUtil.commitTransaction();
    }

    @Test
    public void defaultBlameCreditsEveryLineInCappedChunks() throws Exception {
        CrucibleRevision rev = new CrucibleRevision(SRC, "c.txt", "3", "3", new Date(5000L));
        rev.setAuthorName("carol");
        List<Blame.BlameChunk> chunks = source.getBlame(rev, Blame.MAX_CHUNK_LENGTH + 1).getChunks();
        assertEquals(2, chunks.size());
        assertEquals(Blame.MAX_CHUNK_LENGTH, chunks.get(0).getLength());
        assertEquals(Blame.MAX_CHUNK_LENGTH, chunks.get(1).getStart());
        assertEquals(1, chunks.get(1).getLength());
        assertEquals("carol", chunks.get(1).getInfo().getAuthor());
        assertEquals(5000L, chunks.get(1).getInfo().getDate());
        assertTrue(cm.makeDefaultBlame(0, rev).getChunks().isEmpty());
    }
}
