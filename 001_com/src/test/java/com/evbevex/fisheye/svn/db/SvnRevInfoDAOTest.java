/*
 * Exercises SvnRevInfoDAO on a fresh InfinityDB file in each test. Revision records are inserted
 * directly, then read back by path, revision, id and change set, alongside updates to revision
 * properties, comments and authors. The insert helper gives every record the same author. It
 * derives the comment and date from the revision number, adds one hunk sized to the line count and
 * an optional ancestor link by rev id, and returns the new rev id.
 */
package com.evbevex.fisheye.svn.db;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.diff.Hunk;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.infinitydb.InfinityDbUtil;
import com.evbevex.fisheye.rep.AncestorLink;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.rep.impl.CommonStringTables;
import com.evbevex.fisheye.svn.SvnLogicalPathMatcher;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SvnRevInfoDAOTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private InfinityDbHandle dbh;
    private SvnRevInfoDAO dao;

    @Before
    public void setUp() throws Exception {
        File file = new File(tmp.getRoot(), "data.bin");
        // Creates the database file if needed before the handle opens it.
        InfinityDbUtil.createIfNeccessary(file);
        dbh = new InfinityDbHandle(file, 0);
        // A matcher with null rules applies no trunk, branch or tag mapping, and every record
        // carries the repository name "rep".
        dao = new SvnRevInfoDAO(dbh, new CommonStringTables(dbh), new SvnLogicalPathMatcher(null), true, "rep");
    }

    @After
    public void tearDown() throws Exception {
        // Closing the handle releases the file before the temporary folder is deleted.
        dbh.close();
    }

    private int insert(String path, long rev, int lineCount, Map<String, String> props, int ancestor) throws Exception {
        SvnRevInfo r = new SvnRevInfo("rep");
        r.setPath(new Path(path));
        r.setSVNRevision(rev);
        r.setAuthor("joe");
        r.setComment("commit " + rev);
        // Multiplying by 1000 makes the dates rise with the revision number, for example 2000 for
        // revision 2 and 5000 for revision 5.
        r.setDate(rev * 1000);
        r.setBranch("root:");
        r.setLineCount(lineCount);
        r.setProperties(props);
        r.setHunks(Arrays.asList(new Hunk(1, 1, 0, lineCount)));
        // An ancestor of -1 means no ancestor. Any other value becomes an AncestorLink to that rev
        // id.
        return dao.insertNew(r, ancestor == -1 ? null : new AncestorLink(ancestor, 0), false);
    }

    @Test
    public void revisionsAreStoredAndFoundByPathAndRevision() throws Exception {
        Map<String, String> props = new HashMap<String, String>();
        props.put("svn:mime-type", "application/octet-stream");
        int r2 = insert("trunk/A.java", 2, 10, null, -1);
        int r5 = insert("trunk/A.java", 5, 12, props, r2);
        // A.java at revisions 2 and 5 plus B.java at revision 5 give change set 5 two file
        // revisions.
        insert("trunk/B.java", 5, 3, null, -1);

        Path a = new Path("trunk/A.java");
        assertEquals(5, dao.getLatestPathChange(a));
        // Looking up to revision 4 finds revision 2. Looking up to revision 1 finds no change at
        // or before it and returns -1.
        assertEquals(2, dao.getLatestPathChangeUpto(a, 4));
        assertEquals(-1, dao.getLatestPathChangeUpto(a, 1));
        assertEquals(-1, dao.getLatestPathChange(new Path("trunk/C.java")));
        // getRevId finds the revision in force, getPureRevId only one made in that revision
        assertEquals(r2, dao.getRevId(a, 4));
        // A.java did not change in revision 4, so the pure lookup returns -1.
        assertEquals(-1, dao.getPureRevId(a, 4));
        assertEquals(r5, dao.getPureRevId(a, 5));

        SvnRevInfo loaded = dao.loadRevision(r5);
        assertEquals(5, loaded.getSvnRevision());
        assertEquals("commit 5", loaded.getComment());
        assertEquals(12, loaded.getLineCount());
        assertEquals("application/octet-stream", loaded.getProperties().get("svn:mime-type"));
        // The octet-stream mime type marks revision 5 as binary. Revision 2 has no properties, so
        // it is not.
        assertTrue(loaded.isBinary());
        // The stored ancestor rev id r2 comes back as a key made of the path and revision "2".
        assertEquals(new RevInfoKey(a, "2"), loaded.getAncestor());
        assertEquals(Arrays.asList(new Hunk(1, 1, 0, 12)), loaded.getHunks());
        assertFalse(dao.loadRevision(r2).isBinary());
        assertNull(dao.loadRevision(-1));

        ChangeSet cs = dao.loadChangeSet(5, "rep");
        assertEquals(2, cs.getRevisionInfosCount());
        assertEquals("5", cs.getId());
        assertNull(dao.loadChangeSet(3, "rep"));
        // The range 1 to 10 holds change sets 2 and 5.
        assertEquals(2, dao.getChangesets(1, 10).size());
        // The bit set for revision 5 has one bit each for A.java and B.java.
        assertEquals(2, dao.getRevidsInChangeSetRange(5, 5).cardinality());
    }

    @Test
    public void revisionPropertiesAreUpdatedAndPurged() throws Exception {
        insert("trunk/A.java", 3, 1, null, -1);
        dao.updateRevisionProperty(3, "bugtraq:id", "BUG-1");
        dao.updateRevisionProperty(3, "review", "yes");
        // A later update to the same property replaces the earlier value.
        dao.updateRevisionProperty(3, "review", "no");
        assertEquals("no", dao.loadRevProps(3).get("review"));

        // The set names the properties to keep, so bugtraq:id, which is not in it, is removed
        // while review stays.
        dao.removePurgedRevProps(3, Collections.singleton("review"));
        assertEquals(Collections.singletonMap("review", "no"), dao.loadRevProps(3));

        RevInfoKey key = new RevInfoKey(new Path("trunk/A.java"), "3");
        dao.updateRevisionComment(key, "better comment");
        dao.updateRevisionAuthor(key, "ann");
        // The key is resolved to its rev id first, because loadRevision takes an id.
        SvnRevInfo loaded = dao.loadRevision(dao.getPureRevId(key.getPath(), 3));
        assertEquals("better comment", loaded.getComment());
        assertEquals("ann", loaded.getAuthor());
    }
}
